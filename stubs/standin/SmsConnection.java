/*
 * Stand-in for a phone's SMS radio behind JSR-120's MessageConnection (see README). send() does
 * not transmit: it prints the destination and the text to the run's output and appends them, as
 * one line "number<TAB>text", to the file named by the system property standin.smsOutbox (if set).
 * Like a real send it fails when the address holds no phone number, such as "sms://null".
 * A server connection ("sms://:port") receives: receive() waits for a file named
 * "<sender>_<port>_<anything>.txt" (a text message, UTF-8) or ".bin" (a binary message, the
 * file's bytes) in the folder named by the system property standin.smsInbox, takes the oldest
 * for its port and deletes it; until close() it waits, and with no folder set nothing arrives.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    private final String address;
    private final String inbox = System.getProperty("standin.smsInbox");
    private volatile boolean closed;

    public SmsConnection(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        return new Text(address, null);
    }

    public void send(Message msg) throws IOException {
        String number = address.substring("sms://".length());
        int port = number.indexOf(':');
        if (port >= 0) {
            number = number.substring(0, port);
        }
        if (!number.matches("\\+?[0-9]+")) {
            throw new IOException("no phone number in address " + address);
        }
        String text = ((Text) msg).payload;
        System.out.println("SMS to " + number + ": " + text);
        String outbox = System.getProperty("standin.smsOutbox");
        if (outbox != null) {
            OutputStream out = new FileOutputStream(outbox, true);
            try {
                out.write((number + "\t" + text + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public Message receive() throws IOException {
        String port = address.substring(address.lastIndexOf(':') + 1);
        while (!closed) {
            File[] files = inbox == null ? null : new File(inbox).listFiles();
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File a, File b) {
                        int age = Long.compare(a.lastModified(), b.lastModified());
                        return age != 0 ? age : a.getName().compareTo(b.getName());
                    }
                });
                for (File file : files) {
                    String[] name = file.getName().split("_", 3);
                    boolean text = file.getName().endsWith(".txt");
                    if (name.length == 3 && name[1].equals(port) && (text || file.getName().endsWith(".bin"))) {
                        byte[] data = Files.readAllBytes(file.toPath());
                        file.delete();
                        String from = "sms://" + name[0] + ":" + port;
                        System.out.println("SMS from " + name[0] + " to port " + port + ": " + data.length + " bytes");
                        return text ? new Text(from, new String(data, "UTF-8")) : new Binary(from, data);
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new InterruptedIOException("connection " + address + " closed");
    }

    public void close() {
        closed = true;
    }

    private static class Sms implements Message {
        final String from;

        Sms(String from) {
            this.from = from;
        }

        public String getAddress() {
            return from;
        }
    }

    private static final class Text extends Sms implements TextMessage {
        String payload;

        Text(String from, String payload) {
            super(from);
            this.payload = payload;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }

    private static final class Binary extends Sms implements BinaryMessage {
        final byte[] data;

        Binary(String from, byte[] data) {
            super(from);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }
    }
}
