/*
 * Part of the stand-in for the mail service (see MailServer and README), not part of the product:
 * reads a stored RFC 822 message into its MIME parts and writes it in the shape 003_unnamed's
 * MailClient parses (parseMime/readContent): header lines, text parts re-encoded as base64 UTF-8,
 * each attachment as a header-only stub (Content-ID = its number, X-Attachment-Size = its decoded
 * size), multipart/alternative cut to its text/plain choice. Lines are kept as ISO-8859-1 text,
 * so their bytes pass through unchanged.
 */
package standin.mail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

final class Mime {

    final List<String> head = new ArrayList<String>();
    List<String> body;
    final List<Mime> parts = new ArrayList<Mime>();
    String boundary;

    /** Header lines up to the first empty line, then the body; a multipart body split at its boundary. */
    static Mime parse(List<String> lines) {
        Mime m = new Mime();
        int i = 0;
        while (i < lines.size() && lines.get(i).length() > 0) {
            m.head.add(lines.get(i++));
        }
        m.body = lines.subList(Math.min(i + 1, lines.size()), lines.size());
        String b = m.param("Content-Type", "boundary");
        if (m.type().startsWith("multipart/") && b.length() > 0) {
            m.boundary = b;
            List<String> part = null;
            for (String line : m.body) {
                if (line.equals("--" + b) || line.equals("--" + b + "--")) {
                    if (part != null) {
                        m.parts.add(parse(part));
                    }
                    part = line.equals("--" + b) ? new ArrayList<String>() : null;
                    if (part == null) {
                        break;
                    }
                } else if (part != null) {
                    part.add(line);
                }
            }
            if (part != null) {
                m.parts.add(parse(part));
            }
        }
        return m;
    }

    /** The value of a header, folded lines joined; "" when absent. */
    String header(String name) {
        StringBuilder value = null;
        for (String line : head) {
            boolean folded = line.startsWith(" ") || line.startsWith("\t");
            if (value != null && folded) {
                value.append(' ').append(line.trim());
            } else if (value != null) {
                break;
            } else if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
                value = new StringBuilder(line.substring(name.length() + 1).trim());
            }
        }
        return value == null ? "" : value.toString();
    }

    /** A parameter of a header such as boundary, charset, name or filename, quotes removed; "" when absent. */
    String param(String header, String name) {
        String[] fields = header(header).split(";");
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i].trim();
            if (field.toLowerCase().startsWith(name + "=")) {
                return field.substring(name.length() + 1).replace("\"", "").trim();
            }
        }
        return "";
    }

    String type() {
        String type = header("Content-Type").split(";")[0].trim().toLowerCase();
        return type.length() == 0 ? "text/plain" : type;
    }

    boolean isAttachment() {
        return boundary == null
                && (header("Content-Disposition").toLowerCase().contains("attachment") || !type().startsWith("text/"));
    }

    /** The content, its transfer encoding undone. */
    byte[] data() {
        String text = String.join("\r\n", body);
        String encoding = header("Content-Transfer-Encoding").toLowerCase();
        if (encoding.equals("base64")) {
            return Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (!encoding.equals("quoted-printable")) {
            return text.getBytes(StandardCharsets.ISO_8859_1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '=') {
                out.write(c);
            } else if (text.startsWith("\r\n", i + 1)) {
                i += 2;
            } else if (i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
        }
        return out.toByteArray();
    }

    /** A text part's content as UTF-8, which the client decodes it as. */
    byte[] text() {
        String charset = param("Content-Type", "charset");
        try {
            return new String(data(), charset.length() > 0 ? charset : "ISO-8859-1").getBytes(StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            return data();
        }
    }

    /** The parts shown to the client: of alternatives only the plain text one (or the first). */
    List<Mime> shown() {
        if (type().equals("multipart/alternative")) {
            for (Mime part : parts) {
                if (part.type().equals("text/plain")) {
                    return Arrays.asList(part);
                }
            }
            return parts.subList(0, Math.min(1, parts.size()));
        }
        return parts;
    }

    /** The attachments in the order written, so attachment n has the Content-ID n. */
    List<Mime> attachments(List<Mime> found) {
        for (Mime part : shown()) {
            if (part.isAttachment()) {
                found.add(part);
            }
            part.attachments(found);
        }
        return found;
    }

    String fileName(int cid) {
        String name = param("Content-Disposition", "filename");
        name = name.length() > 0 ? name : param("Content-Type", "name");
        return name.length() > 0 ? name : "part" + cid;
    }

    /** The message as the client reads it after "ERET uid 0 txt 0 max": each text part cut to max bytes. */
    List<String> toClient(int max) {
        List<String> out = new ArrayList<String>();
        boolean skip = false;
        for (String line : head) {
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                skip = line.toLowerCase().startsWith("content-");
            }
            if (!skip) {
                out.add(line);
            }
        }
        write(out, attachments(new ArrayList<Mime>()), max, true);
        return out;
    }

    private void write(List<String> out, List<Mime> attachments, int max, boolean top) {
        if (boundary != null) {
            out.add("Content-Type: " + type() + "; boundary=\"" + boundary + "\"");
            out.add("");
            for (Mime part : shown()) {
                out.add("--" + boundary);
                part.write(out, attachments, max, false);
            }
            out.add("--" + boundary + "--");
        } else if (!top && isAttachment()) {
            int cid = attachments.indexOf(this) + 1;
            out.add("Content-Type: " + type() + "; name=\"" + fileName(cid) + "\"");
            out.add("Content-Disposition: attachment; filename=\"" + fileName(cid) + "\"");
            out.add("Content-ID: " + cid);
            out.add("X-Attachment-Size: " + data().length);
            out.add("");
        } else {
            byte[] text = text();
            int end = max > 0 && text.length > max ? max : text.length;
            while (end < text.length && end > 0 && (text[end] & 0xC0) == 0x80) {
                end--;
            }
            out.add("Content-Type: " + type() + "; charset=utf-8");
            out.add("Content-Transfer-Encoding: base64");
            out.add("");
            lines(Arrays.copyOf(text, end), out);
        }
    }

    /** Base64 in 76-character lines. */
    static List<String> lines(byte[] data, List<String> out) {
        String text = Base64.getEncoder().encodeToString(data);
        for (int i = 0; i < text.length(); i += 76) {
            out.add(text.substring(i, Math.min(i + 76, text.length())));
        }
        return out;
    }

    /** The header-only listing of a zip attachment's files, file n with the Content-ID "cid.n"; null if no zip. */
    static List<String> zipListing(byte[] zip, String cid) throws IOException {
        List<String> out = new ArrayList<String>();
        out.add("Content-Type: multipart/mixed; boundary=\"list\"");
        out.add("");
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        int n = 0;
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            n++;
            if (!entry.isDirectory()) {
                out.add("--list");
                out.add("Content-Type: application/octet-stream; name=\"" + entry.getName() + "\"");
                out.add("Content-ID: " + cid + "." + n);
                out.add("X-Attachment-Size: " + unzip(in).length);
                out.add("");
            }
        }
        out.add("--list--");
        return n == 0 ? null : out;
    }

    /** File n of a zip attachment, or null. */
    static byte[] zipFile(byte[] zip, int n) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (int i = 1; in.getNextEntry() != null; i++) {
            if (i == n) {
                return unzip(in);
            }
        }
        return null;
    }

    private static byte[] unzip(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An image re-encoded as jpg or png, shrunk until it fits maxSize bytes (0: any size); null if not an image. */
    static byte[] image(byte[] data, String format, int maxSize) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return null;
        }
        for (int w = image.getWidth(), h = image.getHeight(); ; w = w * 3 / 4, h = h * 3 / 4) {
            BufferedImage copy = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(image, 0, 0, copy.getWidth(), copy.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(copy, format, out);
            if (maxSize <= 0 || out.size() <= maxSize || w < 8 || h < 8) {
                return out.toByteArray();
            }
        }
    }

    /**
     * EFWD: the client's own message with the attachments of the stored original added before its
     * closing boundary; with no message of its own (the client sent only "."), the original.
     */
    static List<String> forward(List<String> own, List<String> original) {
        Mime mine = parse(own);
        if (own.isEmpty() || mine.boundary == null) {
            return own.isEmpty() ? original : own;
        }
        int end = own.lastIndexOf("--" + mine.boundary + "--");
        end = end < 0 ? own.size() : end;
        List<String> out = new ArrayList<String>(own.subList(0, end));
        for (Mime part : parse(original).attachments(new ArrayList<Mime>())) {
            out.add("--" + mine.boundary);
            out.addAll(part.head);
            out.add("");
            out.addAll(part.body);
        }
        out.add("--" + mine.boundary + "--");
        return out;
    }
}
