package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;

/**
 * Puts mails on the send queue and starts the send screen: the account's outbox, or one read
 * receipt for a received mail.
 */
public final class MailSender implements Callback {
    public static MailEntry[] mailboxes;
    private final MailAccount account;
    private final boolean showProgress;
    private MailEntry receiptFor;
    private String receiptInfo;

    public MailSender(MailAccount account, boolean showProgress) {
        this.account = account;
        this.showProgress = showProgress;
    }

    public MailSender(String receiptInfo, MailEntry mail, MailAccount account) {
        this(account, false);
        this.receiptInfo = receiptInfo;
        this.receiptFor = mail;
    }

    public final void onAction() {
        Vector queue = new Vector();
        if (receiptFor != null) {
            queue.addElement(receiptFor);
        } else {
            for (int i = 0; MIDApp.items != null && i < MIDApp.items.length; i++) {
                if (MIDApp.items[i].folder == 2) queue.addElement(MIDApp.items[i]);
            }
        }
        mailboxes = new MailEntry[queue.size()];
        queue.copyInto(mailboxes);
        new SyncCanvas(account, showProgress);
    }

    public final void onResult(String result) {
        onAction();
    }
}
