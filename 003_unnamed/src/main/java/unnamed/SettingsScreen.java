/*
 * Edits the splash switch and three free-text time fields of the shared settings, writes them to
 * the "sys" record on Save, and returns to MIDApp's previousScreen on any command.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** The application settings of the sys record: the splash and the three quiet-time ranges. */
public final class SettingsScreen extends Form implements CommandListener {
    private final ChoiceGroup splash = new ChoiceGroup(AppConstants.splashLabel, ChoiceGroup.EXCLUSIVE, new String[] {AppConstants.enableOnText, AppConstants.enableOffText}, null);
    private final TextField[] ranges = new TextField[3];

    public SettingsScreen(String name, MailAccount account) {
        super(AppConstants.fifthMenuText);
        // Row 0 means the splash is on; Save stores that choice as bit 4 of the flags.
        splash.setSelectedIndex(MIDApp.settings.isSplashEnabled() ? 0 : 1, true);
        append(splash);
        String[] values = {MIDApp.settings.activeTime, MIDApp.settings.sleepTime, MIDApp.settings.idleTime};
        // Fields 1 to 3 edit activeTime, sleepTime and idleTime; a stored value longer than 32
        // characters would be refused by the TextField.
        for (int i = 0; i < 3; i++) append(ranges[i] = new TextField(AppConstants.quietTimeLabel + " " + (i + 1), values[i], 32, TextField.ANY));
        addCommand(AppConstants.saveCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.saveCommand) {
            AccountSettings s = MIDApp.settings;
            // Changes only bit 4, keeping bits 1 and 2 that ModeScreen writes.
            s.flags = (byte) (splash.getSelectedIndex() == 0 ? s.flags | 4 : s.flags & ~4);
            s.activeTime = ranges[0].getString();
            s.sleepTime = ranges[1].getString();
            s.idleTime = ranges[2].getString();
            new MailRecordStore().updateRecord("sys", s, 1);
        }
        // Opened from MenuScreen, previousScreen is that menu, so both commands return there.
        MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
    }
}
