package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a service short message (the registration query, the service check) to a number, on an
 * SMS port when one is given. Made with the settings' connection config, it only keeps that
 * config until close().
 */
public final class ConnectionCheck {
    public static final byte STATUS_OK = 1, SUCCESS = 1, STATUS_DONE = 2, STATUS_ERROR = 3, kindB = 4, kindC = 5, kindD = 6;
    private Object config;
    private String number, text;
    private int port;

    public ConnectionCheck(Object config) {
        this.config = config;
    }

    public ConnectionCheck(String number, int port, String text) {
        this.number = number;
        this.port = port;
        this.text = text;
    }

    /** Sends the message: SUCCESS when it went out, STATUS_ERROR otherwise. */
    public final byte check() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number + (port > 0 ? ":" + port : ""));
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            return SUCCESS;
        } catch (Exception e) {
            Log.log("SMS to " + number + " failed: " + e, (byte) 2);
            return STATUS_ERROR;
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
    }

    public final byte getResult() {
        return check();
    }

    public final void close() {
        config = null;
    }
}
