/*
 * Parses one incoming WAP push message held as bytes and acts on it according to its content type.
 * The constructor buffers up to 2048 bytes. Then run decodes the PDU type and the content-type
 * header with the private read helpers, moves the cursor past the headers and dispatches to one of
 * three handlers. A bombing message is checked against an MD5 digest built from a stored account
 * and triggers a notification; a setting message creates or updates a mail account from the pushed
 * data; an EMN message queues the matching account for mail retrieval. The queue, the processing
 * flag and pendingList are static and shared by all instances under queueLock, so only one thread
 * drains the queue while others just append to it.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class WapPushHandler implements Runnable
{
    /**
     * Source stream; only the single read in the constructor uses it, after which all parsing
     * works on buffer.
     */
    private ByteArrayInputStream input;
    /**
     * Raw message bytes; every read helper indexes it directly at readPos, and bytes past
     * bufferLen are the array's zeros, not message data.
     */
    private byte[] buffer;
    /**
     * Cursor into buffer shared by all read helpers; each read advances it by the bytes consumed.
     */
    private int readPos;
    /**
     * Number of bytes the constructor got from the stream; the setting branch reads its optional
     * trailing strings only while readPos is below it, and the EMN branch decodes the bytes from
     * readPos up to it.
     */
    private int bufferLen;
    /**
     * Position where the body starts, set while parsing the header; run jumps readPos here before
     * any handler reads. It stays 0 for PDU types other than 6 and 0, so readPos then returns to
     * the start.
     */
    private int segmentEnd;
    /**
     * Scratch bytes for readString; each call overwrites it from index 0.
     */
    public byte[] stringBuf;
    /**
     * PDU type byte, -1 until run has parsed it.
     */
    public int pduType;
    /**
     * Numeric content-type code when the header encoded one, otherwise -1.
     */
    public long headerValue;
    /**
     * Content-type text when the header used a string, otherwise null; at most one of this and
     * headerValue is set for a push PDU.
     */
    public String contentTypeName;
    /**
     * Set when the account address in a setting message carried a '#' followed by a password part.
     */
    public boolean hasSubAddress;
    /**
     * True while some thread is draining the push queue; read and written under queueLock.
     */
    public static boolean processing;
    /**
     * Entries added to the push queue minus those removed by the drain loop.
     */
    public static int pendingCount;
    private static Object queueLock;
    /**
     * Selects the branch of run: false parses the message, true reconnects the app and clears the
     * flag.
     */
    private boolean finished;
    /**
     * Entries for the new-mail screen, each a two-element Vector of the new mail count as text and
     * the MailAccount; kept across runs and shared by all instances.
     */
    public static Vector pendingList;
    /**
     * Value of the allowedNumber application property; matchesSender accepts any sender when it is
     * absent or "0000".
     */
    private String allowedNumber;

    /**
     * Buffers the message with one read of at most 2048 bytes, so anything beyond that is never
     * parsed. queueLock is created on first construction because the static initializer leaves it
     * null.
     */
    public WapPushHandler(final ByteArrayInputStream input) {
        this.buffer = new byte[2048];
        this.readPos = 0;
        this.bufferLen = 0;
        this.segmentEnd = 0;
        this.stringBuf = new byte[256];
        this.pduType = -1;
        this.headerValue = -1L;
        this.contentTypeName = null;
        this.hasSubAddress = false;
        this.finished = false;
        this.input = input;
        this.bufferLen = this.input.read(this.buffer, 0, 2048);
        this.allowedNumber = ((MIDlet)MIDApp.instance).getAppProperty("allowedNumber");
        if (WapPushHandler.queueLock == null) {
            WapPushHandler.queueLock = new Object();
        }
    }

    /**
     * Parses the PDU header, then tries the bombing, setting and EMN handlers in that order; most
     * of their paths return, and PushStatus.state is set to 5 only when control falls past all
     * three. The bombing check runs first because isBombingMessage also sets
     * AppConstants.extendedBombing, which the digest below reads.
     */
    public final void run() {
        if (!this.finished) {
            // transaction id, then the PDU type
            this.readByte();
            this.pduType = this.readByte();
            switch (this.pduType) {
                case 6: {
                    // push PDU: header length, then the content type
                    this.segmentEnd = (int)this.readUintvar() + this.readPos;
                    this.headerValue = -1L;
                    this.contentTypeName = null;
                    final int contentTypeByte;
                    // A first byte from 0 to 31 means the general form: its length is skipped,
                    // then the next byte chooses a short code (high bit set), a multi-byte integer
                    // (length byte up to 30) or a text name.
                    if ((contentTypeByte = this.peekByte()) <= 31) {
                        this.readExtendedLength();
                        final int valueByte = this.peekByte();
                        if ((valueByte & 0x80) != 0x0) {
                            this.headerValue = this.readByte7bit();
                        }
                        else if (valueByte <= 30) {
                            this.headerValue = this.readMultiByteValue();
                        }
                        else {
                            this.contentTypeName = this.readStringValue();
                        }
                        // Reads zero bytes and leaves readPos unchanged; any parameters after the
                        // value are skipped by the jump to segmentEnd below.
                        this.readFixedString(0);
                        break;
                    }
                    // Short form: a set high bit marks a one-byte code whose low seven bits become
                    // headerValue; any other byte starts a text type name.
                    if ((contentTypeByte & 0x80) != 0x0) {
                        this.headerValue = this.readByte7bit();
                        break;
                    }
                    this.contentTypeName = this.readStringValue();
                    break;
                }
                case 0: {
                    // Type 0 reads one more byte and treats the body as starting right after it.
                    this.readByte();
                    this.segmentEnd = this.readPos;
                    break;
                }
            }
            // Skips any remaining header fields so every handler reads from the start of the body.
            this.readPos = this.segmentEnd;
            if (this.isBombingMessage()) {
                try {
                    // matchesSender strips the scheme from Config.senderAddress as a side effect.
                    // PushStatus.state moves from 4 to 5 for a rejected sender and from 4 to 9 for
                    // an accepted one; other states are left as they are.
                    if (!this.matchesSender()) {
                        if (PushStatus.state == 4) {
                            PushStatus.state = 5;
                        }
                        return;
                    }
                    if (PushStatus.state == 4) {
                        PushStatus.state = 9;
                    }
                    final MailRecordStore mailRecordStore = new MailRecordStore();
                    final MailAccount[] accounts = mailRecordStore.getAccounts(MIDApp.settings.accountInfo, false);
                    MailAccount mailAccount = new MailAccount();
                    // Body layout: two skipped bytes, a tag byte that must be 6, two and then four
                    // skipped bytes, a 16-byte expected digest, a 20-byte nonce and a
                    // zero-terminated account address.
                    this.readUint16();
                    if (this.readByte() != 6) {
                        return;
                    }
                    this.readUint16();
                    this.readUint32();
                    final String expectedDigest = this.readFixedString(16);
                    final String nonce = this.readFixedString(20);
                    String address = this.readString();
                    final int indexOf;
                    // 35 is the '#' character; only the part before it is matched against stored
                    // addresses.
                    if ((indexOf = address.indexOf(35)) != -1) {
                        address = address.substring(0, indexOf);
                    }
                    final Md5Digest md5Digest = new Md5Digest();
                    int matchCount = 0;
                    // Takes the first account whose trimmed address equals the trimmed pushed
                    // address, so matchCount ends as 0 or 1.
                    if (accounts != null && accounts.length > 0) {
                        for (int i = 0; i < accounts.length; ++i) {
                            if (address.trim().equals(accounts[i].address.trim())) {
                                mailAccount = accounts[i];
                                ++matchCount;
                                break;
                            }
                        }
                    }
                    if (matchCount > 0) {
                        // The digest input is the truncated address, then "#" and the username if
                        // a '#' was present, then the username, then the proxy port and port as
                        // decimal text when extendedBombing is set, and finally the nonce. The
                        // digest is turned into text with ByteTextCodec and must equal the
                        // expected digest text.
                        md5Digest.update(address.getBytes());
                        if (indexOf != -1) {
                            md5Digest.update("#".getBytes());
                            md5Digest.update(mailAccount.username.getBytes());
                        }
                        md5Digest.update(mailAccount.username.getBytes());
                        if (AppConstants.extendedBombing) {
                            md5Digest.update(Integer.toString(mailAccount.proxyPort).getBytes());
                            md5Digest.update(Integer.toString(mailAccount.port).getBytes());
                        }
                        md5Digest.update(nonce.getBytes());
                        final byte[] digest = md5Digest.digest();
                        if (ByteTextCodec.decode(digest, 0, digest.length).equals(expectedDigest)) {
                            // A match plays the notification sound and sends a notify action for
                            // the matched account.
                            new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                            new MailSyncTask(MailSyncTask.ACTION_NOTIFY, (byte)(-1), mailAccount);
                            return;
                        }
                    }
                    // An unknown address or a digest mismatch moves state 9 on to 11.
                    if (PushStatus.state == 9) {
                        PushStatus.state = 11;
                    }
                    return;
                }
                catch (Exception ex) {
                    // Any parse or store failure ends handling without a notice and leaves
                    // PushStatus.state as it was.
                    return;
                }
            }
            if (this.isSettingMessage()) {
                String sender = Config.senderAddress.substring(0, Config.senderAddress.length());
                if (sender.startsWith("sms://")) {
                    sender = sender.substring("sms://".length(), sender.length());
                }
                // Only the last eleven digits of the normalized sender identify which stored
                // account belongs to this sender.
                final String senderDigits = lastElevenDigits(sender);
                if (!this.matchesSender()) {
                    return;
                }
                String message = "";
                MailAccount mailAccount = new MailAccount();
                // Body layout: two skipped bytes, a tag byte that must be 5, a flags byte, one
                // skipped byte, six skipped bytes, then two IPv4 address and port pairs, the
                // account address and up to two optional strings.
                this.readUint16();
                if (this.readByte() != 5) {
                    return;
                }
                final int flags = this.readByte();
                this.readByte();
                // Bit 0 of flags selects the mode: flags 0x01 gives type 0 and so mode 1 below,
                // flags 0x00 gives type 1 and mode 0.
                final int type = ((flags & 0x1) == 0x1) ? 0 : 1;
                this.readUint32();
                this.readUint16();
                final String primaryHost = new StringBuffer().append(this.readByte()).append(".").append(this.readByte()).append(".").append(this.readByte()).append(".").append(this.readByte()).toString();
                final int primaryPort = this.readUint16();
                final String secondaryHost = new StringBuffer().append(this.readByte()).append(".").append(this.readByte()).append(".").append(this.readByte()).append(".").append(this.readByte()).toString();
                final int secondaryPort = this.readUint16();
                String address = this.readString().trim();
                String password = "";
                final int indexOf;
                // Text after the '#' becomes the password part and sets hasSubAddress; for
                // "user#secret" the address becomes "user" and the password part "secret".
                if ((indexOf = address.indexOf(35)) != -1) {
                    this.hasSubAddress = true;
                    password = address.substring(indexOf + 1, address.length());
                    address = address.substring(0, indexOf);
                }
                String extraInfo = "";
                // The two trailing strings are read only while bytes remain; the first is
                // discarded and the second, if present, is passed to setAccount.
                if (this.bufferLen > this.readPos) {
                    this.readString();
                }
                if (this.bufferLen > this.readPos) {
                    extraInfo = this.readString();
                }
                mailAccount.host = primaryHost;
                mailAccount.port = primaryPort;
                mailAccount.proxyHost = secondaryHost;
                mailAccount.proxyPort = secondaryPort;
                mailAccount.setMode(type != 0 ? (byte)0 : (byte)1);
                // The account's password field receives the address when it is not blank.
                if (address != null && address.trim().length() > 0) {
                    mailAccount.password = address;
                }
                mailAccount.address = address;
                // The sender number is stored in language so later pushes from the same sender
                // find this account.
                mailAccount.language = sender;
                if (extraInfo != null && extraInfo.trim().length() > 0) {
                    mailAccount.setAccount(extraInfo);
                }
                // Account store reads and writes in this branch happen under
                // LockObjects.accountLock.
                synchronized (LockObjects.accountLock) {
                    final MailRecordStore mailRecordStore = new MailRecordStore();
                    final MailAccount[] accounts = mailRecordStore.getAccounts(MIDApp.settings.accountInfo, false);
                    boolean isNew = true;
                    // an account pushed from the same sender number gets updated in place
                    for (int i = 0; accounts != null && i < accounts.length; ++i) {
                        // An account counts as this sender's when its stored sender number has the
                        // same last eleven digits; only the first such account is updated.
                        if (accounts[i].language != null && !accounts[i].language.trim().equals("") && lastElevenDigits(accounts[i].language).trim().equals(senderDigits)) {
                            isNew = false;
                            // Without a password part the stored username is cleared only when a
                            // non-empty pushed address differs from the stored one; with a
                            // password part the username becomes that part.
                            if (!this.hasSubAddress) {
                                if (mailAccount.address != null && !mailAccount.address.equals("") && !mailAccount.address.equals(accounts[i].address)) {
                                    accounts[i].username = "";
                                }
                            }
                            else {
                                accounts[i].username = password;
                            }
                            accounts[i].address = mailAccount.address;
                            accounts[i].setMode(mailAccount.getMode());
                            accounts[i].host = mailAccount.host;
                            accounts[i].port = mailAccount.port;
                            accounts[i].proxyHost = mailAccount.proxyHost;
                            accounts[i].proxyPort = mailAccount.proxyPort;
                            accounts[i].password = mailAccount.password;
                            accounts[i].language = mailAccount.language;
                            final MailRecordStore updateStore = new MailRecordStore();
                            // updateRecord returning a positive value is treated as failure: a
                            // notice is shown and the handler stops there.
                            if (updateStore.updateRecord(new StringBuffer().append("acc").append(accounts[i].login).toString(), accounts[i], 1) > 0) {
                                new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                                final String text = new StringBuffer().append(AppConstants.MSG_UPDATE_FAILED).append(this.hasSubAddress ? AppConstants.MSG_PASSWORD_SUFFIX : AppConstants.MSG_ACCOUNT_SUFFIX).toString();
                                final LinkScreen linkScreen = new LinkScreen(text, MIDApp.instance.currentScreen, AppConstants.NOTICE_SETTING, null, null);
                                MIDApp.instance.showScreen(linkScreen);
                                return;
                            }
                            mailAccount = accounts[i];
                            // If the updated account is the one in use, the app's current account
                            // is replaced by the updated object and its connectTimeout value is
                            // carried over.
                            if (MIDApp.currentAccount != null && MIDApp.currentAccount.login.equals(accounts[i].login)) {
                                final int mailCount = MIDApp.currentAccount.connectTimeout;
                                MIDApp.currentAccount = null;
                                MIDApp.currentAccount = accounts[i];
                                MIDApp.currentAccount.connectTimeout = mailCount;
                            }
                            message = new StringBuffer().append(AppConstants.MSG_SETTINGS_SAVED).append(AppConstants.MSG_ACCOUNT_SUFFIX).toString();
                            break;
                        }
                    }
                    if (isNew) {
                        // At most five accounts are kept; a push from a sixth sender gets a limit
                        // notice instead.
                        if (MIDApp.settings.accountCount >= 5) {
                            new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                            final String text = new StringBuffer().append(AppConstants.MSG_LIMIT_PREFIX).append(5).append(AppConstants.MSG_LIMIT_SUFFIX).toString();
                            final LinkScreen linkScreen = new LinkScreen(text, MIDApp.instance.currentScreen, AppConstants.NOTICE_SETTING, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                            return;
                        }
                        final String oldHeader = MIDApp.settings.accountInfo;
                        String newHeader;
                        // accountInfo lists account ids separated by spaces, the first marked with
                        // "*". For "*1 2 3" the last token is "3", so the new login is "4" and the
                        // header becomes "*1 2 3 4"; for "*1" there is no space, the "*" is
                        // dropped and the next id is "2".
                        if (MIDApp.settings.accountCount > 0) {
                            // the header lists the account ids, the next id follows the last one
                            final int lastIndex = oldHeader.lastIndexOf(32);
                            String lastId;
                            if (lastIndex > -1 && lastIndex < oldHeader.length() - 1) {
                                lastId = oldHeader.substring(lastIndex + 1, oldHeader.length());
                            }
                            else {
                                lastId = oldHeader;
                            }
                            if (lastId.startsWith("*")) {
                                lastId = lastId.substring(1, lastId.length());
                            }
                            final String nextId = String.valueOf(Integer.parseInt(lastId) + 1);
                            mailAccount.login = nextId;
                            newHeader = new StringBuffer().append(oldHeader).append(" ").append(nextId).toString();
                        }
                        else {
                            // The first account gets login "1" and the header "*1".
                            mailAccount.login = "1";
                            newHeader = "*1";
                        }
                        // A pushed password part is stored as the username, and the account gets
                        // option0 cleared and the push account state.
                        if (this.hasSubAddress) {
                            mailAccount.username = password;
                            mailAccount.setOption0(false);
                            mailAccount.state = AppConstants.PUSH_ACCOUNT_STATE;
                        }
                        // The settings record is saved with the new header before the account
                        // record; if that save fails the in-memory header is restored so it does
                        // not list an unsaved account.
                        MIDApp.settings.setAccount(newHeader);
                        final MailRecordStore saveStore = new MailRecordStore();
                        if (saveStore.updateRecord("sys", MIDApp.settings, 1) > 0) {
                            MIDApp.settings.setAccount(oldHeader);
                            new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                            final String text = new StringBuffer().append(AppConstants.MSG_SAVE_FAILED).append(this.hasSubAddress ? AppConstants.MSG_PASSWORD_SUFFIX : AppConstants.MSG_ACCOUNT_SUFFIX).toString();
                            final LinkScreen linkScreen = new LinkScreen(text, MIDApp.instance.currentScreen, AppConstants.NOTICE_SETTING, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                            return;
                        }
                        // For addRecord a value of zero or less is treated as failure, unlike
                        // updateRecord above, where a positive value is.
                        if (saveStore.addRecord(new StringBuffer().append("acc").append(mailAccount.login).toString(), mailAccount) <= 0) {
                            new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                            final String text = new StringBuffer().append(AppConstants.MSG_ADD_FAILED).append(this.hasSubAddress ? AppConstants.MSG_PASSWORD_SUFFIX : AppConstants.MSG_ACCOUNT_SUFFIX).toString();
                            final LinkScreen linkScreen = new LinkScreen(text, MIDApp.instance.currentScreen, AppConstants.NOTICE_SETTING, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                            return;
                        }
                        // A freshly loaded AttType is stored under the same "acc" key as the
                        // account.
                        final AttType accountData = new AttType();
                        accountData.load();
                        saveStore.addRecord(new StringBuffer().append("acc").append(mailAccount.login).toString(), accountData);
                        // When accountCount is at most 1 at this point, the new account becomes
                        // the current one with connectTimeout reset to 0.
                        if (MIDApp.settings.accountCount <= 1) {
                            MIDApp.currentAccount = null;
                            MIDApp.currentAccount = mailAccount;
                            MIDApp.currentAccount.connectTimeout = 0;
                        }
                        message = new StringBuffer().append(AppConstants.MSG_SETTINGS_SAVED).append(AppConstants.MSG_ACCOUNT_SUFFIX).toString();
                    }
                    int unconfiguredCount = 0;
                    // Without a password part the user is taken on to finish setup: a new account
                    // goes straight to the edit form, while an updated one leads to a list when
                    // more than one account has option0 unset, and to the edit form otherwise.
                    if (!this.hasSubAddress) {
                        new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                        if (isNew) {
                            final BrowserCanvas browserCanvas = new BrowserCanvas((byte)6, message, MIDApp.instance.currentScreen, new ApnEditForm((byte)3, mailAccount), mailAccount);
                            MIDApp.instance.showScreen(browserCanvas);
                            return;
                        }
                        final Vector vector = new Vector();
                        final MailRecordStore listStore = new MailRecordStore();
                        final MailAccount[] allAccounts = listStore.getAccounts(MIDApp.settings.accountInfo, false);
                        for (int j = 0; j < allAccounts.length; ++j) {
                            if (!allAccounts[j].isOption0()) {
                                ++unconfiguredCount;
                                vector.addElement(allAccounts[j]);
                            }
                        }
                        if (unconfiguredCount > 1) {
                            final MailAccount[] unconfigured = new MailAccount[vector.size()];
                            vector.copyInto(unconfigured);
                            final BrowserCanvas browserCanvas = new BrowserCanvas((byte)6, message, MIDApp.instance.currentScreen, new ScreenHolder(unconfigured, MIDApp.instance.currentScreen), mailAccount);
                            MIDApp.instance.showScreen(browserCanvas);
                            return;
                        }
                        final BrowserCanvas browserCanvas = new BrowserCanvas((byte)6, message, MIDApp.instance.currentScreen, new ApnEditForm((byte)3, mailAccount), mailAccount);
                        MIDApp.instance.showScreen(browserCanvas);
                        return;
                    }
                    // With a password part a PollSource is created for the account, and handling
                    // then falls through to the end of run.
                    new PollSource(new ApnEditForm((byte)3, mailAccount), mailAccount, false, true);
                }
            }
            // After free-space and mail-count checks, the account named in the WBXML body is added
            // to the shared push queue, and one thread at a time fetches mail for the queued
            // accounts.
            if (this.isEmnMessage()) {
                final MailRecordStore mailRecordStore = new MailRecordStore();
                final int availableSize = mailRecordStore.getAvailableSize();
                final Displayable current = MIDApp.instance.currentScreen;
                // Below 51200 bytes of free record store the store-full notice is shown, unless
                // that same notice is already the current screen, so repeated pushes don't stack
                // copies.
                if (availableSize < 51200) {
                    if (!(current instanceof LinkScreen) || ((LinkScreen)current).getText() == null || !((LinkScreen)current).getText().equals(AppConstants.MSG_STORE_FULL)) {
                        final LinkScreen linkScreen = new LinkScreen(AppConstants.MSG_STORE_FULL, MIDApp.instance.currentScreen, AppConstants.NOTICE_PUSH, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                    return;
                }
                // The total-limit message is shown only while the LinkScreen flag is unset, and
                // showing it sets the flag.
                if (MIDApp.settings.mailCount >= AppConstants.MAX_TOTAL_MAILS) {
                    if (!LinkScreen.getUnFlag()) {
                        LinkScreen.setUnFlag(true);
                        LinkScreen.showMessage(AppConstants.MSG_TOTAL_LIMIT);
                    }
                    return;
                }
                if (!FileTool.checkAvailableSpace()) {
                    if (!(current instanceof LinkScreen) || ((LinkScreen)current).getText() == null || !((LinkScreen)current).getText().equals(AppConstants.MSG_NO_SPACE)) {
                        final LinkScreen linkScreen = new LinkScreen(AppConstants.MSG_NO_SPACE, MIDApp.instance.currentScreen, AppConstants.NOTICE_PUSH, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                    return;
                }
                MailAccount mailAccount = null;
                String address;
                try {
                    // The body from readPos to bufferLen is decoded as WBXML, and its plain text,
                    // cut at '#', is taken as the account address.
                    final ByteArrayInputStream stream = new ByteArrayInputStream(this.buffer, this.readPos, this.bufferLen - this.readPos);
                    final WbxmlDecoder wbxmlDecoder = new WbxmlDecoder(stream);
                    address = wbxmlDecoder.plainText;
                    final int indexOf;
                    if ((indexOf = address.indexOf(35)) != -1) {
                        address = address.substring(0, indexOf);
                    }
                    final MailRecordStore accountStore = new MailRecordStore();
                    final MailAccount[] accounts = accountStore.getAccounts(MIDApp.settings.accountInfo, true);
                    // With no stored accounts PushStatus.state becomes 5 whatever it was.
                    if (accounts == null || accounts.length <= 0) {
                        PushStatus.state = 5;
                        return;
                    }
                    synchronized (WapPushHandler.queueLock) {
                        for (int i = 0; i < accounts.length; ++i) {
                            if (address.trim().equals(accounts[i].address.trim())) {
                                mailAccount = accounts[i];
                                String.valueOf(i);
                                break;
                            }
                        }
                        // State 4 becomes 8 when an account matches and 5 when none does.
                        if (PushStatus.state == 4) {
                            if (mailAccount == null) {
                                PushStatus.state = 5;
                            }
                            else {
                                PushStatus.state = 8;
                            }
                        }
                        // Only accounts with both option1 and option0 set are fetched.
                        if (mailAccount == null || !mailAccount.isOption1() || !mailAccount.isOption0()) {
                            return;
                        }
                        // An account whose connectTimeout count has reached MAX_ACCOUNT_MAILS is
                        // not fetched; the message is labelled with the account's password field
                        // and is guarded by the same flag as the total limit.
                        if (mailAccount.connectTimeout >= AppConstants.MAX_ACCOUNT_MAILS) {
                            if (!LinkScreen.getUnFlag()) {
                                LinkScreen.setUnFlag(true);
                                LinkScreen.showMessage(new StringBuffer().append(mailAccount.password).append(AppConstants.MSG_ACCOUNT_LIMIT).toString());
                            }
                            return;
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                try {
                    // The queue lives in MIDApp.settings.pushQueue and is shared by all handlers;
                    // it is read and changed only under queueLock.
                    Vector queue = MIDApp.settings.pushQueue;
                    synchronized (WapPushHandler.queueLock) {
                        if (queue != null && queue.size() != 0) {
                            // matchCount counts queued entries with this address. A new address is
                            // always appended; an address queued once is appended again only while
                            // processing is set; with two or more copies queued the push is
                            // dropped.
                            int matchCount = 0;
                            int found = 0;
                            for (int i = 0; i < queue.size(); ++i) {
                                if (((MailAccount)queue.elementAt(i)).address.trim().equals(address)) {
                                    found = 1;
                                    ++matchCount;
                                }
                            }
                            if (found == 0) {
                                queue.addElement(mailAccount);
                                MIDApp.settings.pushQueue = queue;
                                ++WapPushHandler.pendingCount;
                            }
                            else if (WapPushHandler.processing && (matchCount == 0 || matchCount == 1)) {
                                queue.addElement(mailAccount);
                                MIDApp.settings.pushQueue = queue;
                                ++WapPushHandler.pendingCount;
                            }
                        }
                        else {
                            queue = new Vector();
                            queue.addElement(mailAccount);
                            MIDApp.settings.pushQueue = queue;
                            ++WapPushHandler.pendingCount;
                        }
                        // another thread is already working through the queue
                        if (WapPushHandler.processing) {
                            return;
                        }
                        // This thread becomes the one that drains the queue, starting with the
                        // account from this push.
                        WapPushHandler.processing = true;
                    }
                    // Every pass, whatever its outcome, goes through the finally block, which
                    // removes the fetched account from the queue and either ends the loop on an
                    // empty queue or picks the next account. The continue statements below
                    // therefore also advance to the next account.
                    while (true) {
                        try {
                            MailClient.escapePressed = true;
                            final MailClient mailClient = new MailClient((byte)0, mailAccount);
                            final Hashtable result = mailClient.receiveMails(new SyncSource(false, mailClient));
                            mailClient.resetCancel();
                            final Object resultCode;
                            int intValue;
                            // A missing result code is treated as -13.
                            if ((resultCode = result.get(AppConstants.resultKey)) != null) {
                                intValue = (Integer)resultCode;
                            }
                            else {
                                intValue = -13;
                            }
                            MailPoller.recordResult(intValue);
                            // The current account's view is refreshed unless a sync screen is
                            // running or fetching is stopped for that account or for "All".
                            if (MIDApp.currentAccount != null && !SyncCanvas.running && !LockObjects.stopAccount.equals(MIDApp.currentAccount.login) && !LockObjects.stopAccount.equals("All")) {
                                final AccountRefresher accountRefresher = new AccountRefresher(MIDApp.currentAccount, false);
                                accountRefresher.refresh();
                            }
                            if (intValue > 0) {
                                // The title for the new-mail screen is the account's password
                                // field, or its address when that is blank.
                                String title = mailAccount.password;
                                if (mailAccount.password == null || mailAccount.password.trim().equals("")) {
                                    title = mailAccount.address.trim();
                                }
                                // each entry holds the new mail count and the account
                                final Vector entry = new Vector(2);
                                int found = 0;
                                // When the new-mail screen (a BrowserCanvas in mode 8) is showing
                                // with entries, this account's count is added to its entry or a
                                // new entry is appended; an entry of "3" plus two new mails
                                // becomes "5". If another screen is showing, the old entries are
                                // dropped.
                                if (WapPushHandler.pendingList != null && WapPushHandler.pendingList.size() > 0 && MIDApp.instance.currentScreen instanceof BrowserCanvas && ((BrowserCanvas)MIDApp.instance.currentScreen).mode == 8) {
                                    for (int i = 0; i < WapPushHandler.pendingList.size(); ++i) {
                                        final MailAccount listed = (MailAccount)((Vector)WapPushHandler.pendingList.elementAt(i)).elementAt(1);
                                        if (listed.login.trim().equals(mailAccount.login.trim())) {
                                            final int total = Integer.parseInt(((Vector)WapPushHandler.pendingList.elementAt(i)).elementAt(0).toString().trim()) + ((Vector)result.get("mail")).size();
                                            entry.removeAllElements();
                                            entry.addElement(Integer.toString(total));
                                            entry.addElement(mailAccount);
                                            WapPushHandler.pendingList.setElementAt(entry, i);
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        entry.removeAllElements();
                                        entry.addElement(Integer.toString(((Vector)result.get("mail")).size()));
                                        entry.addElement(mailAccount);
                                        WapPushHandler.pendingList.addElement(entry);
                                    }
                                }
                                else if (WapPushHandler.pendingList != null && WapPushHandler.pendingList.size() > 0 && (!(MIDApp.instance.currentScreen instanceof BrowserCanvas) || MIDApp.instance.currentScreen instanceof BrowserCanvas && ((BrowserCanvas)MIDApp.instance.currentScreen).mode != 8)) {
                                    WapPushHandler.pendingList.removeAllElements();
                                    WapPushHandler.pendingList = null;
                                }
                                new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("0"));
                                // With entries still listed, the open screen is refreshed in
                                // place; otherwise, when new-mail prompts are enabled, the list
                                // restarts with this account alone and a new screen listing the
                                // fetched mails is shown.
                                if (WapPushHandler.pendingList != null && WapPushHandler.pendingList.size() > 0) {
                                    final BrowserCanvas browserCanvas = (BrowserCanvas)MIDApp.instance.currentScreen;
                                    ((Vector)result.get("mail")).size();
                                    browserCanvas.refresh();
                                }
                                else if (MIDApp.settings.isNewMailPromptEnabled()) {
                                    if (WapPushHandler.pendingList != null) {
                                        WapPushHandler.pendingList.removeAllElements();
                                    }
                                    else {
                                        WapPushHandler.pendingList = new Vector();
                                    }
                                    entry.removeAllElements();
                                    entry.addElement(Integer.toString(((Vector)result.get("mail")).size()));
                                    entry.addElement(mailAccount);
                                    WapPushHandler.pendingList.addElement(entry);
                                    final BrowserCanvas browserCanvas = new BrowserCanvas((Vector)result.get("mail"), new MailRule((Vector)result.get("mail"), mailAccount, true), MIDApp.instance.currentScreen, title, mailAccount);
                                    MIDApp.instance.showScreen(browserCanvas);
                                }
                            }
                            else if (intValue == -501) {
                                // -501 shows nothing; the finally block still removes the account.
                                continue;
                            }
                            else {
                                // Other codes show their error text, unless that same text is
                                // already on screen.
                                final String text = AppConstants.errorMessage(intValue);
                                final Displayable screen = MIDApp.instance.currentScreen;
                                if (!(screen instanceof LinkScreen) || ((LinkScreen)screen).getText() == null || !((LinkScreen)screen).getText().equals(text)) {
                                    final LinkScreen linkScreen = new LinkScreen(text, MIDApp.instance.currentScreen, AppConstants.NOTICE_PUSH, null, null);
                                    MIDApp.instance.showScreen(linkScreen);
                                    MIDApp.instance.showScreen(linkScreen);
                                }
                                continue;
                            }
                        }
                        catch (Exception ex) {
                            // a failed account is dropped and the next queued one is tried
                        }
                        finally {
                            // Removes the first queued entry with this account's address and keeps
                            // pendingCount in step.
                            synchronized (WapPushHandler.queueLock) {
                                for (int i = 0; i < queue.size(); ++i) {
                                    if (((MailAccount)queue.elementAt(i)).address.trim().equals(mailAccount.address.trim())) {
                                        queue.removeElementAt(i);
                                        --WapPushHandler.pendingCount;
                                        MIDApp.settings.pushQueue = queue;
                                        break;
                                    }
                                }
                                // An empty queue clears processing and the stored queue and ends
                                // this thread's work; the next push then starts a new drain.
                                if (queue.size() == 0) {
                                    WapPushHandler.processing = false;
                                    MIDApp.settings.pushQueue = null;
                                    return;
                                }
                                // Otherwise the last queued entry is fetched next, so the most
                                // recently queued account goes first.
                                mailAccount = (MailAccount)queue.elementAt(queue.size() - 1);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    return;
                }
            }
            // Reached when no handler returned: PDU types other than 6, unrecognised content
            // types, and a setting message with a password part.
            PushStatus.state = 5;
        }
        else {
            // When finished is set, run only calls connect on the app and clears the flag.
            MIDApp.instance.connect();
            this.finished = false;
        }
    }

    /**
     * Reads a variable-length unsigned integer: each byte adds its low seven bits, most
     * significant group first, and a set high bit means another byte follows. Bytes 0x81 0x05 give
     * 1 * 128 + 5 = 133.
     */
    private long readUintvar() {
        long value = 0L;
        long octet;
        do {
            value = (value << 7 | (octet = this.readByte()) & 0x7FL);
        } while ((octet & 0x80) != 0x0);
        return value;
    }

    /**
     * Reads a length byte; the value 31 means the real length follows as a uintvar, otherwise the
     * byte itself is the length.
     */
    private long readExtendedLength() {
        long length;
        if ((length = this.readByte()) == 31L) {
            length = this.readUintvar();
        }
        return length;
    }

    /**
     * Reads one byte and drops its high bit, so 0x83 gives 3.
     */
    private int readByte7bit() {
        return this.readByte() & 0x7F;
    }

    /**
     * Returns the byte at readPos as an unsigned value from 0 to 255 and advances the cursor; both
     * branches give the same result as b & 0xFF.
     */
    private int readByte() {
        final byte b;
        if (((b = this.buffer[this.readPos++]) & 0x80) == 0x0) {
            return b;
        }
        return b & 0xFF;
    }

    /**
     * Reads a count byte followed by that many bytes, combined most significant first; 2, 0x01,
     * 0x04 gives 0x0104 = 260.
     */
    private long readMultiByteValue() {
        long value = 0L;
        long count = this.readByte();
        while (count > 0L) {
            --count;
            value |= (long)this.readByte() << (int)(count * 8L);
        }
        return value;
    }

    /**
     * A leading 127 byte is skipped before the zero-terminated text is read.
     */
    private String readStringValue() {
        if (this.peekByte() == 127) {
            ++this.readPos;
        }
        return this.readString();
    }

    /**
     * Copies bytes up to the first zero into stringBuf and decodes them; length also counts the
     * zero, hence length - 1. For 'a', 'b', 0, length reaches 3 and two bytes are decoded.
     */
    private String readString() {
        int length = 0;
        int ch;
        while ((ch = this.readByte()) != -1) {
            ++length;
            if (ch == 0) {
                break;
            }
            this.stringBuf[length - 1] = (byte)ch;
        }
        return ByteTextCodec.decode(this.stringBuf, 0, -1 + length);
    }

    /**
     * Unsigned byte at readPos, read without moving the cursor.
     */
    private int peekByte() {
        return this.buffer[this.readPos] & 0xFF;
    }

    /**
     * Decodes length bytes starting at readPos with ByteTextCodec and moves past them.
     */
    private String readFixedString(final int length) {
        final String text = ByteTextCodec.decode(this.buffer, this.readPos, length);
        this.readPos += length;
        return text;
    }

    public final boolean isWapPush() {
        return this.pduType == 6;
    }

    /**
     * An EMN is recognised by header code 772 or 778 when the content type was numeric, and by one
     * of two type names when it was text.
     */
    private boolean isEmnMessage() {
        if (!this.isWapPush()) {
            return false;
        }
        if (this.headerValue != -1L) {
            return this.headerValue == 772L || this.headerValue == 778L;
        }
        return this.contentTypeName != null && (this.contentTypeName.equals("text/vnd.wap.emn+xml") || this.contentTypeName.equals("application/vnd.wap.emn+wbxml"));
    }

    /**
     * Setting messages are recognised only by a text content type.
     */
    public final boolean isSettingMessage() {
        return this.isWapPush() && this.contentTypeName != null && (this.contentTypeName.equals("application/vnd.cmcc.setting+wbxml") || this.contentTypeName.equals("application/cmcc.setting"));
    }

    /**
     * Besides the check, this sets AppConstants.extendedBombing: false for the first type name
     * tested and true for any other text content type, including ones that are not bombing types.
     * A numeric content type leaves the flag unchanged.
     */
    public final boolean isBombingMessage() {
        if (!this.isWapPush()) {
            return false;
        }
        if (this.contentTypeName != null) {
            if (this.contentTypeName.equals("application/cmcc.bomb")) {
                AppConstants.extendedBombing = false;
                return true;
            }
            AppConstants.extendedBombing = true;
            return this.contentTypeName.equals("application/vnd.cmcc.bombing+wbxml");
        }
        else {
            return false;
        }
    }

    /**
     * Two bytes, most significant first; 0x01 0x02 gives 258.
     */
    private int readUint16() {
        return this.readByte() << 8 | this.readByte();
    }

    /**
     * Two 16-bit halves, the first shifted into the upper half.
     */
    private long readUint32() {
        return this.readUint16() << 16 | this.readUint16();
    }

    /**
     * Removes everything up to and including "://" from the shared Config.senderAddress; the
     * change persists, which is why the setting branch copies the sender first. The sender is
     * accepted when no allowed number is set or it is "0000", or when the address begins with the
     * allowed number as is or after "+86". Any exception counts as no match.
     */
    private boolean matchesSender() {
        try {
            final int index = Config.senderAddress.trim().indexOf("://");
            Config.senderAddress = Config.senderAddress.substring(index + 3);
            if (this.allowedNumber == null || this.allowedNumber.trim().equals("0000")) {
                return true;
            }
            final String plainNumber = this.allowedNumber.trim();
            final String prefixedNumber = new StringBuffer().append("+86").append(this.allowedNumber.trim()).toString();
            return Config.senderAddress.trim().indexOf(plainNumber) == 0 || Config.senderAddress.trim().indexOf(prefixedNumber) == 0;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Keeps the last eleven characters of the normalized number, or the whole number when it is
     * shorter; a 13-character "0512345678901" gives "12345678901".
     */
    public static final String lastElevenDigits(final String s) {
        String number;
        if ((number = normalizeNumber(s)) == null || number.trim().equals("") || number.length() <= 0) {
            return "";
        }
        int start;
        if ((start = number.length() - 11) >= 0) {
            number = number.substring(start, number.length());
        }
        return number;
    }

    /**
     * Keeps what precedes the last eleven characters of the normalized number, so that same
     * 13-character number gives "05", and a number of eleven or fewer characters gives "".
     */
    public static final String stripLastElevenDigits(final String s) {
        String number;
        if ((number = normalizeNumber(s)) == null || number.trim().equals("") || number.length() <= 0) {
            return "";
        }
        final int end;
        if ((end = number.length() - 11) <= 0) {
            number = "";
        }
        else {
            number = number.substring(0, end);
        }
        return number;
    }

    /**
     * Drops one leading "86", "+86" or "0086" and then cuts at the first ':'; "+8612345678901:5"
     * gives "12345678901". Null or blank input gives "".
     */
    public static final String normalizeNumber(final String s) {
        final String countryCode = "86";
        final String plusCountryCode = "+86";
        final String zeroCountryCode = "0086";
        if (s == null || s.trim().equals("") || s.length() <= 0) {
            return "";
        }
        String number;
        if (s.startsWith(countryCode)) {
            number = s.substring(countryCode.length(), s.length());
        }
        else if (s.startsWith(plusCountryCode)) {
            number = s.substring(plusCountryCode.length(), s.length());
        }
        else if (s.startsWith(zeroCountryCode)) {
            number = s.substring(zeroCountryCode.length(), s.length());
        }
        else {
            number = s;
        }
        final int index;
        if ((index = number.indexOf(":")) > 0) {
            return number.substring(0, index);
        }
        // A ':' at the very start leaves nothing of the number.
        if (index == 0) {
            return "";
        }
        return number;
    }

    static {
        // queueLock starts null and is created by the first constructor; pendingList starts empty.
        WapPushHandler.processing = false;
        WapPushHandler.pendingCount = 0;
        WapPushHandler.queueLock = null;
        WapPushHandler.pendingList = new Vector();
    }
}
