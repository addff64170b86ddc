/*
 * Rebuilds an image from two byte arrays and keeps it with a usage timestamp. The constructor
 * splices source bytes, palette bytes and two fixed byte tables into one buffer and decodes it.
 * Each getImage call refreshes the timestamp, which isExpired compares against an age limit.
 */
import javax.microedition.lcdui.Image;

public final class CacheEntry
{
    public String key;
    
    private byte[] sourceData;
    private byte[] paletteData;
    private Image image;
    /**
     * Stays zero until getImage first runs, so an entry that has never been read counts as
     * expired.
     */
    private long timestamp;
    private static final byte[] header = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    private static final byte[] trailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    
    public final boolean isExpired(long maxAgeMillis)
    {
        if (System.currentTimeMillis() > (timestamp + maxAgeMillis))
        {
            return true;
        }
        
        return false;
    }
    
    public final Image getImage()
    {
        timestamp = System.currentTimeMillis();
        return image;
    }
    
    public CacheEntry(byte[] sourceData, byte[] paletteData, int contentId, int sizeLevel, int number)
    {
        // Uses the same contentId#sizeLevel#number format as ImageCache, so eviction can remove an
        // entry by this key.
        key = contentId + "#" + sizeLevel + "#" + number;

        this.sourceData = sourceData;
        this.paletteData = paletteData;
        // The copies below fill exactly 33 + P + header + (S - 38) + trailer bytes, which equals
        // this sum; with S=100 and P=12 the buffer is 132 bytes. sourceData must hold at least 38
        // bytes, or arraycopy throws outside the try.
        byte[] tmpData = new byte[(this.sourceData.length - 5) + this.paletteData.length + CacheEntry.header.length + CacheEntry.trailer.length];
        System.arraycopy(this.sourceData, 5, tmpData, 0, 33);
        System.arraycopy(this.paletteData, 0, tmpData, 33, this.paletteData.length);
        System.arraycopy(CacheEntry.header, 0, tmpData, 33 + this.paletteData.length, CacheEntry.header.length);
        System.arraycopy(this.sourceData, 38, tmpData, 33 + this.paletteData.length + CacheEntry.header.length, this.sourceData.length - 38);
        System.arraycopy(CacheEntry.trailer, 0, tmpData, this.sourceData.length - 5 + this.paletteData.length + CacheEntry.header.length, CacheEntry.trailer.length);
        
        try
        {
            image = Image.createImage(tmpData, 0, tmpData.length);
        }
        catch (Exception exc)
        {
            // image stays null if the data is invalid
        }
    }
}
