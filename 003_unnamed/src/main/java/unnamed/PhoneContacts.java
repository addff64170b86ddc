/*
 * Reads and writes the device address book through the JSR 75 PIM API, converting between phone
 * contacts and AddressRecord objects. openContactList() must succeed first, because it sets the
 * static contactList that every read, add and update call then uses; close() clears that shared
 * state again. In a record, displayNames holds e-mail addresses, address holds the family name,
 * label holds the given name and contact keeps the phone entry, so a record from readContacts()
 * can be passed to updateContact(). The int results use 2 for success and 0 for failure, and
 * failures are shown only in debug mode.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Phone contact operations:
 * open the contact list, read contacts, save contacts,
 * modify contacts, close the contact list
 */
public final class PhoneContacts {

    // PIM reference
    private static PIM pim = null;

    // Contact list reference
    private static ContactList contactList = null;

    public static int progressBase = 90;

    public static int progressLimit = 90;

    /**
     * Open the phone contact list and check its fields
     * @return 2 if supported, otherwise 0
     */
    public static final int openContactList() {
        try {
            PhoneContacts.pim = PIM.getInstance();
            // Only the first list whose name contains "PHONE" is used. If no list name matches,
            // the loop ends and 0 is returned.
            String[] lists = PhoneContacts.pim.listPIMLists(PIM.CONTACT_LIST);
            for(int n = 0;n < lists.length;++n) {
                if(lists[n].indexOf("PHONE") < 0) {
                    continue;
                }

                // Open phone contact
                try {
                    // The list is opened for both reading and writing, because addContact() and
                    // updateContact() commit changes through it.
                    PhoneContacts.contactList = (ContactList)PhoneContacts.pim.openPIMList
                            (PIM.CONTACT_LIST, PIM.READ_WRITE, lists[n]);
                } catch (PIMException ex) {
                    PhoneContacts.showError(ex.toString());
                    return 0;
                } catch (SecurityException ex) {
                    PhoneContacts.showError(ex.toString());
                    return 0;
                }

                // Check if the phone supports required PIM fields for contacts
                if(PhoneContacts.contactList != null &&
                    PhoneContacts.contactList.isSupportedField(Contact.EMAIL) &&
                    PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) &&
                    PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
                    // The method returns on the first matching list whichever way the field check
                    // goes, so later lists are never tried.
                    return 2;
                } else {
                    return 0;
                }
            }// for (int n = 0; n < lists.length; ++n) ends
        } catch (Exception ex) {
        }
        return 0;
    }

    /** Get all e-mail addresses, one record each
     * @return a vector containing the records
     */
    public static final Vector readEmailRecords() {
        String[] names = null;
        Vector addresses = new Vector();

        // List all contacts in the address book
        Enumeration items = null;
        try {
            // contactList must already be open. A PIMException from items() makes the method
            // return null rather than an empty vector.
            items = PhoneContacts.contactList.items();
        } catch (PIMException ex) {
            PhoneContacts.showError(ex.toString());
            return null;
        }
        while( items != null && items.hasMoreElements() ) {
            boolean hasEmail = false;
            boolean hasName = false;

            Contact addressbook = (Contact) items.nextElement();
            int[] fields = addressbook.getFields();
            // This scans the field ids once to learn whether the contact has any e-mail or name
            // value before reading them.
            for(int n = 0;n < fields.length;++n) {
                if(fields[n] == Contact.EMAIL) {
                    hasEmail = true;
                } else if(fields[n] == Contact.NAME) {
                    hasName = true;
                }
            }

            // Contacts without an e-mail address produce no record.
            if(!hasEmail) {
                continue;
            }

            int countEmails = addressbook.countValues(Contact.EMAIL);
            // One record is made per e-mail value. A contact with two addresses yields two records
            // that share the same family and given name.
            for(int n = 0;n < countEmails;++n) {
                AddressRecord record = new AddressRecord();

                // Record property
                record.setDisplayNames(new String[] {
                    addressbook.getString(Contact.EMAIL, n)
                });

                // This is reset for each record, so a contact without a name never inherits the
                // previous contact's names.
                names = null;

                if(hasName) {
                    // Only the first NAME value is read. Its NAME_FAMILY and NAME_GIVEN slots
                    // become address and label.
                    names = addressbook.getStringArray(Contact.NAME, 0);
                }

                if(names != null) {
                    String family = names[Contact.NAME_FAMILY];
                    String given = names[Contact.NAME_GIVEN];

                    record.address = family;
                    record.label = given;
                }

                addresses.addElement(record);
            }
        }

        return addresses;
    }

    /** Get all contacts
     * @return a vector containing all contacts
     */
    public static final Vector readContacts() {
        String[] str = null;
        AddressRecord record = null;
        Contact addressbook = null;
        Vector addresses = new Vector();

        // List all contacts in the address book
        Enumeration items = null;
        try {
            // A PIMException here returns null, the same as in readEmailRecords().
            items = PhoneContacts.contactList.items();
        } catch (PIMException ex) {
            PhoneContacts.showError(ex.toString());
            return null;
        }
        while( items != null && items.hasMoreElements() ) {
            boolean hasEmail = false;
            boolean hasName = false;

            // Read all properties in the contact
            int countArray = 0;
            addressbook = (Contact) items.nextElement();
            record = new AddressRecord();
            int[] fields = addressbook.getFields();
            for(int n = 0;n < fields.length;++n) {
                if(fields[n] == Contact.EMAIL) {
                    hasEmail = true;
                } else if(fields[n] == Contact.NAME) {
                    hasName = true;
                } else if(hasEmail && hasName) {
                    break;
                }
            }

            // Contacts with neither a name nor an e-mail address are skipped. A contact with only
            // a name still gives a record, with displayNames left unset.
            if(!hasName && !hasEmail) {
                continue;
            }

            if(hasName) {
                str = addressbook.getStringArray(Contact.NAME, 0);
                if(str != null) {
                    // Positions 0 and 1 of the first NAME value are read directly here, whereas
                    // readEmailRecords() indexes by NAME_FAMILY and NAME_GIVEN.
                    String address = str[0];
                    String label = str[1];
                    // Record property
                    record.address = address;
                    record.label = label;
                }
            }

            if(hasEmail) {
                countArray = addressbook.countValues(Contact.EMAIL);
                // All e-mail values of the contact go into one array, so each contact gives
                // exactly one record.
                String displayNames[] = new String[countArray];
                for(int n = 0;n < countArray;++n) {
                    displayNames[n] = addressbook.getString(Contact.EMAIL, n);
                }
                record.setDisplayNames(displayNames);
            }

            // Keeping the phone Contact lets updateContact() later edit this same entry instead of
            // creating a new one.
            record.contact = addressbook;
            addresses.addElement(record);
        }

        return addresses;
    }

    /** Add contact to address book
     * @param record contact to be added to address book
     * @return 2 on success, otherwise 0
     */
    public static final int addContact(final AddressRecord record) {
        // Only records with e-mail addresses and a family name can be saved to phone address book
        if(record.displayNames == null ||
           record.displayNames.length == 0 ||
           record.address == null ||
           MailUtils.trimNullSafe(record.address).equals("")) {
            return 0;
        }

        // This needs an open contactList. The new contact exists on the phone only after commit()
        // below succeeds.
        Contact addressbook = PhoneContacts.contactList.createContact();

        // Set e-mail addresses
        String[] displayNames = record.displayNames;
        // Only the first two addresses are stored: index 0 as a work address and index 1 as a home
        // address. Blank entries are skipped, and any further entries are ignored.
        if(!MailUtils.trimNullSafe(displayNames[0]).equals("")) {
            addressbook.addString(
                    Contact.EMAIL,
                    Contact.ATTR_WORK,
                    MailUtils.trimNullSafe(displayNames[0]));
        }

        if(displayNames.length > 1 && !MailUtils.trimNullSafe(displayNames[1]).equals("")) {
            addressbook.addString(
                    Contact.EMAIL,
                    Contact.ATTR_HOME,
                    MailUtils.trimNullSafe(displayNames[1]));
        }

        // Field supported by the phone
        if(PhoneContacts.contactList.isSupportedField(Contact.NAME)) {
            // The array has five slots for the parts of a name value. Slots whose element the list
            // does not support stay null.
            String[] names = new String[5];

            if(PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                names[Contact.NAME_FAMILY] = record.address;
            }

            // An empty or blank given name is left out, so only the family name is stored.
            if(PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) &&
                    !MailUtils.trimNullSafe(record.label).equals("")) {
                names[Contact.NAME_GIVEN] = record.label;
            }

            addressbook.addStringArray(Contact.NAME, Contact.ATTR_NONE, names);
        }

        // Commit to phone address book
        try {
            // If commit fails, the error is shown and 0 is returned, and the contact is not saved.
            addressbook.commit();
        } catch (PIMException ex) {
            PhoneContacts.showError(ex.toString());
            return 0;
        }

        return 2;
    }

    /** Modify address book contacts
     * @param record contact to be modified
     * @return 2 on success, otherwise 0
     */
    public static final int updateContact(final AddressRecord record) {
        // Only records with e-mail addresses and a family name can be saved to phone address book
        if(record.displayNames == null ||
           record.displayNames.length == 0 ||
           record.address == null ||
           MailUtils.trimNullSafe(record.address).equals("")) {
            return 0;
        }

        try {
            // The Contact comes from the record, so the record should come from readContacts(). A
            // null contact, or any other failure in this block, ends in the catch and gives 0.
            Contact addressbook = record.contact;

            String[] displayNames = record.displayNames;

            boolean hasEmail = false;
            boolean hasName = false;

            int[] fields = addressbook.getFields();
            for(int n = 0;n < fields.length;++n) {
                if(fields[n] == Contact.EMAIL) {
                    hasEmail = true;
                } else if(fields[n] == Contact.NAME) {
                    hasName = true;
                } else if(hasEmail && hasName) {
                    break;
                }
            }

            // Remove the old e-mail addresses
            if(hasEmail) {
                // Every existing e-mail value is dropped first, so the contact keeps only the one
                // or two addresses written below.
                int count = addressbook.countValues(Contact.EMAIL);
                // Values are removed from the last index down so the remaining indexes do not shift.
                for(int n = count - 1;n >= 0;--n) {
                    addressbook.removeValue(Contact.EMAIL, n);
                }
            }

            if(!MailUtils.trimNullSafe(displayNames[0]).equals("")) {
                addressbook.addString(
                        Contact.EMAIL,
                        Contact.ATTR_WORK,
                        MailUtils.trimNullSafe(displayNames[0]));
            }

            if(displayNames.length > 1 && !MailUtils.trimNullSafe(displayNames[1]).equals("")) {
                addressbook.addString(
                        Contact.EMAIL,
                        Contact.ATTR_HOME,
                        MailUtils.trimNullSafe(displayNames[1]));
            }

            // Unlike addContact(), this does not check isSupportedField(Contact.NAME) before
            // building and writing the name value.
            String[] names = new String[5];
            if(PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
                names[Contact.NAME_FAMILY] = record.address;
            }

            if(PhoneContacts.contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) &&
                    !MailUtils.trimNullSafe(record.label).equals("")) {
                names[Contact.NAME_GIVEN] = record.label;
            }

            // Replaces the first NAME value, or adds one when the contact has none.
            if(hasName) {
                addressbook.setStringArray(Contact.NAME, 0, Contact.ATTR_NONE, names);
            } else {
                addressbook.addStringArray(Contact.NAME, Contact.ATTR_NONE, names);
            }

            addressbook.commit();

            // The record keeps the same Contact object that was just committed.
            record.contact = addressbook;

            return 2;
        } catch (Exception ex) {
            PhoneContacts.showError(ex.toString());
            return 0;
        }
    }

    /** Close address book
     * @return 2 on success, otherwise 0
     */
    public static final int close() {
        try {
            if (PhoneContacts.contactList != null) {
                // The list is closed only if one was opened. Closing when nothing is open still
                // returns 2.
                PhoneContacts.contactList.close();
            }
        } catch (PIMException ex) {
            PhoneContacts.showError(ex.toString());
            return 0;
        } finally {
            // The finally block clears both references even when close() throws. After that,
            // openContactList() must run again before any other call.
            PhoneContacts.pim = null;
            PhoneContacts.contactList = null;
        }
        return 2;
    }

    /** Display error message
     * @param msg error message
     */
    private static void showError(final String msg) {
        // Outside debug mode, errors are silent and callers see only the 0 result.
        if(AppConstants.debugMode) {
            LinkScreen screen = new LinkScreen(
                msg,
                MIDApp.instance.currentScreen,
                AppConstants.cmdBack,
                null,
                null);
            // The error screen links back to the current screen. MailUtils.sleep(30000) then runs
            // before control returns to the failing method.
            MIDApp.instance.setScreen(screen);
            MailUtils.sleep(30000);
        }
    }

}
