/*
 * Builds and sends HTTP POST requests from a MIDP device: url-encoded queries, a multipart
 * audio-sample upload, and a cover-art request, each returning an XmlResponseParser over the
 * reply. Each request opens one HttpConnection through openConnection, writes its body to the
 * lazily opened output stream, checks the status code, then parses the input stream, and always
 * runs close2 and clearStreams in its finally block. Parameter values pass through encodeParam,
 * which hex-encodes them through BlockCipher once a crypt key is set. Registered Callback2
 * listeners receive numbered progress events, and the static active flag lets cancelAll stop reads
 * and uploads across every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class RomeClient implements RequestClient {

    /**
     * Callbacks that receive progress events; access is synchronized on the vector itself.
     */
    private Vector listeners = null;

    /**
     * Built once in the constructor and sent as the User-Agent header; later setLocale calls do
     * not change the locale embedded in it.
     */
    private String defaultUserAgent = null;
    private Hashtable headers = null;

    private String sampleUrl = null;
    private String coverartUrl = null;
    private String artistUrl = null;
    private String hostName = null;
    private String clientToken = null;
    private String encodingName = null;
    private String lookupUrl = null;
    private String authKey = null;

    private String serverName = null;
    private String proxyHost = null;
    /**
     * Set by either URL setter and cleared only after validateUrls checks every set URL without
     * throwing.
     */
    private boolean urlsPending = false;

    private String deviceId = null;
    private String service = null;
    private String locale = null;
    private String deviceModel = null;
    private String applicationIdentifier = null;
    /**
     * Sent as a userAgent body parameter, separate from the User-Agent header.
     */
    private String userAgent;

    /**
     * When cryptKey is null, parameters and sample bytes are sent as-is and cryptToken is left out
     * of every request.
     */
    private String cryptToken = null;
    private byte[] cryptKey = null;

    /**
     * Any of these size hints left negative (default -1) is left out of the cover-art request by
     * writeParam.
     */
    private int coverartSize = -1;
    private int thumbartSize = -1;
    private int artistartX = -1;
    private int artistartY = -1;
    private int maxWidth = -1;
    private int maxHeight = -1;

    private int canvasWidth = -1;
    private int canvasHeight = -1;

    private AudioFormat fingerprinter = null;

    /**
     * One request at a time per instance; these three are reset by close2 and clearStreams after
     * each request.
     */
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Static and shared by every instance: openConnection sets it true, cancelAll clears it, and
     * the read and upload loops stop when it turns false.
     */
    private static volatile boolean active;
    private String requestPropertyName;
    private String requestPropertyValue;

    /**
     * When set, getInputStream buffers the whole response before parsing so that byte-count events
     * can be sent.
     */
    private static boolean reportProgress = false;

    /**
     * Only flips the flag; running requests notice it at their next check, and the next
     * openConnection on any instance sets it true again.
     */
    public static synchronized void cancelAll() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }



    public static void setProgressReporting(boolean flag) {
        reportProgress = flag;
    }

    /**
     * The default user agent is a fixed product token followed by the platform, locale, encoding,
     * configuration and profiles taken from the microedition system properties.
     */
    public RomeClient() {
        listeners = new Vector();
        this.userAgent = null;

        this.locale = System.getProperty("microedition.locale");

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("ShazamROME/2.0 (");
        stringbuffer.append(System.getProperty("microedition.platform"));
        stringbuffer.append("; ");
        stringbuffer.append(this.locale);
        stringbuffer.append("; ");
        stringbuffer.append(System.getProperty("microedition.encoding"));
        stringbuffer.append(") ");
        stringbuffer.append(System.getProperty("microedition.configuration"));
        stringbuffer.append(" ");
        stringbuffer.append(System.getProperty("microedition.profiles"));
        this.defaultUserAgent = stringbuffer.toString();
    }

    public final void setUserAgent(String s) {
        this.userAgent = s;
    }

    /**
     * Marks the URLs as unchecked so the next validateUrls call reaches the network again.
     */
    public final void setSampleUrl(String s) {
        sampleUrl = s;
        urlsPending = true;
    }


    public final void setCoverartUrl(String s) {
        coverartUrl = s;
        urlsPending = true;
    }

    /**
     * Only checks that Connector.open succeeds; the connection is closed at once and no request is
     * sent. Any failure is wrapped as ServiceException 1150.
     */
    private static String checkUrl(String s) throws ServiceException {
        HttpConnection httpconnection = null;
        try {
            httpconnection = (HttpConnection)Connector.open(s);
        } catch(Throwable throwable) {
            throwable.printStackTrace();
            throw new ServiceException(1150, throwable);
        } finally {
            if (httpconnection != null) {
                try {
                    httpconnection.close();
                } catch (Throwable ignore) {
                }
            }
        }

        return s;
    }

    /**
     * Null URLs are skipped. If a check throws, urlsPending stays true, so the next call retries
     * both URLs.
     */
    public final void validateUrls() throws ServiceException {
        if(!urlsPending) {
            return;
        } else {
            if(sampleUrl != null) {
                checkUrl(sampleUrl);
            }
            if(coverartUrl != null) {
                checkUrl(coverartUrl);
            }
            urlsPending = false;
        }


    }

    /**
     * Null or empty ids are rejected with 1151 and the previous id is kept.
     */
    public final void setDeviceId(String s) throws ServiceException {
        if(s == null || s.length() == 0) {
            throw new ServiceException(1151);
        } else {
            deviceId = s;
            return;
        }
    }

    public final void setCryptKey(byte[] key) {
        cryptKey = key;
    }

    public final void setCryptToken(String s) {
        cryptToken = s;
    }

    /**
     * Null or empty names are rejected with 1154 and the previous service is kept.
     */
    public final void setService(String s) throws ServiceException {
        if (s == null || s.length() == 0) {
            throw new ServiceException(1154);
        } else {
            this.service = s;
            return;
        }
    }

    public final void setLocale(String s) {
        locale = s;
    }

    /**
     * Values that AudioFormat.isKnown rejects throw 1156, and the previous fingerprinter is
     * kept.
     */
    public final void setFingerprinter(AudioFormat value) throws ServiceException {
        if (!AudioFormat.isKnown(value)) {
            throw new ServiceException(1156);
        } else {
            fingerprinter = value;
            return;
        }
    }

    public final void setApplicationIdentifier(String s) {
        this.applicationIdentifier = s;
    }

    public final void setDeviceModel(String s) {
        this.deviceModel = s;
    }

    /**
     * Null listeners and ones already registered are ignored, so each listener gets every event
     * once.
     */
    public final void addListener(Callback2 listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }


    /**
     * Callbacks run on the calling thread while the listener lock is held.
     */
    private void notifyListeners(int i, Object arg) {
        synchronized (listeners) {
            for (int k = 0; k < listeners.size(); k++)
                ((Callback2) listeners.elementAt(k)).invoke(this, i, arg);

        }
    }

    /**
     * Writes an application/x-www-form-urlencoded body of the fixed fields followed by every
     * hashtable entry. With encrypt true and a key set, each value except language and service
     * goes through encodeParam. Because this method declares no checked exceptions,
     * ServiceException must be unchecked.
     */
    public final XmlResponseParser sendQuery(String s, Hashtable hashtable, boolean encrypt) {
        boolean opened = false;
        try {
            openConnection(s);
            opened = true;

            setCommonHeaders();

            // Asking for encryption without a key quietly falls back to plain values.
            if (cryptKey == null)
                encrypt = false;

            // The body must be written before parseResponse asks for the response code.
            PrintStream printstream = new PrintStream(getOutputStream());

            printstream.print("language=");
            printstream.print(spacesToUnderscores(locale));
            printstream.print("&service=");
            printstream.print(spacesToUnderscores(service));

            String appId = applicationIdentifier;
            if (encrypt)
                appId = encodeParam(appId);
            printstream.print("&applicationIdentifier=");
            printstream.print(appId);

            String id = deviceId;
            if (encrypt)
                id = encodeParam(id);
            printstream.print("&deviceId=");
            printstream.print(id);

            String value;
            if ((value = deviceModel) != null) {
                if (encrypt)
                    value = encodeParam(value);
                printstream.print("&deviceModel=");
                printstream.print(value);
            }

            if(userAgent != null) {
                value = userAgent;
                if (encrypt)
                    value = encodeParam(value);
                printstream.print("&userAgent=");
                printstream.print(value);
            }

            String key;
            String paramValue;
            // The loop's update clause prints each value after its "&key=" prefix. Hashtable order
            // is not defined, so extra parameters can come in any order.
            for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements(); printstream.print(encrypt ? encodeParam(paramValue) : paramValue)) {
                key = (String)enumeration.nextElement();
                paramValue = (String)hashtable.get(key);
                printstream.print("&");
                printstream.print(key);
                printstream.print("=");
            }

            if(encrypt) {
                printstream.print("&cryptToken=");
                printstream.print(encodeParam(cryptToken));
            }

            // The null argument is not read by parseResponse.
            return parseResponse((RomeClient)null);
        }
        catch(ServiceException shazamException) {
            throw shazamException;
        } catch(ConnectionNotFoundException connectionnotfoundexception) {
            throw new ServiceException(1165, connectionnotfoundexception);
        } catch(SecurityException securityexception) {
            throw new ServiceException(1168, securityexception);
        } catch(Throwable throwable) {
            // Throws 1167 or 1169 for recognized I/O messages; any other failure falls through to
            // 1161.
            checkError(throwable);
            throw new ServiceException(1161, throwable);
        } finally {
            // Cleanup runs only when a connection was opened, so a 1160 failure from
            // openConnection does not close another request's connection.
            if (opened) {
                close2();
                clearStreams();
            }
        }
    }

    /**
     * Listener events: 1 before connecting, 2 once the body is written, 3 when the response code
     * arrives, 4 with the parser, and 5 with the exception on failure. The upload can be cut short
     * by cancelAll, in which case readResponse yields null.
     */
    public final XmlResponseParser sendSample(InputStream inputStream2) throws ServiceException {
        boolean opened = false;
        try {
            notifyListeners(1, null);
            openConnection(sampleUrl);
            opened = true;
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("User-Agent", defaultUserAgent);
            this.connection.setRequestProperty("Content-Language", locale);
            this.connection.setRequestProperty("Connection", "close");
            // The boundary given here must match the one written by writeFormField, writeFile and
            // the closing marker below.
            this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AVfv12SkReQeY2Bh");
            applyRequestHeader();

            PrintStream printstream = new PrintStream(getOutputStream());
            writeFormField(printstream, "language", spacesToUnderscores(locale));
            writeFormField(printstream, "service", spacesToUnderscores(service));
            // deviceId always goes through encodeParam here, so it is encrypted whenever a key is
            // set.
            writeFormField(printstream, "deviceId", encodeParam(deviceId));

            String appId;
            if ((appId = applicationIdentifier) != null)
                writeFormField(printstream, "applicationIdentifier", encodeParam(appId));

            String model;
            if ((model = deviceModel) != null)
                writeFormField(printstream, "deviceModel", encodeParam(model));

            String agent;
            if ((agent = userAgent) != null)
                writeFormField(printstream, "userAgent", encodeParam(agent));

            // The local device time is sent as a tag date, formatted by timestamp.
            writeFormField(printstream, "tagDate", encodeParam(timestamp()));
            if(cryptKey != null)
                writeFormField(printstream, "cryptToken", encodeParam(cryptToken));

            // The file name's extension comes from the current fingerprinter, so a fingerprinter
            // must be set before sending a sample.
            writeFile(printstream, "sample", "rome." + fingerprinter.getExtension(), inputStream2);

            // Closing delimiter: boundary wrapped in "--" on both sides with no trailing CRLF.
            printstream.print("--");
            printstream.print("AVfv12SkReQeY2Bh");
            printstream.print("--");

            notifyListeners(2, null);
            // Returns null when active was cleared during the upload or while waiting for the
            // response, and event 4 is then sent with null.
            XmlResponseParser xmlResponseParser = readResponse(3, null);
            notifyListeners(4, xmlResponseParser);
            return xmlResponseParser;

        } catch(ServiceException shazamException) {
            notifyListeners(5, shazamException);
            throw shazamException;
        } catch(ConnectionNotFoundException connectionnotfoundexception) {
            notifyListeners(5, connectionnotfoundexception);
            throw new ServiceException(1165, connectionnotfoundexception);
        } catch(SecurityException securityexception) {
            notifyListeners(5, securityexception);
            throw new ServiceException(1168, securityexception);
        } catch(Throwable throwable) {
            notifyListeners(5, throwable);
            checkError(throwable);
            throw new ServiceException(1161, throwable);
        } finally {
            if (opened) {
                close2();
                clearStreams();
            }
        }
    }

    /**
     * Sends the request id and every non-negative size hint as url-encoded fields. Listeners get 6
     * with the id before connecting, 7 with the id when the response code arrives, 8 with the
     * parser, and 9 on failure.
     */
    public final XmlResponseParser requestCoverart(long l) throws ServiceException {
        boolean opened = false;
        try {
            notifyListeners(6, new Long(l));
            openConnection(coverartUrl);
            opened = true;
            setCommonHeaders();
            applyRequestHeader();

            PrintStream printstream = new PrintStream(getOutputStream());

            printstream.print("language=");
            printstream.print(spacesToUnderscores(locale));
            printstream.print("&service=");
            printstream.print(spacesToUnderscores(service));
            printstream.print("&deviceId=");
            printstream.print(encodeParam(deviceId));

            writeParam(printstream, "applicationIdentifier", applicationIdentifier);
            writeParam(printstream, "deviceModel", deviceModel);

            if(userAgent != null) {
                writeParam(printstream, "userAgent", userAgent);
            }

            if(cryptKey != null) {
                printstream.print("&cryptToken=");
                printstream.print(encodeParam(cryptToken));
            }

            // The id goes out as decimal text, encrypted like any other value once a key is set.
            writeParam(printstream, "requestId", String.valueOf(l));

            writeParam(printstream, "coverartSize", coverartSize);
            writeParam(printstream, "thumbartSize", thumbartSize);
            writeParam(printstream, "artistartX", artistartX);
            writeParam(printstream, "artistartY", artistartY);
            writeParam(printstream, "maxWidth", maxWidth);
            writeParam(printstream, "maxHeight", maxHeight);
            writeParam(printstream, "canvasWidth", canvasWidth);
            writeParam(printstream, "canvasHeight", canvasHeight);

            XmlResponseParser xmlResponseParser = readResponse(7, new Long(l));
            notifyListeners(8, xmlResponseParser);
            return xmlResponseParser;
        } catch(ServiceException shazamException) {
            notifyListeners(9, shazamException);
            throw shazamException;

        } catch(ConnectionNotFoundException connectionnotfoundexception) {
            notifyListeners(9, connectionnotfoundexception);
            throw new ServiceException(1165, connectionnotfoundexception);
        } catch(SecurityException securityexception) {
            notifyListeners(9, securityexception);
            throw new ServiceException(1168, securityexception);
        } catch(Throwable throwable) {
            notifyListeners(9, throwable);
            checkError(throwable);
            throw new ServiceException(1161, throwable);
        } finally {
            if (opened) {
                close2();
                clearStreams();
            }
        }
    }

    /**
     * Throws 1160 if this instance still holds a connection, which prevents overlapping requests.
     * Setting active here re-enables requests after an earlier cancelAll.
     */
    private synchronized void openConnection(String urlString) throws IOException {
        if (connection != null)
            throw new ServiceException(1160);

        connection = (HttpConnection)Connector.open(urlString);
        active = true;
    }

    private void setCommonHeaders() throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", defaultUserAgent);
        connection.setRequestProperty("Content-Language", locale);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    private void writeParam(PrintStream ps, String name, int val) {
        if(val < 0) return;
        ps.print("&");
        ps.print(name);
        ps.print("=");
        ps.print(encodeParam(String.valueOf(val)));
    }

    private void writeParam(PrintStream ps, String name, String val) {
        if(val == null) return;
        ps.print("&");
        ps.print(name);
        ps.print("=");
        ps.print(encodeParam(val));
    }



    /**
     * Opened on first use and cached, so every writer in one request shares a single stream.
     */
    private OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = ((OutputConnection)connection).openOutputStream();
        }
        return outputStream;
    }

    /**
     * Later calls return the cached stream, which is either the progress wrapper or the buffered
     * copy.
     */
    private InputStream getInputStream() throws IOException {
        if (inputStream != null)
            return inputStream;

        inputStream = ((InputConnection)connection).openInputStream();

        // The ProgressInputStream receives this client, presumably so onSampleRead can report
        // counts while the stream is read.
        inputStream = new ProgressInputStream(inputStream, this);

        // With progress reporting on, the whole response is read up front so listeners can follow it
        if (reportProgress) {

            // ContentConnection.getLength returns -1 when the length is unknown, which selects the
            // read-until-end branch.
            int length = (int) ((ContentConnection)connection).getLength();
            notifyListeners(14, new Integer(length));
            StringBuffer sb;
            try {

                if (length != -1) {
                    sb = new StringBuffer(length + 50);
                    for (int i = 0; i < length && active; i++) {
                        // Event 15 fires every 64 bytes; a 200-byte reply reports 64, 128 and 192,
                        // then event 16 fires when reading ends.
                        if(i > 0 && i % 64 == 0)
                            notifyListeners(15, new Integer(i));
                        int c = inputStream.read();
                        if(c == -1)
                            break;
                        sb.append((char)c);
                    }
                } else {
                    sb = new StringBuffer();
                    int i = 0;
                    int c;
                    // Without a known length, reading continues until end of stream or until
                    // cancelAll.
                    while((c = inputStream.read()) != -1 && active) {
                        if(i > 0 && i % 64 == 0)
                            notifyListeners(15, new Integer(i));
                        sb.append((char) c);
                        i++;
                    }
                }

            } finally {
                notifyListeners(16, null);
                if(inputStream != null)
                    try {
                        inputStream.close();
                    } catch(Throwable th) {
                        Log.printException("<ORBIT*> failed to close src input stream", th);
                    }
            }

            // A cancelled read throws 1166 instead of parsing a partial body.
            if(!active) {
                throw new ServiceException(1166);
            }
            // Each char holds one byte value from 0 to 255, so the cast restores the original
            // bytes exactly.
            byte[] bytes = new byte[sb.length()];
            for (int k = 0; k < bytes.length; k++)
                bytes[k] = (byte) sb.charAt(k);
            // The network stream was closed above; the parser reads from this in-memory copy.
            inputStream = new ByteArrayInputStream(bytes);
        }
        return inputStream;
    }

    /**
     * Each field is nulled only when its close succeeds; clearStreams then nulls whatever remains.
     */
    public final void close2() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch(Throwable th) {
                Log.printException("<ORBIT*> input not closed", th);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (Throwable th) {
                Log.printException("<ORBIT*> output not closed", th);
            }
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Throwable th) {
                Log.printException("<ORBIT*> connection not closed", th);
            }
        }
    }

    /**
     * Runs after close2 so that a failed close still leaves connection null, or the next
     * openConnection would throw 1160.
     */
    private void clearStreams() {
        if(inputStream != null)
            inputStream = null;
        if(outputStream != null)
            outputStream = null;
        if(connection != null)
            connection = null;
    }

    /**
     * Uses the default Calendar fields year, month, day, hour of day, minute and second; MONTH is
     * zero-based, hence the +1.
     */
    private static String timestamp() {
        StringBuffer sb = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        // Odd entries are the separator characters '-', 'T' and ':'
        int parts[] = {
            calendar.get(1), 45, calendar.get(2) + 1, 45, calendar.get(5), 84, calendar.get(11), 58,
            calendar.get(12), 58, calendar.get(13)
        };
        for (int i = 0; i < parts.length; i++) {
            if(i % 2 != 0) {
                sb.append((char) parts[i]);
                continue;
            }
            // Values under 10 get a leading zero, so a minute of 7 becomes "07". The year is
            // written in full.
            if(parts[i] < 10) {
                sb.append(0);
            }
            sb.append(parts[i]);
        }

        return sb.toString();
    }

    /**
     * Writes one multipart part; a null value produces a part with an empty body.
     */
    private static void writeFormField(PrintStream ps, String key, String value) {
        ps.print("--");
        ps.print("AVfv12SkReQeY2Bh");
        ps.print("\r\n");
        ps.print("Content-Disposition: form-data; name=\"");
        ps.print(key);
        ps.print("\"");
        ps.print("\r\n");
        ps.print("\r\n");
        if(value != null) {
            ps.print(value);
        }
        ps.print("\r\n");
    }

    /**
     * Streams the sample into a file part, then adds a sampleBytes field holding the number of
     * bytes read from the input.
     */
    private void writeFile(PrintStream ps, String key, String filename, InputStream input) throws IOException {
        ps.print("--");
        ps.print("AVfv12SkReQeY2Bh");
        ps.print("\r\n");
        ps.print("Content-Disposition: form-data; name=\"");
        ps.print(key);
        ps.print("\"; filename=\"");
        ps.print(filename);
        ps.print("\"");
        ps.print("\r\n");
        ps.print("Content-Type: application/octet-stream");
        ps.print("\r\n");
        ps.print("\r\n");

        // total counts raw input bytes, not the padded length written in the keyed branch.
        int total = 0;
        int count = 0;
        byte temp[] = new byte[256];

        // The do-while skips work on the first pass because count starts at 0, then reads 256-byte
        // chunks until end of stream.
        if(cryptKey != null) {
            BlockCipher blockcipher = new BlockCipher(1);
            blockcipher.setKey(cryptKey);
            do {
                if(count > 0) {
                    // A full 256-byte chunk goes through unchanged in size; a shorter one is
                    // padded so that, for example, 13 bytes become 16 and 16 bytes become 24.
                    if(count < 256) {
                        // A short last chunk is zero-padded up to a whole number of 8-byte blocks
                        byte temp1[] = new byte[(count / 8 + 1) * 8];
                        byte temp2[] = new byte[(count / 8 + 1) * 8];
                        System.arraycopy(temp, 0, temp1, 0, count);
                        blockcipher.decodeBlocks(temp1, temp2);
                        if (!active) {
                            break;
                        }
                        ps.write(temp2, 0, temp2.length);
                    } else {
                        // Reached only when count is exactly 256, the buffer size.
                        byte temp2[] = new byte[count];
                        blockcipher.decodeBlocks(temp, temp2);
                        if (!active) {
                            break;
                        }
                        ps.write(temp2, 0, temp2.length);
                    }
                    // Adds the unpadded chunk size, so sampleBytes stays equal to the input
                    // length.
                    total += count;
                }
            } while((count = input.read(temp)) != -1);
        } else {

            // On the first pass count is 0, so the write puts out nothing before the first read.
            do {
                if (!active) {
                    break;
                }
                ps.write(temp, 0, count);
                total += count;
            } while((count = input.read(temp)) != -1);
        }
        ps.print("\r\n");

        // Written after the file part, so servers see the byte count after the sample.
        writeFormField(ps, "sampleBytes", encodeParam(String.valueOf(total)));
    }

    /**
     * The event code i is sent once the status arrives; 0 suppresses it. Returns null if active is
     * cleared before or after getResponseCode, skipping status checks and parsing.
     */
    private XmlResponseParser readResponse(int i, Object arg) throws IOException {
        if (!active) {
            return null;
        }

        int responseCode = connection.getResponseCode();
        String charset = getCharset();

        if (!active) {
            return null;
        }

        if(i != 0) {
            notifyListeners(i, arg);
        }

        // Redirects and error codes become exceptions before any parsing.
        checkResponseCode(responseCode);

        try {
            XmlResponseParser xmlResponseParser = new XmlResponseParser(getInputStream(), charset);
            return xmlResponseParser;
        } catch(ServiceException e) {
            // When parsing fails on a non-200 reply, the status code and message are reported as
            // 1162 instead of the parser's own error.
            if(responseCode != 200) {
                throw new ServiceException(1162, responseCode + " " + connection.getResponseMessage());
            } else throw e;
        }
    }

    /**
     * Same flow as readResponse but without the cancellation checks or listener event, and the
     * parser is built with a null third argument.
     */
    private XmlResponseParser parseResponse(RomeClient s) throws IOException {
        int responseCode = connection.getResponseCode();
        String charset = getCharset();
        checkResponseCode(responseCode);

        try {
            XmlResponseParser xmlResponseParser = new XmlResponseParser(getInputStream(), charset, null);
            return xmlResponseParser;
        } catch(ServiceException e) {
            if(responseCode != 200) {
                throw new ServiceException(1162, responseCode + " " + connection.getResponseMessage());
            } else throw e;
        }
    }

    /**
     * 411 is tested before the general 4xx range, so it maps to 1170 rather than 1302. A 302 with
     * a Location header carries the trimmed target in 1304. Other codes, 200 among them, pass
     * through.
     */
    private void checkResponseCode(int code) throws IOException {
        if(code == 411)
            throw new ServiceException(1170, code + " " + connection.getResponseMessage());
        else
        if(code >= 400 && code <= 499)
            throw new ServiceException(1302, code + " " + connection.getResponseMessage());
        else
        if(code >= 500 && code <= 599)
            throw new ServiceException(1303, code + " " + connection.getResponseMessage());
        else
        if(code == 302) {
            String location;
            if((location = connection.getHeaderField("Location")) != null)
                throw new ServiceException(1304, location.trim());
            else
                throw new ServiceException(1162, code + " " + connection.getResponseMessage());
        }
    }

    /**
     * Spaces are always turned into underscores. With a key set, the encoded bytes go through
     * BlockCipher and return as "#0x" plus hex; without one, the underscored text is returned.
     */
    private String encodeParam(String s) {
        s = spacesToUnderscores(s);
        if(cryptKey == null) {
            return s;
        }

        BlockCipher blockcipher = new BlockCipher(1);
        blockcipher.setKey(cryptKey);

        byte plain[];
        // The output array is the same length as the input, so the result length follows the
        // ByteCodec encoding of the string.
        byte encoded[] = new byte[(plain = ByteCodec.encode(s)).length];
        blockcipher.decodeBlocks(plain, encoded);
        return (new StringBuffer("#0x")).append(ByteCodec.toHex(encoded)).toString();
    }

    /**
     * Replaces every space, so "a b c" becomes "a_b_c"; null comes back as null.
     */
    private static String spacesToUnderscores(String s) {
        if(s != null)
        for(int i; (i = s.indexOf(" ")) != -1; s = s.substring(0, i).concat("_").concat(s.substring(i + 1)));
        return s;
    }

    /**
     * Reports a running count to listeners as event 12.
     */
    public final void onSampleRead(int i) {
        notifyListeners(12, new Integer(i));
    }

    public final void notifyStatus(Track track) {
        notifyListeners(13, track);
    }

    public final void setCoverartSize(int i) {
        coverartSize = i;
    }

    /**
     * Returns everything after "charset=", so "text/xml; charset=UTF-8" gives "UTF-8". A missing
     * header, a missing charset or any error gives null.
     */
    private String getCharset() {
        try {
            String s = connection.getHeaderField("Content-Type");
            if(s == null)
                return null;
            int i;
            if((i = s.indexOf("charset=")) > -1)
                return s.substring(i + "charset=".length());
            else
                return null;
        } catch(Throwable throwable) {
            return null;
        }
    }

    /**
     * Closes the connection and streams held by a running request; clearStreams is not called
     * here.
     */
    public final void disconnect() {
        close2();
    }

    /**
     * Matches the lower-cased toString text: "socket::write" alone, or "ioerror" together with
     * "32", maps to 1167; "malformed header" maps to 1169. Otherwise the method returns normally.
     */
    private static void checkError(Throwable th) throws ServiceException {
        String s;
        if((s = th.toString()) != null) {
            String lower;
            if((lower = s.toLowerCase()).indexOf("socket::write") > -1 || lower.indexOf("ioerror") > -1 && lower.indexOf("32") > -1)
                throw new ServiceException(1167, th);
            if(lower.indexOf("malformed header") > -1)
                throw new ServiceException(1169, th);
        }
    }

    /**
     * A null key or value clears both, so no extra header is sent.
     */
    public final void setRequestHeader(String key, String value) {
        if(key == null || value == null) {
            requestPropertyName = requestPropertyValue = null;
            return;
        } else {
            requestPropertyName = key;
            requestPropertyValue = value;
            return;
        }
    }

    /**
     * Applied after the standard headers, so it can override any of them with the same name.
     */
    private void applyRequestHeader() throws IOException {
        if(requestPropertyName != null && requestPropertyValue != null)
        connection.setRequestProperty(requestPropertyName, requestPropertyValue);
    }
}
