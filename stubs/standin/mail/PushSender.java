/*
 * Stand-in for the operator's push service beside the mail stand-in, which can't be had; not part
 * of the product (see README). It sends WAP push PDUs as binary short messages to the phone's SMS
 * stand-in (standin.SmsConnection): each is a file "<sender>_2948_<n>.bin" in the folder named by
 * standin.smsInbox (default target/sms-inbox), 2948 being the WAP push port. The sender is
 * standin.pushFrom (default 410178, the service number) followed by the account's phone number,
 * the optional third field of its line in accounts.txt.
 * - EMN (application/vnd.wap.emn+wbxml): when new mail is stored for an account whose push is on
 *   ("set account enable" turns it on, "disable" off; push.txt in the data folder lists them).
 * - Settings (application/vnd.cmcc.setting+wbxml): this server's receive and send ports on
 *   127.0.0.1, plain socket, "address#password". Sent as the answer to each registration "JCZH ..."
 *   that the SMS stand-in logs as sent to 410178 (the file standin.smsOutbox, default
 *   target/sms-outbox.txt), for every account with a phone number.
 * - Bomb (application/cmcc.bomb): the wipe, with MD5(address + secret + nonce) as its digest.
 * By hand: java -cp target/classes standin.mail.PushSender emn|settings|bomb <address> [bomb secret]
 * (the data folder and ports as for MailServer; a bomb's secret defaults to the password).
 */
package standin.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

public class PushSender {

    static final String SERVICE_NUMBER = "410178";
    private static int sent = 0;
    private final MailServer server;
    private final File data;
    private final int receivePort, sendPort;
    private final File inbox = new File(System.getProperty("standin.smsInbox", "target/sms-inbox"));
    private final String from = System.getProperty("standin.pushFrom", SERVICE_NUMBER);
    private volatile boolean closed;

    public PushSender(File data, int receivePort, int sendPort) {
        this.server = new MailServer(data);
        this.data = data;
        this.receivePort = receivePort;
        this.sendPort = sendPort;
    }

    public static void main(String[] args) throws Exception {
        PushSender push = new PushSender(new File(System.getProperty("standin.mailData", "target/mail")),
                Integer.getInteger("standin.mailPort", 20110), Integer.getInteger("standin.smtpPort", 20025));
        MailServer server = push.server;
        if (args.length < 2 || server.accounts().get(args[1].toLowerCase()) == null) {
            System.out.println("usage: PushSender emn|settings|bomb <address of accounts.txt> [bomb secret]");
        } else if (args[0].equals("emn")) {
            push.emn(args[1].toLowerCase());
        } else if (args[0].equals("settings")) {
            push.settings(args[1].toLowerCase());
        } else {
            push.bomb(args[1].toLowerCase(), args.length > 2 ? args[2] : server.accounts().get(args[1].toLowerCase()));
        }
    }

    /** Answers each registration that the phone sends to the service number from now on. */
    void watchRegistrations() {
        final File outbox = new File(System.getProperty("standin.smsOutbox", "target/sms-outbox.txt"));
        Thread watch = new Thread("push stand-in") {
            public void run() {
                long read = outbox.length();
                while (!closed) {
                    try {
                        Thread.sleep(300);
                        if (outbox.length() < read) {
                            read = 0;
                        }
                        RandomAccessFile file = new RandomAccessFile(outbox, "r");
                        file.seek(read);
                        for (String line; (line = file.readLine()) != null; ) {
                            if (line.startsWith(SERVICE_NUMBER + "\tJCZH")) {
                                registered();
                            }
                        }
                        read = file.getFilePointer();
                        file.close();
                    } catch (Exception e) {
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
    }

    void close() {
        closed = true;
    }

    private void registered() throws IOException {
        for (String address : server.accounts().keySet()) {
            if (phone(address).length() > 0) {
                settings(address);
            }
        }
    }

    /** "SET account enable|disable" of a logged-in account. */
    void setPush(String account, String[] words) throws IOException {
        if (account == null || words.length < 3 || !words[1].equalsIgnoreCase("account")) {
            return;
        }
        List<String> on = MailServer.lines(new File(data, "push.txt"));
        on.remove(account);
        if (words[2].equalsIgnoreCase("enable")) {
            on.add(account);
        }
        Files.write(new File(data, "push.txt").toPath(), on);
    }

    /** The EMN of a mail just stored for an account, if its push is on. */
    void newMail(String address) throws IOException {
        if (MailServer.lines(new File(data, "push.txt")).contains(address)) {
            emn(address);
        }
    }

    public void emn(String address) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // WBXML 1.3, EMN 1.0 public id, UTF-8, no string table, <emn mailbox="mailat:..." timestamp="...">
        body.write(new byte[] {0x03, 0x0D, 0x6A, 0x00, (byte) 0x85, 0x07, 0x03});
        string(body, address);
        body.write(new byte[] {0x05, (byte) 0xC3, 0x07});
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        for (int i = 0; i < 14; i += 2) {
            body.write(Integer.parseInt(now.substring(i, i + 2), 16));
        }
        body.write(0x01);
        send(address, "application/vnd.wap.emn+wbxml", body);
    }

    public void settings(String address) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // version, kind 5, flags (bit 0: plain socket), then the receive and the send server
        body.write(new byte[] {0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0});
        for (int port : new int[] {receivePort, sendPort}) {
            body.write(new byte[] {127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        }
        string(body, address + "#" + server.accounts().get(address));
        send(address, "application/vnd.cmcc.setting+wbxml", body);
    }

    public void bomb(String address, String secret) throws IOException {
        byte[] nonce = new byte[20];
        Random random = new Random();
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = (byte) ('a' + random.nextInt(26));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] {0, 0, 6, 0, 0, 0, 0, 0, 0});
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((address + secret).getBytes(StandardCharsets.UTF_8));
            body.write(md5.digest(nonce));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        body.write(nonce);
        string(body, address);
        send(address, "application/cmcc.bomb", body);
    }

    private static void string(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private String phone(String address) throws IOException {
        for (String line : MailServer.lines(new File(data, "accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 2 && fields[0].equalsIgnoreCase(address)) {
                return fields[2];
            }
        }
        return "";
    }

    /** A push PDU (transaction 1, type 6 push, the content type as text) with the body, to the phone. */
    private synchronized void send(String address, String type, ByteArrayOutputStream body) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {1, 6, (byte) (type.length() + 1)});
        string(pdu, type);
        body.writeTo(pdu);
        String sender = from + phone(address);
        inbox.mkdirs();
        File part = new File(inbox, sender + "_2948_" + System.currentTimeMillis() + "-" + (++sent) + ".part");
        Files.write(part.toPath(), pdu.toByteArray());
        part.renameTo(new File(inbox, part.getName().replace(".part", ".bin")));
        System.out.println("push " + type + " for " + address + " from " + sender + " (" + pdu.size() + " bytes)");
    }
}
