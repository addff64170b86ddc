/*
 * Abstract canvas base holding a scroll position, a state and busy/enabled flags behind simple
 * accessors. paint clears the whole screen and recomputes the shared static columns count. It then
 * hands over to paintContent, which does nothing here, so subclasses override it to draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollableCanvas extends BaseCanvas {
    public int spacing = 3;
    public static int columns = 0;
    public int scrollPos = 0;
    public boolean dirty = false;
    public int count;
    private byte state = 0;
    public static int bufferSize = 1024;
    public static int chunkSize = 128;
    public boolean ready = true;
    public boolean enabled = true;
    public boolean busy = false;
    public boolean atStart, stopped;
    private int startX = 0;
    private int startY = 0;
    public String[] items = null;
    public int itemCount = 0;

    public int getCount() {
        return count;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state1) {
        state = state1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean en) {
        enabled = en;
    }

    public boolean isBusy() {
        return busy;
    }

    public int getStartX() {
        return startX;
    }

    public void setStartX(int sx) {
        startX = sx;
    }

    public int getStartY() {
        return startY;
    }

    public void setStartY(int sy) {
        startY = sy;
    }

    public void paint(Graphics g) {
        // how many wide characters fit on one line
        int buffwidth = AppConstants.screenWidth - 10 - (2 * 8);
        int charwidth = g.getFont().stringWidth("薪");
        columns = (buffwidth) / (charwidth + spacing);
        g.setColor(16777215);
        g.fillRect(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        g.setColor(0);
        paintContent(g);
    }

    public void paintContent(Graphics g) {}
}
