package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the device's contact book is not rebuilt, so this one has no lists. */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM INSTANCE = new PIM() {
        public String[] listPIMLists(int pimListType) {
            return new String[0];
        }

        public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
            throw new PIMException("no list " + name);
        }
    };

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
