/*
 * Base for the screens that MainCanvas shows. setContext stores the SGMidlet and the MainCanvas in
 * static fields that every screen reads, so it must run before any screen's appear. display and
 * canvas hold the same canvas. Subclasses must supply the icon, appear, disappear, paint, key
 * handling and dialog events. render3D, paintOverlay, onAppeared and onStop default to doing
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

import motorola.sawgrass.MainCanvas;
import motorola.sawgrass.SGMidlet;

/**
 * Base of the screens that MainCanvas shows one at a time. The context is shared by all of them.
 */
public abstract class Screen implements WidgetCallback {
    public static SGMidlet midlet;
    public static MainCanvas display;
    public static MainCanvas canvas;

    public static void setContext(SGMidlet owner, MainCanvas screenCanvas) {
        midlet = owner;
        display = screenCanvas;
        canvas = screenCanvas;
    }

    public abstract Image getIcon();

    public abstract void appear();

    public abstract void disappear();

    public abstract void paint(Graphics g);

    public abstract boolean onKeyPressed(int keyCode, int gameAction);

    public abstract boolean onKeyRepeated(int keyCode, int gameAction);

    public abstract void onDialogEvent(int dialogId, int code, boolean confirmed);

    public void render3D(Graphics3D g3d, Transform transform) {
    }

    public void paintOverlay(Graphics g) {
    }

    public void onAppeared() {
    }

    public void onStop() {
    }
}
