/*
 * Runs one background job per instance on its own thread, chosen by an action code: logging in or
 * registering an account, listing mailboxes, clearing stored mail data and reporting the result,
 * playing a notification tune, or idling. The constructors that take a sound mode or volume start
 * the thread themselves, while the others only store their parameters. Login and fetch jobs show a
 * waiting LinkScreen, pass it to MailClient, then replace or update it based on the returned code.
 * Sound playback is gated by isInActiveHours, which also picks the tune, while shared state sits
 * in static fields of MIDApp, LockObjects, LinkScreen and PushStatus.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MailSyncTask implements Runnable {
  /**
   * Action codes matched by run(); no code 4 is defined, so an instance built with 4 does nothing
   * when run.
   */
  public static /* byte */ byte ACTION_LOGIN = (0);
  public static /* byte */ byte ACTION_IDLE = (1);
  public static /* byte */ byte ACTION_NOTIFY = (2);
  public static /* byte */ byte ACTION_PLAY_SOUND = (3);
  public static /* byte */ byte ACTION_FETCH = (5);

  /**
   * Stays -1 for the no-argument constructor, which makes run() a no-op.
   */
  private /* byte */ byte action = -1;

  /* LinkScreen */ public LinkScreen currentScreen;

  /* ApnEditForm */ private ApnEditForm loginForm = null;

  /* MailAccount */ private MailAccount settings = new MailAccount();

  /* boolean */ private boolean isSendMode = (true);

  /* MailClient */ private MailClient transaction = null;

  /* boolean */ private boolean hasVolumeOverride = (false);

  /* byte */ private byte volumeOverride;

  /* String */ private String soundResource = ("");

  /* int */ public int resultCode = -(1);

  /* Vector */ public Vector headers = new Vector();

  /* Vector */ public Vector timeRanges = new Vector();

  /* Thread */ public Thread worker = null;

  /**
   * These three constructors neither create nor start worker, so the caller has to run the task
   * itself.
   */
  public MailSyncTask() {
  }

  public MailSyncTask(byte action, MailAccount account) {
    this.action = action;
    this.settings = account;
  }

  public MailSyncTask(byte action, ApnEditForm loginForm, boolean isSendMode, MailAccount account) {
    this.action = action;
    this.loginForm = loginForm;
    this.isSendMode = isSendMode;
    this.settings = account;
  }

  /**
   * Calls isInActiveHours with mode 0, which selects the mail tune; with override true that check
   * returns true at once and the thread always starts.
   */
  public MailSyncTask(byte action, byte volume, boolean override) {
    this.action = action;
    this.hasVolumeOverride = override;
    this.volumeOverride = volume;

    if (isInActiveHours((byte) 0) == false)
      return;

    // worker is always null at this point in a fresh instance, so a new thread is created for
    // every started task.
    if (worker == null)
      worker = new Thread(this);

    worker.start();
  }

  public MailSyncTask(byte action, byte soundMode) {
    this.action = action;

    // Only sound actions are gated; any other action starts its thread at once, leaving
    // soundResource empty.
    if (action == ACTION_PLAY_SOUND && isInActiveHours(soundMode) == false)
      return;

    if (worker == null)
      worker = new Thread(this);

    worker.start();
  }

  public MailSyncTask(byte action, byte soundMode, MailAccount account) {
    this.settings = account;
    this.action = action;

    if (action == ACTION_PLAY_SOUND && isInActiveHours(soundMode) == false)
      return;

    if (worker == null)
      worker = new Thread(this);

    worker.start();
  }

  /**
   * Dispatches on the stored action; any value without a branch, including the -1 default, ends
   * the thread without doing anything.
   */
  public final void run() {
    if (this.action == ACTION_LOGIN)
      login();
    else if (this.action == ACTION_IDLE)
      idleLoop();
    else if (this.action == ACTION_NOTIFY)
      notifyUser(0);
    else if (this.action == ACTION_PLAY_SOUND)
      playSound();
    else if (this.action == ACTION_FETCH)
      fetchMail();
  }

  /**
   * Picks the sound resource and checks whether the current time lies outside
   * all configured quiet ranges.
   *
   * @return true if the sound may be played now
   */
  private boolean isInActiveHours(byte soundMode) {
    boolean result = true;

    // Chosen before any early return, so playSound has a resource even when the time check is
    // skipped by the override.
    this.soundResource = soundMode == 0 ? "/GetMail.mid" : "/error.mid";

    if (hasVolumeOverride == true) {
      return true;
    }

    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);

    String firstRange = MIDApp.settings.activeTime;
    String secondRange = MIDApp.settings.sleepTime;
    String thirdRange = MIDApp.settings.idleTime;

    // Each of the three settings strings is split on spaces: element 0 is a flag and element 1 a
    // range such as "22:00-07:30". These lists are instance fields and keep growing if this method
    // is called again on the same instance.
    headers.addElement(MailUtils.splitByString(firstRange, " "));
    headers.addElement(MailUtils.splitByString(secondRange, " "));
    headers.addElement(MailUtils.splitByString(thirdRange, " "));

    boolean alwaysActive = true;

    // Disabled settings or a volume of 0 block the sound regardless of the ranges.
    if (MIDApp.settings.isEnabled() == false || MIDApp.settings.volume == 0) {
      result = false;
      return result;
    }

    if (MIDApp.settings.isEnabled() == true) {
      for (int i = 0; i < this.headers.size(); i++) {
        // A flag other than "1" makes the range count as a quiet period; if every flag is "1", no
        // range is checked and the sound is allowed.
        if (!((String[]) headers.elementAt(i))[0].trim().equals("1")) {
          timeRanges.addElement(((String[]) headers.elementAt(i))[1].trim());

          alwaysActive = false;
        }
      }

      if (alwaysActive == true) {
        result = true;
        return result;
      }

      for (int i = 0; i < timeRanges.size(); i++) {
        String currentRange = timeRanges.elementAt(i).toString().trim();
        String timeRange[] = MailUtils.splitByString(currentRange, "-");
        String startTime[] = MailUtils.splitByString(timeRange[0], ":");
        String endTime[] = MailUtils.splitByString(timeRange[1], ":");

        // range wraps past midnight
        if (Integer.parseInt(startTime[0]) > Integer.parseInt(endTime[0])
            || Integer.parseInt(startTime[0]) == Integer.parseInt(endTime[0]) &&
                Integer.parseInt(startTime[1]) > Integer.parseInt(endTime[1])) {
          // Wrapped range example, 22:00-07:30: 06:10 is quiet because the hour is below 7, 07:30
          // is quiet because minute 30 <= 30, and 23:05 is quiet because the hour is above both 7
          // and 22. 12:00 matches no test, so result stays true.
          if (hour < Integer.parseInt(endTime[0])) {
            result = false;
          }

          if (hour == Integer.parseInt(endTime[0]) &&
              minute <= Integer.parseInt(endTime[1])) {
            result = false;
          }

          if (hour > Integer.parseInt(endTime[0])) {
            if (hour > Integer.parseInt(startTime[0])) {
              result = false;
            }
          }

          if (hour == Integer.parseInt(startTime[0])) {
            if (minute >= Integer.parseInt(startTime[1])) {
              result = false;
            }
          }

          // Returns on the first range containing the current time; otherwise the loop continues
          // to the next range.
          if (result == false) {
            return result;
          }
        } else {
          // Same-hour range, for example 13:10-13:50: quiet only during hour 13 with minutes 10
          // through 50 inclusive.
          if (Integer.parseInt(startTime[0]) == Integer.parseInt(endTime[0])) {
            if (hour == Integer.parseInt(startTime[0])) {
              if (minute >= Integer.parseInt(startTime[1])) {
                if (minute <= Integer.parseInt(endTime[1])) {
                  result = false;
                }
              }
            }
          } else {
            // For 09:15-17:30, hours 10 to 16 are quiet, 09:16 onward in hour 9 is quiet, and hour
            // 17 is quiet only before minute 30. The comparisons are strict, so 09:15 and 17:30
            // themselves stay allowed.
            if (hour > Integer.parseInt(startTime[0]) && hour < Integer.parseInt(endTime[0])) {
              result = false;
            }

            if (hour == Integer.parseInt(startTime[0])) {
              if (minute > Integer.parseInt(startTime[1])) {
                result = false;
              }
            }

            if (hour == Integer.parseInt(endTime[0])) {
              if (minute < Integer.parseInt(endTime[1])) {
                result = false;
              }
            }
          }

          if (result == false) {
            return result;
          }
        }
      }
    } else {
      result = false;
      return result;
    }

    return result;
  }

  private void login() {
    // Shows a waiting screen titled for login or registration, then checks the account with
    // MailClient unless LockObjects.loginRunning is already set.
    String title = isSendMode ? AppConstants.loginTitle : AppConstants.registerTitle;

    this.currentScreen = new LinkScreen(title, new HomeScreen(), AppConstants.commandBack, null, null);

    LinkScreen.reWaitFlag = true;

    MIDApp.instance.showScreen(this.currentScreen);

    if (!LockObjects.loginRunning) {
      transaction = new MailClient((byte) (0), settings, this, TimerManager.modeKeepAlive);

      this.resultCode = transaction.setAccountState(isSendMode, this.currentScreen);
      transaction.resetCancel();

      // A blocked state overrides any result from the server call with -46.
      if (MIDApp.settings.isBlocked()) {
        this.resultCode = -46;
      }

      if (this.resultCode >= 0) {
        settings.setOption1(isSendMode);

        MailRecordStore which = new MailRecordStore();
        StringBuffer temp = new StringBuffer().append("acc").append(settings.login);

        // A positive return from updateRecord is handled as a failure: the form's connection
        // choice is set so index 1 is selected in send mode and index 0 otherwise, and the failure
        // message is shown.
        if (which.updateRecord(temp.toString(), settings, 1) > 0) {
          if (loginForm != null) {
            loginForm.connectionChoice.setSelectedIndex(0, !isSendMode);
            loginForm.connectionChoice.setSelectedIndex(1, isSendMode);
          }

          String text = isSendMode ? AppConstants.loginFailed : AppConstants.registerFailed;

          this.currentScreen = new LinkScreen(text, MIDApp.instance.previousScreen, AppConstants.okCommand, null, null);
          MIDApp.instance.showScreen(this.currentScreen);

          return;
        } else {
          // Keeps the in-memory current account in step with the saved option when it has the same
          // login.
          if (MIDApp.currentAccount != null) {
            if (MIDApp.currentAccount.login.equals(settings.login)) {
              MIDApp.currentAccount.setOption1(settings.isOption1());
            }
          }
        }

        String text = isSendMode ? AppConstants.loginOk : AppConstants.registerOk;

        this.currentScreen = new LinkScreen(text, MIDApp.instance.previousScreen, AppConstants.okCommand, null, null);
        MIDApp.instance.showScreen(this.currentScreen);
      } else if (this.resultCode == -500) {
        LockObjects.loginRunning = false;

        if (loginForm != null) {
          loginForm = null;
        }
      } else {
        if (loginForm != null) {
          loginForm.connectionChoice.setSelectedIndex(0, !isSendMode);
          loginForm.connectionChoice.setSelectedIndex(1, isSendMode);
        }

        String message = isSendMode ? AppConstants.loginFailed : AppConstants.registerFailed;

        this.currentScreen = new LinkScreen(message, MIDApp.instance.previousScreen, AppConstants.okCommand, null, null);
        MIDApp.instance.showScreen(this.currentScreen);
      }
    }
  }

  private void fetchMail() {
    this.currentScreen = new LinkScreen(AppConstants.mailTitle, new HomeScreen(), AppConstants.commandBack, null, null);

    LinkScreen.waitFlag = true;

    MIDApp.instance.showScreen(this.currentScreen);

    // Starts at -500, so when LockObjects.mailboxesLoading is already set the request is skipped
    // and the -500 branch clears that flag.
    int result = -500;
    Vector mailboxes = new Vector(1);

    if (!LockObjects.mailboxesLoading) {
      transaction = new MailClient((byte) (0), settings);
      result = transaction.listFilters(mailboxes, this.currentScreen);
      transaction.resetCancel();
    }

    // On success the mailbox list goes to a RecipientFormCanvas, which replaces the waiting
    // screen.
    if (result >= 0) {
      RecipientFormCanvas select = new RecipientFormCanvas(settings);
      select.loadEntries(mailboxes);

      LinkScreen.waitFlag = false;

      this.currentScreen = null;
      MIDApp.instance.showScreen(select);
    } else if (result == -500) {
      LockObjects.mailboxesLoading = false;

      this.currentScreen = null;
    } else {
      // On other errors the waiting screen is reused to show an error message and a retry command
      // that leads back to the previous screen.
      this.currentScreen.setText(AppConstants.errorText);
      this.currentScreen.setBackTarget(MIDApp.instance.previousScreen, AppConstants.retryCommand);
      this.currentScreen.removeCommand(AppConstants.commandBack);
      this.currentScreen.addCommand(AppConstants.retryCommand);
    }

    LinkScreen.waitFlag = false;
  }

  private void idleLoop() {
    while (true) {
      // Sleeps in 20-minute steps (1,200,000 ms) forever, so this thread never ends.
      MailUtils.sleep(1200000L);
    }
  }

  private void notifyUser(int mailIndex) {
    // Set for the duration of the clearing; it is reset to "No" at the end only if neither
    // MailClient.escapePressed nor SyncCanvas.running is set.
    LockObjects.stopAccount = "All";

    MailUtils.sleep(200L);

    int failures = 0;

    if (AppConstants.useSystemQuery) {
      // Both paths return the number of storage roots that lack a PushEmail/ folder; any such root
      // adds the syncHasErrors text to the message.
      failures = countNewMail();
    } else {
      failures = reloadAndCountRoots();
    }

    if (PushStatus.state == 9) {
      PushStatus.state = 10;
    }

    Displayable newScreen = MIDApp.instance.createCombinedScreen();

    // Reuses an already visible LinkScreen by updating its text and commands; otherwise it shows a
    // new LinkScreen whose OK command leads to the combined screen.
    if (MIDApp.instance.getCurrentScreen() instanceof LinkScreen) {
      String result = AppConstants.wipeDoneText;

      if (failures > 0) {
        result += AppConstants.syncHasErrors;
      }

      ((LinkScreen) MIDApp.instance.getCurrentScreen()).setText(result);

      ((LinkScreen) MIDApp.instance.getCurrentScreen()).setBackTarget(newScreen,
          AppConstants.retryCommand);

      ((LinkScreen) MIDApp.instance.getCurrentScreen())
          .removeCommand(AppConstants.cancelCommand);

      ((LinkScreen) MIDApp.instance.getCurrentScreen()).addCommand(AppConstants.retryCommand);
    } else {
      String temp = AppConstants.wipedByServerText;

      if (failures > 0) {
        temp += AppConstants.syncHasErrors;
      }

      LinkScreen as = new LinkScreen(temp,
          newScreen, AppConstants.okCommand, null, null);

      MIDApp.instance.showScreen(as);
    }

    if (!MailClient.escapePressed && !SyncCanvas.running) {
      LockObjects.stopAccount = "No";
    }
  }

  public final int countNewMail() {
    int mailboxes = 0;
    // accountInfo is a space-separated list of names; a leading "*" is removed before the names
    // are used as store suffixes.
    String[] items = MailUtils.splitByString(MIDApp.settings.accountInfo, " ");

    MIDApp.settings.mailCount = 0;

    if (MIDApp.currentAccount != null) {
      MIDApp.currentAccount.connectTimeout = 0;
    }

    MIDApp.resetCounters();

    MIDApp.clearItems();

    if (items != null && items.length > 0) {
      int itemsLen;
      MailRecordStore dataStore = new MailRecordStore();

      for (int i = 0, itemsLen2 = items.length; i < itemsLen2; i++) {
        if (items[i].startsWith("*")) {
          itemsLen = items[i].length();
          items[i] = items[i].substring(1, itemsLen);
        }

        // For the name "abc" the stores deleted are headerabc, headersUIDLabc,
        // headersStatusTempabc and uidlabc; the first two are deleted under headerLock, the third
        // under statusLock.
        synchronized (LockObjects.headerLock) {
          dataStore.deleteStore(new StringBuffer().append("header")
              .append(items[i]).toString());
          dataStore.deleteStore(new StringBuffer().append("headersUIDL")
              .append(items[i]).toString());
        }

        synchronized (LockObjects.statusLock) {
          dataStore.deleteStore(new StringBuffer().append("headersStatusTemp").append(items[i]).toString());
        }

        dataStore.deleteStore(new StringBuffer().append("uidl")
            .append(items[i]).toString());
      }

      // Roots are counted only when at least one name was found; otherwise 0 is returned.
      mailboxes = countStorageRoots();
    }

    return mailboxes;
  }

  /**
   * Counts the accepted storage roots that have no PushEmail/ folder.
   *
   * @return number of such roots
   */
  public final int countStorageRoots() {
    int result = 0;
    String path;

    FileTool directory = new FileTool();
    Enumeration roots = FileSystemRegistry.listRoots();

    while (roots.hasMoreElements()) {
      path = (String) roots.nextElement();

      // Only roots for which isMailRoot returns true are counted.
      if (DeviceSettings.isMailRoot(path) == false) {
        continue;
      }

      path = DeviceSettings.buildRootPath(path);

      // A null listing is counted, so the result is the number of accepted roots where the folder
      // could not be listed.
      if (directory.listFiles(path + "PushEmail/") == null) {
        result++;
      }
    }

    return result;
  }

  public final int reloadAndCountRoots() {
    int mailboxes = 0;

    // The globals are cleared before every store is deleted, then settings are reloaded from
    // getSysInfo with the mail count set to zero.
    MIDApp.settings = null;
    MIDApp.currentAccount = null;

    MIDApp.clearItems();
    MIDApp.clearSlots();
    MIDApp.resetCounters();

    MailRecordStore datastore = new MailRecordStore();
    datastore.deleteAllStores();

    MIDApp.settings = datastore.getSysInfo();
    MIDApp.settings.mailCount = 0;

    mailboxes = countStorageRoots();

    return mailboxes;
  }

  private void playSound() {
    // Frees memory and pauses for 50 ms before the player is created.
    System.gc();

    try {
      Thread.sleep(50L);
    } catch (Exception e) {
    }

    InputStream rasc = null;
    /* Player */ Player player = null;

    try {
      // soundResource was set by isInActiveHours in the sound constructors.
      rasc = this.getClass().getResourceAsStream(soundResource);

      player = Manager.createPlayer(rasc, "audio/midi");
      player.realize();

      /* VolumeControl */ VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");

      // Without a VolumeControl the player is stopped and closed without ever starting.
      if (volumeControl != null) {
        /* byte */
        byte volume;

        if (hasVolumeOverride == true) {
          volume = volumeOverride;
        } else {
          volume = MIDApp.settings.volume;
        }

        // VolumeControl levels run from 0 to 100, so a stored volume of 3 gives level 60; values
        // above 5 are capped at 100 by the control.
        volumeControl.setLevel(volume * 20);

        player.setLoopCount(1);

        player.start();

        // Waits 2 seconds so the tune can play before it is stopped and closed.
        Thread.sleep(2000);
      }

      player.stop();
      rasc.close();
      player.close();
    } catch (Exception e) {
      // On any failure the player and stream are closed if they were created, and errors from
      // closing are ignored.
      e.printStackTrace();

      if (player != null) {
        player.close();
      }

      if (rasc != null) {
        try {
          rasc.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * In the blocked state it forces a disconnect and shows error message 46, which matches
   * resultCode -46.
   */
  public final void cancelWork() {
    if (MIDApp.settings.isBlocked()) {
      this.resultCode = -46;

      this.transaction.resetCancel();
      this.transaction.forceDisconnect();

      if (loginForm != null) {
        loginForm.connectionChoice.setSelectedIndex(0, !isSendMode);
        loginForm.connectionChoice.setSelectedIndex(1, isSendMode);
      }

      this.currentScreen = new LinkScreen((AppConstants.errorMessages[46]), MIDApp.instance.previousScreen, AppConstants.okCommand,
          null, null);
      MIDApp.instance.showScreen(this.currentScreen);
    }

    // Dropping the worker reference does not stop the running thread; only the MailClient
    // disconnect ends its work.
    if (this.worker != null) {
      if (MIDApp.settings.isBlocked() == false) {
        this.transaction.resetCancel();
        this.transaction.disconnect2();
      }

      this.worker = null;
    }
  }
}
