/*
 * Stand-in for JSR-75 PIM (the phone book), which neither MicroEmulator nor a registry serves: only
 * the members the project calls. The contacts come from standin.pim.ContactStore (see README).
 */
package javax.microedition.pim;

public interface PIMItem {

    int[] getFields();

    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void setStringArray(int field, int index, int attributes, String[] value);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
