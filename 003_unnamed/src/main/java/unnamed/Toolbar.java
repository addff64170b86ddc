/*
 * Draws a row of equal-width tabs inside a form and keeps the selected index; a tap or a left or
 * right key changes it, repaints and notifies the form's item state listener.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/** The compose form's tab row: 0 the mail, 1 the attachments, 2 copies; a change notifies the form. */
public final class Toolbar extends CustomItem {
    public int selected;
    /**
     * height includes 4 pixels of padding; tabs must be 1 to 3, since paint divides by it and has
     * three labels.
     */
    private final int height, tabs;

    public Toolbar(int height, ComposeForm form, int tabs) {
        super(null);
        this.height = height + 4;
        this.tabs = tabs;
    }

    protected int getMinContentWidth() { return AppConstants.screenWidth - 10; }
    protected int getMinContentHeight() { return height; }
    protected int getPrefContentWidth(int h) { return getMinContentWidth(); }
    protected int getPrefContentHeight(int w) { return height; }

    protected void paint(Graphics g, int w, int h) {
        String[] names = {AppConstants.TITLE_COMPOSE, AppConstants.labelAttachments, AppConstants.LABEL_CC};
        int tw = w / tabs;
        for (int i = 0; i < tabs; i++) {
            g.setColor(i == selected ? 0x6688CC : 0xDDDDDD);
            g.fillRect(i * tw, 0, tw - 2, h);
            g.setColor(0);
            g.drawString(names[i], i * tw + 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void pointerPressed(int x, int y) {
        // Maps x by the minimum content width, not the painted width: 230 wide with 3 tabs, x 160
        // gives tab 2.
        select(x * tabs / Math.max(1, getMinContentWidth()));
    }

    protected boolean traverse(int dir, int vw, int vh, int[] rect) {
        if (dir == javax.microedition.lcdui.Canvas.LEFT || dir == javax.microedition.lcdui.Canvas.RIGHT) {
            // Left adds tabs-1 to wrap, so tab 0 of 3 goes to 2; returning true keeps focus here,
            // other directions return false.
            select((selected + (dir == javax.microedition.lcdui.Canvas.LEFT ? tabs - 1 : 1)) % tabs);
            return true;
        }
        return false;
    }

    private void select(int tab) {
        if (tab < 0 || tab >= tabs || tab == selected) return;
        selected = tab;
        repaint();
        notifyStateChanged();
    }
}
