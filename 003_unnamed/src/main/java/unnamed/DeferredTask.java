/*
 * Timer task that syncs its target, cast to SyncSource, only while the shared static pending flag
 * is set; setPending arms it for the next run.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.TimerTask;

public final class DeferredTask extends TimerTask
{
    private Object target = null;
    private static volatile boolean pending = false;

    public DeferredTask(Object obj) {
	this.target = obj;
    }

    public final void run() {
	if (target != null) {
	    if (DeferredTask.pending) {
		MIDApp.settings.setSyncExpired(true);                
		SyncSource ss = (SyncSource) this.target;
		// Clearing the flag before sync and restoring it on a RuntimeException keeps a failed sync
		// pending for a later run.
		DeferredTask.pending = false;
		try {
		    ss.sync();
		} catch (RuntimeException e) {
		    DeferredTask.pending = true;
		    throw e;
		}
	    }
	}
    }

    public static final void setPending (boolean bl) {
	DeferredTask.pending = bl;
    }
}
