package unnamed;

public final class Log {
    /** Name ending of log files (file listings keep them). */
    public static final String EXTENSION = ".log";

    /** Messages above this level are dropped: 2 = error, 5 = info. */
    private static byte level = 5;

    public static void setLevel(byte value) {
        level = value;
    }

    public static void log(String message, byte messageLevel) {
        if (messageLevel <= level) println(message);
    }

    public static void write(String message, byte messageLevel) {
        log(message, messageLevel);
    }

    /** Each message is written whole with one call, so these brackets around it hold nothing. */
    public static void lock() {
    }

    public static void unlock() {
    }

    public static void begin() {
    }

    public static void end() {
    }

    public static void open() {
    }

    public static void close() {
    }

    public static void print(String message) {
        System.err.print(message);
    }

    public static void println(String message) {
        System.err.println(message);
    }

    /**
     * Prints the message, the exception and its message on one stderr line, then the stack trace.
     */
    public static void printException(String msg, Throwable e) {
        System.err.println((new StringBuffer()).append(msg).append("; ").append(e).append("; ").append(e.getMessage()).toString());
        e.printStackTrace();
    }
}
