/*
 * Wraps a response stream, reporting the running byte total to a RequestClient after each read
 * that returns data, and latching a flag when a single read blocks longer than TIMEOUT_MS.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response stream that tells its client how many bytes have been read, and counts as timed out
 * when the connection stalls past TIMEOUT_MS.
 */
public final class ProgressInputStream extends InputStream {
    private static final long TIMEOUT_MS = 30000L;

    private final InputStream in;
    private final RequestClient client;
    private int count;
    private boolean timedOut;

    public ProgressInputStream(InputStream in, RequestClient client) {
        this.in = in;
        this.client = client;
    }

    public final int read() throws IOException {
        long start = System.currentTimeMillis();
        int b = in.read();
        // Checked only after the read returns, so a stalled read is not cut short; once set, the
        // flag stays set.
        if (System.currentTimeMillis() - start > TIMEOUT_MS) timedOut = true;
        if (b >= 0) client.onSampleRead(++count);
        return b;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        long start = System.currentTimeMillis();
        int n = in.read(buffer, offset, length);
        if (System.currentTimeMillis() - start > TIMEOUT_MS) timedOut = true;
        // count is cumulative: reads of 100 then 50 bytes report 100 then 150.
        if (n > 0) client.onSampleRead(count += n);
        return n;
    }

    public final int available() throws IOException {
        return in.available();
    }

    public final void close() throws IOException {
        in.close();
    }

    public final boolean hasTimedOut() {
        return timedOut;
    }
}
