/*
 * Animates a content component from an edge of the shared bounds to its place, one step per tick,
 * and back out when toggled. The slideIn methods set a direction and a duration, and paintContent
 * draws the owner shifted by the current offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slides its content in from one screen edge over its duration, or back out when toggled, and
 * hides it once it is out.
 */
public final class SlidePanel extends Widget {
    private int directionX;
    private int directionY;
    private int offsetX;
    private int offsetY;

    public final void setContent(UiComponent content) {
        setOwner(content);
    }

    public final void slideInFromTop(int ticks) {
        slideIn(0, -1, ticks);
    }

    public final void slideInFromBottom(int ticks) {
        slideIn(0, 1, ticks);
    }

    public final void slideInFromLeft(int ticks) {
        slideIn(-1, 0, ticks);
    }

    public final void slideInFromEnd(int ticks) {
        slideIn(1, 0, ticks);
    }

    private void slideIn(int dx, int dy, int ticks) {
        directionX = dx;
        directionY = dy;
        setDuration(ticks);
        // Sets the offsets at once so the content starts off its place before the first tick.
        step();
    }

    /** The content's horizontal distance from its place, in pixels. */
    public final int getOffset() {
        return offsetX;
    }

    public final void reset() {
        super.reset();
        step();
    }

    protected final void step() {
        ClipRect bounds = GameNode.getSharedBounds();
        // left is the number of ticks still to go. With duration 20, elapsed 5 and a width of 240,
        // sliding from the left gives left = 15 and offsetX = -1 * 240 * 15 / 20 = -180.
        int left = duration <= 0 ? 0 : duration - Math.min(elapsed, duration);
        // When toggled, the elapsed share is used instead, so the content moves outward.
        if (isToggled()) left = duration - left;
        offsetX = duration <= 0 ? 0 : directionX * bounds.getWidth() * left / duration;
        offsetY = duration <= 0 ? 0 : directionY * bounds.getHeight() * left / duration;
    }

    protected final void complete() {
        step();
        super.complete();
        // Once a toggled slide ends, the content is off screen, so the panel is disabled.
        if (isToggled()) setEnabled(false);
    }

    protected final void paintContent(Graphics g) {
        owner.paintAt(g, offsetX, offsetY);
    }
}
