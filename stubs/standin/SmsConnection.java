/*
 * Stand-in for a phone's SMS radio behind JSR-120's MessageConnection (see README). send() does
 * not transmit: it prints the destination and the text to the run's output and appends them, as
 * one line "number<TAB>text", to the file named by the system property standin.smsOutbox (if set).
 * Like a real send it fails when the address holds no phone number, such as "sms://null".
 */
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    private final String address;

    public SmsConnection(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        return new Text();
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

    public void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
