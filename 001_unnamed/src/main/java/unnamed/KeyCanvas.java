/*
 * Canvas base that works out which raw key codes act as the left and right soft keys and as cancel
 * and clear, by probing the names the device reports for candidate codes. Subclasses call
 * detectSoftKeys, then read the results through the getters and pass incoming codes through
 * mapKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class KeyCanvas extends Canvas {

    private int leftSoftKey;
    private int rightSoftKey;
    private int altLeftKey;
    private int altRightKey;
    private int cancelKey;
    private int clearKey;

    /**
     * 9999 marks a key as not yet known; detectSoftKeys and mapKey test for it.
     */
    public KeyCanvas() 
    {
        altRightKey = leftSoftKey = rightSoftKey = altLeftKey = 9999;
        cancelKey = clearKey = 9999;
    }

	public final void refreshDisplay()
    {
        // serviceRepaints blocks until the queued paint has run, so the screen is current on
        // return.
        repaint();
        serviceRepaints();
    }

    // Guesses the soft and cancel key codes from the device's key names.
    protected final void detectSoftKeys() 
	{
		setSoftKeys(9999, 9999, false);
		try
		{
			String s = getKeyName(-10).toUpperCase();
			if (s.indexOf("SEND") < 0)
			{
				s.indexOf("CALL");
			}
		} catch (Throwable t) { }

		// Each probe sits in its own try, so a code the device rejects or names null only skips
		// that probe.
		try
		{
			String s3 = getKeyName(-11).toUpperCase();
			if (s3.indexOf("BACK") >= 0)
			{
				cancelKey = -11;
				clearKey = -8;
			}
			else if (s3.equals("END") && !getKeyName(-12).toUpperCase().equals("POWER"))
			{
				cancelKey = -11;
				clearKey = -8;
			}
		} catch (Throwable t) { }

		try
		{
			// Only fills cancel and clear where the earlier BACK or END probe left 9999.
			if (getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0)
			{
				if (cancelKey == 9999)
				{
					cancelKey = -8;
				}
				if (clearKey == 9999)
				{
					clearKey = -8;
				}
			}
		} catch (Throwable t) { }

		try
		{
			// The soft-key probes run in order and the first match returns; this one also
			// overrides cancel and clear with 8.
			if (getKeyName(-10).toUpperCase().indexOf("SOFT") >= 0 && getKeyName(-11).toUpperCase().indexOf("SOFT") >= 0)
			{
				setSoftKeys(-10, -11, false);
				cancelKey = 8;
				clearKey = 8;
				return;
			}
		} catch (Throwable t) { }

		try
		{
			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
			{
				setSoftKeys(-6, -7, false);
				return;
			}
		} catch (Throwable t) { }

		try
		{
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
			{
				setSoftKeys(-21, -22, false);
				return;
			}
		} catch (Throwable t) { }

		try
		{
			if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
			{
				setSoftKeys(21, 22, false);
				return;
			}
		} catch (Throwable t) { }

		try
		{
			if (getKeyName(-8).toUpperCase().indexOf("TRACK") >= 0)
			{
				setSoftKeys(113, 111, false);
				return;
			}
		} catch (Throwable t) { }

		// Fallback when no probe matched.
		setSoftKeys(-6, -7, false);
	}

	private void setSoftKeys(int aI, int bI, boolean flag) {
        leftSoftKey = aI;
        rightSoftKey = bI;
        altLeftKey = 9999;
        altRightKey = 9999;
    }

	// Maps alternative soft key codes to the primary ones.
    protected final int mapKey(int i) {
        if (i == leftSoftKey || i == rightSoftKey) {
            return i;
        }
        if (altLeftKey != 9999 && i == altLeftKey) {
            return leftSoftKey;
        }
        if (altRightKey != 9999 && i == altRightKey) {
            return rightSoftKey;
        }
        return i;
    }

	// Some util getters
    public final int getLeftSoftKey() {
        return leftSoftKey;
    }

    public final int getRightSoftKey() {
        return rightSoftKey;
    }

    public final int getCancelKey() {
        return cancelKey;
    }

    public final int getClearKey() {
        return clearKey;
    }
}
