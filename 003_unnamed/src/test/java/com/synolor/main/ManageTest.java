/*
 * Runs the mailbox jobs of a logged-in account through MIDApp against the local mail server
 * ReceiveTest starts: marking read, deleting, moving into a new folder, filter rules, search, the
 * server's filter list and the push switch. Each test begins with receive.aliceReceived(), after
 * which the current screen is a list of received mails, as the first command in each test assumes.
 * The server keeps the mailbox as files under target/receive-mail, so tests read and rewrite its
 * state.txt and filters.txt directly and copy new .eml files in before a further receive. A server
 * is started before and stopped after every test.
 */
package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import emu.Emu;
import unnamed.ApnEditForm;
import unnamed.AppConstants;
import unnamed.BrowserCanvas;
import unnamed.LinkScreen;
import unnamed.MailEntry;
import unnamed.MailFolderForm;
import unnamed.MailInfoScreen;
import unnamed.MailListScreen;
import unnamed.MailMessageCanvas;
import unnamed.MailRecordStore;
import unnamed.MainMenu;
import unnamed.ProgressScreen;
import unnamed.RecipientFormCanvas;
import unnamed.SearchForm;
import unnamed.TextInputScreen;

/** The mailbox-management jobs through MIDApp, as a user drives them, against the mail stand-in. */
public class ManageTest {
    /**
     * The server's mailbox folder of the account, read by state() and the filter test and filled
     * by arrives.
     */
    private static final File box = new File("target/receive-mail/alice@example.com");
    /**
     * Used for its server, its login helper and its static helpers receive and field.
     */
    private final ReceiveTest receive = new ReceiveTest();

    @BeforeClass
    public static void setUp() throws Exception {
        // Shares MIDAppTest's emulator and file-system root.
        MIDAppTest.setUp();
    }

    @Before
    public void startServer() throws Exception {
        receive.startServer();
    }

    @After
    public void stopServer() throws Exception {
        receive.stopServer();
    }

    private static String state() throws Exception {
        // ISO-8859-1 maps each byte to one char, so text replaced here and written back with the
        // same charset keeps every other byte as it was.
        return new String(Files.readAllBytes(new File(box, "state.txt").toPath()), "ISO-8859-1");
    }

    private static MailEntry[] shown(MIDApp m) throws Exception {
        // The current screen's "mails" field, read through ReceiveTest.field, holds the entries
        // the list shows.
        return ReceiveTest.field(Emu.current(m), "mails");
    }

    @Test(timeout = 60000)
    public void aMailMarkedReadIsSeenOnTheServerAndAFlagChangedThereReachesTheList() throws Exception {
        MIDApp m = receive.aliceReceived();
        String uid = new unnamed.MailRecordStore().getHeadersUidls("1")[0];
        Emu.command(m, AppConstants.markReadCommand.getLabel());
        // Bit 2 of status is the one mark read sets; the first row is the mail marked.
        assertEquals(2, shown(m)[0].status & 2);
        ReceiveTest.receive(m);
        // The next receive carries the read flag to the server, whose state line for the uid then
        // ends in "seen".
        assertTrue(state(), state().contains(uid + " delivered seen"));
        // Rewriting the line as if the flag had changed on the server side, for the next receive
        // to pick up.
        Files.write(new File(box, "state.txt").toPath(), state().replace(uid + " delivered seen", uid + " changed delivered").getBytes("ISO-8859-1"));
        ReceiveTest.receive(m);
        // The receive after the change clears the bit on the phone, and the server's line ends
        // right after "delivered".
        assertEquals(0, shown(m)[0].status & 2);
        assertTrue(state(), state().contains(uid + " delivered\r\n"));
    }

    @Test(timeout = 60000)
    public void aMailDeletedOnThePhoneLeavesTheListAndIsDeletedOnTheServer() throws Exception {
        MIDApp m = receive.aliceReceived();
        String uid = new unnamed.MailRecordStore().getHeadersUidls("1")[0];
        // Delete asks for confirmation; OK removes the focused mail, leaving two rows.
        Emu.command(m, AppConstants.deleteCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(2, ((MailListScreen) Emu.current(m)).itemCount);
        // The focused mail is noted before opening it, as its id names the file checked below.
        MailEntry open = shown(m)[((MailListScreen) Emu.current(m)).selectedIndex];
        Emu.key(m, AppConstants.keyFire);
        // Waits for the opened mail to appear before its commands are used.
        await(m, MailMessageCanvas.class);
        Thread.sleep(500);
        Emu.command(m, AppConstants.detailsCommand.getLabel());
        // Delete from the open mail: the list comes back with one row and the mail's file under
        // PushEmail/Acc1 is gone.
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(1, await(m, MailListScreen.class).itemCount);
        assertFalse(new File("target/mail-fs/phone/PushEmail/Acc1/Mail" + open.id).exists());
        ReceiveTest.receive(m);
        assertTrue(state(), state().contains(uid + " deleted delivered"));
        // Split on " deleted " gives 3 pieces only when the state has exactly two such marks, one
        // for each mail deleted on the phone.
        assertEquals(state(), 3, state().split(" deleted ").length);
    }

    @Test(timeout = 60000)
    public void afterAnEmptyFolderMarkReadMarksTheFocusedMail() throws Exception {
        MIDApp m = receive.aliceReceived();
        // Folder 2 shows a list with nothing in it; Up is pressed there before going back.
        m.showScreen(new MailListScreen(2, false));
        Thread.sleep(300);
        Emu.key(m, AppConstants.keyUp);
        Emu.command(m, AppConstants.backCommand.getLabel());
        // A new list of folder 1, where mark read must still act on the row that has focus.
        m.showScreen(new MailListScreen(1, false));
        assertTrue(marksTheFocusedMail(m));
    }

    /** Mark read on the focused row of the current list; returns whether that mail is now read. */
    private static boolean marksTheFocusedMail(MIDApp m) throws Exception {
        Emu.command(m, AppConstants.markReadCommand.getLabel());
        // The row is read through selectedIndex after the command, so it checks the mail that is
        // focused then.
        return (shown(m)[((MailListScreen) Emu.current(m)).selectedIndex].status & 2) != 0;
    }

    @Test(timeout = 60000)
    public void afterADeleteMarkReadMarksTheFocusedMail() throws Exception {
        MIDApp m = receive.aliceReceived();
        // Deleting first shifts the rows, and the focused row must still be the one mark read
        // changes.
        Emu.command(m, AppConstants.deleteCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertTrue(marksTheFocusedMail(m));
    }

    @Test(timeout = 60000)
    public void afterAMoveMarkReadMarksTheFocusedMail() throws Exception {
        MIDApp m = receive.aliceReceived();
        newFolder(m, "Trips");
        m.showScreen(new MailListScreen(1, false));
        Emu.command(m, AppConstants.moveToGroupCommand.getLabel());
        ((ProgressScreen) Emu.current(m)).setSelectedIndex(1, true);
        Emu.command(m, AppConstants.okCommand.getLabel());
        m.showScreen(new MailListScreen(1, false));
        assertTrue(marksTheFocusedMail(m));
    }

    /** From a mail list: back to the folder overview, and a new folder of that name in its folders form. */
    private static void newFolder(MIDApp m, String name) throws Exception {
        // Back from the list to the overview, whose folders form opens by the command labelled
        // folderFormTitle.
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.command(m, AppConstants.folderFormTitle);
        Emu.command(m, AppConstants.newFolderCommand.getLabel());
        ((TextField) ReceiveTest.field(Emu.current(m), "nameField")).setString(name);
        Emu.command(m, AppConstants.okCommand.getLabel());
    }

    /** Waits until the current screen is of that class. */
    private static <T> T await(MIDApp m, Class<T> c) throws Exception {
        // At most 200 waits of 50 ms, about 10 seconds; if the class never shows, cast throws and
        // the test fails.
        for (int i = 0; i < 200 && !c.isInstance(Emu.current(m)); i++) Thread.sleep(50);
        return c.cast(Emu.current(m));
    }

    /** Copies a mail of the example mailbox into alice's mailbox under a new uid. */
    private static void arrives(String from, String uid) throws Exception {
        // Files.copy throws if the target file exists, so each new uid may be used once per
        // mailbox.
        Files.copy(new File(box, from + ".eml").toPath(), new File(box, uid + ".eml").toPath());
    }

    @Test(timeout = 60000)
    public void aFolderAndARuleMoveAMailByHandAndANewMatchingMailLandsThere() throws Exception {
        MIDApp m = receive.aliceReceived();
        newFolder(m, "Trips");
        // One new folder gives one slot.
        assertEquals(1, MIDApp.slots.length);
        Emu.command(m, AppConstants.backCommand.getLabel());
        // Back on the overview, the inbox holds the three received mails.
        assertEquals(3, MIDApp.inboxCount);
        Emu.command(m, AppConstants.folderFormTitle);
        Emu.command(m, MailFolderForm.ruleListCommand.getLabel());
        Emu.command(m, AppConstants.newRuleCommand.getLabel());
        Displayable rule = Emu.current(m);
        ((TextField) ReceiveTest.field(rule, "subjectField")).setString("Dave");
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(1, ((List) Emu.current(m)).size());
        m.showScreen(new MailListScreen(1, false));
        // Down moves focus to the second row, the mail moved below.
        Emu.key(m, AppConstants.keyDown);
        Emu.command(m, AppConstants.moveToGroupCommand.getLabel());
        ProgressScreen to = (ProgressScreen) Emu.current(m);
        to.setSelectedIndex(1, true);
        Emu.command(m, AppConstants.okCommand.getLabel());
        // The moved header carries folder 7, the number the rule's mail must also get.
        assertEquals(7, new MailRecordStore().getHeaders("1")[1].folder);
        // A copy under a new uid, so the server offers it as a new mail.
        arrives("3-packing", "4-packing");
        m.showScreen(new MailListScreen(1, false));
        ReceiveTest.receive(m);
        MailEntry[] stored = new MailRecordStore().getHeaders("1");
        // Four headers now; the new one at index 0 was placed in folder 7 by the rule, so that
        // folder lists two mails.
        assertEquals(4, stored.length);
        assertEquals(7, stored[0].folder);
        assertEquals(2, MIDApp.filterItems(7, null).length);
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.command(m, AppConstants.folderFormTitle);
        Emu.command(m, MailFolderForm.ruleListCommand.getLabel());
        // Deleting the only rule leaves the rule list empty.
        Emu.command(m, MailFolderForm.deleteRuleCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(0, ((List) Emu.current(m)).size());
    }

    @Test(timeout = 60000)
    public void searchListsTheMailsWithTheTextAndInfoShowsAMailsHeader() throws Exception {
        MIDApp m = receive.aliceReceived();
        Emu.command(m, AppConstants.searchCommand.getLabel());
        ((TextField) ((SearchForm) Emu.current(m)).get(0)).setString("meeting");
        Emu.command(m, AppConstants.okCommand.getLabel());
        MailEntry[] found = shown(m);
        assertEquals(1, found.length);
        // Only one of the received subjects contains the search text.
        assertEquals("Notes of the planning meeting", found[0].email);
        Emu.command(m, AppConstants.mailInfoCommand.getLabel());
        MailInfoScreen info = (MailInfoScreen) Emu.current(m);
        // The first item of the info screen is a StringItem whose text holds the sender; its
        // toString is the message shown on failure.
        assertTrue(info.get(0).toString(), ((javax.microedition.lcdui.StringItem) info.get(0)).getText().contains("bob@example.com"));
    }

    @Test(timeout = 60000)
    public void theFilterListIsReadEditedAndUploadedAndTheServerAppliesIt() throws Exception {
        // One rule line is written into the server's filter list before the login reads it.
        Files.write(new File(box, "filters.txt").toPath(), "ADDR I =?utf-8?B?ZGF2ZUA=?=\r\n".getBytes("ISO-8859-1"));
        MIDApp m = receive.aliceReceived();
        // With that rule in place two headers are stored, where the folder test finds three in the
        // inbox.
        assertEquals(2, new MailRecordStore().getHeaders("1").length);
        Emu.command(m, AppConstants.backCommand.getLabel());
        Emu.command(m, AppConstants.menuText);
        MainMenu menu = (MainMenu) Emu.current(m);
        // Row 5 of the menu, the row the settings test in MIDAppTest skips.
        menu.selectedIndex = 5;
        for (int t = 0; t < 20 && Emu.current(m) == menu; t++) Emu.key(m, AppConstants.keyFire);
        Emu.command(m, AppConstants.okCommand.getLabel());
        RecipientFormCanvas filters = await(m, RecipientFormCanvas.class);
        java.util.Vector listed = ((unnamed.MenuItem) ReceiveTest.field(filters, "addrIdList")).options;
        // The screen lists the one entry read from the server.
        assertEquals("[dave@]", listed.toString());
        unnamed.MenuItem add = ReceiveTest.field(filters, "addButton");
        // A release one pixel inside the add button's top-left corner counts as a tap on it.
        filters.pointerReleased(add.left + 1, add.top + 1);
        TextInputScreen input = await(m, TextInputScreen.class);
        input.setString("carol");
        Emu.command(m, AppConstants.okCommand.getLabel());
        await(m, RecipientFormCanvas.class);
        // Submitting uploads the list, which leaves the first line and a second line for the added
        // entry.
        Emu.command(m, AppConstants.CMD_SUBMIT.getLabel());
        await(m, MainMenu.class);
        String rules = new String(Files.readAllBytes(new File(box, "filters.txt").toPath()), "ISO-8859-1");
        assertEquals("ADDR I =?utf-8?B?ZGF2ZUA=?=\r\nADDR I =?utf-8?B?Y2Fyb2w=?=\r\n", rules);
        // Two more mails under new uids; after a receive only one is stored, so the uploaded rule
        // acts on the server.
        arrives("1-welcome", "4-welcome");
        arrives("2-minutes", "5-minutes");
        m.showScreen(new MailListScreen(1, false));
        ReceiveTest.receive(m);
        assertEquals(3, new MailRecordStore().getHeaders("1").length);
    }

    @Test(timeout = 60000)
    public void pushIsSwitchedOffAndOnForTheAccount() throws Exception {
        // The server's list of push accounts; after the login it holds the account's address.
        File push = new File("target/receive-mail/push.txt");
        MIDApp m = receive.aliceReceived();
        assertTrue(text(push).contains("alice@example.com"));
        // Index 1 of the connection choice takes the account off the push list and index 0 puts it
        // back, as the assert after each round checks.
        for (int on = 1; on >= 0; on--) {
            m.showScreen(new MainMenu());
            MainMenu menu = (MainMenu) Emu.current(m);
            // Row 0 of the menu opens the account's edit form.
            menu.selectedIndex = 0;
            for (int t = 0; t < 20 && Emu.current(m) == menu; t++) Emu.key(m, AppConstants.keyFire);
            ApnEditForm form = (ApnEditForm) Emu.current(m);
            form.connectionChoice.setSelectedIndex(on, true);
            Emu.command(m, AppConstants.applyCommand.getLabel());
            // A confirmation shown only sometimes is accepted with OK.
            if (Emu.current(m) instanceof BrowserCanvas) Emu.command(m, AppConstants.okCommand.getLabel());
            // the switch's end: its answer, shown after the account is stored and the menu's copy set
            String done = on == 0 ? AppConstants.loginOk : AppConstants.registerOk;
            // Up to 200 waits of 50 ms for a LinkScreen showing the expected answer.
            for (int i = 0; i < 200 && !(Emu.current(m) instanceof LinkScreen
                    && done.equals(((LinkScreen) Emu.current(m)).getText())); i++) Thread.sleep(50);
            assertEquals(on == 0, text(push).contains("alice@example.com"));
        }
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }
}
