/*
 * Decrypts data with a 16-round Feistel block cipher over 8-byte blocks. setKey expands an 8-byte
 * key through expandKey into sixteen subkeys of three 20-bit words, and it must run before
 * decodeBlocks because the subkeys start as zeros. decodeBlocks sends each block's two 32-bit
 * halves through feistel, which expands a half, mixes in a subkey and substitutes the result
 * through four 1024-entry lookup tables. Those tables are static: the first constructor call
 * builds them from GF(2^8) seventh powers and a bit permutation, and every instance then shares
 * them.
 */
package unnamed;

public final class BlockCipher {
    private int blockCount;
    private int blockSize;
    /**
     * Sixteen entries, one per round, each holding three values filled by expandKey. Entries 0 and
     * 1 are XORed into the two expanded halves in feistel, and entry 2 selects which bits those
     * halves exchange.
     */
    private int[][] subkeys;
    /**
     * Four substitution tables indexed by 10-bit values. feistel ORs one entry from each table to
     * form its 32-bit result.
     */
    private static int[][] tables;
    /**
     * Set after the first constructor has filled tables, so later instances reuse them.
     */
    private static boolean tablesReady = false;

    /**
     * One reduction polynomial per table (row) and column, passed to gfPower in initTables.
     */
    private static final int[][] tableF = {{333, 313, 505, 369}, {379, 375, 319, 391}, {361, 445, 451, 397}, {397, 425, 395, 505}};
    /**
     * One value per table and column, XORed into the row byte before gfPower.
     */
    private static final int[][] tableG = {{131, 133, 155, 205}, {204, 167, 173, 65}, {75, 46, 212, 51}, {234, 203, 46, 4}};
    /**
     * Each of the 32 single-bit values appears once, so spreadBits moves bit i of its input to
     * bitMasks[i] without losing any bit.
     */
    private static final int[] bitMasks = {1, 128, 1024, 8192, 524288, 2097152, 16777216, 1073741824, 8, 32, 256, 16384, 65536, 8388608, 67108864, 536870912, 4, 16, 512, 32768, 131072, 4194304, 134217728, 268435456, 2, 64, 2048, 4096, 262144, 1048576, 33554432, Integer.MIN_VALUE};
    /**
     * Starting lane for each subkey. The first expandKey pass reads entries 0 to 7 and the second
     * pass reads entries 8 to 15.
     */
    private static final int[] order = {0, 1, 2, 3, 2, 1, 3, 0, 1, 3, 2, 0, 3, 1, 0, 2};

    /**
     * Carry-less shift-and-add multiplication. For each set bit of b, the current a is XORed into
     * the product, then a is doubled and reduced by the polynomial once it reaches 256. Example
     * with polynomial 0x11B, a = 0x80 and b = 2: a becomes 0x100 and reduces to 0x1B, which the
     * second bit then adds to give 0x1B.
     */
    private static int gfMultiply(int a, int b, int polynomial) {
        int product = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                product ^= a;
            }
            a <<= 1;
            b >>>= 1;
            if (a >= 256) {
                a ^= polynomial;
            }
        }
        return product;
    }

    // Raises base to the seventh power modulo the given polynomial.
    private int gfPower(int base, int polynomial) {
        if (base == 0) {
            return 0;
        }
        // Builds base times (base cubed) squared: square is base^2, cube is base^3, cube·cube is
        // base^6, and the outer multiply adds one more factor.
        int square = gfMultiply(base, base, polynomial);
        int cube = gfMultiply(base, square, polynomial);
        return gfMultiply(base, gfMultiply(cube, cube, polynomial), polynomial);
    }

    /**
     * Stops as soon as no set bits remain. Example: value 2 returns bitMasks[1], which is 128.
     */
    private static int spreadBits(int value) {
        int result = 0;
        int bit = 0;
        while (value != 0) {
            if ((value & 1) != 0) {
                result |= bitMasks[bit];
            }
            bit++;
            value >>>= 1;
        }
        return result;
    }

    /**
     * For every 10-bit index, the middle eight bits become the row byte and the outer bits 9 and 0
     * pick one of four columns. Each column has its own polynomial and XOR constant.
     */
    private void initTables() {
        tables = new int[4][1024];
        for (int i = 0; i < 1024; i++) {
            // Example: i = 513 gives row (513 >>> 1) & 255 = 0 and column 2 | 1 = 3.
            int row = i >>> 1 & 255;
            int column = (i & 512) >>> 8 | i & 1;
            // Each table's substituted value is shifted to a different byte position (24, 16, 8 or
            // 0) before its bits are spread.
            int t1 = this.gfPower(row ^ tableG[0][column], tableF[0][column]) << 24;
            tables[0][i] = BlockCipher.spreadBits(t1);
            int t2 = this.gfPower(row ^ tableG[1][column], tableF[1][column]) << 16;
            tables[1][i] = BlockCipher.spreadBits(t2);
            int t3 = this.gfPower(row ^ tableG[2][column], tableF[2][column]) << 8;
            tables[2][i] = BlockCipher.spreadBits(t3);
            int t4 = this.gfPower(row ^ tableG[3][column], tableF[3][column]);
            tables[3][i] = BlockCipher.spreadBits(t4);
        }
    }

    /**
     * Fixes one 8-byte key block and sixteen rounds, each with a three-word subkey.
     */
    public BlockCipher(int roundCount) {
        if (!tablesReady) {
            this.initTables();
            tablesReady = true;
        }
        this.blockCount = 1;
        this.blockSize = 16;
        this.subkeys = new int[this.blockSize][3];
    }

    /**
     * Fills eight consecutive subkeys starting at offset. For each one, it clears the slot and
     * then draws 60 bits from the four 16-bit state words (15 rounds of four lanes), dealing them
     * round-robin into the three words so each word ends up with 20 bits. Lanes are visited from
     * the order entry onward, wrapping modulo 4. state is changed in place, so a second call
     * continues from where the first call stopped.
     */
    private void expandKey(int[] state, int offset, int orderOffset) {
        for (int group = 0; group < 8; group++) {
            int orderIndex = order[orderOffset + group];
            int[] keySlot = this.subkeys[offset + group];
            for (int i = 0; i < 3; i++) {
                this.subkeys[offset + group][i] = 0;
            }
            for (int round = 0; round < 15; round++) {
                int column = round % 3;
                for (int lane = 0; lane < 4; lane++) {
                    int index = orderIndex + lane & 3;
                    int value = state[index];
                    int bit = value & 1;
                    keySlot[column] = keySlot[column] << 1 | bit;
                    // Rotates the word right by one within 16 bits and puts the inverted low bit
                    // back at bit 15. For example, 0x0001 becomes 0x0000 and 0x0002 becomes
                    // 0x8001.
                    state[index] = value >>> 1 | (bit ^ 1) << 15;
                }
            }
        }
    }

    /**
     * Reads the key as big-endian 16-bit words stored in reverse, so key bytes 0 and 1 land in
     * state[3]. With blockCount 1 and blockSize 16, the loop runs once and needs at least 8 key
     * bytes. It fills subkeys 0 to 7 using order entries 0 to 7, then, from the already rotated
     * state, subkeys 8 to 15 using order entries 8 to 15.
     */
    public final void setKey(byte[] key) {
        int[] state = new int[4];
        if (this.blockSize == 8) {
            for (int i = 0; i < 4; i++) {
                state[3 - i] = ((key[i << 1] & 255) << 8) | (key[(i << 1) + 1] & 255);
            }
            this.expandKey(state, 0, 0);
            return;
        }
        for (int block = 0; block < this.blockCount; block++) {
            for (int word = 0; word < 4; word++) {
                state[3 - word] = ((key[(block << 3) + (word << 1)] & 255) << 8) | (key[(block << 3) + (word << 1) + 1] & 255);
            }
            this.expandKey(state, block << 3, 0);
            this.expandKey(state, this.blockSize - 8 - (block << 3), 8);
        }
    }

    // Expands the half into two 20-bit values, swaps bits selected by the subkey, then keys and substitutes them.
    private static int feistel(int half, int[] subkey) {
        int mixedAsym = half >>> 16 & 0x3ff | (half >>> 14 | half << 18) & 0xffc00;
        int combinedAsym = half & 0x3ff | half << 2 & 0xffc00;
        // swap has a bit set where subkey[2] selects it and the two expansions differ. XORing swap
        // into each expansion exchanges those bits: swapped takes mixedAsym's bits and xorA takes
        // combinedAsym's bits.
        int swap = subkey[2] & (mixedAsym ^ combinedAsym);
        int swapped = swap ^ combinedAsym;
        int xorA = swap ^ mixedAsym ^ subkey[0];
        int xorC = swapped ^ subkey[1];
        // While subkey words stay within 20 bits, xorA and xorC fit in 20 bits, so each splits
        // into two 10-bit table indices.
        return tables[0][xorA >>> 10] | tables[1][xorA & 1023] | tables[2][xorC >>> 10] | tables[3][xorC & 1023];
    }

    /**
     * Each block is read big-endian into left and right, run through sixteen rounds that use
     * subkeys 0 to 15 in order, and written back with the halves exchanged. The whole block is
     * read before any byte is written, so src and dest may be the same array. Lengths that differ,
     * or that are not a multiple of 8, throw a RuntimeException. An empty array writes nothing.
     */
    public final void decodeBlocks(byte[] src, byte[] dest) {
        if (src.length != dest.length) {
            throw new RuntimeException("Source and destination buffers must be the same size for decoding");
        }
        if (src.length % 8 != 0) {
            throw new RuntimeException("Source and destination buffers must be a multiple of a block");
        }
        for (int offset = 0; offset < src.length; offset += 8) {
            int left = 0;
            int right = 0;
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                left |= (src[offset + byteIndex] & 0xFF) << (24 - (byteIndex << 3));
                right |= (src[offset + byteIndex + 4] & 0xFF) << (24 - (byteIndex << 3));
            }
            for (int round = 0; round < this.blockSize; round += 2) {
                left ^= feistel(right, this.subkeys[round]);
                right ^= feistel(left, this.subkeys[round + 1]);
            }
            // Writes right into bytes 0 to 3 and left into bytes 4 to 7, each big-endian.
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                dest[offset + 3 - byteIndex] = (byte) right;
                dest[offset + 7 - byteIndex] = (byte) left;
                right >>>= 8;
                left >>>= 8;
            }
        }
    }
}
