package unnamed;

/** The state of the last push handled: 4 received, 5 done or refused, 8 account found, 9-11 wipe. */
public final class PushStatus {
    public static int state;
}
