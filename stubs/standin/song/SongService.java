/*
 * Stand-in for the song identification service that 001_unnamed's tagger talks to, which can't be
 * had; not part of the product (README). An HTTP server on 127.0.0.1 that answers the client's
 * three POSTs at the paths of its resource listing (properties 0x32-0x34):
 * - /config (form): gives the device (its deviceId) a guid, kept for its later requests, and
 *   replies with that guid and the settings of config.txt (service, sampleseconds, and when set
 *   messageok, messageko, upgrade, proxyhost, proxyheader);
 * - /sample (multipart, part "sample"): stores the sample as uploads/<request id>.<ext> in the
 *   data folder and replies with the new request id;
 * - /results (form, requestId): matches the stored sample by the SHA-1 digest of its bytes
 *   against the catalogue and replies with that entry's track (title, artist, album, cover as
 *   base64), or with error 2000 "No match".
 * Data folder: config.txt ("key value" a line), catalogue.txt ("sample | title | artist | album |
 * cover" a line, files beside it), uploads/. Replies are wrapped in the root element the client
 * expects: the product token of its User-Agent ("<Product>ROME/2.0 ...") with a lower-case first
 * letter, followed by "Response".
 * Start: java -cp target/classes standin.song.SongService [data folder] [port]
 * (defaults: system properties standin.songData, standin.songPort, else target/songs, 8080).
 */
package standin.song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SongService implements HttpHandler {
    private final File data;
    private final HttpServer server;
    private final Map<String, String> guids = new HashMap<String, String>();
    private long lastRequestId;

    private SongService(File data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : System.getProperty("standin.songData", "target/songs");
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("standin.songPort", "8080"));
        start(new File(folder), port);
        System.out.println("song service stand-in on 127.0.0.1:" + port + ", data " + new File(folder).getAbsolutePath());
    }

    /** Listens until stop(). */
    public static SongService start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SongService service = new SongService(data, server);
        String[] stored = new File(data, "uploads").list();
        service.lastRequestId = (stored == null) ? 0 : stored.length;
        server.createContext("/", service);
        server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            String path = exchange.getRequestURI().getPath();
            String content;
            if (path.equals("/config")) {
                content = config(form(body));
            } else if (path.equals("/sample")) {
                content = sample(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.equals("/results")) {
                content = result(form(body));
            } else {
                throw new IOException("no such path: " + path);
            }
            String root = Character.toLowerCase(agent.charAt(0)) + agent.substring(1, agent.indexOf("ROME/")) + "Response";
            reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + content + "</" + root + ">";
        } catch (Exception e) {
            status = 400;
            reply = e.toString();
        }
        System.out.println("song service: " + exchange.getRequestURI() + " -> " + status + " " + reply.length() + " chars");
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String config(Map<String, String> form) throws IOException {
        String device = form.get("deviceId");
        String guid = guids.get(device);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            guids.put(guid, guid);
            if (device != null && !device.equals("unknown")) guids.put(device, guid);
        }
        StringBuilder xml = new StringBuilder("<requestConfig1><elements>");
        xml.append(entry("guid", guid));
        for (String line : Files.readAllLines(new File(data, "config.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] pair = line.trim().split("\\s+", 2);
            if (pair.length == 2 && !pair[0].startsWith("#")) xml.append(entry(pair[0], pair[1]));
        }
        return xml.append("</elements></requestConfig1>").toString();
    }

    private static String entry(String key, String value) {
        return "<config key=\"" + escape(key) + "\" value=\"" + escape(value) + "\"/>";
    }

    /** Multipart body: the "sample" part's file, stored under the next request id. */
    private synchronized String sample(String type, byte[] body) throws IOException {
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"sample\"; filename=\"");
        if (part < 0) throw new IOException("no sample part");
        String name = text.substring(part + 25, text.indexOf('"', part + 25));
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), start);
        File uploads = new File(data, "uploads");
        uploads.mkdirs();
        long id = ++lastRequestId;
        Files.write(new File(uploads, id + name.substring(name.lastIndexOf('.'))).toPath(), java.util.Arrays.copyOfRange(body, start, end));
        return "<doRecognition1><requestId id=\"" + id + "\"/></doRecognition1>";
    }

    private String result(Map<String, String> form) throws IOException, NoSuchAlgorithmException {
        String id = form.get("requestId");
        File[] stored = new File(data, "uploads").listFiles();
        byte[] sample = null;
        for (int i = 0; stored != null && i < stored.length; i++) {
            if (stored[i].getName().startsWith(id + ".")) sample = Files.readAllBytes(stored[i].toPath());
        }
        if (sample == null) return "<error code=\"2001\" message=\"Unknown request\"/>";
        String digest = digest(sample);
        List<String> catalogue = Files.readAllLines(new File(data, "catalogue.txt").toPath(), StandardCharsets.UTF_8);
        for (int track = 1; track <= catalogue.size(); track++) {
            String[] f = catalogue.get(track - 1).split("\\s*\\|\\s*");
            if (f.length < 5 || f[0].startsWith("#") || !digest(Files.readAllBytes(new File(data, f[0]).toPath())).equals(digest)) continue;
            String cover = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(data, f[4]).toPath()));
            return "<requestResults1><request requestId=\"" + escape(id) + "\"><track id=\"" + track + "\">"
                    + "<ttitle>" + escape(f[1]) + "</ttitle>"
                    + "<tartists><tartist id=\"" + track + "\">" + escape(f[2]) + "</tartist></tartists>"
                    + "<tproduct id=\"" + track + "\">" + escape(f[3]) + "</tproduct>"
                    + "<tcoverart encoding=\"base64\">" + cover + "</tcoverart>"
                    + "</track></request></requestResults1>";
        }
        return "<error code=\"2000\" message=\"No match\"/>";
    }

    private static String digest(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
