/*
 * A preference entry with a numeric id, a name and a value that serializes itself to a data
 * stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Preference
{

    private long id;
    private String name;
    private String value;

    public Preference()
    {

    }

    public Preference(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public final void setId(long id)
    {
        this.id = id;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    public final void write(DataOutputStream out) throws IOException
    {
        // Writes a short of 1, the id as a long, then name and value as optional strings, in that
        // order.
        out.writeShort(1);
        out.writeLong(id);
        Track.writeOptionalString(name, out);
        Track.writeOptionalString(value, out);
    }

}
