package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolls the owner's X or Y offset between two values, reversing at each end.
 */
public final class Marquee extends Widget {

    private int frameDelay = 0;
    private int startValue;
    private int endValue;
    private int minValue;
    private int maxValue;

    private int endPause;
    private int startPause = 0;
    private int pauseTicks;
    private int direction;

    private int position;
    private int step;

    private boolean returnPending;
    private boolean stopRequested;
    private boolean paused;

    // Scroll horizontally
    private boolean horizontal;

    private boolean notified;

    // Paint the owner only inside its place at rest
    private boolean clipped;
    private final ClipRect savedClip = new ClipRect();
    // Run on from the other end instead of turning back
    private boolean wrap;

    private WidgetCallback callback2;
    private int callbackCode;

    public Marquee() {
        endPause = 0;
        pauseTicks = 0;
        direction = 0;
        maxValue = 0;
        minValue = 0;
        position = 0;
        step = 1;
        returnPending = false;
        stopRequested = false;
        paused = false;
        horizontal = true;
        notified = false;
    }

    public final void requestStop() {
        stopRequested = true;
    }

    // Always switches to vertical scrolling, whatever the argument.
    public final void setVertical(boolean vert) {
        horizontal = false;
    }

    public final void requestReturn() {
        returnPending = true;
    }

    /**
     * A clipped marquee paints its owner only inside the place the owner has with no scroll
     * offset, so the owner slides in and out of its panel.
     */
    public final void setClipped(boolean c) {
        clipped = c;
    }

    /**
     * A wrapping marquee that runs on past an end starts again from the other end instead of
     * turning back. A requested return still ends it at the end it reached.
     */
    public final void setWrap(boolean w) {
        wrap = w;
    }

    /**
     * 1 runs the range from its start value to its end value, -1 from its end value back to its
     * start value.
     */
    public final void setDirection(int dir) {
        direction = (startValue > endValue ? -dir : dir);
        position = (dir < 0 ? endValue : startValue);
        updateView();
    }

    /**
     * False stops the marquee at the next end, as requestStop does; true lets it run on.
     */
    public final void setRepeat(boolean repeat) {
        stopRequested = !repeat;
    }

    public final void setEnabled(boolean e) {
        super.setEnabled(e);
        updateView();
    }

    public final int getFrameDelay() {
        return frameDelay;
    }

    public final void setDuration(int d) {
    }

    /**
     * Resets elapsed so the new delay counts from now. A delay of 0 stops stepping.
     */
    public final void setFrameDelay(int val) {
        frameDelay = val;
        elapsed = 0;
    }

    /**
     * setRange(10, 0) gives direction -1, position 10, min 0 and max 10.
     */
    public final void setRange(int start, int end) {
        startValue = start;
        endValue = end;

        direction = (start > end ? -1 : 1);
        position = start;

        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        minValue = start;
        maxValue = end;

        updateView();
    }

    public final void setStep(int value) {
        step = value;
    }

    /**
     * Swapping the range makes it run back from the old end.
     */
    public final void toggle() {
        super.toggle();
        setRange(endValue, startValue);
    }

    public final int getRangeLength() {
        return maxValue - minValue;
    }

    public final void setOwner(UiComponent _content) {
        super.setOwner(_content);
        updateView();
    }

    public final void setCallback2(WidgetCallback _cb, int i) {
        callback2 = _cb;
        // The code is always 4; the second argument is unused.
        callbackCode = 4;
    }

    public final void setEndPause(int value) {
        endPause = value;
    }

    public final void setStartPause(int i) {
        startPause = i;
    }

    /**
     * Pauses come first. The callback fires on the first unpaused tick and is rearmed only on
     * reaching minValue.
     */
    public final void tick() {
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }
        if (!notified) {
            if (callback2 != null && callbackCode != 0) {
                callback2.onCallback(callbackCode);
            }
            notified = true;
        }
        super.tick();
    }

    /**
     * It finishes only through complete() in step.
     */
    protected final boolean shouldFinish() {
        return false;
    }

    public final void paintContent(Graphics g) {
        if (!clipped) {
            super.paintContent(g);
            return;
        }
        // The owner's rectangle less the scroll offset is its place at rest.
        ClipRect rest = owner.getRect();
        savedClip.setFromClip(g);
        g.clipRect(rest.getX() - (horizontal ? position : 0), rest.getY() - (horizontal ? 0 : position),
                rest.getWidth(), rest.getHeight());
        super.paintContent(g);
        savedClip.applyClip(g);
    }

    protected final void step() {
        if (owner == null) {
            return;
        }
        if (minValue == maxValue) {
            return;
        }
        if (frameDelay == 0) {
            return;
        }
        if (elapsed < frameDelay) {
            return;
        }
        elapsed = 0;

        // Scroll
        position += direction * step;

        // Did we scroll out of a range point?
        boolean flag = false;
        int i = 0;
        if (direction < 0) {
            if (position < minValue) {
                position = minValue;
                i = startPause;
                flag = true;
                notified = false;
            }
        } else {
            if (position > maxValue) {
                position = maxValue;
                i = endPause;
                flag = true;
            }
        }

        if (flag) {
            // Reverse, then either finish, stop or pause at the bound.
            direction = -direction;
            if (!returnPending) {
                if (!stopRequested) {
                    pauseTicks = i;
                    if (wrap) {
                        // On the same way, from the other end.
                        direction = -direction;
                        position = (direction < 0 ? maxValue : minValue);
                    }
                } else {
                    stopRequested = false;
                    updateView();
                    setEnabled(false);
                }
            } else {
                complete();
            }
        }
        updateView();
    }

    private void updateView() {
        if (owner == null) {
            return;
        }
        // A disabled marquee leaves the owner's offset alone.
        if (!this.enabled) {
            return;
        }
        if (horizontal) {
            owner.setOffsetX(position);
        } else {
            owner.setOffsetY(position);
        }
    }
}
