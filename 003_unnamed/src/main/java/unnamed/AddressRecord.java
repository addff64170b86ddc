/*
 * Holds one address with its label, two display names and an optional PIM Contact; the constructor
 * starts every field empty, with no contact.
 */
package unnamed;

import javax.microedition.pim.Contact;

public final class AddressRecord
{
    public String address;
    public String label;
    public String[] displayNames;
    public Contact contact;

    public AddressRecord()
    {
        this.address = "";
        this.label = "";
        this.displayNames = new String[] { "", "" };
        this.contact = null;
    }

    /**
     * Copies element by element into the existing two-slot array, so an input longer than two
     * throws ArrayIndexOutOfBoundsException and a shorter one leaves the remaining slots as they
     * were.
     */
    public final void setDisplayNames(final String[] displayNames)
    {
        for (int i = 0; i < displayNames.length; ++i)
        {
            this.displayNames[i] = displayNames[i];
        }
    }
}
