/*
 * Draws a progress display from two bar images: the type 2 bar grows as an animation, and the type
 * 3 label grows with a count of finished frames. start begins the animation; each tick adds step
 * percent to value, and when value passes 100 the bar is drawn at full length, the label is shown
 * and tick returns true. setTotal and advance drive the label apart from the animation. BarImages
 * must already hold types 2 and 3 when the constructor runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends UiComponent
{

    // -----------------------------------------------------------------
    // effect vars
    // -----------------------------------------------------------------

    private boolean running;

    // -----------------------------------------------------------------
    // fix-up vars
    // -----------------------------------------------------------------

    private int frame = 0;

    private int total = 0;

    // -----------------------------------------------------------------
    // drawable vars
    // -----------------------------------------------------------------

    private ImageItem bar;

    private ImageItem label;

    // -----------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------

    public ProgressBar()
    {
        running = false;

        // A middle length of 0 draws only the two caps.
        Image image = BarImages.getBarImage(2, 0);

        // Centres a span of two cap widths plus percentOf(80) within the shared bounds width.
        final int x = (GameNode.getSharedBounds().getWidth() - ((BarImages
            .getBarWidth(2) << 1) + GameNode.percentOf(80))) / 2;

        bar = new ImageItem();
        bar.setX(x);
        bar.setStyleFlags(Graphics.TOP | Graphics.LEFT);
        bar.setImage(image);

        // Shifts the label by the cap width difference between the two bar types.
        final int midX = x + (BarImages.getBarWidth(2) - BarImages.getBarWidth(3));

        label = new ImageItem();
        label.setX(midX);
        label.setStyleFlags(Graphics.TOP | Graphics.LEFT);
        label.hide();
    }

    // -----------------------------------------------------------------
    // effect iface
    // -----------------------------------------------------------------

    public final void setSpeed(int speed)
    {
        // A speed below 1 counts as 1; speed 3 gives step 33, so value goes 33, 66, 99, 132 and
        // the fourth tick finishes. step starts at 0, so until this is called tick never finishes.
        step = Math.max(100 / ((speed < 1) ? 1 : speed), 1);
    }

    public final void setParent(GameNode node)
    {
        bar.setParent(node);
        label.setParent(node);
    }

    public final void setY(int y)
    {
        bar.setY(y);
        label.setY(y);
    }

    public final void start()
    {
        running = true;
    }

    // -----------------------------------------------------------------
    // effect loop
    // -----------------------------------------------------------------

    private int value = 0;

    private int step = 0;

    public final boolean tick()
    {
        if (!running)
        {
            return false;
        }

        value += step;

        if (value > 100)
        {
            value = 100;
            running = false;

            Image image = BarImages.getBarImage(2,
                (GameNode.getSharedBounds().getWidth() * 80) / 100);
            bar.setImage(image);

            label.show();

            return true;
        }

        else
        {
            // The middle spans value percent of 80% of the bounds width: width 240 at value 50
            // gives 96 pixels.
            Image image = BarImages.getBarImage(2, GameNode
                .getSharedBounds().getWidth()
                * 80
                * value
                / 10000);
            bar.setImage(image);

            return false;
        }
    }

    // -----------------------------------------------------------------
    // fix-up iface
    // -----------------------------------------------------------------

    public final void setTotal(int total)
    {
        this.total = total;
        this.frame = 0;

        updateLabel();
    }

    public final void advance()
    {
        frame++;

        updateLabel();
    }

    // -----------------------------------------------------------------
    // fix-up loop
    // -----------------------------------------------------------------

    private void updateLabel()
    {
        // Skips drawing until a total is set, which also avoids dividing by zero.
        if (total == 0)
        {
            return;
        }

        // For width 240, frame 1 of total 4 gives 240 * 80 / 400 = 48 pixels; frame is not capped
        // at total.
        final Image img = BarImages.getBarImage(3, GameNode
            .getSharedBounds().getWidth()
            * 80
            * frame
            / (100 * total));

        label.setImage(img);
    }

    // -----------------------------------------------------------------
    // draw
    // -----------------------------------------------------------------

    public final int getBarHeight()
    {
        return bar.getHeight();
    }

    public final void paintAt(Graphics g, int clipX, int clipY)
    {
        bar.paintAt(g, clipX, clipY);
        label.paintAt(g, clipX, clipY);
    }

    public final void paint(Graphics g, int clipX, int clipY)
    {
        // do nothing
    }

}
