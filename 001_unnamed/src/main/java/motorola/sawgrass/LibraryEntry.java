/*
 * Holds one library item, its cover art record ID, a timestamp, marked and flagged flags and an
 * optional Track, and serializes it to a versioned binary layout. The stream constructor and
 * writeTo use the same field order, so they must change together.
 */
package motorola.sawgrass;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import unnamed.Track;

public final class LibraryEntry
{

    /**
     * With full false the track is not read and stays null, so writeTo, which always writes the
     * track, cannot be used on such an entry.
     */
    public LibraryEntry(DataInputStream dis, boolean full)
        throws IOException
    {
        initFields();
        int ver = dis.readShort();
        if(ver != 1)
            throw new IOException("Unsupported id bean format (" + ver + ")");
        id = dis.readInt();
        recordId = dis.readInt();
        date.setTime(dis.readLong());
        marked = dis.readBoolean();
        if(full)
        {
            track = new Track();
            track.read(dis);
        }
    }

    public LibraryEntry(Track t)
    {
        initFields();
        track = t;
    }

    private void initFields()
    {
        id = 0;
        marked = false;
        date = Calendar.getInstance().getTime();
        // -1 means no cover art record, and encode returns null for any recordId below 1.
        recordId = -1;
        flagged = false;
    }

    public final boolean getMarked()
    {
        return marked;
    }

    public final void setMarked(boolean flag)
    {
        marked = flag;
    }

    public final int getId()
    {
        return id;
    }

    public final void setId(int i)
    {
        id = i;
    }

    public final boolean getFlagged()
    {
        return flagged;
    }

    public final void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    private static void appendTwoDigits(StringBuffer sb, int v)
    {
        if(v < 10)
            sb.append("0");
        sb.append(v);
    }

    public final String getDateString()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(cal.get(1));
        sb.append(dateSeparator);
        // Calendar MONTH counts from 0, hence the +1, so the first month prints as 01.
        appendTwoDigits(sb, cal.get(2) + 1);
        sb.append(dateSeparator);
        appendTwoDigits(sb, cal.get(5));
        return sb.toString().trim();
    }

    public final String getTimeString()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR runs 0 to 11 and AM_PM is nonzero after noon, so 3:07 PM gives 3 + 12 = 15 and
        // prints as 15:07. The hour is not padded, so 9:05 AM prints as 9:05.
        int hours = cal.get(10);
        int shift = cal.get(9);
        if(shift != 0)
            hours += 12;
        StringBuffer sb = new StringBuffer();
        sb.append(hours);
        sb.append(timeSeparator);
        appendTwoDigits(sb, cal.get(12));
        String result = sb.toString();
        result = result.trim();
        sb = new StringBuffer(result);
        sb.append(dateTimeGap);
        sb.append(getDateString());
        return sb.toString();
    }

    public final Track getTrack()
    {
        return track;
    }

    /**
     * flagged is not written, so an entry read back always has flagged false.
     */
    public final void writeTo(DataOutputStream dos)
        throws IOException
    {
        dos.writeShort(1);
        dos.writeInt(id);
        dos.writeInt(recordId);
        dos.writeLong(date.getTime());
        dos.writeBoolean(marked);
        track.write(dos);
    }

    public final int getRecordId()
    {
        return recordId;
    }

    public final void setRecordId(int recordId)
    {
        this.recordId = recordId;
    }

    private static String dateTimeGap = "  ";
    private static String dateSeparator = "/";
    private static String timeSeparator = ":";
    private int id;
    private boolean marked;
    private Date date;
    private Track track;
    private int recordId;
    private boolean flagged;

}
