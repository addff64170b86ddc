/*
 * Stand-in for the phone's address book behind JSR-75 PIM (see README): one contact list named
 * "PHONE", read from the text file named by the system property standin.contacts (none: an empty
 * book) and written back on commit. One contact a line, its values separated by TABs, each value
 * FIELD[/ATTR,...]=text, with FIELD one of NAME, FORMATTED_NAME, NICKNAME, EMAIL, TEL, ATTR one of
 * WORK, HOME, MOBILE, FAX, SMS, and a NAME's elements (family;given;other;prefix;suffix) split by ';'.
 * Example: NAME=Doe;Jane	EMAIL/WORK=jane@example.com	TEL/MOBILE=+15550100
 */
package standin.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Serves one contact list, which is this object itself, from a tab-separated file. Unlike JSR-75,
 * openPIMList ignores the mode, so nothing stops a commit on a list opened READ_ONLY. It also
 * returns this same object on every call and rereads the file each time, so Contacts obtained
 * before a reopen no longer appear among items().
 */
public class ContactStore extends PIM implements ContactList {

    private static final String[] FIELD_NAMES = { "NAME", "FORMATTED_NAME", "NICKNAME", "EMAIL", "TEL" };
    private static final int[] FIELDS = { Contact.NAME, Contact.FORMATTED_NAME, Contact.NICKNAME, Contact.EMAIL, Contact.TEL };
    private static final String[] ATTR_NAMES = { "WORK", "HOME", "MOBILE", "FAX", "SMS" };
    private static final int[] ATTRS = { Contact.ATTR_WORK, Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_FAX, Contact.ATTR_SMS };

    private final Vector contacts = new Vector();

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] { "PHONE" } : new String[0];
    }

    public synchronized PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !"PHONE".equals(name)) {
            throw new PIMException("no list " + name);
        }
        contacts.removeAllElements();
        File f = file();
        if (f != null && f.exists()) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().length() > 0) {
                            contacts.addElement(parse(line));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return this;
    }

    public synchronized Enumeration items() {
        return ((Vector) contacts.clone()).elements();
    }

    public boolean isSupportedField(int field) {
        return index(FIELDS, field) >= 0;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < 5;
    }

    /**
     * Does nothing here. In JSR-75, later operations on a closed list throw PIMException, whereas
     * this list stays usable after close.
     */
    public void close() {
    }

    public Contact createContact() {
        return new Entry(this);
    }

    synchronized void commit(Entry e) throws PIMException {
        if (!contacts.contains(e)) {
            contacts.addElement(e);
        }
        File f = file();
        if (f == null) {
            return;
        }
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    out.write(format((Entry) contacts.elementAt(i)) + "\n");
                }
            } finally {
                out.close();
            }
        } catch (IOException x) {
            throw new PIMException(x.toString());
        }
    }

    private static File file() {
        String name = System.getProperty("standin.contacts");
        return name == null ? null : new File(name);
    }

    private Entry parse(String line) {
        Entry e = new Entry(this);
        String[] values = line.split("\t");
        for (int i = 0; i < values.length; i++) {
            int eq = values[i].indexOf('=');
            String[] key = values[i].substring(0, eq).split("/");
            String text = values[i].substring(eq + 1);
            int field = FIELDS[index(FIELD_NAMES, key[0])];
            int attrs = 0;
            if (key.length > 1) {
                String[] names = key[1].split(",");
                for (int j = 0; j < names.length; j++) {
                    attrs |= ATTRS[index(ATTR_NAMES, names[j])];
                }
            }
            if (field == Contact.NAME) {
                String[] parts = new String[5];
                String[] given = text.split(";", -1);
                for (int j = 0; j < given.length && j < 5; j++) {
                    parts[j] = given[j].length() == 0 ? null : given[j];
                }
                e.addStringArray(field, attrs, parts);
            } else {
                e.addString(field, attrs, text);
            }
        }
        return e;
    }

    private static String format(Entry e) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < e.values.size(); i++) {
            Entry.Value v = (Entry.Value) e.values.elementAt(i);
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(FIELD_NAMES[index(FIELDS, v.field)]);
            String sep = "/";
            for (int j = 0; j < ATTRS.length; j++) {
                if ((v.attributes & ATTRS[j]) != 0) {
                    line.append(sep).append(ATTR_NAMES[j]);
                    sep = ",";
                }
            }
            line.append('=');
            if (v.value instanceof String[]) {
                String[] parts = (String[]) v.value;
                for (int j = 0; j < parts.length; j++) {
                    line.append(j > 0 ? ";" : "").append(parts[j] == null ? "" : parts[j]);
                }
            } else {
                line.append(v.value);
            }
        }
        return line.toString();
    }

    private static int index(int[] a, int key) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == key) {
                return i;
            }
        }
        return -1;
    }

    private static int index(String[] a, String key) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
