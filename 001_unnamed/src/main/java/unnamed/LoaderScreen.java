package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loader screen, shown first: it loads the texts, styles and images of the set locale, sets
 * up the library, the service settings and the shared widgets, shows the logo behind its fade and
 * wipe, then opens the main menu.
 */
public final class LoaderScreen extends Screen {
    /** Pieces of the two kinds of link bar: start cap, middle, end cap. */
    private static final short[] BAR_IMAGES_0 = { 4161, 4162, 4163 };
    private static final short[] BAR_IMAGES_1 = { 4164, 4165, 4166 };
    /** Pieces of the saved-tags list's highlight bar. */
    private static final short[] BAR_IMAGES_5 = { 4167, 4168, 4169 };
    /** The nine tiles of the dialog and menu frame. */
    private static final short[] FRAME_IMAGES = { 4145, 4146, 4147, 4148, 4149, 4150, 4151, 4152, 4153 };

    private ImageItem logo;
    private WipeEffect2 wipe;
    private ShrinkingBar fade;

    /** Never asked for: the first screen has no screen before it to slide from. */
    public final Image getIcon() {
        return null;
    }

    public final void appear() {
        midlet.updateLanguage(true);
        if (!midlet.loadResources()) {
            midlet.showPhoneError("Could not get resources");
            return;
        }
        midlet.createNavigator();
        midlet.initInput();
        canvas.initMenu();
        StyledItem.loadStyles(4, 5);
        MenuList.setPendingStyles(9, 10, 11);
        BarImages.loadBarImages(0, BAR_IMAGES_0);
        BarImages.loadBarImages(1, BAR_IMAGES_1);
        BarImages.loadBarImages(5, BAR_IMAGES_5);
        FrameRenderer.loadImages(FRAME_IMAGES);
        ScrollBar2.setColors(0x404040, 0xC0C0C0);
        ScrollBar2.setTrackMetrics(6, 6);
        ScrollBar2.loadTrackImage((short) 4136);
        TextField.setKeyMap(canvas);
        TextField.setCursorColor(0xFFFFFF);
        SoundPlayer.resetVolume(100);

        logo = new ImageItem();
        logo.setXCenter(50);
        logo.setYCenter(50);
        logo.setStyleFlags(Graphics.HCENTER | Graphics.VCENTER);
        logo.setImageId((short) 4611);
        wipe = new WipeEffect2(this);
        wipe.setOwner(logo);
        fade = new ShrinkingBar(this);
        canvas.addEntry(wipe, false);
        canvas.addEntry(fade, false);
    }

    /** The splash has played out: on to the main menu. */
    public final void onAppeared() {
        midlet.showMenu(1);
    }

    public final void disappear() {
    }

    public final void paint(Graphics g) {
        wipe.paint(g);
        fade.paint(g);
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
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
