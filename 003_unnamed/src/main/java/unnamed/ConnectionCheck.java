package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a service short message (the registration query, the service check) to a number, on an
 * SMS port when one is given. Made with the settings' connection config (the push port's
 * address), it is the push listener until close(): each binary message that arrives goes to
 * WapPushHandler, one at a time, and a settings push answers the registration that connect()
 * waits for.
 */
public final class ConnectionCheck implements Runnable {
    public static final byte STATUS_OK = 1, SUCCESS = 1, STATUS_DONE = 2, STATUS_ERROR = 3, kindB = 4, kindC = 5, kindD = 6;
    private Object config;
    private String number, text;
    private int port;
    private MessageConnection listener;

    public ConnectionCheck(Object config) {
        this.config = config;
        new Thread(this).start();
    }

    public final void run() {
        try {
            listener = (MessageConnection) Connector.open((String) config);
            while (config != null) {
                Message msg = listener.receive();
                if (!(msg instanceof BinaryMessage)) continue;
                Config.senderAddress = msg.getAddress();
                PushStatus.state = 4;
                WapPushHandler handler = new WapPushHandler(new ByteArrayInputStream(((BinaryMessage) msg).getPayloadData()));
                try {
                    handler.run();
                } catch (RuntimeException e) {
                    Log.log("push from " + msg.getAddress() + " not handled: " + e, (byte) 2);
                }
                synchronized (LockObjects.connectLock) {
                    if (handler.isSettingMessage() && MailSettings.defaultLevel == 2) MailSettings.defaultLevel = 3;
                }
            }
        } catch (Exception e) {
            Log.log("push listener " + config + " ended: " + e, (byte) 5);
        }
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
        try {
            if (listener != null) listener.close();
        } catch (Exception e) {
        }
    }
}
