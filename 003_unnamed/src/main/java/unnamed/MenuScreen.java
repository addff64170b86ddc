/*
 * Shows the manage menu and dispatches the picked row; AppConstants.menuRow remembers the row, and
 * the screen that was previous at construction is where other commands return.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The account list's manage menu: add an account, settings, help, about. */
public final class MenuScreen extends List implements CommandListener {
    /** The account list that opened this menu; settings and about make the menu itself the previous screen. */
    private final Displayable holder = MIDApp.instance.previousScreen;

    public MenuScreen() {
        super(AppConstants.manageCommand.getLabel(), List.IMPLICIT);
        append(AppConstants.addAccountText, null);
        append(AppConstants.fifthMenuText, null);
        append(AppConstants.helpCommand.getLabel(), null);
        append(AppConstants.aboutCommand.getLabel(), null);
        // Reopens on the row picked last time, since commandAction stores it before acting.
        setSelectedIndex(AppConstants.menuRow, true);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        AppConstants.menuRow = getSelectedIndex();
        // Any command but the list's own select, such as Back, returns to the saved screen.
        if (c != SELECT_COMMAND) {
            MIDApp.instance.showScreen(holder);
        } else if (AppConstants.menuRow == 0) {
            // Rows 0 and 2 cast the saved screen to ScreenHolder, so the menu must be opened over
            // one.
            MIDApp.instance.showScreen(new NewAccountScreen((ScreenHolder) holder));
        } else if (AppConstants.menuRow == 1) {
            // Making this menu previousScreen lets the settings form, which returns to
            // previousScreen, come back here.
            MIDApp.instance.replacePrevious(this);
            MIDApp.instance.showScreen(new SettingsScreen("set", MIDApp.currentAccount));
        } else if (AppConstants.menuRow == 2) {
            new HelpScreen((ScreenHolder) holder);
        } else {
            MIDApp.instance.replacePrevious(this);
            MIDApp.instance.showScreen(new BrowserCanvas(AppConstants.aboutText, null, null));
        }
    }
}
