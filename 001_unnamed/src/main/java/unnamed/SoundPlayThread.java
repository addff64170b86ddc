package unnamed;

import java.io.InputStream;

/**
 * Plays one sound to its end on its own thread, then wakes the threads waiting on the lock.
 */
final class SoundPlayThread extends Thread {
    private final InputStream stream;
    private final String contentType;
    private final Object lock;

    SoundPlayThread(InputStream stream, String contentType, Object lock) {
        this.stream = stream;
        this.contentType = contentType;
        this.lock = lock;
    }

    public final void run() {
        SoundPlayer sound = null;
        try {
            sound = new SoundPlayer(stream, contentType);
            synchronized (sound) {
                SoundPlayer.startPlayback(sound);
                sound.wait();
            }
        } catch (Throwable error) {
        } finally {
            if (sound != null) {
                SoundPlayer.releasePlayer(sound);
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
