/*
 * Plain record for one mail item or account. Bit 0 of flags marks it disabled, and the constructor
 * sets flags to 1, so a new entry stays disabled until setEnabled(true) is called.
 */
package unnamed;

public final class MailEntry {
    public String name;
    public int id;
    public byte status;
    public byte flags;
    public int folder;
    public int type;
    public String email;
    public String password;
    public String server;
    public String user;
    public String path;
    public String token;

    public MailEntry() {
        status = 0;
        type = 1;
        email = "";
        password = "";
        server = "";
        user = "";
        path = "/phone/PushEmail/";
        token = null;
        flags = 1;
    }

    public final void setEnabled(boolean enable) {
        if (enable) {
            flags = (byte) ((flags & 0xfe));
        } else {
            flags = (byte) (flags | 1);
        }
    }

    /**
     * Only bit 0 decides the answer; the other flag bits are ignored.
     */
    public final boolean isEnabled() {
        if ((flags & 1) == 1)
            return false;
        return true;
    }
}
