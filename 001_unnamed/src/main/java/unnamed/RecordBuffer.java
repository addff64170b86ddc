package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Writes a byte stream into a fresh record store, one record per recordSize bytes; close adds the
 * empty end record.
 */
public final class RecordBuffer extends OutputStream implements RecordWriter {
    private final RecordStore store;
    private final int recordSize;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean attached;

    public RecordBuffer(String name, int recordSize) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
        store = RecordStore.openRecordStore(name, true);
        this.recordSize = recordSize;
    }

    public final void attach(RecordStoreInputStream reader) {
        attached = true;
        store.addRecordListener(reader);
        try {
            reader.recordAdded(store, store.getNumRecords());
        } catch (RecordStoreException e) {
            reader.recordAdded(store, 0);
        }
    }

    public final void write(int b) throws IOException {
        pending.write(b);
        if (pending.size() >= recordSize) flush();
    }

    public final void flush() throws IOException {
        if (pending.size() > 0) addRecord(pending.toByteArray());
        pending.reset();
    }

    public final void close() throws IOException {
        flush();
        addRecord(new byte[0]);
        // An attached reader closes the store once it has read the end record, or on its close:
        // MicroEmulator keeps no open count, so a close here would close the store under it.
        if (!attached) try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    private void addRecord(byte[] data) throws IOException {
        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }
}
