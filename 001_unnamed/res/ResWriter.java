/*
 * Compiles a line-based resource listing into the binary pair that ResourceFile reads back. main
 * walks the lines once, appending each property, style and table entry to its own in-memory buffer
 * and each payload to the data buffer, counting each kind as it goes. Only after the last line are
 * the header, the counts and the buffers joined, in the order readHeader, readProperties,
 * readStyles and readResources consume them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, not part of the suite: turns the plain listing (resources.txt) into the two files
 * the code reads, /0.res (header, properties, styles and the table of resources) and /1.res (the
 * texts, blank images and silent sounds the table points into).
 *
 * Usage: java ResWriter.java LISTING OUTPUT_DIR [SERVICE_HOST [LIBRARY_RMS]]
 * A service host given here replaces the listing's value of property 0x31, and true or false
 * there that of property 0x48 (the library in the record store, or in files).
 */
public class ResWriter {
    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream props = new ByteArrayOutputStream(), styles = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(props), s = new DataOutputStream(styles);
        DataOutputStream t = new DataOutputStream(table), d = new DataOutputStream(data);
        String[] header = null;
        int propCount = 0, styleCount = 0, entryCount = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A limit of four keeps the rest of the line, inner spaces included, in the last word:
            // "text 0x10 Hello big world" gives text, 0x10, Hello and "Hello big world" minus its
            // first word.
            String[] w = line.split("\\s+", 4);
            switch (w[0]) {
                case "header":
                    // Drops the seven characters of "header " and splits on bars with any spaces
                    // around them, so "header Name | v1 | 1.2.3 | target" gives four parts.
                    header = line.substring(7).split("\\s*\\|\\s*");
                    break;
                case "prop": {
                    String value = w.length > 3 ? w[3] : "";
                    // An override changes only a property the listing already declares; an absent
                    // or empty argument keeps the listing's value.
                    if (number(w[1]) == 0x31 && args.length > 2 && !args[2].isEmpty()) value = args[2];
                    if (number(w[1]) == 0x48 && args.length > 3 && !args[3].isEmpty()) value = args[3];
                    p.writeShort(number(w[1]));
                    // Type bytes 1, 2 and 3 are the string, int and bool cases of
                    // ResourceFile.readProperties.
                    if (w[2].equals("string")) { p.writeByte(1); p.writeUTF(value); }
                    else if (w[2].equals("int")) { p.writeByte(2); p.writeInt(number(value)); }
                    else if (w[2].equals("bool")) { p.writeByte(3); p.writeBoolean(Boolean.parseBoolean(value)); }
                    else throw new IOException("unknown property type: " + line);
                    propCount++;
                    break;
                }
                case "style": {
                    // style KIND FILL BORDER TEXT SHADOW FACE STYLE SIZE PADTOP PADBOTTOM PADLEFT PADRIGHT
                    String[] v = line.split("\\s+");
                    s.writeByte(number(v[1]));
                    // Fill, border, text and shadow are ints, with none stored as
                    // Integer.MIN_VALUE; the seven fields from face to right padding are single
                    // bytes, and a zero int closes each record.
                    for (int i = 2; i <= 5; i++) s.writeInt(v[i].equals("none") ? Integer.MIN_VALUE : number(v[i]));
                    for (int i = 6; i <= 12; i++) s.writeByte(number(v[i]));
                    s.writeInt(0);
                    styleCount++;
                    break;
                }
                case "text":
                    t.writeShort(number(w[1]));
                    t.writeByte(1);
                    // Taken before the payload is appended, so the offset is where this entry's
                    // bytes start in 1.res.
                    t.writeInt(d.size());
                    t.writeByte(1);
                    // Keeps everything after the first occurrence of the ID text, trimmed: "text
                    // 0x10 Hello world" stores "Hello world".
                    d.writeUTF(line.substring(line.indexOf(w[1]) + w[1].length()).trim());
                    entryCount++;
                    break;
                case "image": {
                    // image ID WIDTHxHEIGHT RGB [FRAMEWIDTHxFRAMEHEIGHT]: a blank placeholder of one colour
                    String[] size = w[2].split("x");
                    String[] rest = w[3].split("\\s+");
                    byte[] png = blankImage(number(size[0]), number(size[1]), number(rest[0]));
                    t.writeShort(number(w[1]));
                    t.writeByte(1);
                    t.writeInt(d.size());
                    // With a frame size the entry takes type byte 34 and two more shorts for frame
                    // width and height; without one, type 33.
                    if (rest.length > 1) {
                        String[] frame = rest[1].split("x");
                        t.writeByte(34); t.writeInt(png.length); t.writeShort(0); t.writeShort(0);
                        t.writeShort(number(frame[0])); t.writeShort(number(frame[1]));
                    } else {
                        t.writeByte(33); t.writeInt(png.length); t.writeShort(0); t.writeShort(0);
                    }
                    d.write(png);
                    entryCount++;
                    break;
                }
                case "sound": {
                    // sound ID MILLISECONDS: a silent 8 kHz, 8-bit mono WAV
                    byte[] wav = silentWav(8 * number(w[2]));
                    t.writeShort(number(w[1]));
                    t.writeByte(1);
                    t.writeInt(d.size());
                    t.writeByte(49);
                    t.writeInt(wav.length);
                    d.write(wav);
                    entryCount++;
                    break;
                }
                default:
                    throw new IOException("unknown line: " + line);
            }
        }
        ByteArrayOutputStream res0 = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(res0);
        // ResourceFile.readHeader rejects any stream not starting with this short.
        r.writeShort(0x2580);
        r.writeUTF(header[0]);
        r.writeUTF(header[1]);
        // Each dotted part becomes one byte; readHeader reads exactly three.
        for (String part : header[2].split("\\.")) r.writeByte(number(part));
        r.writeLong(0L);
        r.writeUTF(header[3]);
        r.writeShort(propCount);
        r.write(props.toByteArray());
        r.writeShort(styleCount);
        r.write(styles.toByteArray());
        // One locale block with an empty code; readResources always loads block 0 whatever the
        // locale.
        r.writeShort(1);
        r.writeUTF("");
        r.writeShort(entryCount);
        r.write(table.toByteArray());
        new File(args[1]).mkdirs();
        Files.write(new File(args[1], "0.res").toPath(), res0.toByteArray());
        Files.write(new File(args[1], "1.res").toPath(), data.toByteArray());
    }

    private static int number(String text) {
        // Hex goes through Long so values up to 0xFFFFFFFF parse, then the cast wraps them:
        // 0xFFFFFFFF becomes -1. Decimal must fit an int.
        return text.startsWith("0x") ? (int) Long.parseLong(text.substring(2), 16) : Integer.parseInt(text);
    }

    private static byte[] blankImage(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB ignores the top byte, so only the low 24 bits of rgb set the colour.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] silentWav(int samples) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence each
        // reverseBytes.
        out.writeBytes("RIFF");
        // 36 covers the WAVE tag (4), the fmt chunk with its header (24) and the data chunk header
        // (8).
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format, one channel, 8000 Hz, byte rate 8000 (8000 × 1 × 1 byte), block align 1, 8
        // bits.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        // 8-bit PCM is unsigned, so 128 is the zero level, which is silence.
        for (int i = 0; i < samples; i++) out.writeByte(128);
        return bytes.toByteArray();
    }
}
