package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;

/**
 * Puts mails on the send queue and starts the send screen: the account's outbox, or one read
 * receipt for a received mail, first stored in the outbox as the compose form stores a mail.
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
            MailEntry receipt = storeReceipt();
            if (receipt != null) queue.addElement(receipt);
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

    /**
     * The receipt goes to the address the received mail asked it at (its header's server), with
     * "Read: " and its subject and receiptInfo as its text. Its uid and header go first in their
     * lists; null when they can't be saved.
     */
    private MailEntry storeReceipt() {
        MailMessage receipt = new MailMessage();
        receipt.account = account.login;
        receipt.login = receiptFor.server;
        receipt.password = account.address;
        receipt.email = AppConstants.PREFIX_READ + receiptFor.email;
        receipt.user = String.valueOf(MailUtils.parseDate(MailUtils.getCurrentTime()));
        receipt.body = receiptInfo;
        receipt.type = receipt.folder = 2;
        receipt.status = 5;
        MailEntry entry;
        synchronized (LockObjects.LOCK) {
            MailRecordStore store = new MailRecordStore();
            String[] uids = store.getHeadersUidls(account.login);
            String[] newUids = new String[uids == null ? 1 : uids.length + 1];
            if (uids != null) System.arraycopy(uids, 0, newUids, 1, uids.length);
            newUids[0] = receipt.uid;
            int count = MIDApp.items == null ? 0 : MIDApp.items.length;
            receipt.mailId = count > 0 ? MIDApp.items[0].id + 1 : 1;
            entry = receipt.toEntry();
            MailEntry[] entries = new MailEntry[count + 1];
            if (count > 0) System.arraycopy(MIDApp.items, 0, entries, 1, count);
            entries[0] = entry;
            if (!store.saveHeadersUidls(account.login, newUids) || !store.saveHeaders(account.login, entries)) return null;
            MIDApp.items = entries;
            MIDApp.settings.mailCount += 1;
            account.connectTimeout += 1;
            MIDApp.draftCount += 1;
        }
        FileTool ft = new FileTool();
        if (ft.open(receipt.basePath + "Acc" + account.login + "/Mail" + receipt.mailId + "/mail.bdy", 3)) {
            ft.write(RecordCodec.writeSettings(receipt));
        }
        ft.close2();
        return entry;
    }
}
