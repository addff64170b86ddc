/*
 * Shows either an LCDUI Image or an ARGB pixel array, never both, because each setter clears the
 * other form. Setters that go through updateSize store the content's natural size in priority and
 * extraFlags, and set the item's width and height to that size raised to the minimums. paint reads
 * priority and extraFlags back to draw the pixel array. An optional frame clips drawing in
 * paintAt, and an optional overlay item is drawn centred on top.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends UiComponent {
    private Image image = null;
    private int[] rgbData = null;
    private int minWidth;
    private int minHeight;
    private ImageItem overlay = null;
    private ClipRect frame = null;
    private ClipRect activeFrame = null;

    public ImageItem() {
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * The pixel array and overlay are copied deeply and the frame is copied into a new ClipRect,
     * while the Image is shared. activeFrame only holds a clip saved during painting, so a fresh
     * empty one is enough.
     */
    public final void copyFrom(GameNode other) {
        ImageItem that = (ImageItem) other;
        super.copyFrom(that);
        if (that.rgbData == null) {
            this.rgbData = null;
        } else {
            this.rgbData = new int[that.rgbData.length];
            System.arraycopy(that.rgbData, 0, this.rgbData, 0, that.rgbData.length);
        }
        this.image = that.image;
        this.minWidth = that.minWidth;
        this.minHeight = that.minHeight;
        if (that.overlay == null) {
            this.overlay = null;
        } else {
            this.overlay = new ImageItem();
            this.overlay.copyFrom(that.overlay);
        }
        if (that.frame == null) {
            this.frame = null;
            this.activeFrame = null;
            return;
        }

        this.frame = new ClipRect();
        this.frame.copyFrom(that.frame);
        this.activeFrame = new ClipRect();
    }

    /**
     * Id 0 clears both content forms without resizing. Any other id is read from settings and
     * passed to setImage. If reading fails, false is returned and the previous content and size
     * stay.
     */
    public final boolean setImageId(short imageId) {
        if (imageId == 0) {
            this.image = null;
            this.rgbData = null;
            return true;
        }
        try {
            this.setImage(settings.getResource(imageId).readImage());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Works like setImageId but assigns the image field directly, so the size is not recomputed.
     * It also catches Errors, not just Exceptions.
     */
    public final boolean loadImageId(short imageId) {
        boolean success = true;
        if (imageId == 0) {
            this.image = null;
            this.rgbData = null;
        } else {
            try {
                this.image = settings.getResource(imageId).readImage();
                this.rgbData = null;
            } catch (Throwable error) {
                success = false;
            }
        }
        return success;
    }

    public final void setImage(Image image) {
        this.image = image;
        this.rgbData = null;
        this.updateSize();
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * Swaps the image for its ARGB pixels, which a SmoothBar built on this item then scales.
     */
    public final void apply() {
        this.setRgbData(PixelImages.readPixels(this.image));
    }

    public final int[] getRgbData() {
        return this.rgbData;
    }

    public final void setRgbData(int[] rgbData) {
        this.rgbData = rgbData;
        this.image = null;
        this.updateSize();
    }

    /**
     * Skips updateSize, so it suits swapping in pixels of the same dimensions. priority and
     * extraFlags keep the old size, which paint uses as the row length.
     */
    public final void setRgbDataRaw(int[] rgbData) {
        this.rgbData = rgbData;
        this.image = null;
    }

    public final void setFrame(ClipRect frame) {
        this.frame = frame;
        this.activeFrame = frame == null ? null : new ClipRect();
    }

    public final void setStyleLevel(int style) {
        super.setStyleLevel(style);
        this.updateSize();
    }

    /**
     * Example: a 30×20 image with minWidth 40 stores 30 and 20 as the content size but sets the
     * item to 40×20.
     */
    private void updateSize() {
        int contentWidth = 0;
        int contentHeight = 0;
        if (this.image != null || this.rgbData != null) {
            if (this.rgbData != null) {
                contentWidth = PixelImages.getWidth(this.rgbData);
                contentHeight = PixelImages.getHeight(this.rgbData);
            } else {
                contentWidth = this.image.getWidth();
                contentHeight = this.image.getHeight();
            }
        }
        this.priority = contentWidth;
        this.extraFlags = contentHeight;

        if (contentWidth < this.minWidth) {
            contentWidth = this.minWidth;
        }
        if (contentHeight < this.minHeight) {
            contentHeight = this.minHeight;
        }
        this.setWidth(contentWidth);
        this.setHeight(contentHeight);
    }

    /**
     * With a frame set, the current clip is saved into activeFrame, the frame's clip is applied
     * while painting, and the saved clip is put back, so the frame's clipping does not carry into
     * later drawing.
     */
    public final void paintAt(Graphics g, int originX, int originY) {
        if (!this.visible) {
            return;
        }
        if (this.frame != null) {
            this.activeFrame.setFromClip(g);
            this.frame.applyClip(g);
            this.paint(g, originX + this.getX(), originY + this.getY());
            this.activeFrame.applyClip(g);
            return;
        }
        this.paint(g, originX + this.getX(), originY + this.getY());
    }

    public final void paint(Graphics g, int originX, int originY) {
        int flags = this.layout(this.styleFlags, originX, originY);
        this.paintBox(g, originX, originY);
        // drawRGB takes no anchor, so the layout position is shifted by the content size according
        // to flags first. priority serves as both the scan length and the width.
        if (this.rgbData != null) {
            this.layoutX = TextUtil.alignX(this.layoutX, flags, 0, -this.priority);
            this.layoutY = TextUtil.alignY(this.layoutY, flags, 0, -this.extraFlags);
            g.drawRGB(this.rgbData, 0, this.priority, this.layoutX, this.layoutY, this.priority, this.extraFlags, true);
        } else if (this.image != null) {
            g.drawImage(this.image, this.layoutX, this.layoutY, flags);
        }
        if (this.overlay != null && this.overlay.isVisible()) {
            // Centres the overlay in this item's box. For example, width 40 and overlay width 10
            // place it 15 pixels right of originX.
            int overlayX = originX + (this.getWidth() - this.overlay.getWidth()) / 2;
            int overlayY = originY + (this.getHeight() - this.overlay.getHeight()) / 2;
            this.overlay.paint(g, overlayX, overlayY);
        }
    }
}
