package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the device's contact book is not rebuilt, so this one is the failure of its calls. */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
