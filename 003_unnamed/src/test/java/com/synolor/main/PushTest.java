/*
 * Starts a local mail server and a sender of operator pushes once for the class, then checks
 * MIDApp's answer to pushes that reach it through the SMS inbox folder named in standin.smsInbox:
 * a settings push that creates and logs in an account, a push from another number, a wipe push
 * with right and wrong digest, registration by SMS, and new-mail notices. Before each test, clean
 * empties the record stores, the inbox and push.txt, and resets the static state of MIDApp,
 * PushStatus, WapPushHandler and AppConstants. The app answers a push after it arrives, so results
 * are polled with await, limited to about 15 seconds.
 */
package com.synolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import emu.Emu;
import standin.mail.MailServer;
import standin.mail.PushSender;
import unnamed.AppConstants;
import unnamed.BrowserCanvas;
import unnamed.HomeScreen;
import unnamed.MailAccount;
import unnamed.MailEntry;
import unnamed.MailListScreen;
import unnamed.MailRecordStore;
import unnamed.MailSettings;
import unnamed.MainMenu;
import unnamed.PushStatus;
import unnamed.ScreenHolder;
import unnamed.SplashScreen;
import unnamed.WapPushHandler;

/** The pushes of the operator's side reaching MIDApp through the SMS stand-in's inbox, and the registration. */
public class PushTest {
    /**
     * The server's data folder and the SMS inbox folder and outbox file.
     */
    private static File data, inbox, outbox;
    private static int receivePort, sendPort;
    private static MailServer server;
    private static PushSender push;
    /**
     * The app started by the current test, read by awaitLoggedIn.
     */
    private MIDApp app;

    @BeforeClass
    public static void setUp() throws Exception {
        Emu.init();
        File root = new File("target/push-fs");
        new File(root, "phone").mkdirs();
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getAbsolutePath()));
        inbox = new File("target/push-inbox");
        outbox = new File("target/push-outbox.txt");
        // These properties point the emulator's SMS at the inbox folder and outbox file.
        System.setProperty("standin.smsInbox", inbox.getPath());
        System.setProperty("standin.smsOutbox", outbox.getPath());
        data = new File("target/push-mail");
        data.mkdirs();
        // Two server accounts, each address followed by its password; the first line carries one
        // more field.
        Files.write(new File(data, "accounts.txt").toPath(),
                Arrays.asList("alice@example.com apple 13800000001", "bob@example.com banana"));
        // Two different free ports, one for receiving and one for sending, shared by server,
        // sender and stored accounts.
        receivePort = freePort();
        sendPort = freePort();
        server = MailServer.start(data, receivePort, sendPort);
        push = new PushSender(data, receivePort, sendPort);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, which is closed again and handed to
        // the server.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        s.close();
        return s.getLocalPort();
    }

    @Before
    public void clean() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        File[] left = inbox.listFiles();
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
        new File(data, "push.txt").delete();
        SplashScreen.shown = true;
        // Pushes handled in one test would otherwise leave their state and the processing flag for
        // the next.
        PushStatus.state = 0;
        WapPushHandler.processing = false;
        MIDApp.currentAccount = null;
        MIDApp.items = null;
        MIDApp.slots = null;
        MIDApp.resetCounters();
        // Resets the saved list position shared across apps in one JVM.
        AppConstants.savedSelectedIndex = AppConstants.savedTopIndex = 0;
        // The registration test expects its message addressed to this same value.
        Emu.setAppProperty("allowedNumber", "410178");
    }

    private static void await(String what, Check check) throws Exception {
        // 150 polls of 100 ms, then the assert fails with the given text.
        for (int i = 0; i < 150 && !check.done(); i++) Thread.sleep(100);
        assertTrue(what, check.done());
    }

    interface Check {
        boolean done() throws Exception;
    }

    /**
     * The end of a pushed account's own login: the menu its login thread shows after storing the
     * account, read without opening the stores that thread writes.
     */
    private void awaitLoggedIn(final String accounts) throws Exception {
        await("logged in", new Check() {
            public boolean done() throws Exception {
                // Compares the whole list string, so an extra account keeps the wait going.
                return Emu.current(app) instanceof MainMenu && MIDApp.settings.accountInfo.equals(accounts);
            }
        });
    }

    /** Alice logged in as the only account; her stored account. */
    private MailAccount awaitAliceLoggedIn() throws Exception {
        // Alice must be the only account, as "*1".
        awaitLoggedIn("*1");
        MailAccount alice = new MailRecordStore().getAccount("1");
        assertEquals("alice@example.com", alice.address);
        assertTrue(alice.isOption0());
        return alice;
    }

    /** 11: a bomb's digest failed; 10: the wipe ran. */
    private static void awaitPushState(final int state) throws Exception {
        await("push state " + state, new Check() {
            public boolean done() {
                return PushStatus.state == state;
            }
        });
    }

    /** A configured account of this server with one inbox mail. */
    private static MailAccount storeAccount(String login, String address, String password, int port) throws Exception {
        MailRecordStore store = new MailRecordStore();
        MailAccount acc = new MailAccount();
        acc.login = login;
        acc.password = "Work";
        acc.address = address;
        acc.username = password;
        acc.host = acc.proxyHost = "127.0.0.1";
        acc.port = port;
        acc.proxyPort = sendPort;
        acc.setMode((byte) 1);
        acc.setOption0(true);
        acc.setLevel((byte) 0);
        // Stored under "acc" plus login, with one header in folder 1 saved under the same login.
        store.addRecord("acc" + login, acc);
        MailEntry mail = new MailEntry();
        mail.id = 1;
        mail.folder = 1;
        store.saveHeaders(login, new MailEntry[] {mail});
        return acc;
    }

    private static void setAccounts(String ids) {
        MailRecordStore store = new MailRecordStore();
        unnamed.AccountSettings sys = store.getSysInfo();
        // Writes the account list into the "sys" record, as MIDAppTest.storeAccount does.
        sys.setAccount(ids);
        store.updateRecord("sys", sys, 1);
    }

    @Test
    public void aSettingsPushCreatesTheAccountAndItsPasswordLogsItIn() throws Exception {
        app = Emu.start(MIDApp.class);
        // The sender pushes settings for the first account; the app must create and log it in on
        // its own.
        push.settings("alice@example.com");
        MailAccount acc = awaitAliceLoggedIn();
        assertEquals("apple", acc.username);
        assertEquals("127.0.0.1", acc.host);
        assertEquals(receivePort, acc.port);
        assertEquals(sendPort, acc.proxyPort);
        // getUrl builds a socket URL from host and receive port.
        assertEquals("socket://127.0.0.1:" + receivePort, acc.getUrl());
    }

    @Test
    public void aPushFromAnotherNumberIsIgnored() throws Exception {
        app = Emu.start(MIDApp.class);
        // Only the push sent by this second sender comes from another number; clearing the
        // property in finally leaves the shared sender's pushes as they were.
        System.setProperty("standin.pushFrom", "10086");
        try {
            new PushSender(data, receivePort, sendPort).settings("bob@example.com");
        } finally {
            System.clearProperty("standin.pushFrom");
        }
        push.settings("alice@example.com");
        // A later push still logs in the first account as the only one, so the earlier push made
        // no account.
        awaitAliceLoggedIn();
    }

    @Test
    public void aSettingsPushAfterAMailIsDeletedAddsTheAccountBesideTheOther() throws Exception {
        storeAccount("1", "alice@example.com", "apple", receivePort);
        setAccounts("*1");
        app = Emu.start(MIDApp.class);
        app.showScreen(new MailListScreen(1, false));
        // A mail is deleted first; the settings push must then add the second account beside
        // account 1.
        Emu.command(app, AppConstants.deleteCommand.getLabel());
        Emu.command(app, AppConstants.okCommand.getLabel());
        push.settings("bob@example.com");
        awaitLoggedIn("*1 2");
        assertEquals("alice@example.com", new MailRecordStore().getAccount("1").address);
        MailAccount bob = new MailRecordStore().getAccount("2");
        assertEquals("bob@example.com", bob.address);
        assertTrue(bob.isOption0());
    }

    @Test
    public void aBombWithTheRightDigestWipesTheMailAndAWrongOneNothing() throws Exception {
        storeAccount("1", "alice@example.com", "apple", receivePort);
        setAccounts("*1");
        app = Emu.start(MIDApp.class);
        // A wrong password makes the digest fail, state 11, and the stored header stays.
        push.bomb("alice@example.com", "pear");
        awaitPushState(11);
        assertEquals(1, new MailRecordStore().getHeaders("1").length);
        // The right password runs the wipe, state 10, which removes the "header1" store.
        push.bomb("alice@example.com", "apple");
        awaitPushState(10);
        // listRecordStores returns null once no store is left, so null counts as not found.
        assertFalse(Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
                : RecordStore.listRecordStores()).contains("header1"));
    }

    @Test
    public void theRegistrationGoesToTheServiceNumberAndItsAnswerEndsTheWait() throws Exception {
        // Emptying the outbox lets the assert below read only this registration.
        Files.write(outbox.toPath(), new byte[0]);
        app = Emu.start(MIDApp.class);
        ScreenHolder list = new ScreenHolder(new HomeScreen());
        app.showScreen(list);
        // Sync sends the registration and waits until ScreenHolder.busy is false.
        Emu.command(app, AppConstants.syncCommand.getLabel());
        await("the wait ended", new Check() {
            public boolean done() {
                return !ScreenHolder.busy;
            }
        });
        // One line: the allowed number set in clean, a tab and the registration message.
        assertEquals("410178\tJCZH PT=<JC002> VER=<3.5>\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        assertEquals(1, MailSettings.defaultLevel);
        // The answer to the registration leads to the first account being logged in.
        awaitAliceLoggedIn();
    }

    @Test
    public void newMailForAPushAccountIsReceivedAndListed() throws Exception {
        storeAccount("1", "alice@example.com", "apple", receivePort);
        setAccounts("*1");
        // Listing the address in push.txt makes the server announce new mail for this account.
        Files.write(new File(data, "push.txt").toPath(), Arrays.asList("alice@example.com"));
        app = Emu.start(MIDApp.class);
        Socket s = new Socket("127.0.0.1", sendPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        OutputStream out = s.getOutputStream();
        String[] talk = {"EHLO t", "AUTH LOGIN", "Ym9iQGV4YW1wbGUuY29t", "YmFuYW5h", "MAIL FROM:<bob@example.com>",
            "RCPT TO:<alice@example.com>", "DATA", "From: <bob@example.com>\r\nTo: <alice@example.com>\r\nSubject: hi"
            + "\r\nContent-Type: text/plain\r\n\r\naGk=\r\n.", "QUIT"};
        // Reads the server's greeting before the first command.
        in.readLine();
        for (String line : talk) {
            out.write((line + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            // Skips the "250-" lines of a multi-line reply, so each loop pass ends on the reply's
            // final line.
            for (String r = in.readLine(); r.startsWith("250-"); r = in.readLine()) { }
        }
        s.close();
        await("the new-mail list", new Check() {
            public boolean done() throws Exception {
                // The awaited new-mail list is a BrowserCanvas in mode 8.
                return Emu.current(app) instanceof BrowserCanvas && ((BrowserCanvas) Emu.current(app)).mode == 8;
            }
        });
        // The header stored beforehand plus the new mail.
        assertEquals(2, new MailRecordStore().getHeaders("1").length);
    }

    @Test
    public void queuedPushAccountsAreEachReceivedOnceEvenAfterAFailedReceive() throws Exception {
        final List<String> users = Collections.synchronizedList(new ArrayList<String>());
        // A receive server that sends "+OK", records the first line the app sends and hangs up, so
        // every receive against it fails after that line.
        final ServerSocket refusing = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket c = refusing.accept();
                        c.getOutputStream().write("+OK\r\n".getBytes());
                        users.add(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
                        c.close();
                    }
                } catch (Exception closed) {
                }
            }
        };
        // A daemon thread does not keep the JVM running after the test.
        t.setDaemon(true);
        t.start();
        MailAccount alice = storeAccount("1", "alice@example.com", "apple", refusing.getLocalPort());
        MailAccount bob = storeAccount("2", "bob@example.com", "banana", refusing.getLocalPort());
        setAccounts("*1 2");
        app = Emu.start(MIDApp.class);
        // Both accounts are queued before the push arrives.
        MIDApp.settings.pushQueue = new Vector(Arrays.asList(alice, bob));
        // A new-mail notice for the first account starts the processing of the queue.
        push.emn("alice@example.com");
        await("both received", new Check() {
            public boolean done() {
                return users.size() >= 2 && !WapPushHandler.processing;
            }
        });
        refusing.close();
        // Each account's USER line appears exactly once, in queue order, even though each receive
        // failed.
        assertEquals(Arrays.asList("USER alice@example.com", "USER bob@example.com"), users);
        // The queue is set to null once every account in it was processed.
        assertNull(MIDApp.settings.pushQueue);
    }
}
