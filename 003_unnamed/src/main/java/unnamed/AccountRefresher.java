/*
 * Under LockObjects.mailLock, reloads the headers stored for the account's login into
 * MIDApp.items, stores their count in the account's connectTimeout and recounts. Then, outside the
 * lock, it refreshes the current screen if that screen is a ScrollList.
 */
package unnamed;

import com.synolor.main.MIDApp;

/** Reloads the current account's headers and counts after new mail arrived for it. */
public final class AccountRefresher {
    private final MailAccount account;

    public AccountRefresher(MailAccount account, boolean show) {
        this.account = account;
    }

    public final void refresh() {
        synchronized (LockObjects.mailLock) {
            MIDApp.resetCounters();
            MIDApp.items = new MailRecordStore().getHeaders(account.login);
            account.connectTimeout = MIDApp.items == null ? 0 : MIDApp.items.length;
            MIDApp.countItems();
        }
        if (MIDApp.instance.currentScreen instanceof ScrollList) ((ScrollList) MIDApp.instance.currentScreen).refresh();
    }
}
