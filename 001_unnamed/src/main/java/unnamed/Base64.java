/*
 * Converts between bytes and Base64 text with the standard alphabet and '=' padding. Static tables
 * map each 6-bit value to its character and back, with -1 marking bytes outside the alphabet.
 * decode works through whole 4-character groups, decodeWithHeader decodes the whole-group prefix
 * of a string and keeps the tail as text, and encode emits padded groups of four.
 */
package unnamed;

public final class Base64
{

    /**
     * Indexed directly by the input byte, so decode expects ASCII input.
     */
    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[64];

    static
    {
        for (int i = 0; i < decodeTable.length; i++)
        {
            decodeTable[i] = -1;
        }

        for (int i = (byte) 'A'; i <= (byte) 'Z'; i++)
        {
            decodeTable[i] = (byte) (i - (byte) 'A');
        }

        for (int i = (byte) 'a'; i <= (byte) 'z'; i++)
        {
            decodeTable[i] = (byte) (i - (byte) 'a' + 26);
        }

        for (int i = (byte) '0'; i <= (byte) '9'; i++)
        {
            decodeTable[i] = (byte) (i - (byte) '0' + 52);
        }

        decodeTable[(byte) '+'] = (byte) 62;
        decodeTable[(byte) '/'] = (byte) 63;

        for (int i = 0; i <= 25; i++)
        {
            encodeTable[i] = (byte) ('A' + i);
        }

        int i = 0;

        for (int j = 26; j <= 51; j++, i++)
        {
            encodeTable[j] = (byte) ('a' + i);
        }

        i = 0;

        for (int j = 52; j <= 61; j++, i++)
        {
            encodeTable[j] = (byte) ('0' + i);
        }

        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
    } // static

    public static byte[] decode(byte[] base64)
    {
        int padding = 0;

        if (base64.length == 0)
        {
            return new byte[0];
        }

        // Determine the length of the return byte array.

        padding = base64.length / 4;

        byte temp1 = (byte) 0;
        byte temp2 = (byte) 0;
        byte temp3 = (byte) 0;
        byte temp4 = (byte) 0;
        int retPos = 0;
        int decodePos = 0;

        // Ends as the length minus the trailing '=' signs; the output length is that minus the
        // group count, so "TWFu" gives 4 - 1 = 3 bytes and "TQ==" gives 2 - 1 = 1.
        int paddingOfb64 = base64.length;

        // Determine the number of padding, "=", at the end.

        while (base64[paddingOfb64 - 1] == (byte) '=')
        {
            // One "=" found.

            if (--paddingOfb64 == 0)
            {
                // All were "=", no more left.

                return new byte[0];
            }
        }

        // Array of bytes to be returned

        byte[] outb = new byte[paddingOfb64 - padding];

        // Group i starts at character 4i and fills output from byte 3i; characters after the last
        // whole group are ignored.
        for (int i = 0; i < padding; i++)
        {
            decodePos = i << 2;

            // The third and fourth characters are looked up only after they have been checked for
            // '=' padding.
            temp3 = base64[decodePos + 2];

            temp4 = base64[decodePos + 3];

            temp1 = decodeTable[base64[decodePos]];

            temp2 = decodeTable[base64[decodePos + 1]];

            if (temp3 != (byte) '=' && temp4 != (byte) '=')
            { // no "=" padding

                temp3 = decodeTable[temp3];
                temp4 = decodeTable[temp4];

                // 3 bytes from group

                outb[retPos] = (byte) (temp1 << 2 | (temp2 >> 4));

                // 1st bit comes from 1st number (moved left twice), remaining
                // bits come from 2nd

                outb[retPos + 1] = (byte) (((temp2 & 15) << 4) | ((temp3 >> 2) & 15));

                // 2 bits of must be dropped off to the right

                outb[retPos + 2] = (byte) ((temp3 << 6) | temp4);
            }

            else if (temp3 == (byte) '=')
            {
                // 1 byte of info only

                outb[retPos] = (byte) (temp1 << 2 | (temp2 >> 4));
            }

            else if (temp4 == (byte) '=')
            {
                // 2 bytes of info only

                temp3 = decodeTable[temp3];

                outb[retPos] = (byte) (temp1 << 2 | (temp2 >> 4));

                outb[retPos + 1] = (byte) (((temp2 & 15) << 4) | ((temp3 >> 2) & 15));
            }

            retPos += 3;

        }

        return outb;
    }

    public static byte[] decode(String base64)
    {
        // String.getBytes uses the platform default charset.
        return decode(base64.getBytes());
    }

    /**
     * Decodes the longest prefix of whole 4-character groups into "data" and keeps the rest, as
     * text, in "str".
     */
    public static java.util.Hashtable decodeWithHeader(String base64)
    {
        // For a 10-character string whole is 8: the first 8 characters are decoded under "data"
        // and the last 2 go under "str".
        int whole = base64.length() - base64.length() % 4;
        java.util.Hashtable result = new java.util.Hashtable();
        result.put("data", decode(base64.substring(0, whole)));
        result.put("str", base64.substring(whole));
        return result;
    }

    public static byte[] slice(byte[] data, int offset, int length)
    {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    /** Encodes with the standard alphabet and '=' padding. */
    public static byte[] encode(byte[] data)
    {
        // Every started group of three bytes becomes four characters, so 5 bytes give (5 + 2) / 3
        // * 4 = 8.
        byte[] out = new byte[(data.length + 2) / 3 * 4];

        for (int i = 0, o = 0; i < data.length; i += 3, o += 4)
        {
            // Packs up to three bytes into 24 bits, leaving missing bytes as zero; each 6-bit
            // slice then picks a character.
            int n = (data[i] & 255) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 255) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 255;
            out[o] = encodeTable[n >> 18];
            out[o + 1] = encodeTable[(n >> 12) & 63];
            // When the input ends inside a group, '=' replaces the missing characters: one
            // leftover byte yields two '=' signs, two leftover bytes yield one.
            out[o + 2] = i + 1 < data.length ? encodeTable[(n >> 6) & 63] : (byte) '=';
            out[o + 3] = i + 2 < data.length ? encodeTable[n & 63] : (byte) '=';
        }

        return out;
    }

}
