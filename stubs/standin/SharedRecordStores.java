/*
 * Host helper, not part of the product (README): MicroEmulator's file record stores, but as MIDP
 * has them, one RecordStore object per store while it is open; MicroEmulator's own manager reads a
 * new object from disk at every open, so a reader that opens a store a writer holds sees none of
 * its records. Started with "--impl standin.SharedRecordStores", which makes it the run's manager.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.util.RecordStoreImpl;

public class SharedRecordStores extends FileRecordStoreManager implements ImplementationInitialization {
    private final Map<String, RecordStoreImpl> open = new HashMap<String, RecordStoreImpl>();

    public void registerImplementation(Map parameters) {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(this);
    }

    public synchronized RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        RecordStoreImpl store = open.get(name);
        if (store == null || !store.isOpen()) {
            store = (RecordStoreImpl) super.openRecordStore(name, createIfNecessary);
            open.put(name, store);
        }
        return store;
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
