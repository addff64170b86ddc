/*
 * Folder settings node in a parent/children tree. flags keeps a disabled marker in bit 0 and a
 * mode in bits 1 and 2, and starts at 1, meaning disabled with mode 0.
 */
package unnamed;

public final class MailFolder {
    public String name = "";
    public String address = "";
    public String user = "";
    public int port;
    public String host = "";
    public String password = "";
    public byte flags;
    public MailFolder parent = null;
    public String path = "";
    public MailFolder[] children;

    public MailFolder() {
        flags = 1;
        path = "/phone/PushEmail/";
    }

    public final void setEnabled(boolean enable) {
        if (enable) {
            flags = (byte) ((flags & 0xfe));
        } else {
            flags = (byte) (flags | 1);
        }
    }

    public final void setMode(byte mode) {
        // Clears bits 1 and 2 and ORs mode in, e.g. flags 1 with mode 4 gives 5. Any mode bits
        // outside 6 land on other flags, such as mode 1 setting the disabled bit.
        flags = (byte) ((flags & 0xf9) | mode);
    }

    public final boolean isEnabled() {
        if ((flags & 1) == 1)
            return false;
        return true;
    }

    public final byte getMode() {
        return (byte) ((int) (flags & 6));
    }
}
