/*
 * Presents a record store's records as one continuous byte stream, read in id order from 1 and
 * ending at an empty record. Records not yet added are waited for, because a listener tracks the
 * newest id and wakes readers. Any change or deletion makes the next refill fail. Reads, close and
 * the listener callbacks share the buffer, store and counters under the object's lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream implements RecordListener {

	private ByteArrayInputStream buffer = null;

	private RecordStore store;
	private int recordCount;
	private int nextRecord;

	public RecordStoreInputStream(String recordnameLatest)
	throws RecordStoreException {
		super();
		try {
			store = RecordStore.openRecordStore(recordnameLatest, false);
			recordCount = store.getNumRecords();
			nextRecord = 1;
			// the last record must be the empty end marker
			if ((recordCount == 0) || (store.getRecord(recordCount) != null)) {
				throw new RecordStoreException("Invalid data");
			}
			store.addRecordListener(this);
			this.buffer = new ByteArrayInputStream(new byte[0]);
		} finally {
			try {
				// The buffer is set only after validation passes, so on any failure close releases
				// the opened store. Errors from close are dropped so the original exception
				// propagates.
				if (buffer == null) try {
					close();
				} catch (Throwable t) {}
			} catch (Throwable t) {}
		}
	}

	public RecordStoreInputStream(RecordWriter writer)
	throws IOException {
		super();
		if (store != null) throw new IOException("Invalid state");
		writer.attach(this);
		try {
			RecordStore conn = RecordStore.openRecordStore(
				store.getName(), false
			);
			// Opening by name must return the same store object held here; otherwise the extra
			// handle is closed and the stream is refused.
			if (conn != store) {
				conn.closeRecordStore();
				throw new IOException("Invalid connection");
			}
		} catch (RecordStoreException e) {
			throw new IOException("Nested: " + e.getClass().getName() +
				": " + e.getMessage());
		}
		nextRecord = 1;
		buffer = new ByteArrayInputStream(new byte[0]);
	}

	public final int read()
	throws IOException {
		return fillBuffer().read();
	}

	public final int read(byte[] buf, int off, int len) throws IOException {
		return fillBuffer().read(buf, off, len);
	}

	public final int read(byte[] buf) throws IOException {
		return fillBuffer().read(buf);
	}

	public final int available() throws IOException {
		// Uses a local copy because this method is unsynchronized and close may null the field.
		ByteArrayInputStream b = buffer;
		if (b == null) return 0; else return b.available();
	}

	public final synchronized void close() throws IOException {
		Throwable e = null;
		if (buffer != null) {
			try {
				buffer.close();
			} catch (Throwable t) {
				e = t;
			}
			buffer = null;
		}
		if (store != null) {
			try {
				store.removeRecordListener(this);
				store.closeRecordStore();
			} catch (Throwable t) {
				e = t;
			}
			store = null;
			// Wakes a reader waiting in fillBuffer, which then sees the store gone and stops
			// waiting.
			notifyAll();
		}
		if (e != null) throw new IOException(
			"Nested: " + e.getClass().getName() +
			": " + e.getMessage()
		);
	}

	/**
	 * Returns the buffer, loading the next record once it is used up.
	 * Waits for records that have not been added yet.
	 */
	private synchronized InputStream fillBuffer()
	throws IOException {
		try {
			if (buffer != null && buffer.available() == 0) { while (true) {
			// Set by recordChanged or recordDeleted because the streamed data was altered.
			if (nextRecord < 0)
			throw new IOException("Record store inconsistent");
			if ((nextRecord > 0)) {
				// Polls in 300 ms steps until the next id has been added or the stream is closed.
				// An interruption ends this read with an empty stream.
				try {
					while ((store != null) && (nextRecord > recordCount)) wait(300L);
				} catch (InterruptedException e) {
					return new ByteArrayInputStream(new byte[0]);
				}
				byte[] chapterInfo = store == null ? null : store.getRecord(nextRecord++);
				// An empty record marks the end. Setting nextRecord to 0 makes the next pass
				// break, and the drained buffer then returns -1. Example: records 1 and 2 hold
				// data and record 3 is empty, so the stream yields 1, then 2, then ends.
				if (chapterInfo == null) {
					nextRecord = 0;
					if (store != null) {
						store.closeRecordStore();
						store = null;
					}
				} else {
					buffer = new ByteArrayInputStream(chapterInfo);
					break;
				}
			} else break;
			} }
		} catch (RecordStoreException e) {
			throw new IOException("Nested: " + e.getClass().getName() +
				": " + e.getMessage());
		}
		return buffer == null ? new ByteArrayInputStream(new byte[0]) : buffer;
	}

	public final synchronized void recordAdded(RecordStore rs, int recordId) {
		if (store == null) store = rs;
		// The newest added id becomes the count that a waiting reader compares nextRecord against.
		if (store == rs) { recordCount = recordId; notifyAll(); }
	}

	public final synchronized void recordChanged(RecordStore _rst,int _rid){
		if (store == _rst) nextRecord = -1;
	}

	public final synchronized void recordDeleted(RecordStore _rs,int _rd){
		if (store == _rs) nextRecord = -1;
	}

}
