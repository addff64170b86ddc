/*
 * Abstract LCDUI canvas that acts as its own command listener and carries title and subtitle
 * strings for subclasses to fill.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class BaseCanvas extends Canvas implements CommandListener {
    public String title = "";
    public String subtitle = "";

    public abstract void commandAction(Command c, Displayable d);
}
