package motorola.sawgrass;

/**
 * Declares no members and carries no state or behaviour.
 */
final class Marker
{
}
