/*
 * Computes an MD5 hash: update() appends bytes to an in-memory buffer, and digest() pads the whole
 * buffer, compresses it in 64-byte blocks and returns 16 bytes, emptying the buffer so the next
 * update() begins a new message.
 */
package unnamed;

/** MD5 (RFC 1321); digest() returns the hash of everything given to update() and starts over. */
public final class Md5Digest {
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] K = new int[64];
    static {
        // K[i] is the integer part of |sin(i+1)| times 2^32; casting through long keeps its low 32
        // bits, so large values become negative ints.
        for (int i = 0; i < 64; i++) K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
    }
    private final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();

    public final void update(byte[] b) {
        data.write(b, 0, b.length);
    }

    public final byte[] digest() {
        byte[] msg = data.toByteArray();
        data.reset();
        // Rounds up so the 0x80 byte and the 8-byte length fit after the message: 0 bytes give 64,
        // 55 give 64, 56 give 128.
        int n = ((msg.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[n];
        System.arraycopy(msg, 0, m, 0, msg.length);
        m[msg.length] = (byte) 0x80;
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++) m[n - 8 + i] = (byte) (bits >>> (8 * i));
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] w = new int[16];
        for (int off = 0; off < n; off += 64) {
            for (int i = 0; i < 16; i++)
                w[i] = (m[off + 4 * i] & 0xFF) | (m[off + 4 * i + 1] & 0xFF) << 8 | (m[off + 4 * i + 2] & 0xFF) << 16 | (m[off + 4 * i + 3] & 0xFF) << 24;
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) { f = (b & c) | (~b & d); g = i; }
                else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
                else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
                else { f = c ^ (b | ~d); g = (7 * i) % 16; }
                int t = d; d = c; c = b;
                int x = a + f + K[i] + w[g];
                // Rotates x left by S at row i/16, column i%4: step 17 uses S[5], which is 9.
                b = b + (x << S[(i / 16) * 4 + i % 4] | x >>> (32 - S[(i / 16) * 4 + i % 4]));
                a = t;
            }
            a0 += a; b0 += b; c0 += c; d0 += d;
        }
        byte[] out = new byte[16];
        int[] h = {a0, b0, c0, d0};
        for (int i = 0; i < 16; i++) out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        return out;
    }
}
