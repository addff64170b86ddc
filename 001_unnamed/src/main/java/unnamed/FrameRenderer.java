/*
 * Assembles a framed panel as an ARGB pixel array from nine images: a middle tile, four corners, a
 * left and a right side strip, and a top and a bottom edge. loadImages must run first; it reads
 * those images into the shared static buffers and takes the border width, side-strip height and
 * edge-tile width from them. buildFrame then tiles the middle, paints the edges, sides and corners
 * over it, and finally raises the alpha of every pixel that is not fully transparent.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FrameRenderer {

    private static int borderWidth;
    private static int sideTileHeight;
    private static int gridSize;
    private static int[][] buffers;

    /**
     * Index i of ids names the image that ends up in buffers[i]: 0 middle, 1 and 2 top corners, 3
     * and 4 bottom corners, 5 and 6 sides, 7 top edge, 8 bottom edge. Any failure is logged and
     * clears imageIds.
     */
    public static void loadImages(short ids[]) {
        imageIds = ids;
        ResourceFile resourcesbox = GameNode.getSettings();
        try {
            Image image = resourcesbox.getResource(imageIds[1]).readImage();
            borderWidth = image.getWidth();
            image = resourcesbox.getResource(imageIds[5]).readImage();
            sideTileHeight = image.getHeight();
            Image image1 = resourcesbox.getResource(imageIds[7]).readImage();
            gridSize = image1.getWidth();
            buffers = new int[9][];
            for (int i = 0; i < 9; i++) {
                image = resourcesbox.getResource(imageIds[i]).readImage();
                buffers[i] = PixelImages.readPixels(image);
            }

        } catch (Throwable throwable) {
            GameNode.logError("setImageIdList", throwable);
            imageIds = null;
        }
    }

    public static int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Returns width*height pixels, row by row. A size below two border widths is raised to that,
     * so with borderWidth 8 a request of 10x40 yields 16x40. With flag false no bottom edge or
     * bottom corners are drawn, and the middle and sides run down to the last row.
     */
    public static int[] buildFrame(int width, int height, boolean flag) {
        int minSize = borderWidth + borderWidth;
        if (width < minSize) {
            width = minSize;
        }
        if (height < minSize) {
            height = minSize;
        }
        int area = width * height;

        int buffer[] = PixelImages.createBuffer(width, height);
        int leftX = borderWidth;
        int rightX = width - borderWidth;
        int topY = borderWidth;
        int bottomY = !flag ? height : height - borderWidth;
        int zero = 0;

        int beginOffset = zero;
        int source[] = buffers[0];

        // middle
        for (int y = 0; y < bottomY; y++) {
            // Whole tiles are copied, so the last one in a row can run up to borderWidth-1 pixels
            // into the right border column; the right side or top-right corner drawn later covers
            // it.
            int dst = (y * width) + leftX;
            for (int x = borderWidth; x < rightX; x += borderWidth) {
                System.arraycopy(source, beginOffset, buffer, dst, borderWidth);
                dst += borderWidth;
            }
            // Moves to the next row of the square middle tile, wrapping after borderWidth rows.
            beginOffset += borderWidth;
            beginOffset %= borderWidth * borderWidth;
        }

        // top
        if (gridSize == 1) {
            // A top image one pixel wide gives one colour per row, repeated across the whole edge.
            int[] row = source = buffers[7];
            for (int i2 = 0; i2 < borderWidth; i2++) {
                int offset2 = leftX + i2 * width;
                int rgb = row[i2];
                for (int x2 = leftX; x2 < rightX; x2++) {
                    buffer[offset2++] = rgb;
                }
            }
        } else {
            source = buffers[7];
            for (int i2 = 0; i2 < borderWidth; i2++) {
                int offset2 = leftX + i2 * width;
                for (int x2 = leftX; x2 < rightX; x2 += gridSize) {
                    System.arraycopy(source, i2 * gridSize, buffer, offset2, gridSize);
                    offset2 += gridSize;
                }
            }
        }

        // left side
        int dst = topY * width;
        int offset = 0;
        source = buffers[5];
        // Row offsets cycle through the sideTileHeight rows of the strip; a strip one row high is
        // reused for every row.
        for (int x = topY; x < bottomY; x++) {
            System.arraycopy(source, offset, buffer, dst, borderWidth);
            if (sideTileHeight > 1) {
                offset += borderWidth;
                offset %= sideTileHeight * borderWidth;
            }
            dst += width;
        }

        // right side
        dst = (topY * width) + (width - borderWidth);
        offset = 0;
        source = buffers[6];
        for (int x = topY; x < bottomY; x++) {
            System.arraycopy(source, offset, buffer, dst, borderWidth);
            if (sideTileHeight > 1) {
                offset += borderWidth;
                offset %= sideTileHeight * borderWidth;
            }
            dst += width;
        }

        // top corners
        offset = 0;
        dst = 0;
        source = buffers[1];
        for (int j3 = 0; j3 < borderWidth; j3++) {
            System.arraycopy(source, offset, buffer, dst, borderWidth);
            offset += borderWidth;
            dst += width;
        }

        offset = 0;
        dst = width - borderWidth;
        source = buffers[2];
        for (int k3 = 0; k3 < borderWidth; k3++) {
            System.arraycopy(source, offset, buffer, dst, borderWidth);
            offset += borderWidth;
            dst += width;
        }

        if (flag) {
            // bottom
            if (gridSize == 1) {
                int[] row = source = buffers[8];
                for (int i4 = 0; i4 < borderWidth; i4++) {
                    // Targets row height-borderWidth+i4, the i4-th of the last borderWidth rows.
                    int offset2 = leftX + ((height * width) - ((borderWidth - i4) * width));
                    int rgb = row[i4];
                    for (int l4 = leftX; l4 < rightX; l4++) {
                        buffer[offset2++] = rgb;
                    }
                }
            } else {
                offset = 0;
                source = buffers[8];
                for (int j4 = 0; j4 < borderWidth; j4++) {
                    dst = leftX + ((height * width) - ((borderWidth - j4) * width));
                    for (int i5 = leftX; i5 < rightX; i5 += gridSize) {
                        System.arraycopy(source, j4 * gridSize, buffer, dst, gridSize);
                        dst += gridSize;
                    }
                }
            }

            // bottom corners
            offset = 0;
            dst = (height - borderWidth) * width;
            source = buffers[3];
            for (int k5 = 0; k5 < borderWidth; k5++) {
                System.arraycopy(source, offset, buffer, dst, borderWidth);
                offset += borderWidth;
                dst += width;
            }

            offset = 0;
            dst = ((height - borderWidth) * width) + (width - borderWidth);
            source = buffers[4];
            for (int l5 = 0; l5 < borderWidth; l5++) {
                System.arraycopy(source, offset, buffer, dst, borderWidth);
                offset += borderWidth;
                dst += width;
            }
        }

        // raise the alpha of every pixel that is not fully transparent
        for (int i6 = area - 1; i6 >= 0; i6--) {
            int rgb = buffer[i6];
            int alpha = rgb >>> 24;
            if (alpha != 0) {
                alpha += 65;
                if (alpha > 255) {
                    alpha = 255;
                }
                buffer[i6] = rgb & 0xffffff | alpha << 24;
            }
        }

        return buffer;
    }

    private static short[] imageIds;
}
