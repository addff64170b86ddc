/*
 * Runtime exception carrying an integer error code and an optional cause, with static checks that
 * sort codes into groups. When no message was given, getMessage builds one from the code, or from
 * the cause if there is one.
 */
package unnamed;

public final class ServiceException extends RuntimeException {
    private int code = 0;
    private Throwable cause = null;

    public ServiceException(int code) {
        this.code = code;
    }

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ServiceException(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        if (super.getMessage() == null) {
            return this.cause == null ? new StringBuffer().append("Songfinder Error ").append(this.code).toString() : new StringBuffer().append("Nested ").append(this.cause).toString();
        }
        return super.getMessage();
    }

    /**
     * Prints the cause's trace after this one's.
     */
    public final void printStackTrace() {
        super.printStackTrace();
        if (this.cause != null) {
            this.cause.printStackTrace();
        }
    }

    /**
     * True for codes 1150 to 1165 and 1167 to 1170; 1166 is not included.
     */
    public static boolean isNetworkError(int code) {
        return code >= 1150 && code <= 1165 || code == 1168 || code == 1167 || code == 1169 || code == 1170;
    }

    public static boolean isTimeout(int code) {
        return code == 1304;
    }

    public static boolean isKnownCode(int code) {
        // True for 1200, 3025, any negative code, and 16030 to 16039.
        return code == 1200 || code <= -1 || code == 3025 || code == 16031 || code >= 16030 && code <= 16039;
    }
}
