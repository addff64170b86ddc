package motorola.sawgrass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.AppMidlet;
import unnamed.Base64;
import unnamed.FileStore;
import unnamed.MemoryLog;
import unnamed.Track;

/**
 * File-backed library store for the PagedIndex contract. New records are inserted at the
 * front of the index, and records can be removed from any position in the sequence.
 *
 */
public final class LibraryStore extends PagedIndex {

	/**
	 * Construct a Library backend using the specified midlet instance.
	 * 
	 * @param midlet the parent midlet
	 * @param pageSz the page size
	 */
	public LibraryStore(SGMidlet midlet, int pageSz) {
		super(midlet, pageSz);
	}

	/**
	 * Generates the file name for a library entry's record, or for its attached data
	 * when {@code attached} is set.
	 * 
	 * @param id The id of the library entry
	 * @param attached whether the name of the attached data file is wanted
	 * @return The file path for this entry
	 */
	private String recordFileName(int id, boolean attached) {
		// Names are the title, the id, "ca" for attached data, then ".szdat"; for id 7 that gives
		// "<title>7.szdat" and "<title>7ca.szdat".
		StringBuffer fileName = new StringBuffer(midlet.getFullTitle());
		fileName.append(id);
		if (attached) {
			fileName.append("ca");
		}
		fileName.append(".szdat");
		return fileName.toString();
	}

	/**
	 * Generates the fully qualified index file name for this application. This file contains
	 * the format version, the next record id and the ordered record ids.
	 * 
	 * @return The file path of the library index database
	 */
	private String initialize() {
		StringBuffer fileName = new StringBuffer();
		fileName.append(midlet.getFullTitle());
		// The fixed "sglib" part cannot clash with record names, which continue after the title
		// with the id's digits or minus sign.
		fileName.append("sglib");
		fileName.append(".szdat");
		return fileName.toString();
	}

	/**
	 * Reads index entries from storage into the index vector. Returns false if an error occurs.
	 */
	protected boolean loadMore() {
		// Loading always starts from an empty index, so a missing index file yields an empty
		// library and a true result.
		this.entries.removeAllElements();
		this.enabledCount = 0;
		MemoryLog.logMemory();
		boolean isSuccess = true;
		this.loading = false;

		String libFileName = this.initialize();
		byte[] libData;

		if ((libData = FileStore.readFile(libFileName)) != null) {
			ByteArrayInputStream inStream = new ByteArrayInputStream(libData);
			try {
				DataInputStream dataStream = new DataInputStream(inStream);
				try {
					// file version
					int version;

					// Only format 1 is accepted; the Error is caught by the outer Throwable
					// handler, so loading returns false instead of stopping the application.
					if ((version = dataStream.readInt()) != 1) {
						throw new Error("Invalid library format [ " + version + " ]");
					}

					// the next record id to assign
					this.depth = dataStream.readInt();

					// empty the vector
					this.entries.removeAllElements();

					// The count is read once as the loop bound; the ids follow in the order
					// prepareLoad wrote them.
					for (int x = 0, max = dataStream.readInt(); x < max; x++) {

						// Read the record id of the library entry
						int id = dataStream.readInt();
						String caFileName = this.recordFileName(id, false);

						byte[] rowData;
						// A missing record file means the entry is gone. Its attached file is
						// deleted, and -1 keeps the index untouched because this id was never
						// added to it.
						if ((rowData = FileStore.readFile(caFileName)) == null) {
							
							// entry file has vanished, remove its remnants:
							this.replaceEntry(id, id, -1);
						} else {
							// An entry that addEncoded rejects is handled like a missing file, and
							// its files are deleted.
							if (!this.addEncoded(rowData)) {
								this.replaceEntry(id, id, -1);
							}
						}
					}
				} finally {
					try {
						dataStream.close();
					} catch (Throwable ignore) {
						;
					}
				}
			} catch (Throwable th) {
				// A failure partway leaves the entries read so far in the index; the caller only
				// sees false.
				isSuccess = false;
				((AppMidlet) this.midlet).logObjectError(this, "readIndexFromFS", th);
			} finally {
				try {
					inStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
		}
		MemoryLog.logMemory();
		return isSuccess;
	}

	/**
	 * Writes the index entries from memory to storage.
	 */
	protected boolean prepareLoad() {
		boolean isSuccess = false;
		ByteArrayOutputStream outStream = null;
		DataOutputStream dataStream = null;
		try {
			// file version
			int version = 1;

			// access the build buffer
			outStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(outStream);
			dataStream.writeInt(version);

			// the next record id to assign
			dataStream.writeInt(this.depth);

			// The layout is version 1, the next id, the count, then the ids from the last position
			// back to the first. For entries [C,B,A] the file lists A, B, C, so inserting each at
			// the front on load restores C,B,A.
			int indexSize = this.entries.size();
			dataStream.writeInt(indexSize);

			// Write in reverse order, so decode on next load will use the built-in ordering
			for (int i = indexSize - 1; i >= 0; i--) {
				IndexEntry entry = (IndexEntry) this.entries.elementAt(i);
				dataStream.writeInt(entry.recordId);
			}

			// write the built buffer to the defined file
			byte[] storeData = outStream.toByteArray();
			String fileName = this.initialize();
			// The result reflects only the index write; the flush outcome goes to loading.
			if (FileStore.writeFile(fileName, storeData)) {
				isSuccess = true;
			}

			this.loading = FileStore.flush();
		} catch (Throwable th) {
			((AppMidlet) this.midlet).logObjectError(this, "writeIndexToFS", th);
		} finally {
			try {
				dataStream.close();
			} catch (Throwable ignore) {
				;
			}

			try {
				outStream.close();
			} catch (Throwable ignore) {
				;
			}
		}
		return isSuccess;
	}

	/**
	 * Inserts one entry to storage and indexes.
	 */
	protected boolean insertEntry(LibraryEntry entry) {
		// The counter advances even if the write below fails, so no id is handed out twice in a
		// session.
		entry.setId(this.depth++);
		Track track = entry.getTrack();

		boolean isSuccess = false;
		ByteArrayOutputStream outStream = null;
		DataOutputStream altStream = null;
		byte[] data = null;

		// Decode this now, before the various temporaries are cleared.
		boolean decode = track.getDataKind().equalsIgnoreCase("base64");
		if (decode) {
			try {
				// A malformed payload only turns off attached storage for this entry. The base64
				// text is cleared either way.
				data = Base64.decode(track.getDataBase64().getBytes());
			} catch (Throwable bad64) {
				decode = false;
			}
			track.clearDataBase64();
		}

		try {
			outStream = new ByteArrayOutputStream();
			altStream = new DataOutputStream(outStream);
			entry.writeTo(altStream);
			byte[] tagData = outStream.toByteArray();
			String caFileName = this.recordFileName(entry.getId(), false);
			isSuccess = FileStore.writeFile(caFileName, tagData);
			this.loading = FileStore.flush();

			if (isSuccess) {
				// The index and its file change only after the record file was written; a failed
				// write leaves both as they were.
				this.addEncoded(tagData);
				this.prepareLoad();
			}
		} catch (Throwable th) {
			// Clear the assigned id on failure
			entry.setId(-1);
			// On an exception the id is reset to -1 and the message is kept in filter, while depth
			// stays advanced.
			this.filter = th.toString();
			((AppMidlet) this.midlet).logObjectError(this, "saveNewRow: general error", th);
			return false;
		} finally {
			if (altStream != null) {
				try {
					altStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
		}

		// Store the decoded base64 data apart from the indexed content.
		if (decode && isSuccess) {
			// Attached data is stored only once the record exists, and decode then rewrites that
			// record.
			this.decode(entry, data);
		}
		return isSuccess;
	}

	/**
	 * Loads the library entry at the given index position from storage.
	 * 
	 * @param i the index position
	 * @return the entry, or null if reading it failed
	 */
	protected LibraryEntry entryAt(int i) {
		LibraryEntry entry = null;
		// elementAt throws for a position outside the index. A missing record file gives null, the
		// same as a read error.
		IndexEntry candidate = (IndexEntry) this.entries.elementAt(i);
		String caFileName = this.recordFileName(candidate.recordId, false);
		byte[] tagData;

		if ((tagData = FileStore.readFile(caFileName)) != null) {
			DataInputStream inStream;
			ByteArrayInputStream dataStream = new ByteArrayInputStream(tagData);
			try {
				inStream = new DataInputStream(dataStream);
				try {
					// Only Exceptions are caught around this read; an Error propagates after both
					// streams are closed.
					entry = new LibraryEntry(inStream, true);
				} finally {
					try {
						inStream.close();
					} catch (Throwable ignore) {
						;
					}
				}
			} catch (Exception ex) {
				((AppMidlet) this.midlet).logObjectError(this, "getFileData: failed reading tag, record " + candidate.recordId,
						ex);
				return null;
			} finally {
				try {
					dataStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
		}
		return entry;
	}

	/**
	 * Clears the storage location for this file, and collapses index entries.
	 * 
	 * @param fromId id of the record file to delete
	 * @param caId id of the attached data file to delete
	 * @param i index position to remove, or -1 to keep the index unchanged
	 */
	protected void replaceEntry(int fromId, int caId, int i) {
		// Remove the attached data, then the record itself
		String fileName = this.recordFileName(caId, true);
		// Attached data is deleted first, then the record; every call in this class passes the
		// same id for both.
		FileStore.deleteFile(fileName);
		fileName = this.recordFileName(fromId, false);
		FileStore.deleteFile(fileName);
		// -1 is used while loading, before the id is in the index, and while iterating it, so
		// positions do not shift.
		if (i > -1) {
			this.entries.removeElementAt(i);
		}

	}

	/**
	 * Reads an entry's attached data from the persistent store. For this dataset,
	 * this is just a simple file extraction operation.
	 * 
	 * @param entry the library entry
	 * @return the attached data, or null if none is stored
	 */
	public byte[] encode(LibraryEntry entry) {
		String fileName = this.recordFileName(entry.getId(), true);
		// Null when nothing is stored for this entry.
		byte[] data = FileStore.readFile(fileName);
		return data;
	}

	/**
	 * Stores an entry's attached data and then rewrites the entry's record.
	 * 
	 * @param entry the library entry
	 * @param data the decoded data to attach
	 */
	public void decode(LibraryEntry entry, byte[] data) {
		String fileName = this.recordFileName(entry.getId(), true);
		FileStore.writeFile(fileName, data);
		// The record is rewritten right away so it carries the updated record id.
		entry.setRecordId(entry.getId());

		// Update the entry ASAP
		this.accepts(entry);
		this.loading = FileStore.flush();
	}

	/**
	 * Writes the entry's on-disk representation.
	 * 
	 * @param entry the library entry
	 * @return whether the record was written without error
	 */
	public boolean accepts(LibraryEntry entry) {
		boolean isSuccess = false;
		this.loading = false;

		ByteArrayOutputStream outStream = null;
		DataOutputStream dataStream = null;

		try {

			outStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(outStream);
			entry.writeTo(dataStream);
			byte[] rowData = outStream.toByteArray();

			String filename = this.recordFileName(entry.getId(), false);
			FileStore.writeFile(filename, rowData);
			this.loading = FileStore.flush();
			// Success means serializing and the write call finished without throwing.
			isSuccess = true;
		} catch (Throwable ex) {
			((AppMidlet) this.midlet).logObjectError(this, "updateId", ex);
		} finally {

			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Throwable ignore) {
					;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Adds an entry to the paged index. For a flat store, this just inserts at the front.
	 * 
	 * @param entry the library entry
	 */
	protected void addEntry(LibraryEntry entry) {
		// Position 0 holds the newest entry; each insert moves every existing position up by one.
		this.entries.insertElementAt(new IndexEntry(this, entry), 0);
	}

	/**
	 * Deletes the files of all indexed entries and then the index file itself.
	 * 
	 * @return whether the index file was deleted
	 */
	protected boolean clearIndex() {
		// Passing -1 leaves the index intact, so max and each position stay valid during the loop.
		// The in-memory entries remain afterwards.
		for (int x = 0, max = this.entries.size(); x < max; x++) {
			IndexEntry candidate = (IndexEntry) this.entries.elementAt(x);
			this.replaceEntry(candidate.recordId, candidate.recordId, -1);
		}
		// Only the index file deletion decides the result.
		return FileStore.deleteFile(this.initialize());
	}

	/**
	 * Fetches a page contents from storage into the paged entries vector.
	 * 
	 * @param maxPageSize number of entries to fetch
	 * @return whether all records were fetched from storage successfully
	 */
	protected boolean fetchPage(int maxPageSize) {
		LibraryEntry entry = null;
		DataInputStream inStream = null;
		ByteArrayInputStream dataStream = null;
		byte[] rowData = null;
		boolean isSuccess = true;
		// Reads positions page through page+maxPageSize-1; page 20 and size 10 read 20..29. The
		// caller must keep that range inside the index, because elementAt sits outside the try.
		for (int x = 0; x < maxPageSize; x++) {
			IndexEntry candidate = (IndexEntry) this.entries.elementAt(x + this.page);
			String caFileName = this.recordFileName(candidate.recordId, false);
			// A missing record file is skipped without marking failure, so the page can hold fewer
			// items.
			if ((rowData = FileStore.readFile(caFileName)) != null) {
				dataStream = new ByteArrayInputStream(rowData);
				try {
					inStream = new DataInputStream(dataStream);
					try {
						entry = new LibraryEntry(inStream, true);
						// Items are appended, because pageItems is not cleared here.
						this.pageItems.addElement(entry);
					} finally {
						try {
							inStream.close();
						} catch (Throwable ignore) {
							;
						}
					}
				} catch (Throwable th) {
					((AppMidlet) this.midlet).logObjectError(this, "failed reading library tag", th);
					// A bad record is logged, and the rest of the page is still read.
					isSuccess = false;
				} finally {
					try {
						dataStream.close();
					} catch (Throwable ignore) {
						;
					}
				}
			}
		}
		return isSuccess;
	}
}
