package unnamed;

/**
 * A product that a credit of the user's account can be spent on.
 */
public final class ServiceProduct {
}
