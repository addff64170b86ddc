/*
 * Builds a framed panel as a pixel array from FrameRenderer and draws it with drawRGB, using
 * alpha, at the size last given to setSize.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed backdrop panel: the nine-tile frame of FrameRenderer built at its size.
 */
public final class ScrollBar extends UiComponent {
    private int[] pixels;

    public final void setSize(int width, int height, boolean flag) {
        int minSize = FrameRenderer.getBorderWidth() * 2;
        pixels = FrameRenderer.buildFrame(width, height, flag);
        // The size never drops below two border widths: with a border of 4, a requested width of 5
        // becomes 8.
        setWidth(Math.max(width, minSize));
        setHeight(Math.max(height, minSize));
    }

    public final int[] getPixels() {
        return pixels;
    }

    public final void paint(Graphics g, int x, int y) {
        // Draws nothing until setSize has built the pixels.
        if (pixels != null) g.drawRGB(pixels, 0, getWidth(), x, y, getWidth(), getHeight(), true);
    }
}
