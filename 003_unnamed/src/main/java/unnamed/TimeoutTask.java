package unnamed;

import com.synolor.main.MIDApp;

import java.util.TimerTask;

/**
 * Timer task that, while armed, sets the timeout flag and notifies its target
 */
public final class TimeoutTask extends TimerTask {

    /** Object to notify */
    private Object target = null;

    /**
     * Static, so one flag is shared by every task.
     */
    private static boolean armed = false;

    /** Constructor */
    public TimeoutTask(final Object target) {
        this.target = target;
    }

    public void run() {
        if(this.target == null) {
            return;
        }

        // Fires only while armed and disarms itself, so each arming triggers at most once.
        boolean fire;
        synchronized(TimeoutTask.class) {
            fire = TimeoutTask.armed;
            // Avoid multiple triggers
            TimeoutTask.armed = false;
        }
        if(fire) {
            // Set timeout flag
            MIDApp.settings.setRetryExpired(true);

            // Notify listener
            Downloader listener = (Downloader)this.target;
            listener.cancelSync();
        }
    }

    public static final synchronized void setArmed(final boolean state) {
        TimeoutTask.armed = state;
    }

}
