/*
 * Text item that, when its text is wider than the allowed space, clips the text to that width and
 * slides it left one pixel per paintAt call, pausing at both ends. relayout decides from maxWidth
 * or widthPercent2 whether scrolling is needed. paintAt advances a three-state animation, and
 * paint sets the clip and draws the text shifted by scrollOffset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingItem extends TextItem {
    private boolean scrolling = false;
    private boolean animate = true;
    private int maxWidth;
    private int widthPercent2 = 0;
    private int scrollOffset;
    private int scrollRange;
    private int clipWidth;
    private int scrollState;
    private int pauseTicks;
    private ClipRect scrollClip;

    /**
     * Gives every ScrollingItem in items the same maxWidth, drops any percentage width and relays
     * it out. Other components are skipped.
     */
    public static void resetScrolling(UiComponent[] items, int maxWidth) {
        for (UiComponent item : items) {
            UiComponent component;
            if ((component = item) instanceof ScrollingItem) {
                ScrollingItem scrollingItem = (ScrollingItem) component;
                ScrollingItem that = scrollingItem;
                int width = maxWidth;
                ScrollingItem self = scrollingItem;
                scrollingItem.widthPercent2 = 0;
                self.maxWidth = width;
                that.relayout();
            }
        }
    }

    public ScrollingItem() {
        this.maxWidth = 0;
        this.resetScroll();
    }

    public final String toString() {
        return super.toString();
    }

    public final void onChanged() {
        super.onChanged();
        this.relayout();
    }

    public final void copyFrom(GameNode other) {
        ScrollingItem that = (ScrollingItem) other;
        super.copyFrom(that);
        this.scrolling = that.scrolling;
        this.animate = that.animate;
        this.scrollClip = this.scrolling ? new ClipRect() : null;
        this.maxWidth = that.maxWidth;
        this.widthPercent2 = that.widthPercent2;
        this.scrollOffset = that.scrollOffset;
        this.scrollRange = that.scrollRange;
        this.clipWidth = that.clipWidth;
        this.scrollState = that.scrollState;
        this.pauseTicks = that.pauseTicks;
    }

    public final void resetScroll() {
        this.scrollState = 0;
        this.pauseTicks = scale;
        this.scrollOffset = 0;
    }

    public final void setAnimate(boolean animate) {
        this.animate = animate;
        this.relayout();
    }

    protected final void setXAnchor(int x, int align) {
        super.setXAnchor(x, align);
        this.relayout();
    }

    /**
     * priority holds the text width from TextItem.relayout, and the available width is taken from
     * it to get scrollRange. Example: text 150 wide, maxWidth 120, x 10 and getPadTop() 5 give a
     * clip of 100 and a range of 50. The offset is reset only when scrolling starts, so a relayout
     * during scrolling keeps the position.
     */
    protected final void relayout() {
        super.relayout();

        boolean wasScrolling = this.scrolling;
        if (this.priority > 0 && (this.maxWidth > 0 || this.widthPercent2 > 0)) {
            int availableWidth;

            if (this.maxWidth > 0) {
                availableWidth = this.maxWidth - super.getX();
            } else {
                availableWidth = (this.getParent().getWidth() * this.widthPercent2) / 100;
            }

            if (this.style != null) {
                availableWidth -= this.style.getPadTop() << 1;
            }
            this.clipWidth = availableWidth;
            this.scrollRange = this.priority - this.clipWidth;
            this.scrolling = this.scrollRange > 0;
            this.scrollClip = this.scrolling ? new ClipRect() : null;

            if (this.scrolling && !wasScrolling) {
                this.resetScroll();
            }
        } else {
            this.scrolling = false;
            this.scrollClip = null;
            this.resetScroll();
        }
    }

    /**
     * While scrolling, the reported x moves right by scrollRange + 1 when style flag 8 is set, or
     * by half of scrollRange for flag 1. For example, a range of 50 adds 51 or 25.
     */
    public final int getX() {
        int x = super.getX();

        if (this.scrolling) {
            if (this.hasStyleFlag(8)) {

                x += this.scrollRange + 1;
            } else if (this.hasStyleFlag(1)) {

                x += this.scrollRange / 2;
            }
        }

        return x;
    }

    /**
     * Scrolling text is always laid out from the left: the mask keeps only the vertical Graphics
     * anchors (VCENTER, TOP, BOTTOM) and sets LEFT.
     */
    public final int layout(int flags, int x, int y) {
        if (this.scrolling) {
            flags = flags & 50 | 4;
        }
        return super.layout(flags, x, y);
    }

    /**
     * State 0 waits scale calls. State 1 moves the text one pixel per call until it has moved
     * scrollRange pixels. State 2 waits scale calls again, then resetScroll returns to state 0 at
     * offset 0. The speed therefore follows the repaint rate.
     */
    public final void paintAt(Graphics g, int originX, int originY) {
        if (this.scrolling && this.animate) {
            switch (this.scrollState) {
                case 0:

                    if (--this.pauseTicks <= 0) {
                        this.scrollState = 1;
                    }
                    break;
                case 1:

                    if (++this.scrollOffset >= this.scrollRange) {
                        this.scrollState = 2;
                        this.pauseTicks = scale;
                    }
                    break;
                case 2:

                    if (--this.pauseTicks <= 0) {
                        this.resetScroll();
                    }
                    break;
            }
        }
        super.paintAt(g, originX, originY);
    }

    public final void paint(Graphics g, int originX, int originY) {
        if (this.scrolling) {
            // Computes layoutX for the clip before TextItem.paint lays out again from the shifted
            // origin. The clip keeps the existing vertical bounds and is restored afterwards.
            this.layout(this.anchor, originX, originY);

            this.scrollClip.setFromClip(g);
            g.setClip(this.layoutX, this.scrollClip.getY(), this.clipWidth, this.scrollClip.getHeight());
            super.paint(g, originX - this.scrollOffset, originY);
            this.scrollClip.applyClip(g);
        } else {
            super.paint(g, originX, originY);
        }
    }
}
