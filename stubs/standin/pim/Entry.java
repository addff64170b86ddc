/*
 * Stand-in: one contact of standin.pim.ContactStore, the phone's address book (see README).
 */
package standin.pim;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;

/**
 * Keeps every value of the contact in one Vector, in insertion order. Unlike JSR-75 contacts, no
 * add, get or set method checks whether the field is supported or whether the value has the right
 * type. A field that has no values gives IndexOutOfBoundsException, where the API throws
 * UnsupportedFieldException for an unsupported field.
 */
class Entry implements Contact {

    static final class Value {
        final int field;
        int attributes;
        Object value;

        Value(int field, int attributes, Object value) {
            this.field = field;
            this.attributes = attributes;
            this.value = value;
        }
    }

    final Vector values = new Vector();
    private final ContactStore store;

    Entry(ContactStore store) {
        this.store = store;
    }

    public int[] getFields() {
        Vector fields = new Vector();
        for (int i = 0; i < values.size(); i++) {
            Integer f = new Integer(((Value) values.elementAt(i)).field);
            if (!fields.contains(f)) {
                fields.addElement(f);
            }
        }
        int[] out = new int[fields.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) fields.elementAt(i)).intValue();
        }
        return out;
    }

    public int countValues(int field) {
        int n = 0;
        for (int i = 0; i < values.size(); i++) {
            n += ((Value) values.elementAt(i)).field == field ? 1 : 0;
        }
        return n;
    }

    private Value value(int field, int index) {
        for (int i = 0; i < values.size(); i++) {
            Value v = (Value) values.elementAt(i);
            if (v.field == field && index-- == 0) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
    }

    public int getAttributes(int field, int index) {
        return value(field, index).attributes;
    }

    public String getString(int field, int index) {
        return (String) value(field, index).value;
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) value(field, index).value;
    }

    public void addString(int field, int attributes, String value) {
        values.addElement(new Value(field, attributes, value));
    }

    public void addStringArray(int field, int attributes, String[] value) {
        values.addElement(new Value(field, attributes, value));
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        Value v = value(field, index);
        v.attributes = attributes;
        v.value = value;
    }

    public void removeValue(int field, int index) {
        values.removeElement(value(field, index));
    }

    public void commit() throws PIMException {
        store.commit(this);
    }
}
