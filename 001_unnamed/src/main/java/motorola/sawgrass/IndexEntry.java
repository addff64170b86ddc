package motorola.sawgrass;

/**
 * This is a stub index record, intended merely to store the marked flag
 * and record id of a library entry.
 *
 */
public final class IndexEntry {

	/**
	 * The id of the library entry's record.
	 */
	public int recordId;

	/**
	 * Whether the library entry is marked.
	 */
	public boolean active;

	/**
	 * Create an index stub from the supplied parent and entry.

	 * @param parent PagedIndex
	 * @param entry LibraryEntry
	 */
	public IndexEntry(PagedIndex parent, LibraryEntry entry) {
		// Both values are copied once; later changes to the entry do not reach this stub.
		this.recordId = entry.getId();
		this.active = entry.getMarked();
	}
}
