/*
 * Stores library entries as records in the RMS store sglib and their cover art in a second store,
 * sglibca, and keeps the inherited entries index in step with them. Library records carry their
 * own record ID as id and point to their art through recordId. For that reason insertEntry writes
 * the entry first, and then decode adds the art and rewrites the entry through accepts. Each
 * method opens the store it needs and closes it through closeStore in finally, so no store stays
 * open between calls. A full store sets loading, and most failures are logged rather than thrown.
 */
package motorola.sawgrass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppMidlet;
import unnamed.Base64;
import unnamed.MemoryLog;
import unnamed.Track;

public final class RmsLibrary
    extends PagedIndex
{

    public RmsLibrary(SGMidlet midlet, int listSize)
    {
        super(midlet, listSize);
    }

    /**
     * Deletes the art store first, then the library store, and a missing store counts as done.
     * Only a failure on sglib makes the result false, because a failure on the art store is just
     * logged.
     */
    protected final boolean clearIndex()
    {
        boolean success;

        success = true;
        try
        {
            RecordStore.deleteRecordStore("sglibca");
        }
        catch (RecordStoreNotFoundException rnf)
        {

        }
        catch (Throwable t) {
            ((AppMidlet) midlet).logObjectError(this, "deleteLibCoreCA", t);
        }
        try
        {
            RecordStore.deleteRecordStore("sglib");
        }
        catch(RecordStoreNotFoundException rnf)
        {

        }
        catch(Throwable t)
        {
            ((AppMidlet) midlet).logObjectError(this, "deleteLibCore", t);
            success = false;
        }
        return success;
    }

    /**
     * Decodes count full entries, starting at position page of entries, and appends them to
     * pageItems. page + count must not exceed entries.size(). A missing record is logged and
     * skipped. A record that fails to decode is logged and makes the result false, while the loop
     * goes on. With no library store the result stays true.
     */
    protected final boolean fetchPage(int count)
    {
        int j;

        boolean success;
        ByteArrayInputStream bi;
        DataInputStream i;
        byte ar[];
        RecordStore rs;

        bi = null;
        i = null;
        rs = null;
        success = true;
        try
        {
            rs = RecordStore.openRecordStore("sglib", false);
            for(j = 0; j < count; j++)
            {
                IndexEntry entry = (IndexEntry) entries.elementAt(j + page);
                try
                {
                    // getRecord returns null for a record stored with no data, and such a record
                    // is skipped.
                    if((ar = rs.getRecord(entry.recordId)) != null)
                    {
                        bi = new ByteArrayInputStream(ar);
                        try
                        {
                            i = new DataInputStream(bi);
                            try
                            {
                                LibraryEntry le = new LibraryEntry(i, true);
                                pageItems.addElement(le);
                            }
                            finally
                            {
                                try
                                {
                                    i.close();
                                }
                                catch(Throwable t) { }
                            }
                        }
                        catch(Throwable t)
                        {
                            ((AppMidlet) midlet).logObjectError(this, "failed reading library tag", t);
                            success = false;
                        }
                        finally
                        {
                            try
                            {
                                bi.close();
                            }
                            catch(Throwable t) { }
                        }
                    }
                    continue;
                }
                catch(InvalidRecordIDException iri)
                {
                    ((AppMidlet) midlet).logObjectError(this, "record not found - ignoring!", iri);
                }
            }
            return success;
        }
        catch(RecordStoreNotFoundException rsfex)
        {
            return success;
        }
        catch(Throwable t)
        {
            ((AppMidlet) midlet).logObjectError(this, "rebuild", t);
            return success;
        }
        finally
        {
            rs = closeStore(rs);
        }
    }

    /**
     * Rebuilds entries from scratch by passing the raw bytes of every sglib record, in enumeration
     * order, to addEncoded. The store is created if absent, so a first run gives an empty index,
     * and depth becomes the store's next record ID. The result is always true: a full store only
     * sets loading, and other errors are logged.
     */
    protected final boolean loadMore()
    {
        entries.removeAllElements();
        enabledCount = 0;
        MemoryLog.logMemory();
        RecordStore rs = null;
        loading = false;
        try {
            rs = RecordStore.openRecordStore("sglib", true);
            depth = rs.getNextRecordID();
            entries.removeAllElements();
            RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
            if (enumeration != null) {
                try {
                    while (enumeration.hasNextElement()) {
                        byte asu[] = rs.getRecord(enumeration.nextRecordId());
                        addEncoded(asu);
                    }
                } finally {
                    // destroy releases the enumeration's resources even when reading a record
                    // throws.
                    enumeration.destroy();
                }
            }
        } catch (RecordStoreNotFoundException rsfex) {
        } catch (RecordStoreFullException rsfex) {
            ((AppMidlet) midlet).logObjectError(this, "readIndexFromFS (full)", rsfex);
            loading = true;
        } catch(Throwable e) {
            ((AppMidlet) midlet).logObjectError(this, "readIndexFromFS", e);
        } finally {
            rs = closeStore(rs);
        }
        MemoryLog.logMemory();
        return true;
    }

    protected final boolean prepareLoad()
    {
        return true;
    }

    /**
     * Returns the cover art bytes for e, or null when the store or record is missing or cannot be
     * read whole. It also returns null when recordId is below 1, which means no art, since record
     * IDs start at 1.
     * Record layout is an int length followed by that many bytes.
     */
    public final byte[] encode(LibraryEntry e)
    {
        if(e.getRecordId() < 1)
            return null;
        RecordStore rs = null;
        byte ac[] = null;
        ByteArrayInputStream bas = null;
        DataInputStream dis = null;
        try
        {
            rs = RecordStore.openRecordStore("sglibca", false);
            byte abyte0[] = rs.getRecord(e.getRecordId());
            bas = new ByteArrayInputStream(abyte0);
            dis = new DataInputStream(bas);
            // A record shorter than its length prefix makes readFully throw, and a negative length
            // fails at the array allocation. Both end in the general catch, so the result is null.
            int l = dis.readInt();
            ac = new byte[l];
            dis.readFully(ac);
        }
        catch(InvalidRecordIDException iridex) { }
        catch(RecordStoreNotFoundException rsnf)
        {

        }
        catch(RecordStoreException rse)
        {
            ((AppMidlet) midlet).logObjectError(this, "loadCoverArt: record store error", rse);
        }
        catch(Throwable thr)
        {
            ((AppMidlet) midlet).logObjectError(this, "loadCoverArt: general error", thr);
            ac = null;
        }
        finally {
            if(dis != null)
                try
                {
                    dis.close();
                }
                catch(Throwable t) { }
            if(bas != null)
                try
                {
                    bas.close();
                }
                catch(Throwable t) { }
            rs = closeStore(rs);
        }
        return ac;
    }

    /**
     * Stores ac as a cover art record (int length, then the bytes), points e at it through
     * recordId, and rewrites e's library record. If that rewrite fails, the new art record is
     * deleted and e takes back its old recordId, so nothing refers to a dangling ID. A full store
     * sets loading.
     */
    public final void decode(LibraryEntry e, byte ac[])
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("sglibca", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // A null ac fails here, and the general catch only logs it.
            dos.writeInt(ac.length);
            dos.write(ac);
            byte abyte0[] = baos.toByteArray();
            int oldRecId = e.getRecordId();
            int recId = rs.addRecord(abyte0, 0, abyte0.length);
            e.setRecordId(recId);

            // accepts rewrites the sglib record under e.getId() so that it stores the new
            // recordId. accepts also reports a full library store through loading.
            if (!accepts(e)) {
                ((AppMidlet) midlet).logObjectMessage(this, "saveCoverArt: update failed so deleting cover art for " + e.getId());
                e.setRecordId(oldRecId);
                try {
                    rs.deleteRecord(recId);
                } catch(Throwable t) {
                    ((AppMidlet) midlet).logObjectError(this, "saveCoverArt: weirder: failed deleting CA for dodgy tag update", t);
                }
            }
        }
        catch(RecordStoreFullException rsfex)
        {
            ((AppMidlet) midlet).logObjectMessage(this, "saveCoverArt: CA record store is full");
            loading = true;
        }
        catch(RecordStoreException rse)
        {
            ((AppMidlet) midlet).logObjectError(this, "saveCoverArt: CA record store error", rse);
        }
        catch (Exception ex) {
            ((AppMidlet) midlet).logObjectError(this, "saveCoverArt: CA general error", ex);
        }
        finally
        {
        	if(dos != null)
                try
                {
                    dos.close();
                }
                catch(Throwable t) { }
            if(baos != null)
                try
                {
                    baos.close();
                }
                catch(Throwable t) { }
            rs = closeStore(rs);
        }
    }

    /**
     * Appends entry as a new sglib record and registers it through addEncoded, then saves any
     * cover art carried by the track. A null entry or track throws Error. The result is true only
     * when the record was added. On any failure the entry's id becomes -1 and filter holds the
     * exception text.
     */
    protected final boolean insertEntry(LibraryEntry entry)
    {
        if(entry == null)
            throw new Error("saveNewRow: id is null");
        if(entry.getTrack() == null)
            throw new Error("saveNewRow: id has null track");
        
        Track trk = entry.getTrack();
        
        boolean result = false;
        
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        loading = false;
        
        byte coverArtData[] = null;
        // Art arrives as base64 text in the track when its data kind is base64, in any letter
        // case. Text that fails to decode just drops the art, and the text is cleared either way,
        // so it is never written into the library record.
        boolean hasCoverArt = trk.getDataKind().equalsIgnoreCase("base64");
        if (hasCoverArt) {
        	try {
	            coverArtData = Base64.decode(trk.getDataBase64().getBytes());
        	} catch (Throwable t) {
        		hasCoverArt = false;
        	}
            trk.clearDataBase64();
        }

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("sglib", true);
            // getNextRecordID is the ID that addRecord will assign, so the id written into the
            // record equals its record ID. accepts relies on this when it calls setRecord with
            // entry.getId(). The id must be set before writeTo so that it is serialized.
            depth = rs.getNextRecordID();
            entry.setId(depth);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            entry.writeTo(dos);
            byte abyte0[];
            abyte0 = baos.toByteArray();
            rs.addRecord(abyte0, 0, abyte0.length);
            result = true;
            addEncoded(abyte0);
            // Keeps depth equal to the store's next record ID without reopening the store.
            depth++;
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            entry.setId(-1);
            filter = recordstorefullexception.toString();
            ((AppMidlet) midlet).logObjectError(this, "saveNewRow: full", recordstorefullexception);
            loading = true;
        }
        catch (Throwable t)
        {
            entry.setId(-1);
            filter = t.toString();
            ((AppMidlet) midlet).logObjectError(this, "saveNewRow: general error", t);
            return false;
        }
        finally
        {
            if(dos != null)
                try
                {
                    dos.close();
                }
                catch(Throwable t) { }
            if(baos != null)
                try
                {
                    baos.close();
                }
                catch(Throwable t) { }
            rs = closeStore(rs);
        }
        // Art is saved only after the library store is closed and the entry has its final id,
        // because decode rewrites the entry by that id.
        if(hasCoverArt && result)
            decode(entry, coverArtData);
        return result;
    }

    /**
     * Overwrites the sglib record whose ID is entry.getId() with the entry's current
     * serialization, and returns true only if setRecord succeeds. The store must already exist,
     * and a null entry or track throws Error. loading is cleared on entry and set again only when
     * the store is full.
     */
    public final boolean accepts(LibraryEntry entry)
    {
        boolean result;
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream dos;

        if(entry == null)
            throw new Error("MotoLibrary.updateId: id is null");
        if(entry.getTrack() == null)
            throw new Error("MotoLibrary.updateId: id has null track");
        result = false;
        loading = false;
        baos = null;
        dos = null;
        rs = null;
        try
        {
            rs = RecordStore.openRecordStore("sglib", false);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            entry.writeTo(dos);
            byte abyte0[] = baos.toByteArray();
            rs.setRecord(entry.getId(), abyte0, 0, abyte0.length);
            result = true;
        }
        catch(RecordStoreFullException rsfex)
        {
            ((AppMidlet) midlet).logObjectError(this, "updateId full", rsfex);
            loading = true;
        }
        catch(Throwable t)
        {
            ((AppMidlet) midlet).logObjectError(this, "updateId", t);
        }
        finally
        {
            if(dos != null)
                try
                {
                    dos.close();
                }
                catch(Throwable t) { }
            if(baos != null)
                try
                {
                    baos.close();
                }
                catch(Throwable t) { }
            rs = closeStore(rs);
        }
        return result;
    }

    /**
     * Closes rs if it is non-null, ignoring errors, and always returns null, so callers clear
     * their reference in one step with rs = closeStore(rs).
     */
    private static RecordStore closeStore(RecordStore rs)
    {
        if(rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(Throwable t) { }
            rs = null;
        }
        return rs;
    }

    /**
     * Keeps entries sorted by recordId from highest to lowest. The new entry goes before the first
     * entry with a smaller recordId, and inserted stays true only when none is smaller, in which
     * case the entry is appended. For recordIds 9, 5, 2, a new 6 stops at 5 and gives 9, 6, 5, 2.
     * An equal recordId goes after the existing one.
     */
    protected final void addEntry(LibraryEntry entry)
    {
        IndexEntry newEntry = new IndexEntry(this, entry);
        boolean inserted = true;
        for(int i = 0, end = entries.size(); i < end; i++)
        {
            IndexEntry check = (IndexEntry) entries.elementAt(i);
            if(check.recordId < newEntry.recordId)
            {
                entries.insertElementAt(newEntry, i);
                inserted = false;
                break;
            }
        }
        if(inserted)
            entries.addElement(newEntry);
    }

    /**
     * Deletes the art record when coverArtId is at least 1, then the sglib record, then the index
     * element at entryPosition when entryPosition is not negative. Store failures are logged, and
     * the index element is removed even if a deletion failed.
     */
    protected final void replaceEntry(int recordId, int coverArtId, int entryPosition)
    {
        RecordStore rs = null;
        if(coverArtId >= 1)
        {
            try
            {
                rs = RecordStore.openRecordStore("sglibca", false);
                rs.deleteRecord(coverArtId);
            }
            catch(RecordStoreNotFoundException rsnf)
            {

            }
            catch(Throwable t)
            {
                ((AppMidlet) midlet).logObjectError(this, "deleteFile failed", t);
            }
            finally {
            	rs = closeStore(rs);
            }
        }
        try
        {
            rs = RecordStore.openRecordStore("sglib", false);
            rs.deleteRecord(recordId);
        }
        catch(Throwable t)
        {
            ((AppMidlet) midlet).logObjectError(this, "deleteFile failed", t);
        }
        finally
        {
            rs = closeStore(rs);
        }
        if(entryPosition > -1)
            entries.removeElementAt(entryPosition);
    }

    /**
     * Reads and fully decodes the sglib record for the index element at index. Returns null when
     * the record is null, fails to decode, or the store cannot be read. index must lie within
     * entries, because elementAt runs outside the try.
     */
    protected final LibraryEntry entryAt(int index)
    {
    	LibraryEntry result = null;
        IndexEntry i = (IndexEntry) entries.elementAt(index);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("sglib", false);
            byte abyte0[] = rs.getRecord(i.recordId);
            if(abyte0 == null)
            {
                result = null;
            }
            else {
                ByteArrayInputStream bais = null;
                DataInputStream dais = null;
                bais = new ByteArrayInputStream(abyte0);
                try
                {
                    dais = new DataInputStream(bais);
                    try
                    {
                        result = new LibraryEntry(dais, true);
                    }
                    finally {
                        try {
                            dais.close();
                        } catch (Throwable t) {}
                    }
                }
                catch(Exception e)
                {
                    ((AppMidlet) midlet).logObjectError(this, "getFileData: failed reading tag, record " + i.recordId, e);
                }
                finally {
                	try {
                		bais.close();
                	} catch (Throwable t) {}
                }
            }
        }
        catch(Throwable t)
        {
            ((AppMidlet) midlet).logObjectError(this, "getFileData", t);
            result = null;
        }
        finally
        {
            rs = closeStore(rs);
        }
        return result;
    }
}
