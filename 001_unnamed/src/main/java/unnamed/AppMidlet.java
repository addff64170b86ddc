/*
 * Abstract MIDlet base that runs one audio recognition at a time on a worker thread and hands each
 * stage to subclass hooks. The first startApp configures a RomeClient with a user agent, device
 * model and application identifier built from properties, and creates an AudioUtil recorder owned
 * by this object. startRecording, recognizeStream and recognizeById each claim the single run slot
 * through tryStart and start run, which records into a record store (unless data or a request id
 * was supplied), sends the sample, requests the result and finally calls orbitComplete. The
 * recorder reports progress through invoke, which sets dataReady and endOfStream and wakes the
 * worker waiting on the settings monitor. Errors are chained by setError, which also moves a small
 * state value, and logging helpers write through the abstract printLine and writeLine.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class AppMidlet extends MIDlet implements Callback2, Runnable {
    
    /**
     * Created on the first startApp and set to null by destroyApp, so subclasses may only use it
     * between those two calls.
     */
    protected RomeClient recognizer = null;

    /**
     * The recorder; invoke handles only calls whose sender is this object, and run waits on it as
     * a monitor while recording.
     */
    private AudioUtil settings = null;
    /**
     * Cached after the first successful lookup in run; with formatSet true, later runs skip the
     * negotiation but still pass the format to the recognizer.
     */
    private AudioFormat format = null;
    private boolean formatSet = false;

    private String appName;
    private String appVersion;
    private String agentChannel;

    /**
     * Stays true if startRomelet throws, because the application is destroyed before the flag is
     * cleared.
     */
    private boolean first = true;
    private boolean finished = false;
    private boolean paused = false;

    /**
     * Set by abort and cleared by tryStart; run checks it after each stage and returns without
     * recording an error.
     */
    private boolean cancelled = false;
    private boolean destroyed = false;

    private Thread worker = null;
    private boolean running = false;

    /**
     * Guards only the running flag, so that tryStart's test-and-set and run's final reset cannot
     * interleave.
     */
    private final Object lock = new Object();

    /**
     * True means run skips recording; recognizeStream and recognizeById set it up front, and
     * invoke sets it to end the recording wait.
     */
    private boolean dataReady;
    /**
     * Set by invoke for types 4 and 6; run then returns after the wait without sending anything.
     */
    private boolean endOfStream;

    /**
     * Both are released by closeStreams; recordingStream is the cached result of
     * getRecordingStream.
     */
    private RecordBuffer recordStore = null;
    private RecordStoreInputStream recordingStream = null;

    private InputStream sampleStream = null;

    /**
     * Null until the recognition reply supplies an id or recognizeById passes one in; when
     * non-null, run skips sending the sample.
     */
    private Long requestId = null;
    private Track result = null;

    /**
     * Passed to settings.start; setRecordTime keeps it within 8 to 18.
     */
    private int recordTime = 12;

    private boolean hasError;
    private int errorCode;
    /**
     * errorMessage and errorDetail accumulate earlier errors until setError(0, ...) resets them.
     */
    private String errorMessage = "(no error)";
    private String errorDetail;

    /**
     * Values seen in this code: 0 after an error reset, 1 from abort (isStarting), 2 from an
     * error, 3 after a result, 4 from cancel (isCancelledOrRecording); setState only moves away
     * from 0.
     */
    private int state;

    private XmlResponseParser recognition = null;
    private XmlResponseParser response = null;

    /**
     * Gives log lines the prefix "[AppMidlet]", padded by bracketed.
     */
    private static final Class logClass = AppMidlet.class;

    protected final void startApp() {
        // Later calls come from the platform resuming a paused application.
        if (first) {
            // Resets the error fields and sets state to 0 before any setup can record a failure.
            setError(0, null, null);
            // The recognizer must exist before sendDeviceModel and setAppName, because both call
            // into it.
            recognizer = new RomeClient();
            recognizer.addListener(this);
            recognizer.setUserAgent(AppMidlet.escapeStringForUrl(getProperty("Shazam-UserAgent")));
            sendDeviceModel();
            setAppName(getProperty("MIDlet-Name"));
            // The identifier is rebuilt after name, version and channel are each set, so the last
            // call includes every value that was present.
            String value = getProperty("MIDlet-Version");
            if (null != value && value.trim().length() > 0) {
                appVersion = value;
                recognizer.setApplicationIdentifier(getAgentName());
            }
            value = getProperty("Shazam-Channel");
            if (null != value && value.trim().length() > 0) {
                agentChannel = value;
                recognizer.setApplicationIdentifier(getAgentName());
            }

            // Making this object the owner ties the recorder to the object that invoke compares
            // the sender against.
            settings = new AudioUtil(null);
            settings.setOwner(this);

            try {
                startRomelet();	// overridable
            } catch (Throwable x) {
                logClassError(logClass, "startROMElet failed - terminating", x);
                destroyApp(true);
                return;
            }
            first = false;
        } else {
            // Cleared before the hook so isPaused already reads false inside resumeRomelet.
            paused = false;
            resumeRomelet();	// overridable
        }
    }

    // Encodes text for a URL: unreserved characters stay, spaces become '+',
    // anything else becomes '%' followed by its hex code.
    private static String escapeStringForUrl(final String text) {
        // A null user agent passes through unchanged. Example: "My App/1" becomes "My+App%2f1"; a
        // tab becomes "%09" because a one-digit hex code is padded with a leading zero.
        if (null == text) {
            return null;
        }
        final StringBuffer buf = new StringBuffer();
        final int len = text.length();
        for (int i = 0; i < len; ++i) {
            final char ch = text.charAt(i);
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()".indexOf(ch) > -1) {
                buf.append(ch);
            } else if (ch == ' ') {
                buf.append('+');
            } else {
                String hex = Integer.toHexString(ch);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buf.append("%" + hex);
            }
        }
        return buf.toString();
    }

    protected final void pauseApp() {
        // Set before the hook so isPaused is already true inside pauseRomelet; if the hook throws,
        // the application is destroyed.
        paused = true;
        try {
            pauseRomelet();		// overridable
        } catch (Throwable x) {
            logClassError(logClass, "pauseROMElet failed - terminating", x);
            destroyApp(true);
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    protected final boolean isFinished() {
        return finished;
    }

    protected final void markFinished() {
        finished = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Set first so that a running worker skips the subclass hooks it guards with destroyed;
        // abort then stops the recorder and cancels requests before the references are dropped.
        destroyed = true;
        abort();
        try {
            destroyRomelet();	// overridable
        } catch (Throwable t) {
            logClassError(logClass, "destroyROMElet failed", t);
        }
        settings = null;
        recognizer = null;
        worker = null;

        notifyDestroyed();
    }

    public final boolean isDestroyed() {
        return destroyed;
    }

    // Called once, on the first startApp.
    protected abstract void startRomelet();

    // Called from pauseApp.
    protected void pauseRomelet() {
    }

    // Called when startApp resumes the application.
    protected void resumeRomelet() {
    }

    // Called from destroyApp.
    protected void destroyRomelet() {
    }

    // Output used by logClassMessage.
    protected abstract void printLine(String message);

    // Output used by logLine.
    protected abstract void writeLine(String message);

    public final void logLine(String message) {
        // A null message is logged as "(null)", and a newline is appended before writeLine.
        if (null == message) {
            message = "(null)";
        }
        writeLine(message + "\n");
    }

    public final void logError(
            final String what, final String msg, final Throwable t) {
        // t must be non-null, because its description and stack trace are both read.
        String safe = msg;
        if (null == safe) {
            safe = "(null)";
        }
        logLine(bracketed(what) + safe + "; " + describeThrowable(t));
        t.printStackTrace();
    }

    public final void logClassMessage(final Class c, final String msg) {
        String safe = msg;
        if (null == safe) {
            safe = "(null)";
        }
        // Goes to printLine, while the other logging methods go through logLine and writeLine.
        printLine(bracketed(classNameOfClass(c)) + safe + "\n");
    }

    public final void logObjectMessage(final Object o, final String msg) {
        // With no throwable, the line ends in "NO TH" and no stack trace is printed.
        logObjectError(o, msg, null);
    }

    private void logClassError(final Class c, final String msg, final Throwable t) {
        String safe = msg;
        // t must be non-null, because describeThrowable and printStackTrace are both called on it.
        final String prefix = bracketed(classNameOfClass(c)) + safe + "; ";
        logLine(prefix + describeThrowable(t));
        t.printStackTrace();
    }

    public final void logObjectError(
            final Object o, final String msg, final Throwable t) {
        String safe = msg;
        if (null == safe) {
            safe = "(null)";
        }
        // A Class argument is named by itself rather than as java.lang.Class, so logClass produces
        // "[AppMidlet]" with padding.
        final String prefix = bracketed((o instanceof Class) ? classNameOfClass((Class) o) : classNameOf(o)) + safe + "; ";
        if (null == t) {
            logLine(prefix + "NO TH");
        } else {
            logLine(prefix + describeThrowable(t));
            t.printStackTrace();
        }
    }

    // Returns the object's class name after the last '$' (prefixed with "$"),
    // or else after the last dot. Returns "null" for a null object.
    public final static String classNameOf(final Object o) {
        String fullName;
        if (o == null) {
            fullName = "null";
        } else {
            fullName = o.getClass().getName();
        }
        return simpleName(fullName);
    }

    private static String classNameOfClass(final Class c) {
        String fullName;
        if (c == null) {
            fullName = "null";
        } else {
            fullName = c.getName();
        }
        return simpleName(fullName);
    }

    public static final String simpleName(String fullName) {
        if (fullName == null) {
            return null;
        }
        String result = fullName;
        // When a '$' is present, dots are ignored. Example: "unnamed.AppMidlet" gives "AppMidlet",
        // and "unnamed.AppMidlet$1" gives "$1".
        boolean isInner = result.lastIndexOf('$') >= 0;
        int pos = result.lastIndexOf(isInner ? '$' : '.');
        if (pos >= 0) {
            result = (isInner ? "$" : "")
                    + result.substring(pos + 1);
        }
        return result;
    }

    // Wraps the text in square brackets and pads it with spaces to at least
    // 24 characters. This becomes the prefix for log messages. If the text
    // is null, null is returned.
    private static String bracketed(final String text) {
        if (null == text) {
            return null;
        }
        final StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(text);
        buf.append("]");
        // Example: "AppMidlet" gives "[AppMidlet]", 11 characters, and the loop appends 13 spaces
        // so the result is 24 characters. Text that is already longer is kept whole.
        int len = buf.length();
        // Add a minimum number of spaces to simulate a tabular format.
        while (len++ < 24) {
            buf.append(' ');
        }
        return buf.toString();
    }

    public final static String describeThrowable(final Throwable th) {
        // th must be non-null. The message is appended only when toString does not already contain
        // it; a toString such as "Name: msg" already includes the message.
        String result = th.toString();
        // Append the exception message if it exists and is new
        String msg = th.getMessage();
        if (msg != null && !msg.equals(result)) {
            if (result.indexOf(msg) < 0) {	// msg has not gotten into result
                result += "; " + msg;
            }
        }
        return result;
    }

    public final String getProperty(final String name) {
        // try system properties first
        String result = System.getProperty(name);
        if (result == null) {
            // now look at MIDlet properties as fallback
            result = this.getAppProperty(name);
        }
        // check for whitespace-only entries and treat them as nonexistent
        if (null != result && result.trim().length() == 0) {
            result = null;
        }
        return result;
    }

    private String platformName() {

        // Fetch microedition.platform property, and remove particular
        // substring if present.
        String mp = getProperty("microedition.platform");
        if (mp != null && mp != "j2me") {
            // Searches a lowercase copy but cuts the original text. Example: "Model sp1
            // Profile/MIDP" is cut before " sp " to give "Model"; text without "profile/" is kept
            // whole.
            final String lc = mp.toLowerCase();
            final int spidx = lc.indexOf(" sp ");
            if (spidx > -1) {
                if ((lc.indexOf("profile/") > -1)) {
                    mp = mp.substring(0, spidx);
                }
            }
        }
        return mp;
    }

    public final String deviceModel() {
        // The fallback takes the platform text before its last '/', for example "Model/1.0" gives
        // "Model"; text without a slash is used whole. The result is never null and falls back to
        // "unknown".
        String result = System.getProperty("device.model");
        if (null == result) {
            // Fall back to something from microedition.platform
            String mp = platformName();
            if ((null != mp) && (!mp.toLowerCase().equalsIgnoreCase("j2me"))) {
                result = mp;
                final int ls = mp.lastIndexOf('/');
                if (ls >= 0) {
                    result = result.substring(0, ls);
                    result = result.trim();
                    if (result.length() == 0) {
                        result = null;
                    }
                }
            }
        }
        if ((null == result) || (result.trim().length() == 0)) {
            result = "unknown";
        }
        return result;
    }

    public final String softwareVersion() {
        String result = null;
        // Unlike deviceModel, the platform text is tried first here: "Model/1.0" gives "1.0". Then
        // the device.software.version system property is used, then "unknown".
        String mp = platformName();
        if ((null != mp) && (!mp.toLowerCase().equals("j2me"))) {
            final int slash = mp.lastIndexOf('/');
            if (slash >= 0) {
                result = mp.substring(slash + 1).trim();
                if (result.length() == 0) {
                    result = null;
                }
            }
        }
        if (result == null) {
            result = System.getProperty("device.software.version");
        }
        if (result == null) {
            result = "unknown";
        }
        return result;
    }

    public final String cellId() {
        // Three property keys are tried in order; the result is null when none of them is set.
        String result = getProperty("CellID");
        if ((result == null) || (result.trim().length() == 0)) {
            result = getProperty("phone.cid");
        }
        if ((result == null) || (result.trim().length() == 0)) {
            result = getProperty("com.nokia.mid.cellid");
        }
        return result;
    }

    public String imei() {
        String result = null;
        // The first non-blank value among these keys wins, in the order listed; the result is null
        // if none is set.
        final String[] props = {
            "IMEI",
            "device.imei",
            "phone.imei",
            "com.nokia.mid.imei",
            "com.sonyericsson.imei",
            "com.sonyericsson.IMEI"
        };
        for (int i = 0; i < props.length; ++i) {
            String s = getProperty(props[i]);
            if (null != s) {
                s = s.trim();
                if (s.length() > 0) {
                    result = s;
                    break;
                }
            }
        }
        return result;
    }

    public String imsi() {
        // Blank values become null, so callers see either null or trimmed text.
        String result = getProperty("IMSI");
        if (null != result) {
            result = result.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    public final String mccMnc() {
        String result = imsi();
        if (null != result) {
            // Takes the first six characters of the IMSI; the result is null when there is no
            // IMSI.
            result = result.substring(0, 6);
        }
        return result;
    }

    public final String msisdn() {
        String result = getProperty("MSISDN");
        if (null != result) {
            result = result.trim();
            if (result.length() == 0) {
                result = null;
            }
        }
        return result;
    }

    public final String getAppName() {
        return appName;
    }

    public final void setAppName(final String s) {
        String val = s;
        // A blank name is ignored and the previous name is kept. recognizer must already exist,
        // which startApp ensures.
        if ((null != val) && (val.trim().length() > 0)) {
            appName = s;
            recognizer.setApplicationIdentifier(getAgentName());
        }
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getAgentName() {
        // A missing name or version appears as the text "null". Example: name "App", version
        // "1.2", channel "beta" gives "App__1.2/beta"; with no channel the result is "App__1.2".
        final StringBuffer sb = new StringBuffer();
        sb.append(appName);
        sb.append("__");
        sb.append(appVersion);
        if (null != agentChannel) {
            sb.append('/');
            sb.append(agentChannel);
        }
        return sb.toString();
    }

    public final int getRecordTime() {
        return recordTime;
    }

    public final void setRecordTime(int to) {
        // Bounds are inclusive: 8 and 18 are kept, while 7 or 20 are logged and replaced by 10.
        if ((to < 8) || (to > 18)) {
            logObjectError(logClass, "RECORD TIME OUT OF RANGE! range is 8 to 18. Defaulted to 10", null);
            to = 10;
        }
        recordTime = to;
    }

    private static boolean hasEncoding(final String name) {
        // The name must match one supported format exactly, ignoring case; a substring match is
        // not enough.
        final String[] enc = AudioUtil.getSupportedFormats();
        for (int i = 0; i < enc.length; ++i) {
            if (enc[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public final AudioUtil getSettings() {
        return settings;
    }

    public final RomeClient getRecognizer() {
        return recognizer;
    }

    // Opens the recording once and returns the same stream afterwards.
    public final InputStream getRecordingStream() {
        // Cached once opened; on failure this returns null and the next call tries again.
        // closeStreams clears the cache, so a later call reopens the store.
        if (null != recordingStream) {
            return recordingStream;
        }
        RecordStoreInputStream res = null;
        try {
            res = new RecordStoreInputStream("romeletrecord");
            recordingStream = res;
        } catch (Exception e) {
            logClassError(logClass, "getRecordingAudio failed", e);
        }
        return res;
    }

    // Marks the state as cancelled and aborts any running recognition.
    public final void cancel() {
        // Sets state before abort runs: from 0 the state becomes 4, and abort's setState(1) then
        // leaves it at 4. From a non-zero state neither call changes it.
        setState(4);
        abort();
    }

    public void abort() {
        // Does nothing unless a worker is running; the worker sees cancelled at its next check and
        // returns early.
        if (running) {
            setState(1);
            cancelled = true;
            settings.stop();
            RomeClient.cancelAll();
        }
    }

    public final boolean isCancelledOrRecording() {
        // Relies on settings, which destroyApp sets to null.
        return ((4 == state) || settings.isActive());
    }

    protected final boolean isStarting() {
        return (1 == state);
    }

    public final boolean clearRecordStore() {

        // Ensure stream resources are released.
        closeStreams();
        boolean wasCleared = false;

        // Clear any outstanding error.
        AppMidlet.this.setError(0, null, null);

        try {
            RecordStore.deleteRecordStore("romeletrecord");
            wasCleared = true;
        } catch (RecordStoreNotFoundException e) {
            // A store that does not exist counts as cleared; any other failure records error -6
            // and returns false.
            wasCleared = true;
        } catch (Throwable t) {
            final String msg = t.getMessage();
            AppMidlet.this.setError(-6, msg, null);
        }
        return wasCleared;
    }

    public final long getRequestId() {
        // Returns 0 when no id has been received or supplied yet.
        return (requestId == null)
                ? 0
                : requestId.longValue();
    }

    protected final Track getResult() {
        return result;
    }

    private void setError(final int code, final String msg, final String details) {
        // Code 0 clears everything and returns state to 0. A non-zero code sets state 2 only if
        // the state was 0.
        if (code == 0) {
            setState(0);
            hasError = false;
            errorCode = 0;
            errorMessage = "(no error)";
            errorDetail = null;
        } else {
            setState(2);
            if (hasError) {
                // Example: error 5 "A", then "B", gives the message "B\n\nPrevious error:\nCode:
                // 5\nA"; the detail is chained in the same way but without the code.
                errorMessage = msg
                        + "\n\nPrevious error:\nCode: "
                        + String.valueOf(errorCode)
                        + "\n"
                        + errorMessage;
                errorDetail = details
                        + "\n\nPrevious error:\n"
                        + errorDetail;
            } else {
                errorMessage = msg;
                errorDetail = details;
            }
            hasError = true;
            errorCode = code;
            logObjectError(logClass, "setError: " + String.valueOf(code) + ": " + msg + " (" + details + ")", null);
        }
    }

    public final boolean hasError() {
        return hasError;
    }

    public final boolean isRecordStoreFull() {
        // 1201 is the code run records when it catches RecordStoreFullException.
        return (hasError && errorCode == 1201);
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    private void closeStreams() {
        // Close failures are only printed; the references are cleared anyway, so later use opens
        // new streams.
        if (null != recordStore) {
            try {
                recordStore.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            recordStore = null;
        }
        if (null != recordingStream) {
            try {
                recordingStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            recordingStream = null;
        }
    }

    private boolean tryStart() {
        boolean result = false;
        // The test-and-set runs under lock, so only one of several concurrent callers gets true.
        synchronized (lock) {
            if (!running) {
                running = true;
                result = true;
            }
        }
        if (result) {
            // Per-run results from the previous run are cleared here; dataReady and sampleStream
            // are left to the caller.
            requestId = null;
            this.result = null;
            recognition = null;
            setError(0, null, null);
            cancelled = false;
            endOfStream = false;
        }
        return result;
    }

    public final boolean isRunning() {
        return running;
    }

    // Worker thread: records (unless data is already available), sends the
    // sample, then fetches the result. Stops early when cancelled.
    public final void run() {
        try {
            // Recording is skipped when a stream or request id was supplied.
            if (!dataReady) {
                try {
                    if (!destroyed) {
                        recognizeMicrophone();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    setError(-2, "actionStartRecord", null);
                    return;
                }

                try {
                    // Negotiation: if the current format contains neither the AMR nor the SIG
                    // extension and more than one encoding is offered, the first listed encoding
                    // is preferred, then the AMR one.
                    if (!formatSet) {
                        String s = settings.getFormat();
                        if (null == s) {
                            setError(1200, "setting format #1", null);
                            return;
                        }
                        if ((s.indexOf(AudioFormat.AMR_FORMAT.getExtension()) < 0)
                                && (s.indexOf(AudioFormat.SIG_FORMAT.getExtension()) < 0)) {
                            final String[] enc = AudioUtil.getSupportedFormats();
                            if (enc.length > 1) {
                                if (hasEncoding("encoding=shazam")) {
                                    settings.setFormat("encoding=shazam");
                                    s = settings.getFormat();
                                } else if (hasEncoding("encoding=audio/amr")) {
                                    settings.setFormat("encoding=audio/amr");
                                    s = settings.getFormat();
                                }
                            }
                        }
                        // A format string that fromMimeType cannot map ends the run with error
                        // 1200.
                        format = AudioFormat.fromMimeType(s);
                        if (null == format) {
                            setError(1200, "no format found for [ " + s + " ]", null);
                            return;
                        }
                        formatSet = true;
                    }
                    recognizer.setFingerprinter(format);
                } catch (ServiceException s) {
                    logClassError(logClass, "failed format set", s);
                    setError(s.getCode(), s.getMessage(), null);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    setError(1200, "setting format #2", null);
                    return;
                }

                // startSampling
                recordStore = new RecordBuffer("romeletrecord", 8192);

                sampleStream = new RecordStoreInputStream(recordStore);
                // invoke calls notifyAll inside a block synchronized on settings, so the worker
                // resumes only after that block has set dataReady. The loop checks the flag again
                // after every wake-up and stops the recorder on each pass once cancelled.
                synchronized (settings) {
                    settings.start(recordStore, recordTime);
                    while (!dataReady) {
                        if (cancelled) {
                            settings.stop();
                        }
                        settings.wait();
                    }
                }

                // Cancellation and end of stream return without an error, but the finally block
                // still runs orbitComplete.
                if (cancelled) {
                    return;
                }

                if (endOfStream) {
                    return;
                }

                if (sampleStream == null) {
                    setError(-3, "No audio sample", null);
                    return;
                }
            }

            if (cancelled) {
                return;
            }

            // sendSample
            recognizer.validateUrls();
            if (requestId == null) {
                try {
                    if (!destroyed) {
                        sendSample();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setError(-2, "actionSendingSample", null);
                    return;
                }

                if (cancelled) {
                    return;
                }

                // doRecognition (same step)
                try {
                    // Any other exception from this call is caught by the outer handlers and
                    // recorded as error -5.
                    recognition = recognizer.sendSample(sampleStream);
                } catch (ServiceException s) {
                    logObjectError(logClass, "doRecognition", null);
                    setError(s.getCode(), s.getMessage(), null);
                    return;
                }

                if (cancelled) {
                    return;
                }

                if (recognition == null) {
                    setError(-4, "No recognition object", null);
                    return;
                } else if (recognition.hasError()) {
                    logObjectError(logClass, "recognition in error", null);
                    setError(recognition.getErrorCode(),
                            recognition.getErrorMessage(),
                            recognition.getErrorDetail());
                    return;
                }

                // Stored so the result request below, and getRequestId, use the id returned by the
                // recognition reply.
                requestId = new Long(recognition.getRequestId());
            }

            try {
                if (!destroyed) {
                    awaitResults();
                }
            } catch (Exception e) {
                e.printStackTrace();
                setError(-2, "actionAwaitingResults", null);
                return;
            }

            if (cancelled) {
                return;
            }

            // requestResult
            try {
                // The result is fetched by request id, whether that id came from this run's
                // recognition reply or from recognizeById.
                response = recognizer.requestCoverart(requestId.longValue());
            } catch (ServiceException s) {
                logObjectError(logClass, "requestResult", null);
                setError(s.getCode(), s.getMessage(), null);
                return;
            }

            if (cancelled) {
                return;
            }

            if (response == null) {
                logObjectError(logClass, "no response object", null);
                setError(-4, "No request response object", null);
                return;
            } else if (response.hasError()) {
                // Only runs that sent a sample have a recognition reply here; its request id is
                // copied so the logged id names that request.
                if (recognition != null) {
                    response.copyRequestIdFrom(recognition);
                }
                logObjectError(logClass, "response in error for request id " + String.valueOf(response.getRequestId()), null);
                setError(response.getErrorCode(),
                        response.getErrorMessage(),
                        response.getErrorDetail());
                return;
            }

            result = response.getCurrentTrack();
            // Moves state to 3 only if it is still 0, so an earlier cancel or error state is kept.
            setState(3);

        } catch (RecordStoreFullException e) {
            logClassError(logClass, "record store full!", e);
            setError(1201, "Exception: " + e.getMessage(), null);
        } catch (ServiceException s) {
            logObjectError(logClass, s.getMessage(), null);
            setError(s.getCode(), s.getMessage(), null);
        } catch (Throwable t) {
            logClassError(logClass, "some other error", t);
            setError(-5, "Exception: " + t.getMessage(), null);
        } finally {
            // A stream handed to recognizeStream is closed here as well, since the worker takes it
            // over.
            if (sampleStream != null) {
                try {
                    sampleStream.close();
                } catch (Throwable t) {
                    logClassError(logClass, "Trying to close sampleStream", t);
                }
                sampleStream = null;
            }

            closeStreams();

            // running is cleared before orbitComplete, so the hook can already start another
            // recognition through tryStart.
            synchronized (lock) {
                running = false;
            }
            try {
                if (!destroyed) {
                    orbitComplete();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                setError(-2, "actionOrbitComplete", null);
            }
        }
    }

    public void invoke(final Object from, final int type, final Object param) {

        // Only calls from settings are handled; types 4, 5 and 6 change fields, while 2 and 3 do
        // not.
        if (from == settings) {

            switch (type) {

                case 2:
                if (state == 0) {
                    final Long ms = (Long) param;
                    final long millisTillStreamEnds = ms.longValue();
                }
                break;
                case 3:
                if (state == 0) {
                    return;
                }
                break;
                case 4:
                // Nothing is notified here; the worker reads both flags when it next checks the
                // wait loop.
                endOfStream = true;
                dataReady = true;
                break;
                case 5:
                // The recording is complete: the store is closed and the worker is woken to send
                // sampleStream, which stays open.
                synchronized (settings) {
                    closeStreams();
                    settings.notifyAll();
                    dataReady = true;
                }
                break;
                // The worker is woken first, so it leaves the wait loop and returns because
                // endOfStream is set. The error from param is recorded after that. Any param that
                // is not a ServiceException is cast to Throwable and stored with code 1200.
                case 6:
                // Error reported by the recorder: wake the worker and record the error.
                synchronized (settings) {
                    closeStreams();
                    settings.notifyAll();
                    endOfStream = true;
                    dataReady = true;
                }
                if (param instanceof ServiceException) {
                    final ServiceException s = (ServiceException) param;
                    setError(s.getCode(), s.getMessage(), null);
                } else {
                    final Throwable flt = (Throwable) param;
                    setError(1200, flt.getMessage(), null);
                }
                return;
            }
        }
    }

    public boolean recognizeStream(final InputStream stream) {
        boolean result = false;
        // Returns false while another run is active; otherwise the caller's stream becomes the
        // sample and recording is skipped.
        if (tryStart()) {
            sampleStream = stream;
            dataReady = true;
            worker = new Thread(this);
            worker.start();
            result = true;
        }
        return result;
    }

    public boolean startRecording() {
        boolean result = false;
        if (tryStart()) {
            // dataReady is cleared so that run records from the microphone through settings.
            sampleStream = null;
            dataReady = false;
            worker = new Thread(this);
            worker.start();
            result = true;
        }
        return result;
    }

    public boolean recognizeById(final long id) {
        boolean result = false;
        if (tryStart()) {
            // requestId is set after tryStart has cleared it, so run skips both recording and
            // sending and goes straight to awaitResults and the result request.
            dataReady = true;
            requestId = new Long(id);
            worker = new Thread(this);
            worker.start();
            result = true;
        }
        return result;
    }

    // For overrides  ...
    protected abstract void recognizeMicrophone();

    protected abstract void sendSample();

    protected void awaitResults() {
    }

    protected abstract void orbitComplete();

    private void setState(final int s) {
        // Any value may reset to 0, but other values take effect only from 0. For example 0, then
        // 4, then 1 leaves the state at 4.
        if (s == 0) {
            state = 0;
        } else if (state == 0) {
            state = s;
        }
    }

    public final void sendDeviceModel() {
        // Requires recognizer to be set, which startApp ensures before calling it.
        recognizer.setDeviceModel(deviceModel());
    }
}
