/*
 * A read-only header form for one mail. The header fields follow the MailMessage mapping: password
 * is the sender, email the subject and user the date as a number of milliseconds. Any command goes
 * back to the screen that was passed in.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** The header of one mail: subject, sender, date and whether it has attachments. */
public final class MailInfoScreen extends Form implements CommandListener {
    private final Displayable back;

    public MailInfoScreen(Displayable back, MailEntry mail, MailEntry[] all, int folder, boolean multiSelect) {
        super(AppConstants.mailInfoCommand.getLabel());
        this.back = back;
        append(AppConstants.labelFrom + ": " + mail.password + "\n");
        append(AppConstants.LABEL_SUBJECT + ": " + mail.email + "\n");
        // Empty date text is read as 0. Any other text that is not a number makes parseLong throw
        // NumberFormatException.
        append(AppConstants.labelDate + ": " + MailUtils.formatDate(Long.parseLong(mail.user.length() == 0 ? "0" : mail.user), (byte) 0, true) + "\n");
        // isEnabled is the header flag that MailMessage also reads as its attachment marker.
        append(AppConstants.labelAttachments + ": " + (mail.isEnabled() ? "+" : "-"));
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.showScreen(back);
    }
}
