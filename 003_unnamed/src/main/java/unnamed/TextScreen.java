/*
 * Opens a form field's text in a full-screen box; OK copies the edit back into the field and any
 * command returns to the given screen.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Edits the text of a form field full screen; OK writes it back to the field. */
public final class TextScreen extends TextBox implements CommandListener {
    private final Displayable back;
    private final TextField field;

    public TextScreen(int kind, Displayable back, TextField field) {
        // Takes the field's label, text and maximum size, so any text typed here also fits the
        // field on write-back.
        super(field.getLabel(), field.getString(), field.getMaxSize(), TextField.ANY);
        this.back = back;
        this.field = field;
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.okCommand) {
            field.setString(getString());
        }
        MIDApp.instance.showScreen(back);
    }
}
