/*
 * Starts the mail client: on first start it reads application properties, shows a Controller
 * screen while it loads the stored system settings, may cache mail bodies into each account's UIDL
 * store, starts a background MailPoller and then builds the first real screen. The current
 * account, its headers (items), its custom folder counters (slots) and the per-folder counts are
 * static, shared with other screens, and are reloaded together by createCombinedScreen, which
 * always resets the counts before recounting. The screen helpers keep currentScreen in step with
 * what they hand to the Display. connect hands a connection over by setting
 * MailSettings.defaultLevel to 2 and then waits until other code sets it to 3. onResult stores
 * newly received accounts by listing their indexes in pendingAccounts and passing that list to
 * processAccounts.
 */
package com.synolor.main;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import unnamed.Callback;
import unnamed.Controller;
import unnamed.AppConstants;
import unnamed.MailSettings;
import unnamed.MailAccount;
import unnamed.FileTool;
import unnamed.MailEntry;
import unnamed.SplashScreen;
import unnamed.Counter;
import unnamed.MailListScreen;
import unnamed.Log;
import unnamed.AccountSettings;
import unnamed.MailUtils;
import unnamed.ScrollList;
import unnamed.ApnEditForm;
import unnamed.LockObjects;
import unnamed.LinkScreen;
import unnamed.DeviceSettings;
import unnamed.ContentScreen;
import unnamed.MailSyncTask;
import unnamed.RecordCodec;
import unnamed.ScreenHolder;
import unnamed.HomeScreen;
import unnamed.MailRecordStore;
import unnamed.AttType;
import unnamed.ConnectionCheck;
import unnamed.MailPoller;

/**
 * The constructor stores the running object in the static field instance, so other code reaches
 * the display helpers and account data through it.
 */
public final class MIDApp extends MIDlet
    implements Callback
{

    /**
     * Set by showController; it stays null if the Controller cannot be built, so connect and
     * cacheMailBodies test it before use.
     */
    private Controller controller;
    public static Display display = null;
    /**
     * Account named by settings.mailboxId; null when that id is "0" or no stored account matches
     * it.
     */
    public static MailAccount currentAccount = null;
    /**
     * Counters for the current account's custom folders; a counter's total plus 6 is its folder
     * number, and added and removed hold the counts made by countItems.
     */
    public static Counter slots[] = null;
    /**
     * Headers of the current account, read by countItems and filterItems; null when there is no
     * current account.
     */
    public static MailEntry items[] = null;
    public static MailSettings setting = null;
    public static MIDApp instance;
    public static AccountSettings settings = null;
    /**
     * The five folder counts only grow in countItems, so resetCounters must run before each
     * recount.
     */
    public static int inboxCount = 0;
    public static int activeCount = 0;
    public static int draftCount = 0;
    public static int sentCount = 0;
    public static int trashCount = 0;
    public ConnectionCheck connectionCheck;
    public Displayable currentScreen;
    /**
     * Only written by replacePrevious.
     */
    public Displayable previousScreen;
    /**
     * Set on the first startApp so a later call, such as a resume after pauseApp, does not reload
     * everything or start a second poller.
     */
    private boolean began;
    /**
     * createCombinedScreen sets it to "RESUME"; waitAndSetAction will not replace it while it
     * reads "CONNECT".
     */
    private static String action;
    private static String imsi;
    private static boolean checkImsi;
    /**
     * Set by destroyApp(true); connect's wait loop checks it so it can return instead of waiting
     * on.
     */
    private static boolean destroyed;
    /**
     * Space-separated indexes into MailRecordStore.accounts, built by onResult and read by
     * processAccounts.
     */
    private static String pendingAccounts;
    /**
     * Makes cacheMailBodies do its work at most once for this instance.
     */
    private boolean headersLoaded;

    public final MailListScreen createMailList(int i)
    {
        return new MailListScreen(i, false);
    }

    /**
     * The statics are set again here because they outlive any one MIDlet object in the same VM;
     * instance must be set before startApp, since readProperties reads properties through it.
     */
    public MIDApp()
    {
        began = false; 
        controller = null; 
        currentScreen = null; 
        headersLoaded = false;  
        action = "";
        imsi = null;
        checkImsi = true;
        destroyed = false;
        pendingAccounts = "";
        display = Display.getDisplay(this);
        instance = this;
    }

    public final void startApp()
    {
        if(began)
        {
            return;
        }
        began = true;
        // Properties are read first so the AppConstants values they set are in place for the steps
        // after them.
        readProperties();
        AppConstants.init();
        MailSettings.defaultLevel = 0;
        // The Controller is shown before the slow record-store and file work below, so a screen is
        // up while loading runs.
        showController();

        MailRecordStore mailrecordstore = new MailRecordStore();
        settings = mailrecordstore.getSysInfo();
        String s1 = settings.pushPath;
        // When the stored push path does not start with the usual root prefix, the file system
        // roots are searched for a mail root whose built path is a prefix of it; on a match the
        // push path becomes the storage root, and with no match storageRoot keeps its value.
        if(!s1.startsWith(AppConstants.rootPrefix))
        {
            Enumeration enumeration = FileSystemRegistry.listRoots();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                String name = (String)enumeration.nextElement();
                if(DeviceSettings.isMailRoot(name) && s1.startsWith(DeviceSettings.buildRootPath(name)))
                {
                    AppConstants.storageRoot = s1;
                    break;
                }
            } while(true);
        }
        Log.setLevel(settings.version);
        try
        {
            // Either exception caught below leaves imsi null.
            imsi = System.getProperty("phone.imsi");
        }
        catch(NullPointerException nullpointerexception)
        {
            imsi = null;
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            imsi = null;
        }
        if(imsi == null)
        {
            checkImsi = false;
        }
        checkImsi = false;
        if(checkImsi && !imsi.equals(settings.extraA))
        {
            FileTool filetool;
            synchronized(LockObjects.mailLock)
            {
                filetool = new FileTool();
                filetool.deleteFile(MailSettings.header);
            }
        }
        // Bodies are cached only when mail is stored and the account list has no UIDL store yet.
        if(settings.mailCount > 0 && !mailrecordstore.hasUidlStore(settings.accountInfo))
        {
            cacheMailBodies();
        }

        // Kept in a field so destroyApp can close it.
        connectionCheck = new ConnectionCheck(settings.getConnectionConfig());
        // The fallback poller: after failed push receives it checks the current account's mail.
        new Thread(new MailPoller()).start();
        Displayable hs;
        // With no accounts there is nothing to load, so the home screen is shown inside a
        // ContentScreen; otherwise createCombinedScreen picks the screen.
        if(settings.accountCount <= 0)
        {
            currentScreen = new HomeScreen();
            showScreen(new ContentScreen(currentScreen));        
        }else{
            hs = createCombinedScreen();
            instance.showScreen(hs);
        }
        
    }

    /**
     * Rebuilds through createCombinedScreen, so the account, headers and counts are reloaded
     * before the screen is shown.
     */
    public final void showMainScreen()
    {
        Displayable hs = createCombinedScreen();
        instance.showScreen(hs);
    }
    /**
     * Builds the first screen after start or after a change of accounts, and may show one or more
     * notice screens in front of it.
     */
    public final Displayable createCombinedScreen(){
        action = "RESUME";
        // The splash is returned before any loading, so account data is only read on a later call
        // once SplashScreen.shown is set.
        if(!SplashScreen.shown && settings.isSplashEnabled())
        {
            Displayable sp = new SplashScreen();
            return sp;
        }else{
            MailRecordStore mailrecordstore1 = new MailRecordStore();
            Displayable hs;
            // A mailboxId of "0" means no selected account; the shared fields are cleared first so
            // a failed lookup leaves no data from the last account.
            if(!settings.mailboxId.equals("0"))
            {
                currentAccount = null;
                slots = null;
                items = null;
                currentAccount = mailrecordstore1.getAccount(settings.mailboxId);
                if(currentAccount != null)
                {
                    slots = mailrecordstore1.getCustomFolders(settings.mailboxId);
                    items = mailrecordstore1.getHeaders(settings.mailboxId);
                    if(items != null && items.length > 0)
                    {
                        // connectTimeout is given the number of stored headers, or 0 when there
                        // are none.
                        currentAccount.connectTimeout = items.length;
                    } else
                    {
                        currentAccount.connectTimeout = 0;
                    }
                    // Counts are zeroed before countItems, since countItems only adds to them.
                    resetCounters();
                    countItems();
                    // An account for which isOption0 is false opens the ApnEditForm with mode 3
                    // instead of the home screen.
                    if(currentAccount.isOption0())
                    {
                        hs = createMainScreen();
                        MailUtils.sleep(200L);
                    } else
                    {
                        hs = new ApnEditForm((byte)3, currentAccount);
                    }
                } else
                {
                    hs = new ScreenHolder(new HomeScreen());
                }
            } else
            {
                currentAccount = null;
                slots = null;
                items = null;
                hs = new ScreenHolder(new HomeScreen());
            }
            // Notices are stacked by passing the screen built so far into each new LinkScreen, so
            // the last one added is the one returned.
            Displayable screen = hs;
            MailAccount amailaccount[] = null;
            int cacAvailable = mailrecordstore1.getAvailableSize();
            if(settings.accountCount > 0)
            {
                amailaccount = mailrecordstore1.getAccounts(settings.accountInfo, false);
            }
            if(amailaccount != null && amailaccount.length > 0)
            {
                // One login notice is added at most, for the first stored account whose isOption0
                // is false.
                for(int i1 = 0; i1 < amailaccount.length; i1++)
                {
                    if(amailaccount[i1].isOption0())
                    {
                        continue;
                    }
                    screen = new LinkScreen(AppConstants.loginRequiredText, screen, AppConstants.backLabel, null, null);
                    break;
                }

            }
            // The memory notice has priority over the storage notice. For example, with one such
            // account and an available size of 40000, which is below 0xc800 (51200), the result is
            // a memory notice holding a login notice holding the home screen.
            if(cacAvailable < 0xc800)
            {
                screen = new LinkScreen(AppConstants.lowMemoryText, screen, AppConstants.backLabel, null, null);
            } else
            if(!AppConstants.hasStorage && !FileTool.checkAvailableSpace())
            {
                screen = new LinkScreen(AppConstants.storageErrorText, screen, AppConstants.backLabel, null, null);
            }
            return screen;
            
        }
    }
    
    /**
     * Adds each header of items to one count: folder 1 to inboxCount, and also to activeCount when
     * its status is 4, 0 or 1; folders 2, 3 and 4 to draftCount, sentCount and trashCount; any
     * other folder to the custom counter it matches.
     */
    public static final void countItems()
    {
        if(items != null && items.length > 0)
        {
            for(int i = 0; i < items.length; i++)
            {
                if((byte)items[i].folder == 1)
                {
                    inboxCount++;
                    if(items[i].status == 4 || items[i].status == 0 || items[i].status == 1)
                    {
                        activeCount++;
                    }
                    continue;
                }
                if((byte)items[i].folder == 2)
                {
                    draftCount++;
                    continue;
                }
                if((byte)items[i].folder == 3)
                {
                    sentCount++;
                    continue;
                }
                if((byte)items[i].folder == 4)
                {
                    trashCount++;
                    continue;
                }
                // A header in folder 5 or above with no custom folders loaded is not counted
                // anywhere.
                if(slots == null || slots.length <= 0)
                {
                    continue;
                }
                // Custom folders are numbered from 6 upwards
                for(int j = 0; j < slots.length; j++)
                {
                    // Custom folders match a counter by number total + 6, so slots[0] with
                    // total 0 is folder 6. addRemoved counts every entry there and addAdded only
                    // those with status 4, 0 or 1.
                    if(items[i].folder != slots[j].total + 6)
                    {
                        continue;
                    }
                    slots[j].addRemoved(1);
                    if(items[i].status == 4 || items[i].status == 0 || items[i].status == 1)
                    {
                        slots[j].addAdded(1);
                    }
                    break;
                }

            }

        }
    }

    /**
     * Zeroes all the counts that countItems fills, including added and removed on every custom
     * counter, and leaves the counters themselves in place.
     */
    public static final void resetCounters()
    {
        inboxCount = 0;
        activeCount = 0;
        draftCount = 0;
        sentCount = 0;
        trashCount = 0;
        if(slots != null && slots.length > 0)
        {
            for(int i = 0; i < slots.length; i++)
            {
                slots[i].added = 0;
                slots[i].removed = 0;
            }

        }
    }

    /**
     * Each element is nulled before the array is dropped; an empty array is left as it is rather
     * than set to null.
     */
    public static final void clearItems()
    {
        if(items != null && items.length > 0)
        {
            for(int i = 0; i < items.length; i++)
            {
                items[i] = null;
            }

            items = null;
        }
    }

    /**
     * Works as clearItems does, for the custom folder counters.
     */
    public static final void clearSlots()
    {
        if(slots != null && slots.length > 0)
        {
            for(int i = 0; i < slots.length; i++)
            {
                slots[i] = null;
            }

            slots = null;
        }
    }

    /**
     * Only asks for garbage collection; screens, the poller thread and connectionCheck are kept.
     */
    public final void pauseApp()
    {
        System.gc();
    }


    /**
     * Makes the given screen current after a 100 ms pause, then asks for garbage collection.
     */
    public final void showScreen(Displayable displayable)
    {
        // currentScreen is updated before the display changes so callers see the new screen at once.
        currentScreen = null;
        currentScreen = displayable;
        MailUtils.sleep(100L);
        display.setCurrent(displayable);
        System.gc();
    }

    /**
     * Per LCDUI, the alert is shown first and the given screen becomes current after it is
     * dismissed; currentScreen already names that screen while the alert is up.
     */
    public final void showAlert(Alert alert, Displayable displayable)
    {
        currentScreen = null;
        currentScreen = displayable;
        MailUtils.sleep(100L);
        display.setCurrent(alert, displayable);
        // A ScrollList is refreshed so its content is current by the time the alert closes.
        if(displayable instanceof ScrollList)
        {
            ((ScrollList)displayable).refresh();
        }
        System.gc();
    }

    /**
     * Same as showScreen but with no pause and no garbage collection.
     */
    public final void setScreen(Displayable displayable)
    {
        currentScreen = null;
        currentScreen = displayable;
        display.setCurrent(displayable);
    }

    public final void showForm(Form form)
    {
        currentScreen = null;
        currentScreen = form;
        display.setCurrent(form);
    }

    /**
     * Per MIDP, this makes the Form that holds the item current and scrolls to the item;
     * currentScreen is not updated.
     */
    public final void showItem(Item item)
    {
        display.setCurrentItem(item);
    }

    /**
     * Closes the connection check and sets Controller.phase to 0; only an unconditional destroy
     * sets destroyed.
     */
    public final void destroyApp(boolean flag)
    {
        connectionCheck.close();
        Controller.phase = 0;
        if(flag)
        {
            destroyed = true;
        }
    }

    /**
     * destroyApp is called first because notifyDestroyed does not call it, and the flag true sets
     * destroyed so a waiting connect returns.
     */
    public final void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Any exception is swallowed; if building the Controller fails, controller keeps its old value
     * and nothing new is shown.
     */
    public final void showController()
    {
        try
        {
            controller = new Controller();
            showScreen(controller);
        }catch(Exception ex){
        
        }
    }


    /**
     * Records the given screen as previousScreen and returns currentScreen, not the old value of
     * previousScreen.
     */
    public final Displayable replacePrevious(Displayable displayable)
    {
        previousScreen = displayable;
        return currentScreen;
    }

    /**
     * Checks the action every 2000 ms until it is no longer "CONNECT", then sets it.
     */
    public final void waitAndSetAction(String s1)
    {
        // Wait until a running connection has finished
        while(action.equals("CONNECT")) 
        {
            MailUtils.sleep(2000L);
        }
        action = s1;
    }

    /**
     * For each of the three access properties, "0" grants the right and any other value denies it;
     * only canAccessFile is granted when its property is absent, while the other two keep their
     * values.
     */
    private void readProperties()
    {
        String s1;
        // The version property sets both the version constant and the device model.
        if((s1 = getAppProperty("Synolor-Version")) != null)
        {
            AppConstants.synolorVersion = s1;
            DeviceSettings.deviceModel = s1;
        }
        String s2;
        if((s2 = getAppProperty("canAccessPBook")) != null)
        {
            if(s2.equals("0"))
            {
                AppConstants.canAccessPhoneBook = true;
            } else
            {
                AppConstants.canAccessPhoneBook = false;
            }
        }
        String s3;
        if((s3 = getAppProperty("canAccessFile")) != null)
        {
            if(s3.equals("0"))
            {
                AppConstants.canAccessFile = true;
            } else
            {
                AppConstants.canAccessFile = false;
            }
        } else
        {
            AppConstants.canAccessFile = true;
        }
        String s4;
        if((s4 = getAppProperty("canChangeAttSize")) != null)
        {
            if(s4.equals("0"))
            {
                AppConstants.canChangeAttSize = true;
            } else
            {
                AppConstants.canChangeAttSize = false;
            }
        }
        String s6;
        // A trimmed locale starting with "en" in any case, such as "en-US", gives 2; any other
        // value, such as "zh-CN", an empty one or none at all, gives 1.
        if((s6 = System.getProperty("microedition.locale")) != null && !s6.equals(""))
        {
            if(s6.trim().toLowerCase().startsWith("en"))
            {
                AppConstants.locale = 2;
            } else
            {
                AppConstants.locale = 1;
            }
        } else
        {
            AppConstants.locale = 1;
        }
        AppConstants.platform = instance.getAppProperty("platform");
        AppConstants.midletVersion = instance.getAppProperty("MIDlet-Version");
        // A missing, empty or literal "null" platform or MIDlet version is replaced with a fixed
        // default.
        if(AppConstants.platform == null || AppConstants.platform.equals("") || AppConstants.platform.equals("null"))
        {
            AppConstants.platform = "JC002";
        }
        if(AppConstants.midletVersion == null || AppConstants.midletVersion.equals("") || AppConstants.midletVersion.equals("null"))
        {
            AppConstants.midletVersion = "3.5";
        }
    }

    /**
     * Asks the Display itself, so it can differ from currentScreen, which showAlert sets to the
     * screen behind the alert.
     */
    public final Displayable getCurrentScreen()
    {
        return display.getCurrent();
    }

    public final HomeScreen createMainScreen()
    {
        HomeScreen hs = new HomeScreen();

        return hs;
    }

    /**
     * Returns the entries of items in folder i whose status is not in abyte0; a null or empty
     * abyte0 excludes nothing. It gives null when items is null or empty, and an empty array when
     * nothing matches.
     */
    public static final MailEntry[] filterItems(int i, byte abyte0[])
    {
        Vector vector = new Vector();
        if(items != null && items.length > 0)
        {
            for(int i1 = 0; i1 < items.length; i1++)
            {
                if(items[i1].folder != i)
                {
                    continue;
                }
                // Skip entries whose status is in the excluded list
                if(abyte0 != null && abyte0.length > 0)
                {
                    int k = 0;
                    // k stops at the first excluded status equal to the entry's; it only reaches
                    // abyte0.length when none matches. For example, with excluded statuses {2, 3},
                    // an entry with status 3 is skipped and one with status 0 is kept.
                    while(k < abyte0.length && items[i1].status != abyte0[k]) 
                    {
                        k++;
                    }
                    if(k < abyte0.length)
                    {
                        continue;
                    }
                }
                vector.addElement(items[i1]);
            }

            MailEntry amailentry[] = new MailEntry[vector.size()];
            vector.copyInto(amailentry);
            return amailentry;
        } else
        {
            return null;
        }
    }

    /**
     * Runs a connection check with fixed arguments; on STATUS_OK it sets defaultLevel to 2 and
     * polls it every 200 ms until other code sets it to 3.
     */
    public final byte connect()
    {
        ConnectionCheck
            connectioncheck = new ConnectionCheck("410178", 0, "JCZH PT=<" + AppConstants.platform + ">" + " VER=<" + AppConstants.midletVersion + ">");
        if(connectioncheck.getResult() == ConnectionCheck.STATUS_OK)
        {
            synchronized(LockObjects.connectLock)
            {
                MailSettings.defaultLevel = 2;
            }
            if(controller != null)
            {
                controller.showText(AppConstants.connectingText);
            }
            do
            {
                if(MailSettings.defaultLevel == 3)
                {
                    break;
                }
                MailUtils.sleep(200L);
                // Returns -1 and leaves defaultLevel at 2 if the app is destroyed while waiting;
                // there is no other way out of this loop until the level becomes 3.
                if(destroyed)
                {
                    return -1;
                }
            } while(true);
            // Level 1 is set on both the done and the error path.
            MailSettings.defaultLevel = 1;
            return ConnectionCheck.STATUS_DONE;
        } else
        {
            MailSettings.defaultLevel = 1;
            return ConnectionCheck.STATUS_ERROR;
        }
    }

    /**
     * The parameter holds a result string, not a screen; only a value equal to
     * AppConstants.okResult is acted on, and null or empty is ignored.
     */
    public final void onResult(String currentScreen)
    {
        if(currentScreen == null || currentScreen.equals(""))
        {
            return;
        }
        if(currentScreen.equals(AppConstants.okResult))
        {
            // MailSyncTask runs on the calling thread, so the settings below are only written once
            // it has finished.
            MailSyncTask mailsynctask = new MailSyncTask();
            mailsynctask.run();
            settings.extraA = imsi;
            settings.extraB = MailRecordStore.defaultName;
            MailRecordStore mailrecordstore = new MailRecordStore();
            // updateRecord gives 0 once they have been stored; a positive result (the write
            // failed) clears extraA and extraB again in memory.
            int i = mailrecordstore.updateRecord("sys", settings, 1);
            if(i > 0)
            {
                settings.extraA = "";
                settings.extraB = "";
            }
            // With no accounts handed over, the status message includes extraB, which is empty if
            // the settings write above failed.
            if(MailRecordStore.accounts == null || MailRecordStore.accounts.length <= 0)
            {
                currentScreen = AppConstants.mailStatusPrefix + settings.extraB + AppConstants.mailStatusSuffix;
                LinkScreen
                    linkscreen = new LinkScreen(currentScreen, null, AppConstants.backLabel, null, null);
                instance.showScreen(linkscreen);
                return;
            }
            // Every account handed over is to be stored: their indexes, space-separated.
            pendingAccounts = "";
            for(int j = 0; j < MailRecordStore.accounts.length; j++)
            {
                // Trimming drops the leading space of the first step, so three accounts give "0 1
                // 2".
                pendingAccounts = (pendingAccounts + " " + j).trim();
            }
            processAccounts(AppConstants.accountsSavedText);
        }
    }

    /**
     * Empties imsi and deletes the header file under mailLock, the same lock startApp and
     * processAccounts use for that file.
     */
    public final void onAction()
    {
        imsi = "";
        synchronized(LockObjects.mailLock)
        {
            FileTool filetool = new FileTool();
            filetool.deleteFile(MailSettings.header);
        }
    }

    /**
     * Stores each account listed in pendingAccounts as a record named "acc" plus a new account
     * number, then saves the updated account list in the settings. Whatever the action, it
     * rebuilds the screen and shows a notice in front of it.
     */
    public final void processAccounts(String action)
    {
        boolean flag = false;
        int istored = -1;
        int ierrored = -1;
        if(action != null && !action.equals("") && action.equals(AppConstants.accountsSavedText))
        {
            int k = -1;
            String as[] = MailUtils.splitByChar(pendingAccounts, ' ');
            String s1 = settings.accountInfo;
            String s3 = settings.accountInfo;
            int l = settings.accountCount;
            int i1 = 0;
            MailRecordStore mailrecordstore = new MailRecordStore();
            int i = 0;
            for(int j = 0; j < as.length; j++)
            {
                i = Integer.parseInt(as[j]);
                String s0 = s1;
                // At most five accounts are stored. For example, with accountCount 4 and
                // pendingAccounts "0 1 2", index 0 is stored, which makes the count 5; at j = 1
                // the loop stops with istored 3 and ierrored 1 for the message.
                if(l >= 5)
                {
                    flag = true;
                    istored = as.length;
                    ierrored = j;
                    break;
                }
                // The next account number follows the last one in the list
                if(s1 != null && !s1.equals(""))
                {
                    // The number is the last token of the account list with any leading "*"
                    // removed, plus one; for example "*1 2" gives "3" and the list becomes "*1 2
                    // 3", while an empty list gives "1" and "*1". A token that is not a number
                    // throws NumberFormatException.
                    k = s1.lastIndexOf(' ');
                    String s4 = null;
                    if(k > -1 && k < s1.length() - 1)
                    {
                        s4 = s1.substring(k + 1, s1.length());
                    } else
                    {
                        s4 = s1;
                    }
                    if(s4.startsWith("*"))
                    {
                        s4 = s4.substring(1, s4.length());
                    }
                    String s5 = String.valueOf(Integer.parseInt(s4) + 1);
                    MailRecordStore.accounts[i].login = s5;
                    s1 = s1 + ' ' + s5;
                } else
                {
                    MailRecordStore.accounts[i].login = "1";
                    s1 = "*1";
                }
                int l1 = 0;
                // A failed record write removes that account's store so no partial account
                // remains, and takes its number back off the list.
                if((l1 = mailrecordstore.addRecord("acc" + MailRecordStore.accounts[i].login, MailRecordStore.accounts[i])) > 0)
                {
                    l++;
                    i1 = 1;
                    AttType atttype = new AttType();
                    atttype.load();
                    // An AttType loaded with its defaults is stored in the same account store
                    // right after the account.
                    mailrecordstore.addRecord("acc" + MailRecordStore.accounts[i].login, atttype);
                } else
                {
                    mailrecordstore.deleteStore("acc" + MailRecordStore.accounts[i].login);
                    s1 = s0;
                }
            }

            // The settings are only rewritten when at least one account was stored; if that write
            // fails, the old account list is put back in memory.
            if(i1 != 0)
            {
                settings.setAccount(s1);
                int i2 = mailrecordstore.updateRecord("sys", settings, 1);
                if(i2 > 0)
                {
                    settings.setAccount(s3);
                }
            }
            // The header file is deleted after the accounts change, before the screen is rebuilt.
            synchronized(LockObjects.mailLock)
            {
                FileTool filetool = new FileTool();
                filetool.deleteFile(MailSettings.header);
            }
        }
        Displayable menu = createCombinedScreen();
        LinkScreen linkscreen;
        if(!flag)
        {
            linkscreen = new LinkScreen(AppConstants.accountsSavedText, menu, AppConstants.backLabel, null, null);
        } else
        {
            String s2 = AppConstants.totalPrefix + istored + AppConstants.totalSuffix + "\r\n" + AppConstants.line2Prefix + "\r\n" + AppConstants.line3Prefix + ierrored + AppConstants.totalSuffix;
            linkscreen = new LinkScreen(s2, menu, AppConstants.backLabel, null, null);
        }
        instance.showScreen(linkscreen);
    }

    /**
     * For each account number in settings.accountInfo, with any leading "*" removed, reads its
     * headers, loads their bodies and saves them with saveHeadersUidls. listLock keeps two callers
     * from doing this at the same time.
     */
    public final void cacheMailBodies()
    {
        synchronized(LockObjects.listLock)
        {
            if(headersLoaded)
            {
                return;
            }
            if(controller != null)
            {
                controller.showText(AppConstants.loadingText);
            }
            String s1 = null;
            String as[] = MailUtils.splitByString(settings.accountInfo, " ");
            MailRecordStore mailrecordstore = new MailRecordStore();
            for(int i = 0; i < as.length; i++)
            {
                if(as[i].startsWith("*"))
                {
                    as[i] = as[i].substring(1, as[i].length());
                }
                s1 = as[i];
                MailEntry entry[] = null;
                if((entry = mailrecordstore.getHeaders(s1)) != null && entry.length > 0)
                {
                    String s3[] = null;
                    if((s3 = readMailBodies(entry)) == null || s3.length <= 0)
                    {
                        // Accounts with no headers, or no body array, are skipped.
                        continue;
                    }
                    mailrecordstore.saveHeadersUidls(s1, s3);
                }
            }

            // Set even when nothing was saved, so later calls return at once.
            headersLoaded = true;
        }
    }

    /**
     * Returns one string per entry, in the same order: "" for entries whose type is not 1, the
     * decoded body when the file opens, and "-1" when it does not.
     */
    private String[] readMailBodies(MailEntry entries[])
    {
        FileTool filetool = null;
        String mailContents[] = null;
        boolean flag = false;
        mailContents = new String[entries.length];
        filetool = new FileTool();
        for(int j = 0; j < entries.length; j++)
        {
            if(entries[j].type != 1)
            {
                mailContents[j] = "";
            } else
            {
                // For example, path "root/", name "2" and id "15" give
                // "root/Acc2/Mail15/mail.bdy", opened with mode 1.
                flag = filetool.open(entries[j].path + "Acc" + entries[j].name + "/" + "Mail" + entries[j].id + "/mail.bdy", 1);
                if(flag)
                {
                    String s3 = null;
                    s3 = RecordCodec.readEncodedString(filetool.openInputStream());
                    mailContents[j] = s3;
                } else
                {
                    mailContents[j] = "-1";
                }
                // close2 runs for every type 1 entry, whether or not the open succeeded.
                filetool.close2();
            }
        }

        return mailContents;
    }

    /**
     * Turns a folder number into a position in a list whose first four places are folders 1 to 4
     * and whose later places follow the order of slots.
     */
    public final int mapTypeToIndex(byte b2)
    {
        int k = 0;
        if(b2 >= 1 && b2 <= 4)
        {
            k = b2 - 1;
        } else
            if(b2 > 4 && slots != null && slots.length > 0)
            {
                for(int i = 0; i < slots.length; i++)
                {
                    // Custom folder total + 6 maps to counter index + 4, e.g. folder 8 matching
                    // slots[1] gives 5. Folders 1 to 4 map to 0 to 3, and any unmatched type
                    // falls back to 0, the same as folder 1.
                    if(b2 == slots[i].total + 6)
                    {
                        k = i + 4;
                        break;
                    }
                }

            }
        return k;
    }

}
