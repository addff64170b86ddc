/*
 * Shows the title and version over a gradient, then moves to the combined screen 1.5 seconds after
 * construction or at the first key press, whichever comes first.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Shown once per start when the settings enable it; after a moment or a key the next screen follows. */
public final class SplashScreen extends BaseCanvas implements Runnable {
    /**
     * Static, so the move happens once per run even if another SplashScreen is built.
     */
    public static boolean shown;

    public SplashScreen() {
        new Thread(this).start();
    }

    public void run() {
        MailUtils.sleep(1500L);
        next();
    }

    /**
     * The timer thread and key presses both call this; the check of shown lets only the first show
     * the combined screen.
     */
    private synchronized void next() {
        if (shown) return;
        shown = true;
        MIDApp.instance.showScreen(MIDApp.instance.createCombinedScreen());
    }

    protected void keyPressed(int keyCode) {
        next();
    }

    protected void paint(Graphics g) {
        fillGradient(g, getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(AppConstants.listFont);
        g.drawString(AppConstants.mainMenuTitle, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(AppConstants.midletVersion, getWidth() / 2, getHeight() / 2 + 20, Graphics.TOP | Graphics.HCENTER);
    }

    private void fillGradient(Graphics g, int h) {
        ScrollList.fillGradient(g, 0, 0, getWidth(), h, 0);
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
