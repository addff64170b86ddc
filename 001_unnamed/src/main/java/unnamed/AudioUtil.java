package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records the microphone into a RecordBuffer on its own thread. It tells its owner, through
 * invoke(this, type, param): 2 with the milliseconds left, 5 when the recording is done, 4 when
 * stop ended it without a sample, 6 with the failure.
 */
public final class AudioUtil implements Runnable {
    private AppMidlet owner;
    private String encoding;
    private RecordBuffer buffer;
    private int seconds;
    private Thread thread;

    public AudioUtil(String encoding) {
        this.encoding = encoding;
    }

    public final void setOwner(AppMidlet owner) {
        this.owner = owner;
    }

    /** The capture encodings of the device, such as "encoding=audio/amr". */
    public static String[] getSupportedFormats() {
        String list = System.getProperty("audio.encodings");
        java.util.Vector found = new java.util.Vector();
        for (int start = 0, end; list != null && start < list.length(); start = end + 1) {
            if ((end = list.indexOf(' ', start)) < 0) end = list.length();
            if (end > start) found.addElement(list.substring(start, end));
        }
        String[] formats = new String[found.size()];
        found.copyInto(formats);
        return formats;
    }

    public final void setFormat(String encoding) {
        this.encoding = encoding;
    }

    /** The MIME type the recording will have, or null when the device names no encoding. */
    public final String getFormat() {
        String[] formats = getSupportedFormats();
        if (encoding == null && formats.length > 0) encoding = formats[0];
        if (encoding == null) return null;
        String type = encoding.substring(encoding.indexOf('=') + 1);
        return type.indexOf('/') < 0 ? "audio/vnd." + type + ".sig" : type;
    }

    public final synchronized boolean isActive() {
        return thread != null;
    }

    /** Returns at once; the recording runs for the given seconds unless stop comes first. */
    public final synchronized void start(RecordBuffer buffer, int seconds) {
        this.buffer = buffer;
        this.seconds = seconds;
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        if (thread != null) thread.interrupt();
    }

    public final void run() {
        try {
            Player player = Manager.createPlayer("capture://audio?" + encoding);
            try {
                player.realize();
                RecordControl control = (RecordControl) player.getControl("RecordControl");
                control.setRecordStream(buffer);
                control.startRecord();
                player.start();
                boolean stopped = false;
                try {
                    for (int left = seconds; left > 0; left--) {
                        owner.invoke(this, 2, new Long(left * 1000L));
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException e) {
                    stopped = true;
                }
                control.stopRecord();
                if (stopped) {
                    finish();
                    owner.invoke(this, 4, null);
                    // The owner only marks the end for event 4; its worker waits on this monitor.
                    synchronized (this) {
                        notifyAll();
                    }
                    return;
                }
                control.commit();
            } finally {
                player.close();
            }
            finish();
            owner.invoke(this, 5, null);
        } catch (Throwable t) {
            finish();
            owner.invoke(this, 6, t);
        }
    }

    private synchronized void finish() {
        thread = null;
    }
}
