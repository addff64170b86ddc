package unnamed;

/**
 * Slides its item into place along one axis over its duration, after its delay; the item can
 * stay hidden until the slide starts. A decoration: keys are not held back while it runs.
 */
public final class Slider extends Widget {
    private boolean vertical;
    private boolean visible = true;

    public Slider() {
        setReady(false);
    }

    public final void setItem(ImageItem item) {
        setOwner(item);
        item.setVisible(visible);
    }

    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (owner != null) owner.setVisible(visible);
    }

    protected final void onStart() {
        owner.setVisible(true);
    }

    protected final void step() {
        int distance = vertical ? -owner.getHeight() : owner.getWidth();
        int offset = duration <= 0 ? 0 : distance * (duration - Math.min(elapsed, duration)) / duration;
        if (vertical) owner.setOffsetY(offset);
        else owner.setOffsetX(offset);
    }

    protected final void complete() {
        step();
        super.complete();
    }
}
