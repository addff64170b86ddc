package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;
import standin.mail.MailServer;
import unnamed.ApnEditForm;
import unnamed.AppConstants;
import unnamed.HomeScreen;
import unnamed.LinkScreen;
import unnamed.MailEntry;
import unnamed.MailListScreen;
import unnamed.MailMessageCanvas;
import unnamed.MailRecordStore;
import unnamed.MailUtils;
import unnamed.MainMenu;

/** The receive jobs through MIDApp, as a user drives them, against the mail stand-in on a free port. */
public class ReceiveTest {
    /**
     * Root of the emulated phone storage. The app's mail files go under its PushEmail folder, so
     * the Acc1/MailN paths asserted below only exist once a receive has run.
     */
    private static final File phone = new File("target/mail-fs/phone");
    /**
     * Held per test so that stopServer can close it.
     */
    MailServer server;
    private int port;

    @BeforeClass
    public static void setUp() throws Exception {
        MIDAppTest.setUp();
    }

    @Before
    public void startServer() throws Exception {
        // Removes mail files stored by an earlier test, so header counts and MailN folder numbers
        // start again from nothing.
        delete(new File(phone, "PushEmail"));
        new MIDAppTest().clean();
        // These are static fields and keep their values between tests in the same JVM. Without the
        // reset, the keyDown/keyFire steps in the tests would start from another row and open a
        // different mail.
        AppConstants.savedSelectedIndex = AppConstants.savedTopIndex = AppConstants.mainRowIndex = 0;
        port = freePort();
        server = startServer(new File("stubs/mail"), new File("target/receive-mail"), port);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Starts the stand-in on a copy of a mailbox folder, on free ports of 127.0.0.1. */
    static MailServer startServer(File mailbox, File copy, int receivePort) throws Exception {
        // Files.copy with REPLACE_EXISTING overwrites files but never removes extra ones, so the
        // old copy is deleted first to keep mails left by earlier runs away from the new server.
        delete(copy);
        copy(mailbox, copy);
        // The second port is the send side, which no test in this class configures.
        return MailServer.start(copy, receivePort, freePort());
    }

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // from must be an existing directory, because listFiles returns null otherwise and this
        // loop would throw.
        for (File f : from.listFiles()) {
            // Recursion mirrors each subfolder; the mkdirs at the top of the call creates that
            // level.
            if (f.isDirectory()) copy(f, new File(to, f.getName()));
            else Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles is null for plain files and for missing paths, so the recursion stops there
        // and a missing path is a no-op.
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the runtime class itself, not inherited
        // ones; any other name throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // T comes from the caller's target type. A mismatch shows up as a ClassCastException where
        // the result is assigned, not here.
        return (T) f.get(o);
    }

    /** Adds an account by the account form; returns the screen that follows the login check. */
    Displayable addAccount(MIDApp m, String address, String password) throws Exception {
        // OK, fire, new-account, OK walks from the start screen to a blank account form. The cast
        // below fails if the menus lead anywhere else.
        Emu.command(m, AppConstants.okCommand.getLabel());
        Emu.key(m, AppConstants.keyFire);
        Emu.command(m, AppConstants.newAccountCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        ApnEditForm form = (ApnEditForm) Emu.current(m);
        form.nameField.setString("Work");
        form.userField.setString(address);
        form.passwordField.setString(password);
        // The mms fields carry the receive host and port; the proxy fields carry the send host
        // with port 25.
        form.mmsField.setString("127.0.0.1");
        form.mmsPortField.setString(String.valueOf(port));
        form.mmsProxyField.setString("127.0.0.1");
        form.proxyPortField.setString("25");
        form.enableChoice.setSelectedIndex(0, true);
        Emu.command(m, AppConstants.saveCommand.getLabel());
        Displayable d = Emu.current(m);
        // Waits up to 200 polls of 50 ms, about 10 s, while the please-wait link screen shows.
        // Whatever follows is returned: the main menu on success, or a LinkScreen with an error
        // text, as the first test asserts.
        for (int i = 0; i < 200 && d instanceof LinkScreen && ((LinkScreen) d).getText().equals(AppConstants.pleaseWaitText); i++) {
            Thread.sleep(50);
            d = Emu.current(m);
        }
        return d;
    }

    /** "Receive" on the inbox list; waits for the list that follows the receive screen. */
    static MailListScreen receive(MIDApp m) throws Exception {
        // Remembered because the inbox is itself a MailListScreen. Without the comparison, the
        // wait below would end at once.
        Displayable list = Emu.current(m);
        Emu.command(m, AppConstants.syncCommand.getLabel());
        Displayable d = Emu.current(m);
        // Up to 400 polls of 50 ms, about 20 s, for a list screen that is not the one the command
        // was given on.
        for (int i = 0; i < 400 && (d == list || !(d instanceof MailListScreen)); i++) {
            Thread.sleep(50);
            d = Emu.current(m);
        }
        // Extra pause before the new list is read.
        Thread.sleep(300);
        return (MailListScreen) Emu.current(m);
    }

    /** Alice's account added, and her inbox received once. */
    MIDApp aliceReceived() throws Exception {
        MIDApp m = Emu.start(MIDApp.class);
        // The account must pass the login check and land on the main menu. Back then fire opens
        // the inbox, where one receive runs.
        assertTrue(addAccount(m, "alice@example.com", "apple") instanceof MainMenu);
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.key(m, AppConstants.keyFire);
        receive(m);
        return m;
    }

    @Test(timeout = 30000)
    public void aWrongPasswordIsRefusedAndTheCorrectedOneUpdatesTheStoredAccount() throws Exception {
        MIDApp m = Emu.start(MIDApp.class);
        Displayable d = addAccount(m, "alice@example.com", "pear");
        // A refused login reports error code -4, yet account "1" is already stored, with isOption0
        // false.
        assertEquals(AppConstants.errorMessage(-4), ((LinkScreen) d).getText());
        assertFalse(new MailRecordStore().getAccount("1").isOption0());
        Emu.command(m, AppConstants.backCommand.getLabel());
        ((ApnEditForm) Emu.current(m)).passwordField.setString("apple");
        // Saving again from the same form updates account "1" rather than adding another, as the
        // accountInfo and isOption0 checks below show.
        Emu.command(m, AppConstants.saveCommand.getLabel());
        // Waits up to 10 s for the main menu before the stored state is read.
        for (int i = 0; i < 200 && !(Emu.current(m) instanceof MainMenu); i++) Thread.sleep(50);
        assertEquals("*1", MIDApp.settings.accountInfo);
        assertTrue(new MailRecordStore().getAccount("1").isOption0());
    }

    @Test(timeout = 60000)
    public void receiveStoresTheNewMailsAndASecondReceiveFetchesNone() throws Exception {
        MIDApp m = aliceReceived();
        assertTrue(new MailRecordStore().getAccount("1").isOption0());
        MailEntry[] stored = new MailRecordStore().getHeaders("1");
        // The stub mailbox holds three mails. The first header is enabled and has a body file
        // under Mail3, while the second is not enabled.
        assertEquals(3, stored.length);
        assertEquals("Packing list for the weekend", stored[0].email);
        assertTrue(stored[0].isEnabled());
        assertTrue(new File(phone, "PushEmail/Acc1/Mail3/E0.bdy").isFile());
        assertFalse(stored[1].isEnabled());
        // Receiving again adds no headers, so the count stays at 3.
        receive(m);
        assertEquals(3, new MailRecordStore().getHeaders("1").length);
    }

    @Test(timeout = 60000)
    public void theListShowsTheFoldersMailsAndLeftRightSwitchFolder() throws Exception {
        MIDApp m = aliceReceived();
        MailListScreen list = (MailListScreen) Emu.current(m);
        // mails is a field of MailListScreen, read by reflection.
        MailEntry[] mails = field(list, "mails");
        assertEquals(3, mails.length);
        assertEquals("Notes of the planning meeting", mails[1].email);
        // On MailEntry, email holds the subject shown, password the sender text and user a time in
        // milliseconds, which is divided by 1000 to compare seconds.
        assertEquals("\"Bob\"<bob@example.com>;", mails[1].password);
        assertEquals(1796821330L, Long.parseLong(mails[1].user) / 1000);   // Wed, 9 Dec 2026 14:02:10 +0100
        // Right moves from folderType 1 to 2, and left returns to 1.
        Emu.key(m, AppConstants.keyRight);
        assertEquals(2, ((MailListScreen) Emu.current(m)).folderType);
        Emu.key(m, AppConstants.keyLeft);
        assertEquals(1, ((MailListScreen) Emu.current(m)).folderType);
        Emu.command(m, AppConstants.backCommand.getLabel());
        assertTrue(Emu.current(m) instanceof HomeScreen);
        // Back on the home screen, inboxCount and activeCount are both 3, because no mail has been
        // opened yet.
        assertEquals(3, MIDApp.inboxCount);
        assertEquals(3, MIDApp.activeCount);
    }

    /** The text shown by the reading screen once its loader has laid it out. */
    private static String shown(MIDApp m) throws Exception {
        // Polls up to 100 times 50 ms for a reading canvas whose lines are laid out, then pauses,
        // because a page key lays the lines out again. Arrays.toString wraps the result in
        // brackets, which is why callers test for a leading "[".
        for (int i = 0; i < 100 && (!(Emu.current(m) instanceof MailMessageCanvas) || field(Emu.current(m), "lines") == null); i++) Thread.sleep(50);
        Thread.sleep(300);
        return Arrays.toString((String[]) field(Emu.current(m), "lines"));
    }

    /**
     * Passes the screen shown before the command to Emu.awaitOther, so the following shown call
     * reads what the command led to.
     */
    private static void step(MIDApp m, String command) throws Exception {
        Displayable d = Emu.current(m);
        Emu.command(m, command);
        Emu.awaitOther(m, d);
    }

    @Test(timeout = 60000)
    public void aMailOpensPagesThroughItsBodyAndStepsToTheNextAndPrevious() throws Exception {
        MIDApp m = aliceReceived();
        // Down selects the second row, whose body file is Mail2/mail.bdy.
        Emu.key(m, AppConstants.keyDown);
        Emu.key(m, AppConstants.keyFire);
        String text = shown(m);
        assertTrue(text, text.startsWith("[" + AppConstants.labelFrom));
        long size = new File(phone, "PushEmail/Acc1/Mail2/mail.bdy").length();
        // The size line pairs the label with a full-width colon and a space, then the body file's
        // length formatted by MailUtils.formatSizeKB.
        assertTrue(text, text.contains(AppConstants.labelSize + "： " + MailUtils.formatSizeKB((int) size)));
        // Pages down at most 30 times until the body's closing text shows, then pages back up the
        // same way to the header page.
        for (int i = 0; i < 30 && !text.contains("Thanks and see"); i++) {
            Emu.key(m, AppConstants.keyDown);
            text = shown(m);
        }
        assertTrue(text, text.contains("Thanks and see"));   // the body's last lines
        for (int i = 0; i < 30 && !text.startsWith("[" + AppConstants.labelFrom); i++) {
            Emu.key(m, AppConstants.keyUp);
            text = shown(m);
        }
        assertTrue(text, text.startsWith("[" + AppConstants.labelFrom));
        // From the second mail, next opens the third. Previous twice then goes back through the
        // second to the first, as the sender names asserted show.
        step(m, AppConstants.nextCommand.getLabel());
        assertTrue(shown(m).contains("\"Carol\""));
        step(m, AppConstants.previousCommand.getLabel());
        text = shown(m);
        assertTrue(text, text.contains("\"Bob\""));
        step(m, AppConstants.previousCommand.getLabel());
        text = shown(m);
        assertTrue(text, text.contains("\"Dave\""));
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.command(m, AppConstants.backCommand.getLabel());
        // Opening a mail lowers activeCount. After the three opened here, none is left.
        assertEquals(0, MIDApp.activeCount);   // all three were opened
    }
}
