/*
 * A form of addresses in a multiple-choice group. It starts with the given vector's entries and,
 * in mode 3, adds phone-book addresses and a free text field. OK writes the final choice back to
 * the vector, to the matching ComposeForm address array and to the StringItem, then returns to the
 * owner. The owner is cast to Displayable on every exit, so it must be a screen.
 */
package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Mode 1 lists a mail's addresses; mode 3 picks recipients for a ComposeForm field: the ones given
 * (ticked), those of the phone's contacts (when canAccessPBook allows) and any typed in, ";"
 * between them. OK (action 3) puts them in the vector, in the form's address array and the item.
 */
public final class ListScreen extends Form implements CommandListener {
    /**
     * Static, so performAction acts only while it holds 3.
     */
    public static int action;
    private final Callback owner;
    private final Vector selected;
    private final StringItem target;
    public final ChoiceGroup addresses = new ChoiceGroup(null, Choice.MULTIPLE);
    public final TextField typed = new TextField(null, "", 512, TextField.EMAILADDR);

    public ListScreen(int mode, Callback owner, Vector selected, StringItem target) {
        super(target == null ? AppConstants.addressesCommand.getLabel() : target.getLabel());
        this.owner = owner;
        this.selected = selected;
        this.target = target;
        for (int i = 0; selected != null && i < selected.size(); i++) {
            // The given addresses are ticked only in mode 3; in mode 1 they are listed unticked. A
            // null vector adds nothing.
            addresses.setSelectedIndex(addresses.append(MailUtils.trimTrailingSeparators(String.valueOf(selected.elementAt(i))), null), mode == 3);
        }
        // The phone book is read only in mode 3, only when canAccessPhoneBook allows it, and only
        // when openContactList returns 2. close is called whichever way this goes.
        Vector book = mode == 3 && AppConstants.canAccessPhoneBook && PhoneContacts.openContactList() == 2 ? PhoneContacts.readEmailRecords() : null;
        PhoneContacts.close();
        for (int i = 0; book != null && i < book.size(); i++) {
            AddressRecord contact = (AddressRecord) book.elementAt(i);
            // The quoted name joins label and address and is trimmed. If both are empty, no quotes
            // are added and only the normalized address from displayNames[0] remains.
            String name = (contact.label + " " + contact.address).trim();
            addAddress((name.length() > 0 ? "\"" + name + "\"" : "") + MailUtils.normalizeAngleAddress(contact.displayNames[0]));
        }
        if (mode == 3) {
            append(typed);
            addCommand(AppConstants.okCommand);
        }
        append(addresses);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    /** Appends an address, unticked, unless the list already holds it. */
    private void addAddress(String address) {
        for (int i = 0; i < addresses.size(); i++) {
            // Entries are compared after normalizeAngleAddress, so a contact whose address is
            // already listed, for example from the given vector, is not added again.
            if (MailUtils.normalizeAngleAddress(addresses.getString(i)).equals(MailUtils.normalizeAngleAddress(address))) return;
        }
        addresses.append(address, null);
    }

    public final void performAction() {
        if (action == 3) commandAction(AppConstants.okCommand, this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back, or OK without a vector, only returns to the owner.
        if (c == AppConstants.okCommand && selected != null) {
            selected.removeAllElements();
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.isSelected(i)) selected.addElement(addresses.getString(i));
            }
            // Commas count as separators too: "a@x, b@y" becomes "a@x; b@y" and splits into two
            // pieces. Blank pieces are skipped, and the rest are trimmed and normalized.
            String[] words = MailUtils.splitByString(typed.getString().replace(',', ';'), ";");
            for (int i = 0; words != null && i < words.length; i++) {
                if (words[i].trim().length() > 0) selected.addElement(MailUtils.normalizeAngleAddress(words[i].trim()));
            }
            String[] picked = new String[selected.size()];
            selected.copyInto(picked);
            // The array goes to whichever ComposeForm field owns the target item; with no match,
            // only the vector and the item text change.
            if (owner instanceof ComposeForm && target == ((ComposeForm) owner).toItem) ((ComposeForm) owner).toAddresses = picked;
            if (owner instanceof ComposeForm && target == ((ComposeForm) owner).ccItem) ((ComposeForm) owner).ccAddresses = picked;
            if (owner instanceof ComposeForm && target == ((ComposeForm) owner).bccItem) ((ComposeForm) owner).bccAddresses = picked;
            if (target != null) target.setText(MailUtils.joinAddresses(picked));
        }
        MIDApp.instance.showScreen((Displayable) owner);
    }
}
