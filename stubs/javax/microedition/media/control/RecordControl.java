package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Stand-in for MMAPI's RecordControl, which MicroEmulator lacks (README): the members the
 * recorder calls. The microphone stand-in, standin.Microphone, implements it.
 */
public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
