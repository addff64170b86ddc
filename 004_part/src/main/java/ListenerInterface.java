/**
 * Callback for SMS send results: the sender passes itself, one of these event-type constants, and
 * a value SessionSMS leaves null.
 */
public interface ListenerInterface {
    
    public static String SMS_SEND_FAIL          = "HomeMonitorListenerInterface.SMS_SEND_FAIL";
    public static String SMS_SEND_SUCCESS       = "HomeMonitorListenerInterface.SMS_SEND_SUCCESS";
    public static String SMS_INVALID_FORMAT     = "HomeMonitorListenerInterface.SMS_INVALID_FORMAT";
    
    public void handleEvent(SessionSMS obj, String eventtype, String eventvalue);
}
