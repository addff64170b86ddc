package unnamed;

import com.synolor.main.MIDApp;

import java.util.Timer;

/**
 * Static owner of five timer and task pairs, one per mode 1 to 5; each call touches only the pair
 * for Globals.timerMode. Flags in Globals track whether each timer and task exists and is
 * scheduled, so each is created and scheduled at most once until stopped.
 */
public final class TimerManager
{
    public static Object current;
    public static IdleTimerTask pollTask;
    public static DeferredTask syncTask;
    public static CallbackTask pingTask;
    public static KeepAliveTask keepAliveTask;
    public static TimeoutTask retryTask;
    public static Timer pollTimer;
    public static Timer pingTimer;
    public static Timer syncTimer;
    public static Timer keepAliveTimer;
    public static Timer retryTimer;
    /**
     * These values must match the case labels in setModeRunning: 1 poll, 2 sync, 3 ping, 4
     * keep-alive, 5 retry.
     */
    public static byte modePoll;
    public static byte modeSync;
    public static byte modePing;
    public static byte modeKeepAlive;
    public static byte modeRetry;
    
    static {
        TimerManager.current = null;
        TimerManager.pollTask = null;
        TimerManager.syncTask = null;
        TimerManager.pingTask = null;
        TimerManager.keepAliveTask = null;
        TimerManager.retryTask = null;
        TimerManager.pollTimer = null;
        TimerManager.pingTimer = null;
        TimerManager.syncTimer = null;
        TimerManager.keepAliveTimer = null;
        TimerManager.retryTimer = null;
        TimerManager.modePoll = 1;
        TimerManager.modeSync = 2;
        TimerManager.modePing = 3;
        TimerManager.modeKeepAlive = 4;
        TimerManager.modeRetry = 5;
    }
    
    /**
     * A pair is scheduled once, after timerDelay, only when its timer and task both exist, its
     * mode is current and running, and it is not yet scheduled. A failed schedule leaves the flag
     * false, so a later call tries again. java.util.Timer throws IllegalStateException for a
     * cancelled timer or task or an already scheduled task, and that is swallowed here.
     */
    public final void scheduleTasks() {
        if (TimerManager.pollTimer != null && TimerManager.pollTask != null && Globals.timerMode == TimerManager.modePoll && Globals.timerRunning && !Globals.pollScheduled) {
            try {
                TimerManager.pollTimer.schedule(TimerManager.pollTask, Globals.timerDelay);
                Globals.pollScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.pingTimer != null && TimerManager.pingTask != null && Globals.timerMode == TimerManager.modePing && Globals.timerRunning && !Globals.pingScheduled) {
            try {
                TimerManager.pingTimer.schedule(TimerManager.pingTask, Globals.timerDelay);
                Globals.pingScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.syncTimer != null && TimerManager.syncTask != null && Globals.timerMode == TimerManager.modeSync && Globals.timerRunning && !Globals.syncScheduled) {
            try {
                TimerManager.syncTimer.schedule(TimerManager.syncTask, Globals.timerDelay);
                Globals.syncScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.keepAliveTimer != null && TimerManager.keepAliveTask != null && Globals.timerMode == TimerManager.modeKeepAlive && Globals.timerRunning && !Globals.keepAliveScheduled) {
            try {
                TimerManager.keepAliveTimer.schedule(TimerManager.keepAliveTask, Globals.timerDelay);
                Globals.keepAliveScheduled = true;
            }
            catch (IllegalStateException ex) {}
            catch (Exception ex) {}
        }
        if (TimerManager.retryTimer != null && TimerManager.retryTask != null && Globals.timerMode == TimerManager.modeRetry && Globals.timerRunning && !Globals.retryScheduled) {
            try {
                TimerManager.retryTimer.schedule(TimerManager.retryTask, Globals.timerDelay);
                Globals.retryScheduled = true;
            }
            catch (IllegalStateException ex) {}
            catch (Exception ex) {}
        }
    }
    
    /**
     * scheduleTasks needs both the task from attachObject and the timer created here. Stopping
     * cancels both, nulls them and clears the three flags, so the next start builds fresh objects;
     * a cancelled TimerTask cannot be scheduled again.
     */
    public final void setModeRunning(final boolean running, final byte mode) {
        Globals.timerRunning = running;
        Globals.timerMode = mode;
        if (running) {
            switch (Globals.timerMode) {
                case 1: {
                    if (!Globals.pollTimerCreated) {
                        TimerManager.pollTimer = new Timer();
                        Globals.pollTimerCreated = true;
                        MIDApp.settings.setPollExpired(false);
                    }
                    IdleTimerTask.setPending(running);
                    break;
                }
                case 3: {
                    if (!Globals.pingTimerCreated) {
                        if (TimerManager.pingTimer != null) {
                            TimerManager.pingTimer = new Timer();
                        }
                        Globals.pingTimerCreated = true;
                        MIDApp.settings.setPingExpired(false);
                    }
                    CallbackTask.setRunning(running);
                    break;
                }
                case 2: {
                    if (!Globals.syncTimerCreated) {
                        TimerManager.syncTimer = new Timer();
                        Globals.syncTimerCreated = true;
                        MIDApp.settings.setSyncExpired(false);
                    }
                    DeferredTask.setPending(running);
                    break;
                }
                case 4: {
                    if (!Globals.keepAliveTimerCreated) {
                        TimerManager.keepAliveTimer = new Timer();
                        Globals.keepAliveTimerCreated = true;
                        MIDApp.settings.setKeepAliveExpired(false);
                    }
                    // KeepAliveTask.run acts only while this flag is true, so a task that fires
                    // after a stop does nothing.
                    KeepAliveTask.setPending(running);
                    break;
                }
                case 5: {
                    if (!Globals.retryTimerCreated) {
                        TimerManager.retryTimer = new Timer();
                        Globals.retryTimerCreated = true;
                        MIDApp.settings.setRetryExpired(false);
                    }
                    TimeoutTask.setArmed(running);
                    break;
                }
            }
        }
        else {
            switch (Globals.timerMode) {
                case 1: {
                    // Each cancel has its own try, so a null timer does not stop the task from
                    // being cancelled or the flags from being reset.
                    try {
                        TimerManager.pollTimer.cancel();
                        TimerManager.pollTimer = null;
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.pollTask.cancel();
                        TimerManager.pollTask = null;
                    }
                    catch (Exception ex) {}
                    Globals.pollScheduled = false;
                    Globals.pollTaskCreated = false;
                    Globals.pollTimerCreated = false;
                    IdleTimerTask.setPending(running);
                    break;
                }
                case 3: {
                    try {
                        TimerManager.pingTimer.cancel();
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.pingTask.cancel();
                    }
                    catch (Exception ex) {}
                    Globals.pingScheduled = false;
                    Globals.pingTaskCreated = false;
                    Globals.pingTimerCreated = false;
                    CallbackTask.setRunning(running);
                    break;
                }
                case 2: {
                    try {
                        TimerManager.syncTimer.cancel();
                        TimerManager.syncTimer = null;
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.syncTask.cancel();
                        TimerManager.syncTask = null;
                    }
                    catch (Exception ex) {}
                    Globals.syncScheduled = false;
                    Globals.syncTaskCreated = false;
                    Globals.syncTimerCreated = false;
                    DeferredTask.setPending(running);
                    break;
                }
                case 4: {
                    try {
                        TimerManager.keepAliveTimer.cancel();
                        TimerManager.keepAliveTimer = null;
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.keepAliveTask.cancel();
                        TimerManager.keepAliveTask = null;
                    }
                    catch (Exception ex) {}
                    Globals.keepAliveScheduled = false;
                    Globals.keepAliveTaskCreated = false;
                    Globals.keepAliveTimerCreated = false;
                    KeepAliveTask.setPending(running);
                    break;
                }
                case 5: {
                    try {
                        TimerManager.retryTimer.cancel();
                        TimerManager.retryTimer = null;
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.retryTask.cancel();
                        TimerManager.retryTask = null;
                    }
                    catch (Exception ex) {}
                    Globals.retryScheduled = false;
                    Globals.retryTaskCreated = false;
                    Globals.retryTimerCreated = false;
                    TimeoutTask.setArmed(running);
                    break;
                }
            }
        }
    }
    
    /**
     * Creates the task for the object's type, once per mode until that mode is stopped; an object
     * matching several types gets several tasks. current is always replaced and returned, even
     * when no task is created.
     */
    public final Object attachObject(final Object current) {
        if (current instanceof PollSource && !Globals.pollTaskCreated) {
            TimerManager.pollTask = new IdleTimerTask(current);
            Globals.pollTaskCreated = true;
        }
        if (current instanceof SyncCanvas && !Globals.pingTaskCreated) {
            if (TimerManager.pingTask == null) {
                TimerManager.pingTask = new CallbackTask(current);
            }
            Globals.pingTaskCreated = true;
        }
        if (current instanceof SyncSource && !Globals.syncTaskCreated) {
            TimerManager.syncTask = new DeferredTask(current);
            Globals.syncTaskCreated = true;
        }
        if (current instanceof MailSyncTask && !Globals.keepAliveTaskCreated) {
            TimerManager.keepAliveTask = new KeepAliveTask(current);
            Globals.keepAliveTaskCreated = true;
        }
        if (current instanceof Downloader && !Globals.retryTaskCreated) {
            TimerManager.retryTask = new TimeoutTask(current);
            Globals.retryTaskCreated = true;
        }
        return TimerManager.current = current;
    }
}
