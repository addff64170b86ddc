/*
 * Shows each item in a multiple-choice list, all ticked at first, and on OK reports to the
 * callback which rows the user unticked; any command first returns to the back screen.
 */
package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Ticks entries of a list (shown by name); OK gives the callback the unticked indices, space-separated. */
public final class SelectionScreen extends List implements CommandListener {
    private final Displayable back;
    private final Callback callback;

    public SelectionScreen(Displayable back, Vector items, Callback callback, String title) {
        super(title == null ? AppConstants.attachmentsCommand.getLabel() : title, List.MULTIPLE);
        this.back = back;
        this.callback = callback;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            // MailFolder items show their user field; anything else shows String.valueOf, so null
            // shows "null".
            append(o instanceof MailFolder ? ((MailFolder) o).user : String.valueOf(o), null);
            setSelectedIndex(i, true);
        }
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(back);
        if (c != AppConstants.okCommand) return;
        StringBuffer dropped = new StringBuffer();
        // Unticked rows 1 and 3 give "1 3"; with all rows ticked the callback gets the empty
        // string.
        for (int i = 0; i < size(); i++) if (!isSelected(i)) dropped.append(i).append(' ');
        callback.onResult(dropped.toString().trim());
    }
}
