/*
 * Shows a Form of the account's stored fields, its header count and MIDApp.inboxCount, all read
 * once at construction; any command returns to MIDApp's previous screen.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** The current account's details and mail counts. */
public final class AccountScreen extends Form implements CommandListener {
    public AccountScreen(MailAccount account) {
        super(AppConstants.seventhMenuText);
        append(AppConstants.nameLabel + ": " + account.password + "\n");
        append(AppConstants.userLabel + ": " + account.address + "\n");
        append(AppConstants.mmsLabel + ": " + account.host + ":" + account.port + "\n");
        append(AppConstants.mmsProxyLabel + ": " + account.proxyHost + ":" + account.proxyPort + "\n");
        // connectTimeout holds the header count that AccountRefresher stores; labelTotal is
        // followed by no separator.
        append(AppConstants.labelTotal + account.connectTimeout + "\n");
        append(AppConstants.inboxName + ": " + MIDApp.inboxCount + "\n");
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
    }
}
