/*
 * Stand-in for the mail service of 003_unnamed's mail client (MailClient), which can't be had; not
 * part of the product (see README). It listens on 127.0.0.1 only, with two plain-socket ports:
 * - receive (POP3-style with the client's commands): USER, PASS, SET/PROF/set account, STAT, UIDL,
 *   ERET (message text or an attachment), disc, STORE, XSTAT, XUIDL, XGET/XSET FILTER, QUIT;
 * - send (SMTP-style): EHLO, AUTH LOGIN, MAIL FROM, RCPT TO, DATA or EFWD <uid>, QUIT, delivering
 *   each mail into the mailbox of each recipient that is an account here.
 * Data folder: accounts.txt ("address password" a line), and per account the folder <address>/ of
 * RFC 822 files *.eml (uid = file name without .eml), listed afresh at each STAT so mail can be
 * added by hand. <address>/state.txt keeps "uid word..." lines (delivered, seen, deleted, changed)
 * and <address>/filters.txt the account's filter rules, which STAT applies (see Filters).
 * The client neither stuffs nor unstuffs dots, so neither does this server; base64 and header
 * lines never start with a dot.
 * Its PushSender plays the operator's push service: new-mail notices, settings, wipes (see there).
 * Start: java -cp target/classes standin.mail.MailServer [data folder] [receive port] [send port]
 * (defaults: system properties standin.mailData, standin.mailPort, standin.smtpPort, else
 * target/mail, 20110, 20025).
 */
package standin.mail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MailServer {

    /**
     * The server name in the USER reply "+OK PUSHMAIL-V1.0 CAPABILITY(DEL,READ)". The client turns
     * on its extended commands (SET before PASS, disc after each saved mail) only when this name
     * equals AppConstants.capabilityName, so the two must hold the same text.
     */
    static final String CAPABILITY_NAME = "PUSHMAIL";

    private static final Object LOCK = new Object();
    private static int delivered = 0;
    private final File data;
    private PushSender push;
    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();

    public MailServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(setting(args, 0, "standin.mailData", "target/mail"));
        int receivePort = Integer.parseInt(setting(args, 1, "standin.mailPort", "20110"));
        int sendPort = Integer.parseInt(setting(args, 2, "standin.smtpPort", "20025"));
        MailServer server = start(data, receivePort, sendPort);
        for (String address : server.accounts().keySet()) {
            System.out.println(address + ": " + server.newMails(address).size() + " new of "
                    + mails(server.box(address)).size() + " mails");
        }
        System.out.println("mail stand-in on 127.0.0.1, receive port " + receivePort + ", send port " + sendPort
                + ", data " + data.getAbsolutePath());
    }

    private static String setting(String[] args, int i, String property, String fallback) {
        return args.length > i ? args[i] : System.getProperty(property, fallback);
    }

    /** Opens both ports; the accepting threads run until close(). */
    public static MailServer start(File data, int receivePort, int sendPort) throws IOException {
        MailServer server = new MailServer(data);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server.listen(new ServerSocket(receivePort, 50, local), false);
        server.listen(new ServerSocket(sendPort, 50, local), true);
        (server.push = new PushSender(data, receivePort, sendPort)).watchRegistrations();
        return server;
    }

    public void close() throws IOException {
        push.close();
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    private void listen(final ServerSocket socket, final boolean send) {
        sockets.add(socket);
        new Thread("mail stand-in " + socket.getLocalPort()) {
            public void run() {
                try {
                    while (true) {
                        final Socket client = socket.accept();
                        Thread session = new Thread() {
                            public void run() {
                                serve(client, send);
                            }
                        };
                        session.setDaemon(true);
                        session.start();
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
    }

    private void serve(Socket socket, boolean send) {
        try {
            Session s = new Session(socket);
            if (send) {
                send(s);
            } else {
                receive(s);
            }
        } catch (Exception e) {
            System.out.println(socket.getLocalPort() + " " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- receive port ----

    private void receive(Session s) throws IOException {
        s.send("+OK " + CAPABILITY_NAME + " mail stand-in ready");
        String user = null;
        String account = null;
        int maxSize = 0;
        List<String> list = new ArrayList<String>();
        List<String> changes = new ArrayList<String>();
        for (String line; (line = s.read()) != null; ) {
            String[] w = line.trim().split(" +");
            String cmd = w[0].toUpperCase();
            File box = account == null ? null : box(account);
            if (cmd.equals("QUIT")) {
                s.send("+OK bye");
                return;
            } else if (cmd.equals("USER")) {
                user = w.length > 1 && accounts().containsKey(w[1].toLowerCase()) ? w[1].toLowerCase() : null;
                s.send(user == null ? "-ERR no such account" : "+OK " + CAPABILITY_NAME + "-V1.0 CAPABILITY(DEL,READ)");
            } else if (cmd.equals("PASS")) {
                account = user != null && line.length() > 5 && line.substring(5).equals(accounts().get(user)) ? user : null;
                s.send(account == null ? "-ERR wrong address or password" : "+OK logged in");
            } else if (cmd.equals("SET") || cmd.equals("PROF")) {
                if (w.length > 2 && w[1].equalsIgnoreCase("MAXSIZE")) {
                    maxSize = Integer.parseInt(w[2]);
                }
                push.setPush(account, w);
                s.send("+OK");
            } else if (account == null) {
                s.send("-ERR log in first");
            } else if (cmd.equals("STAT")) {
                list = newMails(account);
                long octets = 0;
                for (String uid : list) {
                    octets += mails(box).get(uid).length();
                }
                s.send("+OK " + list.size() + " " + octets);
            } else if (cmd.equals("UIDL") || cmd.equals("XUIDL")) {
                List<String> uids = cmd.equals("UIDL") ? list : changes;
                int i = w.length > 1 ? Integer.parseInt(w[1]) : 0;
                String flags = "";
                if (i >= 1 && i <= uids.size() && cmd.equals("XUIDL")) {
                    Set<String> words = state(box).get(uids.get(i - 1));
                    flags = " " + (words.contains("deleted") ? "D" : "") + (words.contains("seen") ? "S" : "");
                    flags = flags.equals(" ") ? " -" : flags;
                }
                s.send(i < 1 || i > uids.size() ? "-ERR no such message" : "+OK " + i + " " + uids.get(i - 1) + flags);
            } else if ((cmd.equals("ERET") || cmd.equals("DISC") || cmd.equals("STORE"))
                    && (w.length < 2 || !mails(box).containsKey(w[1]))) {
                s.send("-ERR no such message");
            } else if (cmd.equals("ERET")) {
                eret(s, w, mails(box).get(w[1]), maxSize);
            } else if (cmd.equals("DISC")) {
                mark(box, w[1], "delivered", null);
                s.send("+OK");
            } else if (cmd.equals("STORE")) {
                String flag = w.length > 2 ? w[2].toUpperCase() : "";
                boolean on = flag.startsWith("+");
                String word = flag.endsWith("S") ? "seen" : flag.endsWith("D") ? "deleted" : null;
                if (flag.length() == 0) {
                    mark(box, w[1], null, "changed");
                } else if (word != null) {
                    mark(box, w[1], on ? word : null, on ? null : word);
                }
                s.send(flag.length() == 0 || word != null ? "+OK" : "-ERR unknown flag");
            } else if (cmd.equals("XSTAT")) {
                changes = new ArrayList<String>();
                for (Map.Entry<String, Set<String>> e : state(box).entrySet()) {
                    if (e.getValue().contains("changed") && mails(box).containsKey(e.getKey())) {
                        changes.add(e.getKey());
                    }
                }
                s.send("+OK " + changes.size());
            } else if (cmd.equals("XGET")) {
                List<String> rules = lines(new File(box, "filters.txt"));
                s.send("+OK " + rules.size(), rules);
            } else if (cmd.equals("XSET")) {
                s.send("+OK");
                List<String> rules = s.readToDot();
                synchronized (LOCK) {
                    write(new File(box, "filters.txt"), rules);
                }
                s.send("+OK " + rules.size() + " rules");
            } else {
                s.send("-ERR unknown command");
            }
        }
    }

    /** "ERET uid 0 txt 0 max": the message; "ERET uid cid kind": attachment cid, or its listing for "+" kinds. */
    private void eret(Session s, String[] w, File file, int maxSize) throws IOException {
        Mime mail = Mime.parse(lines(file));
        if (w.length > 2 && w[2].equals("0")) {
            s.send("+OK", mail.toClient(w.length > 5 ? Integer.parseInt(w[5]) : 0));
            return;
        }
        String kind = w.length > 3 ? w[3].toLowerCase() : "original";
        String[] cid = w.length > 2 ? w[2].split("\\.") : new String[] {""};
        List<Mime> attachments = mail.attachments(new ArrayList<Mime>());
        int n = cid[0].matches("[0-9]+") ? Integer.parseInt(cid[0]) : 0;
        if (n < 1 || n > attachments.size()) {
            s.send("-ERR no such attachment");
            return;
        }
        Mime part = attachments.get(n - 1);
        byte[] content = cid.length > 1 ? Mime.zipFile(part.data(), Integer.parseInt(cid[1])) : part.data();
        List<String> listing = kind.equals("+zip") && cid.length == 1 ? Mime.zipListing(content, cid[0]) : null;
        if (listing != null) {
            s.send("+OK", listing);
            return;
        }
        if (kind.equals("txt") && cid.length == 1) {
            content = part.type().startsWith("text/") ? part.text() : null;
        } else if (kind.equals("jpg") || kind.equals("-jpg") || kind.equals("-png")) {
            content = content == null ? null : Mime.image(content, kind.substring(kind.length() - 3),
                    kind.startsWith("-") ? maxSize : 0);
        }
        if (content == null || kind.startsWith("+")) {
            s.send("-ERR cannot make " + kind + " of attachment " + w[2]);
        } else {
            s.send("+OK " + content.length, Mime.lines(content, new ArrayList<String>()));
        }
    }

    // ---- send port ----

    private void send(Session s) throws IOException {
        s.send("220 127.0.0.1 " + CAPABILITY_NAME + " mail stand-in ready");
        String account = null;
        String from = null;
        Set<String> recipients = new LinkedHashSet<String>();
        for (String line; (line = s.read()) != null; ) {
            String cmd = line.toUpperCase();
            if (cmd.startsWith("EHLO")) {
                s.send("250-127.0.0.1");
                s.send("250 AUTH LOGIN");
            } else if (cmd.equals("AUTH LOGIN")) {
                s.send("334 VXNlcm5hbWU6");
                String user = s.read();
                s.quiet = true;
                s.send("334 UGFzc3dvcmQ6");
                String password = s.read();
                s.quiet = false;
                if (user == null || password == null) {
                    return;
                }
                user = decode(user).toLowerCase();
                account = decode(password).equals(accounts().get(user)) ? user : null;
                s.send(account == null ? "535 wrong address or password" : "235 logged in");
            } else if (cmd.startsWith("MAIL FROM:")) {
                from = account == null ? null : line.substring(10).trim();
                recipients.clear();
                s.send(account == null ? "530 log in first" : "250 ok");
            } else if (cmd.startsWith("RCPT TO:")) {
                String to = address(line.substring(8));
                boolean local = accounts().containsKey(to);
                if (local) {
                    recipients.add(to);
                }
                s.send(local ? "250 ok" : "550 no account " + to + " here");
            } else if (cmd.equals("DATA") || cmd.startsWith("EFWD ")) {
                File original = cmd.equals("DATA") ? null : mails(box(account)).get(line.substring(5).trim());
                if (from == null || recipients.isEmpty()) {
                    s.send("554 no sender or recipient");
                } else if (cmd.startsWith("EFWD") && original == null) {
                    s.send("550 no mail " + line.substring(5).trim() + " here");
                } else {
                    s.send("354 end with .");
                    List<String> mail = s.readToDot();
                    deliver(recipients, original == null ? mail : Mime.forward(mail, lines(original)));
                    s.send("250 delivered to " + recipients.size());
                    from = null;
                    recipients.clear();
                }
            } else if (cmd.equals("QUIT")) {
                s.send("221 bye");
                return;
            } else if (cmd.equals("RSET") || cmd.equals("NOOP")) {
                s.send("250 ok");
            } else {
                s.send("500 unknown command");
            }
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    /** "<a@b>", "a@b" or an encoded word "=?utf-8?B?...?=" holding one of them. */
    private static String address(String text) {
        text = text.trim();
        if (text.startsWith("=?") && text.toUpperCase().contains("?B?") && text.endsWith("?=")) {
            text = decode(text.substring(text.toUpperCase().indexOf("?B?") + 3, text.length() - 2)).trim();
        }
        int open = text.indexOf('<');
        int close = text.indexOf('>', open + 1);
        return (open >= 0 && close > open ? text.substring(open + 1, close) : text).trim().toLowerCase();
    }

    /** Writes the mail, its Bcc header left out, as a new file into each recipient's mailbox. */
    private void deliver(Set<String> recipients, List<String> mail) throws IOException {
        List<String> out = new ArrayList<String>();
        boolean bcc = false;
        boolean inHead = true;
        for (String line : mail) {
            inHead = inHead && line.length() > 0;
            if (inHead && !line.startsWith(" ") && !line.startsWith("\t")) {
                bcc = line.toLowerCase().startsWith("bcc:");
            }
            if (!inHead || !bcc) {
                out.add(line);
            }
        }
        synchronized (LOCK) {
            String name = "m" + System.currentTimeMillis() + "-" + (++delivered) + ".eml";
            for (String to : recipients) {
                box(to).mkdirs();
                write(new File(box(to), name), out);
                System.out.println("delivered " + name + " to " + to);
                if (!Filters.filtered(box(to), new File(box(to), name))) {
                    push.newMail(to);
                }
            }
        }
    }

    // ---- accounts, mailboxes, state ----

    /** Address (lower case) to password, read afresh from accounts.txt. */
    Map<String, String> accounts() throws IOException {
        Map<String, String> accounts = new TreeMap<String, String>();
        for (String line : lines(new File(data, "accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2 && !fields[0].startsWith("#")) {
                accounts.put(fields[0].toLowerCase(), fields[1]);
            }
        }
        return accounts;
    }

    File box(String address) {
        return new File(data, address);
    }

    /** The mails of a mailbox by uid, in file name order. */
    static Map<String, File> mails(File box) {
        Map<String, File> mails = new TreeMap<String, File>();
        File[] files = box.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".eml")) {
                mails.put(name.substring(0, name.length() - 4).replaceAll("[^A-Za-z0-9._-]", "_"), files[i]);
            }
        }
        return mails;
    }

    /** Uids of the mails not yet delivered (nor deleted, nor filtered out), the ones STAT and UIDL count. */
    List<String> newMails(String address) throws IOException {
        List<String> uids = new ArrayList<String>();
        synchronized (LOCK) {
            Map<String, Set<String>> state = state(box(address));
            for (String uid : mails(box(address)).keySet()) {
                Set<String> words = state.get(uid);
                if ((words == null || !words.contains("delivered") && !words.contains("deleted"))
                        && !Filters.filtered(box(address), mails(box(address)).get(uid))) {
                    uids.add(uid);
                }
            }
        }
        return uids;
    }

    private static Map<String, Set<String>> state(File box) throws IOException {
        Map<String, Set<String>> state = new TreeMap<String, Set<String>>();
        for (String line : lines(new File(box, "state.txt"))) {
            List<String> words = Arrays.asList(line.trim().split("\\s+"));
            if (words.get(0).length() > 0) {
                state.put(words.get(0), new TreeSet<String>(words.subList(1, words.size())));
            }
        }
        return state;
    }

    /** Adds and removes a word of one mail's line in state.txt. */
    private static void mark(File box, String uid, String add, String remove) throws IOException {
        synchronized (LOCK) {
            Map<String, Set<String>> state = state(box);
            Set<String> words = state.containsKey(uid) ? state.get(uid) : new TreeSet<String>();
            if (add != null) {
                words.add(add);
            }
            if (remove != null) {
                words.remove(remove);
            }
            state.put(uid, words);
            List<String> out = new ArrayList<String>();
            for (Map.Entry<String, Set<String>> e : state.entrySet()) {
                out.add(e.getKey() + (e.getValue().isEmpty() ? "" : " " + String.join(" ", e.getValue())));
            }
            write(new File(box, "state.txt"), out);
        }
    }

    static List<String> lines(File file) throws IOException {
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r?\n", -1)));
        if (lines.get(lines.size() - 1).length() == 0) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    private static void write(File file, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** One connection: lines in (CR LF or LF), lines out always ending in CR LF. */
    private static final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final int port;
        boolean quiet;

        Session(Socket socket) throws IOException {
            in = socket.getInputStream();
            out = new BufferedOutputStream(socket.getOutputStream());
            port = socket.getLocalPort();
        }

        String read() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.write(c);
            }
            if (c == -1 && line.size() == 0) {
                return null;
            }
            String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            text = text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            if (!quiet) {
                System.out.println(port + " C: " + (text.toUpperCase().startsWith("PASS ") ? "PASS ***" : text));
            }
            return text;
        }

        /** Lines up to the "." line, which is left out. */
        List<String> readToDot() throws IOException {
            List<String> lines = new ArrayList<String>();
            quiet = true;
            for (String line; (line = read()) != null && !line.equals("."); ) {
                lines.add(line);
            }
            quiet = false;
            System.out.println(port + " C: (" + lines.size() + " lines and .)");
            return lines;
        }

        void send(String reply) throws IOException {
            put(reply);
            out.flush();
            System.out.println(port + " S: " + reply);
        }

        /** A reply line, the lines and a "." line; a bare "+OK" gets the size of the lines. */
        void send(String reply, List<String> lines) throws IOException {
            int size = 0;
            for (String line : lines) {
                size += line.length() + 2;
            }
            reply = reply.equals("+OK") ? "+OK " + size + " octets" : reply;
            put(reply);
            for (String line : lines) {
                put(line);
            }
            put(".");
            out.flush();
            System.out.println(port + " S: " + reply + " (" + lines.size() + " lines and .)");
        }

        private void put(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
