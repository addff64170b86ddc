/*
 * Drives MIDApp in the emulator through the paths that need no mail server: the first start with
 * and without an account, adding, editing and deleting an account, the menu's screens, and the
 * notice for a missing card. setUp starts the emulator once and roots its file system under
 * target. Before each test, clean empties every record store and resets MIDApp's static fields,
 * because every app started in one JVM shares them. Tests seed the stores directly through
 * MailRecordStore, start the app, then press commands and keys and check the class of the current
 * screen.
 */
package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import emu.Emu;
import unnamed.AccountScreen;
import unnamed.AccountSettings;
import unnamed.ApnEditForm;
import unnamed.AppConstants;
import unnamed.BrowserCanvas;
import unnamed.ContentScreen;
import unnamed.HelpScreen;
import unnamed.HomeScreen;
import unnamed.LinkScreen;
import unnamed.MailAccount;
import unnamed.MailEntry;
import unnamed.MailRecordStore;
import unnamed.MainMenu;
import unnamed.ModeScreen;
import unnamed.ScreenHolder;
import unnamed.SettingsScreen;
import unnamed.SplashScreen;

/** The start and the screens that need no server, driven through MIDApp as a user would. */
public class MIDAppTest {
    /**
     * The phone folder below the file-system root; clean makes it again before each test, and the
     * missing-card test deletes it.
     */
    private static File phone;

    /**
     * Runs once for the class and is also called by ManageTest's setUp, so both classes use the
     * same emulator and the same file-system root.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        File root = new File("target/mail-fs");
        phone = new File(root, "phone");
        // The file connection is rooted at target/mail-fs, so paths the app writes land below it,
        // such as the PushEmail/Acc1 folder ManageTest checks under phone.
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getAbsolutePath()));
    }

    @Before
    public void clean() throws Exception {
        // Needed after the missing-card test deleted the folder; otherwise later tests would start
        // with the storage notice in front.
        phone.mkdirs();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores may return null when no store exists, hence the guard.
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        // Lets the app start past the splash; only the splash test sets this back to false.
        SplashScreen.shown = true;
        // A new process starts with these empty; the MIDlets of one test JVM share them.
        MIDApp.currentAccount = null;
        MIDApp.items = null;
        MIDApp.slots = null;
        MIDApp.resetCounters();
    }

    /**
     * Each call starts a new MIDApp, while the record stores and statics stay, which is how the
     * restart in the add test finds the stored account.
     */
    private static MIDApp start() throws Exception {
        return Emu.start(MIDApp.class);
    }

    /** The notices stacked over the first screen, closed with Back; returns the screen below. */
    private static Displayable pastNotices(MIDApp m) throws Exception {
        // If no notice is stacked, the loop never runs and the current screen comes back
        // unchanged.
        Displayable d = Emu.current(m);
        // The loop ends only once the current screen is not a LinkScreen, so it relies on Back
        // closing each notice.
        while (d instanceof LinkScreen) {
            Emu.command(m, AppConstants.backCommand.getLabel());
            d = Emu.current(m);
        }
        return d;
    }

    /** Stores the account as account 1, configured and current. */
    static void storeAccount(MailAccount acc) throws Exception {
        MailRecordStore store = new MailRecordStore();
        AccountSettings sys = store.getSysInfo();
        // The account list in the form the add test asserts in settings.accountInfo after one
        // account is stored.
        sys.setAccount("*1");
        // The settings live in record 1 of the "sys" record.
        store.updateRecord("sys", sys, 1);
        // The login "1" ties the account to its record "acc1" and to the headers saved under "1".
        acc.login = "1";
        // The same flag PushTest expects set on an account once its login has ended.
        acc.setOption0(true);
        store.addRecord("acc1", acc);
    }

    /** A configured account 1, current, with two unread inbox mails, one sent and one draft. */
    private static void storeConfiguredAccount() throws Exception {
        MailAccount acc = new MailAccount();
        // The field named password holds the account's display name: the add test types "Work"
        // into nameField and reads it back here.
        acc.password = "Work";
        acc.address = "bob@example.com";
        storeAccount(acc);
        MailRecordStore store = new MailRecordStore();
        // One folder number per header: the two 1s give inboxCount 2, and 3 and 4 count once each
        // in sentCount and trashCount, as the splash test asserts.
        int[] folders = {1, 1, 3, 4};
        MailEntry[] headers = new MailEntry[folders.length];
        for (int i = 0; i < folders.length; i++) {
            headers[i] = new MailEntry();
            // Ids run 1 to 4, so each header is distinct.
            headers[i].id = i + 1;
            headers[i].folder = folders[i];
            headers[i].email = "subject " + i;
        }
        store.saveHeaders("1", headers);
    }

    @Test
    public void startWithNoAccountsShowsTheHomeScreenInItsContentScreen() throws Exception {
        // With no stored account the first screen is the ContentScreen, OK leads to the HomeScreen
        // and Fire to the account list.
        MIDApp m = start();
        assertTrue(Emu.current(m) instanceof ContentScreen);
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertTrue(Emu.current(m) instanceof HomeScreen);
        Emu.key(m, AppConstants.keyFire);
        assertTrue(Emu.current(m) instanceof ScreenHolder);
    }

    @Test
    public void anAccountIsAddedEditedKeptOverARestartAndDeleted() throws Exception {
        MIDApp m = start();
        Emu.command(m, AppConstants.okCommand.getLabel());
        Emu.key(m, AppConstants.keyFire);
        // New account, then OK on the screen it opens, gives the ApnEditForm.
        Emu.command(m, AppConstants.newAccountCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        ApnEditForm form = (ApnEditForm) Emu.current(m);
        form.nameField.setString("Work");
        form.userField.setString("bob@example.com");
        form.passwordField.setString("secret");
        // The server fields fill host and port, as the stored account below shows.
        form.mmsField.setString("mail.example.com");
        form.mmsPortField.setString("110");
        Emu.command(m, AppConstants.saveCommand.getLabel());
        // Without the sending server the account is incomplete: it is stored and not logged in.
        assertEquals(AppConstants.accountAddedMessage, ((LinkScreen) Emu.current(m)).getText());
        // The new account is written as account 1 and made current.
        assertEquals("*1", MIDApp.settings.accountInfo);
        MailAccount stored = new MailRecordStore().getAccount("1");
        assertEquals("Work", stored.password);
        assertEquals("mail.example.com", stored.host);
        assertEquals(110, stored.port);

        // A second start with the same stores: as the account is incomplete, the app opens its
        // edit form again behind the notices.
        MIDApp again = start();
        Displayable first = pastNotices(again);
        assertTrue(first instanceof ApnEditForm);
        ((ApnEditForm) first).nameField.setString("Home");
        Emu.command(again, AppConstants.saveCommand.getLabel());
        assertEquals("Home", new MailRecordStore().getAccount("1").password);

        // The account list is built and shown directly so that Delete acts on the one stored
        // account.
        ScreenHolder list = new ScreenHolder(new HomeScreen());
        again.showScreen(list);
        assertEquals(1, list.accounts.length);
        Emu.command(again, AppConstants.deleteCommand.getLabel());
        // Delete first asks for confirmation on a BrowserCanvas; only OK removes the account.
        assertTrue(Emu.current(again) instanceof BrowserCanvas);
        Emu.command(again, AppConstants.okCommand.getLabel());
        // With the only account gone the list setting is empty, the record is gone and the list
        // screen holds null rather than an empty array.
        assertEquals("", MIDApp.settings.accountInfo);
        assertNull(new MailRecordStore().getAccount("1"));
        assertNull(((ScreenHolder) Emu.current(again)).accounts);
    }

    @Test
    public void startWithAnAccountShowsTheSplashThenItsFolderOverviewAndMenu() throws Exception {
        storeConfiguredAccount();
        // The splash only shows while this flag is false.
        SplashScreen.shown = false;
        MIDApp m = start();
        assertTrue(Emu.current(m) instanceof SplashScreen);
        // Waits for the splash to be replaced before the notices are closed.
        Displayable next = Emu.awaitOther(m, Emu.current(m));
        assertTrue(pastNotices(m) instanceof HomeScreen);
        assertEquals("Work", MIDApp.currentAccount.password);
        // Counts from storeConfiguredAccount: the two folder-1 headers give inboxCount and
        // activeCount 2, and folders 3 and 4 one each.
        assertEquals(2, MIDApp.inboxCount);
        assertEquals(2, MIDApp.activeCount);
        assertEquals(1, MIDApp.sentCount);
        assertEquals(1, MIDApp.trashCount);
        // The menu is reached by the command labelled menuText.
        Emu.command(m, AppConstants.menuText);
        assertTrue(Emu.current(m) instanceof MainMenu);
    }

    @Test
    public void settingsModesAccountInfoHelpAndAboutOpenAndGoBack() throws Exception {
        storeConfiguredAccount();
        MIDApp m = start();
        pastNotices(m);
        Emu.command(m, AppConstants.menuText);
        MainMenu menu = (MainMenu) Emu.current(m);
        // Indexed by menu row; null rows are skipped, so rows 2 and 3 must open a ModeScreen, row
        // 4 SettingsScreen and row 6 AccountScreen.
        Class[] opened = {null, null, ModeScreen.class, ModeScreen.class, SettingsScreen.class, null, AccountScreen.class};
        for (int row = 2; row < opened.length; row++) {
            if (opened[row] == null) continue;
            // Setting selectedIndex picks the row without walking to it by keys.
            menu.selectedIndex = row;
            // the menu drops keys that arrive while it paints, as on the phone: press until one lands
            for (int t = 0; t < 20 && Emu.current(m) == menu; t++) {
                Emu.key(m, AppConstants.keyFire);
            }
            assertEquals(opened[row], Emu.current(m).getClass());
            // Back from each screen must return to the same menu for the next row.
            Emu.command(m, AppConstants.backCommand.getLabel());
            assertTrue(Emu.current(m) instanceof MainMenu);
        }
        // A ScreenHolder with no home screen serves as the base that offers Help and About.
        m.showScreen(new ScreenHolder(null));
        Emu.command(m, AppConstants.helpCommand.getLabel());
        assertTrue(Emu.current(m) instanceof HelpScreen);
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.command(m, AppConstants.aboutCommand.getLabel());
        // About opens a BrowserCanvas, and Back from it returns to the ScreenHolder.
        assertTrue(Emu.current(m) instanceof BrowserCanvas);
        Emu.command(m, AppConstants.backCommand.getLabel());
        assertTrue(Emu.current(m) instanceof ScreenHolder);
    }

    @Test
    public void aMissingMemoryCardShowsTheStorageNotice() throws Exception {
        storeConfiguredAccount();
        // Removing the phone folder made in clean leaves the app without its storage, so its first
        // screen is the storage notice.
        phone.delete();
        MIDApp m = start();
        LinkScreen notice = (LinkScreen) Emu.current(m);
        assertEquals(AppConstants.storageErrorText, notice.getText());
    }
}
