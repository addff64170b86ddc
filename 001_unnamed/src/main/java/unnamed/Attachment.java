/*
 * Holds an attachment's name, icon reference, URI and MIME type and serializes them to a data
 * stream; the setters fill the fields and write emits them.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Attachment
{

    private String name;
    private Reference icon;
    private String uri;
    private String mimeType;

    // -----------------------------------------------------------------
    // serialize
    // -----------------------------------------------------------------
    public final void write(DataOutputStream out) throws IOException
    {
        // A fixed short of 1 comes first, then name, uri and mimeType as optional strings, then
        // the icon; this order sets the stream layout.
        out.writeShort(1);

        Track.writeOptionalString(name, out);
        Track.writeOptionalString(uri, out);
        Track.writeOptionalString(mimeType, out);

        Reference.write(icon, out);
    }

    // -----------------------------------------------------------------
    // public interface
    // -----------------------------------------------------------------

    public final boolean isUrl()
    {
        // A missing MIME type counts as not a URL instead of failing in the comparison below.
        if (mimeType == null)
        {
            return false;
        }

        return mimeType.equalsIgnoreCase("application/x-url");
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final Reference getIcon()
    {
        return icon;
    }

    public final void setIcon(Reference icon)
    {
        this.icon = icon;
    }

    public final String getUri()
    {
        return uri;
    }

    public final void setUri(String url)
    {
        this.uri = url;
    }

    public final void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

}
