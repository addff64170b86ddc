package unnamed;

public final class Log {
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
