package unnamed;

import com.synolor.main.MIDApp;
import java.util.TimerTask;

/** The send watchdog: when a send blocks past the delay it marks the ping expired and stops the send. */
public final class CallbackTask extends TimerTask {
    private static boolean running;
    private final Object target;

    public CallbackTask(Object target) {
        this.target = target;
    }

    public static void setRunning(boolean on) {
        running = on;
    }

    public void run() {
        if (running && target instanceof SyncCanvas) {
            running = false;
            MIDApp.settings.setPingExpired(true);
            ((SyncCanvas) target).cancelSync();
        }
    }
}
