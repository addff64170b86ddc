package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API, which MicroEmulator lacks: the device's contact book is not rebuilt, so this one is the type of an entry. */
public interface PIMItem {
    int[] getFields();

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int countValues(int field);

    int getAttributes(int field, int index);
}
