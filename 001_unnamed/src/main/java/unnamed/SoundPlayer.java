/*
 * Wraps an MMAPI Player for one sound. startPlayback realizes the player, sets the shared volume,
 * prefetches and starts it, and releasePlayer frees it. playerUpdate wakes threads waiting on the
 * SoundPlayer when playback ends, stops or fails. playAndWait blocks its caller on a lock that it
 * hands to a SoundPlayThread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private static int volume = 100;

    public static void resetVolume(int value) {
        SoundPlayer.volume = 100;
    }

    SoundPlayer(InputStream input, String type) throws IOException, MediaException {
        this.player = Manager.createPlayer(input, type);
        this.player.addPlayerListener(this);
    }

    /**
     * notifyAll needs this object's monitor, hence the synchronized block. Other events are
     * ignored.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("error") || event.equals("deviceUnavailable")) {
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    public static void playAndWait(InputStream stream, String contentType) {
        Object lock = new Object();
        try {
            // The thread is started while this lock is held, so a notify on the lock from that
            // thread has to wait for the monitor, which wait releases. Any Throwable, including an
            // interrupt, just returns.
            synchronized (lock) {
                if (volume == 0) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    new SoundPlayThread(stream, contentType, lock).start();
                }
                lock.wait();
            }
        } catch (Throwable error) {
        }
    }

    static void startPlayback(SoundPlayer sound) throws MediaException {
        // Controls such as VolumeControl are only available once the player is realized, so
        // realize comes first.
        sound.player.realize();
        if (volume > 0) {
            ((VolumeControl) ((Controllable) sound.player).getControl("VolumeControl")).setLevel(volume);
        }
        sound.player.prefetch();
        sound.player.start();
    }

    /**
     * Failures in each step are ignored so the later steps still run. Nulling the player makes a
     * second call do nothing.
     */
    static void releasePlayer(SoundPlayer sound) {
        if (sound.player != null) {
            try {
                sound.player.deallocate();
            } catch (Throwable error) {
            }
            sound.player.removePlayerListener(sound);
            try {
                sound.player.close();
            } catch (Throwable error) {
            }
            sound.player = null;
        }
    }
}
