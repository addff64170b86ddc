/*
 * Runs a line-based mail session over one MIDP StreamConnection. connect opens the socket and
 * checks the greeting. login (USER and PASS plus extended SET and PROF commands) or authenticate
 * (EHLO and AUTH LOGIN) then sets loggedIn, and the message methods call them first when loggedIn
 * is false. receiveMails drives retrieveMail, parseMime and readContent to fetch and store new
 * mail, sendMail and writeMessage send one, downloadAttachment fetches one part, updateMailStatus
 * and syncMailStatus exchange read and delete marks, and listFilters and uploadFilters move filter
 * rules. Each exchange is a writeLine followed by readLine calls on the shared streams, and
 * cancellation is polled between steps and reported as -500 or -501.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pki.CertificateException;

/**
 * Results are int codes: 0 or a positive count on success, -500 when a screen's stopRequested or a
 * LockObjects stop flag is seen, -501 when LockObjects.stopAccount equals ac.login or "All", -3
 * when there is no output stream, and -66 from writeLine on an IOException or when an SMTP step
 * reads "IO". Other negative codes are specific to the method. One instance serves the single
 * account held in ac, and only receiveMails takes the static lock.
 */
public final class MailClient {
    /**
     * When session is non-null and monitorId is above 0, readLine, readRawLine, readDotTerminated,
     * writeCommand and writeCrLf attach session to monitor and mark monitorId as running before
     * their I/O, then mark it stopped afterwards; writeLine makes no monitor calls. The
     * two-argument constructor leaves monitor null and monitorId 0, so those checks skip the
     * monitor entirely.
     */
    public Object session = null;
    public TimerManager monitor = null;
    public byte monitorId = 0;
    /**
     * Pacing counter shared by every instance. Each readLine and readRawLine call adds one in its
     * finally block, and a call that finds it at readsPerPause or above first sleeps
     * readPauseMillis and resets it to 0. From 0, calls one and two run at once, call three sleeps
     * 200 ms and leaves the counter at 1, call four runs, and call five sleeps again, so after the
     * first two reads every second read waits. readDotTerminated neither checks nor counts it.
     */
    private static byte readCount = 0;
    private static int readPauseMillis = 200;
    private static int readsPerPause = 2;
    /**
     * Appears upper-cased in the PROF command (giving "PROF UTF-8"), inside the encoded words for
     * subjects, attachment file names and the filter captions sent by uploadFilters, and in the
     * Content-Type of the text part that writeMessage writes.
     */
    private String charset = "utf-8";
    /**
     * Set by connect from ac for each new connection: servUrl is the name passed to
     * Connector.open, and port and sslOn are its second and third arguments.
     */
    private String servUrl;
    private int port;
    private boolean sslOn;
    /**
     * connect copies userName from ac.address and password from ac.username. userName goes out
     * with USER and EHLO and, Base64-encoded, after AUTH LOGIN; password goes out with PASS or,
     * Base64-encoded, after the second 334 prompt.
     */
    private String userName;
    private String nickName;
    /**
     * Sender used in MAIL FROM and in the From header, set by connect from ac.address; nickName is
     * rebuilt from ac.email by writeMessage for each message.
     */
    private String fromAddress;
    private String password;
    /**
     * Open connection and its two streams. disconnect2 and forceDisconnect set all three to null,
     * after which writeLine returns -3 and readLine logs and returns "IO".
     */
    private StreamConnection connect = null;
    /**
     * One-line lookahead for readContent's text mode: the first non-empty body line is parked in
     * carriedLine, hasCarriedLine is set, and the recursive call seeds its buffer with that line.
     * The text-mode run clears hasCarriedLine when it finishes, so the next part starts without a
     * parked line.
     */
    private boolean hasCarriedLine = false;
    public String carriedLine = "";
    private InputStream inStream = null;
    private OutputStream outStream = null;
    /**
     * Public and static, so one value applies to every instance, and each constructor sets it back
     * to 54680. readLine and readRawLine cut a line once it reaches this many bytes, and
     * readDotTerminated caps the whole buffered message at it.
     */
    public static int maxBufferSize = 54680;
    /**
     * Filled by readDotTerminated with the raw message bytes, each line with its CRLF restored;
     * readMail turns it into bodyText and sets it to null, so it holds data only between those two
     * calls.
     */
    private byte[] readBuffer;
    /**
     * Text of the buffered message, which nextLine consumes line by line from the front; readMail
     * resets it to "" when done.
     */
    private String bodyText = "";
    /**
     * connected is set only after a good greeting in connect, and loggedIn only after PASS or AUTH
     * LOGIN succeeds. connect, login and authenticate return early when these are set, both
     * disconnect methods clear them, and quit clears loggedIn alone.
     */
    private boolean loggedIn = false;
    private boolean connected = false;
    /**
     * Result slot of fetchUidl: the trimmed UID from the UIDL reply, or null when the reply has no
     * arguments. receiveMails reads it right after each successful fetchUidl and clears it at the
     * end of the run.
     */
    private String uid = null;
    /**
     * Shared by all instances and created by the first constructor to run. receiveMails holds it
     * for a whole download, so two downloads on different instances run one after the other.
     */
    public static Object lock = null;
    /**
     * When 1, login sends "SET DEVICE name-version" once after a successful PASS and then sets it
     * to 0, so later logins on the same instance skip the announcement.
     */
    private byte simulateMode = 0;
    /**
     * Set to 1 by readDotTerminated when a "mail" read was cut short at maxBufferSize, and to 0
     * when a read completes. retrieveMail checks it after saving a message: when it is 1,
     * retrieveMail clears it, sends "disc" for that UID, closes the session and reports 200
     * instead of 1.
     */
    private int enabled = 0;
    /**
     * Static flag that receiveMails sets to true while it works. Its finally block, resetCancel,
     * and the stop paths of login, getMessageCount, fetchUidl and the status methods set it back
     * to false.
     */
    public static boolean escapePressed = false;
    private String transferEncodingHeader = "Content-Transfer-Encoding";
    private String errorReply = "-ERR";
    private String okReply = "+OK";
    /**
     * Recomputed by each sendMail. It is true unless ac.isOption2() holds, the message lacks
     * subjectPrefix or bodyPrefix, and ac.address is in none of To, Cc and Bcc. When it is false,
     * sendMail adds a RCPT TO for the own address (except for kinds 4 and 6), and writeMessage
     * adds an X-PushEmail-Bcc header and appends the own address to Bcc.
     */
    private boolean selfInRecipients = true;
    /**
     * Account whose fields drive the session; its login is the key for the record store, for stop
     * requests in LockObjects.stopAccount and for the current-account checks against MIDApp.
     */
    public MailAccount ac = null;

    /**
     * Sets the static maxBufferSize back to 54680 for every instance and creates the shared lock
     * if no instance has done so yet. Nothing is opened until connect, or a method that calls it,
     * runs; simulateMode 1 makes the first successful login announce the device.
     */
    public MailClient(byte simulateMode, MailAccount ac) {
        this.simulateMode = simulateMode;
        this.ac = ac;
        maxBufferSize = 54680;
        if (lock == null) {
            lock = new Object();
        }
    }

    /**
     * Same as the two-argument form, and also creates a TimerManager for monitor and stores
     * session and monitorId. With a non-null session and a monitorId above 0, this turns on the
     * monitor calls around socket I/O.
     */
    public MailClient(byte simulateMode, MailAccount ac, Object session, byte monitorId) {
        this.simulateMode = simulateMode;
        this.ac = ac;
        maxBufferSize = 54680;
        if (lock == null) {
            lock = new Object();
        }
        if (monitor == null) {
            monitor = new TimerManager();
        }
        this.monitorId = monitorId;
        this.session = session;
    }

    /**
     * Opens the socket and checks the server's greeting, returning 0 at once if already connected.
     * A null ls selects ac.getUrl and requires a "+OK" greeting (the login path); a non-null ls
     * selects ac.getProxyUrl, requires "220" (the authenticate path) and receives progress 21.
     * Codes: 0 on success, -500 when a LockObjects stop flag is found between steps, -6 when the
     * open fails or the greeting is wrong, -12 on a SecurityException, -38, -39 or -40 on
     * certificate errors, -1 on IllegalArgumentException and -13 on any other exception.
     */
    public final int connect(SyncCanvas ls, boolean checkStop, Downloader downloader) {
        System.gc();
        if (connected) {
            return 0;
        }
        try {
            if (connect != null && connected) {
                disconnect2();
            }
            // The same three-flag check recurs between steps, so a stop set by another thread
            // takes effect at the next step. Once the socket is open, each such exit goes through
            // disconnect2, which clears the stream and connection fields.
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                return -500;
            }
            // When ac.account matches the special value tested here, ignoring case, the socket
            // goes to a fixed address and the greeting is reached through the request that the
            // branch further down sends first; otherwise ls chooses between the plain and the
            // proxy URL.
            if (ac.account.equalsIgnoreCase("cmwap")) {
                servUrl = "socket://10.0.0.172:80";
            } else if (ls == null) {
                servUrl = ac.getUrl();
            } else {
                servUrl = ac.getProxyUrl();
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                return -500;
            }
            // userName and fromAddress both start from ac.address. When MailUtils.containsChinese
            // finds Chinese characters, fromAddress is replaced by MailUtils.buildAddressHeader's
            // form of it for MAIL FROM and the From header, while userName keeps the raw address
            // for USER, EHLO and AUTH LOGIN.
            userName = ac.address;
            password = ac.username;
            port = ac.version;
            sslOn = true;
            fromAddress = ac.address;
            fromAddress = MailUtils.containsChinese(fromAddress) ? MailUtils.buildAddressHeader(fromAddress) : fromAddress;
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                return -500;
            }
            // An open failure returns -6 here, before any stream exists, so no disconnect is
            // needed; the URL and the exception text go to the log.
            try {
                connect = (StreamConnection) Connector.open(servUrl, port, sslOn);
            } catch (Exception e) {
                Log.lock();
                Log.log("open url is" + servUrl + "and connector error is" + e, (byte) 2);
                Log.unlock();
                return -6;
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                disconnect2();
                return -500;
            }
            inStream = connect.openInputStream();
            outStream = connect.openOutputStream();
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                disconnect2();
                return -500;
            }
            // setProgress dereferences its canvas, so it is called only when one was given; login
            // passes null.
            if (ls != null) {
                setProgress(ls, 21);
            }
            String line;
            boolean proxySuccess = false;
            // In the special-account branch the greeting arrives through an intermediate hop.
            // writeCommand sends the connect string followed by two CRLFs, and after a 50 ms pause
            // the first reply line must contain "200", or the connection is closed and -6
            // returned. The real greeting is then assembled from raw lines in the loop below.
            if (ac.account.equalsIgnoreCase("cmwap")) {
                String command;
                if (ls == null) {
                    command = ac.getConnectString();
                } else {
                    command = ac.getProxyConnectString();
                }
                if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                    disconnect2();
                    return -500;
                }
                // A failed write of the connect string closes without QUIT and reports -6.
                if (writeCommand(command) < 0) {
                    forceDisconnect();
                    return -6;
                }
                MailUtils.sleep(50L);
                String status;
                if ((status = readLine()).length() > 0 && status.indexOf("200") != -1) {
                    // line starts as "-ERR", so if the loop ends without finding a greeting, the
                    // later "220" or "+OK" check fails and the method returns -6.
                    line = errorReply;
                    String part = readRawLine();
                    String total = "";
                    // readRawLine keeps the CRLF, which lets the loop tell a complete line from a
                    // fragment: a fragment is appended to total, and a part arriving after a
                    // complete line replaces it. For the parts "+OK re" and "ady\r\n", total
                    // becomes "+OK ready\r\n" and the loop stops with proxySuccess set. An empty
                    // part, meaning nothing was read, ends the loop without success.
                    while (part.length() > 0) {
                        if (total.endsWith("\r\n")) {
                            total = part;
                        } else {
                            total = total + part;
                        }
                        // The grouping is (ls != null and "220" found) or "+OK" found, so a "+OK"
                        // line is accepted in both modes, while "220" counts only when a canvas
                        // was given.
                        if (total.endsWith("\r\n")
                                && (ls != null && total.indexOf("220") != -1 || total.indexOf(okReply) != -1)) {
                            proxySuccess = true;
                            break;
                        }
                        part = readRawLine();
                    }
                } else {
                    disconnect2();
                    return -6;
                }
            } else {
                line = readLine();
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                disconnect2();
                return -500;
            }

            // With a canvas this is the SMTP side, and it needs a "220" greeting unless the
            // special branch already matched; a failure goes through forceDisconnect, so no QUIT
            // is sent to a server that has not greeted.
            if (ls != null) {
                if (!proxySuccess && !MailUtils.startsWithIgnoreCase(line, "220")) {
                    forceDisconnect();
                    return -6;
                }
                connected = true;
                // checkStop together with a downloader whose stopRequested is set closes the fresh
                // connection and returns -500, so a cancel made while the greeting was awaited is
                // honoured.
                if (checkStop && downloader != null && downloader.stopRequested) {
                    disconnect2();
                    return -500;
                }
                return 0;
            }
            // The login side requires the greeting to start with "+OK", ignoring case, unless the
            // special branch already matched.
            if (!proxySuccess && !MailUtils.startsWithIgnoreCase(line, okReply)) {
                forceDisconnect();
                return -6;
            }
            connected = true;
            if (checkStop && downloader != null && downloader.stopRequested) {
                disconnect2();
                return -500;
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopConnect) {
                disconnect2();
                return -500;
            }
            return 0;
        } catch (SecurityException e) {
            // The platform refused the network or protocol permission needed to open the
            // connection.
            Log.lock();
            Log.log(AppConstants.errorMessages[12], (byte) 2);
            Log.unlock();
            return -12;
        } catch (CertificateException e) {
            // CertificateException is a subclass of IOException, so this clause has to come before
            // the IOException one. Reasons 3 and 12 map to -38, reason 6 to -40 and any other
            // reason to -39, each logged with the errorMessages entry of the same number.
            if (e.getReason() == 3 || e.getReason() == 12) {
                Log.lock();
                Log.log(AppConstants.errorMessages[38], (byte) 2);
                Log.unlock();
                return -38;
            } else if (e.getReason() == 6) {
                Log.lock();
                Log.log(AppConstants.errorMessages[40], (byte) 2);
                Log.unlock();
                return -40;
            } else {
                Log.lock();
                Log.log(AppConstants.errorMessages[39], (byte) 2);
                Log.unlock();
                return -39;
            }
        } catch (IOException e) {
            // Any other I/O failure, including one while opening the streams, closes whatever was
            // opened and returns -6.
            forceDisconnect();
            Log.lock();
            Log.log(AppConstants.errorMessages[6], (byte) 2);
            Log.unlock();
            return -6;
        } catch (IllegalArgumentException e) {
            Log.lock();
            Log.log(AppConstants.errorMessages[1], (byte) 2);
            Log.unlock();
            return -1;
        } catch (Exception e) {
            Log.lock();
            Log.log(AppConstants.errorMessages[13], (byte) 2);
            Log.unlock();
            return -13;
        }
    }

    /**
     * Sends QUIT, then closes the streams and the connection whether or not QUIT could be
     * written. Always clears the login and connection state and returns 0.
     */
    public final int disconnect2() {
        System.gc();
        // quit writes QUIT and, if that write succeeded, waits for one reply line, so the close
        // can wait on a server that does not answer. Each stream is then closed in its own try, so
        // one failure does not stop the rest.
        quit();
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconnect()方法中，关闭输入流错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconnect()方法中，关闭输出流错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        try {
            if (connect != null) {
                connect.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconnect()方法中，关闭网络数据连接错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        // Nulling the fields is what later calls test: writeLine returns -3 and readLine returns
        // "IO" once the streams are gone.
        inStream = null;
        outStream = null;
        connect = null;
        loggedIn = false;
        connected = false;
        System.gc();
        return 0;
    }

    /**
     * Same teardown as disconnect2 but without sending QUIT or reading a reply, so it cannot wait
     * on the server. It is used after a cancel or failure in the middle of an exchange, for
     * example once sendMail has entered the DATA or EFWD phase, where a QUIT line would be read as
     * message text, and by receiveMails when its result is -3. Returns 0.
     */
    public final int forceDisconnect() {
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconn()方法中，关闭输入流错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconn()方法中，关闭输出流错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        try {
            if (connect != null) {
                connect.close();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("disconn()方法中，关闭网络数据连接错误，信息:" + e, (byte) 2);
            Log.unlock();
        }
        inStream = null;
        outStream = null;
        connect = null;
        loggedIn = false;
        connected = false;
        System.gc();
        return 0;
    }

    /**
     * Logs in with USER and PASS, connecting first if needed, and returns 0 at once when already
     * logged in. Between steps it checks the stopRequested of loading and loadingMails (-500),
     * LockObjects.stopAccount against ac.login or "All" (-501), and the filter and account-switch
     * flags (-500); a SyncSource stop also clears escapePressed. isActive only controls the status
     * texts. Failures give a write code, -25 when USER is refused, or -4 after disconnect2 when
     * PASS fails or loggedIn is still false at the end. Exceptions inside are swallowed, and
     * loggedIn decides the outcome.
     */
    public final int login(SyncSource loading, MailFolder mailBox, Downloader loadingMails, boolean isActive) {
        System.gc();
        try {
            if (!connected) {
                if (isActive) {
                    if (loading != null) {
                        loading.statusText = AppConstants.statusLogin;
                        ((Canvas) loading).repaint();
                        ((Canvas) loading).serviceRepaints();
                    }
                    if (loadingMails != null) {
                        loadingMails.title = AppConstants.statusLogin;
                        ((Canvas) loadingMails).repaint();
                        ((Canvas) loadingMails).serviceRepaints();
                    }
                }
                if (loading != null && loading.stopRequested) {
                    escapePressed = false;
                    return -500;
                }
                if (loadingMails != null && loadingMails.stopRequested) {
                    return -500;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    escapePressed = false;
                    return -501;
                }
                if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
                    return -500;
                }
                // A null canvas makes connect use ac.getUrl and expect a "+OK" greeting. Its
                // result is checked only after the stop checks, so a cancel takes priority over a
                // connect error code.
                int ret = connect(null, loadingMails != null, null);
                if (loading != null && loading.stopRequested) {
                    escapePressed = false;
                    return -500;
                }
                if (loadingMails != null && loadingMails.stopRequested) {
                    return -500;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    escapePressed = false;
                    return -501;
                }
                if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
                    return -500;
                }
                if (ret < 0) {
                    return ret;
                }
            }
            if (loggedIn) {
                return 0;
            }
            if (isActive) {
                if (loading != null) {
                    loading.statusText = AppConstants.statusUser;
                    ((Canvas) loading).repaint();
                    ((Canvas) loading).serviceRepaints();
                }
                if (loadingMails != null) {
                    loadingMails.title = AppConstants.statusUser;
                    ((Canvas) loadingMails).repaint();
                    ((Canvas) loadingMails).serviceRepaints();
                }
            }
            if (loading != null && loading.stopRequested) {
                escapePressed = false;
                return -500;
            }
            if (loadingMails != null && loadingMails.stopRequested) {
                return -500;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                escapePressed = false;
                return -501;
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
                return -500;
            }
            // A "-ERR" reply to USER returns -25 with the connection left open. A reply that is
            // neither "-ERR" nor "+OK" skips PASS, and the method then ends with disconnect2 and
            // -4.
            String command = "USER " + userName;
            int code;
            if ((code = writeLine(command)) < 0) {
                return code;
            }
            String line = readLine();
            if (loadingMails != null && loadingMails.stopRequested) {
                return -500;
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
                return -500;
            }
            if (MailUtils.startsWithIgnoreCase(line, errorReply)) {
                Log.lock();
                Log.log(command + ",返回错误信息：" + line, (byte) 2);
                Log.unlock();
                return -25;
            }
            // The USER reply carries server capabilities. The text between the first space and the
            // first "-" is compared with AppConstants.capabilityName to set extendedSupported; for
            // "+OK NAME-V1.2", "NAME" is compared. A reply without "-" makes substring throw, the
            // catch skips the whole block, and extendedSupported keeps its previous value.
            if (MailUtils.startsWithIgnoreCase(line, okReply)) {
                try {
                    int index = line.indexOf(" ");
                    if (line.substring(index + 1, line.indexOf("-")).equals(AppConstants.capabilityName)) {
                        AppConstants.extendedSupported = true;
                    } else {
                        AppConstants.extendedSupported = false;
                    }
                    int versionIndex = line.indexOf("-V");
                    int dotIndex = line.indexOf(".");
                    int endIndex = line.indexOf(" ", index + 1);
                    if (endIndex == -1) {
                        endIndex = line.length();
                    }
                    // a malformed version part throws here and skips the capability update
                    line.substring(versionIndex + 2, dotIndex);
                    line.substring(dotIndex, endIndex);
                    byte status = 0;
                    // When CAPABILITY appears, the parenthesised list in the second getArguments
                    // value goes to parseFlags: "(READ,DEL)" gives 3, and an empty or missing list
                    // gives 0. The status is stored on ac, on MIDApp.currentAccount when it equals
                    // ac, and in the record "acc" + ac.login; any failure here is swallowed and
                    // login goes on.
                    if (line.indexOf("CAPABILITY") != -1) {
                        String caps = MailUtils.getArguments(line)[1];
                        int openIndex = caps.indexOf("(");
                        int closeIndex = caps.indexOf(")");
                        if (openIndex != -1 && closeIndex != -1) {
                            String flagsStr = caps.substring(openIndex + 1, closeIndex);
                            if (flagsStr != null && flagsStr.trim().length() > 0) {
                                status = parseFlags(flagsStr);
                            }
                        }
                    }
                    ac.setStatus(status);
                    if (MIDApp.currentAccount != null &&
                            MIDApp.currentAccount.equals(ac)) {
                        MIDApp.currentAccount.setStatus(status);
                    }
                    MailRecordStore rms = new MailRecordStore();
                    rms.updateRecord("acc" + ac.login, ac, 1);
                } catch (Exception e) {
                }
                // The extended SET commands are sent only when a screen was given and the server
                // matched capabilityName. Their replies are read and discarded, so that each
                // following command reads its own reply.
                if ((loading != null || loadingMails != null) && AppConstants.extendedSupported) {
                    if (loading != null && loading.stopRequested) {
                        escapePressed = false;
                        return -500;
                    }
                    if (loadingMails != null && loadingMails.stopRequested) {
                        return -500;
                    }
                    if (LockObjects.stopAccount.equals(ac.login) ||
                            LockObjects.stopAccount.equals("All")) {
                        escapePressed = false;
                        return -501;
                    }
                    try {
                        if (mailBox != null) {
                            // SET MAXSIZE is sent only when ac.getLevel() is 8 or mailBox.password
                            // starts with "-". The size is ac.bufferSize KiB given in bytes, so
                            // bufferSize 50 gives "SET MAXSIZE 51200". A null mailBox, as passed
                            // by receiveMails, skips it.
                            int maxSize = 0;
                            if (ac.getLevel() == 8) {
                                maxSize = ac.bufferSize * 1024;
                            } else if (mailBox.password.startsWith("-")) {
                                maxSize = ac.bufferSize * 1024;
                            }
                            if (loadingMails != null && loadingMails.stopRequested) {
                                return -500;
                            }
                            if (maxSize != 0) {
                                if ((code = writeLine("SET MAXSIZE " + maxSize)) < 0) {
                                    return code;
                                }
                                readLine();
                            }
                            if (loadingMails != null && loadingMails.stopRequested) {
                                return -500;
                            }
                        }
                        if ((code = writeLine("SET COLOR 4")) < 0) {
                            return code;
                        }
                        readLine();
                        if (loading != null && loading.stopRequested) {
                            escapePressed = false;
                            return -500;
                        }
                        if (loadingMails != null && loadingMails.stopRequested) {
                            return -500;
                        }
                        if (LockObjects.stopAccount.equals(ac.login) ||
                                LockObjects.stopAccount.equals("All")) {
                            escapePressed = false;
                            return -501;
                        }
                        if ((code = writeLine("SET filter new")) < 0) {
                            return code;
                        }
                        readLine();
                        if (loading != null && loading.stopRequested) {
                            escapePressed = false;
                            return -500;
                        }
                        if (loadingMails != null && loadingMails.stopRequested) {
                            return -500;
                        }
                        if (LockObjects.stopAccount.equals(ac.login) ||
                                LockObjects.stopAccount.equals("All")) {
                            escapePressed = false;
                            return -501;
                        }
                    } catch (Exception e) {
                    }
                }
                // passSent is raised before the write, so it is true even if sending PASS then
                // fails.
                AppConstants.passSent = true;
                if ((code = writeLine("PASS " + password)) < 0) {
                    return code;
                }
                // A "-ERR" reply to PASS closes the session with QUIT and returns -4. Any other
                // reply that is not "+OK" leaves loggedIn false, which the final check also turns
                // into -4.
                if (MailUtils.startsWithIgnoreCase(line = readLine(), errorReply)) {
                    Log.lock();
                    Log.log("PASS ***,返回错误信息：" + line, (byte) 2);
                    Log.unlock();
                    disconnect2();
                    return -4;
                }
                if (MailUtils.startsWithIgnoreCase(line, okReply)) {
                    loggedIn = true;
                    // The device announcement goes out once per instance; simulateMode drops to 0
                    // even if the write failed.
                    if (simulateMode == 1) {
                        StringBuffer cmd = new StringBuffer();
                        cmd.append("SET DEVICE ");
                        cmd.append(AppConstants.deviceName);
                        cmd.append("-");
                        cmd.append(AppConstants.deviceVersion);
                        code = writeLine(cmd.toString());
                        simulateMode = 0;
                        if (code < 0) {
                            return code;
                        }
                        readLine();
                    }
                    // When ac.isOption0() is false, the account is switched on at the server. The
                    // reply is read but not checked, and a failed write here does not fail the
                    // login.
                    if (!ac.isOption0()) {
                        writeLine("set account enable");
                        readLine();
                    }
                }
            }
            if (isActive) {
                if (loading != null) {
                    loading.statusText = AppConstants.statusConnected;
                    ((Canvas) loading).repaint();
                    ((Canvas) loading).serviceRepaints();
                }
                if (loadingMails != null) {
                    loadingMails.title = AppConstants.statusConnected;
                    ((Canvas) loadingMails).repaint();
                    ((Canvas) loadingMails).serviceRepaints();
                }
            }
            if (loading != null && loading.stopRequested) {
                escapePressed = false;
                return -500;
            }
            if (loadingMails != null && loadingMails.stopRequested) {
                return -500;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                escapePressed = false;
                return -501;
            }
            if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
                return -500;
            }
            // PROF with the upper-cased charset, such as "PROF UTF-8", is sent when a SyncSource
            // or a mailBox was given; its reply is read so that the next command starts on a clean
            // reply stream.
            if ((loading != null || mailBox != null) && loggedIn) {
                if ((code = writeLine("PROF " + charset.toUpperCase())) < 0) {
                    return code;
                }
                MailUtils.equalsIgnoreCase(readLine(), okReply);
            }
        } catch (Exception e) {
        }
        // The stop checks are repeated after the try because an exception may have skipped those
        // inside it; only after them does loggedIn decide between 0 and disconnect2 with -4.
        if (loading != null && loading.stopRequested) {
            escapePressed = false;
            return -500;
        }
        if (loadingMails != null && loadingMails.stopRequested) {
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            escapePressed = false;
            return -501;
        }
        if (LockObjects.stopGetFilter || LockObjects.stopSetFilter || LockObjects.stopAccountSwitch) {
            return -500;
        }
        if (loggedIn) {
            return 0;
        } else {
            disconnect2();
            return -4;
        }
    }

    /**
     * Authenticates over SMTP with AUTH LOGIN, connecting first with ls so that the greeting must
     * be "220". Order: EHLO userName, then AUTH LOGIN expecting 334, the Base64 user name
     * expecting 334, and the Base64 password expecting 235, which sets loggedIn and returns 0. A
     * canvas stop or a stopAccount match closes with forceDisconnect and returns -500 or -501. An
     * "IO" read returns -66 with the connection left open. A wrong EHLO reply gives -26, a missing
     * 334 gives -27 and a wrong final reply gives -4, each after disconnect2. ls must be non-null,
     * because setProgress dereferences it.
     */
    public final int authenticate(SyncCanvas ls) {
        System.gc();
        int code;
        if (!connected && (code = connect(ls, false, null)) < 0) {
            return code;
        }
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        setProgress(ls, 23);
        if (loggedIn) {
            return 0;
        }
        if ((code = writeLine("EHLO " + userName)) < 0) {
            return code;
        }
        // The first line after EHLO is read and dropped. The loop then skips "250-" continuation
        // lines and stops at a line starting with "250" without the dash. For the lines
        // "250-host", "250-AUTH LOGIN" and "250 OK", the first is dropped, the second skipped, and
        // the third ends the loop.
        readLine();
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        setProgress(ls, 24);
        boolean flag = false;
        while (!flag) {
            String line = readLine();
            if (line.equals("IO")) {
                return -66;
            }
            if (MailUtils.startsWithIgnoreCase(line, "250-")) {
                continue;
            }
            if (MailUtils.startsWithIgnoreCase(line, "250")) {
                flag = true;
                continue;
            }
            Log.lock();
            Log.log("EHLO " + userName + "，返回错误信息如下：" + line, (byte) 2);
            Log.unlock();
            disconnect2();
            return -26;
        }
        if ((code = writeLine("AUTH LOGIN")) < 0) {
            return code;
        }
        String line = readLine();
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        setProgress(ls, 25);
        if (line.equals("IO")) {
            return -66;
        }
        if (!MailUtils.startsWithIgnoreCase(line, "334")) {
            Log.lock();
            Log.log("AUTH LOGIN，返回错误信息如下：" + line, (byte) 2);
            Log.unlock();
            disconnect2();
            return -27;
        }
        // String.getBytes uses the platform default encoding, and the Base64 text goes out as a
        // line of its own; a user name "a@b" is sent as "YUBi".
        if ((code = writeLine(new String(Base64.encode(userName.getBytes())))) < 0) {
            return code;
        }
        MailUtils.sleep(50L);
        line = readLine();
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        setProgress(ls, 26);
        if (line.equals("IO")) {
            return -66;
        }
        if (!MailUtils.startsWithIgnoreCase(line, "334")) {
            Log.lock();
            Log.log(userName + "，返回错误信息如下：" + line, (byte) 2);
            Log.unlock();
            disconnect2();
            return -27;
        }
        if ((code = writeLine(new String(Base64.encode(password.getBytes())))) < 0) {
            return code;
        }
        line = readLine();
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        setProgress(ls, 27);
        if (line.equals("IO")) {
            return -66;
        }
        // Only a reply starting with "235" counts as success; anything else logs the reply, closes
        // with QUIT and gives -4.
        if (MailUtils.startsWithIgnoreCase(line, "235")) {
            loggedIn = true;
            return 0;
        } else {
            Log.lock();
            Log.log("***，返回错误信息如下：" + line, (byte) 2);
            Log.unlock();
            disconnect2();
            return -4;
        }
    }

    /**
     * Sends QUIT and reads one reply line if the write worked. It clears loggedIn but leaves
     * connected and the streams as they are, so callers still have to close the socket. Returns
     * the writeLine code: 0, -3 or -66.
     */
    public final int quit() {
        int code;
        if ((code = writeLine("QUIT")) >= 0) {
            readLine();
        }
        loggedIn = false;
        return code;
    }

    /**
     * Sends STAT and returns the message count, -8 when the reply is not "+OK", or writeLine's
     * negative code. The count is the first value MailUtils.getArguments yields from the reply,
     * and a non-numeric value throws NumberFormatException to the caller. A SyncSource stop after
     * the reply closes the session and returns -500.
     */
    public final int getMessageCount(SyncSource ss) {
        int code;
        if ((code = writeLine("STAT")) >= 0) {
            String response = readLine();
            if (!MailUtils.startsWithIgnoreCase(response, okReply)) {
                Log.lock();
                Log.log("STAT，返回信息如下：" + response, (byte) 2);
                Log.unlock();
                return -8;
            }
            int count = Integer.parseInt(MailUtils.getArguments(response)[0]);
            if (ss != null && ss.stopRequested) {
                disconnect2();
                escapePressed = false;
                return -500;
            }
            return count;
        }
        return code;
    }

    /**
     * Sends "UIDL index" for one 1-based message number and leaves the result in uid. It returns 1
     * when the UID is non-empty, -1 when it is missing or empty, -29 for a reply that is not
     * "+OK", the write code when the write fails, and -500 after disconnect2 when the SyncSource
     * asked to stop before the command.
     */
    public final int fetchUidl(SyncSource ss, int index) {
        if (ss != null && ss.stopRequested) {
            disconnect2();
            escapePressed = false;
            return -500;
        }
        int code;
        if ((code = writeLine("UIDL " + index)) < 0) {
            return code;
        }
        String response = readLine();
        if (!MailUtils.startsWithIgnoreCase(response, okReply)) {
            Log.lock();
            Log.log("UIDL " + index + ",返回信息如下：" + response, (byte) 2);
            Log.unlock();
            return -29;
        }
        uid = null;
        if (MailUtils.getArguments(response) != null) {
            uid = MailUtils.trimNullSafe(MailUtils.getArguments(response)[1]);
        }
        if (uid != null && !uid.equals("")) {
            return 1;
        }
        return -1;
    }

    /**
     * Downloads every new message of the account on the calling thread. The result table maps
     * "mail" to a Vector of saved MailMessage objects. It maps resultKey to an Integer: the number
     * added, or a negative code (-500 stop, -501 account stop, -5 no space, or a login or STAT
     * code). Holds the static lock for the whole run and always disconnects at the end.
     */
    public final Hashtable receiveMails(SyncSource ss) {
        Hashtable mails = new Hashtable();
        Vector vector = new Vector();
        mails.put("mail", vector);

        if (ss != null && ss.stopRequested) {
            mails.put(AppConstants.resultKey, new Integer(-500));
            escapePressed = false;
            return mails;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            mails.put(AppConstants.resultKey, new Integer(-501));
            escapePressed = false;
            return mails;
        }

        // All the work runs under the shared lock, and the finally block below resets the stop
        // state and closes the connection however the run ends.
        synchronized (lock) {
            try {
                if (ss != null && ss.stopRequested) {
                    mails.put(AppConstants.resultKey, new Integer(-500));
                    return mails;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    mails.put(AppConstants.resultKey, new Integer(-501));
                    return mails;
                }
                escapePressed = true;
                int code;
                // login is called with isActive true, so the screen shows the login stages, and a
                // failure code goes straight into the result. ss is dereferenced just below, so
                // this path needs a non-null SyncSource.
                if (!loggedIn &&
                        (code = login(ss, null, null, true)) < 0) {
                    mails.put(AppConstants.resultKey, new Integer(code));
                    return mails;
                }
                ss.statusText = AppConstants.statusRetrieving;
                ((Canvas) ss).repaint();
                if (ss != null && ss.stopRequested) {
                    mails.put(AppConstants.resultKey, new Integer(-500));
                    return mails;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    mails.put(AppConstants.resultKey, new Integer(-501));
                    return mails;
                }
                MailRecordStore mrs = new MailRecordStore();
                // When settings.mailCount is above 0 but no UIDL store exists for
                // settings.accountInfo, MIDApp.cacheMailBodies runs before the count is fetched.
                if (MIDApp.settings.mailCount > 0 && !mrs.hasUidlStore(MIDApp.settings.accountInfo)) {
                    MIDApp.instance.cacheMailBodies();
                }
                int myMessageCount = getMessageCount(ss);
                if (myMessageCount < 0) {
                    mails.put(AppConstants.resultKey, new Integer(myMessageCount));
                    return mails;
                }
                int countAdded = 0;
                String oldStatus = AppConstants.progressPrefix + myMessageCount + AppConstants.progressSuffix;
                ss.statusText = oldStatus;
                ((Canvas) ss).repaint();
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    mails.put(AppConstants.resultKey, new Integer(-501));
                    return mails;
                }
                // UIDs of messages stored locally whose "disc" the server did not confirm. When
                // such a UID appears again, the message is not downloaded; "disc" is sent again,
                // and the UID is dropped from the saved list once the reply is "+OK".
                Vector receivedUids = mrs.getReceivedUidls(ac.login);
                // Messages are fetched only while ac.connectTimeout, which retrieveMail raises by
                // one for each saved message, is below accountLimit and settings.mailCount is
                // below mailLimit. Otherwise a message is shown once, guarded by LinkScreen's
                // flag.
                if (ac.connectTimeout < AppConstants.accountLimit && MIDApp.settings.mailCount < AppConstants.mailLimit) {
                    for (int currentCount = 1; currentCount <= myMessageCount; currentCount++) {
                        if (ss != null && ss.stopRequested) {
                            mails.put(AppConstants.resultKey, new Integer(-500));
                            return mails;
                        }
                        if (LockObjects.stopAccount.equals(ac.login) ||
                                LockObjects.stopAccount.equals("All")) {
                            mails.put(AppConstants.resultKey, new Integer(-501));
                            return mails;
                        }
                        // Storage is checked before every message: FileTool.checkAvailableSpace
                        // must pass and the record store must have at least 51200 bytes free, or
                        // the run stops with -5.
                        if (!FileTool.checkAvailableSpace()) {
                            mails.put(AppConstants.resultKey, new Integer(-5));
                            return mails;
                        }
                        if (mrs.getAvailableSize() < 51200) {
                            mails.put(AppConstants.resultKey, new Integer(-5));
                            return mails;
                        }
                        code = fetchUidl(ss, currentCount);
                        if (ss != null && ss.stopRequested) {
                            mails.put(AppConstants.resultKey, new Integer(-500));
                            return mails;
                        }
                        if (LockObjects.stopAccount.equals(ac.login) ||
                                LockObjects.stopAccount.equals("All")) {
                            mails.put(AppConstants.resultKey, new Integer(-501));
                            return mails;
                        }
                        // A failed UIDL ends the run only on -500, and then without a result code,
                        // so the finally block reads it as -13 and calls disconnect2; other
                        // failures skip that message.
                        if (code < 0) {
                            if (code == -500) {
                                return mails;
                            }
                        } else {
                            String mailUid = this.uid;
                            if (receivedUids != null && receivedUids.size() > 0 &&
                                    receivedUids.indexOf(mailUid) != -1) {
                                writeLine("disc " + mailUid);
                                int index = receivedUids.indexOf(mailUid);
                                if (MailUtils.startsWithIgnoreCase(readLine(), okReply)) {
                                    receivedUids.removeElementAt(index);
                                    mrs.saveReceivedUidls(ac.login, receivedUids);
                                }
                            } else {
                                ss.statusText = oldStatus + "\r\n" + AppConstants.retryPrefix + currentCount + AppConstants.retrySuffix;
                                ((Canvas) ss).repaint();
                                // Codes from retrieveMail: -500, -501, -5 and -47 end the run with
                                // that code; -502 (a limit was reached) stops the loop but keeps
                                // the normal ending; other negative codes skip the message; and
                                // any non-negative value counts as one added mail.
                                Hashtable mail = retrieveMail(mailUid, ss);
                                Object value = mail.get(AppConstants.resultKey);
                                if (value != null) {
                                    int result = ((Integer) value).intValue();
                                    if (result < 0) {
                                        if (result == -500 || result == -501 || result == -5 || result == -47) {
                                            mails.put(AppConstants.resultKey, new Integer(result));
                                            return mails;
                                        }
                                        if (result == -502) {
                                            break;
                                        }
                                    } else {
                                        ++countAdded;
                                        vector.addElement(mail.get("mail"));
                                        // 200 means retrieveMail already sent "disc" and closed
                                        // the session, so no further "disc" follows. After any
                                        // other success, login reopens the session when loggedIn
                                        // is false; then, with extendedSupported, "disc" is sent.
                                        // A failed write or a reply other than "+OK" stores the
                                        // UID in receivedUids for the next run, and the failed
                                        // write also ends the run with its code.
                                        if (!loggedIn && result != 200 &&
                                                (result = login(ss, null, null, false)) < 0) {
                                            mails.put(AppConstants.resultKey, new Integer(result));
                                            return mails;
                                        }
                                        if (result != 200 && AppConstants.extendedSupported) {
                                            int discCode;
                                            if ((discCode = writeLine("disc " + mailUid)) < 0) {
                                                if (receivedUids == null) {
                                                    receivedUids = new Vector(1);
                                                }
                                                receivedUids.addElement(mailUid);
                                                mrs.saveReceivedUidls(ac.login, receivedUids);
                                                mails.put(AppConstants.resultKey, new Integer(discCode));
                                                return mails;
                                            }
                                            if (!MailUtils.startsWithIgnoreCase(readLine(), okReply)) {
                                                if (receivedUids == null) {
                                                    receivedUids = new Vector(1);
                                                }
                                                receivedUids.addElement(mailUid);
                                                mrs.saveReceivedUidls(ac.login, receivedUids);
                                            }
                                        }
                                        // When this account is the one on screen, the view is
                                        // rebuilt: a mail list of folder type 1 or above 6 that is
                                        // not in multi-select mode, or the home screen.
                                        if (MIDApp.currentAccount != null &&
                                                ac.login.equals(MIDApp.currentAccount.login)) {
                                            Displayable top = MIDApp.instance.getCurrentScreen();
                                            if (top instanceof MailListScreen) {
                                                int type = ((MailListScreen) top).folderType;
                                                if ((type == 1 || type > 6) &&
                                                        !((MailListScreen) top).multiSelect) {
                                                    MIDApp.instance.showScreen(new MailListScreen(type, false));
                                                }
                                            } else if (top instanceof HomeScreen) {
                                                MIDApp.instance.showScreen(new HomeScreen());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (ac.connectTimeout >= AppConstants.accountLimit) {
                    if (!LinkScreen.getUnFlag()) {
                        LinkScreen.setUnFlag(true);
                        if (ac.password == null || ac.password.trim().equals("")) {
                            LinkScreen.showMessage(ac.address + AppConstants.limitSuffix);
                        } else {
                            LinkScreen.showMessage(ac.password + AppConstants.limitSuffix);
                        }
                    }
                } else if (MIDApp.settings.mailCount >= AppConstants.mailLimit &&
                        !LinkScreen.getUnFlag()) {
                    LinkScreen.setUnFlag(true);
                    LinkScreen.showMessage(AppConstants.limitReachedMsg);
                }
                uid = null;
                // The summary replaces each "@" in countFormat with the count and, for exactly one
                // mail, each "mails" with "mail".
                ss.statusText = MailUtils.replaceAllOf(AppConstants.countFormat, "@", Integer.toString(countAdded));
                ss.statusText = countAdded == 1 ?
                        MailUtils.replaceAllOf(ss.statusText, "mails", "mail") : ss.statusText;
                ((Canvas) ss).repaint();
                // ss.finished is raised before the status sync below, which may still take several
                // exchanges.
                ss.finished = true;
                if (ss != null && ss.stopRequested) {
                    mails.put(AppConstants.resultKey, new Integer(-500));
                    return mails;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    mails.put(AppConstants.resultKey, new Integer(-501));
                    return mails;
                }
                // The status sync runs only when ac has status flag 0 or 1 set; otherwise the
                // pending-status store "headersStatusTemp" + login is deleted. updateMailStatus
                // goes first, and syncMailStatus follows unless updateMailStatus returned -500 or
                // a stop for this account appeared.
                if (!ac.isStatusFlag0() && !ac.isStatusFlag1()) {
                    mrs.deleteStore("headersStatusTemp" + ac.login);
                } else {
                    int statusCode;
                    if ((statusCode = updateMailStatus(ss, null)) != -500 &&
                            !LockObjects.stopAccount.equals(ac.login) &&
                            !LockObjects.stopAccount.equals("All")) {
                        statusCode = syncMailStatus(ss, null);
                    }
                    if (LockObjects.stopAccount.equals(ac.login) ||
                            LockObjects.stopAccount.equals("All")) {
                        mails.put(AppConstants.resultKey, new Integer(-501));
                        return mails;
                    }
                    if (MIDApp.currentAccount != null &&
                            ac.login.equals(MIDApp.currentAccount.login)) {
                        Displayable current = MIDApp.instance.getCurrentScreen();
                        if (current instanceof MailListScreen) {
                            int type = ((MailListScreen) current).folderType;
                            if ((type == 1 || type > 6) &&
                                    !((MailListScreen) current).multiSelect) {
                                MIDApp.instance.showScreen(new MailListScreen(type, false));
                            }
                        } else if (current instanceof HomeScreen) {
                            MIDApp.instance.showScreen(new HomeScreen());
                        }
                    }
                    // Only -500 from the status methods replaces the added count as the result; a
                    // -1 or a write code from syncMailStatus leaves the count in place.
                    if (statusCode == -500) {
                        mails.put(AppConstants.resultKey, new Integer(statusCode));
                        return mails;
                    }
                }
                mails.put(AppConstants.resultKey, new Integer(countAdded));
            } catch (Exception e) {
                // An exception leaves resultKey unset, and the finally block reads that as -13.
                Log.lock();
                Log.log("收取邮件错误，信息如下：" + e, (byte) 2);
                Log.unlock();
            } finally {
                // The finally block drops any pending stop request by setting
                // LockObjects.stopAccount to "No", whichever account it named, then closes the
                // session: forceDisconnect for -3, where there is no usable output stream for
                // QUIT, and disconnect2 otherwise.
                escapePressed = false;
                LockObjects.stopAccount = "No";
                Object data = mails.get(AppConstants.resultKey);
                int errorCode = data != null ? ((Integer) data).intValue() : -13;
                if (errorCode != -3) {
                    disconnect2();
                } else {
                    forceDisconnect();
                }
            }
        }
        return mails;
    }

    /**
     * Downloads, parses and stores one message by UID. It logs in if needed, sends ERET with the
     * size limit, parses the reply with parseMime and routes the message by the first matching
     * transfer condition. It then prepends the UID and header entry to the account's stored lists
     * and writes the body and attachment list files. resultKey holds 1 when saved, 200 when saved
     * and then closed after "disc", -19 when ERET is refused, -1 on a parse or save failure, -502
     * at a mail limit, -500 or -501 on a stop, or a login or write code. "mail" holds the
     * MailMessage only on success.
     */
    public final Hashtable retrieveMail(String mailUid, SyncSource ss) {
        Hashtable mails = new Hashtable();
        System.gc();
        int code;
        if (!loggedIn &&
                (code = login(ss, null, null, false)) < 0) {
            mails.put(AppConstants.resultKey, new Integer(code));
            return mails;
        }
        if (ss != null && ss.stopRequested) {
            mails.put(AppConstants.resultKey, new Integer(-500));
            return mails;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            mails.put(AppConstants.resultKey, new Integer(-501));
            return mails;
        }
        // The size limit is ac.readTimeout KiB given in bytes; for UID "abc" and readTimeout 30
        // the command is "ERET abc 0 txt 0 30720 ", including the trailing space.
        int maxBytes = ac.readTimeout * 1024;
        if ((code = writeLine("ERET " + mailUid + " 0 txt 0 " + maxBytes + " ")) < 0) {
            mails.put(AppConstants.resultKey, new Integer(code));
            return mails;
        }
        if (ss != null && ss.stopRequested) {
            mails.put(AppConstants.resultKey, new Integer(-500));
            return mails;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            mails.put(AppConstants.resultKey, new Integer(-501));
            return mails;
        }
        String response = readLine();
        // One empty line before the status reply is skipped; a second one fails the "+OK" test and
        // gives -19.
        if (response.trim().equals("")) {
            response = readLine();
        }
        if (!MailUtils.startsWithIgnoreCase(response, okReply)) {
            Log.lock();
            Log.log("ERET " + mailUid + "回复错误，回复如下：" + response, (byte) 2);
            Log.unlock();
            mails.put(AppConstants.resultKey, new Integer(-19));
            return mails;
        }
        try {
            if (ss != null && ss.stopRequested) {
                mails.put(AppConstants.resultKey, new Integer(-500));
                return mails;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                mails.put(AppConstants.resultKey, new Integer(-501));
                return mails;
            }
            int start = response.indexOf(" ");
            int end = response.indexOf(" ", start + 1);
            String lengthStr = "";
            if (start > 0 && end > 0) {
                lengthStr = response.substring(start + 1, end);
            }
            try {
                Integer.parseInt(MailUtils.trimNullSafe(lengthStr));
            } catch (Exception e) {
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("解析ERET指令错误，错误如下：" + e, (byte) 2);
            Log.unlock();
        }
        if (ss != null && ss.stopRequested) {
            mails.put(AppConstants.resultKey, new Integer(-500));
            return mails;
        }

        MailMessage ae = parseMime(mailUid, ss);
        if (ss != null && ss.stopRequested) {
            mails.put(AppConstants.resultKey, new Integer(-500));
            return mails;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            mails.put(AppConstants.resultKey, new Integer(-501));
            return mails;
        }
        if (ae == null) {
            mails.put(AppConstants.resultKey, new Integer(-1));
            return mails;
        }
        try {
            boolean saved;
            // mailLock covers filtering and saving. filterLock is held only while the transfer
            // conditions are read, and headerLock while the UID and header lists are rewritten;
            // syncMailStatus takes the same headerLock before it reads these lists.
            synchronized (LockObjects.mailLock) {
                MailRecordStore mrs = new MailRecordStore();
                MailFlags[] filter;
                synchronized (LockObjects.filterLock) {
                    filter = mrs.getTransferConditions(ac.login);
                }
                MailFlags fc = null;
                if (filter != null && filter.length > 0) {
                    for (int i = 0; i < filter.length; ++i) {
                        boolean flag = false;
                        String addresses = null;
                        // getState picks the field to test: 0 is the From text (parseMime stores
                        // it in password), 1 is To (login), 2 is Cc (server) and 3 is Subject
                        // (email). With getUpperFlags 0, the rule matches when that field contains
                        // filter.subject, and the first matching rule wins.
                        switch (filter[i].getState()) {
                            case 0:
                                addresses = ae.password;
                                break;
                            case 1:
                                addresses = ae.login;
                                break;
                            case 2:
                                addresses = ae.server;
                                break;
                            case 3:
                                addresses = ae.email;
                                break;
                            default:
                                break;
                        }
                        switch (filter[i].getUpperFlags()) {
                            case 0:
                                if (addresses != null && !addresses.trim().equals("") &&
                                        addresses.indexOf(filter[i].subject) > -1) {
                                    flag = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (flag) {
                            fc = filter[i];
                            break;
                        }
                    }
                }
                // A matched rule moves the mail to folder accountId + 6, so accountId 2 gives
                // folder 8; the counter update below looks for the slot whose total + 6 equals
                // this folder.
                if (fc != null) {
                    ae.folder = fc.accountId + 6;
                }
                if (ss != null && ss.stopRequested) {
                    mails.put(AppConstants.resultKey, new Integer(-500));
                    return mails;
                }
                if (LockObjects.stopAccount.equals(ac.login) ||
                        LockObjects.stopAccount.equals("All")) {
                    mails.put(AppConstants.resultKey, new Integer(-501));
                    return mails;
                }

                synchronized (LockObjects.headerLock) {
                    // The per-account count is copied from MIDApp.currentAccount when it has the
                    // same login, so the limit checks below use that count.
                    if (MIDApp.currentAccount != null && ac.login.equals(MIDApp.currentAccount.login)) {
                        ac.connectTimeout = MIDApp.currentAccount.connectTimeout;
                    }
                    if (MIDApp.settings.mailCount >= AppConstants.mailLimit) {
                        if (!LinkScreen.getUnFlag()) {
                            LinkScreen.setUnFlag(true);
                            LinkScreen.showMessage(AppConstants.limitReachedMsg);
                        }
                        mails.put(AppConstants.resultKey, new Integer(-502));
                        return mails;
                    }
                    if (ac.connectTimeout >= AppConstants.accountLimit) {
                        if (!LinkScreen.getUnFlag()) {
                            LinkScreen.setUnFlag(true);
                            if (ac.password == null || ac.password.trim().equals("")) {
                                LinkScreen.showMessage(ac.address + AppConstants.limitSuffix);
                            } else {
                                LinkScreen.showMessage(ac.password + AppConstants.limitSuffix);
                            }
                        }
                        mails.put(AppConstants.resultKey, new Integer(-502));
                        return mails;
                    }
                    String[] uids;
                    String[] newUids;
                    // The lists are newest-first: the new UID and header go to index 0 and older
                    // ones shift up by one, which keeps the UID and header arrays index-aligned
                    // for syncMailStatus. The new mailId is one above the id of the current first
                    // header, so 41 gives 42, and an empty list starts at 1.
                    if ((uids = mrs.getHeadersUidls(ac.login)) != null && uids.length > 0) {
                        newUids = new String[uids.length + 1];
                        System.arraycopy(uids, 0, newUids, 1, uids.length);
                    } else {
                        newUids = new String[1];
                    }
                    newUids[0] = ae.uid;
                    if (saved = mrs.saveHeadersUidls(ac.login, newUids)) {
                        MailEntry[] headers;
                        MailEntry[] newHeaders;
                        if ((headers = mrs.getHeaders(ac.login)) != null && headers.length > 0) {
                            newHeaders = new MailEntry[headers.length + 1];
                            System.arraycopy(headers, 0, newHeaders, 1, headers.length);
                            ae.mailId = headers[0].id + 1;
                        } else {
                            newHeaders = new MailEntry[1];
                            ae.mailId = 1;
                        }
                        newHeaders[0] = ae.toEntry();
                        // After a successful save for the account on screen, MIDApp.items is
                        // replaced by the new array and the account's count is raised. Inbox mail
                        // (folder 1) raises inboxCount and activeCount, and mail in a custom
                        // folder calls addAdded(1) and addRemoved(1) on the slot whose total + 6
                        // equals the folder.
                        if ((saved = mrs.saveHeaders(ac.login, newHeaders)) &&
                                MIDApp.currentAccount != null &&
                                MIDApp.currentAccount.login.equals(ac.login)) {
                            MIDApp.clearItems();
                            MIDApp.items = newHeaders;
                            MIDApp.currentAccount.connectTimeout = MIDApp.currentAccount.connectTimeout + 1;
                            ac.connectTimeout = MIDApp.currentAccount.connectTimeout;
                            if (ae.folder == 1) {
                                MIDApp.inboxCount++;
                                MIDApp.activeCount++;
                            } else if (MIDApp.slots != null && MIDApp.slots.length > 0) {
                                for (int i = 0; i < MIDApp.slots.length; i++) {
                                    if (ae.folder == MIDApp.slots[i].total + 6) {
                                        MIDApp.slots[i].addAdded(1);
                                        MIDApp.slots[i].addRemoved(1);
                                        break;
                                    }
                                }
                            }
                        } else if (saved) {
                            ac.connectTimeout = ac.connectTimeout + 1;
                        }
                        // A saved mail raises settings.mailCount. When the header list could not
                        // be saved, the earlier UID list (or an empty one) is written back to undo
                        // the prepend.
                        if (saved) {
                            MIDApp.settings.mailCount = MIDApp.settings.mailCount + 1;
                        } else {
                            mrs.saveHeadersUidls(ac.login, uids != null ? uids : new String[0]);
                        }
                    }
                }

                if (saved) {
                    // The body and the attachment list go under basePath + "Acc" + account +
                    // "/Mail" + mailId; for login "7" and mailId 42 the files are
                    // ".../Acc7/Mail42/mail.bdy" and ".../Acc7/Mail42/E0.bdy". A file that cannot
                    // be opened is skipped without changing the result.
                    String fname = ae.basePath + "Acc" + ae.account + "/" + "Mail" + ae.mailId + "/mail.bdy";
                    FileTool file = new FileTool();
                    if (file.open(fname, 3)) {
                        file.write(RecordCodec.writeSettings(ae));
                    }
                    file.close2();
                    if (ae.hasAttachments()) {
                        String attachmentsName = ae.basePath + "Acc" + ae.account + "/" + "Mail" + ae.mailId + "/E0.bdy";
                        FileTool attachmentsFile = new FileTool();
                        if (attachmentsFile.open(attachmentsName, 3)) {
                            attachmentsFile.write(RecordCodec.writeEntries(ae.attachments));
                        }
                        attachmentsFile.close2();
                    }
                }
            }
            if (saved) {
                mails.put(AppConstants.resultKey, new Integer(1));
                // enabled is 1 only when an earlier buffered read was cut short at maxBufferSize.
                // The result of the "disc" write chooses between forceDisconnect (-3) and
                // disconnect2, and the result becomes 200, so receiveMails does not send its own
                // "disc".
                if (enabled == 1) {
                    try {
                        enabled = 0;
                        int last = writeLine("disc " + mailUid);
                        mails.put(AppConstants.resultKey, new Integer(200));
                        if (last == -3) {
                            forceDisconnect();
                        } else {
                            disconnect2();
                        }
                    } catch (Exception e) {
                    }
                }
                mails.put("mail", ae);
                return mails;
            }
            mails.put(AppConstants.resultKey, new Integer(-1));
            return mails;
        } catch (Exception e) {
            Log.lock();
            Log.log("收取某封邮件过程中，解析MIME正确，保存邮件数据操作错误，信息如下：" + e, (byte) 2);
            Log.unlock();
            mails.put(AppConstants.resultKey, new Integer(-1));
            return mails;
        }
    }

    /**
     * Reads the header block of the message the server is sending, then its body through
     * readContent, filling a new MailMessage that starts with account, UID, type 1, folder 1 and
     * kind 0. Headers land in differently named fields: Date in user, From in password, To in
     * login, Cc in server, Subject in email and Disposition-Notification-To in dispositionTo. A
     * multipart Content-Type supplies the boundary, which selects readContent's multipart walk
     * (level 1); otherwise level 4 reads the body as one text part. Returns null on a stop or an
     * exception.
     */
    public final MailMessage parseMime(String mailUid, SyncSource ss) {
        MailMessage item = new MailMessage();
        String key = "";
        String contentType = "";
        String boundary = "";
        try {
            item.account = ac.login;
            item.uid = mailUid;
            item.type = 1;
            item.folder = 1;
            item.kind = 0;
            while (true) {
                if (ss != null && ss.stopRequested) {
                    return null;
                }
                String line = readLine();
                // A "." line, or the "\r\n" or "IO" that readLine returns on a failure or a
                // dropped connection, ends the message while still in the headers.
                if (line.equals(".\n") || line.equals(".") || line.equals("\r\n") || line.equals("IO")) {
                    return item;
                }
                // readLine strips the CRLF, so the blank line that ends the headers comes back as
                // ""; a bare "\n" is accepted too.
                if (line.equals("\n") || line.equals("")) {
                    break;
                }
                String value;
                boolean continued;
                // A line starting with a space or tab continues the previous header. Its first character
                // is dropped and the rest is appended to that header's value, while key keeps the
                // last header name.
                if (!line.startsWith(" ") && !line.startsWith("\t")) {
                    continued = false;
                    int index = line.indexOf(":");
                    if (index < 0) {
                        continue;
                    }
                    key = line.substring(0, index);
                    // A header with nothing after the colon gets an empty value; otherwise the
                    // value is trimmed, and key keeps the name for any continuation lines.
                    value = index == line.length() - 1 ? "" : MailUtils.trimNullSafe(line.substring(index + 1, line.length()));
                } else {
                    value = line.substring(1, line.length());
                    continued = true;
                }
                if (MailUtils.equalsIgnoreCase(key, "Date")) {
                    value = MailUtils.trimNullSafe(value);
                    item.user = MailUtils.parseDate(value);
                }
                // Address headers are normalized again as a whole after each continuation, so a
                // From split over two lines is normalized with both parts joined.
                if (MailUtils.equalsIgnoreCase(key, "From")) {
                    if (continued) {
                        value = item.password + value;
                    }
                    item.password = AddressParser.normalizeAddresses(value);
                }
                if (MailUtils.equalsIgnoreCase(key, "To")) {
                    if (continued) {
                        value = item.login + value;
                    }
                    item.login = AddressParser.normalizeAddresses(value);
                }
                if (MailUtils.equalsIgnoreCase(key, "Cc")) {
                    if (continued) {
                        value = item.server + value;
                    }
                    item.server = AddressParser.normalizeAddresses(value);
                }
                if (MailUtils.equalsIgnoreCase(key, "Subject")) {
                    if (continued) {
                        value = item.email + value;
                    }
                    // The Subject is MIME-decoded and cut to 512 characters, after any
                    // continuation has been joined.
                    String subjectText = MailUtils.decodeMimeWords(value);
                    if (subjectText.length() > 512) {
                        subjectText = subjectText.substring(0, 512);
                    }
                    item.email = subjectText;
                }
                if (MailUtils.equalsIgnoreCase(key, "Disposition-Notification-To")) {
                    if (continued) {
                        value = item.dispositionTo + value;
                    }
                    item.dispositionTo = AddressParser.normalizeAddresses(value);
                }
                // contentType keeps the whole first line, header name included, plus any
                // continuation text. The boundary is extracted again after each piece, so a
                // boundary on a folded line is still found.
                if (MailUtils.equalsIgnoreCase(key, "Content-Type")) {
                    if (continued) {
                        contentType = contentType + value;
                    } else {
                        contentType = line;
                    }
                    if (contentType.toUpperCase().indexOf("multipart".toUpperCase()) >= 0) {
                        boundary = MailUtils.extractQuotedValue(contentType, "boundary");
                    }
                }
                if (key.equals(transferEncodingHeader)) {
                    MailUtils.extractValue(line, transferEncodingHeader);
                }
            }
            // A missing or empty Date falls back to the current time, formatted and parsed again
            // through the same date helpers.
            if (item.user == null || item.user.equals("")) {
                item.user = MailUtils.parseDateFormats(MailUtils.formatRfc822Now());
            }
            MailUtils.checkStorageRoot();
            item.basePath = AppConstants.storageRoot;
            // The ConfigRecord is the cursor that readContent changes as it walks: iconPath holds
            // the current boundary, and level picks the mode.
            ConfigRecord c = new ConfigRecord();
            c.iconPath = boundary;
            if (!boundary.equals("")) {
                c.level = 1;
            } else {
                c.level = 4;
            }
            if (ss != null && ss.stopRequested) {
                return null;
            }
            if (readContent(item, c, ss) == -500) {
                return null;
            }
            return item;
        } catch (Exception e) {
            Log.lock();
            Log.log("解析MIME到mail时错误，错误如下：" + e, (byte) 2);
            Log.unlock();
            return null;
        }
    }

    /**
     * Parses a message that loadMessageBody buffered in memory, returning a MailMessage whose
     * attachments describe the parts. After the top headers, a boundary switches to a part scan. A
     * header line opens a record if none is open; the Content-Type name fills user and host (the
     * lower-cased extension, or "unknow"), Content-ID fills address, and X-Attachment-Size fills
     * port (0 or an unparsable value gives -1). A blank line appends the open record, or opens a
     * new one when none is open. The scan ends at "." or the closing boundary.
     */
    public final MailMessage readMail() {
        MailMessage account = new MailMessage();
        String key = "";
        String contentType = "";
        String boundary = "";
        int length = loadMessageBody();
        // readBuffer is released right after the copy, and the text is decoded with the platform
        // default encoding.
        byte[] buffer = Base64.slice(readBuffer, 0, length);
        readBuffer = null;
        bodyText = new String(buffer, 0, buffer.length);
        while (true) {
            String line = nextLine();
            // nextLine returns "." once bodyText is used up, so running off the end behaves like
            // the terminator.
            if (line.equals(".")) {
                return account;
            }
            if (line == null || line.equals("")) {
                break;
            }
            String value;
            boolean continued;
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                continued = false;
                int index = line.indexOf(":");
                if (index < 0) {
                    continue;
                }
                key = line.substring(0, index);
                value = index == line.length() - 1 ? "" : MailUtils.trimNullSafe(line.substring(index + 1, line.length()));
            } else {
                value = line.substring(1, line.length());
                continued = true;
            }
            if (MailUtils.equalsIgnoreCase(key, "Content-Type")) {
                if (continued) {
                    contentType = contentType + value;
                } else {
                    contentType = line;
                }
                boundary = MailUtils.extractQuotedValue(contentType, "boundary");
            }
        }
        if (!boundary.equals("")) {
            MailFolder ats = null;
            String line;
            // For the lines "--b", a Content-Type line with a name parameter, "" and "--b--", the
            // delimiter opens a record (it has no colon, so nothing else happens), the
            // Content-Type line fills its name and extension, the blank line appends it, and
            // "--b--" ends the scan.
            while (!(line = nextLine()).equals(".") && !line.equals("--" + boundary + "--")) {
                if (line.equals("")) {
                    if (ats != null) {
                        MailFolder[] temp;
                        if (account.attachments != null && account.attachments.length > 0) {
                            temp = new MailFolder[account.attachments.length + 1];
                            System.arraycopy(account.attachments, 0, temp, 0, temp.length - 1);
                        } else {
                            temp = new MailFolder[1];
                        }
                        ats.setMode((byte) 0);
                        temp[temp.length - 1] = ats;
                        account.attachments = temp;
                        account.setHasAttachments(true);
                        ats = null;
                        continue;
                    }
                    ats = new MailFolder();
                    ats.setMode((byte) 0);
                    ats.host = "png";
                    continue;
                }
                if (ats == null) {
                    ats = new MailFolder();
                    ats.setMode((byte) 0);
                    ats.host = "png";
                }
                String value;
                boolean continued;
                if (!line.startsWith(" ") && !line.startsWith("\t")) {
                    continued = false;
                    int index = line.indexOf(":");
                    if (index < 0) {
                        continue;
                    }
                    key = line.substring(0, index);
                    value = index == line.length() - 1 ? "" : MailUtils.trimNullSafe(line.substring(index + 1, line.length()));
                } else {
                    value = line.substring(1, line.length());
                    continued = true;
                }
                if (MailUtils.equalsIgnoreCase(key, "Content-Type")) {
                    if (continued) {
                        contentType = contentType + value;
                    } else {
                        contentType = line;
                    }
                    String name = FileTool.getFileName(MailUtils.decodeMimeWords(MailUtils.extractQuotedValue(contentType, "name")));
                    ats.user = name;
                    String extension;
                    if (name.lastIndexOf('.') >= 0) {
                        extension = name.substring(name.lastIndexOf('.') + 1, name.length()).toLowerCase();
                    } else {
                        extension = "unknow";
                    }
                    ats.host = extension;
                }
                if (MailUtils.equalsIgnoreCase(key, "Content-ID")) {
                    ats.address = MailUtils.extractValue(line, "Content-ID");
                }
                if (MailUtils.equalsIgnoreCase(key, "X-Attachment-Size")) {
                    int size = -1;
                    try {
                        if ((size = Integer.parseInt(MailUtils.extractValue(line, "X-Attachment-Size"))) == 0) {
                            size = -1;
                        }
                    } catch (Exception e) {
                        Log.lock();
                        Log.log("获取 X-Attachment-Size 错误，信息如下：" + e, (byte) 2);
                        Log.unlock();
                    }
                    ats.port = size;
                }
            }
        }
        bodyText = "";
        return account;
    }

    /**
     * Reads a body from the socket in one of two modes, chosen by selected.level. Any level other
     * than 1 is text mode: non-empty lines up to a boundary or the message end are joined without
     * separators, Base64-decoded and stored in item.body, replacing any earlier part's text. Level
     * 1 is the multipart walk: it tracks part headers in selected, records attachments in
     * item.attachments, and recurses for each part, using a copy of selected for a nested
     * boundary. selected.selected reports that the message end (".", or readLine's "\r\n" or "IO")
     * was reached. Returns 1 when done and -500 on a stop; an exception is logged and also gives
     * 1.
     */
    public final int readContent(MailMessage item, ConfigRecord selected, SyncSource ss) {
        try {
            if (selected.level != 1) {
                StringBuffer buffer = new StringBuffer();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The outer text-mode call parks the first non-empty line in carriedLine and
                // recurses. The inner call starts its buffer with that line and does the actual
                // reading; the outer call then finds its own buffers empty and only returns 1.
                // Blank lines before the first text are skipped.
                if (hasCarriedLine) {
                    buffer.append(carriedLine);
                }
                while (true) {
                    if (ss != null && ss.stopRequested) {
                        return -500;
                    }
                    String line;
                    if ((line = readLine()).equals(".") || line.equals("\r\n") || line.equals("IO")) {
                        selected.selected = true;
                        break;
                    }
                    // In text mode a part ends at "--" + boundary (hidden true: another part
                    // follows) or at "--" + boundary + "--" (hidden false: the last part), where
                    // iconPath holds the boundary.
                    if (!selected.iconPath.equals("")) {
                        if (line.equals("--" + selected.iconPath + "--")) {
                            selected.hidden = false;
                            break;
                        }
                        if (line.equals("--" + selected.iconPath)) {
                            selected.hidden = true;
                            break;
                        }
                    }
                    if (!line.equals("") && !hasCarriedLine) {
                        carriedLine = line;
                        hasCarriedLine = true;
                        readContent(item, selected, ss);
                        break;
                    }
                    if (!line.equals("") && hasCarriedLine) {
                        buffer.append(line);
                    }
                    // Once the joined text passes AppConstants.chunkThreshold,
                    // Base64.decodeWithHeader decodes a leading portion into "data", which goes to
                    // the byte stream, and returns the undecoded rest in "str" to start the next
                    // buffer, so long bodies are decoded piece by piece.
                    if (buffer.length() > AppConstants.chunkThreshold) {
                        Hashtable decoded = Base64.decodeWithHeader(buffer.toString());
                        (buffer = new StringBuffer()).append(decoded.get("str"));
                        byte[] data = (byte[]) decoded.get("data");
                        try {
                            stream.write(data, 0, data.length);
                        } catch (Exception e) {
                            Log.lock();
                            Log.log("getContent error,line is 2051,info is" + e, (byte) 2);
                            Log.unlock();
                        }
                    }
                }
                if (ss != null && ss.stopRequested) {
                    return -500;
                }
                // Leftover text is decoded in one go. The collected bytes are then turned into
                // text by ByteTextCodec.decodeText, and the carry flag is cleared for the next
                // part.
                if (buffer.length() > 0) {
                    byte[] data = Base64.decode(buffer.toString());
                    try {
                        stream.write(data, 0, data.length);
                    } catch (Exception e) {
                        Log.lock();
                        Log.log("getContent error,line is 2076,info is" + e, (byte) 2);
                        Log.unlock();
                    }
                }
                if (ss != null && ss.stopRequested) {
                    return -500;
                }
                if (stream.size() > 0) {
                    byte[] data = stream.toByteArray();
                    item.body = ByteTextCodec.decodeText(ByteTextCodec.copyRange(data, 0, data.length));
                }
                stream.reset();
                buffer.delete(0, buffer.length());
                hasCarriedLine = false;
                return 1;
            }
            if (ss != null && ss.stopRequested) {
                return -500;
            }
            // Field roles in multipart mode: title and caption hold the current header's name and
            // value, account the joined Content-Type, password the joined Content-Disposition, url
            // the transfer encoding, email the name parameter, host the filename, phone the
            // Content-ID, index the X-Attachment-Size (-1 when unknown or 0), and status the
            // X-No-Attachment or X-Attachment-False value. visible marks a text part, locked an
            // attachment, and hidden means the walk is inside a part's headers.
            selected.title = "";
            selected.caption = "";
            selected.visible = true;
            selected.locked = false;
            selected.url = "";
            selected.account = "";
            selected.password = "";
            selected.host = "";
            selected.email = "";
            selected.status = "False";
            selected.index = -1;
            selected.phone = "";
            selected.level = 1;
            String boundary = "";
            // For boundary "b" and the lines "--b", "Content-Type: text/plain", "", "SGk=",
            // "--b--" and ".", the first line enters the headers, the blank line sets level 2, and
            // the recursive text-mode read decodes "SGk=" into the bytes of "Hi" for item.body,
            // stopping at "--b--". The walk then reads "." and returns 1.
            while (ss == null || !ss.stopRequested) {
                // A deeper call that reached the end of the message sets selected, and this check
                // lets each level return as soon as it sees that.
                if (selected.selected) {
                    return 1;
                }
                String line;
                if (!(line = readLine()).equals(".") && !line.equals("\r\n") && !line.equals("IO")) {
                    // The closing delimiter clears hidden and is then treated as an empty line
                    // outside the headers, so the epilogue lines after it are ignored until the
                    // message end.
                    if (line.equals("--" + selected.iconPath + "--")) {
                        selected.hidden = false;
                        line = "";
                    }
                    if (line.equals("--" + selected.iconPath)) {
                        selected.hidden = true;
                        continue;
                    }
                    // A blank line while hidden ends a part's headers. For an attachment (locked),
                    // a MailFolder is appended with the UID, Content-ID, size and name, where a
                    // sanitized Content-Disposition filename overrides the Content-Type name. Its
                    // mode is 0 when status is "false" (ignoring case) and 2 otherwise, and the
                    // item's kind becomes 1.
                    if (selected.hidden && line.equals("")) {
                        if (selected.locked) {
                            if (ss != null && ss.stopRequested) {
                                return -500;
                            }
                            item.setHasAttachments(true);
                            MailFolder[] temp;
                            if (item.attachments != null && item.attachments.length > 0) {
                                temp = new MailFolder[item.attachments.length + 1];
                                System.arraycopy(item.attachments, 0, temp, 0, temp.length - 1);
                            } else {
                                temp = new MailFolder[1];
                            }
                            MailFolder ats = new MailFolder();
                            ats.name = item.uid;
                            ats.address = selected.phone;
                            if (selected.email == null) {
                                ats.user = "";
                            } else {
                                ats.user = MailUtils.decodeMimeWords(selected.email);
                            }
                            if (selected.host != null && !selected.host.equals("")) {
                                ats.user = MailUtils.sanitizeFileName(MailUtils.decodeMimeWords(selected.host));
                            }
                            ats.port = selected.index;
                            if (MailUtils.equalsIgnoreCase(selected.status, "false")) {
                                ats.setMode((byte) 0);
                            } else {
                                ats.setMode((byte) 2);
                            }
                            String ex = MailUtils.decodeMimeWords(selected.host);
                            String extension;
                            if (ex.lastIndexOf('.') >= 0) {
                                extension = ex.substring(ex.lastIndexOf('.') + 1, ex.length()).toLowerCase();
                            } else {
                                extension = "unknow";
                            }
                            ats.host = extension;
                            temp[temp.length - 1] = ats;
                            item.attachments = temp;
                            item.setHasAttachments(true);
                            item.kind = 1;
                            selected.level = 3;
                        }
                        // The part's level is then set for reading its body: 3 for an attachment,
                        // 1 for a non-attachment with its own boundary, 2 for a text part and 4
                        // for other parts.
                        if (!boundary.equals("") && !selected.locked) {
                            selected.level = 1;
                        }
                        if (!selected.locked && selected.visible && boundary.equals("")) {
                            selected.level = 2;
                        }
                        if (!selected.locked && !selected.visible && boundary.equals("")) {
                            selected.level = 4;
                        }
                        if (ss != null && ss.stopRequested) {
                            return -500;
                        }
                        // Within this branch hidden is true and line is empty, so the body is read
                        // unless the part is an attachment whose status is "false". With a nested
                        // boundary, the walk recurses on a copy of selected whose iconPath is the
                        // inner boundary; otherwise the same record is passed at level 2, 3 or 4,
                        // and its text mode reads the body up to the next delimiter.
                        if (!selected.locked || !selected.hidden || !line.equals("") ||
                                !MailUtils.equalsIgnoreCase(selected.status, "false")) {
                            if (!boundary.equals("")) {
                                ConfigRecord node = selected.copy();
                                node.iconPath = boundary;
                                readContent(item, node, ss);
                                // The inner walk reads on to the end of the message; its end is this walk's end.
                                selected.selected = node.selected;
                            } else {
                                readContent(item, selected, ss);
                                if (selected.selected) {
                                    return 1;
                                }
                            }
                        }
                        // After each part the record is reset with hidden set, ready for the next
                        // part's headers.
                        selected.hidden = true;
                        selected.title = "";
                        selected.caption = "";
                        selected.visible = true;
                        selected.locked = false;
                        selected.url = "";
                        selected.account = "";
                        selected.password = "";
                        selected.host = "";
                        selected.status = "False";
                        selected.index = -1;
                        selected.email = "";
                        selected.phone = "";
                        selected.level = 1;
                        boundary = "";
                    } else {
                        if (ss != null && ss.stopRequested) {
                            return -500;
                        }
                        // Header lines are parsed only inside a part's header block. A folded line
                        // keeps the previous header name in title and replaces caption, and the
                        // Content-Type and Content-Disposition cases append it to their joined
                        // values.
                        if (selected.hidden) {
                            if (!line.substring(0, 1).equals(" ") && !line.substring(0, 1).equals("\t")) {
                                int index = line.indexOf(":");
                                if (index < 0) {
                                    continue;
                                }
                                selected.title = line.substring(0, index);
                                selected.caption = line.substring(index + 1, line.length());
                            } else {
                                line = line.substring(1, line.length());
                                selected.caption = line;
                            }
                            if (selected.title.equals("Content-Type")) {
                                selected.account = selected.account + selected.caption;
                                // A Content-Type without "text" marks a non-text part and is
                                // searched for a nested boundary; the name parameter is taken
                                // either way.
                                if (selected.account.indexOf("text") >= 0) {
                                    selected.visible = true;
                                } else {
                                    selected.visible = false;
                                    boundary = MailUtils.extractQuotedValue(selected.account, "boundary");
                                }
                                selected.email = MailUtils.extractQuotedValue(selected.account, "name");
                            }
                            if (selected.title.equals(transferEncodingHeader)) {
                                selected.url = MailUtils.extractValue(line, transferEncodingHeader);
                            }
                            if (selected.title.equals("Content-Disposition")) {
                                selected.password = selected.password + selected.caption;
                                // "attachment" anywhere in the joined Content-Disposition marks
                                // the part as an attachment and takes its filename parameter.
                                if (selected.password.indexOf("attachment") >= 0) {
                                    selected.locked = true;
                                    item.setHasAttachments(true);
                                    selected.host = MailUtils.extractQuotedValue(selected.password, "filename");
                                } else {
                                    selected.locked = false;
                                    selected.host = "";
                                }
                            }
                            if (ss != null && ss.stopRequested) {
                                return -500;
                            }
                            if (selected.title.equals("X-Attachment-Size")) {
                                try {
                                    // A size of 0 is stored as -1, the same as no size; an
                                    // unparsable value leaves index unchanged.
                                    selected.index = Integer.parseInt(MailUtils.extractValue(line, "X-Attachment-Size")) == 0 ? -1
                                            : Integer.parseInt(MailUtils.extractValue(line, "X-Attachment-Size"));
                                } catch (Exception e2) {
                                }
                            }
                            if (selected.title.equals("X-No-Attachment")) {
                                selected.status = MailUtils.extractValue(line, "X-No-Attachment");
                            }
                            if (selected.title.equals("X-Attachment-False")) {
                                selected.status = MailUtils.extractValue(line, "X-Attachment-False");
                            }
                            if (selected.title.equals("Content-ID")) {
                                selected.phone = MailUtils.extractValue(line, "Content-ID");
                            }
                        }
                    }
                } else {
                    // ".", "\r\n" or "IO" marks the end of the message, and the check at the top
                    // of the loop then returns 1.
                    selected.selected = true;
                }
            }
            // Reached only when the loop exits because ss asked to stop.
            return -500;
        } catch (Exception e) {
            Log.lock();
            Log.log("getContent error,line is 2425,info is" + e, (byte) 2);
            Log.unlock();
            return 1;
        }
    }

    /**
     * Sends one message over SMTP, authenticating first when not logged in. Recipients come from
     * myItem.login (To), myItem.server (Cc) and myItem.token (Bcc), one RCPT TO each, with the
     * replies read but not checked. Kinds 4 and 6 send only "EFWD uid", kind 2 sends "EFWD uid"
     * followed by the written message, and other kinds send "DATA" and then the message. The end
     * marker "." must be answered with "250". Returns 0, -30 when MAIL FROM is refused, -31 when
     * DATA or EFWD is not answered with "354", -11 for a bad final reply, -66 on an "IO" read,
     * -500, -501, or a write code.
     */
    public final int sendMail(SyncCanvas ls, MailMessage myItem) {
        int code;
        selfInRecipients = true;
        if (!loggedIn) {
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                return -501;
            }
            if ((code = authenticate(ls)) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                disconnect2();
                return -501;
            }
            setProgress(ls, 28);
        }
        // With ac.isOption2() and a message not marked by both subjectPrefix and bodyPrefix, the
        // own address, wrapped in angle brackets if needed, is looked for in To, Cc and Bcc; each
        // loop stops at the first match.
        if (ac.isOption2() &&
                (!myItem.email.startsWith(AppConstants.subjectPrefix) ||
                        !myItem.body.startsWith(AppConstants.bodyPrefix))) {
            String[] toAddrs = MailUtils.splitAngleBrackets(myItem.login);
            String[] ccAddrs = MailUtils.splitAngleBrackets(myItem.server);
            String[] bccAddrs = MailUtils.splitAngleBrackets(myItem.token);
            String myAddress = ac.address;
            selfInRecipients = false;
            if (!myAddress.startsWith("<")) {
                myAddress = "<" + myAddress + ">";
            }
            for (int i = 0; !selfInRecipients && toAddrs != null && i < toAddrs.length; i++) {
                if (MailUtils.extractAngleTail(toAddrs[i]).equals(myAddress)) {
                    selfInRecipients = true;
                }
            }
            for (int i = 0; !selfInRecipients && ccAddrs != null && i < ccAddrs.length; i++) {
                if (MailUtils.extractAngleTail(ccAddrs[i]).equals(myAddress)) {
                    selfInRecipients = true;
                }
            }
            for (int i = 0; !selfInRecipients && bccAddrs != null && i < bccAddrs.length; i++) {
                if (MailUtils.extractAngleTail(bccAddrs[i]).equals(myAddress)) {
                    selfInRecipients = true;
                }
            }
        }
        if (ls != null && ls.stopRequested) {
            disconnect2();
            return -500;
        }
        if ((code = writeLine("MAIL FROM:<" + fromAddress + ">")) < 0) {
            return code;
        }
        String line = readLine();
        if (line.equals("IO")) {
            return -66;
        }
        if (!MailUtils.startsWithIgnoreCase(line, "250")) {
            Log.lock();
            Log.log("MAIL FROM:<" + fromAddress + ">，返回错误信息：" + line, (byte) 2);
            Log.unlock();
            return -30;
        }
        if (ls != null && ls.stopRequested) {
            disconnect2();
            return -500;
        }
        setProgress(ls, 30);

        String[] addrs = MailUtils.splitAngleBrackets(myItem.login);
        for (int i = 0; addrs != null && i < addrs.length; i++) {
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            // Recipients with Chinese characters are sent as a UTF-8 Base64 encoded word, "RCPT
            // TO:=?utf-8?B?...?="; others are sent as the address part that
            // MailUtils.extractAngleTail returns.
            if (MailUtils.containsChinese(MailUtils.extractAngleTail(addrs[i]))) {
                code = writeLine("RCPT TO:=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(MailUtils.extractAngleTail(addrs[i])))) + "?=");
            } else {
                code = writeLine("RCPT TO:" + MailUtils.extractAngleTail(addrs[i]));
            }
            if (code < 0) {
                return code;
            }
            readLine();
        }
        setProgress(ls, 33);
        addrs = MailUtils.splitAngleBrackets(myItem.server);
        for (int i = 0; addrs != null && i < addrs.length; i++) {
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            if (MailUtils.containsChinese(MailUtils.extractAngleTail(addrs[i]))) {
                code = writeLine("RCPT TO:=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(MailUtils.extractAngleTail(addrs[i])))) + "?=");
            } else {
                code = writeLine("RCPT TO:" + MailUtils.extractAngleTail(addrs[i]));
            }
            if (code < 0) {
                return code;
            }
            readLine();
        }
        setProgress(ls, 35);
        addrs = MailUtils.splitAngleBrackets(myItem.token);
        for (int i = 0; addrs != null && i < addrs.length; i++) {
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            if (MailUtils.containsChinese(MailUtils.extractAngleTail(addrs[i]))) {
                code = writeLine("RCPT TO:=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(MailUtils.extractAngleTail(addrs[i])))) + "?=");
            } else {
                code = writeLine("RCPT TO:" + MailUtils.extractAngleTail(addrs[i]));
            }
            if (code < 0) {
                return code;
            }
            readLine();
        }
        if (ls != null && ls.stopRequested) {
            disconnect2();
            return -500;
        }
        // When the own address is in no recipient list, it is added as an extra recipient, except
        // for kinds 4 and 6.
        if (ac.isOption2() && !selfInRecipients &&
                myItem.getKind() != 6 &&
                myItem.getKind() != 4) {
            String receivers = ac.address;
            if (!receivers.startsWith("<")) {
                receivers = "<" + receivers + ">";
            }
            if (MailUtils.containsChinese(receivers)) {
                code = writeLine("RCPT TO:=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(receivers))) + "?=");
            } else {
                code = writeLine("RCPT TO:" + MailUtils.extractAngleTail(receivers));
            }
            if (code < 0) {
                return code;
            }
            readLine();
        }
        if (ls != null && ls.stopRequested) {
            disconnect2();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            disconnect2();
            return -501;
        }
        setProgress(ls, 38);
        if (myItem.getKind() != 6 && myItem.getKind() != 4) {
            if (myItem.getKind() != 2) {
                if ((code = writeLine("DATA")) < 0) {
                    return code;
                }
                String line2 = readLine();
                if (line2.equals("IO")) {
                    return -66;
                }
                if (!MailUtils.startsWithIgnoreCase(line2, "354")) {
                    Log.lock();
                    Log.log("DATA，返回错误信息：" + line2, (byte) 2);
                    Log.unlock();
                    return -31;
                }
            } else {
                if ((code = writeLine("EFWD " + myItem.uid)) < 0) {
                    return code;
                }
                String line2 = readLine();
                if (line2.equals("IO")) {
                    return -66;
                }
                if (!MailUtils.startsWithIgnoreCase(line2, "354")) {
                    Log.lock();
                    Log.log("EFWD " + myItem.uid + "，返回错误信息：" + line2, (byte) 2);
                    Log.unlock();
                    return -31;
                }
            }
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            setProgress(ls, 44);
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
            if (LockObjects.stopAccount.equals(ac.login) ||
                    LockObjects.stopAccount.equals("All")) {
                disconnect2();
                return -501;
            }
            if (myItem.getKind() != 6 && myItem.getKind() != 4 &&
                    (code = writeMessage(myItem, ls)) < 0) {
                if (code == -500) {
                    forceDisconnect();
                }
                return code;
            }
        } else {
            if ((code = writeLine("EFWD " + myItem.uid)) < 0) {
                return code;
            }
            String line2 = readLine();
            if (line2.equals("IO")) {
                return -66;
            }
            if (!MailUtils.startsWithIgnoreCase(line2, "354")) {
                Log.lock();
                Log.log("EFWD " + myItem.uid + "返回错误信息：" + line2, (byte) 2);
                Log.unlock();
                return -31;
            }
            if (ls != null && ls.stopRequested) {
                disconnect2();
                return -500;
            }
        }
        setProgress(ls, 70);
        // From here on the server is taking message data, so a stop uses forceDisconnect; a QUIT
        // line at this point would be read as part of the message.
        if (ls != null && ls.stopRequested) {
            forceDisconnect();
            return -500;
        }
        if (LockObjects.stopAccount.equals(ac.login) ||
                LockObjects.stopAccount.equals("All")) {
            forceDisconnect();
            return -501;
        }
        // A lone "." ends the data; after a 500 ms pause, the reply must start with "250" for the
        // message to count as accepted.
        writeLine(".");
        MailUtils.sleep(500L);
        line = readLine();
        if (line.equals("IO")) {
            return -66;
        }
        setProgress(ls, 75);
        if (MailUtils.startsWithIgnoreCase(line, "250")) {
            return 0;
        } else {
            Log.lock();
            Log.log("发送结束标记.，返回错误信息：" + line, (byte) 2);
            Log.unlock();
            return -11;
        }
    }

    /**
     * Writes the message headers and MIME body after DATA or EFWD: Date, From, Subject, the
     * optional X-PushEmail-Bcc, To, Cc, Bcc and Disposition-Notification-To, then a
     * multipart/mixed body whose boundary is the current time in milliseconds plus a fixed suffix.
     * The first part is the Base64 body text; attachments follow, each streamed from its stored
     * file. Returns 0, -500 on a stop, a write code, or -3 when an exception occurs.
     */
    public final int writeMessage(MailMessage item, SyncCanvas ls) {
        int code;
        try {
            if ((code = writeLine("Date: " + MailUtils.formatRfc822Now())) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            // With a non-blank ac.email, the From header carries it as a UTF-8 Base64 encoded word
            // before the address in angle brackets.
            if (!ac.email.trim().equals("")) {
                nickName = "=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(ac.email.trim()))) + "?=";
                code = writeLine("From: \"" + nickName + "\"<" + fromAddress + ">");
            } else {
                code = writeLine("From: " + fromAddress);
            }
            if (code < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            // Subjects over 30 characters are split into 30-character slices, each its own encoded
            // word; the first goes on the Subject line and the rest on continuation lines that
            // start with a space. For 70 characters the slices are 0-29, 30-59 and 60-69, the last
            // window clipped to the length. Shorter subjects go as one encoded word, or as an
            // empty header when blank.
            if (item.email.length() > 30) {
                if ((code = writeLine("Subject: =?" +
                        charset + "?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(item.email.substring(0, 30)))) +
                        "?=")) < 0) {
                    return code;
                }
                int m = 30;
                int n = 60;
                while (true) {
                    if (n > item.email.length()) {
                        n = item.email.length();
                    }
                    if ((code = writeLine(" =?" + charset + "?B?" +
                            new String(Base64.encode(ByteTextCodec.encodeText(item.email.substring(m, n)))) +
                            "?=")) < 0) {
                        return code;
                    }
                    if (n == item.email.length()) {
                        break;
                    }
                    m = m + 30;
                    n = n + 30;
                }
            } else {
                if ((code = writeLine("Subject: " + (item.email.length() == 0 ? ""
                        : "=?utf-8?B?" +
                        new String(Base64.encode(ByteTextCodec.encodeText(item.email))) + "?="))) < 0) {
                    return code;
                }
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if (ac.isOption2() && !selfInRecipients &&
                    (code = writeLine("X-PushEmail-Bcc: 1")) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if ((code = writeLine("To: " + MailUtils.buildAddressHeader(item.login))) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if (item.server != null && !item.server.equals("") &&
                    (code = writeLine("Cc: " + MailUtils.buildAddressHeader(item.server))) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            // When the own address was missing from the recipients, it is appended to Bcc with
            // ac.email as a quoted display name and a trailing ";", giving for example
            // "\"Me\"<me@x>;". An empty Bcc is not written.
            String bcc = item.token;
            if (ac.isOption2() && !selfInRecipients) {
                String bccCorrected = ac.address;
                String dispName = "";
                if (!ac.email.trim().equals("")) {
                    dispName = "\"" + ac.email + "\"";
                }
                if (!bccCorrected.startsWith("<")) {
                    bccCorrected = "<" + bccCorrected + ">";
                }
                bcc = bcc + dispName + bccCorrected + ";";
            }
            if (bcc != null && !bcc.equals("") &&
                    (code = writeLine("Bcc: " + MailUtils.buildAddressHeader(bcc))) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if (item.dispositionTo != null && !item.dispositionTo.equals("") &&
                    (code = writeLine("Disposition-Notification-To: " + MailUtils.buildAddressHeader(item.dispositionTo))) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            setProgress(ls, 46);
            // The boundary differs from message to message because it is built from
            // System.currentTimeMillis().
            String nameBoundary = System.currentTimeMillis() + "@pushmail-java-client";
            if ((code = writeLine("Content-Type: multipart/mixed;boundary=\"" + nameBoundary + "\"")) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if ((code = writeCrLf()) < 0) {
                return code;
            }
            if ((code = writeLine("--" + nameBoundary)) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if ((code = writeLine("Content-Type: text/plain;charset=" + charset)) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if ((code = writeLine(transferEncodingHeader + ": base64")) < 0) {
                return code;
            }
            if ((code = writeCrLf()) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (item.body != null && item.body.length() > 0) {
                if (ls != null && ls.stopRequested) {
                    return -500;
                }
                // The body is encoded by ByteTextCodec.encodeText and sent in 63-byte groups, each
                // becoming an 84-character Base64 line followed by a 50 ms pause; the last group
                // may be shorter. An empty body is sent as the Base64 of three spaces, "ICAg".
                byte[] encodedBody = ByteTextCodec.encodeText(item.body);
                DataInputStream bodyStream = new DataInputStream(new ByteArrayInputStream(encodedBody));
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int b;
                while ((b = bodyStream.read()) != -1) {
                    message.write(b);
                    if (message.size() == 63) {
                        if (ls != null && ls.stopRequested) {
                            bodyStream.close();
                            return -500;
                        }
                        if ((code = writeLine(new String(Base64.encode(message.toByteArray())))) < 0) {
                            return code;
                        }
                        MailUtils.sleep(50L);
                        message.reset();
                    }
                }
                if (message.size() != 0) {
                    if (ls != null && ls.stopRequested) {
                        return -500;
                    }
                    if ((code = writeLine(new String(Base64.encode(message.toByteArray())))) < 0) {
                        return code;
                    }
                    MailUtils.sleep(50L);
                    message.reset();
                }
            } else if ((code = writeLine(new String(Base64.encode("   ".getBytes())))) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            if ((code = writeCrLf()) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            setProgress(ls, 50);
            MailFolder[] ats = item.attachments;
            if (ats != null && ats.length > 0) {
                for (int i = 0; i < ats.length; i++) {
                    if (ls != null && ls.stopRequested) {
                        return -500;
                    }
                    MailFolder ats2 = ats[i];
                    // Attachments in mode 0 or 6 are skipped, and for kinds 2, 4 and 6 those in
                    // mode 2 are skipped too. A part whose extension, as normalized by AttType, is
                    // "png" or "jpg" is labelled image/jpeg, any other part text/plain with the
                    // charset; the filename goes as an encoded word on a continuation line.
                    if (ats2.getMode() != 0 && ats2.getMode() != 6 &&
                            (item.getKind() != 6 && item.getKind() != 2 && item.getKind() != 4 || ats2.getMode() != 2)) {
                        AttType instance = new AttType();
                        String extension = instance.normalize(ats2.host);
                        boolean flag2 = extension.equals("png");
                        if (extension.equals("jpg")) {
                            flag2 = true;
                        }
                        if ((code = writeCrLf()) < 0) {
                            return code;
                        }
                        if ((code = writeLine("--" + nameBoundary)) < 0) {
                            return code;
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        if (!flag2) {
                            if ((code = writeLine("Content-Type: text/plain;charset=\"" + charset + "\"")) < 0) {
                                return code;
                            }
                        } else {
                            if ((code = writeLine("Content-Type: image/jpeg")) < 0) {
                                return code;
                            }
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        if ((code = writeLine(transferEncodingHeader + ": base64")) < 0) {
                            return code;
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        if ((code = writeLine("Content-Disposition: attachment;")) < 0) {
                            return code;
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        instance = new AttType();
                        if ((code = writeLine(" filename=\"=?" + charset + "?B?" +
                                new String(Base64.encode(ByteTextCodec.encodeText(ats2.user))) + "?=\"")) < 0) {
                            return code;
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        if ((code = writeCrLf()) < 0) {
                            return code;
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        stream.reset();
                        // The file path has the same form as in downloadAttachment: path + "Acc" +
                        // account + "/Mail" + mailId + "/" + address + "." + host. A "." and the
                        // conversion kind, without a leading "-", are added unless password is
                        // empty, "original", "notconvert" or "unsurport"; fileNamePart turns "/"
                        // and "\" into "_".
                        String attachmentPath = ats2.path + "Acc" + item.account + "/" + "Mail" +
                                item.mailId + "/" + fileNamePart(ats2.address) + "." + fileNamePart(ats2.host);
                        if (ats2.password != null && !ats2.password.equals("") &&
                                !ats2.password.equals("original") &&
                                !ats2.password.equals("notconvert") &&
                                !ats2.password.equals("unsurport")) {
                            attachmentPath = attachmentPath + "." +
                                    fileNamePart(ats2.password.startsWith("-") ? ats2.password.substring(1, ats2.password.length())
                                            : ats2.password);
                        }
                        if (ls != null && ls.stopRequested) {
                            return -500;
                        }
                        FileTool file = new FileTool();
                        if (file.open(attachmentPath, 1)) {
                            SyncCanvas.statusText = AppConstants.downloadPrefix + ats2.user;
                            long totalCount = file.getFileSize();
                            long fileLength = totalCount;
                            // The file goes out in 567-byte chunks, each an exact 756-character
                            // Base64 line, with a 600 ms pause. Progress is the percentage sent,
                            // so a 1134-byte file shows 50 and then 100. An empty file sends no
                            // lines and never reaches the division, and a file that cannot be
                            // opened leaves the part headers without content.
                            byte[] buffer = new byte[567];
                            DataInputStream streams = file.openDataInputStream();
                            while (fileLength > 0L) {
                                if (fileLength < 567) {
                                    buffer = new byte[(int) fileLength];
                                }
                                streams.readFully(buffer);
                                if ((code = writeLine(new String(Base64.encode(buffer)))) < 0) {
                                    streams.close();
                                    file.close2();
                                    return code;
                                }
                                MailUtils.sleep(600L);
                                fileLength -= (long) buffer.length;
                                setProgress(ls, (int) (100L * (totalCount - fileLength) / totalCount));
                            }
                            streams.close();
                            file.close2();
                            SyncCanvas.statusText = AppConstants.downloadDone;
                            if (ls != null && ls.stopRequested) {
                                return -500;
                            }
                            continue;
                        }
                        file.close2();
                    }
                }
            }
            if ((code = writeLine("--" + nameBoundary + "--")) < 0) {
                return code;
            }
            if (ls != null && ls.stopRequested) {
                return -500;
            }
            setProgress(ls, 55);
            return 0;
        } catch (Exception e) {
            Log.lock();
            Log.log("send10=" + e + " " + e.getMessage(), (byte) 2);
            Log.unlock();
            return -3;
        }
    }

    /**
     * Fetches one attachment (folderItem) of a stored mail with ERET and saves it, logging in
     * first with folderItem as mailBox so that SET MAXSIZE can apply. folderItem.password is the
     * conversion kind: "unsurport" is refused with -22 unless AppConstants.allowUnsupported is
     * set, in which case it is fetched as "notconvert". A kind starting with "+" is a container
     * whose listing is read with readMail; otherwise Base64 content is read up to ".". Returns 0
     * or the status-sync result on success, -33 when space is short, -28 on a refused command or a
     * failed save, and -500 on a stop.
     */
    public final int downloadAttachment(MailMessage mailItem, MailFolder folderItem, Downloader loading) {
        try {
            int code;
            if (!loggedIn &&
                    (code = login(null, folderItem, loading, true)) < 0) {
                return code;
            }
            if (loading != null && loading.stopRequested) {
                return -500;
            }
            new AttType();
            String kind = folderItem.password;
            if (kind.equals("unsurport")) {
                if (!AppConstants.allowUnsupported) {
                    return -22;
                }
                kind = "notconvert";
            }
            if (!kind.startsWith("+") && !FileTool.checkAvailableSpace()) {
                return -33;
            }
            if (loading != null && loading.stopRequested) {
                return -500;
            }
            String prefix = "ERET " + folderItem.name + " ";
            String withId = prefix + folderItem.address;
            String command;
            // For name "u1", address "2" and kind "-jpg" the command is "ERET u1 2 -jpg"; a
            // "notconvert" kind, or "original" in any case, becomes "ERET u1 2 ORIGINAL".
            if (!kind.equals("notconvert") && !kind.equalsIgnoreCase("original")) {
                if (!kind.equals("-png") && !kind.equals("-jpg") || !AppConstants.extendedSupported) {
                    command = withId + " " + kind;
                } else {
                    command = withId + " " + kind;
                }
            } else {
                command = withId + " ORIGINAL";
            }
            if ((code = writeLine(command)) < 0) {
                return code;
            }
            if (loading != null && loading.stopRequested) {
                return -500;
            }
            String result = readLine();
            if (MailUtils.startsWithIgnoreCase(result, errorReply)) {
                Log.lock();
                Log.log(command + "，返回错误消息：" + result, (byte) 2);
                Log.unlock();
                return -28;
            }
            if (loading != null && loading.stopRequested) {
                return -500;
            }
            if (MailUtils.startsWithIgnoreCase(result, okReply)) {
                StringBuffer decodeSource = new StringBuffer();
                ByteArrayOutputStream attachmentStream = new ByteArrayOutputStream();
                if (loading != null && loading.stopRequested) {
                    return -500;
                }
                // Container case: each child entry from readMail gets folderItem as its parent,
                // mode 0 and the mail's UID, and the list is written to "E" + address + ".bdy" in
                // the mail's folder. folderItem then becomes mode 2 with these children and is
                // written back into its parent's list, found by matching address: the parent's "E"
                // + address file, or "E0.bdy" at the top level.
                if (kind.startsWith("+")) {
                    MailMessage attachmentContent = readMail();
                    if (loading != null && loading.stopRequested) {
                        return -500;
                    }
                    MailFolder[] nAttachments;
                    if ((nAttachments = attachmentContent.attachments) != null && nAttachments.length > 0) {
                        for (int u = 0; u < nAttachments.length; u++) {
                            nAttachments[u].parent = folderItem;
                            nAttachments[u].setMode((byte) 0);
                            nAttachments[u].name = mailItem.uid;
                        }
                    }
                    MailUtils.checkStorageRoot();
                    folderItem.path = AppConstants.storageRoot;
                    String fname = folderItem.path + "Acc" + mailItem.account + "/" + "Mail" +
                            mailItem.mailId + "/E" + fileNamePart(folderItem.address) + ".bdy";
                    if (loading != null && loading.stopRequested) {
                        return -500;
                    }
                    FileTool simpleLog = new FileTool();
                    if (simpleLog.open(fname, 3)) {
                        simpleLog.write(RecordCodec.writeEntries(nAttachments));
                    }
                    simpleLog.close2();
                    if (loading != null && loading.stopRequested) {
                        return -500;
                    }
                    folderItem.setMode((byte) 2);
                    folderItem.children = nAttachments;
                    folderItem.setEnabled(true);
                    String listName;
                    if (folderItem.parent != null) {
                        listName = folderItem.parent.path + "Acc" + mailItem.account + "/" + "Mail" +
                                mailItem.mailId + "/E" + fileNamePart(folderItem.parent.address) + ".bdy";
                    } else {
                        listName = mailItem.basePath + "Acc" + mailItem.account + "/" + "Mail" +
                                mailItem.mailId + "/E0.bdy";
                    }
                    if (loading != null && loading.stopRequested) {
                        return -500;
                    }
                    if (simpleLog.open(listName, 3)) {
                        MailFolder[] siblings;
                        if ((siblings = RecordCodec.readEntries(simpleLog.readAll())) != null && siblings.length > 0) {
                            for (int i = 0; i < siblings.length; i++) {
                                if (siblings[i].address.equals(folderItem.address)) {
                                    siblings[i] = folderItem;
                                    break;
                                }
                            }
                            boolean isSuccess = simpleLog.write(RecordCodec.writeEntries(siblings));
                            simpleLog.close2();
                            if (isSuccess) {
                                if (loading != null && loading.stopRequested) {
                                    return -500;
                                }
                                // Same ending as the content case: without status flags the
                                // pending-status store is dropped and 0 returned; otherwise
                                // updateMailStatus and then syncMailStatus decide the result.
                                if (!ac.isStatusFlag0() && !ac.isStatusFlag1()) {
                                    MailRecordStore rms = new MailRecordStore();
                                    rms.deleteStore("headersStatusTemp" + ac.login);
                                    return 0;
                                }
                                int statusCode;
                                if ((statusCode = updateMailStatus(null, loading)) != -500) {
                                    statusCode = syncMailStatus(null, loading);
                                }
                                return statusCode;
                            }
                            // A failed list write undoes the container change on folderItem before
                            // returning -28.
                            folderItem.setMode((byte) 0);
                            folderItem.setEnabled(false);
                            folderItem.children = null;
                            return -28;
                        }
                        folderItem.setMode((byte) 0);
                        folderItem.setEnabled(false);
                        folderItem.children = null;
                        simpleLog.close2();
                        return -28;
                    }
                    folderItem.setMode((byte) 0);
                    folderItem.setEnabled(false);
                    folderItem.children = null;
                    simpleLog.close2();
                    return -28;
                }
                // Content case: lines are joined and decoded in chunks. At "." the rest is decoded
                // and written to the path built from folderItem, and folderItem (mode 2) replaces
                // its entry in the parent list. A "." line is the only normal end.
                while (loading == null || !loading.stopRequested) {
                    String line;
                    if ((line = readLine()).equals(".")) {
                        if (loading != null && loading.stopRequested) {
                            return -500;
                        }
                        if (decodeSource.length() > 0) {
                            byte[] bt = Base64.decode(decodeSource.toString());
                            try {
                                attachmentStream.write(bt, 0, bt.length);
                            } catch (Exception ex) {
                                Log.lock();
                                Log.log("atta error,line is 3662,info is" + ex, (byte) 2);
                                Log.unlock();
                            }
                        }
                        MailUtils.checkStorageRoot();
                        folderItem.path = AppConstants.storageRoot;
                        String attachmentPath = folderItem.path + "Acc" + mailItem.account + "/" + "Mail" +
                                mailItem.mailId + "/" + fileNamePart(folderItem.address) + "." + fileNamePart(folderItem.host);
                        if (folderItem.password != null && !folderItem.password.equals("") &&
                                !folderItem.password.equals("original") &&
                                !folderItem.password.equals("notconvert") &&
                                !folderItem.password.equals("unsurport")) {
                            attachmentPath = attachmentPath + "." +
                                    fileNamePart(folderItem.password.startsWith("-") ? folderItem.password.substring(1, folderItem.password.length())
                                            : folderItem.password);
                        }
                        if (loading != null && loading.stopRequested) {
                            return -500;
                        }
                        FileTool aFile = new FileTool();
                        if (aFile.open(attachmentPath, 3)) {
                            if (attachmentStream.size() > 0) {
                                aFile.write(attachmentStream.toByteArray());
                            }
                            aFile.close2();
                            if (loading != null && loading.stopRequested) {
                                return -500;
                            }
                            folderItem.setMode((byte) 2);
                            folderItem.setEnabled(false);
                            String fname;
                            if (folderItem.parent != null) {
                                fname = folderItem.parent.path + "Acc" + mailItem.account + "/" + "Mail" +
                                        mailItem.mailId + "/E" + fileNamePart(folderItem.parent.address) + ".bdy";
                            } else {
                                fname = mailItem.basePath + "Acc" + mailItem.account + "/" + "Mail" +
                                        mailItem.mailId + "/E0.bdy";
                            }
                            if (loading != null && loading.stopRequested) {
                                return -500;
                            }
                            if (aFile.open(fname, 3)) {
                                MailFolder[] nAttachments;
                                if ((nAttachments = RecordCodec.readEntries(aFile.readAll())) != null && nAttachments.length > 0) {
                                    for (int i = 0; i < nAttachments.length; i++) {
                                        if (nAttachments[i].address.equals(folderItem.address)) {
                                            nAttachments[i] = folderItem;
                                            break;
                                        }
                                    }
                                    aFile.write(RecordCodec.writeEntries(nAttachments));
                                    aFile.close2();
                                    // loading must be non-null at this point, since its title is
                                    // set without a check.
                                    loading.title = AppConstants.statusAttachmentSaved;
                                    ((Canvas) loading).repaint();
                                    if (loading != null && loading.stopRequested) {
                                        return -500;
                                    }
                                    if (!ac.isStatusFlag0() && !ac.isStatusFlag1()) {
                                        MailRecordStore rms = new MailRecordStore();
                                        rms.deleteStore("headersStatusTemp" + ac.login);
                                        return 0;
                                    }
                                    int statusCode;
                                    if ((statusCode = updateMailStatus(null, loading)) != -500) {
                                        statusCode = syncMailStatus(null, loading);
                                    }
                                    return statusCode;
                                }
                                aFile.close2();
                                return -28;
                            }
                            folderItem.setMode((byte) 0);
                            folderItem.setEnabled(false);
                            aFile.close2();
                            return -28;
                        }
                        aFile.close2();
                        return -28;
                    }
                    // "\r\n" and "IO" are readLine's failure values, so they end the download with -28.
                    if (line.equals("\r\n") || line.equals("IO")) {
                        return -28;
                    }
                    decodeSource.append(line);
                    // Chunked decoding as in readContent's text mode, but a failure to store the
                    // decoded bytes here ends the download with -28 instead of only being logged.
                    if (decodeSource.length() > AppConstants.chunkThreshold) {
                        Hashtable decodeResult = Base64.decodeWithHeader(decodeSource.toString());
                        decodeSource.delete(0, decodeSource.length());
                        decodeSource.append(decodeResult.get("str"));
                        byte[] bt = (byte[]) decodeResult.get("data");
                        try {
                            attachmentStream.write(bt, 0, bt.length);
                        } catch (Exception ex) {
                            Log.lock();
                            Log.log("atta error,line is 3636,info is" + ex, (byte) 2);
                            Log.unlock();
                            return -28;
                        }
                    }
                }
                return -500;
            }
            return -28;
        } catch (Exception ex) {
            Log.lock();
            Log.log("atta error,line is 3794,info is" + ex, (byte) 2);
            Log.unlock();
            return -28;
        }
    }

    /**
     * Uploads pending local status changes for the account under statusLock. Each pending
     * StatusFlags entry is sent as "STORE label +D", "+S" or "-S" (from flagToString) when
     * ac.isStatusFlag0() is set, or when the entry has flag four and ac.isStatusFlag1() is set.
     * Entries that the server confirms with "+OK" are removed; the rest, including refused or
     * unsent ones, are saved back for the next run. Returns 1, or -500 after disconnect2 when a
     * screen asked to stop.
     */
    private int updateMailStatus(SyncSource loading, Downloader loadingMails) {
        synchronized (LockObjects.statusLock) {
            MailRecordStore rms = new MailRecordStore();
            StatusFlags[] flags;
            if ((flags = rms.getUidTypes(ac.login)) != null && flags.length > 0) {
                if (loading != null) {
                    loading.statusText = AppConstants.statusUploading;
                    ((Canvas) loading).repaint();
                } else if (loadingMails != null) {
                    loadingMails.title = AppConstants.statusUploading;
                    ((Canvas) loadingMails).repaint();
                }
                StringBuffer command = new StringBuffer();
                for (int i = 0; i < flags.length && (loading == null || !loading.stopRequested) &&
                        (loadingMails == null || !loadingMails.stopRequested); i++) {
                    if ((flags[i].isFlagTwo() || !flags[i].isFlagTwo()) && ac.isStatusFlag0() ||
                            flags[i].isFlagFour() && ac.isStatusFlag1()) {
                        command.append("STORE ");
                        command.append(flags[i].label);
                        command.append(" ");
                        command.append(flagToString(flags[i]));
                        int code;
                        if ((code = writeLine(command.toString())) >= 0) {
                            String result = readLine();
                            if (MailUtils.startsWithIgnoreCase(result, okReply)) {
                                // Removing the confirmed entry shifts later ones down, so i steps
                                // back one to handle the same index again. For [A, B, C] with B
                                // confirmed at i 1, flags becomes [A, C], and the next pass
                                // handles C at index 1.
                                StatusFlags[] newFlags = new StatusFlags[flags.length - 1];
                                if (newFlags.length > 0) {
                                    if (i == 0) {
                                        System.arraycopy(flags, 1, newFlags, 0, flags.length - 1);
                                    } else if (i > 0 && i < flags.length - 1) {
                                        System.arraycopy(flags, 0, newFlags, 0, i);
                                        System.arraycopy(flags, i + 1, newFlags, i, flags.length - i - 1);
                                    } else if (i == flags.length - 1) {
                                        System.arraycopy(flags, 0, newFlags, 0, flags.length - 1);
                                    }
                                }
                                flags = newFlags;
                                --i;
                            } else {
                                Log.lock();
                                Log.log("上传邮件状态操作，返回数据错误，返回消息：" + result, (byte) 2);
                                Log.unlock();
                            }
                        } else {
                            Log.lock();
                            Log.log("上传邮件状态操作，上传数据错误，错误编号：" + code, (byte) 2);
                            Log.unlock();
                        }
                        // command is cleared only for entries that were sent, so it is empty at
                        // the start of every STORE line built.
                        command.delete(0, command.length());
                    }
                }
                rms.saveUidTypes(ac.login, flags);
                if (loading != null && loading.stopRequested || loadingMails != null && loadingMails.stopRequested) {
                    disconnect2();
                    escapePressed = false;
                    return -500;
                }
            } else {
                Log.lock();
                Log.log("没有需要上传的邮件状态", (byte) 5);
                Log.unlock();
            }
            return 1;
        }
    }

    /**
     * Downloads server status marks with XSTAT and XUIDL, applies them to the stored headers under
     * headerLock, then acknowledges each with "STORE label". XSTAT's first value is the count, and
     * "XUIDL i" returns the label (UID) and marks of message i. A header matched by UID changes
     * status: with the S mark, 0 becomes 2, 1 becomes 3 and 4 becomes 5; without it, 2 becomes 0,
     * 3 becomes 1 and 5 becomes 4. Returns 1, -1 when XSTAT is refused, a write code, -500 on a
     * stop, or -501 for an account stop.
     */
    private int syncMailStatus(SyncSource loading, Downloader loadingMails) {
        if (loading != null) {
            loading.statusText = AppConstants.statusFetching;
            ((Canvas) loading).repaint();
        } else if (loadingMails != null) {
            loadingMails.title = AppConstants.statusFetching;
            ((Canvas) loadingMails).repaint();
        }
        int code;
        if ((code = writeLine("XSTAT")) >= 0) {
            String line = readLine();
            if (loading != null && loading.stopRequested) {
                disconnect2();
                escapePressed = false;
                return -500;
            }
            if (MailUtils.startsWithIgnoreCase(line, okReply)) {
                int mc;
                if ((mc = Integer.parseInt(MailUtils.getArguments(line)[0])) > 0) {
                    Vector flagsVector = new Vector();
                    boolean saved = true;
                    synchronized (LockObjects.headerLock) {
                        MailRecordStore rms = new MailRecordStore();
                        MailEntry[] headers = rms.getHeaders(ac.login);
                        String[] uids = rms.getHeadersUidls(ac.login);
                        if (loading != null && loading.stopRequested || loadingMails != null && loadingMails.stopRequested) {
                            disconnect2();
                            escapePressed = false;
                            return -500;
                        }
                        boolean changed = false;
                        for (int i = 1; i <= mc && (loading == null || !loading.stopRequested); i++) {
                            if (LockObjects.stopAccount.equals(ac.login) ||
                                    LockObjects.stopAccount.equals("All")) {
                                return -501;
                            }
                            String result;
                            if (writeLine("XUIDL " + i) >= 0 &&
                                    MailUtils.startsWithIgnoreCase(result = readLine(), okReply)) {
                                StatusFlags flags = new StatusFlags();
                                flags.label = MailUtils.getArguments(result)[1];
                                applyFlags(MailUtils.getArguments(result)[2], flags);
                                if ((flags.isFlagTwo() || !flags.isFlagTwo()) && headers != null && headers.length > 0) {
                                    // UIDs and headers are matched by index; retrieveMail prepends
                                    // to both lists together, so the arrays stay aligned.
                                    for (int y = 0; y < uids.length; y++) {
                                        if (uids[y] != null && uids[y].trim().equals(flags.label)) {
                                            if (flags.isFlagTwo()) {
                                                if (headers[y].status == 1) {
                                                    headers[y].status = 3;
                                                    flags.setFlagEight(true);
                                                    changed = true;
                                                    break;
                                                }
                                                if (headers[y].status == 0) {
                                                    headers[y].status = 2;
                                                    flags.setFlagEight(true);
                                                    changed = true;
                                                    break;
                                                }
                                                if (headers[y].status == 4) {
                                                    headers[y].status = 5;
                                                    flags.setFlagEight(true);
                                                    changed = true;
                                                }
                                                break;
                                            }
                                            if (headers[y].status == 3) {
                                                headers[y].status = 1;
                                                flags.setFlagEight(true);
                                                changed = true;
                                                break;
                                            }
                                            if (headers[y].status == 2) {
                                                headers[y].status = 0;
                                                flags.setFlagEight(true);
                                                changed = true;
                                                break;
                                            }
                                            if (headers[y].status == 5) {
                                                headers[y].status = 4;
                                                flags.setFlagEight(true);
                                                changed = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                flagsVector.addElement(flags);
                            }
                        }
                        // Headers are saved only if a status changed; for the account on screen,
                        // MIDApp's items and counters are then rebuilt from the new array.
                        if (changed && (saved = rms.saveHeaders(ac.login, headers)) &&
                                MIDApp.currentAccount != null &&
                                MIDApp.currentAccount.login.equals(ac.login)) {
                            MIDApp.clearItems();
                            MIDApp.resetCounters();
                            MIDApp.items = headers;
                            MIDApp.countItems();
                        }
                    }
                    if (loading != null && loading.stopRequested || loadingMails != null && loadingMails.stopRequested) {
                        disconnect2();
                        escapePressed = false;
                        return -500;
                    }
                    if (flagsVector.size() > 0) {
                        for (int i = 0; i < flagsVector.size(); i++) {
                            if (loading != null && loading.stopRequested || loadingMails != null && loadingMails.stopRequested) {
                                disconnect2();
                                escapePressed = false;
                                return -500;
                            }
                            StatusFlags flags = (StatusFlags) flagsVector.elementAt(i);
                            // Entries that changed a header are acknowledged only when that save
                            // worked, so an unsaved change is not acknowledged; unchanged entries
                            // are acknowledged anyway.
                            if (!flags.isFlagEight() || flags.isFlagEight() && saved) {
                                int storeCode;
                                if ((storeCode = writeLine("STORE " + flags.label)) >= 0) {
                                    String result = readLine();
                                    if (!MailUtils.startsWithIgnoreCase(result, okReply)) {
                                        Log.lock();
                                        Log.log("下载邮件状态成功,发送STORE指令后返回信息错误" + result, (byte) 2);
                                        Log.unlock();
                                    }
                                } else {
                                    Log.lock();
                                    Log.log("下载邮件状态成功,发送STORE指令错误编号" + storeCode, (byte) 2);
                                    Log.unlock();
                                }
                            }
                        }
                    }
                } else {
                    Log.lock();
                    Log.log("没有待下载的邮件状态数据,XSTAT返回信息为" + line, (byte) 5);
                    Log.unlock();
                }
                if (loading != null) {
                    loading.statusText = AppConstants.statusFetched;
                    ((Canvas) loading).repaint();
                } else if (loadingMails != null) {
                    loadingMails.title = AppConstants.statusFetched;
                    ((Canvas) loadingMails).repaint();
                }
                return 1;
            }
            if (loading != null) {
                loading.statusText = AppConstants.statusError;
                ((Canvas) loading).repaint();
            } else if (loadingMails != null) {
                loadingMails.title = AppConstants.statusError;
                ((Canvas) loadingMails).repaint();
            }
            Log.lock();
            Log.log("XSTAT指令返回错误信息为" + line, (byte) 2);
            Log.unlock();
            return -1;
        }
        if (loading != null) {
            loading.statusText = AppConstants.statusError;
            ((Canvas) loading).repaint();
        } else if (loadingMails != null) {
            loadingMails.title = AppConstants.statusError;
            ((Canvas) loadingMails).repaint();
        }
        Log.lock();
        Log.log("发送\"XSTAT\"指令错误" + code, (byte) 2);
        Log.unlock();
        return code;
    }

    /**
     * Reads one line from the socket without its CRLF. A CR not followed by LF is kept together
     * with the next byte, and a bare LF does not end a line. Lines are cut at maxBufferSize bytes,
     * with the rest coming on the next call. End of stream returns what was read, or "IO" if nothing
     * was (as with no stream). Returns "IO" on an IOException and "\r\n" on any other failure;
     * callers test for both values.
     */
    private String readLine() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int intr = -1;
        if (session != null && monitorId > 0) {
            monitor.attachObject(session);
            monitor.setModeRunning(true, monitorId);
            monitor.scheduleTasks();
        }
        try {
            if (readCount >= readsPerPause) {
                MailUtils.sleep((long) readPauseMillis);
                readCount = 0;
            }
            if (inStream != null) {
                while ((intr = inStream.read()) != -1) {
                    if (intr == 13) {
                        int next = inStream.read();
                        if (next == -1 || next == 10) {
                            break;
                        }
                        bo.write(intr);
                        bo.write(next);
                    } else {
                        bo.write(intr);
                    }
                    if (bo.size() >= maxBufferSize) {
                        break;
                    }
                }
            } else {
                Log.lock();
                Log.log("inputStream is null", (byte) 2);
                Log.unlock();
            }
        } catch (IOException e) {
            Log.lock();
            Log.log("网络操作，读取数据失败，IO错误消息：" + e, (byte) 2);
            Log.unlock();
            return "IO";
        } catch (Exception e2) {
            Log.lock();
            Log.log("网络操作，读取数据失败，错误消息：" + e2, (byte) 2);
            Log.unlock();
            return "\r\n";
        } finally {
            readCount++;
            if (monitorId > 0) {
                monitor.setModeRunning(false, monitorId);
            }
        }
        // A blank line leaves intr at 13 and comes back as "", while a stream that ends with
        // nothing read leaves intr at -1 and gives "IO".
        if (bo.size() <= 0) {
            return intr == -1 ? "IO" : "";
        }
        return new String(bo.toByteArray());
    }

    /**
     * Like readLine, but the CR and the byte after it stay in the result, so a complete line ends
     * in "\r\n"; connect's special branch relies on that to join fragments. A line ends only at CR
     * followed by LF or at end of stream, a bare LF does not end it, and it is cut at
     * maxBufferSize. Returns "" when nothing was read and "\r\n" on any exception. A CR at end of
     * stream is followed by -1, which is written as the byte 0xFF.
     */
    private String readRawLine() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (session != null && monitorId > 0) {
            monitor.attachObject(session);
            monitor.setModeRunning(true, monitorId);
            monitor.scheduleTasks();
        }
        try {
            if (readCount >= readsPerPause) {
                MailUtils.sleep((long) readPauseMillis);
                readCount = 0;
            }
            if (inStream != null) {
                int intr;
                while ((intr = inStream.read()) != -1) {
                    if (intr == 13) {
                        int next = inStream.read();
                        bo.write(intr);
                        bo.write(next);
                        if (next == -1 || next == 10) {
                            break;
                        }
                    } else {
                        bo.write(intr);
                    }
                    if (bo.size() >= maxBufferSize) {
                        break;
                    }
                }
            } else {
                Log.lock();
                Log.log("inputStream is null", (byte) 2);
                Log.unlock();
            }
        } catch (Exception e) {
            Log.lock();
            Log.log("网络操作，读取数据失败，错误消息：" + e, (byte) 2);
            Log.unlock();
            return "\r\n";
        } finally {
            readCount++;
            if (monitorId > 0) {
                monitor.setModeRunning(false, monitorId);
            }
        }
        if (bo.size() <= 0) {
            return "";
        }
        return new String(bo.toByteArray());
    }

    /**
     * Takes the next line from bodyText: the text up to the next "\n", cut at its first "\r". Text
     * without a final "\n" is returned whole, and an empty bodyText gives ".". For "A: 1\r\nB" the
     * calls return "A: 1", "B" and then ".".
     */
    private String nextLine() {
        String line = ".";
        int lfPos = bodyText.indexOf("\n");
        if (lfPos < 0) {
            if (bodyText.length() != 0) {
                line = bodyText;
                bodyText = "";
            }
            return line;
        }
        line = bodyText.substring(0, lfPos);
        int crPos = line.indexOf("\r");
        if (crPos >= 0) {
            line = line.substring(0, crPos);
        }
        bodyText = bodyText.substring(lfPos + 1, bodyText.length());
        return line;
    }

    /**
     * Buffers the message up to "." into readBuffer through readDotTerminated with the key "mail",
     * so a read cut short sets enabled to 1; returns the byte count or -13.
     */
    private int loadMessageBody() {
        return readDotTerminated(new Downloader(), "mail");
    }

    // Reads lines up to the "." terminator into readBuffer, at most maxBufferSize bytes;
    // a cut-off mail sets enabled to 1.
    private int readDotTerminated(BaseCanvas loadingMails, String promptKey) {
        try {
            String str = "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            boolean complete = true;
            while (!str.equals(".")) {
                ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
                if (session != null && monitorId > 0) {
                    monitor.attachObject(session);
                    monitor.setModeRunning(true, monitorId);
                    monitor.scheduleTasks();
                }
                int intr;
                // This loop reads inStream directly, without the pacing or the null check of
                // readLine; a missing stream raises an exception that the catch turns into -13.
                while ((intr = inStream.read()) != -1) {
                    if (intr == 13) {
                        int next = inStream.read();
                        if (next == -1 || next == 10) {
                            break;
                        }
                        bo2.write(intr);
                        bo2.write(next);
                    } else {
                        bo2.write(intr);
                    }
                    if (bo2.toByteArray().length + 4 >= maxBufferSize) {
                        complete = false;
                        break;
                    }
                }
                if (monitorId > 0) {
                    monitor.setModeRunning(false, monitorId);
                }
                if (bo2.size() <= 0) {
                    str = "";
                } else {
                    str = new String(bo2.toByteArray());
                }
                // Every stored line gets its CRLF back, the "." terminator included, so nextLine
                // later splits the buffer on the same line ends and still finds the final ".".
                bo2.write("\r\n".getBytes());
                int c = bo2.toByteArray().length;
                int stored = bo.toByteArray().length;
                // When the next line would fill or overflow the buffer, only the part that fits is
                // kept. With 54000 bytes stored and a 1002-byte line, 680 bytes are copied and the
                // read stops.
                if (bo2.toByteArray().length + bo.toByteArray().length >= maxBufferSize) {
                    c = maxBufferSize - stored;
                    complete = false;
                }
                bo.write(bo2.toByteArray(), 0, c);
                if (!complete || bo.toByteArray().length >= maxBufferSize) {
                    break;
                }
            }
            if (bo.size() <= 0) {
                return -13;
            }
            int result;
            if (bo.toByteArray().length >= maxBufferSize) {
                result = maxBufferSize;
            } else {
                result = bo.toByteArray().length;
            }
            // readBuffer receives a right-sized copy of at most maxBufferSize bytes.
            this.readBuffer = new byte[result];
            this.copyBytes(this.readBuffer, bo.toByteArray(), 0, result);
            if (!complete && promptKey.equals("mail")) {
                enabled = 1;
                return result;
            }
            enabled = 0;
            return result;
        } catch (Exception e) {
            Log.lock();
            Log.log("网络操作，读取数据失败，错误消息：" + e, (byte) 2);
            Log.unlock();
            return -13;
        } finally {
            if (monitorId > 0) {
                monitor.setModeRunning(false, monitorId);
            }
        }
    }

    /**
     * Makes a server value usable as one path component by turning each "/" and "\" into "_", so
     * "a/b\c" becomes "a_b_c"; null is returned unchanged.
     */
    private static String fileNamePart(String name) {
        if (name == null) {
            return name;
        }
        return MailUtils.replaceAllOf(MailUtils.replaceAllOf(name, "/", "_"), "\\", "_");
    }

    /**
     * Copies len bytes of source into target, starting at target[offset], with a single
     * DataInputStream.read; on a ByteArrayInputStream one read copies the smaller of len and
     * source.length bytes, so a short source leaves the tail of target untouched. Exceptions are
     * logged, not thrown.
     */
    public final void copyBytes(byte[] target, byte[] source, int offset, int len) {
        try {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(source));
            ds.read(target, offset, len);
        } catch (Exception ex) {
            Log.lock();
            Log.log("复制buffer信息错误，消息：" + ex, (byte) 2);
            Log.unlock();
        }
    }

    /**
     * Writes line plus CRLF in the platform default encoding without flushing, while writeCrLf and
     * writeCommand do flush. Returns 0, -3 when there is no output stream or a non-I/O error
     * occurs, and -66 on an IOException; it makes no monitor calls.
     */
    private int writeLine(String line) {
        try {
            if (outStream == null) {
                Log.lock();
                Log.log("OutputStream is null", (byte) 2);
                Log.unlock();
                return -3;
            }
            byte[] buffer = (line + "\r\n").getBytes();
            outStream.write(buffer);
            return 0;
        } catch (IOException e) {
            Log.lock();
            Log.log("网络操作，写入错误，消息：" + e, (byte) 2);
            Log.unlock();
            return -66;
        } catch (Exception e) {
            Log.lock();
            Log.log("网络操作，写入错误，消息：" + e, (byte) 2);
            Log.unlock();
            return -3;
        }
    }

    /**
     * Writes the command followed by two CRLFs, that is a request line and the empty line that
     * ends a request header block, then flushes. Returns 0, or -3 for any failure, including a
     * missing stream.
     */
    private int writeCommand(String command) {
        if (session != null && monitorId > 0) {
            monitor.attachObject(session);
            monitor.setModeRunning(true, monitorId);
            monitor.scheduleTasks();
        }
        try {
            if (outStream == null) {
                Log.lock();
                Log.log("OutputStream is null", (byte) 2);
                Log.unlock();
                return -3;
            }
            outStream.write(command.getBytes());
            outStream.write("\r\n".getBytes());
            outStream.write("\r\n".getBytes());
            outStream.flush();
        } catch (Exception e) {
            Log.lock();
            Log.log("网络操作，写入 " + command + "错误，消息：" + e, (byte) 2);
            Log.unlock();
            return -3;
        } finally {
            if (monitorId > 0) {
                monitor.setModeRunning(false, monitorId);
            }
        }
        return 0;
    }

    /**
     * Writes one CRLF and flushes; in writeMessage this is the blank line that separates headers
     * from content and parts from each other. Returns 0 or -3.
     */
    private int writeCrLf() {
        if (session != null && monitorId > 0) {
            monitor.attachObject(session);
            monitor.setModeRunning(true, monitorId);
            monitor.scheduleTasks();
        }
        try {
            if (outStream == null) {
                Log.lock();
                Log.log("OutputStream is null", (byte) 2);
                Log.unlock();
                return -3;
            }
            outStream.write("\r\n".getBytes());
            outStream.flush();
        } catch (Exception e) {
            Log.lock();
            Log.log("网络操作，写入\r\n错误，消息：" + e, (byte) 2);
            Log.unlock();
            return -3;
        } finally {
            if (monitorId > 0) {
                monitor.setModeRunning(false, monitorId);
            }
        }
        return 0;
    }

    public final int getMaxBufferSize() {
        return maxBufferSize;
    }

    /**
     * Logs in, then, when extendedSupported is set, sends "set account enable" or "set account
     * disable", reads the reply and closes the session. Returns 0 only for a "+OK" reply; without
     * extended support no command is sent and the result is -13. LockObjects.stopAccountSwitch
     * gives -500 at each checkpoint, and a failed login returns its code after setting the screen
     * title.
     */
    public final int setAccountState(boolean enable, LinkScreen ls) {
        int i = login(null, null, null, false);
        if (i < 0) {
            ((BaseCanvas) ls).title = AppConstants.statusFailed;
            ((Canvas) ls).repaint();
            return i;
        }
        ((BaseCanvas) ls).title = AppConstants.statusConnected;
        ((Canvas) ls).repaint();
        if (LockObjects.stopAccountSwitch) {
            disconnect2();
            return -500;
        }
        String command = "";
        String result = "";
        if (AppConstants.extendedSupported) {
            if (LockObjects.stopAccountSwitch) {
                disconnect2();
                return -500;
            }
            if (enable) {
                command = "set account enable";
            } else {
                command = "set account disable";
            }
            writeLine(command);
            if (LockObjects.stopAccountSwitch) {
                disconnect2();
                return -500;
            }
            result = readLine();
            ((BaseCanvas) ls).title = AppConstants.statusSetOk;
            ((Canvas) ls).repaint();
        }
        if (LockObjects.stopAccountSwitch) {
            disconnect2();
            return -500;
        }
        disconnect2();
        if (MailUtils.startsWithIgnoreCase(result, okReply)) {
            return 0;
        } else if (LockObjects.stopAccountSwitch) {
            disconnect2();
            return -500;
        } else {
            Log.lock();
            Log.log("发送" + command + "失败，返回错误信息：" + result, (byte) 2);
            Log.unlock();
            return -13;
        }
    }

    /**
     * Clears the shared escapePressed flag, the same reset that the stop paths perform.
     */
    public final void resetCancel() {
        escapePressed = false;
    }

    /**
     * Stores the progress value on the canvas and repaints; ls must not be null.
     */
    private void setProgress(SyncCanvas ls, int progress) {
        ls.progress = progress;
        ((Canvas) ls).repaint();
    }

    /**
     * Logs in if needed, sets the charset with PROF (failures are only logged), then sends "XGET
     * FILTER" and fills list with the returned rules. Returns 0 after disconnect2, -34 after
     * disconnect2 when the reply is not "+OK", -500 when LockObjects.stopGetFilter is set, or the
     * login code. Status texts go to ls.
     */
    public final int listFilters(Vector list, LinkScreen ls) {
        int code;
        if (LockObjects.stopGetFilter) {
            return -500;
        }
        if (!loggedIn) {
            if ((code = login(null, null, null, false)) < 0) {
                ls.setText(AppConstants.statusFailed);
                return code;
            }
            ls.setText(AppConstants.statusConnected);
        }
        if (LockObjects.stopGetFilter) {
            disconnect2();
            return -500;
        }

        String command = "PROF " + charset.toUpperCase();
        if ((code = writeLine(command)) < 0) {
            Log.lock();
            Log.log("发送 " + command + " 失败，返回错误信息：" + code, (byte) 2);
            Log.unlock();
        }
        String result = readLine();
        if (!MailUtils.equalsIgnoreCase(result, okReply)) {
            Log.lock();
            Log.log("设置 " + command + " 失败，服务器返回错误信息：" + result, (byte) 2);
            Log.unlock();
        }
        writeLine("XGET FILTER");
        if (LockObjects.stopGetFilter) {
            disconnect2();
            return -500;
        }
        result = readLine();
        if (!MailUtils.startsWithIgnoreCase(result, okReply)) {
            Log.lock();
            Log.log("发送 XGET FILTER 失败，返回错误信息：" + result, (byte) 2);
            Log.unlock();
            disconnect2();
            ls.setText(AppConstants.statusFilterFailed);
            return -34;
        }
        ls.setText(AppConstants.statusFilterOk);
        if (LockObjects.stopGetFilter) {
            disconnect2();
            return -500;
        }
        // The expected count is the first word after "+OK", so "+OK 2 rules" gives 2, and a
        // non-numeric word gives 0.
        String sn = result.substring(3, result.length()).trim();
        int blnk = sn.indexOf(" ");
        if (blnk != -1) {
            sn = sn.substring(0, blnk);
        }
        int count = 0;
        try {
            count = Integer.parseInt(sn);
        } catch (Exception e) {
        }
        if (LockObjects.stopGetFilter) {
            disconnect2();
            return -500;
        }
        int i = 0;
        String line = readLine();
        // A "." line ends the list only once count lines have been taken; before that it is
        // handled like any other line. Each line keeps characters 0-3, character 5 and the
        // MIME-decoded text from index 7, dropping the separators at 4 and 6, so "ABCD x hello"
        // becomes "ABCDxhello".
        while (!(i >= count && line.equals("."))) {
            String temp = line.substring(0, 4) +
                    line.substring(5, 6) +
                    MailUtils.decodeMimeWords(line.substring(7, line.length()));
            list.addElement(temp);
            ++i;
            if (LockObjects.stopGetFilter) {
                disconnect2();
                return -500;
            }
            line = readLine();
        }
        disconnect2();
        return 0;
    }

    /**
     * Replaces the server's filter rules: "XSET FILTER", one line per list entry, then "." and a
     * final "+OK". Each entry is read with characters 0-3 and character 5 as fields and the
     * caption from index 7; it is sent as the fields joined by spaces plus the caption as an
     * encoded word in charset, so "ABCD x hello" goes out as "ABCD x =?utf-8?B?" + Base64 + "?=".
     * Writes of the single lines are not checked. Returns 0, -35 after disconnect2, -500 on
     * LockObjects.stopSetFilter, or the login code.
     */
    public final int uploadFilters(Vector list) {
        int code;
        if (!loggedIn &&
                (code = login(null, null, null, false)) < 0) {
            return code;
        }
        if (LockObjects.stopSetFilter) {
            disconnect2();
            return -500;
        }
        writeLine("XSET FILTER");
        if (LockObjects.stopSetFilter) {
            disconnect2();
            return -500;
        }
        String result = readLine();
        if (!MailUtils.startsWithIgnoreCase(result, okReply)) {
            Log.lock();
            Log.log("发送 XSET FILTER 失败，返回错误信息：" + result, (byte) 2);
            Log.unlock();
            disconnect2();
            return -35;
        }
        for (int x = 0; x < list.size(); x++) {
            String item = (String) list.elementAt(x);
            String caption = item.substring(7, item.length());
            String encodedCaption = "=?" + charset + "?B?" +
                    new String(Base64.encode(ByteTextCodec.encodeText(caption))) + "?=";
            if (LockObjects.stopSetFilter) {
                disconnect2();
                return -500;
            }
            writeLine(item.substring(0, 4) +
                    " " + item.substring(5, 6) +
                    " " + encodedCaption);
        }
        if (LockObjects.stopSetFilter) {
            disconnect2();
            return -500;
        }
        writeLine(".");
        if (LockObjects.stopSetFilter) {
            disconnect2();
            return -500;
        }
        result = readLine();
        if (!MailUtils.startsWithIgnoreCase(result, okReply)) {
            Log.lock();
            Log.log("上传过滤规则结束，返回错误信息：" + result, (byte) 2);
            Log.unlock();
            disconnect2();
            return -35;
        }
        disconnect2();
        return 0;
    }

    /**
     * Turns a comma-separated capability list into bits: READ sets 1 and DEL sets 2, and other
     * words are ignored, so "READ, DEL" gives 3 and a list with neither word gives 0.
     */
    private byte parseFlags(String capabilities) {
        byte rslt = 0;
        String[] arr = MailUtils.splitByString(capabilities, ",");
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].trim().equals("DEL")) {
                    rslt = (byte) (rslt | 2);
                } else if (arr[i].trim().equals("READ")) {
                    rslt = (byte) (rslt | 1);
                }
            }
        }
        return rslt;
    }

    /**
     * Sets one flag from a mark string, with D taking precedence over S and S over R: "SD" sets
     * only flag four, "RS" only flag two, "R" flag one, and a string with none of them clears flag
     * two.
     */
    private void applyFlags(String s, StatusFlags flags) {
        if (s.indexOf("D") != -1) {
            flags.setFlagFour(true);
        } else if (s.indexOf("S") != -1) {
            flags.setFlagTwo(true);
        } else if (s.indexOf("R") != -1) {
            flags.setFlagOne(true);
        } else {
            flags.setFlagTwo(false);
        }
    }

    /**
     * Maps an entry to its STORE argument: flag four gives "+D", flag two "+S", and anything else
     * "-S".
     */
    private String flagToString(StatusFlags flag) {
        if (flag.isFlagFour()) {
            return "+D";
        } else if (flag.isFlagTwo()) {
            return "+S";
        } else if (!flag.isFlagTwo()) {
            return "-S";
        } else {
            return "";
        }
    }
}
