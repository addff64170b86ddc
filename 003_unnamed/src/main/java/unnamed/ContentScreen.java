/*
 * A welcome form for start-up without a stored account: OK moves on to the screen passed in, and
 * Exit closes the app.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** The first screen when no account is stored: a welcome text; OK opens the given screen. */
public final class ContentScreen extends Form implements javax.microedition.lcdui.CommandListener {
    private final Displayable content;

    public ContentScreen(Displayable content) {
        super(AppConstants.mainMenuTitle);
        this.content = content;
        append(AppConstants.welcomeText);
        addCommand(AppConstants.okCommand);
        addCommand(AppConstants.exitCommand);
        setCommandListener(this);
    }

    /**
     * Only OK and Exit are added, so any command that is not OK ends the app.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.okCommand) {
            MIDApp.instance.showScreen(content);
        } else {
            MIDApp.instance.exit();
        }
    }
}
