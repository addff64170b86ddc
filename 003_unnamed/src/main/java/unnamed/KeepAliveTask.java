/*
 * Timer task that fires only when it has a target and the static pending flag is set. It then
 * marks the keep-alive period expired in the settings, casts the target to MailSyncTask and
 * cancels its work. Finally it clears pending, so later runs do nothing until setPending(true).
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.TimerTask;

public final class KeepAliveTask extends TimerTask
{
    private Object target;
    private static boolean pending;
    
    static {
        KeepAliveTask.pending = false;
    }
    
    public KeepAliveTask(final Object target) {
        this.target = null;
        this.target = target;
    }
    
    public final void run() {
        if (this.target != null && KeepAliveTask.pending) {
            MIDApp.settings.setKeepAliveExpired(true);
            final MailSyncTask mailSyncTask;
            (mailSyncTask = (MailSyncTask)this.target).cancelWork();
            KeepAliveTask.pending = false;
        }
    }
    
    public static final void setPending(final boolean pending) {
        KeepAliveTask.pending = pending;
    }
}
