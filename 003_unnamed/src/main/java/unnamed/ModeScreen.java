/*
 * Lets the user turn one bit of the shared settings flags on or off and saves the settings record,
 * then returns to the main menu whatever command was used.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Mode 1 switches the new-mail sound, mode 2 the new-mail prompt; saved in the sys record. */
public final class ModeScreen extends Form implements CommandListener {
    private final int bit;
    private final MainMenu menu;
    private final ChoiceGroup choice;

    public ModeScreen(int mode, MailAccount account, MainMenu menu) {
        super(mode == 1 ? AppConstants.thirdMenuText : AppConstants.fourthMenuText);
        // Mode 1 selects bit 1; every other mode selects bit 2.
        this.bit = mode == 1 ? 1 : 2;
        this.menu = menu;
        choice = new ChoiceGroup(getTitle(), ChoiceGroup.EXCLUSIVE, new String[] {AppConstants.enableOnText, AppConstants.enableOffText}, null);
        // Row 0 means on, row 1 off, matching the bit's current state.
        choice.setSelectedIndex((MIDApp.settings.flags & bit) != 0 ? 0 : 1, true);
        append(choice);
        addCommand(AppConstants.saveCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.saveCommand) {
            // Sets or clears only this bit; the other flag bits are kept.
            MIDApp.settings.flags = (byte) (choice.getSelectedIndex() == 0 ? MIDApp.settings.flags | bit : MIDApp.settings.flags & ~bit);
            // Stores the settings as record 1 under "sys".
            new MailRecordStore().updateRecord("sys", MIDApp.settings, 1);
        }
        MIDApp.instance.showScreen(menu);
    }
}
