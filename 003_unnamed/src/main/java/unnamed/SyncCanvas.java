/*
 * Runs one send pass for an account's outgoing queue on a worker thread and shows its progress on
 * this canvas. The constructor starts the thread. run() walks MailSender.mailboxes, finds each
 * queued mail among the account's headers, saves it in a sending state, reads its body files,
 * hands it to MailClient.sendMail() and turns the result code into a new status, which
 * saveItemState() stores. Static fields shared with other code coordinate the pass: running allows
 * one pass at a time, LockObjects.cancelTarget aborts it, statusText feeds paint(), and a
 * PAUSE/RESUME pair is sent to MIDApp around the work. Two more inputs end the pass early: the
 * Stop command sets stopRequested, and cancelSync() handles a timeout.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Progress screen and worker thread that sends the queued mails of an account.
 */
public final class SyncCanvas extends BaseCanvas implements Runnable {

    /** Sending result */
    public int resultCode = -1;

    /** Sending progress (0-100) */
    public int progress = 0;

    /** Mail currently being sent */
    private MailMessage currentItem = null;

    /** Current action status text */
    public static String statusText = AppConstants.textSendInitial;

    /** Sending engine */
    public MailClient engine = null;

    /** Whether all mails were sent successfully */
    private boolean allSucceeded = true;

    /** Thread used to send mail */
    public Thread worker = null;

    /** Lock object for sending */
    public static Object lock = null;

    /** Whether sending is in progress */
    public static boolean running = false;

    /**
     * When another pass is already running, true makes run() quit without showing the busy screen.
     */
    public boolean isRetry = false;

    /** Account to send for */
    private MailAccount account = null;

    /** Whether to show progress UI */
    private boolean showProgress = true;

    /** Number of mails handed to the engine */
    private int sentCount = 0;

    /** Whether user requested stop */
    public boolean stopRequested = false;

    /** Whether "PAUSE" was sent and no "RESUME" has followed yet */
    private boolean pausePending = false;

    /** Constructor
     * @param acct   account to send for
     * @param showProgressScreen  whether to show progress screen
     */
    public SyncCanvas(final MailAccount acct, final boolean showProgressScreen) {
        // Record the account
        this.account = acct;

        // When false, paint() draws nothing and setProgress() only stores the value.
        this.showProgress = showProgressScreen;

        // Create sending engine
        this.engine = new MailClient((byte) 0, this.account, this, TimerManager.modePing);

        // Add buttons and listeners
        this.addCommand(AppConstants.cmdBack);
        this.addCommand(AppConstants.cmdStop);
        this.setCommandListener(this);

        // Reset progress info
        SyncCanvas.statusText = AppConstants.textSendInitial;
        this.progress = 0;
        // Every new canvas replaces the shared static lock, so run() synchronizes on the object
        // set by the most recently constructed canvas.
        SyncCanvas.lock = new Object();
        if (this.worker == null) {
            this.worker = new Thread(this);
        }
        // The worker starts as the constructor ends, so run() may begin before the caller has done
        // anything else with this canvas.
        this.worker.start();
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }

    public void paint(final Graphics g) {
        if (this.showProgress == false) {
            return;
        }

        // Split statusText into lines
        Vector lines = MailUtils.wrapTextForScreen(SyncCanvas.statusText);
        int lineCount = lines.size();

        // Draw background
        g.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        g.setColor(0xa8ddff);
        g.fillRect(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);

        // Draw action status text
        g.setColor(0x000000);
        g.setFont(AppConstants.textFont);
        if(lineCount > 1) {
            for (int n = 0; n < lineCount; ++n) {
                // The lines are spread around the middle of the screen, 17 px apart. For example,
                // with 3 lines and height 320, the first starts at 160 - 21 = 139, then 156 and
                // 173.
                g.drawString(
                        (String)lines.elementAt(n),
                        AppConstants.screenWidth / 2,
                        AppConstants.screenHeight / 2 - lines.size() * 7 + n * 17,
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            g.drawString(
                SyncCanvas.statusText,
                AppConstants.screenWidth / 2,
                AppConstants.screenHeight / 2,
                Graphics.HCENTER | Graphics.TOP);
        }
        // Draw progress bar
        this.drawProgressBar(g);
    }

    private void drawProgressBar(final Graphics g) {
        // The label starts 2 px above the bar frame's top edge, so the white percentage text is
        // drawn over the bar.
        int y = AppConstants.screenHeight * 2 / 3 - 2;

        // Text is drawn higher on "V8" devices
        if(DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            y -= 6;
        }

        // Draw progress bar frame
        g.setColor(0x000000);
        g.drawRect(AppConstants.screenWidth / 6, AppConstants.screenHeight * 2 / 3, AppConstants.screenWidth * 2 / 3, 15);

        // Fill progress bar
        g.setColor(0x7bff);
        // Integer maths runs left to right. For example, with width 240 and progress 50, the fill
        // width is 160 * 50 / 100 - 1 = 79. At 0% the width is -1, and MIDP draws nothing.
        g.fillRect(AppConstants.screenWidth / 6 + 1,
                   AppConstants.screenHeight * 2 / 3 + 1,
                   AppConstants.screenWidth * 2 / 3 * this.progress / 100 - 1,
                   14);

        // Draw progress percentage
        g.setColor(0xffffff);
        g.drawString(this.progress + "%",
                     AppConstants.screenWidth*50/100,
                     y,
                     Graphics.HCENTER | Graphics.TOP);
    }

    public void run() {
        // Only one pass runs at a time. A later canvas that finds running set drops its worker,
        // resets its engine's cancel state and leaves. Because this return comes before the try,
        // the finally block does not run and the active pass's flags stay untouched.
        if(running) {
            // Sending already in progress
            if(this.isRetry) {
                this.worker = null;
                this.engine.resetCancel();
            } else {
                this.worker = null;
                this.engine.resetCancel();

                if(this.showProgress) {
                	LinkScreen ls = new LinkScreen(AppConstants.textSendBusy, new MailListScreen(2, false), AppConstants.cmdBack, null, null);
                    MIDApp.instance.showScreen(ls);
                }
            }
            return;
        } else {
            // The flag is claimed before the try, so every path after this point releases it in
            // the finally block.
            running = true;
            if(this.showProgress) {
                MIDApp.instance.showScreen(this);
            }
        }

        try {
            // A cancel target naming this account's login, or "All", ends the pass. The same check
            // is repeated before each slow step below.
            if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                return;
            }

            synchronized(lock) {
                if(!this.stopRequested) {
                    // Each saved mail sends "RESUME" from saveItemState(), as does cancelSync(),
                    // and the finally block when neither did. If a stop was requested
                    // beforehand, no "PAUSE" is sent.
                    MIDApp.instance.waitAndSetAction("PAUSE");
                    this.pausePending = true;

                    SyncCanvas.statusText = AppConstants.textSendPreparing;
                    this.setProgress(10);

                    if(!this.stopRequested) {
                        SyncCanvas.statusText = AppConstants.textSending;
                        this.setProgress(20);
                    }
                }
                // An empty queue ends the pass here. The finally block still sends the RESUME owed
                // for the PAUSE above.
                if(MailSender.mailboxes == null || MailSender.mailboxes.length <= 0) {
                    return;
                }

                // The label lets a failed header save skip straight to the next queued mail.
                nextMail:
                for (int n = 0; n < MailSender.mailboxes.length && !this.stopRequested; ++n) {
                    if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                        return;
                    }

                    this.currentItem = null;
                    // headerLock is taken inside sendLock here. saveItemState() takes headerLock
                    // alone, after sendLock has been released.
                    synchronized (LockObjects.sendLock) {
                        synchronized (LockObjects.headerLock) {
                            MailEntry[] headers = null;
                            // For the account shown on screen, the in-memory MIDApp.items array is
                            // edited, so the list and the store stay the same. Any other account
                            // is loaded from the record store.
                            if(MIDApp.currentAccount != null &&
                               this.account.login.equals(MIDApp.currentAccount.login)) {
                                headers = MIDApp.items;
                            } else {
                                headers = new MailRecordStore().getHeaders(this.account.login);
                            }
                            for (int k = 0; headers != null && k < headers.length && !this.stopRequested; ++k) {
                                if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                                    return;
                                }
                                // Headers are matched to the queued entry by id. The first match
                                // is used.
                                if(headers[k].id != MailSender.mailboxes[n].id) {
                                    continue;
                                }

                                // Record old state and take over the queued one
                                byte oldState = headers[k].status;
                                headers[k].status = MailSender.mailboxes[n].status;

                                // States 7 and 6 are queued again as 4 and 5
                                if(headers[k].status == 7) {
                                    headers[k].status = 4;
                                } else if(headers[k].status == 6) {
                                    headers[k].status = 5;
                                }

                                MailRecordStore mb = new MailRecordStore();
                                // The sending state is stored before anything is sent. If the
                                // store fails, the in-memory header gets its old status back and
                                // nothing is sent for that entry.
                                boolean ok = mb.saveHeaders(this.account.login, headers);
                                if(!ok) {
                                    // set back to the original state and skip this mail
                                    headers[k].status = oldState;
                                    continue nextMail;
                                }

                                // For later mails, this replaces the previous mail's result text
                                // with the sending text.
                                if(n > 0) {
                                    SyncCanvas.statusText = AppConstants.textSending;
                                }

                                this.currentItem = new MailMessage(headers[k]);

                                // Record the key of the mail being sent
                                AccountSettings.currentKey = null;
                                AccountSettings.currentKey = this.currentItem.user;

                                break;
                            }
                        }
                    }

                    if(this.stopRequested) {
                        break;
                    }
                    if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                        return;
                    }

                    // A queued entry with no matching header, or one skipped by a failed save,
                    // moves on to the next entry.
                    if(this.currentItem == null) {
                        continue;
                    }

                    // This builds the body file path. For example, account 2 and mail 15 give
                    // basePath + "Acc2/Mail15/mail.bdy".
                    String path = this.currentItem.basePath + "Acc" + this.currentItem.account
                            + "/" + "Mail" + this.currentItem.mailId + "/mail.bdy";
                    FileTool vfs = new FileTool();
                    boolean ok = vfs.open(path, 1);
                    if(ok) {
                        if(this.stopRequested) {
                            break;
                        }
                        if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                            return;
                        }

                        byte buffer[] = vfs.readAll();
                        vfs.close2();

                        //make properties
                        this.currentItem = RecordCodec.readSettings(this.currentItem, buffer);
                        // The separate E0.bdy file is read only when the item reports attachments.
                        // If it cannot be opened, content stays as it was and the send goes ahead.
                        if(this.currentItem.hasAttachments()) {
                            path = this.currentItem.basePath + "Acc" + this.currentItem.account
                                + "/" + "Mail" + this.currentItem.mailId + "/E0.bdy";

                            if(this.stopRequested) {
                                break;
                            }
                            if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                                return;
                            }

                            ok = vfs.open(path, 1);
                            if(ok) {
                                buffer = vfs.readAll();
                                vfs.close2();

                                this.currentItem.attachments = RecordCodec.readEntries(buffer);
                            } else {
                                vfs.close2();
                            }
                        }

                        if(this.stopRequested) {
                            break;
                        }
                        if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                            return;
                        }

                        // Start sending
                        final MailClient client = this.engine;
                        if(client == null) {
                            return;
                        }
                        this.resultCode = client.sendMail(this, this.currentItem);
                        this.setProgress(80);
                        this.repaint();

                        // Timed out while sending
                        if(MIDApp.settings.isTimedOut()) {
                            this.resultCode = -46;
                        }
                        // A timeout cancel has already shown its status and dropped the engine.
                        if(this.engine == null) {
                            return;
                        }

                        // -500 stops the loop as Stop does: this mail is neither counted nor
                        // saved, and the pass goes on to disconnect and finish. -501 returns at
                        // once and skips the finishing steps.
                        if(this.resultCode == -500) {
                            break;
                        }

                        if(this.resultCode == -501) {
                            return;
                        }
                        if(this.resultCode < 0) {
                            // Error -66 shows no error text
                            if(this.resultCode != -66) {
                                SyncCanvas.statusText = AppConstants.errorText(this.resultCode);
                            }

                            // Error -66 puts the mail back to states 1 and 0
                            if(this.resultCode == -66) {
                                if(this.currentItem.status == 4) {
                                    this.currentItem.status = 1;
                                } else if(this.currentItem.status == 5) {
                                    this.currentItem.status = 0;
                                }
                            } else  if(this.resultCode == -4 ||
                                       this.resultCode == -8 ||
                                       this.resultCode == -11 ||
                                       this.resultCode == -19 ||
                                       this.resultCode == -25 ||
                                       this.resultCode == -26 ||
                                       this.resultCode == -27 ||
                                       this.resultCode == -28 ||
                                       this.resultCode == -29 ||
                                       this.resultCode == -30 ||
                                       this.resultCode == -31 ||
                                       this.resultCode == -34 ||
                                       this.resultCode == -35) {
                                // These errors mark the mail as failed
                                if(this.currentItem.status == 4) {
                                    this.currentItem.status = 13;
                                } else if(this.currentItem.status == 5) {
                                    this.currentItem.status = 12;
                                }
                            }

                            this.setProgress(90);
                            MailUtils.sleep(300);

                            // One failed mail is enough to make the final text report that some
                            // mails failed.
                            this.allSucceeded = false;
                        } else {
                            // On success, 4 becomes 11 and 5 becomes 10. The two checks are
                            // separate, but 11 never equals 5, so only one can apply.
                            SyncCanvas.statusText = AppConstants.textSendSucceeded;

                            // Successful sending, set to "Sent"
                            if(this.currentItem.status == 4) {
                                this.currentItem.status = 11;
                            }

                            if(this.currentItem.status == 5) {
                                this.currentItem.status = 10;
                            }

                            this.setProgress(90);
                            MailUtils.sleep(300);
                        }

                        ++this.sentCount;

                        // This stores the new status and moves sent mails to the sent folder.
                        // Other code waiting on the PAUSE is released from there.
                        this.saveItemState();

                        // Refresh the screen if it shows this account
                        if(MIDApp.currentAccount != null &&
                           this.account.login.equals(MIDApp.currentAccount.login)) {
                            Displayable currentScreen = MIDApp.instance.getCurrentScreen();
                            if(currentScreen instanceof MailListScreen) {
                                final int currentList = ((MailListScreen)currentScreen).folderType;
                                // Only lists of folder type 2 or 3 are rebuilt, and not while
                                // multi-select is active, so a selection in progress is not lost.
                                if(currentList == 2 ||
                                   currentList == 3) {
                                    if(!((MailListScreen)currentScreen).multiSelect) {
                                        MIDApp.instance.showScreen(new MailListScreen(currentList, false));
                                    }
                                }
                            } else if(currentScreen instanceof HomeScreen) {
                                MIDApp.instance.showScreen(new HomeScreen());
                            }
                        }
                    } else {
                        // The body could not be opened. The file handle is still closed, and the
                        // mail is marked 7 or 6 so a later pass can queue it again.
                        vfs.close2();

                        if(this.stopRequested) {
                            break;
                        }
                        if(LockObjects.cancelTarget.equals(this.account.login) || LockObjects.cancelTarget.equals("All")) {
                            return;
                        }

                        // Read failed, set state to "Read failed"
                        if(this.currentItem.status == 4) {
                            this.currentItem.status = 7;
                        } else if(this.currentItem.status == 5) {
                            this.currentItem.status = 6;
                        }

                        this.saveItemState();

                        // Refresh the screen if it shows this account
                        if(MIDApp.currentAccount != null &&
                           this.account.login.equals(MIDApp.currentAccount.login)) {
                            Displayable currentScreen = MIDApp.instance.getCurrentScreen();
                            if(currentScreen instanceof MailListScreen) {
                                final int currentList = ((MailListScreen)currentScreen).folderType;
                                if(currentList == 2 ||
                                   currentList == 3) {
                                    if(!((MailListScreen)currentScreen).multiSelect) {
                                        MIDApp.instance.showScreen(new MailListScreen(currentList, false));
                                    }
                                }
                            } else if(currentScreen instanceof HomeScreen) {
                                MIDApp.instance.showScreen(new HomeScreen());
                            }
                        }

                        // This is set after saving and refreshing, so it is the text shown for
                        // this mail.
                        SyncCanvas.statusText = AppConstants.textMailReadFailed;

                        this.setProgress(90);

                        this.allSucceeded = false;
                    }
                }
            }// synchronized (SyncCanvas.lock) ends

            // A timeout cancel has already shown its status and dropped the engine.
            if(this.engine == null) {
                return;
            }

            // After a user stop the engine is neither disconnected nor reset here.
            if(!this.stopRequested) {
                this.engine.disconnect2();

                this.engine.resetCancel();
            }

            SyncCanvas.statusText = AppConstants.textSendFinishing;
            this.setProgress(95);
            MailUtils.sleep(300);

            // The final text is chosen in priority order: stopped, then all sent, then some
            // failed.
            if(this.stopRequested) {
                SyncCanvas.statusText = null;
                SyncCanvas.statusText = AppConstants.textSendStopped;
            } else if(this.allSucceeded) {
                SyncCanvas.statusText = null;
                SyncCanvas.statusText = AppConstants.textAllSent;
            } else {
                SyncCanvas.statusText = null;
                SyncCanvas.statusText = AppConstants.textSomeFailed;
            }

            // Stop is removed once the pass is done, because there is nothing left to stop.
            this.removeCommand(AppConstants.cmdStop);
            this.setProgress(100);
        } catch (Exception ex) {
            // Any unexpected exception ends the pass with the error text and a line written
            // through Log at level 2. The finally block then releases the shared state.
            SyncCanvas.statusText = AppConstants.textSendError;
            this.repaint();
            this.serviceRepaints();

            // Output log
            Log.open();
            Log.write("发送错误：" + ex, (byte) 2);
            Log.close();
        } finally {
            // Runs on every exit, early returns included. It frees the send slot, clears the
            // pending cancel target, the queue and the current key, and sends a "RESUME" still owed.
            SyncCanvas.running = false;
            LockObjects.cancelTarget = "No";
            MailSender.mailboxes = null;
            AccountSettings.currentKey = null;
            if(this.pausePending) {
                this.pausePending = false;
                MIDApp.instance.waitAndSetAction("RESUME");
            }
            System.gc();
        }
    }

    /** Save mail status */
    private void saveItemState() {
        // Called only from run() after currentItem is set. It returns quietly if no mail is
        // current.
        if(this.currentItem == null) {
            return;
        }

        synchronized(LockObjects.headerLock) {
            // Save original count
            int og_draft_count = MIDApp.draftCount;
            int og_sent_count = MIDApp.sentCount;

            MailEntry[] headers = null;
            // Headers come from the same source as in run(), so the change lands in the same array
            // the list screen shows.
            if(MIDApp.currentAccount != null &&
               this.account.login.equals(MIDApp.currentAccount.login)) {
                headers = MIDApp.items;
            } else {
                MailRecordStore mb = new MailRecordStore();
                headers = mb.getHeaders(this.account.login);
            }

            for(int n = 0;n < headers.length;++n) {
                if(headers[n].id != this.currentItem.mailId) {
                    continue;
                }

                headers[n].status = this.currentItem.status;

                // Mail sent: update its type and folder
                if(headers[n].status == 11 ||
                   headers[n].status == 10) {
                    // A sent mail is moved to type 3 and folder 3. The counters are adjusted only
                    // for the account on screen, one draft fewer and one sent more.
                    headers[n].type = 3;
                    headers[n].folder = 3;
                    if(MIDApp.currentAccount != null &&
                       this.account.login.equals(MIDApp.currentAccount.login)) {
                        --MIDApp.draftCount;
                        ++MIDApp.sentCount;
                    }
                }

                break;
            }

            MailRecordStore mb = new MailRecordStore();
            // The whole header array is written back. On success the screen's array is replaced.
            // On failure only the counters are rolled back, and the in-memory header keeps its new
            // status.
            boolean ok = mb.saveHeaders(this.account.login, headers);
            if(ok) {
                if(MIDApp.currentAccount != null &&
                   this.account.login.equals(MIDApp.currentAccount.login)) {
                    MIDApp.items = headers;
                }
            } else {
                if(MIDApp.currentAccount != null &&
                   this.account.login.equals(MIDApp.currentAccount.login)) {
                    MIDApp.draftCount = og_draft_count;
                    MIDApp.sentCount = og_sent_count;
                }
            }
            MIDApp.instance.waitAndSetAction("RESUME");
            this.pausePending = false;
        }
    }

    public void keyReleased(final int keyCode) {
        // The right soft key acts like Back. It leaves the screen without stopping the worker.
        if(keyCode == AppConstants.keyRightSoft) {
            this.goBack();
        }
    }

    /**
     * Back only changes the screen, and the worker keeps sending. Stop sets a flag that run()
     * checks between steps, and removing the command prevents a second request.
     */
    public void commandAction(final Command c, final Displayable s) {
        if (c == AppConstants.cmdBack) {
            this.goBack();
        } else if(c == AppConstants.cmdStop) {
            // User presses "Stop" button
            this.stopRequested = true;

            // Remove stop button
            this.removeCommand(AppConstants.cmdStop);
        }
    }

    /**
     * List and home screens are rebuilt so they show the updated statuses and counts. Any other
     * previous screen is shown again as it was.
     */
    private void goBack() {
        if(MIDApp.instance.previousScreen instanceof MailListScreen) {
            // Go back to mail list
            final int currentList = ((MailListScreen)MIDApp.instance.previousScreen).folderType;
            MIDApp.instance.showScreen(new MailListScreen(currentList, false));
        } else if(MIDApp.instance.previousScreen instanceof HomeScreen) {
            // Go back to home
            MIDApp.instance.showScreen(new HomeScreen());
        } else {
            MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
        }
    }

    /** Set current progress
     * @param value current progress value
     */
    private void setProgress(final int value) {
        // serviceRepaints() forces the paint to finish before this returns, so the new percentage
        // and text appear during the worker's steps.
        this.progress = value;
        if(this.showProgress) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /** Cancel sending after a timeout */
    public final void cancelSync() {
        // Acts only once the timeout flag is set. It does the finally block's clean-up itself,
        // forces a disconnect and drops the engine. run() then finds the null engine after
        // sendMail() or after the loop and returns early.
        if(MIDApp.settings.isTimedOut()) {
            this.resultCode = -46;
            SyncCanvas.statusText = AppConstants.errorText(this.resultCode);
            this.engine.resetCancel();
            this.engine.forceDisconnect();
            this.engine = null;
            SyncCanvas.running = false;
            LockObjects.cancelTarget = "No";
            MailSender.mailboxes = null;
            AccountSettings.currentKey = null;
            MIDApp.instance.waitAndSetAction("RESUME");
            this.pausePending = false;
            this.setProgress(100);
            System.gc();
        }
    }
}
