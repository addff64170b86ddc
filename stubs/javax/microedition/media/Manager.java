/*
 * Stand-in for MMAPI's Manager, not part of the product (README): it lies on the JVM class path
 * ahead of microemu-midp, whose Manager gives no capture player. "capture://audio" opens the
 * microphone stand-in (standin.Microphone); every other player is left to MicroEmulator's own
 * player classes of this package, as its Manager does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return locator.startsWith("capture://audio") ? new standin.Microphone() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player = null;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        if (player != null) MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
