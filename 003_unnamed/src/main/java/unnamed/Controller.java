/*
 * A plain loading canvas that shows one line of status text centred on a white background; callers
 * change the text with showText while start-up work goes on.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** The start-up screen that shows progress text while the settings and mails load. */
public final class Controller extends BaseCanvas {
    public static int phase;
    private String text = AppConstants.loadingText;

    /**
     * phase is static, so it stays readable after this canvas is replaced.
     */
    public Controller() {
        phase = 1;
    }

    public final void showText(String s) {
        text = s;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(AppConstants.listFont);
        // The text's top edge sits at mid-height and is centred horizontally.
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
