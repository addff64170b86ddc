/*
 * Holds one track's metadata, artists, links, chapters and add-ons, and reads and writes them in a
 * versioned binary layout. write always emits version 2, while read accepts version 1, which lacks
 * the base art reference, or version 2. Each string field travels as a presence flag followed by
 * UTF text, and each list travels as a count followed by its elements. getDisplayTitle,
 * getArtistNames, getSummary and getBaseArtUrl derive display text from the stored fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Track {

    private long           trackId;
    private String         name;
    private String         subtitle;
    private Vector         artists = new Vector(1);
    private Reference      artSmall;
    private Reference      artMedium;
    private Reference      artLarge;
    private Reference      artBase;
    private Vector         links;
    private Vector         addons = new Vector(0);
    private Vector         chapters = new Vector(0);
    private String         dataBase64;
    private String         dataUrl;
    private int trackNumber;
    private String         lyrics;
    private String         credits;
    private String         copyright;
    private String         summary;

    public Track() {
        this.links = new Vector(0);
        this.trackNumber = 0;
    }

    public final void write(DataOutputStream stream)
        throws IOException {
        // The layout is: short version, long id, four optional strings, four references starting
        // with the base art, counted lists of artists, links, chapters and add-ons, an int track
        // number, and four more optional strings. read must consume fields in exactly this order.
        stream.writeShort(2);
        stream.writeLong(this.trackId);
        writeOptionalString(this.name, stream);
        writeOptionalString(this.subtitle, stream);
        writeOptionalString(this.dataBase64, stream);
        writeOptionalString(this.dataUrl, stream);
        Reference.write(this.artBase, stream); // version 2

        Reference.write(this.artSmall,  stream);
        Reference.write(this.artMedium, stream);
        Reference.write(this.artLarge, stream);

        stream.writeInt(this.artists.size());
        for (int i = 0; i < this.artists.size(); ++i) {
            Preference artist = (Preference) this.artists.elementAt(i);
            artist.write(stream);
        }

        stream.writeInt(this.links.size());
        for (int i = 0; i < this.links.size(); ++i) {
            TrackLink link = (TrackLink) this.links.elementAt(i);
            link.write(stream);
        }

        stream.writeInt(this.chapters.size());
        for (int i = 0; i < this.chapters.size(); ++i) {
            ProductBean bean = (ProductBean) this.chapters.elementAt(i);
            bean.writeTo(stream);
        }

        stream.writeInt(this.addons.size());
        for (int i = 0; i < this.addons.size(); ++i) {
            Attachment addon = (Attachment) this.addons.elementAt(i);
            addon.write(stream);
        }
        stream.writeInt(this.trackNumber);
        writeOptionalString(this.lyrics, stream);
        writeOptionalString(this.credits, stream);
        writeOptionalString(this.copyright, stream);
        writeOptionalString(this.summary, stream);
    }

    public final void read(DataInputStream stream)
        throws IOException {
        // An unknown track version throws an Error, not an IOException, while bad nested bean
        // versions below throw IOException.
        final short version = stream.readShort();
        
        // Older versions didn't have the base art reference.
        if (version != 1
            && version != 2) {
            throw new Error("Unsupported track bean format ("
                            + version + ")");
        }
        this.trackId   = stream.readLong();
        this.name      = readOptionalString(stream);
        this.subtitle  = readOptionalString(stream);
        this.dataBase64 = readOptionalString(stream);
        this.dataUrl    = readOptionalString(stream);

        // A version 1 stream leaves artBase untouched, so on a new Track it stays null.
        if (version == 2) {
            this.artBase = Reference.read(stream);
        }

        this.artSmall  = Reference.read(stream);
        this.artMedium = Reference.read(stream);
        this.artLarge  = Reference.read(stream);

        int size = stream.readInt();
        // The artist list keeps a capacity of at least 1, even when no artists are read.
        this.artists = new Vector(size > 1 ? size : 1); 
        for (int i = 0; i < size; ++i) {
            Preference artist = new Preference();
            // Each artist is read inline as short version 1, a long id, then a name and a value as
            // optional strings.
            short artistVersion = stream.readShort();
            if (artistVersion != 1) {
                throw new IOException("Unsupported artist bean format ("
                                      + artistVersion + ")");
            }
            artist.setId(stream.readLong());
            artist.setName(readOptionalString(stream));
            artist.setValue(readOptionalString(stream));
            this.addArtist(artist);
        }

        size = stream.readInt();
        this.links = new Vector(size);
        for (int i = 0; i < size; ++i) {
            TrackLink link = new TrackLink();
            short linkVersion = stream.readShort();
            if (linkVersion != 1) {
                throw new IOException("Unsupported link bean format ("
                                      + linkVersion + ")");
            }
            link.setLabel(readOptionalString(stream));
            link.setUrl(readOptionalString(stream));
            link.setKind(readOptionalString(stream));
            this.addLink(link);
        }

        size = stream.readInt();
        this.chapters = new Vector(size);
        for (int i = 0; i < size; ++i) {
            ProductBean bean = new ProductBean();
            // Chapters are the one list whose element format ProductBean reads for itself.
            bean.readFrom(stream);
            this.addChapter(bean);
        }

        size = stream.readInt();
        this.addons = new Vector(size);
        for (int i = 0; i < size; ++i) {
            Attachment addon = new Attachment();
            short addonVersion = stream.readShort();
            if (addonVersion != 1) {
                throw new IOException("Unsupported addon bean format ("
                                      + addonVersion + ")");
            }
            addon.setName(readOptionalString(stream));
            addon.setUri(readOptionalString(stream));
            addon.setMimeType(readOptionalString(stream));
            // Each add-on ends with a reference for its icon, after three optional strings.
            addon.setIcon(Reference.read(stream));
            this.addAddon(addon);
        }

        this.trackNumber = stream.readInt();
        this.lyrics    = readOptionalString(stream);
        this.credits   = readOptionalString(stream);
        this.copyright = readOptionalString(stream);
        this.summary   = readOptionalString(stream);
    }
    
    public final void setTrackId(long trackId) {
        this.trackId = trackId;
    }
    
    public final String getName() {
        return name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final void addArtist(Preference artist) {
        artists.addElement(artist);
    }

    /**
     * Joins artist names with " / "; for example, "A" and "B" give "A / B", and no artists give
     * "".
     */
    public final String getArtistNames() {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < this.artists.size(); ++i) {
            if (i > 0) {
                names.append(" / ");
            }
            Preference artist = (Preference) this.artists.elementAt(i);
            names.append(artist.getName());
        }
        return names.toString();
    }
    
    public final void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public final void setArtSmall(Reference artSmall) {
        this.artSmall = artSmall;
    }
    
    public final void setArtBase(Reference artBase) {
        this.artBase = artBase;
    }

    public final void setArtMedium(Reference artMedium) {
        this.artMedium = artMedium;
    }

    public final Reference getArtSmall() {
        return this.artSmall;
    }

    public final Reference getArtMedium() {
        return this.artMedium;
    }

    public final Reference getArtLarge() {
        return this.artLarge;
    }

    public final void setArtLarge(Reference artLarge) {
        this.artLarge = artLarge;
    }

    public final int getAddonCount() {
        return this.addons.size();
    }
    
    public final void addAddon(Attachment addon) {
        this.addons.addElement(addon);
    }

    public final Attachment getAddon(int index) {
        return (Attachment) this.addons.elementAt(index);
    }

    /**
     * Counts only the add-ons whose isUrl() returns true.
     */
    public final int countEnabledAddons() {
        int count = 0;
        int size = this.addons.size();
        for (int i = 0; i < size; ++i) {
            if (getAddon(i).isUrl()) {
                ++count;
            }
        }
        return count;
    }

    public final void addChapter(ProductBean bean) {
        chapters.addElement(bean);
    }

    public final void addLink(TrackLink link) {
        this.links.addElement(link);
    }
    
    public final void setDataBase64(String data) {
        this.dataBase64 = data;
    }
    
    public final void setDataUrl(String url) {
        this.dataUrl = url;
    }
    
    public final void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }
    
    public final void setCredits(String credits) {
        this.credits = credits;
    }
    
    public final void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    // Return the kind of track data we're displaying
    public final String getDataKind() {
        // Base64 data takes precedence over a URL; getDataSource below follows the same order.
        if (this.dataBase64 != null) {
            return "base64";
        } else if (this.dataUrl != null) {
            return "url";
        }
        return "none";
    }

    public final String getDataSource() {
        if (this.dataBase64 != null) {
            return this.dataBase64;
        } else if (this.dataUrl != null) {
            return this.dataUrl;
        }
        return null;
    }
    
    /**
     * Returns the track title followed by any subtitles in parenthesis.
     */
    public final String getDisplayTitle() {
        // For example, name "Song" with subtitle "Live" gives "Song (Live)", while subtitle
        // "[Remix]" gives "Song [Remix]".
        StringBuffer title = new StringBuffer();
        title.append(this.name);
        if (this.subtitle != null) {
            // A subtitle that already begins with a parenthesis
            // or bracket is appended as it is.
            if (this.subtitle.startsWith("(")
                || this.subtitle.startsWith("[")) {
                    title.append(" ");
                    title.append(this.subtitle);
            } else {
                title.append(" (");
                title.append(this.subtitle);
                title.append(")");
            }
        }
        return title.toString();
    }
    

    public final String getBaseArtUrl() {
        // artBase is the tproduct reference, the album, so this is the album's name. Returns null
        // when Reference.isPresent reports artBase absent.
        if (!Reference.isPresent(this.artBase)) {
            return null;
        }
        return this.artBase.getName();
    }

    public final String getSummary() {
        // Without a stored summary, the result is the display title and the artist names joined by
        // " / ".
        return this.summary != null
            ? this.summary : getDisplayTitle() + " / "
            + getArtistNames();
    }
    
    public final String getSummaryValue() {
        return this.summary;
    }

    public final void setSummaryValue(String value) {
        this.summary = value;
    }
    
    public static String readOptionalString(DataInputStream stream)
        throws IOException {
        String result = null;
        // A leading boolean says whether a UTF string follows; false yields null.
        if (stream.readBoolean()) {
            result = stream.readUTF();
        }
        return result;
    }
    
    public static void writeOptionalString(String text,
                                     DataOutputStream stream)
        throws IOException {
        if (text == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
            stream.writeUTF(text);
        }
    }

    public final String getDataBase64() {
        return this.dataBase64;
    }

    public final void clearDataBase64() {
        this.dataBase64 = null;
    }

    public final void clearDataUrl () {
        this.dataUrl = null;
    }
}
