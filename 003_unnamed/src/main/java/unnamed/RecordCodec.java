/*
 * Converts mail-related records to byte arrays and back, for storage or transfer as opaque blobs.
 * Most record types use a DataOutputStream writer paired with a DataInputStream reader, and each
 * pair must keep exactly the same field order. Settings records use their own layout instead: a
 * presence flag, a two-byte length and ByteTextCodec text for each field. toBytes and read
 * dispatch the four single-object record kinds to their private writers and readers. Account and
 * system records carry separator bytes, so shorter records still load. Failures are reported as
 * null, as -1 from readSettingsAt, or as "-1" from readEncodedString.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class RecordCodec {
    /**
     * All members are static, so the private constructor stops instances from being made.
     */
    private RecordCodec() {
    }

    /**
     * Picks the writer from the runtime type and returns null for any other object, including
     * null, since instanceof is false for null. Its outputs pair with read's kinds: MailAccount
     * with "acc", AccountSettings with "sys", MailFlags with "subdir", AttType with "attType".
     */
    public static final byte[] toBytes(Object value) {
        if (value instanceof MailAccount) {
            return writeAccount((MailAccount) value);
        }
        if (value instanceof AccountSettings) {
            return writeSystemInfo((AccountSettings) value);
        }
        if (value instanceof MailFlags) {
            return writeSubdir((MailFlags) value);
        }
        if (value instanceof AttType) {
            return writeAttType((AttType) value);
        }
        return null;
    }

    /**
     * Compares kind with equals, so a null kind throws NullPointerException here, which is not
     * caught. An unknown kind returns null, and callers must cast the result to the type that
     * matches the kind.
     */
    public static final Object read(byte[] data, String kind) {
        if (kind.equals("sys")) {
            return readSystemInfo(data);
        }
        if (kind.equals("acc")) {
            return readAccount(data);
        }
        if (kind.equals("subdir")) {
            return readSubdir(data);
        }
        if (kind.equals("attType")) {
            return readAttType(data);
        }
        return null;
    }

    /**
     * Reads up to three tiers: the base fields, then version and two extras after the first
     * separator, then defaultNumber after the second. The first string goes through setAccount,
     * not a direct field assignment.
     */
    private static AccountSettings readSystemInfo(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        AccountSettings sys;
        try {
            sys = new AccountSettings();
            sys.setAccount(stream.readUTF());
            sys.type = stream.readByte();
            sys.activeTime = stream.readUTF();
            sys.sleepTime = stream.readUTF();
            sys.idleTime = stream.readUTF();
            sys.pushPath = stream.readUTF();
            sys.pinCode = stream.readUTF();
            sys.flags = stream.readByte();
            // Older records end here; a separator byte announces further fields.
            try {
                // Only the separator's presence matters; its value is discarded, and
                // writeSystemInfo always writes 255 here.
                stream.readByte();
            } catch (EOFException ex) {
                // Whether or not close fails, this path returns the record filled with the base
                // tier only.
                try {
                    stream.close();
                    return sys;
                } catch (Exception ignore) {
                    return sys;
                }
            }
            // A record that ends after a separator but partway through a tier hits EOFException
            // here; the outer handler catches it, so the whole read yields null rather than a
            // partial record.
            sys.version = stream.readByte();
            sys.extraA = stream.readUTF();
            sys.extraB = stream.readUTF();
            try {
                // Second separator; with no byte here the record stops after extraB and
                // defaultNumber is not assigned.
                stream.readByte();
            } catch (EOFException ex) {
                try {
                    stream.close();
                    return sys;
                } catch (Exception ignore) {
                    return sys;
                }
            }
            sys.defaultNumber = stream.readUTF();
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return sys;
    }

    /**
     * Reads the layout written by writeReceipts: an int count, then per entry id, folder, status,
     * type, email, password, a server slot, user, path and flags. A negative count makes the array
     * allocation throw, and the method returns null.
     */
    public static final MailEntry[] readReceipts(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        MailEntry[] recipients = null;
        try {
            int count = stream.readInt();
            recipients = new MailEntry[count];
            for (int i = 0; i < recipients.length; i++) {
                recipients[i] = new MailEntry();
                recipients[i].id = stream.readInt();
                recipients[i].folder = stream.readInt();
                recipients[i].status = stream.readByte();
                recipients[i].type = stream.readInt();
                recipients[i].email = stream.readUTF();
                recipients[i].password = stream.readUTF();
                // This slot holds either the prefixed server or, in the older layout, the user
                // itself.
                String incomingHost = stream.readUTF();
                // Newer records carry a "receipt"-prefixed field before the user.
                if (incomingHost != null && incomingHost.length() > 0 && incomingHost.startsWith("receipt")) {
                    // Only the text after the prefix becomes the server: "receiptabc" gives server
                    // "abc", while the bare "receipt" that writeReceipts emits for a null server
                    // leaves server unassigned.
                    if (incomingHost.length() > "receipt".length()) {
                        recipients[i].server = incomingHost.substring("receipt".length(),
                                incomingHost.length());
                    }
                    recipients[i].user = stream.readUTF();
                } else {
                    // In the older layout no separate user string follows, so the next read is
                    // already the path.
                    recipients[i].user = incomingHost;
                }
                recipients[i].path = stream.readUTF();
                recipients[i].flags = stream.readByte();
            }
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return recipients;
    }

    /**
     * Reads an int count and then that many UTF strings, the layout of writeStrings. A negative
     * count makes the Vector constructor throw, which yields null.
     */
    public static final Vector readStrings(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        Vector value = null;
        try {
            int count = stream.readInt();
            value = new Vector(count);
            for (int i = 0; i < count; i++) {
                value.addElement(stream.readUTF());
            }
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return value;
    }

    /**
     * Each slot starts with a marker byte. A positive marker means a UTF string follows. Zero or
     * negative means no string follows, and the slot becomes "". Because of this, null or blank
     * entries from writeOptionalStrings come back as "".
     */
    public static final String[] readOptionalStrings(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String[] values = null;
        try {
            int count = stream.readInt();
            values = new String[count];
            for (int i = 0; i < count; i++) {
                byte marker = stream.readByte();
                if (marker > 0) {
                    values[i] = stream.readUTF();
                } else {
                    values[i] = "";
                }
            }
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return values;
    }

    /**
     * Reads an int count, then per element a UTF label and one flags byte, matching
     * writeNamedFlags.
     */
    public static final StatusFlags[] readNamedFlags(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        StatusFlags[] values = null;
        try {
            int count = stream.readInt();
            values = new StatusFlags[count];
            for (int i = 0; i < count; i++) {
                values[i] = new StatusFlags();
                values[i].label = stream.readUTF();
                values[i].flags = stream.readByte();
            }
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return values;
    }

    /**
     * The count is a single signed byte, so only 0 to 127 entries round-trip. For example, 200
     * entries are written as the byte -56; reading it back makes new Counter[-56] throw, and the
     * method returns null. Each entry is an int total followed by a UTF label.
     */
    public static final Counter[] readIndexedStrings(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        Counter[] values = null;
        try {
            int count = stream.readByte();
            values = new Counter[count];
            for (int i = 0; i < values.length; i++) {
                values[i] = new Counter();
                values[i].total = stream.readInt();
                values[i].label = stream.readUTF();
            }
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return values;
    }

    /**
     * Fills the given object from the flag-and-length layout of writeSettings and returns that
     * same object. A field whose flag is not 1 keeps its previous value, except body, which is
     * cleared. If the data runs out, the index goes out of bounds and null is returned, though the
     * object may already be partly updated.
     */
    public static final MailMessage readSettings(MailMessage settings, byte[] data) {
        try {
            int offset = 0;
            // A flag byte of exactly 1 marks the field as present; any other value, such as the
            // writer's 0, means no length or text follows.
            boolean hasEmail = data[offset++] == 1;
            if (hasEmail) {
                // Two bytes give an unsigned big-endian length. Masking with 0xFF stops sign
                // extension, so 0x01, 0x2C gives 256 + 44 = 300 and 0x81 is not read as negative.
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.email = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            boolean hasLogin = data[offset++] == 1;
            if (hasLogin) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.login = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            boolean hasPassword = data[offset++] == 1;
            if (hasPassword) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.password = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            boolean hasServer = data[offset++] == 1;
            if (hasServer) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.server = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            boolean hasToken = data[offset++] == 1;
            if (hasToken) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.token = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            boolean hasUser = data[offset++] == 1;
            if (hasUser) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.user = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            // Reserved slot: its content is skipped.
            boolean hasReserved = data[offset++] == 1;
            // writeSettings writes 255 in this slot, which is not 1, so no length bytes are
            // consumed; this keeps the reader aligned with the writer.
            if (hasReserved) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                offset += length;
            }
            // The eighth slot is decoded into uid.
            boolean hasPath = data[offset++] == 1;
            if (hasPath) {
                int length = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                settings.uid = ByteTextCodec.decodeRange(data, offset, length);
                offset += length;
            }
            // The note takes the rest of the record.
            boolean hasNote = data[offset++] == 1;
            // The note has no length prefix and spans to the end of the array, so it must stay the
            // last slot. For example, with a 50-byte array and the flag at 19, the text is bytes
            // 20 to 49, which is 30 bytes.
            if (hasNote) {
                settings.body = ByteTextCodec.decodeRange(data, offset, data.length - offset);
            } else {
                settings.body = null;
            }
        } catch (Exception ex) {
            return null;
        }
        return settings;
    }

    /**
     * Reads the same settings layout from a stream, skipping the first seven slots, and returns
     * the eighth slot's text, or null if that slot is absent. InputStream.read returns -1 at end
     * of stream, and -1 is not 1, so missing trailing flags count as absent rather than as errors.
     * The stream is left just past the eighth slot's text.
     */
    public static final String readEncodedString(InputStream stream) {
        int length = 0;
        int offset = 0;
        String value = null;
        try {
            if (stream.read() == 1) {
                // Casting precedence matters here: the first byte is shifted and masked to 0xFF00,
                // and the second is masked to 0xFF. The result is the same unsigned big-endian
                // length as in readSettings.
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            // Seventh slot, the reserved one: writeSettings puts 255 here, so the test fails and
            // no length bytes are read.
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += stream.skip(length) + 2;
            }
            // The eighth slot holds the value returned; its text is read into a buffer of exactly
            // the declared length and decoded.
            if (stream.read() == 1) {
                length = ((byte) stream.read() << 8 & 0xFF00 | ((byte) stream.read()) & 0xFF);
                offset += 2;
                byte[] bytes = new byte[length];
                stream.read(bytes, 0, length);
                value = ByteTextCodec.decodeRange(bytes, 0, length);
            }
        } catch (Exception ex) {
            // The string "-1" signals a read failure, which keeps it apart from null, meaning the
            // slot was absent.
            value = "-1";
        }
        return value;
    }

    /**
     * Works in two calls. Called with offset 0, it parses every slot up to the note and returns
     * the index of the note's flag byte. Called again with that index, it reads the note. Returns
     * -1 if the data is too short. The incoming marker value is overwritten on every successful
     * path.
     */
    public static final int readSettingsAt(MailMessage settings, byte[] data, int offset, int marker) {
        int index = offset;
        try {
            // The first pass is chosen only by offset 0, so a later call must pass the nonzero
            // index returned by the first.
            if (offset == 0) {
                boolean hasEmail = data[index++] == 1;
                if (hasEmail) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.email = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                boolean hasLogin = data[index++] == 1;
                if (hasLogin) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.login = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                boolean hasPassword = data[index++] == 1;
                if (hasPassword) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.password = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                boolean hasServer = data[index++] == 1;
                if (hasServer) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.server = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                boolean hasToken = data[index++] == 1;
                if (hasToken) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.token = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                boolean hasUser = data[index++] == 1;
                if (hasUser) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.user = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                // Reserved slot: its content is skipped.
                boolean hasReserved = data[index++] == 1;
                if (hasReserved) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    index += length;
                }
                boolean hasPath = data[index++] == 1;
                if (hasPath) {
                    int length = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
                    settings.uid = ByteTextCodec.decodeRange(data, index, length);
                    index += length;
                }
                // Returns the position of the note flag for a later call.
                if (data[index] == 1) {
                    marker = index;
                } else {
                    settings.body = null;
                    marker = index;
                }
            } else {
                // The second pass returns the index just after the flag, where the note text
                // starts; offset 8 gives 9.
                boolean hasNote = data[index++] == 1;
                if (hasNote) {
                    settings.body = ByteTextCodec.decodeRange(data, index, data.length - index);
                    marker = index;
                } else {
                    settings.body = null;
                    marker = index;
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        return marker;
    }

    /**
     * Reads a one-byte count and one UTF name shared by all entries, then per entry address, user,
     * port, host, password, path and flags, matching writeEntries. Every entry gets the same name
     * object.
     */
    public static final MailFolder[] readEntries(byte[] data) {
        MailFolder[] values = null;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A signed count byte above 127 reads back negative, the allocation throws, and the
            // result is null.
            byte count = stream.readByte();
            String name = stream.readUTF();
            values = new MailFolder[count];
            for (int i = 0; i < values.length; i++) {
                values[i] = new MailFolder();
                values[i].name = name;
                values[i].address = stream.readUTF();
                values[i].user = stream.readUTF();
                values[i].port = stream.readInt();
                values[i].host = stream.readUTF();
                values[i].password = stream.readUTF();
                values[i].path = stream.readUTF();
                values[i].flags = stream.readByte();
            }
            stream.close();
        } catch (Exception ex) {
            values = null;
        }
        return values;
    }

    /**
     * Writes the layout that readReceipts parses, always using the newer "receipt"-prefixed server
     * slot. writeUTF throws NullPointerException for a null string, so any null field other than
     * server makes the method return null. A null array does the same.
     */
    public static final byte[] writeReceipts(MailEntry[] entries) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                output.writeInt(entries[i].id);
                output.writeInt(entries[i].folder);
                output.writeByte(entries[i].status);
                output.writeInt(entries[i].type);
                output.writeUTF(entries[i].email);
                output.writeUTF(entries[i].password);
                // A null server is written as the bare prefix, which readers leave unset.
                output.writeUTF("receipt" + (entries[i].server == null ? "" : entries[i].server));
                output.writeUTF(entries[i].user);
                output.writeUTF(entries[i].path);
                output.writeByte(entries[i].flags);
            }
            // DataOutputStream writes straight through to the byte array stream, so taking the
            // bytes before closing captures all of them.
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Writes an int count and then each element as UTF. An element that is not a String throws
     * ClassCastException, and the method returns null.
     */
    public static final byte[] writeStrings(Vector values) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(values.size());
            for (int i = 0; i < values.size(); i++) {
                output.writeUTF((String) values.elementAt(i));
            }
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    public static final byte[] writeNamedFlags(StatusFlags[] values) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                output.writeUTF(values[i].label);
                // write(int) keeps only the low 8 bits, the same as writeByte, so readNamedFlags'
                // readByte gets the value back.
                output.write(values[i].flags);
            }
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * A null entry, or one that trims to empty, is written as marker 0 alone. Any other entry is
     * written as marker 1 and its untrimmed value. For example, {"a", " ", null} gives count 3,
     * then 1 "a", 0, 0, which reads back as {"a", "", ""}.
     */
    public static final byte[] writeOptionalStrings(String[] values) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null || values[i].trim().equals("") || values[i].trim().length() <= 0) {
                    output.writeByte(0);
                } else {
                    output.writeByte(1);
                    output.writeUTF(values[i]);
                }
            }
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    public static final byte[] writeIndexedStrings(Counter[] values) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            // Only the low 8 bits of the length are written, which limits round-trips to 127
            // entries; see readIndexedStrings.
            output.writeByte(values.length);
            for (int i = 0; i < values.length; i++) {
                output.writeInt(values[i].total);
                output.writeUTF(values[i].label);
            }
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Writes nine slots in a fixed order: email, login, password, server, token, user, reserved,
     * uid, then the note. A present field is written as flag 1, a two-byte big-endian length, and
     * the ByteTextCodec bytes of its trimmed text. An absent or blank field is written as flag 0
     * alone. readSettings, readSettingsAt and readEncodedString all rely on this order.
     */
    public static final byte[] writeSettings(MailMessage settings) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            if (settings.email == null || settings.email.trim().equals("") || settings.email.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.email.trim());
                // The high byte comes first, so a 300-byte field is written as 0x01 then 0x2C.
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            if (settings.login == null || settings.login.trim().equals("") || settings.login.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.login.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            if (settings.password == null || settings.password.trim().equals("") || settings.password.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.password.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            if (settings.server == null || settings.server.trim().equals("") || settings.server.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.server.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            if (settings.token == null || settings.token.trim().equals("") || settings.token.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.token.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            if (settings.user == null || settings.user.trim().equals("") || settings.user.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.user.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            // Reserved slot, never flagged as present.
            stream.write(255);
            // uid fills the eighth slot, which readEncodedString returns.
            if (settings.uid == null || settings.uid.trim().equals("") || settings.uid.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                byte[] field = ByteTextCodec.encode(settings.uid.trim());
                stream.write((field.length >> 8) & 0xFF);
                stream.write(field.length & 0xFF);
                stream.write(field, 0, field.length);
            }
            // The note is not trimmed and has no length prefix, so it must remain last for readers
            // that take the rest of the array.
            if (settings.body == null || settings.body.trim().length() <= 0) {
                stream.write(0);
            } else {
                stream.write(1);
                // If encoding fails, flag 1 stays in place with no text after it, and the record
                // is still returned.
                try {
                    byte[] field = ByteTextCodec.encode(settings.body);
                    stream.write(field, 0, field.length);
                } catch (Exception ex) {
                }
            }
            bytes = stream.toByteArray();
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Returns null for a null or empty array. The count is written as one byte, and only the first
     * element's name is written, so readEntries gives every entry that name.
     */
    public static final byte[] writeEntries(MailFolder[] values) {
        byte[] bytes = null;
        if (values != null && values.length > 0) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            try {
                output.writeByte((byte) values.length);
                output.writeUTF(values[0].name);
                for (int i = 0; i < values.length; i++) {
                    output.writeUTF(values[i].address);
                    output.writeUTF(values[i].user);
                    output.writeInt(values[i].port);
                    output.writeUTF(values[i].host);
                    output.writeUTF(values[i].password);
                    output.writeUTF(values[i].path);
                    output.writeByte(values[i].flags);
                }
                bytes = stream.toByteArray();
                stream.close();
                output.close();
            } catch (Exception ex) {
                return null;
            }
            return bytes;
        }
        return null;
    }

    /**
     * Writes a single UTF string. Only IOException is caught, so other exceptions, such as the
     * NullPointerException from a null type, reach the caller of toBytes.
     */
    private static byte[] writeAttType(AttType value) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeUTF(value.type);
            byte[] bytes = stream.toByteArray();
            stream.close();
            output.close();
            return bytes;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads the single UTF string written by writeAttType; on any failure the result is null
     * rather than an empty AttType.
     */
    private static AttType readAttType(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        AttType value = new AttType();
        try {
            value.type = stream.readUTF();
            stream.close();
        } catch (Exception ex) {
            return null;
        }
        return value;
    }

    /**
     * The field order must match readAccount exactly. The 255 after bufferSize is the separator
     * before the newer tier. Byte fields keep only their low 8 bits, and any null string field
     * makes writeUTF throw, so the method returns null.
     */
    private static byte[] writeAccount(MailAccount account) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeUTF(account.language);
            output.writeUTF(account.address);
            output.writeByte(account.options);
            output.writeUTF(account.password);
            output.writeUTF(account.email);
            output.writeUTF(account.username);
            output.writeUTF(account.host);
            output.writeInt(account.port);
            output.writeUTF(account.proxyHost);
            output.writeInt(account.proxyPort);
            output.writeByte(account.getMode());
            output.writeByte(account.maxLength);
            output.writeByte(account.interval);
            output.writeByte(account.priority);
            output.writeUTF(account.userAgent);
            output.writeInt(account.bufferSize);
            output.writeByte(255);
            output.writeUTF(account.account);
            output.writeUTF(account.proxyUser);
            output.writeInt(account.retryCount);
            output.writeInt(account.readTimeout);
            output.writeByte(account.getStatus());
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Always writes both tiers and both 255 separators, so readSystemInfo reads a full record. The
     * first string written is accountInfo, which the reader passes to setAccount.
     */
    private static byte[] writeSystemInfo(AccountSettings system) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeUTF(system.accountInfo);
            output.writeByte(system.type);
            output.writeUTF(system.activeTime);
            output.writeUTF(system.sleepTime);
            output.writeUTF(system.idleTime);
            output.writeUTF(system.pushPath);
            output.writeUTF(system.pinCode);
            output.writeByte(system.flags);
            output.writeByte(255);
            output.writeByte(system.version);
            output.writeUTF(system.extraA);
            output.writeUTF(system.extraB);
            output.writeByte(255);
            output.writeUTF(system.defaultNumber);
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Writes accountId, subject, syncState and flags in the order readSubdir expects.
     */
    private static byte[] writeSubdir(MailFlags folder) {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(folder.accountId);
            output.writeUTF(folder.subject);
            output.writeInt(folder.syncState);
            output.writeByte(folder.flags);
            bytes = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception ex) {
            return null;
        }
        return bytes;
    }

    /**
     * Reads two tiers divided by one separator. A record that ends right after bufferSize returns
     * the first tier. A record that ends partway through the second tier throws, and the result is
     * null.
     */
    private static MailAccount readAccount(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        MailAccount account = null;
        try {
            account = new MailAccount();
            account.language = stream.readUTF();
            account.address = stream.readUTF();
            account.options = stream.readByte();
            account.password = stream.readUTF();
            account.email = stream.readUTF();
            account.username = stream.readUTF();
            account.host = stream.readUTF();
            account.port = stream.readInt();
            account.proxyHost = stream.readUTF();
            account.proxyPort = stream.readInt();
            account.setMode(stream.readByte());
            account.maxLength = stream.readByte();
            account.interval = stream.readByte();
            account.priority = stream.readByte();
            account.userAgent = stream.readUTF();
            account.bufferSize = stream.readInt();
            // Older records end here; a separator byte announces further fields.
            try {
                // The separator's value is discarded; writeAccount always writes 255 here.
                stream.readByte();
            } catch (EOFException ex) {
                try {
                    stream.close();
                    return account;
                } catch (Exception ignore) {
                    return account;
                }
            }
            // The second tier sets the account through setAccount and the status through
            // setStatus, not by assigning the fields directly.
            account.setAccount(stream.readUTF());
            account.proxyUser = stream.readUTF();
            account.retryCount = stream.readInt();
            account.readTimeout = stream.readInt();
            account.setStatus(stream.readByte());
            stream.close();
        } catch (Exception ex) {
            account = null;
        }
        return account;
    }

    /**
     * Reads an int, a UTF string, an int and a byte; any truncation gives null.
     */
    private static MailFlags readSubdir(byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        MailFlags folder = null;
        try {
            folder = new MailFlags();
            folder.accountId = stream.readInt();
            folder.subject = stream.readUTF();
            folder.syncState = stream.readInt();
            folder.flags = stream.readByte();
            stream.close();
        } catch (Exception ex) {
            folder = null;
        }
        return folder;
    }
}
