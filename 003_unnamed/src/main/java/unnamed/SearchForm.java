/*
 * Filters the mails of one folder by a case-insensitive substring and opens a new MailListScreen
 * with the matches in their filtered order; other commands return to the list that opened the
 * form.
 */
package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Finds the mails of a folder whose subject or sender contains the text, and lists them. */
public final class SearchForm extends Form implements CommandListener {
    private final int folder;
    private final MailListScreen list;
    private final TextField text = new TextField(AppConstants.LABEL_SUBJECT, "", 64, TextField.ANY);

    public SearchForm(int folder, MailListScreen list) {
        super(AppConstants.searchCommand.getLabel());
        this.folder = folder;
        this.list = list;
        append(text);
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c != AppConstants.okCommand) {
            MIDApp.instance.showScreen(list);
            return;
        }
        // Both the query and the fields are lowercased, so "Bob" finds "bob"; an empty query
        // matches every mail.
        String s = text.getString().toLowerCase();
        // A null result gives an empty result list rather than an error.
        MailEntry[] all = MIDApp.filterItems(folder, null);
        Vector found = new Vector();
        for (int i = 0; all != null && i < all.length; i++) {
            // Compares against each entry's email and password fields, so both must be non-null.
            if (all[i].email.toLowerCase().indexOf(s) >= 0 || all[i].password.toLowerCase().indexOf(s) >= 0) found.addElement(all[i]);
        }
        MailEntry[] hits = new MailEntry[found.size()];
        found.copyInto(hits);
        MIDApp.instance.showScreen(new MailListScreen(folder, true, hits));
    }
}
