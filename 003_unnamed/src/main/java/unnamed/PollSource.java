package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Displayable;

/**
 * Checks a new or changed account by logging in. On success the account is marked configured
 * and saved, and the account form's next screen follows; otherwise the error is shown over the
 * form.
 */
public final class PollSource implements Runnable {
    private final Displayable form;
    private final MailAccount account;
    private MailClient client;

    public PollSource(Displayable form, MailAccount account, boolean show, boolean automatic) {
        this.form = form;
        this.account = account;
        if (show) MIDApp.instance.showScreen(new LinkScreen(AppConstants.pleaseWaitText, form, AppConstants.backCommand, null, null));
        new Thread(this).start();
    }

    public void run() {
        client = new MailClient((byte) 0, account, this, TimerManager.modePoll);
        int code = client.login(null, null, null, false);
        client.disconnect2();
        if (code < 0) {
            MIDApp.instance.showScreen(new LinkScreen(AppConstants.errorMessage(code), form, AppConstants.backCommand, null, null));
            return;
        }
        account.setOption0(true);
        new MailRecordStore().updateRecord("acc" + account.login, account, 1);
        MIDApp.instance.showScreen(form instanceof ApnEditForm ? ((ApnEditForm) form).applySettings() : form);
    }

    /** The watchdog's call when the login blocks too long. */
    public final void poll() {
        if (client != null) client.forceDisconnect();
    }
}
