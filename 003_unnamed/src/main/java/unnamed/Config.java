package unnamed;

/** The sender number of the push being handled, set by the push receiver. */
public final class Config {
    public static String senderAddress = "";
}
