/*
 * Packs a mail's state and upper flag bits into one byte through bit masks, and maps state and
 * group codes to display text taken from AppConstants.
 */
package unnamed;

/**
 * Mail status flags: the low two bits hold the state,
 * bits 4 and 5 hold the group.
 */
public final class MailFlags {

    private static final String[] stateNames = new String[] {
        AppConstants.textFirstState,
        AppConstants.textSecondState,
        AppConstants.textThirdState,
        AppConstants.textFourthState,
    };

    private static final String[] stateGroups = new String[] {
        AppConstants.textFirstGroup,
        "",
        "",
        ""
    };

    public int accountId;

    public int mailboxId;

    public String subject = "";

    /** Status flags */
    public byte flags = 16;

    public int syncState;

    public final void setState(final byte state) {
        // Mask 252 clears only the two state bits and keeps bits 2 to 7. For example, flags 16
        // with state 3 gives 19.
        this.flags = (byte)((this.flags & 252) | state);
    }

    public final void setUpperFlags(final byte upperFlags) {
        // Mask 15 keeps bits 0 to 3 and clears bits 4 to 7 before the new upper bits are ORed in.
        this.flags = (byte)((this.flags & 15) | upperFlags);
    }

    public final byte getState() {
        return (byte)(this.flags & 3);
    }

    public final byte getUpperFlags() {
        return (byte)(this.flags & 48);
    }

    public static final String stateName(final byte id) {
        String n = null;
        n = MailFlags.stateNames[id];
        return n;
    }

    public static final String stateGroup(final byte id) {
        String n = null;
        // Dividing by 16 picks the group slot, so the getUpperFlags() values 0, 16, 32 and 48 map
        // to slots 0 to 3. Only slot 0 has text.
        n = MailFlags.stateGroups[id / 16];
        return n;
    }
}
