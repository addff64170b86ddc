/*
 * Stand-in for JSR-75 PIM (the phone book), which neither MicroEmulator nor a registry serves: only
 * the members the project calls. The contacts come from standin.pim.ContactStore (see README).
 */
package javax.microedition.pim;

import standin.pim.ContactStore;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new ContactStore();
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
