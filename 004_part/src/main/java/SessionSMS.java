import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS on a background thread that starts as soon as the object is built.
 */
public class SessionSMS implements Runnable {

    private ListenerInterface listener = null;
    /**
     * The event of a send that ended, kept for a listener that registers after it.
     */
    private String result = null;
    /**
     * Static, so it holds only the thread of the most recently created session.
     */
    private static Thread t = null;
    private String phoneNumber = "";
    private String msgText = "";

    public SessionSMS(String phoneNumber, String msgText) {
        try {

            this.phoneNumber = phoneNumber;
            this.msgText = msgText;

            // Sending begins here, inside the constructor, before the caller has a chance to
            // register a listener; a result that comes first is kept for it.
            t = new Thread(this);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null listener is rejected with an exception, and any previous listener is kept. A listener
     * that registers after the send ended hears its result at once.
     */
    public synchronized void addListenerInterface(ListenerInterface l) throws Exception {
        if (null != l) {
            listener = l;
            if (result != null) {
                l.handleEvent(this, result, null);
            }
        } else {
            throw new Exception("Invalid listener. Not possible to add.\n");
        }
    }

    /**
     * The listener is notified exactly once, success or failure, from the sending thread and
     * before the connection closes, or by addListenerInterface if it registers later. On failure
     * the exception is still rethrown after the finally block.
     */
    private void sendSMS(String phoneNumber, String msgText) throws Exception {

        MessageConnection smsconn = null;        
        boolean success = false;
        String destination = "sms://" + phoneNumber;

        try {
            smsconn = (MessageConnection) Connector.open(destination);
            TextMessage txtmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmessage.setPayloadText(msgText);
            smsconn.send(txtmessage);
            // Set only after send() returns, so any earlier exception is reported as
            // SMS_SEND_FAIL.
            success = true;

        } catch (Exception e) {
            System.out.println("sendSMS: error e: " + e);
            throw new Exception("open Connection failed at SessionConnector.sendSMS()\n" + e);
        }
        
        finally
        {
            synchronized (this) {
                result = success ? ListenerInterface.SMS_SEND_SUCCESS : ListenerInterface.SMS_SEND_FAIL;
                if (null != listener) {
                    listener.handleEvent(this, result, null);
                }
            }
            if (smsconn != null) {
                try {
                    smsconn.close();
                } catch (Exception e) {
                    System.out.println("close connection error: " + e);
                }
            }
        }
    }

    //Metodo Run sera executado pela Thread de envio de SMS
    public void run() {
        System.out.println("SessionConnector: run invoked\n");
        try {
            // run() catches the rethrown failure so the thread ends quietly. The listener has
            // already been told.
            sendSMS(phoneNumber, msgText);
        } catch (Exception e) {
            System.out.println("Error sending SMS:" + e);
        }
    }
}
