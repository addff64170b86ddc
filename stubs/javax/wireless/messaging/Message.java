/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members the
 * project calls. The messages are sent and received by standin.SmsConnection (see README).
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();
}
