/*
 * Lists the inbox followed by one row per MIDApp.slots entry. Built with a callback, it instead
 * offers two forward rows and passes the picked one to a MailMessageCanvas; built with chosen
 * mails, it moves them to the picked folder, saves every header of the account and recounts under
 * MIDApp's mail lock, then shows a new main screen.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Picks a folder (the inbox or a custom folder); kind 3 moves the chosen mails there and saves the
 * headers. Kind 1 picks how a received mail is forwarded, with its text (1) or as the original (2),
 * and hands that to the mail's canvas as its composeAction.
 */
public final class ProgressScreen extends List implements CommandListener {
    private final MailAccount account;
    private final Displayable back;
    private final Command ok;
    private MailEntry[] chosen;
    private Callback callback;

    public ProgressScreen(int kind, MailAccount account, Command back, Displayable backScreen, Object unused, Command ok, Callback callback) {
        this(account, back, backScreen, ok);
        this.callback = callback;
        setTitle(AppConstants.forwardCommand.getLabel());
        // The shared constructor already added the folder rows; deleteAll replaces them with the
        // two forward rows.
        deleteAll();
        append(AppConstants.forwardCommand.getLabel(), null);
        append(AppConstants.labelOriginal, null);
    }

    public ProgressScreen(int kind, MailAccount account, MailEntry[] chosen, int folder, Command back, Displayable backScreen, Command ok) {
        this(account, back, backScreen, ok);
        this.chosen = chosen;
    }

    public ProgressScreen(int kind, MailAccount account, MailEntry[] chosen, MailEntry[] all, boolean multi, int folder, Command back, Displayable backScreen, Command ok) {
        this(kind, account, chosen, folder, back, backScreen, ok);
    }

    private ProgressScreen(MailAccount account, Command back, Displayable backScreen, Command ok) {
        super(AppConstants.moveToLabel, List.IMPLICIT);
        this.account = account;
        this.back = backScreen;
        this.ok = ok;
        append(AppConstants.inboxName, null);
        for (int i = 0; MIDApp.slots != null && i < MIDApp.slots.length; i++) append(MIDApp.slots[i].label, null);
        addCommand(ok);
        addCommand(back);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the given OK command or the list's select act; anything else returns to the back
        // screen.
        if (c != ok && c != SELECT_COMMAND) {
            MIDApp.instance.showScreen(back);
            return;
        }
        int i = getSelectedIndex();
        if (callback != null) {
            ((MailMessageCanvas) callback).composeAction = i + 1;
            callback.onAction();
            return;
        }
        // Row 0 is folder 1; row i uses slot i-1, so row 2 with slots[1].total of 3 gives folder
        // 9.
        int folder = i == 0 ? 1 : MIDApp.slots[i - 1].total + 6;
        synchronized (LockObjects.mailLock) {
            for (int k = 0; chosen != null && k < chosen.length; k++) chosen[k].folder = folder;
            AppConstants.selectedIds.removeAllElements();
            // Saves the whole MIDApp.items list, not only the moved mails.
            new MailRecordStore().saveHeaders(account.login, MIDApp.items);
            MIDApp.resetCounters();
            MIDApp.countItems();
        }
        MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
    }
}
