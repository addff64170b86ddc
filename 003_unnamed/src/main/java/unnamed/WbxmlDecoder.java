/*
 * Turns a binary WBXML notification into EMN XML text. decodeDocument reads the header bytes and
 * writes the matching XML declaration and DOCTYPE strings. It then writes either an empty emn
 * element or an opening tag whose attributes decodeBody builds from token, string and date bytes
 * until the stream ends. Codes map to output strings through parallel arrays matched by position.
 * plainText and timeText are only appended to, so they gather mailbox text and timestamps over
 * every decode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WbxmlDecoder
{
    /**
     * Set by decodeDocument. readByte and readString read from it, so they need that call first.
     */
    public InputStream input;
    public int version;
    public int publicId;
    public String plainText = "";
    public String timeText = "";
    public final String[] tagStrings = {
        "<emn ", "<emn/>", "<?xml version=\"1.0\"?>", "<!DOCTYPE emn SYSTEM \"emn-001.dtd\">", 
        ">", "</emn>"
    };
    /**
     * Pairs by position with tagStrings. Code 1 appears twice, so writeTag's closing flag chooses
     * between ">" and "</emn>".
     */
    public final int[] tagCodes = {
        133, 5, 3, 13, 
        1, 1
    };
    public final String[] tokenStrings = {
        "timestamp", "mailbox", "mailat:", "pop://", 
        "imap://", "http://www.", "http://", "https://www.", 
        "https://", ".com", ".edu", ".net", 
        ".org"
    };
    /**
     * Pairs by position with tokenStrings. Index 0 is the timestamp code, indexes 1–8 are mailbox
     * prefixes and 9–12 are domain suffixes.
     */
    public final int[] tokenCodes = {
        5, 6, 7, 8, 
        9, 11, 10, 13, 
        12, 133, 134, 135, 
        136
    };
    public char[] chars;
    
    public WbxmlDecoder () {
        
    }

    public WbxmlDecoder (ByteArrayInputStream in) {
        decode(in);
    }
    
    /**
     * Any exception from a malformed message is caught and dropped. Both streams are closed either
     * way, and the results are whatever fields were set before the failure.
     */
    public final void decode (ByteArrayInputStream in) {
        InputStream		wbxmlStream	= in;
        ByteArrayOutputStream	plainStream	= new ByteArrayOutputStream();
        
        try {
            decodeDocument(wbxmlStream, plainStream);
            String plain = new String(plainStream.toByteArray(), "utf-8");
        } catch (Exception e) {
        } finally {
            try { plainStream.close(); }catch (Exception e) {}
            try { wbxmlStream.close(); }catch (Exception e) {}
        }
    }
    
    public final void decodeDocument (InputStream in, OutputStream out) throws IOException {
        input = in;
        version = readByte();
        writeTag(version, out, false);
        publicId = readByte();
        writeTag(publicId, out, false);
        readByte(); // charset
        // The table length is a single byte, so the table holds at most 255 chars, one per byte.
        int charTable_size = readByte();
        chars = new char[charTable_size];
        
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readByte();
        }
        int currentTag = readByte();
        // Code 5 is skipped here because the branch below writes "<emn/>". Code 133 writes "<emn "
        // before decodeBody adds the attributes.
        if (currentTag != 5)
            writeTag(currentTag, out, false);
        
        if (currentTag == 133) {
                decodeBody(in,out);
                // Code 1 matches tagStrings 4 and 5. With closing true the loop stops at the first
                // match and writes ">". With false it keeps the last match and writes "</emn>".
                writeTag(1, out, true);
                writeTag(1, out, false);
        }
        else if (currentTag == 5)
                writeTag (currentTag, out, false);
        else
                throw new IOException("Wrong EMN wbxml Format!");
    }
    
    public final int readByte() throws IOException {
        int result = input.read();
        if (result == -1)
                throw new IOException("Unexpected EOF");
        return result;
    }
    
    public final void writeTag (int code, OutputStream out, boolean closing) throws IOException {
        int index = -1;
        for(int i = 0; i < tagCodes.length; i++) {
            if(code == tagCodes[i]) {
                index = i;
                if (closing) {
                    break;
                }
            }
        }
        out.write(tagStrings[index].getBytes());
    }
    
    public final void decodeBody (InputStream in, OutputStream out) throws IOException {
        String attr_timestamp = "";
        String attr = "";
        
        // Reads from in rather than through readByte, so end of stream gives -1 here instead of an
        // exception.
        int code = in.read ();
        int index = findTokenIndex(code);
        
        // The first byte picks the mailbox prefix: index 1 opens the attribute, 2–8 also append
        // that token. Any other first byte is handled by the loop below.
        if (index == 1)
            attr = "mailbox=\"";
        else if (index > 1 && index <= 8)
            attr = "mailbox=\"" + tokenStrings[index];
        // If the first byte opened no mailbox, pending makes the loop handle that same byte before
        // reading another.
        boolean pending = index < 1 || index > 8;
        
        // Stops only at end of stream, so the body consumes every remaining byte and no end token
        // is needed.
        while (pending || (code = in.read()) != -1) {
            pending = false;
            index = findTokenIndex(code);
            if (attr.equals("") && index >= 1 && index <= 8)
                attr = (index == 1) ? "mailbox=\"" : "mailbox=\"" + tokenStrings[index];
            else switch(code) {
                case 3: // inline string
                    // readString reads through the input field, the same stream here, up to a zero
                    // byte.
                    String word = readString();
                    plainText += word;
                    attr += word;
                    break;
                case 5: // timestamp
                    attr_timestamp = "timestamp=\"";
                    break;
                case 10: // empty timestamp
                    attr_timestamp = "timestamp=\"\"";
                    break;
                case 195: // opaque timestamp value
                    String utc = readDate(code, in);
                    timeText += utc;
                    attr_timestamp += utc;
                    break;
            }
            // Codes 133–136 append a domain suffix; this runs for every code.
            index = findTokenIndex(code);
            if (index > 8 && index < tokenCodes.length) {
                plainText += tokenStrings[index];
                attr += tokenStrings[index];
            }
        }
        if (!attr.equals(""))
            attr += "\" ";
        if (!attr_timestamp.equals(""))
            attr_timestamp += "\"";
        out.write( (attr + attr_timestamp).getBytes() );
    }
    
    /**
     * Linear search that returns the first matching position, or -1 when code is not a token.
     */
    public final int findTokenIndex (int code) {
        int index = -1;
        for(int i = 0; i < tokenCodes.length; i++) {
            if(code == tokenCodes[i]) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    public final String readString() throws IOException {
        StringBuffer buffer = new StringBuffer();
        
        int c;
        // Each byte becomes one char with no UTF-8 decoding. Byte 0 ends the string, and end of
        // stream before it throws.
        while((c = input.read()) != -1) {
            if (c == 0)
                return buffer.toString();
            buffer.append((char)c);
        }
        throw new IOException("Unexpected EOF");
    }
    
    public final String readDate (int tag, InputStream in) throws IOException {
        StringBuffer buffer = new StringBuffer();
        if (tag == 195) {
            // The length byte says how many bytes follow. All of them are read, but only the first
            // seven are kept.
            int len = in.read();
            int[] data_time = new int[7];
            for(int i=0; i<len; i++) {
                int b = in.read();
                if (i < data_time.length)
                    data_time[i] = b;
            }
            for(int i=0; i<data_time.length; i++) {
                int temp = data_time[i];
                // Each byte holds two decimal digits, one per nibble, so 0x45 gives "45". Unread
                // slots stay 0 and print "00".
                char ch1 = (char) ((byte) ((temp & 0xf0) >> 4) + 0x30);
                char ch2 = (char) ((byte) (temp & 0x0f) + 0x30);
                buffer.append(ch1);
                buffer.append(ch2);
                // Bytes 0 and 1 join into one four-digit group, followed by "-", "-", "T", ":",
                // ":" and a final "Z".
                switch (i) {
                    case 1:
                        buffer.append('-');
                        break;
                    case 2:
                        buffer.append('-');
                        break;
                    case 3:
                        buffer.append('T');
                        break;
                    case 4:
                        buffer.append(':');
                        break;
                    case 5:
                        buffer.append(':');
                        break;
                    case 6:
                        buffer.append('Z');
                        break;
                }
            }
        }
        return buffer.toString();
    }
    
}
