/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members the
 * project calls. Connector.open("sms://...") returns standin.SmsConnection (see README).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;
}
