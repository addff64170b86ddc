package unnamed;

/**
 * One whole mail. The six header texts are kept in the fields the record codec stores:
 * email the subject, password the sender, login the recipients, server the copy recipients,
 * token the blind copies and user the date text; uid is the server's id ("" for a mail written on
 * the phone, which still names its attachment list) and body the text; dispositionTo is where
 * a read receipt is asked, receiptInfo the text of one.
 * type is the folder kind (1 received, 2 outbox, 3 sent, 4 draft); composeMode the send kind
 * (0 plain, 8 forward, 2 forward by EFWD with text, 4/6 by EFWD alone), also getStatus(), kept in
 * the header's flags above bit 0.
 */
public final class MailMessage {
    public String email, login = "", password, server = "", token = "", user, uid = "", body;
    public String account = "", basePath = AppConstants.storageRoot, dispositionTo, receiptInfo = AppConstants.receiptText, senderHeader, size;
    public int mailId, folder, kind, type = 1, level;
    public byte status, composeMode;
    public boolean keepFolders;
    public MailFolder[] attachments;
    private boolean hasAttachments;

    public MailMessage() {
    }

    /** The mail of a stored header, before its file is read: body "" until the file says it has none. */
    public MailMessage(MailEntry header) {
        body = "";
        account = header.name;
        mailId = header.id;
        status = header.status;
        folder = header.folder;
        type = kind = header.type;
        email = header.email;
        password = header.password;
        dispositionTo = header.server;
        user = header.user;
        basePath = header.path;
        uid = header.token == null ? "" : header.token;
        hasAttachments = header.isEnabled();
        composeMode = (byte) (header.flags & 0xFE);
    }

    /** The header stored in the header list for this mail. */
    public final MailEntry toEntry() {
        MailEntry e = new MailEntry();
        e.name = account;
        e.id = mailId;
        e.status = status;
        e.folder = folder;
        e.type = type;
        e.email = email == null ? "" : email;
        e.password = password == null ? "" : password;
        e.server = dispositionTo == null ? "" : dispositionTo;
        e.user = user == null ? "" : user;
        e.path = basePath;
        e.token = uid;
        e.flags = composeMode;
        e.setEnabled(hasAttachments);
        return e;
    }

    public final MailMessage copy() {
        MailMessage c = new MailMessage(toEntry());
        c.login = login; c.server = server; c.token = token; c.body = body; c.kind = kind;
        c.receiptInfo = receiptInfo; c.senderHeader = senderHeader; c.composeMode = composeMode;
        c.attachments = attachments; c.keepFolders = keepFolders; c.level = level; c.size = size;
        return c;
    }

    /** The header entry the one-mail delete takes. */
    public final MailEntry getSource() { return toEntry(); }
    public final boolean hasAttachments() { return hasAttachments; }
    public final void setHasAttachments(boolean b) { hasAttachments = b; }
    public final boolean hasBody() { return body != null; }
    public final byte getStatus() { return composeMode; }
    public final byte getKind() { return composeMode; }
    public final void setKind(byte mode) { composeMode = mode; }
    public final void setKeepFolders(boolean b) { keepFolders = b; }
}
