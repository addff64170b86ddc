package motorola.sawgrass;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import unnamed.AppMidlet;
import unnamed.MemoryLog;

/**
 * Base class for objects maintaining indexes of entry stores. This is the base
 * model of the index screen, extended by use context.
 *
 * The index keeps a cursor made of a page position and an offset within
 * the page, and a cache of the items on the current page.
 */
public abstract class PagedIndex {

	/**
	 * The number of items that can be indexed. After this number has been reached,
	 * entries are removed from the bottom of the index before new ones are added.
	 */
	public static final int MAX_SCANS = 25;

	/**
	 * The number of items that are retrieved at a time. This is the page size
	 * used for presenting data.
	 */
	private int pageSize;

	/**
	 * The items at the current page.
	 */
	protected Vector pageItems;

	/**
	 * Index entries for all elements in the store.
	 */
	protected Vector entries;

	/**
	 * Current page position.
	 */
	protected int page;

	/**
	 * Current index offset from page, the position of the data cursor.
	 */
	private int offset;

	/**
	 * Absolute data position, page + offset.
	 */
	private int index;

	/**
	 * Depth of the result cache.
	 */
	protected int depth;

	/**
	 * Number of items currently marked.
	 */
	protected int enabledCount;

	/**
	 * The filter used to construct this index.
	 */
	protected String filter;

	/**
	 * Flag to indicate that a load is in progress.
	 */
	protected boolean loading;

	/**
	 * The parent application, passed as a hook to configuration and persistence.
	 */
	protected SGMidlet midlet;

	/**
	 * loadMore and refresh run here, before the subclass constructor body, so their
	 * implementations must not rely on subclass fields.
	 */
	public PagedIndex (SGMidlet midlet, int pageSize) {

		// set up the fields
		this.midlet = midlet;
		this.pageSize = pageSize;
		entries = new Vector(25);
		pageItems = new Vector(pageSize);
		filter = null;

		initialize();

		// speculatively attempt to load
		if (! loadMore())
			refresh();

		if (entries.size() == 0) // in case nothing was loaded
			refresh();
	}

	public final int getCapacity () {
		return pageSize;
	}

	public final int getCount () {
		return entries.size();
	}

	public final boolean isEmpty () {
		return (entries.size() == 0) ? true : false;
	}

	/**
	 * Flag to indicate that a load has been initiated but not completed.
	 */
	public final boolean isLoading () {
		return loading;
	}

	public final int getPage () {
		return page;
	}

	public final int getOffset () {
		return offset;
	}

	public final int getIndex () {
		return index;
	}

	public final int getEnabledCount () {
		return enabledCount;
	}

	public final String getFilter () {
		return filter;
	}

	public final Vector getPageItems () {
		return pageItems;
	}

	/**
	 * Implemented by subclasses. This method should encode the entry into
	 * the form stored by the index.
	 */
	public abstract byte[] encode (LibraryEntry entry);

	/**
	 * Abstract method. This should decode the data from an encoded
	 * LibraryEntry into the specified, appropriate subclass of LibraryEntry
	 * 
	 * @param encoded
	 *            The encoded form, returned from a previous call to
	 *            {@link #encode(LibraryEntry)}.
	 */
	public abstract void decode (LibraryEntry target, byte encoded[]);

	/**
	 * Method implemented by subclasses to predicate entries by usage context.
	 * It is called after the marked state of an entry has changed.
	 * 
	 * @param entry
	 *            The entry to consider.
	 * @return True if the entry matches the filter.
	 */
	public abstract boolean accepts (LibraryEntry entry);

	///////
	// Data Access
	///

	/**
	 * Get the currently selected item.
	 * @return the current item from the model (may be null)
	 */
	public final LibraryEntry getCurrent () {
		return entryAt(index);
	}

	public final void rewind () {
		setPosition(0, 0);
	}

	public final LibraryEntry previousItem () {
		movePrevious();
		return entryAt(index);
	}

	public final boolean movePrevious() {
		boolean atLast = false;
		int newPage = page;
		int newOffset = offset;
		// Within a single page only the offset moves. Otherwise the offset moves back first, then
		// the page. Returns true only when the page moved.
		if (entries.size() <= pageSize) {
			if (newOffset > 0)
				newOffset--;
		}
		else if (newOffset > 0) {
			newOffset--;
		}
		else if (newPage > 0) {
			newPage--;
			atLast = true;
		}

		setPosition(newPage, newOffset);
		return atLast;
	}

	/**
	 * Advance to the next item and return it.
	 */
	public final LibraryEntry nextItem () {
		moveNext();
		return entryAt(index);
	}

	/**
	 * Advance to the next item. Answers true if the page position moved.
	 * On truly empty indexes, this method has no effect.
	 */
	public final boolean moveNext() {
		boolean atLast = false;
		// This is -1 on an empty index; the single-page branch then leaves the cursor unchanged.
		int maxOffset = (entries.size()-1);
		int newPage = page;
		int newOffset = offset;

		// all entries fit on a single page
		if (entries.size() <= pageSize) {
			if (newOffset < maxOffset)
				newOffset++;
		}
		else if (newOffset < pageSize - 1) {
			newOffset++;
		}
		else if (index < maxOffset) {
			newPage++;
			atLast = true;
		}

		setPosition(newPage, newOffset);
		return atLast;
	}

	/**
	 * @return True if the index is empty or the cursor is at the first entry.
	 */
	public final boolean isAtStart () {
		if (isEmpty()) return true;
		return (index == 0) ? true : false;
	}

	/**
	 * @return True if the index is empty or the cursor is at the last entry.
	 */
	public final boolean isAtEnd () {
		if (isEmpty()) return true;
		return (index == entries.size()-1) ? true : false;
	}

	///////
	// Data Persistence
	////

	/**
	 * Resets the cache depth and the cursor position.
	 */
	private void initialize () {
		depth = 1;
		setPosition(0, 0);
	}

	/**
	 * page counts items, not pages: index is page + offset, e.g. page 3 and offset 4 give index 7.
	 */
	private void setPosition(int newPage, int newOffset) {
		page = newPage;
		offset = newOffset;
		index = newPage + newOffset;
	}

	/**
	 * @param encoded
	 *            An item from the index that was created using
	 *            {@link #encode(LibraryEntry)}.
	 * @return True if the element was added.
	 */
	protected final boolean addEncoded (byte encoded[]) {
		// Decodes through the LibraryEntry stream constructor. Marked entries are counted before
		// adding. A decode failure is logged and returns false.
		boolean added = false;
		ByteArrayInputStream buffer = null;
		DataInputStream in = null;
		try {
			buffer = new ByteArrayInputStream(encoded);
			in = new DataInputStream(buffer);
			LibraryEntry content = new LibraryEntry(in, false);
			if (content.getMarked())
				++enabledCount;
			addEntry(content);
			added = true;
		}
		catch (Throwable th) {
			((AppMidlet) midlet).logObjectError(this, "addToIndex: failed decoding", th);
		}
		finally {
			if (in != null) try { in.close(); } catch (Throwable tt) {}
			if (buffer != null) try { buffer.close(); } catch (Throwable tt) {}
		}
		return added;
	}

	/**
	 * Add an entry to the index, first replacing inactive entries from the
	 * bottom while the index is full.
	 *
	 * @param entry
	 *            The new record
	 * @return True if the entry was added.
	 */
	public final boolean addItem (LibraryEntry entry) {
		boolean added = false;
		loading = false;
		filter = null;

		// make room in the index, deleting off the bottom
		if (entries.size() >= MAX_SCANS) {
			// The loop walks up from the bottom and replaces only inactive entries. It stops once
			// the size drops below MAX_SCANS; active entries are never removed, so the index can
			// stay full.
			for (int i = entries.size()-1; entries.size() >= MAX_SCANS && i >= 0; --i) {
				IndexEntry ie = (IndexEntry) entries.elementAt(i);
				LibraryEntry gone = ie.active ? null : entryAt(i);
				if (!ie.active)
					replaceEntry(ie.recordId, gone == null ? -1 : gone.getRecordId(), i);
			}
		}

		// add the new entry
		if (insertEntry(entry))
			added = true;

		return added;
	}

	/**
	 * Remove the currently indexed item and move the cursor back where
	 * needed.
	 */
	public final void removeCurrent() {
		// Both flags are taken before the entry is replaced, because they depend on the current
		// size.
		boolean removeOnFirstPage = (index == (entries.size()-1));
		boolean removeNearEnd = (index >= (entries.size() - pageSize));
		int newPage = page;
		int newOffset = offset;

		LibraryEntry entry = getCurrent();
		int id = entry.getId();
		int rid = entry.getRecordId();

		replaceEntry(id, rid, index);

		prepareLoad();

		// The cursor steps back a page, or an offset on the first page, so it stays on a remaining
		// entry.
		if (removeOnFirstPage) {
			if (newPage > 0)
				newPage--;
			else if (newOffset > 0)
				newOffset--;
		}
		else {
			if (removeNearEnd && newPage > 0)
				newPage--;
		}

		setPosition(newPage, newOffset);
	}

	///////
	// Selection
	////

	/**
	 * Set a selection status against the given entry. This marks the
	 * specified object and its index entry with the specified enabled state.
	 * @param entry The object to mark/unmmark.
	 * @param enabled True to mark the object, false to unmark it.
	 */
	public final void setEnabled(LibraryEntry entry, boolean enabled) {
		boolean cv = entry.getMarked();
		// An unchanged state returns early, so enabledCount is never counted twice.
		if (cv == enabled) return;
		
		// lookup the index entry for the object
		int dex = -1;
		for (int i = 0, len = entries.size(); i < len; ++i) {
			IndexEntry e = (IndexEntry) entries.elementAt(i);
			if (e.recordId == entry.getId()) {
				dex = i;
				break;
			}
		}
		// Every entry passed in must have its id in the index.
		if (dex == -1)
			throw new Error("Failed to find tag in index");

		// update the active flag of the index entry
		IndexEntry ie = (IndexEntry) entries.elementAt(dex);
		ie.active = enabled;

		entry.setMarked(enabled);
		enabledCount += enabled ? 1 : -1;
		accepts(entry);
	}

	///////
	// Page Cache
	///

	/**
	 * Empty the data, then load the index again.
	 */
	public final boolean refresh() {
		boolean changed = clearIndex();
		pageItems.removeAllElements();
		initialize();
		loadMore();
		return changed;
	}

	/**
	 * Empty the page cache and fetch the items of a page again.
	 */
	public final boolean reload() {
		pageItems.removeAllElements();
		pageItems.ensureCapacity(pageSize);
		MemoryLog.logMemory();
		loading = false;
		// Fetches at most one page, fewer on a short index, e.g. page size 10 with 4 entries
		// fetches 4.
		boolean loaded = fetchPage(Math.min(pageSize, entries.size()));
		MemoryLog.logMemory();
		return loaded;
	}

	protected abstract boolean loadMore ();

	protected abstract boolean prepareLoad ();

	/**
	 * Utility method to ensure that the required number of elements are loaded
	 * into the cache.
	 *
	 * @param elements
	 *            The number of elements required, at most the page size
	 * @return True if any change was made to the cache
	 */
	protected abstract boolean fetchPage (int elements);

	///////
	// Index Access
	////

	protected abstract boolean clearIndex ();

	protected abstract void addEntry (LibraryEntry entry);

	protected abstract boolean insertEntry (LibraryEntry entry);

	protected abstract LibraryEntry entryAt (int index);

	protected abstract void replaceEntry (int id, int size, int index);

}
