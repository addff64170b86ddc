package unnamed;

/**
 * Writes a record store that a RecordStoreInputStream reads while it grows.
 */
public interface RecordWriter {
    void attach(RecordStoreInputStream reader);
}
