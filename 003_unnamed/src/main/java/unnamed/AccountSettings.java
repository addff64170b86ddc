package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Displayable;

/**
 * The "sys" record (account list, quiet-time ranges, storage path, flags, log level, IMSI) and the
 * application state derived from it. accountInfo lists the account ids separated by spaces; a
 * leading '*' marks the current one.
 */
public final class AccountSettings {
    public static String currentKey = "";
    public String accountInfo = "";
    public byte type;
    public String activeTime = "";
    public String sleepTime = "";
    public String idleTime = "";
    public String pushPath = "";
    public String pinCode = "";
    /** bits 0 sound, 1 new-mail prompt, 2 splash; bits 6-7 the reading font size. */
    public byte flags;
    public byte version;
    public String extraA = "";
    public String extraB = "";
    public String defaultNumber = "";
    /** Derived from accountInfo: the number of accounts and the current account's id ("0": none). */
    public int accountCount;
    public String mailboxId = "0";
    /** All stored mails, summed by MailRecordStore.getSysInfo. */
    public int mailCount;
    public int sendCount;
    public int checkCount;
    /** The service number that the service check goes to, the one registration writes to. */
    public String serverAddress = "410178";
    public byte volume = 3;
    public Displayable returnScreen;
    public Vector pushQueue;
    private boolean pollExpired, pingExpired, syncExpired, keepAliveExpired, retryExpired;

    public final void reset() {
        setAccount("");
        type = 0;
        // the quiet-time ranges read as "flag range"; flag 1 leaves the range out
        activeTime = sleepTime = idleTime = "1 00:00-00:00";
        pinCode = extraA = extraB = defaultNumber = "";
        pushPath = AppConstants.storageRoot;
        flags = 7;
        version = 2;
    }

    public final void setAccount(String ids) {
        accountInfo = ids == null ? "" : ids.trim();
        String[] list = MailUtils.splitByString(accountInfo, " ");
        accountCount = 0;
        mailboxId = "0";
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].length() == 0) continue;
            accountCount++;
            if (list[i].startsWith("*")) mailboxId = list[i].substring(1);
        }
    }

    public final AccountSettings copy() {
        AccountSettings c = new AccountSettings();
        c.setAccount(accountInfo);
        c.type = type; c.activeTime = activeTime; c.sleepTime = sleepTime; c.idleTime = idleTime;
        c.pushPath = pushPath; c.pinCode = pinCode; c.flags = flags; c.version = version;
        c.extraA = extraA; c.extraB = extraB; c.defaultNumber = defaultNumber; c.mailCount = mailCount;
        return c;
    }

    /** The address the push listener opens: the WAP push port of the SMS radio. */
    public final Object getConnectionConfig() { return "sms://:2948"; }
    public final boolean isEnabled() { return (flags & 1) != 0; }
    public final boolean isNewMailPromptEnabled() { return (flags & 2) != 0; }
    public final boolean isSplashEnabled() { return (flags & 4) != 0; }
    public final byte getLevel() { return (byte) (flags & 0xC0); }
    public final void setMode(byte size) { flags = (byte) ((flags & 0x3F) | (size & 0xC0)); }
    public final void setPollExpired(boolean b) { pollExpired = b; }
    public final void setPingExpired(boolean b) { pingExpired = b; }
    public final void setSyncExpired(boolean b) { syncExpired = b; }
    public final void setKeepAliveExpired(boolean b) { keepAliveExpired = b; }
    public final void setRetryExpired(boolean b) { retryExpired = b; }
    public final boolean isBlocked() { return keepAliveExpired; }
    public final boolean isTimedOut() { return pingExpired; }
}
