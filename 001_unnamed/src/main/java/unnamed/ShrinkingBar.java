/*
 * Drives an ImageItem whose pixels are rebuilt on each step, with the fill value moving linearly
 * from 100 to 0 over the duration. The item is hidden once the value reaches 0.
 */
package unnamed;

final class ShrinkingBar extends Widget {
    private int width;
    private int height;
    private int startValue;
    private int endValue;
    private int value;

    public ShrinkingBar(LoaderScreen screen) {
        GameNode bounds = GameNode.getSharedBounds();
        this.width = bounds.getWidth();
        this.height = bounds.getHeight();
        this.value = 0;
        this.startValue = 100;
        this.endValue = 0;

        ImageItem barImage = new ImageItem();
        this.setOwner(barImage);
        barImage.setRgbData(PixelImages.createFilled(this.width, this.height, 0, 100));
        // The duration is at least 4, and the step below draws the first frame.
        this.setDuration(Math.max(Screen.midlet.percentOf(20), 4));
        this.step();
    }

    protected final void step() {
        if (this.owner == null || this.duration == 0) {
            return;
        }

        int progress = this.elapsed;

        // Integer interpolation: elapsed 5 of duration 10 gives 100 - 500/10 = 50. setRgbDataRaw
        // avoids a resize because the width and height never change.
        int currentValue = this.startValue + ((this.endValue - this.startValue) * progress) / this.duration;
        ((ImageItem) this.owner).setRgbDataRaw(PixelImages.createFilled(this.width, this.height, 0, currentValue));
        if (currentValue == 0) {
            this.owner.hide();
        } else {
            this.owner.show();
        }
    }
}
