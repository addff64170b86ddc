/*
 * Holds one labelled link of a track and writes it as version 1 followed by label, url and kind,
 * the order Track.read reads back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class TrackLink {

    private String label;
    private String url;
    private String kind;

    public final void write(DataOutputStream stream)
        throws IOException {
        stream.writeShort(1);
        Track.writeOptionalString(this.label, stream);
        Track.writeOptionalString(this.url, stream);
        Track.writeOptionalString(this.kind, stream);
    }
    
    public final void setUrl(String url) {
        this.url = url;
    }
    
    public final void setLabel(String label) {
        this.label = label;
    }
    
    public final void setKind(String kind) {
        this.kind = kind;
    }
}
