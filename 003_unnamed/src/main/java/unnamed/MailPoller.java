/*
 * Background poller that wakes once a minute and may fetch mail for the current account, then
 * shows new mail or an error screen. All its state is static and shared. recordResult sets
 * pollState, lastPollTime, suspended and errorCount. run calls checkMail only when pollState is
 * non-zero, polling is not suspended, errorCount is positive and more than 1800 seconds have
 * passed. checkMail then adjusts errorCount from the status it gets back.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Hashtable;
import java.util.Vector;

public final class MailPoller implements Runnable {
    public static MailClient session = null;
    public static byte pollState = 0;
    public static boolean suspended = false;
    public static long lastPollTime = -1L;
    public static int errorCount = 0;
    private MailAccount account;

    public final void run() {
        while (true) {
            MailUtils.sleep(60000L);

            if (pollState == 0) {
                if (lastPollTime == -1L) {
                    long currtime = System.currentTimeMillis() / 1000L;
                    lastPollTime = currtime;
                }
            } else {
                // lastPollTime changes only in recordResult and the first idle pass. Once the 1800
                // s gap has passed, a check runs every minute until recordResult is called again.
                long currtime = System.currentTimeMillis() / 1000L;
                long delta = currtime - lastPollTime;
                if (suspended || delta <= 1800L || errorCount <= 0)
                    continue;
                checkMail(account = MIDApp.currentAccount);
            }
        }
    }

    public static final synchronized void recordResult(int result) {
        pollState = 1;
        lastPollTime = System.currentTimeMillis() / 1000L;
        // A failure keeps polling enabled and raises the count. A success suspends polling and
        // clears the count, so run retries only after failures.
        if (result < 0) {
            suspended = false;
            errorCount++;
        } else {
            suspended = true;
            errorCount = 0;
        }
    }

    public static final void checkMail(MailAccount polledAcc) {
        try {
            Integer statusCode = null;
            session = new MailClient((byte) 0, polledAcc);
            SyncSource folderSync = new SyncSource(false, session);
            Hashtable results = session.receiveMails(folderSync);
            statusCode = (Integer) results.get(AppConstants.resultKey);
            int statInt = statusCode.intValue();
            // A positive status lowers errorCount by that amount, with a floor of 0, and opens a
            // BrowserCanvas over the received 'mail' vector.
            if (statInt > 0) {
                synchronized (MailPoller.class) {
                    errorCount -= statInt;
                    if (errorCount < 0) {
                        errorCount = 0;
                    }
                }
                MailSyncTask mst = new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("0"));
                BrowserCanvas bc = new BrowserCanvas((Vector) results.get("mail"), new MailRule((Vector) results.get("mail"), polledAcc), MIDApp.instance.currentScreen, "", null);
                MIDApp.instance.showScreen(bc);
            }
            if (statInt < 0) {
                synchronized (MailPoller.class) {
                    errorCount = 0;
                }
            }
            // Status -5 shows its message only while LinkScreen's hint flag is unset, and then
            // sets that flag, so this screen appears once.
            if (statInt < 0 && statInt == -5 && !LinkScreen.getUnHint()) {
                MailSyncTask mst = new MailSyncTask(MailSyncTask.ACTION_PLAY_SOUND, Byte.parseByte("1"));
                String msg = AppConstants.errorMessage(statInt);
                LinkScreen.setUnHint(true);
                LinkScreen ls = new LinkScreen(msg, MIDApp.instance.currentScreen, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(ls);
            }
        } catch (Exception ex) {

        } finally {
            // session is static, so this resets the client made by this call, or an earlier one if
            // construction failed.
            if (session != null)
                session.resetCancel();
        }
    }
}
