/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members the
 * project calls (see README).
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();
}
