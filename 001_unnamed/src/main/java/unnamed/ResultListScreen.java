package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.sawgrass.LibraryEntry;

/**
 * The details of one library entry: its track's name under the screen's title; the back keys
 * return.
 */
public final class ResultListScreen extends Screen {
    private LibraryEntry host;
    private TextItem header;
    private TextItem name;

    public final void setHost(LibraryEntry host) {
        this.host = host;
    }

    public final Image getIcon() {
        return midlet.loadImage((short) 5377);
    }

    public final void appear() {
        header = canvas.createHeader((short) 16415);
        name = new TextItem();
        name.setXCenter(50);
        name.setY(header.getBottom() + midlet.getPrimaryColor());
        name.setStyleFlags(Graphics.HCENTER | Graphics.TOP);
        name.setStyleLevel(13);
        name.setText(host.getTrack().getName());
    }

    public final void disappear() {
    }

    public final void paint(Graphics g) {
        header.paint(g);
        name.paint(g);
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == canvas.getCancelKey() || keyCode == canvas.getClearKey() || keyCode == canvas.getRightSoftKey()) {
            midlet.goBack();
            return true;
        }
        return false;
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return false;
    }

    public final void onDialogEvent(int dialogId, int code, boolean confirmed) {
    }

    public final void onCallback(int value) {
    }
}
