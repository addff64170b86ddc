/*
 * Packs boolean states into the low bits of flags, next to a label. The setters change more than
 * one bit: setFlagOne(true) clears bits 0 to 2, setFlagOne(false) sets bit 0, and setFlagTwo and
 * setFlagFour leave bit 0 set in both directions. Only setFlagEight changes bit 3 alone.
 */
package unnamed;

public final class StatusFlags
{
    public String label = null;
    public byte flags = 0;
    
    public final void setFlagOne(final boolean value) {
        // For example, flags 0x0F becomes 0x08 for true and stays 0x0F for false.
        this.flags = (byte)(value ? (this.flags & 0xF8) : (this.flags | 0x1));
    }
    
    public final void setFlagTwo(final boolean value) {
        this.flags = (byte)(value ? (this.flags | 0x3) : ((this.flags | 0x1) & 0xFD));
    }
    
    public final void setFlagFour(final boolean value) {
        this.flags = (byte)(value ? (this.flags | 0x5) : ((this.flags | 0x1) & 0xFB));
    }
    
    public final void setFlagEight(final boolean value) {
        this.flags = (byte)((this.flags & 0xF7) | (value ? 8 : 0));
    }
    
    public final boolean isFlagTwo() {
        return (this.flags & 0x2) == 0x2;
    }
    
    public final boolean isFlagFour() {
        return (this.flags & 0x4) == 0x4;
    }
    
    public final boolean isFlagEight() {
        return (this.flags & 0x8) == 0x8;
    }
}
