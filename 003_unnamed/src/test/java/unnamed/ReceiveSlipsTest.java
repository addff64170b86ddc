package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.synolor.main.MIDApp;
import com.synolor.main.MIDAppTest;
import com.synolor.main.ReceiveTest;

import emu.Emu;
import standin.mail.MailServer;

/** The slips of the receive session, each with the message shape that showed it. */
public class ReceiveSlipsTest {
    private MailServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        MIDAppTest.setUp();
        Emu.start(MIDApp.class);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /** Receives the new mail of address/password from 127.0.0.1:port, as a push-triggered receive does. */
    private static Vector receive(int port, String address, String password) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        MIDApp.settings = new MailRecordStore().getSysInfo();
        MailAccount acc = new MailAccount();
        acc.login = "1";
        acc.address = address;
        acc.username = password;
        acc.host = "127.0.0.1";
        acc.port = port;
        acc.setMode((byte) 1);
        MailClient client = new MailClient((byte) 0, acc);
        return (Vector) client.receiveMails(new SyncSource(false, client)).get("mail");
    }

    /** A mailbox of one account holding the given messages, served by the stand-in on a free port. */
    private int serve(String address, String... messages) throws Exception {
        File data = new File("target/slip-mail");
        ReceiveTest.delete(data);
        new File(data, address).mkdirs();
        Files.write(new File(data, "accounts.txt").toPath(), (address + " pw\n").getBytes("UTF-8"));
        for (int i = 0; i < messages.length; i++) {
            Files.write(new File(data, address + "/" + i + ".eml").toPath(), messages[i].getBytes("UTF-8"));
        }
        int port = ReceiveTest.freePort();
        server = MailServer.start(data, port, ReceiveTest.freePort());
        return port;
    }

    @Test(timeout = 30000)
    public void aSinglePartBodyLeavesNothingForTheNextMail() throws Exception {
        int port = serve("al@example.com",
                "Subject: one\r\n\r\nFirst body.\r\n",
                "Subject: two\r\n\r\nSecond body.\r\n");
        Vector mails = receive(port, "al@example.com", "pw");
        assertEquals("Second body.", ((MailMessage) mails.elementAt(1)).body);
    }

    @Test(timeout = 30000)
    public void aNestedMultipartEndsWithTheMessage() throws Exception {
        int port = serve("al@example.com",
                "Subject: nested\r\nContent-Type: multipart/mixed; boundary=\"out\"\r\n\r\n--out\r\n"
                + "Content-Type: multipart/alternative; boundary=\"in\"\r\n\r\n--in\r\nContent-Type: text/plain\r\n\r\nPlain text.\r\n"
                + "--in\r\nContent-Type: text/html\r\n\r\n<p>Html</p>\r\n--in--\r\n--out--\r\n");
        Vector mails = receive(port, "al@example.com", "pw");
        assertEquals("Plain text.", ((MailMessage) mails.elementAt(0)).body);
    }

    /**
     * A server for one connection that offers one mail of the given uid and answers its ERET with
     * eret; drop closes the connection right after that answer.
     */
    private static int serveOnce(final String uid, final String eret, final boolean drop) throws IOException {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket s = listener.accept();
                    listener.close();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    out.write("+OK\r\n".getBytes());
                    for (String line; (line = in.readLine()) != null; ) {
                        String c = line.toUpperCase();
                        out.write((c.startsWith("USER") ? "+OK PUSHMAIL-V1.0 CAPABILITY(DEL,READ)\r\n"
                                : c.startsWith("STAT") ? "+OK 1 99\r\n" : c.startsWith("UIDL") ? "+OK 1 " + uid + "\r\n"
                                : c.startsWith("ERET") ? eret : "+OK\r\n").getBytes());
                        if (drop && c.startsWith("ERET")) {
                            s.close();
                            return;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }.start();
        return listener.getLocalPort();
    }

    @Test(timeout = 30000)
    public void aConnectionDroppedInsideAMessageEndsTheRead() throws Exception {
        int port = serveOnce("cut", "+OK 99\r\nSubject: cut\r\n\r\nSGVsbG8g\r\n", true);
        Vector mails = receive(port, "al@example.com", "pw");
        assertEquals("Hello ", ((MailMessage) mails.elementAt(0)).body);
    }

    @Test(timeout = 30000)
    public void aHeaderFoldedWithATabKeepsItsNextLine() throws Exception {
        int port = serve("al@example.com",
                "Subject: minutes\r\nCc: \"Carol\" <carol@example.com>,\r\n\t\"Dave\" <dave@example.com>\r\n\r\nHello.\r\n");
        Vector mails = receive(port, "al@example.com", "pw");
        assertEquals("\"Carol\"<carol@example.com>;\"Dave\"<dave@example.com>;", ((MailMessage) mails.elementAt(0)).server);
    }

    @Test(timeout = 30000)
    public void anAttachmentNamedOnlyByItsContentTypeKeepsThatName() throws Exception {
        int port = serveOnce("report", "+OK 99\r\nSubject: report\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
                + "--b\r\nContent-Type: application/pdf; name=\"report.pdf\"\r\nContent-Disposition: attachment\r\n"
                + "Content-ID: 1\r\nX-Attachment-Size: 10\r\n\r\n--b--\r\n.\r\n", false);
        Vector mails = receive(port, "al@example.com", "pw");
        assertEquals("report.pdf", ((MailMessage) mails.elementAt(0)).attachments[0].user);
    }

    @Test
    public void theStartRunsTheMailPoller() {
        boolean running = false;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) running |= e.getClassName().equals(MailPoller.class.getName()) && e.getMethodName().equals("run");
        }
        assertTrue(running);
    }

    @Test
    public void headerAddressesWithSpacesBeforeTheirSeparatorOrBracketAreKeptWhole() {
        assertEquals("<carol@example.com>;\"Bob Smith\"<bob@example.com>;",
                AddressParser.normalizeAddresses("carol@example.com , Bob Smith <bob@example.com>"));
    }
}
