package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list canvas: a header drawn by paintOverlay, then rows drawn by paintRow from
 * topIndex on, and a scroll bar on the right. The rows are filled by init() on the thread the
 * subclass starts.
 */
public abstract class ScrollList extends BaseCanvas implements Runnable {
    public static int fontHeight = Font.getDefaultFont().getHeight();
    public static int visibleRows;
    public int topIndex, selectedIndex, itemCount;
    public int listX, listY = fontHeight, listBottom, rowHeight = 30;
    public int scrollBarThickness = 6, scrollBarX, thumbY, thumbHeight = 20, dragState = -1;
    public boolean painting, pendingRepaint;

    protected ScrollList() {
        listBottom = AppConstants.screenHeight;
        scrollBarX = AppConstants.screenWidth - scrollBarThickness;
        visibleRows = (listBottom - listY) / rowHeight;
    }

    public abstract void init();
    public abstract void refresh();
    public abstract void paintRow(int index, Graphics g);
    public abstract void paintOverlay(Graphics g);

    public void run() {
        init();
        repaint();
    }

    protected void paint(Graphics g) {
        painting = true;
        try {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            paintOverlay(g);
            int rows = Math.max(1, (listBottom - listY) / rowHeight);
            for (int i = topIndex; i < itemCount && i < topIndex + rows; i++) {
                paintRow(i, g);
            }
            if (itemCount > rows) {
                g.setColor(0xDDDDDD);
                g.fillRect(scrollBarX, listY, scrollBarThickness, listBottom - listY);
                thumbHeight = Math.max(10, (listBottom - listY) * rows / itemCount);
                thumbY = listY + (listBottom - listY - thumbHeight) * topIndex / Math.max(1, itemCount - rows);
                g.setColor(0x6688CC);
                g.fillRect(scrollBarX, thumbY, scrollBarThickness, thumbHeight);
            }
        } finally {
            painting = false;
        }
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    public static void updateFontHeight(Font font) {
        fontHeight = font.getHeight();
    }

    /** Style 0 is the header band, style 1 the highlight of the selected row. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int style) {
        int from = style == 0 ? 0x3060C0 : 0xB8D0F8, to = style == 0 ? 0x80A8F0 : 0xE8F0FF;
        for (int i = 0; i < h; i++) {
            int r = ((from >> 16) * (h - i) + (to >> 16) * i) / h;
            int gr = (((from >> 8) & 0xFF) * (h - i) + ((to >> 8) & 0xFF) * i) / h;
            int b = ((from & 0xFF) * (h - i) + (to & 0xFF) * i) / h;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** The visible row at a point, or -1 outside the rows. */
    public int rowAt(int x, int y) {
        if (y < listY || y >= listBottom || x > scrollBarX) return -1;
        int row = (y - listY) / rowHeight;
        return row + topIndex < itemCount ? row : -1;
    }

    /** True when the point lies on the tick box at the start of that visible row. */
    public boolean isRowVisible(int x, int y, int row) {
        return row != -1 && x >= listX && x <= listX + 20;
    }

    /** Moves the selection by n rows, wrapping at the ends. */
    public void scrollByRows(int n) {
        if (itemCount <= 0) return;
        selectedIndex = ((selectedIndex + n) % itemCount + itemCount) % itemCount;
    }

    /** Moves topIndex so that the selected row is visible. */
    public void scrollBy(int n) {
        int rows = Math.max(1, (listBottom - listY) / rowHeight);
        if (selectedIndex < topIndex) topIndex = Math.max(0, selectedIndex);
        if (selectedIndex >= topIndex + rows) topIndex = selectedIndex - rows + 1;
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        dragState = 0;
    }
}
