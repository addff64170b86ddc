/*
 * Plays a two-phase wipe on an image item by rewriting a copy of its pixels. setOwner reads the
 * image into sourcePixels, gives the item a cleared targetPixels array and starts ENTER, where
 * each step copies the columns left of a moving edge and fades the 24 columns to its right. When
 * elapsed reaches duration the state turns to EXIT, which clears columns left of a new moving edge
 * and ramps alpha up over the 32 after it, wiping the image away left to right. delay, elapsed,
 * duration, finished and owner come from the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WipeEffect2 extends Widget
{

    private int[] sourcePixels;

    private int[] targetPixels;

    private int width;

    private int height;

    private int state;

    private int lastOffset;

    private static final int ENTER = 0;

    private static final int EXIT = 2;

    private static final int MASK_BASE = 32;

    public WipeEffect2(LoaderScreen screen)
    {
        duration = 0; // step() does nothing while the duration is zero
    }

    private void setState(int state)
    {
        this.state = state;
        elapsed = 0;

        switch (state)
        {
            case ENTER:
            {
                lastOffset = 0;
                // Each phase lasts at least 4 ticks.
                duration = Math.max(Screen.midlet.percentOf(20), 4);
                step();
                break;
            }

            case EXIT:
            {
                lastOffset = 0;
                // Starting at -1 makes the first EXIT step compute a negative offset, taking the
                // fade-in branch before the edge moves.
                elapsed = -1;
                duration = Math.max(Screen.midlet.percentOf(20), 4);
                step();
            }
        }
    }

    public final void setOwner(UiComponent owner)
    {
        // The owner must be an ImageItem with an image.
        final ImageItem item = (ImageItem) owner;

        super.setOwner(item);

        final Image image = item.getImage();

        width = image.getWidth();
        height = image.getHeight();
        sourcePixels = PixelImages.readPixels(image);
        targetPixels = PixelImages.copyBuffer(sourcePixels);

        // Cleared to zero alpha so the item starts invisible; step writes into this array from now
        // on.
        for (int i = width * height - 1; i >= 0; i--)
        {
            targetPixels[i] = 0;
        }

        ((ImageItem) owner).setRgbData(targetPixels);

        setState(ENTER);
    }

    public final void tick()
    {
        if (finished)
        {
            return;
        }

        // While delay counts down, elapsed does not advance.
        if (delay > 0)
        {
            delay--;

            return;
        }

        elapsed++;

        step();

        // Once elapsed reaches duration ENTER hands over to EXIT, and the end of EXIT completes
        // the effect and hides the owner.
        if (elapsed >= duration)
        {
            switch (state)
            {
                case ENTER:
                {
                    // fully painted
                    setState(EXIT);
                    return;
                }

                case EXIT:
                {
                    complete();
                    owner.hide();
                }
            }
        }
    }

    protected final void step()
    {
        // Guards calls made before setOwner, while duration is still 0.
        if (duration == 0)
        {
            return;
        }

        switch (state)
        {
            case ENTER:
            case EXIT:
            {
                break;
            }

            default:
            {
                return;
            }
        }

        final int w = width;
        // The edge column grows linearly: width 120, duration 20 and elapsed 5 give offset 30, and
        // it reaches width when elapsed equals duration.
        final int offset = (w * elapsed) / duration;

        if (state == ENTER)
        {
            // copy the pixels revealed since the last step
            {
                // Starts at column lastOffset of row 0 and steps one row at a time; with
                // lastOffset 30 and offset 36 it copies columns 30 to 36.
                int srcOffset = lastOffset;
                // Covers the columns from lastOffset to offset inclusive, clipped at the last
                // column, so each step copies only the newly crossed columns.
                final int len = Math.min(offset + 1, w) - lastOffset;

                if (len > 0)
                {
                    for (int i = 0; i < height; i++)
                    {
                        System.arraycopy(sourcePixels, srcOffset, targetPixels,
                            srcOffset, len);

                        srcOffset += width;
                    }
                }
            }

            // paint new faded edge
            {
                // Columns offset to offset + 23 get alpha scaled by (24 - j) / 24, full at the
                // edge and 1/24 at the far end; the next copy overwrites them with source pixels.
                final int fadeLen = 24;
                int pixel = offset;

                // Zero or less once the edge reaches the right side, which skips the fade.
                final int fadeOver = Math.min(width - offset, fadeLen);

                if (fadeOver > 0)
                {
                    for (int i = 0; i < height; i++)
                    {
                        for (int j = 0; j < fadeOver; j++)
                        {
                            final int argb = sourcePixels[pixel];

                            int alpha = (argb >>> 24) & 0xFF;

                            if (alpha > 0)
                            {
                                alpha = alpha * (fadeLen - j) / fadeLen;

                                // preserve rgb

                                final int shadedPixel = ((alpha << 24)
                                    & 0xFF000000)
                                    | (argb & 0x00FFFFFF);

                                targetPixels[pixel] = shadedPixel;
                            }

                            pixel++;
                        }

                        // Moves to column offset of the next row.
                        pixel += w - fadeOver;
                    }
                }
            }
        }

        else
        {
            final int maskLength = MASK_BASE;

            // -----------------------------------------------------------------
            // fade into  edge
            // -----------------------------------------------------------------
            if (offset < 0)
            {
                // fade in the left edge
                final int maskOver = -offset;

                // Once the negative offset is 32 or more columns, nothing is drawn.
                if (maskOver < maskLength)
                {
                    int srcOffset = 0;
                    int dstOffset = 0;
                    // With width 100 and duration 20 the first offset is -5, so columns 0 to 26
                    // get alpha scaled from 5/32 up to 31/32.
                    final int maskEnd = Math.min(maskLength, maskOver + w);

                    for (int i = 0; i < height; i++)
                    {
                        for (int j = maskOver; j < maskEnd; j++)
                        {
                            final int argb = sourcePixels[srcOffset];

                            int alpha = (argb >>> 24) & 0xFF;

                            if (alpha > 0)
                            {
                                alpha = alpha * j / maskLength;

                                final int shadedPixel = ((alpha << 24) & 0xFF000000)
                                    | (argb & 0x00FFFFFF);

                                targetPixels[srcOffset] = shadedPixel;
                            }

                            srcOffset++;
                        }

                        // Skips the rest of the row so srcOffset lands on the next row's first
                        // column.
                        srcOffset += w - maskEnd + maskOver;
                    }
                }
            }
            else
            {
                // clear the pixels left of the edge
                {
                    int dstOffset;
                    int len;

                    // The first non-negative step clears from column 0; later steps clear only
                    // from the previous edge, so lastOffset 30 and offset 36 clear columns 30 to
                    // 36.
                    if (lastOffset <= 0)
                    {
                        dstOffset = 0;
                        len = offset + 1;
                    }
                    else
                    {
                        dstOffset = lastOffset;
                        len = offset - lastOffset + 1;
                    }
                    // Keeps the cleared run inside the row when the edge reaches the right side.
                    len = Math.min(len, w - dstOffset);

                    for (int i = 0; i < height; i++)
                    {
                        for (int j = 0; j < len; j++)
                        {
                            targetPixels[dstOffset++] = 0;
                        }

                        dstOffset += w - len;
                    }
                }

                // paint new edge
                {
                    int pixel = offset;
                    // Column offset gets zero alpha and column offset + 31 gets 31/32; columns
                    // beyond the ramp keep what ENTER left there.
                    int fadeOver = Math.min(width - offset, maskLength);

                    if (fadeOver > 0)
                    {
                        for (int i = 0; i < height; i++)
                        {
                            for (int j = 0; j < fadeOver; j++)
                            {
                                final int argb = sourcePixels[pixel];
                                int alpha = (argb >>> 24) & 0xFF;

                                if (alpha > 0)
                                {
                                    alpha = alpha * j / maskLength;

                                    final int shadedPixel = ((alpha << 24) & 0xFF000000)
                                        | (argb & 0x00FFFFFF);

                                    targetPixels[pixel] = shadedPixel;
                                }

                                pixel++;
                            }

                            pixel += w - fadeOver;
                        }
                    }
                }
            }
        }

        // Remembered so the next step only touches newly crossed columns.
        lastOffset = offset;
    }

    protected final void complete()
    {
        super.complete();

        sourcePixels = null;
        targetPixels = null;
    }

    protected final void paintContent(Graphics g)
    {
        // Nothing is drawn while the start is delayed.
        if (delay > 0)
        {
            return;
        }

        owner.paint(g);
    }
}
