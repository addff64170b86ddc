package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;
import standin.mail.MailServer;
import unnamed.AppConstants;
import unnamed.ComposeForm;
import unnamed.ListScreen;
import unnamed.MailAccount;
import unnamed.MailEntry;
import unnamed.MailListScreen;
import unnamed.MailRecordStore;
import unnamed.SyncCanvas;

/** The send jobs through MIDApp, as a user drives them, against the mail stand-in on free ports. */
public class SendTest {
    private static final File data = new File("target/send-mail");
    private MailServer server;
    private int port;
    /**
     * Given to the account as its proxy port. The watchdog test replaces it with a silent socket's
     * port before aliceInbox reads it.
     */
    private int sendPort;

    @BeforeClass
    public static void setUp() throws Exception {
        MIDAppTest.setUp();
        Emu.setAppProperty("canAccessPBook", "0");
        System.setProperty("standin.contacts", new File("stubs/contacts.txt").getAbsolutePath());
    }

    @Before
    public void startServer() throws Exception {
        // Clears stored mail files from an earlier test, so headers and MailN folders start again
        // from nothing.
        ReceiveTest.delete(new File("target/mail-fs/phone/PushEmail"));
        new MIDAppTest().clean();
        // Static cursor fields keep values between tests, so they are zeroed for the row-based
        // navigation below.
        AppConstants.savedSelectedIndex = AppConstants.savedTopIndex = 0;
        port = ReceiveTest.freePort();
        sendPort = ReceiveTest.freePort();
        ReceiveTest.delete(data);
        ReceiveTest.copy(new File("stubs/mail"), data);
        // Receives on port and sends on sendPort, both serving the same data folder that delivered
        // reads.
        server = MailServer.start(data, port, sendPort);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Alice's account, configured and current, reaching the stand-in; MIDApp started on her inbox. */
    private MIDApp aliceInbox() throws Exception {
        // Filled in by hand instead of through the account form, so no login check runs.
        MailAccount acc = new MailAccount();
        acc.address = "alice@example.com";
        acc.username = "apple";
        acc.host = acc.proxyHost = "127.0.0.1";
        acc.port = port;
        acc.proxyPort = sendPort;
        acc.setMode((byte) 1);
        // Stored before Emu.start, so the app starts with this account already present.
        MIDAppTest.storeAccount(acc);
        MIDApp m = Emu.start(MIDApp.class);
        Displayable d = Emu.current(m);
        // Presses fire until the inbox list shows. Only the test timeout bounds this loop.
        while (!(d instanceof MailListScreen)) {
            Emu.key(m, AppConstants.keyFire);
            d = Emu.current(m);
        }
        return m;
    }

    /** On the compose form: types the recipient (null: none) in the To picker, a subject (null: kept) and text before the form's. */
    private static ComposeForm write(MIDApp m, String to, String subject, String text) throws Exception {
        ComposeForm form = (ComposeForm) Emu.current(m);
        // A null recipient leaves the To field as it is, as replies and drafts need.
        if (to != null) {
            Emu.key(m, AppConstants.keyDown);   // from the tab row to the To link
            Emu.key(m, AppConstants.keyFire);
            ((ListScreen) Emu.current(m)).typed.setString(to);
            Emu.command(m, AppConstants.okCommand.getLabel());
        }
        if (subject != null) ((TextField) ReceiveTest.field(form, "subjectField")).setString(subject);
        TextField body = ReceiveTest.field(form, "bodyField");
        // The new text goes before whatever the body already holds. With "and more " on a draft
        // body of "first words", the sent text begins "and more first words".
        body.setString(text + body.getString());
        return form;
    }

    /** Runs a send command; waits until the send screen has finished, and goes Back from it. */
    private static void send(MIDApp m, String command) throws Exception {
        Emu.command(m, command);
        // Waits up to 400 polls of 50 ms for a SyncCanvas that has stopped with progress at 100.
        // Back is pressed even if that never comes.
        for (int i = 0; i < 400 && !(Emu.current(m) instanceof SyncCanvas && !SyncCanvas.running && ((SyncCanvas) Emu.current(m)).progress == 100); i++) {
            Thread.sleep(50);
        }
        Emu.command(m, AppConstants.cmdBack.getLabel());
    }

    /** On the compose form's attachments tab: adds phone/map.txt through the file picker. */
    private static void attachMap(MIDApp m) throws Exception {
        Emu.command(m, AppConstants.CMD_ADD_ATTACH.getLabel());
        Emu.key(m, AppConstants.keyFire);    // into phone/
        javax.microedition.lcdui.List files = (javax.microedition.lcdui.List) Emu.current(m);
        // Selects the row named map.txt. If the file is absent, nothing is selected before OK.
        for (int i = 0; i < files.size(); i++) if (files.getString(i).equals("map.txt")) files.setSelectedIndex(i, true);
        Emu.command(m, AppConstants.okCommand.getLabel());
    }

    private static String word(String text) {
        // Builds an RFC 2047 Base64 word over UTF-8, so word("Lunch") gives
        // "=?utf-8?B?THVuY2g=?=", the form the subject header is checked in.
        return "=?utf-8?B?" + java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static String delivered(String address) throws Exception {
        // listFiles is null while nothing has been delivered to that address, so the result is
        // then the empty string, which the receipt test relies on.
        File[] mails = new File(data, address).listFiles();
        StringBuilder all = new StringBuilder();
        for (int i = 0; mails != null && i < mails.length; i++) {
            // Only files whose names start with "m" are read. ISO-8859-1 maps each byte to one
            // char, so raw header and Base64 text come through unchanged.
            if (mails[i].getName().startsWith("m")) all.append(new String(Files.readAllBytes(mails[i].toPath()), StandardCharsets.ISO_8859_1));
        }
        return all.toString();
    }

    @Test(timeout = 60000)
    public void aNewMailToATypedAndAPickedRecipientWithAPhoneFileIsDeliveredAndListedAsSent() throws Exception {
        // Written to the phone root, which the file picker opens on its first fire.
        File map = new File("target/mail-fs/phone/map.txt");
        Files.write(map.toPath(), "Bring the map.".getBytes(StandardCharsets.UTF_8));
        MIDApp m = aliceInbox();
        Emu.command(m, AppConstants.newMailCommand.getLabel());
        ComposeForm form = (ComposeForm) Emu.current(m);
        Emu.key(m, AppConstants.keyDown);
        Emu.key(m, AppConstants.keyFire);
        ListScreen picker = (ListScreen) Emu.current(m);
        picker.typed.setString("bob@example.com");
        picker.addresses.setSelectedIndex(0, true);   // Jane Doe, alice@example.com, from the phone book
        Emu.command(m, AppConstants.okCommand.getLabel());
        // The picked contact comes first as a quoted name, then the typed address, each ended by
        // ";".
        assertEquals("\"Jane Doe\";bob@example.com;", form.toItem.getText());
        Emu.key(m, AppConstants.keyRight);   // the tab row has the focus again: to the attachments
        // Attached twice so that removing one below leaves exactly one.
        for (int added = 0; added < 2; added++) {
            attachMap(m);
        }
        // Deleted before sending, yet its content is asserted in the delivered mail below.
        map.delete();
        Emu.key(m, AppConstants.keyDown);    // the first one, removed again
        Emu.key(m, AppConstants.keyFire);
        Emu.command(m, AppConstants.okCommand.getLabel());
        assertEquals(1, form.attachmentItems.length);
        write(m, null, "Lunch", "at noon");
        send(m, AppConstants.CMD_SEND.getLabel());
        String toBob = delivered("bob@example.com");
        // The encoded filename appears only once in the delivered text, so only one attachment was
        // sent.
        assertEquals(toBob.indexOf(word("map.txt")), toBob.lastIndexOf(word("map.txt")));
        assertTrue(toBob, toBob.contains("filename=\"" + word("map.txt") + "\""));
        assertTrue(toBob, toBob.contains(java.util.Base64.getEncoder().encodeToString("Bring the map.".getBytes(StandardCharsets.UTF_8))));
        // Both recipients end up in one To header: the picked one with its encoded name, then the
        // typed one.
        assertTrue(toBob, toBob.contains("To: \"=?utf-8?B?SmFuZSBEb2U=?=\"<alice@example.com>,<bob@example.com>"));
        assertTrue(toBob, toBob.contains("Subject: " + word("Lunch")));
        // The picked address is the sender's own, so a copy is delivered there carrying the From
        // header.
        assertTrue(delivered("alice@example.com").contains("From: alice@example.com"));
        Emu.key(m, AppConstants.keyRight);
        Emu.key(m, AppConstants.keyRight);
        MailListScreen sent = (MailListScreen) Emu.current(m);
        // Two rights from the inbox reach folderType 3.
        assertEquals(3, sent.folderType);
        MailEntry[] mails = ReceiveTest.field(sent, "mails");
        assertEquals("Lunch", mails[0].email);
        assertEquals(11, mails[0].status);   // sent, with attachments
    }

    @Test(timeout = 60000)
    public void aNewMailWithAnAttachmentAndNoTextIsDeliveredWithIt() throws Exception {
        File map = new File("target/mail-fs/phone/map.txt");
        Files.write(map.toPath(), "Bring the map.".getBytes(StandardCharsets.UTF_8));
        MIDApp m = aliceInbox();
        Emu.command(m, AppConstants.newMailCommand.getLabel());
        write(m, "bob@example.com", "Map", "");
        ((TextField) ReceiveTest.field(Emu.current(m), "bodyField")).setString("");
        Emu.key(m, AppConstants.keyUp);      // back to the tab row, on to the attachments
        Emu.key(m, AppConstants.keyRight);
        attachMap(m);
        map.delete();
        // The mail is sent with no body text and only the attachment.
        send(m, AppConstants.CMD_SEND.getLabel());
        assertTrue(delivered("bob@example.com").contains("filename=\"" + word("map.txt") + "\""));
    }

    /** Moves the inbox selection by rows (the list keeps it) and opens that mail, receiving alice's three first. */
    private static Displayable open(MIDApp m, int rows) throws Exception {
        Displayable d = Emu.current(m);
        // A null mails field means the inbox has not received yet, so only the first call
        // receives. Later calls reuse the list and its kept selection.
        if (ReceiveTest.field(d, "mails") == null) {
            Emu.command(m, AppConstants.receiveCommand.getLabel());
            for (int i = 0; i < 400 && (Emu.current(m) == d || !(Emu.current(m) instanceof MailListScreen)); i++) Thread.sleep(50);
            Thread.sleep(300);
        }
        // Positive rows move down and negative rows move up, one key per row.
        for (int i = 0; i < Math.abs(rows); i++) Emu.key(m, rows > 0 ? AppConstants.keyDown : AppConstants.keyUp);
        Emu.key(m, AppConstants.keyFire);
        // Waits up to 100 polls of 50 ms for the reading screen to lay out its lines.
        for (int i = 0; i < 100 && ReceiveTest.field(Emu.current(m), "lines") == null; i++) Thread.sleep(50);
        return Emu.current(m);
    }

    @Test(timeout = 90000)
    public void repliesQuoteTheMailAndAForwardCarriesItsAttachmentByEfwd() throws Exception {
        MIDApp m = aliceInbox();
        open(m, 1);   // "Notes of the planning meeting" from Bob, copy to Carol
        Emu.command(m, AppConstants.replyCommand.getLabel());
        ComposeForm reply = write(m, null, null, "Thanks");
        // A reply prefixes the subject with "Re: " and quotes the original below the typed
        // "Thanks".
        assertEquals("Re: Notes of the planning meeting", ((TextField) ReceiveTest.field(reply, "subjectField")).getString());
        String quoted = ((TextField) ReceiveTest.field(reply, "bodyField")).getString();
        assertTrue(quoted, quoted.contains("--Original message--\r\nFrom:\"Bob\"<bob@example.com>;"));
        assertTrue(quoted, quoted.contains("Next meeting"));
        send(m, AppConstants.CMD_SEND.getLabel());
        // The header's first encoded word carries only the first 30 of the subject's 33
        // characters, so this check matches that word exactly.
        assertTrue(delivered("bob@example.com").contains("Subject: " + word("Re: Notes of the planning meet")));

        Emu.command(m, AppConstants.backCommand.getLabel());   // from the mail, shown again, to the list
        // Zero rows reopens the same mail, because the list kept its selection.
        open(m, 0);
        Emu.command(m, AppConstants.replyAllCommand.getLabel());
        ComposeForm replyAll = (ComposeForm) Emu.current(m);
        // Reply-all puts the sender in To and the copy recipient in Cc, both shown by name only.
        assertEquals("\"Bob\";", replyAll.toItem.getText());
        assertEquals("\"Carol\";", replyAll.ccItem.getText());

        Emu.command(m, AppConstants.backCommand.getLabel());   // kept as a draft
        Emu.command(m, AppConstants.backCommand.getLabel());
        // One row up from the planning mail reaches the mail with an attachment.
        open(m, -1);   // "Packing list for the weekend" from Dave, with an attachment
        Emu.command(m, AppConstants.forwardCommand.getLabel());
        Emu.command(m, AppConstants.okCommand.getLabel());   // "Forward": with its text and the original's attachment
        ComposeForm forward = write(m, "bob@example.com", null, "For you");
        // A forward prefixes the subject with "Fw: ".
        assertEquals("Fw: Packing list for the weekend", ((TextField) ReceiveTest.field(forward, "subjectField")).getString());
        send(m, AppConstants.CMD_SEND.getLabel());
        String toBob = delivered("bob@example.com");
        // The forwarded attachment's filename appears as plain quoted text, not as an encoded
        // word.
        assertTrue(toBob, toBob.contains("filename=\"packing-list.txt\""));
    }

    @Test(timeout = 60000)
    public void aReadReceiptAskedForByAReceivedMailIsSentToItsAddressAndNotTheMailItself() throws Exception {
        // Adds a fourth mail to the mailbox copy before the app starts. Its
        // Disposition-Notification-To header asks for a read receipt.
        Files.write(new File(data, "alice@example.com/4-agenda.eml").toPath(), ("Date: Sat, 12 Dec 2026 08:00:00 +0000\r\n"
                + "From: <bob@example.com>\r\nTo: <alice@example.com>\r\nSubject: Agenda\r\n"
                + "Disposition-Notification-To: <bob@example.com>\r\n\r\nSee you there.\r\n").getBytes(StandardCharsets.ISO_8859_1));
        MIDApp m = aliceInbox();
        Displayable list = Emu.current(m);
        Emu.command(m, AppConstants.receiveCommand.getLabel());
        for (int i = 0; i < 400 && (Emu.current(m) == list || !(Emu.current(m) instanceof MailListScreen)); i++) Thread.sleep(50);
        Thread.sleep(300);
        Emu.key(m, AppConstants.keyFire);   // the newest, "Agenda"
        // Waits up to 5 s for the BrowserCanvas that offers the receipt.
        for (int i = 0; i < 100 && !(Emu.current(m) instanceof unnamed.BrowserCanvas); i++) Thread.sleep(50);
        Emu.command(m, AppConstants.okCommand.getLabel());   // send the receipt
        // Polls up to 10 s until anything has been delivered to the receipt address.
        for (int i = 0; i < 200 && delivered("bob@example.com").isEmpty(); i++) Thread.sleep(50);
        String toBob = delivered("bob@example.com");
        assertTrue(toBob, toBob.contains("Subject: " + word("Read: Agenda")));
        // The first 16 Base64 characters stand for exactly the first 12 bytes, so this prefix is
        // the same however the rest of the encoded text is laid out.
        assertTrue(toBob, toBob.contains(java.util.Base64.getEncoder().encodeToString(AppConstants.receiptText.getBytes(StandardCharsets.UTF_8)).substring(0, 16)));
        // Nothing goes back to the mailbox the mail came from, so only the receipt was sent.
        assertEquals("", delivered("alice@example.com"));
    }

    @Test(timeout = 90000)
    public void aDraftIsEditedAndSentAndAMailLeftInTheOutboxIsSentByTheQueueOnceTheServerIsBack() throws Exception {
        MIDApp m = aliceInbox();
        Emu.command(m, AppConstants.newMailCommand.getLabel());
        write(m, "bob@example.com", "Plan", "first words");
        // Back on an unsent compose form keeps it as a draft.
        Emu.command(m, AppConstants.CMD_BACK.getLabel());   // kept as a draft
        // Three rights from the inbox reach folderType 4, where the draft sits.
        for (int i = 0; i < 3; i++) Emu.key(m, AppConstants.keyRight);
        assertEquals(4, ((MailListScreen) Emu.current(m)).folderType);
        Emu.key(m, AppConstants.keyDown);   // the empty inbox selected no row
        Emu.key(m, AppConstants.keyFire);
        ComposeForm draft = write(m, null, "Plan v2", "and more ");
        // The draft kept its recipient, so write is given null for it.
        assertEquals("bob@example.com;", draft.toItem.getText());
        send(m, AppConstants.CMD_SEND.getLabel());
        String toBob = delivered("bob@example.com");
        assertTrue(toBob, toBob.contains("Subject: " + word("Plan v2")));
        // The sent text is the body, then CRLF, then the current account's userAgent.
        assertTrue(toBob, toBob.contains(java.util.Base64.getEncoder().encodeToString(("and more first words\r\n" + MIDApp.currentAccount.userAgent).getBytes(StandardCharsets.UTF_8))));

        // With the server closed, the next send fails and the mail stays behind in folderType 2.
        server.close();
        Emu.command(m, AppConstants.newMailCommand.getLabel());
        write(m, "bob@example.com", "Queued", "while the server is down");
        send(m, AppConstants.CMD_SEND.getLabel());
        for (int i = 0; i < 2; i++) Emu.key(m, AppConstants.keyLeft);
        MailListScreen outbox = (MailListScreen) Emu.current(m);
        assertEquals(2, outbox.folderType);
        assertEquals("Queued", ReceiveTest.<MailEntry[]>field(outbox, "mails")[0].email);
        // Restarted on the same ports and folder, which the stored account still points to.
        server = MailServer.start(data, port, sendPort);
        Emu.key(m, AppConstants.keyDown);
        // sendAll sends the queued mail. Its header then moves to folderType 3.
        send(m, AppConstants.sendAllCommand.getLabel());
        assertTrue(delivered("bob@example.com").contains("Subject: " + word("Queued")));
        assertEquals(3, new MailRecordStore().getHeaders("1")[0].folder);

        Emu.command(m, AppConstants.newMailCommand.getLabel());
        write(m, "bob@example.com", "Later", "unfinished");
        // The attachment file is written only now, after the form was filled.
        Files.write(new File("target/mail-fs/phone/map.txt").toPath(), "Bring the map.".getBytes(StandardCharsets.UTF_8));
        Emu.key(m, AppConstants.keyUp);      // the tab row, on to the attachments
        Emu.key(m, AppConstants.keyRight);
        attachMap(m);
        // Cancel asks whether to keep the mail; OK keeps it as a draft in folderType 4.
        Emu.command(m, AppConstants.CMD_CANCEL.getLabel());   // asks whether to keep it
        Emu.command(m, AppConstants.okCommand.getLabel());
        MailEntry kept = new MailRecordStore().getHeaders("1")[0];
        assertEquals("Later", kept.email);
        assertEquals(4, kept.folder);
        // its text, its attachment list and the one file added
        assertEquals(3, new File("target/mail-fs/phone/PushEmail/Acc1/Mail" + kept.id).list().length);
    }

    @Test(timeout = 60000)
    public void aSentMailEditedAsNewIsSentAgain() throws Exception {
        MIDApp m = aliceInbox();
        Emu.command(m, AppConstants.newMailCommand.getLabel());
        write(m, "bob@example.com", "Minutes", "attached below");
        send(m, AppConstants.CMD_SEND.getLabel());
        // Two rights from the inbox reach the sent folder. Down then selects its first row.
        for (int i = 0; i < 2; i++) Emu.key(m, AppConstants.keyRight);
        Emu.key(m, AppConstants.keyDown);   // the empty inbox selected no row
        Emu.key(m, AppConstants.keyFire);
        for (int i = 0; i < 100 && ReceiveTest.field(Emu.current(m), "lines") == null; i++) Thread.sleep(50);
        Emu.command(m, AppConstants.editAsNewCommand.getLabel());
        write(m, null, "Minutes, corrected", "");
        send(m, AppConstants.CMD_SEND.getLabel());
        String toBob = delivered("bob@example.com");
        assertTrue(toBob, toBob.contains("Subject: " + word("Minutes")));
        assertTrue(toBob, toBob.contains("Subject: " + word("Minutes, corrected")));
        // Both the first send and the one edited as new count as sent.
        assertEquals(2, MIDApp.sentCount);
    }

    @Test(timeout = 60000)
    public void aSendToAServerThatNeverAnswersIsEndedByTheWatchdogAndStaysInTheOutbox() throws Exception {
        // Listens on loopback but never accepts. A connect can complete in the backlog of 50, yet
        // no reply ever comes.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Set before aliceInbox so that the account's proxy port points at the silent socket.
        sendPort = silent.getLocalPort();
        long delay = AppConstants.timerDelay;
        // Shortens the static timer delay so the send is ended within the test timeout. The
        // finally block restores it, because the static value would otherwise carry into later
        // tests.
        AppConstants.timerDelay = 1000;
        try {
            MIDApp m = aliceInbox();
            Emu.command(m, AppConstants.newMailCommand.getLabel());
            write(m, "bob@example.com", "Stuck", "");
            send(m, AppConstants.CMD_SEND.getLabel());
            // The send screen has stopped running, and the mail is still in folderType 2.
            assertFalse(SyncCanvas.running);
            assertEquals(2, new MailRecordStore().getHeaders("1")[0].folder);
        } finally {
            AppConstants.timerDelay = delay;
            silent.close();
        }
    }
}
