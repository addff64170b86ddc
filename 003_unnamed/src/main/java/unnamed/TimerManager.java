/*
 * Keeps its timers, tasks and the mode constants in static fields, and the running, mode, created
 * and scheduled flags in AppConstants. scheduleTasks does nothing for a pair until attachObject
 * has created its task and setModeRunning(true, mode) has created its timer, with that mode
 * current. setModeRunning(false, mode) cancels and clears that pair and its flags, so the same
 * sequence can build it again.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Timer;

/**
 * Static owner of five timer and task pairs, one per mode 1 to 5; each call touches only the pair
 * for AppConstants.timerMode. Flags in Globals track whether each timer and task exists and is
 * scheduled, so each is created and scheduled at most once until stopped.
 */
public final class TimerManager
{
    /**
     * Last object passed to attachObject, stored whatever its type.
     */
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
     * Mode numbers compared with AppConstants.timerMode in scheduleTasks. setModeRunning's switch
     * uses the literals 1 to 5, so these values have to match those cases for the two methods to
     * agree.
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
     * Each block needs its timer and task to be non-null, timerRunning, a matching mode and not
     * yet scheduled. With the default mode values, at most one block acts per call. Tasks are
     * scheduled once after timerDelay with no period. The scheduled flag is set only when schedule
     * returns, so a failure such as IllegalStateException from a cancelled timer or task leaves it
     * false, and the failure is ignored.
     */
    public final void scheduleTasks() {
        if (TimerManager.pollTimer != null && TimerManager.pollTask != null && AppConstants.timerMode == TimerManager.modePoll && AppConstants.timerRunning && !AppConstants.pollScheduled) {
            try {
                TimerManager.pollTimer.schedule(TimerManager.pollTask, AppConstants.timerDelay);
                AppConstants.pollScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.pingTimer != null && TimerManager.pingTask != null && AppConstants.timerMode == TimerManager.modePing && AppConstants.timerRunning && !AppConstants.pingScheduled) {
            try {
                TimerManager.pingTimer.schedule(TimerManager.pingTask, AppConstants.timerDelay);
                AppConstants.pingScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.syncTimer != null && TimerManager.syncTask != null && AppConstants.timerMode == TimerManager.modeSync && AppConstants.timerRunning && !AppConstants.syncScheduled) {
            try {
                TimerManager.syncTimer.schedule(TimerManager.syncTask, AppConstants.timerDelay);
                AppConstants.syncScheduled = true;
            }
            catch (Exception ex) {}
        }
        if (TimerManager.keepAliveTimer != null && TimerManager.keepAliveTask != null && AppConstants.timerMode == TimerManager.modeKeepAlive && AppConstants.timerRunning && !AppConstants.keepAliveScheduled) {
            try {
                TimerManager.keepAliveTimer.schedule(TimerManager.keepAliveTask, AppConstants.timerDelay);
                AppConstants.keepAliveScheduled = true;
            }
            catch (IllegalStateException ex) {}
            catch (Exception ex) {}
        }
        if (TimerManager.retryTimer != null && TimerManager.retryTask != null && AppConstants.timerMode == TimerManager.modeRetry && AppConstants.timerRunning && !AppConstants.retryScheduled) {
            try {
                TimerManager.retryTimer.schedule(TimerManager.retryTask, AppConstants.timerDelay);
                AppConstants.retryScheduled = true;
            }
            catch (IllegalStateException ex) {}
            catch (Exception ex) {}
        }
    }
    
    /**
     * Stores running and mode before branching, so scheduleTasks and the checks in this method see
     * the new values.
     */
    public final void setModeRunning(final boolean running, final byte mode) {
        AppConstants.timerRunning = running;
        AppConstants.timerMode = mode;
        if (running) {
            // Starting a mode creates its timer only while the created flag is clear and resets
            // that mode's expired setting on creation. It then sets the task class's static flag
            // so the task acts when it fires. Modes outside 1 to 5 match no case, but running and
            // mode are still stored.
            switch (AppConstants.timerMode) {
                case 1: {
                    if (!AppConstants.pollTimerCreated) {
                        TimerManager.pollTimer = new Timer();
                        AppConstants.pollTimerCreated = true;
                        MIDApp.settings.setPollExpired(false);
                    }
                    IdleTimerTask.setPending(running);
                    break;
                }
                case 3: {
                    if (!AppConstants.pingTimerCreated) {
                        // Ping is the only mode that keeps an existing timer object; the other
                        // modes always make a new Timer when their created flag is clear.
                        if (TimerManager.pingTimer == null) {
                            TimerManager.pingTimer = new Timer();
                        }
                        AppConstants.pingTimerCreated = true;
                        MIDApp.settings.setPingExpired(false);
                    }
                    CallbackTask.setRunning(running);
                    break;
                }
                case 2: {
                    if (!AppConstants.syncTimerCreated) {
                        TimerManager.syncTimer = new Timer();
                        AppConstants.syncTimerCreated = true;
                        MIDApp.settings.setSyncExpired(false);
                    }
                    DeferredTask.setPending(running);
                    break;
                }
                case 4: {
                    if (!AppConstants.keepAliveTimerCreated) {
                        TimerManager.keepAliveTimer = new Timer();
                        AppConstants.keepAliveTimerCreated = true;
                        MIDApp.settings.setKeepAliveExpired(false);
                    }
                    KeepAliveTask.setPending(running);
                    break;
                }
                case 5: {
                    if (!AppConstants.retryTimerCreated) {
                        TimerManager.retryTimer = new Timer();
                        AppConstants.retryTimerCreated = true;
                        MIDApp.settings.setRetryExpired(false);
                    }
                    TimeoutTask.setArmed(running);
                    break;
                }
            }
        }
        else {
            switch (AppConstants.timerMode) {
                case 1: {
                    // Each cancel has its own try, so a null timer's NullPointerException does not
                    // stop the task from being cancelled. When a cancel throws, the line that
                    // nulls the field is skipped.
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
                    // Clearing all three flags lets a later attachObject and setModeRunning(true)
                    // build a new pair. A new pair is needed because a cancelled Timer or
                    // TimerTask cannot be scheduled again.
                    AppConstants.pollScheduled = false;
                    AppConstants.pollTaskCreated = false;
                    AppConstants.pollTimerCreated = false;
                    // Clearing the static flag makes an already queued run of the task do nothing.
                    IdleTimerTask.setPending(running);
                    break;
                }
                case 3: {
                    try {
                        TimerManager.pingTimer.cancel();
                        TimerManager.pingTimer = null;
                    }
                    catch (Exception ex) {}
                    try {
                        TimerManager.pingTask.cancel();
                        TimerManager.pingTask = null;
                    }
                    catch (Exception ex) {}
                    AppConstants.pingScheduled = false;
                    AppConstants.pingTaskCreated = false;
                    AppConstants.pingTimerCreated = false;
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
                    AppConstants.syncScheduled = false;
                    AppConstants.syncTaskCreated = false;
                    AppConstants.syncTimerCreated = false;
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
                    AppConstants.keepAliveScheduled = false;
                    AppConstants.keepAliveTaskCreated = false;
                    AppConstants.keepAliveTimerCreated = false;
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
                    AppConstants.retryScheduled = false;
                    AppConstants.retryTaskCreated = false;
                    AppConstants.retryTimerCreated = false;
                    TimeoutTask.setArmed(running);
                    break;
                }
            }
        }
    }
    
    /**
     * Creates one task for each listed type the object is an instance of, each guarded by its
     * created flag, so an object of several types gets several tasks. It does not look at
     * timerMode. It stores the object in current and returns it.
     */
    public final Object attachObject(final Object current) {
        if (current instanceof PollSource && !AppConstants.pollTaskCreated) {
            TimerManager.pollTask = new IdleTimerTask(current);
            AppConstants.pollTaskCreated = true;
        }
        if (current instanceof SyncCanvas && !AppConstants.pingTaskCreated) {
            // Like the ping timer, an existing pingTask is kept rather than replaced; only a stop
            // that cancels and nulls it lets a new one be made.
            if (TimerManager.pingTask == null) {
                TimerManager.pingTask = new CallbackTask(current);
            }
            AppConstants.pingTaskCreated = true;
        }
        if (current instanceof SyncSource && !AppConstants.syncTaskCreated) {
            TimerManager.syncTask = new DeferredTask(current);
            AppConstants.syncTaskCreated = true;
        }
        if (current instanceof MailSyncTask && !AppConstants.keepAliveTaskCreated) {
            // The object becomes the task's target, which KeepAliveTask casts to MailSyncTask when
            // it fires with pending set.
            TimerManager.keepAliveTask = new KeepAliveTask(current);
            AppConstants.keepAliveTaskCreated = true;
        }
        if (current instanceof Downloader && !AppConstants.retryTaskCreated) {
            TimerManager.retryTask = new TimeoutTask(current);
            AppConstants.retryTaskCreated = true;
        }
        return TimerManager.current = current;
    }
}
