package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Bar image whose drawn size eases toward a target on a 0..100 scale, one step per tick. Only 100
 * counts as full.
 */
final class SmoothBar {

    private int[] pixels;
    private int current;
    private int shown;
    private int target;

    // How much the current value moves toward the target every frame.
    private int stepUp = 0;
    // How much the flash alpha drops every frame.
    private int stepDown = 0;

    private UiComponent listener;

    private int flashAlpha;

    // Whether the bar flashes when a new target is set.
    private boolean animated;

    public SmoothBar(ImageItem imageitem, short imageId) {
        // Steps are per frame. If percentOf(20) returns 5, the bar moves 10 per tick and the
        // flash drops 51 per tick.
        stepUp = 50 / Screen.midlet.percentOf(20);
        animated = true;
        flashAlpha = 0;
        stepDown = 255 / Screen.midlet.percentOf(20);
        Image image = Screen.midlet.getResources().getResource(imageId).readImage();
        this.imageitem = imageitem;
        pixels = PixelImages.readPixels(image);
        target = 50;
        current = 50;
        shown = 50;
        imageitem.setRgbData(PixelImages.scaleBuffer(pixels, shown));
    }

    public final void setImage(Image aimage) {
        pixels = PixelImages.readPixels(aimage);
        redraw();
    }

    public final void setListener(UiComponent i) {
        listener = i;
        notifyListener();
    }

    public final void setTarget(int value) {
        // The bar restarts from full, so the next tick shows 100 and then shrinks toward value.
        current = 100;
        if (animated) {
            flashAlpha = 255;
        }
        target = value;
    }

    public final void reset() {
        target = 0;
        shown = 0;
        current = 0;
        // Hides at once, with no easing.
        imageitem.hide();
        notifyListener();
    }

    public final void updateTarget(int value) {
        if (target == value) {
            return;
        }
        target = value;
        if (target != 0) {
            if (animated) {
                flashAlpha = 255;
            }
        } else if (shown == target) {
            redraw();
        }
    }

    /**
     * Redraw uses the value reached on the previous tick, so the picture lags one step. The flash
     * fades only after drawing, so its first frame is at 255.
     */
    public final void tick() {
        boolean flag = false;
        if (flashAlpha > 0) {
            flag = true;
        }
        if (current != shown) {
            shown = current;
            flag = true;
        }
        if (flag) {
            redraw();
        }
        if (flashAlpha > 0) {
            flashAlpha -= stepDown;
        }
        // Clamped so it stops exactly on target: current 50, target 0, step 10 gives 40, 30 and so
        // on down to 0.
        if (current != target) {
            if (current < target) {
                current += stepUp;
                if (current > target) {
                    current = target;
                }
            } else {
                current -= stepUp;
                if (current < target) {
                    current = target;
                }
            }
        }
    }

    private void redraw() {
        int ai[];
        // 1 or less is drawn as empty.
        if (shown <= 1) {
            imageitem.hide();
        } else {
            imageitem.show();
            if (animated && flashAlpha > 0) {
                ai = PixelImages.scaleBuffer(pixels, shown);
                PixelImages.brighten(ai, flashAlpha);
                imageitem.setRgbData(ai);
            } else {
                imageitem.setRgbData(PixelImages.scaleBuffer(pixels, shown));
            }
        }
        notifyListener();
    }

    // Tells the listener whether the bar is full.
    private void notifyListener() {
        if (listener != null) {
            listener.setVisible(shown == 100);
        }
    }

    private final ImageItem imageitem;

    /**
     * Starts empty with no flash, on the pixels the item holds (ImageItem.apply); setImage
     * replaces them.
     */
    public SmoothBar(ImageItem imageitem1) {
        stepUp = 100 / Screen.midlet.percentOf(20);
        animated = false;
        imageitem = imageitem1;
        pixels = imageitem1.getRgbData();
        target = current = shown = 0;
    }
}
