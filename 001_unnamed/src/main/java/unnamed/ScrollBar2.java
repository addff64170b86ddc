/*
 * Vertical scroll bar whose thumb length and position follow how many items are visible out of a
 * total and the current offset. Colours, width and track image are static and shared; each bar
 * copies the colours when built, and every change to height, counts or offset recomputes the thumb
 * before paint draws track and thumb.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar2 extends UiComponent {

    private static int color1 = 0x0;
    private static int color2 = 0xffffff;
    private static int frameWidth = 24;
    private static int frameHeight = 8;
    private int height2;
    private int height1;
    private int sParam2;
    private int sParam4;
    private boolean visible;
    private int count2;
    private int count1;

    private int color4;

    private int color3;

    private static Image bm1 = null;

    public static void setColors(int c1, int c2) {
        color1 = c1;
        color2 = c2;
    }

    public static void setTrackMetrics(int a, int b) {
        frameWidth = a;
        frameHeight = b;
    }

    /**
     * Loads resource 4136 as the track image and takes its width as frameWidth, which bars built
     * afterwards use; a failure is rethrown as ResourceException carrying the id in hex.
     */
    public static void loadTrackImage(short img) {
        ResourceFile set = GameNode.getSettings();
        try {
            Image resource = set.getResource((short) 4136).readImage();
            bm1 = resource;
            frameWidth = resource.getWidth();
            return;
        } catch (Throwable throwable) {
            throw new ResourceException((new StringBuffer()).append("caching track resource [ 0x").append(Integer.toHexString(4136)).append(" ] ").append(throwable).append("; ").append(throwable.getMessage()).toString());
        }
    }

    public static int getTrackExtent() {
        return frameWidth + frameHeight;
    }

    public ScrollBar2() {
        visible = true;
        updateAlignment();
        color3 = color1;
        color4 = color2;
        setWidth(frameWidth);
    }

    public final String toString() {
        return super.toString();
    }

    public final void onChanged() {
        updateThumbSize();
        updateAlignment();
    }

    public final boolean isActive() {
        return visible;
    }

    public final void setHeight(int a) {
        super.setHeight(a);
        updateThumbSize();
    }

    public final void setOffset(int a) {
        height2 = a;
        updateThumbPosition();
    }

    public final void setCounts(int c2, int c1) {
        height1 = c2;
        sParam2 = c1;
        // Number of scroll positions: 5 visible out of 20 gives 16.
        sParam4 = c1 - (c2 - 1);
        updateThumbSize();
    }

    public final int getScrollRange() {
        return sParam4;
    }

    public final int getOffset() {
        return height2;
    }

    private void updateAlignment() {
        if (visible) {
            setXCenter(0);
            setStyleFlags(24);
        } else {
            setX(0);
            setStyleFlags(20);
        }
    }

    private void updateThumbSize() {
        if (height1 > 0 && sParam2 > 0) {
            // Thumb length in proportion to the visible share: height 100 with 5 of 20 visible
            // gives 25. Without counts it falls back to height over positions, and it is never
            // below 1.
            count1 = (getHeight() * height1) / sParam2;
        } else if (sParam4 <= 0) {
            count1 = 0;
        } else {
            count1 = getHeight() / sParam4;
        }
        if (count1 < 1) {
            count1 = 1;
        }
        updateThumbPosition();
    }

    private void updateThumbPosition() {
        if (sParam4 <= 1) {
            count2 = 0;
        } else {
            // Maps offset 0..positions-1 onto 0..height-thumb: with height 100, thumb 25 and 16
            // positions, offset 15 puts the thumb top at 75.
            count2 = ((getHeight() - count1) * height2) / (sParam4 - 1);
        }
    }

    public final void paint(Graphics graphics, int i, int j) {
        if (bm1 != null) {
            // Anchor 4|0x10 is Graphics.LEFT|TOP.
            graphics.drawImage(bm1, i, j, 4 | 0x10);
        } else {
            graphics.setColor(color3);
            graphics.fillRect(i, j, getWidth(), getHeight());
        }
        graphics.setColor(color4);
        graphics.fillRect(i, j + count2, getWidth(), count1);
    }
}
