package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the device's contact book is not rebuilt, so this one is the type of a list. */
public interface PIMList {
    boolean isSupportedField(int field);

    java.util.Enumeration items() throws PIMException;

    void close() throws PIMException;
}
