package unnamed;

import java.util.Vector;

/** The new mails of one receive and their account, for the new-mail list. */
public final class MailRule {
    public final Vector mails;
    public final MailAccount account;
    public final boolean notify;

    public MailRule(Vector mails, MailAccount account) {
        this(mails, account, false);
    }

    public MailRule(Vector mails, MailAccount account, boolean notify) {
        this.mails = mails;
        this.account = account;
        this.notify = notify;
    }
}
