/*
 * Explains what a new account needs; OK opens a fresh ApnEditForm for the holder's parentScreen,
 * and any other command goes back to the holder.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Tells what a new account needs; OK opens the empty account form, Back the account list. */
public final class NewAccountScreen extends Form implements CommandListener {
    private final ScreenHolder holder;

    public NewAccountScreen(ScreenHolder holder) {
        super(AppConstants.addAccountText);
        this.holder = holder;
        append(AppConstants.newAccountHelpText);
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // A new form is built on each OK, and it gets the holder's parentScreen rather than the
        // holder itself.
        MIDApp.instance.showScreen(c == AppConstants.okCommand ? (Displayable) new ApnEditForm(holder.parentScreen) : holder);
    }
}
