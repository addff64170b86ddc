package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for MMAPI's RecordControl, which MicroEmulator lacks: the type only, since the device's
 * microphone is not rebuilt (MicroEmulator gives no capture player to get it from).
 */
public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
