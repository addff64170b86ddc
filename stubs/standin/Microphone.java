/*
 * Stand-in for the phone's microphone, which MicroEmulator lacks; not part of the product
 * (README). javax.microedition.media.Manager (stand-in) hands it out for "capture://audio": a
 * capture player that is its own RecordControl and "records" the bytes of the sample file named by
 * the system property standin.micSample, written to the record stream on commit as one take.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class Microphone implements Player, RecordControl {
    private int state = UNREALIZED;
    private OutputStream stream;
    private boolean started;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public Control getControl(String type) {
        return type.endsWith("RecordControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startRecord() {
        started = true;
    }

    public void stopRecord() {
    }

    /** Writes the sample file's bytes, what the microphone heard, once startRecord has run. */
    public void commit() throws IOException {
        if (!started) return;
        String sample = System.getProperty("standin.micSample");
        if (sample == null) throw new IOException("no microphone sample: set standin.micSample");
        InputStream in = new FileInputStream(sample);
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) stream.write(buffer, 0, n);
            stream.flush();
        } finally {
            in.close();
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/amr";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
