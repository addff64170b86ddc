/*
 * Keeps ARGB pixel arrays for bar artwork, three frames per bar type (start cap, middle piece, end
 * cap), and composes horizontal bar images from them. loadBarImages must run for a type before the
 * getters or composeFrame touch it, because frames and each frames[type] row are filled only
 * there. composeFrame clears a buffer, tiles the middle piece across it, then stamps the start cap
 * on the left and the end cap on the right, and the public getters turn that buffer into an Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BarImages
{

    // -----------------------------------------------------------------
    // cache
    // -----------------------------------------------------------------

    private static int[][][] frames;

    public static void loadBarImages(int type, short[] resourceIds)
    {
        if (frames == null)
        {
            // Six types of three frames each, so type must be 0 to 5.
            frames = new int[6][3][];
        }

        try
        {
            for (int i = 0; i < 3; i++)
            {
                final short id = resourceIds[i];
                final Image image = GameNode.getSettings().getResource(id).readImage();

                frames[type][i] = PixelImages.readPixels(image);
            }
        }

        catch (final Throwable t)
        {
            // On failure the error is logged; frames read before it stay set and later ones for
            // this type stay null.
            GameNode.logError("setBarImages", t);
        }
    }

    // -----------------------------------------------------------------
    // core
    // -----------------------------------------------------------------

    private static int[] composeFrame(int type, int rightEndX, boolean flip)
    {
        final int[][] data = frames[type];
        final int startW = getBarWidth(type);
        final int endW = PixelImages.getWidth(data[2]);
        final int h = getBarHeight(type);
        int width, height;

        if (flip)
        {
            // the given width already covers both caps
            width = rightEndX;
        }

        else
        {
            // Here rightEndX is the length between the caps, so startW 4, endW 6 and rightEndX 50
            // give a 60-pixel-wide image; with flip it is already the whole width.
            width = rightEndX + startW + endW;
        }

        height = h;

        final int[] compose = PixelImages.createBuffer(width, height);

        // Zeroed so any pixel that no frame covers stays fully transparent.
        for (int i = width * height - 1; i >= 0; i--)
        {
            compose[i] = 0;
        }

        int srcOffset, dstOffset;

        // stamp out frames for the middle
        {
            final int w = PixelImages.getWidth(data[1]);
            final int[] src = data[1];
            final int lb = width - w;

            // The middle frame is stamped at every x from 0 to width - w - 1, one pixel apart;
            // later stamps overwrite earlier ones, so most columns end up holding the frame's
            // first column. If w is wider than the buffer nothing is stamped.
            for (int i = 0; i < lb; i++)
            {
                dstOffset = i;
                srcOffset = 0;

                for (int j = 0; j < h; j++)
                {
                    System.arraycopy(src, srcOffset, compose, dstOffset, w);

                    srcOffset += w;
                    dstOffset += width;
                }
            }
        }

        // stamp out start cap
        {
            srcOffset = dstOffset = 0;

            final int[] src = data[0];

            int i = h;

            while (i-- > 0)
            {
                System.arraycopy(src, srcOffset, compose, dstOffset, startW);

                srcOffset += startW;
                dstOffset += width;
            }
        }

        // stamp out end cap
        {
            srcOffset = 0;
            dstOffset = width - endW;

            final int[] src = data[2];

            int i = h;

            while (i-- > 0)
            {
                System.arraycopy(src, srcOffset, compose, dstOffset, endW);

                srcOffset += endW;
                dstOffset += width;
            }
        }

        return compose;
    }

    public static Image getBarImage(int type, int rightEndX)
    {
        final int[] target = composeFrame(type, rightEndX, false);

        return PixelImages.argbToImage(target);
    }

    public static Image getBarImageFlipped(int type, int rightEndX, boolean flipped)
    {
        final int[] target = composeFrame(type, rightEndX, true);

        return PixelImages.argbToImage(target);
    }

    // -----------------------------------------------------------------
    // get bar dim
    // -----------------------------------------------------------------

    public static int getBarWidth(int type)
    {
        final int[][] data = frames[type];

        return PixelImages.getWidth(data[0]);
    }

    public static int getBarHeight(int type)
    {
        final int[][] data = frames[type];

        return PixelImages.getHeight(data[0]);
    }
}
