/*
 * A full-screen text box whose OK replaces the caller's Vector contents with the typed text and
 * calls the callback's onAction; Back only returns.
 */
package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Edits one line of text; OK puts it in slot 0 of the result and calls the callback's onAction. */
public final class TextInputScreen extends TextBox implements CommandListener {
    private final Displayable back;
    private final Callback callback;
    private final Vector out;

    public TextInputScreen(String title, String text, Displayable back, Callback callback, Vector out, int maxLength) {
        super(title, text, maxLength, TextField.ANY);
        this.back = back;
        this.callback = callback;
        this.out = out;
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // The caller's screen is shown first so that onAction can show another one.
        MIDApp.instance.showScreen(back);
        if (c == AppConstants.okCommand) {
            // The Vector is cleared first, so it holds only the text, at index 0, when onAction
            // runs.
            out.removeAllElements();
            out.addElement(getString());
            callback.onAction();
        }
    }
}
