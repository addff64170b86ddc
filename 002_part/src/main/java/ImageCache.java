/*
 * Caches CacheEntry objects by contentId#sizeLevel#number. A miss builds a new entry, first
 * evicting expired entries when memory runs low.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ImageCache
{
    public Hashtable entries;
    private int maxAgeMillis;
    private int capacity;
    
    public ImageCache(int capacity, int maxAgeMillis)
    {
        this.maxAgeMillis = maxAgeMillis;
        this.capacity = capacity;
        // capacity is used only as the Hashtable's initial size; no limit on the number of entries
        // is applied.
        entries = new Hashtable(this.capacity);
    }
    
    public final CacheEntry getImage(byte[] sourceData, byte[] paletteData, int contentId, int sizeLevel, int number)
    {
        if (sourceData == null || paletteData == null)
        {
            return null;
        }
        
        String key = contentId + "#" + sizeLevel + "#" + number;
        CacheEntry entry = (CacheEntry)entries.get(key);
        
        if (entry != null)
        {
            return entry;
        }
        
        // Eviction runs only on a miss, and only when free memory is under one eighth of total
        // memory: with 8 MB total, that means below 1 MB.
        long freeMem = Runtime.getRuntime().freeMemory();
        
        if (freeMem < (Runtime.getRuntime().totalMemory() >> 3))
        {
            evictExpired();
        }
        
        entry = new CacheEntry(sourceData, paletteData, contentId, sizeLevel, number);
        entries.put(key, entry);
        return entry;
    }
    
    private void evictExpired()
    {
        Enumeration enumeration = entries.elements();
        
        while (enumeration.hasMoreElements())
        {
            CacheEntry entry = (CacheEntry)enumeration.nextElement();
            
            // Expiry follows each entry's last getImage call, not the time it was inserted.
            if (entry.isExpired(maxAgeMillis))
            {
                entries.remove(entry.key);
            }
        }
        
        System.gc();
    }
}
