/*
 * The help page. It shows itself as soon as it is built, so creating one is enough. Its single
 * Back command returns to the ScreenHolder it was given.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** The help text; it shows itself, and Back returns to the account list. */
public final class HelpScreen extends Form implements CommandListener {
    private final ScreenHolder holder;

    public HelpScreen(ScreenHolder holder) {
        super(AppConstants.helpCommand.getLabel());
        this.holder = holder;
        append(AppConstants.helpText);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
        MIDApp.instance.showScreen(this);
    }

    /**
     * Back is the only command added, so any command leads to the holder.
     */
    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(holder);
    }
}
