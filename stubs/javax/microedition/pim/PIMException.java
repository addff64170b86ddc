/*
 * Stand-in for JSR-75 PIM (the phone book), which neither MicroEmulator nor a registry serves: only
 * the members the project calls. The contacts come from standin.pim.ContactStore (see README).
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
