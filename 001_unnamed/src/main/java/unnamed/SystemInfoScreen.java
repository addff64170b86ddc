/*
 * Shows a list of titled entries that slides in beside a header. Choosing an entry slides in a
 * detail panel with its heading and body text, and the panel scrolls when its content is taller
 * than the area. `selectedId` is the shared mode switch: 0 means the list has the keys, and any
 * other value means the detail panel has them. Animation steps report back through `onCallback` by
 * small integer ids, and dialogs report through `onDialogEvent`. A key sequence started with '*'
 * on one entry switches `paint` and `onKeyPressed` to four plain-text diagnostic pages.
 * `checkServiceState` turns the input handler's service state into the dialog ids that
 * `onDialogEvent` handles.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import motorola.sawgrass.ServerConfig;

/**
 * Implements `CommandListener` only for the alert raised by the second key sequence;
 * `commandAction` handles that alert's Exit command.
 */
public final class SystemInfoScreen extends Screen implements CommandListener {
    /**
     * Callback id the marquee reports when the opening animation set up in `appear` finishes;
     * `onCallback` then ends it and highlights row 0.
     */
    private static final int SCROLL_FIRST = 22;
    /**
     * Callback id the marquee reports when the closing animation started in `disappear` finishes;
     * `onCallback` then removes both panels and hides the soft bar.
     */
    private static final int SCROLL_DONE = 23;

    // For each entry: contentId, stringId
    private static final short[] items = {
            16657,
            16673,
            16658,
            16674,
            16659,
            16675,
            16660,
            16676,
            16661,
            16677,
            16662,
            16678,
            16664,
            0,
            0
    };

    /**
     * Each row is a key-code sequence ended by a 0 terminator. Row 0 completes into `showInfo` and
     * row 1 into the library alert. Digit and '*' key codes equal their character codes in MIDP,
     * so the chars compare directly with `keyCode`. The rows must start with different keys,
     * because the first key alone decides which row is being matched.
     */
    private static final int[][] infoSequences = {
            {'4', '6', '3', '6', '*', 0},
            {'3', '3', '5', '3', '8', '3', '*', 0}
    };

    /**
     * The full-width region below the header that holds the list and, when its content fits, the
     * detail content.
     */
    private ClipRect itemArea;
    /**
     * The same region narrowed by the scroll bar's track extent, used only when the detail content
     * overflows so that the bar sits beside the text.
     */
    private ClipRect scrollArea;
    private ItemGroup itemGroup;
    private StyledItem menuLeft;
    private StyledItem menuRight;
    /**
     * Holds the detail items built by `handleCommand`; scrolling moves it by setting its y to
     * minus the scroll offset.
     */
    private ItemGroup selectedGroup;
    /**
     * Wraps `selectedGroup` so the popup panel slides one container while the inner group is
     * shifted independently for scrolling.
     */
    private ItemGroup detailGroup;
    private ScrollBar2 scroller;
    private TextItem staticText;
    private SlidePanel mainPanel;
    private SlidePanel popupPanel;
    private SlidePanel menuPanel;
    /**
     * Parallel to `itemStrings`: index i holds row i's text item, and `itemStrings[i]` holds the
     * body string id shown when that row is opened.
     */
    private TextItem[] itemComps;
    private short[] itemStrings;
    /**
     * Height of one list row, copied from the bar image height in `appear`; the marquee range and
     * step are measured in it.
     */
    private int itemSize;
    /**
     * Index of the highlighted row; it is -1 until `appear` calls `moveSelection(0)`.
     */
    private int selectedItem;
    private int numItems;
    /**
     * 0 while the list is active; otherwise the text id of the open entry, which key handling and
     * callback 2 test against.
     */
    private int selectedId;
    private ImageItem barItem;
    private Marquee menu;
    private UpgradeThread upgradeThread;
    /**
     * Glyph height of the body text style, passed to `layoutItems` as the vertical layout
     * parameter.
     */
    private int lastAttr;
    /**
     * Pixels moved per scroll key in the detail panel: the glyph height of style 18 plus 2.
     */
    private int scrollStep;
    private Font font;

    /**
     * When true, `paint` draws only the diagnostic pages, `onKeyPressed` only pages or exits, and
     * `disappear` does nothing.
     */
    private boolean showingInfo;
    /**
     * -1 while no sequence row has been chosen; otherwise the row of `infoSequences` being
     * matched.
     */
    private int infoSeqIndex = -1;
    /**
     * Position in the chosen row of the next expected key; a row is complete when this position
     * holds the 0 terminator.
     */
    private int infoSeqState = 0;
    /**
     * Set by pressing '*' while entry 16662 is open; sequence matching happens only while this is
     * true.
     */
    private boolean seqOpen;
    /**
     * Current diagnostic page, kept within 0 to 3 by the left and right keys.
     */
    private int infoPage;
    private String memInfo;
    private int recordsFree;
    private String recordsInfo;
    private String recordsFreeInfo;
    private Vector imeiLines;

    /**
     * Current y of the selection bar; `paint` moves it towards `lastHeight` a limited step per
     * frame.
     */
    private int curHeight;
    /**
     * Target y of the selection bar, that is the selected row times the bar height.
     */
    private int lastHeight;

    public final Image getIcon() {
        return Screen.midlet.loadImage((short) 5889);
    }

    /**
     * Builds the header panel, the list rows, the bar, the soft buttons and the marquee. Nothing
     * is highlighted here; row 0 is styled when `SCROLL_FIRST` arrives. The marquee itself is
     * added only after the cursor reports callback 21.
     */
    public final void appear() {
        lastHeight = 0;
        curHeight = 0;
        seqOpen = false;

        staticText = Screen.canvas.createHeader((short) 16386);
        menuPanel = new SlidePanel();
        menuPanel.setContent(staticText);
        menuPanel.slideInFromTop(Screen.midlet.percentOf(20));
        Screen.canvas.addEntry(menuPanel, true);

        // Scroll step example: a glyph height of 12 gives `scrollStep` 14.
        scrollStep = Screen.midlet.getResources().getStyle((byte) 18).getGlyphHeight() + 2;

        // The value from `getBackgroundColor` is used here as the horizontal margin in pixels. It
        // is taken off both sides, which is why width subtracts `margin << 1`: a 240 width with
        // margin 8 gives 224.
        int margin = Screen.midlet.getBackgroundColor();
        // The list starts below the header's bottom plus the spacing value returned by
        // `getPrimaryColor`.
        int topMargin = staticText.getBottom() + Screen.midlet.getPrimaryColor();
        int width = GameNode.getSharedBounds().getWidth() - (margin << 1);

        // The height runs from `topMargin` down to the title height value, so both areas end at
        // the same line.
        itemArea = new ClipRect(margin, topMargin, width, Screen.canvas.getTitleHeight() - topMargin);
        scrollArea = new ClipRect(margin, topMargin, width - ScrollBar2.getTrackExtent(), Screen.canvas.getTitleHeight() - topMargin);

        // The scroll bar starts hidden and is shown only by `layoutItems` when the detail content
        // overflows.
        scroller = new ScrollBar2();
        scroller.setHeight(Screen.canvas.getTitleHeight());
        scroller.hide();

        selectedGroup = new ItemGroup();
        detailGroup = new ItemGroup();
        detailGroup.append2(selectedGroup);

        // No entry is open yet, so keys drive the list.
        selectedId = 0;
        selectedItem = -1;
        int idx;
        // Counts pairs until a content id of 0. Stepping by 2 through the 15 values reaches index
        // 14, which holds the lone trailing 0, so `numItems` is 7. The last counted pair is 16664
        // with body id 0.
        for (idx = 0, numItems = 0; items[idx] != 0; idx += 2) numItems++;

        barItem = new ImageItem();
        // A bar image as wide as the content area; its y marks the selected row.
        barItem.setImage(BarImages.getBarImageFlipped(0, width, true));

        itemGroup = new ItemGroup();
        itemGroup.setX(margin);
        itemGroup.setY(staticText.getBottom() + Screen.midlet.getPrimaryColor());
        // The bar goes into the group before the rows; `paint` sets its y from `curHeight` every
        // frame.
        itemGroup.append2(barItem);

        itemComps = new TextItem[numItems];
        itemStrings = new short[numItems];
        // Here x is really the running y of each row and j walks `items` two values per row, so
        // row i sits at i times the bar height, for example 0, 30, 60 with a 30-pixel bar.
        for (int i = 0, x = 0, j = 0; i < numItems; i++) {
            TextItem item = new TextItem();

            item.setTextId(items[j++]);
            item.setStyleLevel(1);
            item.setX(Screen.midlet.getBackgroundColor());
            item.setY(x);
            item.setAlign(2);
            item.setHeight(barItem.getHeight());
            itemComps[i] = item;
            itemStrings[i] = items[j++];
            itemGroup.append2(item);

            x += barItem.getHeight();
        }

        // Resets the selection to row 0 and sets the target bar y to 0.
        moveSelection(0);

        mainPanel = new SlidePanel();
        mainPanel.setContent(itemGroup);
        mainPanel.slideInFromLeft(Screen.midlet.percentOf(20));

        Screen.canvas.addEntry(mainPanel, true);

        // Stores device values in the shared `GameNode` cache under brace-wrapped keys.
        GameNode.cachePut("{handset}", ((AppMidlet) Screen.midlet).deviceModel());
        GameNode.cachePut("{firmware}", ((AppMidlet) Screen.midlet).softwareVersion());
        GameNode.cachePut("{locales}", Screen.midlet.getResources().getTargetName());

        menuLeft = Screen.canvas.createLeftButton((short) 16392);
        menuRight = Screen.canvas.createRightButton((short) 16397);
        // Row height equals the bar height, so the bar covers exactly one row.
        itemSize = barItem.getHeight();

        ItemGroup group = Screen.canvas.getBarItems();
        group.append2(menuLeft);
        group.append2(menuRight);

        GameNode.cachePut("{libsize}", String.valueOf(25));
        GameNode.cachePut("{favsize}", String.valueOf(24));

        // The marquee runs on the bar, repeating from the area height plus one row down to 0 in
        // steps of two rows with a frame delay of 1. It reports `SCROLL_FIRST` when done, which is
        // when row 0 first gets the highlighted style.
        menu = new Marquee();
        menu.setOwner(barItem);
        menu.setRepeat(true);
        menu.requestReturn();
        menu.reset();
        menu.setRange(itemArea.getHeight() + itemSize, 0);
        menu.setStep(itemSize << 1);
        menu.setFrameDelay(1);
        menu.setCallback(this, SCROLL_FIRST);

        Screen.canvas.showSoftBar();
        // The cursor reports id 21; `onCallback` then ends the cursor and adds the marquee, so the
        // opening animation starts only after the cursor finishes.
        Screen.canvas.getCursor().setCallback(this, 21);
    }

    /**
     * Re-runs the detail layout so the scroll bar state matches the current content.
     */
    public final void onStop() {
        layoutItems();
    }

    /**
     * Starts the closing animation: it unhighlights the row, stops the bar where it is, and runs
     * the marquee over the reversed range with the `SCROLL_DONE` callback. The list panel is then
     * ended.
     */
    public final void disappear() {
        if (showingInfo) {
            return;
        }
        // This relies on `selectedItem` being a valid index, which `appear` guarantees through
        // `moveSelection(0)`.
        TextItem item = itemComps[selectedItem];
        item.setStyleLevel(1);

        // Making the target equal the current y stops `paint` from moving the bar during the exit.
        lastHeight = curHeight;

        // Updates are paused while the marquee is reconfigured and added; the finally clause
        // resumes them even if adding throws.
        Screen.canvas.pauseUpdates();
        try {
            menu.setRange(0, itemArea.getHeight());
            menu.setCallback(this, SCROLL_DONE);
            Screen.canvas.addEntry(menu, true);
        } finally {
            Screen.canvas.resumeUpdates();
        }
        mainPanel.end();
    }

    /**
     * Has two modes. When `showingInfo` is set, it draws one diagnostic page of text and returns.
     * Otherwise it advances the selection bar and draws the header, the scroll bar, the list and
     * the popup clipped to the item area, then the soft bar.
     */
    public final void paint(Graphics g) {
        if (showingInfo) {
            g.setColor(0x303030);
            g.fillRect(0, 0, ((Displayable) Screen.canvas).getWidth(), ((Displayable) Screen.canvas).getHeight());

            g.setFont(font);
            // Each line advances y by the font height; the first line of every page is drawn at y
            // 1.
            final int ah = font.getHeight();
            int y = 0;
            String label;

            switch (infoPage) {
                case 0: {
                    g.setColor(0xFFFFFF);
                    g.drawString(((AppMidlet) Screen.midlet).getAgentName(), 1, y += 1, Graphics.TOP | Graphics.LEFT);

                    label = Screen.midlet.getResources().getVersionName();
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = "Langs: " + Screen.midlet.getResources().getTargetName();
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = Screen.midlet.getResources().getBuildDate().toString();
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    // For example "model;   240 x 320": the model, then the canvas size.
                    label = ((AppMidlet) Screen.midlet).deviceModel() + ";   " +
                            ((Displayable) Screen.canvas).getWidth() + " x " +
                            ((Displayable) Screen.canvas).getHeight();
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = Screen.midlet.getDisplay().numAlphaLevels() + " alpha; " +
                            Screen.midlet.getDisplay().numColors() + " colour; " +
                            (((Canvas) Screen.canvas).hasPointerEvents() ? "Pointer" : "NoPointer");
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = ((AppMidlet) Screen.midlet).softwareVersion();
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    // Encoding and locale come from system properties; `Screen.midlet.scale` is
                    // labelled as fps.
                    label = ((AppMidlet) Screen.midlet).getProperty("microedition.encoding") + "; " +
                            ((AppMidlet) Screen.midlet).getProperty("microedition.locale") + "; " +
                            Screen.midlet.scale + " fps";
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    // Null values are replaced by readable placeholders here and on the next two
                    // lines, so `drawString` always gets a string.
                    label = Screen.midlet.imei();
                    if (label == null) {
                        label = "(no imei)";
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = Screen.midlet.imsi();
                    if (label == null) {
                        label = "(no imsi)";
                    }
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = ((AppMidlet) Screen.midlet).msisdn();
                    if (label == null) {
                        label = "(no msisdn)";
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    break;
                }
                case 1: {
                    label = Screen.midlet.getInputHandler().getAppId();
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += 1, Graphics.TOP | Graphics.LEFT);

                    label = Screen.midlet.getInputHandler().getGuid();
                    g.setColor(0xFFFF66);
                    // one blank line before the guid
                    y += ah;
                    if (label == null) {
                        g.drawString("(no guid)", 1, y += ah, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // The nested searches find the third '-', and the GUID splits before it.
                        // For "aaaa-bb-cc-dd" that gives "aaaa-bb-cc" and "-dd". With one dash,
                        // the third search restarts at 0 and finds that dash, so "ab-cd" splits
                        // into "ab" and "-cd". With two dashes the last search returns -1, so
                        // nothing splits.
                        int idx = label.indexOf('-', label.indexOf('-', label.indexOf('-') + 1) + 1);
                        if (idx < 0) idx = label.length();
                        String l1 = label.substring(0, idx);
                        String l2 = label.substring(idx);
                        g.drawString(l1, 1, y += ah, Graphics.TOP | Graphics.LEFT);
                        g.drawString(l2, 1, y += ah, Graphics.TOP | Graphics.LEFT);
                    }
                    // one blank line before the service list
                    y += ah;

                    g.setColor(0xFFFFFF);
                    // These lines come from `showInfo`, already wrapped to the screen width.
                    for (int i = 0; i < imeiLines.size(); i++) {
                        String line = (String) imeiLines.elementAt(i);
                        g.drawString(line, 1, y += ah, Graphics.TOP | Graphics.LEFT);
                    }

                    label = "CellID: " + ((AppMidlet) Screen.midlet).cellId();
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    break;
                }
                case 2: {
                    label = recordsInfo;
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += 1, Graphics.TOP | Graphics.LEFT);

                    label = recordsFreeInfo;
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0xFFFFFF);
                    // Resource boolean 72 selects one storage line, or two lines built from
                    // `getTitle` and `getVersion`.
                    if (Screen.midlet.getResources().getBoolean((short) 72)) {
                        g.drawString("RMS based", 1, y += ah, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("FS Drive: " + Screen.midlet.getTitle(),
                                1, y += ah, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xFFFF66);
                        g.drawString("FS Folder: " + Screen.midlet.getVersion(),
                                1, y += ah, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 3: {
                    label = memInfo;
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += 1, Graphics.TOP | Graphics.LEFT);

                    label = "supports.audio.capture [ " + ((AppMidlet) Screen.midlet).getProperty("supports.audio.capture") + " ]";
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    label = "supports.recording [ " + ((AppMidlet) Screen.midlet).getProperty("supports.recording") + " ]";
                    g.setColor(0xFFFF66);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    // Lays the format names out in flowing lines separated by ", " and wraps when
                    // a name would pass two pixels short of the right edge.
                    String[] encodings = AudioUtil.getSupportedFormats();
                    if (encodings.length == 0) {
                        label = "empty audio encodings";
                        g.setColor(0xFFFFFF);
                        g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);
                    } else {
                        label = "audio encodings: " + String.valueOf(encodings.length);
                        g.setColor(0xFFFFFF);
                        g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                        int x = 1;
                        final int maxX = ((Displayable) Screen.canvas).getWidth() - 2;
                        y += ah;
                        for (int i = 0; i < encodings.length; i++) {
                            String s = encodings[i];
                            // Strips the "encoding=" prefix, so "encoding=pcm" is shown as "pcm".
                            if (s.startsWith("encoding=")) {
                                s = s.substring("encoding=".length());
                            }
                            // Names that contain this substring get their own colour; the others
                            // alternate between two colours by index parity.
                            if (s.indexOf("shazam") > -1) {
                                g.setColor(0xFF66FF);
                            } else {
                                g.setColor(i % 2 != 0 ? 0xFFFFFF : 0xC0C0FF);
                            }
                            int width = font.stringWidth(s);
                            // When the name does not fit, the pen returns to x 1 on the next line
                            // before drawing it.
                            if (x + width <= maxX) {
                                g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                x = 1;
                                y += ah;
                                g.drawString(s, 1, y, Graphics.TOP | Graphics.LEFT);
                            }
                            x += width;
                            if (i < encodings.length - 1) {
                                String sep = ", ";
                                g.drawString(sep, x, y, Graphics.TOP | Graphics.LEFT);
                                x += font.stringWidth(sep);
                            }
                        }
                    }
                    label = "last MIME: " + ((AppMidlet) Screen.midlet).getSettings().getFormat();
                    g.setColor(0xFFFFFF);
                    g.drawString(label, 1, y += ah, Graphics.TOP | Graphics.LEFT);

                    break;
                }
            }

            g.setFont(font);
            g.setColor(0xeeeeee);
            // The hint matches the keys that change pages: page 0 can only go right, and page 3
            // can only go left.
            if (infoPage == 0) {
                g.drawString("Right for more", ((Displayable) Screen.canvas).getWidth() / 2,
                        ((Displayable) Screen.canvas).getHeight() - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else if (infoPage == 3) {
                g.drawString("Left for more", ((Displayable) Screen.canvas).getWidth() / 2,
                        ((Displayable) Screen.canvas).getHeight() - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawString("Left/Right for more", ((Displayable) Screen.canvas).getWidth() / 2,
                        ((Displayable) Screen.canvas).getHeight() - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Returning here skips all list drawing while a page is shown.
            return;
        }

        // move the selection bar towards the selected row, a limited step per frame
        final int TRANSLATE_DIV = 3;
        int step;
        if ((step = lastHeight - curHeight) != 0) {
            // The step is clamped to plus or minus a limit taken from `GameNode.toUnits` of the
            // bar height and 3. With a limit of 10 and a distance of 25, the bar moves 10, 10,
            // then 5 over three frames.
            int limit = GameNode.toUnits(barItem.getHeight(), TRANSLATE_DIV);
            if (step < 0) {
                if (step < -limit) {
                    step = -limit;
                }
            } else {
                if (step > limit) {
                    step = limit;
                }
            }
            curHeight += step;
            // The row gets the highlighted style only once the bar has arrived; `moveSelection`
            // resets the old row to style 1.
            if (curHeight == lastHeight) {
                TextItem item = itemComps[selectedItem];
                item.setStyleLevel(18);
            }
        }
        barItem.setY(curHeight);
        menuPanel.paint(g);
        // While a popup exists, the scroll bar is drawn shifted by the popup's offset so it slides
        // with the detail panel.
        if (popupPanel != null) {
            scroller.paintAt(g, popupPanel.getOffset(), 0);
        } else {
            scroller.paint(g);
        }
        // Clips to the item area at full screen width, so neither sliding panel draws over the
        // header or the soft bar.
        g.setClip(0, itemArea.getY(), GameNode.getSharedBounds().getWidth(), itemArea.getHeight());
        mainPanel.paint(g);
        if (popupPanel != null) {
            popupPanel.paint(g);
        }

        // Restores the shared clip before the soft bar is painted.
        GameNode.getSharedBounds().applyClip(g);
        Screen.canvas.paintBar(g);
    }

    /**
     * While pages are shown, either soft key closes them, and types 2 and 5 step the page within 0
     * to 3. Otherwise it runs the hidden key-sequence matcher and then routes the key. The list or
     * detail handlers get it, unless it is the right soft key, or the left soft key while detail
     * is open. Those two go back.
     */
    public final boolean onKeyPressed(int keyCode, int type) {
        if (showingInfo) {
            if (keyCode == ((KeyCanvas) Screen.canvas).getLeftSoftKey() || keyCode == ((KeyCanvas) Screen.canvas).getRightSoftKey()) {
                showingInfo = false;
                return true;
            }
            if (type == 2) {
                if (infoPage > 0) {
                    infoPage--;
                }
                return true;
            }
            if (type == 5) {
                if (infoPage < 3) {
                    infoPage++;
                }
                return true;
            }
            return false;
        }

        if (seqOpen) {   // info/erase sequence
            // With no row chosen, the first key picks the row whose first element it equals. Any
            // other key falls through to normal handling with `seqOpen` still set.
            if (infoSeqIndex == -1) {
                if (keyCode == infoSequences[0][0]) {
                    infoSeqIndex = 0;
                    infoSeqState = 1;
                    return true;
                }
                if (keyCode == infoSequences[1][0]) {
                    infoSeqIndex = 1;
                    infoSeqState = 1;
                    return true;
                }
            } else {               // currently entering an info/erase sequence
                // A matching key advances; reaching the 0 terminator runs that row's action. A
                // mismatch clears all three sequence fields, and the key then falls through to
                // normal handling.
                if (keyCode == infoSequences[infoSeqIndex][infoSeqState]) {
                    infoSeqState++;
                    if (infoSequences[infoSeqIndex][infoSeqState] == 0) {
                        if (infoSeqIndex == 1) {
                            // Completing row 1 refreshes the navigator and shows an alert whose
                            // only command is Exit; `commandAction` ends the app.
                            Screen.midlet.getNavigator().refresh();
                            Alert d = new Alert("System", "The library has been deleted", null, AlertType.INFO);
                            d.setCommandListener(this);
                            d.addCommand(new Command("Exit", Command.EXIT, 1));
                            Screen.midlet.getDisplay().setCurrent(d);
                        } else {
                            showInfo();
                        }
                    }
                    return true;
                } else {
                    infoSeqState = 0;
                    infoSeqIndex = -1;
                    seqOpen = false;
                }
            }
        } else {
            // '*' opens the matcher only while entry 16662 is open; the '*' key itself still
            // continues to normal handling below.
            if (keyCode == '*' && selectedId == 16662) {
                seqOpen = true;
            }
        }

        // This holds for every key except the right soft key, and except the left soft key while
        // detail is open. In the list, the left soft key passes here and `handleCommand` turns it
        // into a select.
        if ((keyCode != ((KeyCanvas) Screen.canvas).getLeftSoftKey() || selectedId == 0) && keyCode != ((KeyCanvas) Screen.canvas).getRightSoftKey()) {
            if (selectedId == 0) {
                return handleCommand(keyCode, type);
            } else {
                return scrollPage(type);
            }
        }
        // Both soft keys leave the detail view; from the list only the right key reaches here and
        // leaves the screen. They are ignored while the right key is hidden.
        if (!menuRight.isVisible()) {
            return true;
        }
        // Shows the right button as pressed before going back or leaving.
        menuRight.setSelected(true);

        if (selectedId != 0) {
            returnToList();
        } else {
            Screen.midlet.goBack();
        }

        return true;
    }

    /**
     * Repeated keys skip the soft-key and sequence checks and go straight to list movement or
     * scrolling, so holding a key moves repeatedly.
     */
    public final boolean onKeyRepeated(int keyCode, int type) {
        if (selectedId == 0) {
            return handleCommand(keyCode, type);
        } else {
            return scrollPage(type);
        }
    }

    /**
     * Dialog 1 comes from `handleCommand` for entry 16664, and dialogs 2 to 6 come from
     * `checkServiceState`. Type 203 dismisses the dialog. Type 204 exits the app for dialog 2. For
     * dialogs 3 and 4 it opens the upgrade URL and exits, or goes back to the list when `yes` is
     * false. For dialogs 5 and 6 it goes back to the list.
     */
    public final void onDialogEvent(int id, int dlgType, boolean yes) {
        switch (id) {
            case 1:
                switch (dlgType) {
                    case 202:
                        // Type 202 on dialog 1 starts a new upgrade thread that is given this
                        // screen.
                        upgradeThread = new UpgradeThread(this);
                        upgradeThread.start();
                        return;
                }
                break;
            case 2:
                switch (dlgType) {
                    case 203:
                        Screen.canvas.dismissDialog();
                        return;
                    case 204:
                        ((AppMidlet) Screen.midlet).destroyApp(true);
                        return;
                }
                break;
            case 3:
            case 4:
                switch (dlgType) {
                    case 203:
                        Screen.canvas.dismissDialog();
                        return;
                    case 204:
                        if (yes) {
                            Screen.midlet.openUrl(Screen.midlet.getInputHandler().getUpgradeUrl());
                            ((AppMidlet) Screen.midlet).destroyApp(true);
                        } else {
                            returnToList();
                        }
                        return;
                }
                break;
            case 5:
            case 6:
                switch (dlgType) {
                    case 203:
                        Screen.canvas.dismissDialog();
                        return;
                    case 204:
                        returnToList();
                }
                break;

        }
    }

    /**
     * Receives completion ids. Id 1 arrives after `returnToList` and restores the list buttons. Id
     * 2 arrives after `handleCommand` and hides the left button. Id 21 comes from the cursor, and
     * the `SCROLL_*` ids come from the marquee.
     */
    public final void onCallback(int input) {
        switch (input) {
            case 1: {
                scroller.hide();
                menuLeft.show();
                menuRight.show();
                menuRight.setSelected(false);
                // Clearing the popup makes `paint` stop drawing it and draw the scroll bar
                // unshifted again.
                popupPanel = null;
                break;
            }

            case 2: {
                menuLeft.setSelected(false);
                menuLeft.hide();
                // For entry 16664 the right button is hidden as well, and `onKeyPressed` ignores
                // both soft keys while it is hidden.
                if (selectedId == 16664) {
                    menuRight.hide();
                }
                break;
            }

            case 21: {
                Screen.canvas.getCursor().end();
                Screen.canvas.addEntry(menu, true);
                break;
            }

            case SCROLL_FIRST: {
                menu.end();
                // Row 0 is highlighted to match `selectedItem`, which `appear` set to 0.
                TextItem item = itemComps[0];
                item.setStyleLevel(18);
                break;
            }

            case SCROLL_DONE: {
                Screen.canvas.replaceEntry(mainPanel, true);
                Screen.canvas.replaceEntry(menuPanel, true);
                Screen.canvas.hideSoftBar();
                break;
            }
        }
    }

    /**
     * A dir of 0 resets to row 0; otherwise it unhighlights the current row and moves by dir, and
     * callers check the bounds first. It then sets the target to the row times the bar height, for
     * example row 2 with a 30-pixel bar gives 60. The bar stays at `curHeight` until `paint`
     * animates it there.
     */
    private void moveSelection(int dir) {
        if (dir == 0) {
            selectedItem = 0;
        } else {
            TextItem item = itemComps[selectedItem];
            item.setStyleLevel(1);

            selectedItem += dir;
        }

        lastHeight = barItem.getHeight() * selectedItem;
        barItem.setY(curHeight);
    }

    /**
     * The left soft key is treated as select (type 8). Type 1 moves up and type 6 moves down, each
     * stopping at the ends. Select builds the detail content for the highlighted row and slides it
     * in. Other types return false.
     */
    private boolean handleCommand(int keyCode, int type) {
        if (keyCode == ((KeyCanvas) Screen.canvas).getLeftSoftKey()) {
            type = 8;
        }
        if (type == 1) {
            if (selectedItem > 0) {
                moveSelection(-1);
            }
            return true;
        } else if (type == 6) {
            if (selectedItem < numItems - 1) {
                moveSelection(1);
            }
            return true;
        } else if (type == 8) {
            menuLeft.setSelected(true);

            Screen.canvas.pauseUpdates();
            try {
                TextItem ti;

                selectedGroup.clear();
                // Body id example: row 0 pairs text 16657 with body 16673, so opening row 0 shows
                // that body string.
                short value = itemStrings[selectedItem];
                // A nonzero `selectedId` switches key handling to detail mode.
                selectedId = itemComps[selectedItem].getTextId();
                ti = new TextItem();
                ti.setStyleLevel(22);
                ti.setTextId(itemComps[selectedItem].getTextId());
                ti.setWidthPercent(100);
                selectedGroup.append2(ti);

                ti = new TextItem();
                ti.setStyleLevel(23);
                ti.setTextId(value);
                ti.setWidthPercent(100);
                selectedGroup.append2(ti);
                // The body style's glyph height becomes the layout parameter that `layoutItems`
                // uses.
                lastAttr = ti.getStyle().getGlyphHeight();

                // Body 16678 gets an extra image and a second text block below it.
                if (value == 16678) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.setImageId((short) 16691);
                    selectedGroup.append2(imageItem);

                    ti = new TextItem();
                    ti.setTextId((short) 16690);
                    ti.setStyleLevel(23);
                    ti.setWidthPercent(100);
                    selectedGroup.append2(ti);
                }

                // Laying out before the popup is added means the scroll bar state is ready for the
                // first frame.
                layoutItems();
                popupPanel = new SlidePanel();
                popupPanel.setContent(detailGroup);
                popupPanel.slideInFromEnd(Screen.midlet.percentOf(20));
                popupPanel.setDuration(Screen.midlet.percentOf(20));
                Screen.canvas.addEntry(popupPanel, true);
                if (selectedId == 16664) {
                    Screen.canvas.showDialogShort(1,
                            (short) 16680,
                            (short) 16429,
                            (short) 0, (short) 0,
                            0);
                }
                // The list panel reports id 2 when it finishes, and that hides the left button.
                mainPanel.setCallback(this, 2);
                Screen.canvas.replaceEntry(mainPanel, true);
            } finally {
                Screen.canvas.resumeUpdates();
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing and returns false unless the content overflows. Up subtracts `scrollStep` but
     * not below 0, and down adds it but not beyond the scroll range. With a step of 14, an offset
     * of 10 goes up to 0. The group's y is set to minus the offset.
     */
    private boolean scrollPage(int type) {
        if (!scroller.isVisible()) {
            return false;
        }
        int off = scroller.getOffset();
        if (type == 1) {
            if (off > 0) {
                off -= scrollStep;
                if (off < 0) {
                    off = 0;
                }
                scroller.setOffset(off);
                selectedGroup.setY(-off);
            }
            return true;
        } else if (type == 6) {
            int m = scroller.getScrollRange();
            if (off < m) {
                off += scrollStep;
                if (off > m) {
                    off = m;
                }
                scroller.setOffset(off);
                selectedGroup.setY(-off);
            }
            return true;
        }
        return false;
    }

    /**
     * Lays the detail items out vertically at y 0 so that no earlier scroll offset carries over.
     * If they fit the full area, the scroll bar is hidden.
     */
    private void layoutItems() {
        selectedGroup.setRegion(itemArea);
        UiComponent.layoutVertical(selectedGroup.getItems(), 0, lastAttr);
        GameNode entire = selectedGroup.getRect();
        selectedGroup.setY(0);
        if (entire.getHeight() <= itemArea.getHeight()) {
            scroller.hide();
            selectedGroup.setBackground(itemArea);
        } else {
            // When they overflow, it narrows to the scroll area and measures again, because the
            // narrower width can wrap text onto more lines. The bar is then set with the visible
            // and total heights and an offset of 0.
            selectedGroup.setRegion(scrollArea);
            selectedGroup.setBackground(scrollArea);
            entire = selectedGroup.getRect();

            int total = entire.getHeight();
            int height = scrollArea.getHeight();
            scroller.setCounts(height, total);
            scroller.setOffset(0);
            scroller.show();
        }
    }

    /**
     * Clearing `selectedId` first returns keys to the list at once. The list panel later reports
     * id 1, which restores the soft buttons and drops the popup.
     */
    private void returnToList() {
        Screen.canvas.pauseUpdates();
        try {
            selectedId = 0;
            Screen.canvas.replaceEntry(popupPanel, true);
            mainPanel.setDuration(Screen.midlet.percentOf(20));
            mainPanel.setCallback(this, 1);
            Screen.canvas.replaceEntry(mainPanel, true);
        } finally {
            Screen.canvas.resumeUpdates();
        }
    }

    /**
     * The only command added anywhere is the alert's Exit, so any command ends the app.
     */
    public final void commandAction(Command c, Displayable d) {
        ((AppMidlet) Screen.midlet).destroyApp(true);
    }

    /**
     * Takes a snapshot of the heap, record store and service values for `paint`, then opens page
     * 0. Heap figures are whole KB by integer division, so 1536000 bytes shows as 1500.
     */
    private void showInfo() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        memInfo = "Heap: " + Runtime.getRuntime().freeMemory() / 1024
                + " / " + Runtime.getRuntime().totalMemory() / 1024
                + " KB";
        // -1 marks "unknown"; `readRecordInfo` replaces it only when the store opens.
        recordsFree = -1;
        recordsInfo = readRecordInfo("recBuff", "romeletrecord");
        if (recordsFree != -1) {
            recordsFreeInfo = "RMS free: " + recordsFree + " bytes";
        } else {
            recordsFreeInfo = "RMS free: unknown";
        }
        imeiLines = new Vector(2);
        String imei = Screen.midlet.getInputHandler().getService();
        if (imei == null) {
            imei = "(service not set yet)";
        }

        // wrap the comma separated list to the screen width
        int w = 0;
        String l1 = "";
        // Splits the list after each comma, keeping the comma with its piece, and starts a new
        // line when a piece would pass two pixels short of the width. With a 100-pixel budget and
        // pieces 40 wide, two pieces fit on the first line and the third starts a second. If the
        // first piece alone is too wide, an empty line is added before it.
        while (imei.length() > 0) {
            int idx = imei.indexOf(',');
            String s;
            if (idx < 0) {
                s = imei;
                imei = "";
            } else {
                s = imei.substring(0, idx + 1);
                imei = imei.substring(idx + 1);
            }
            int swidth = font.stringWidth(s);
            if (w + swidth > ((Displayable) Screen.canvas).getWidth() - 2) {
                imeiLines.addElement(l1);
                l1 = s;
                w = swidth;
            } else {
                w += swidth;
                l1 = l1 + s;
            }
        }
        // Adds the last partly filled line, which the loop never flushes.
        if (l1.length() > 0) {
            imeiLines.addElement(l1);
        }
        infoPage = 0;
        showingInfo = true;
    }

    /**
     * Opens the store named by `paivakirjaa` without creating it and labels the result with
     * `potilasta`. If opening or reading fails, it keeps the "not found" text and leaves
     * `recordsFree` as it was. Closing has its own catch so that a close failure does not change
     * the result.
     */
    private String readRecordInfo(String potilasta, String paivakirjaa) {
        String recordsInfo;

        RecordStore rs = null;
        recordsInfo = "(" + potilasta + " not found)";
        try {
            rs = RecordStore.openRecordStore(paivakirjaa, false);
            recordsInfo = potilasta + ": " + rs.getNumRecords() + " recs, " + rs.getSize() + " bytes";
            recordsFree = rs.getSizeAvailable();
        } catch (Throwable t) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Throwable t) {
                }
            }
        }
        return recordsInfo;
    }

    /**
     * Turns the service state into one of dialogs 2 to 6, which `onDialogEvent` handles. A nonzero
     * error code gives dialog 6, with the alert text chosen by error class. Otherwise a KO message
     * gives dialog 2, or dialog 3 when an upgrade exists. Without one, the OK message gives dialog
     * 4 when it is non-null and an upgrade exists, and dialog 5 otherwise.
     */
    static void checkServiceState(SystemInfoScreen page) {
        ServerConfig serviceConfig = Screen.midlet.getInputHandler();
        int code;
        if ((code = serviceConfig.getErrorCode()) != 0) {
            short alert;
            // On a timeout, a non-null error message is also opened as a URL before the dialog is
            // shown.
            if (ServiceException.isTimeout(code)) {
                alert = 16901;

                String s;
                if ((s = serviceConfig.getErrorMessage()) != null) {
                    Screen.midlet.openUrl(s);
                }
            } else if (ServiceException.isNetworkError(code)) {
                alert = 16898;
            } else {
                alert = 16899;
            }
            Screen.canvas.updateDialog(6, null, (short) alert, (short) 16404, (short) 0, code);
            return;
        }

        if (serviceConfig.getMessageKo() != null) {
            if (!serviceConfig.hasUpgrade()) {
                Screen.canvas.updateDialog(2, serviceConfig.getMessageKo(),
                        (short) 0, (short) 0, (short) 16387,
                        0);
            } else {
                Screen.canvas.updateDialog(3, serviceConfig.getMessageKo(),
                        (short) 0, (short) 16404,
                        (short) 0, 0);
            }
        } else {
            String url = serviceConfig.getMessageOk();
            // The OK message is read first and then cleared through `clearMessageOk` before the
            // dialog is chosen, so only the value already read is shown.
            serviceConfig.clearMessageOk();
            if (url != null && serviceConfig.hasUpgrade()) {
                Screen.canvas.updateDialog(4, url,
                        (short) 0, (short) 16394,
                        (short) 16395, 0);
            } else {
                Screen.canvas.updateDialog(5, url,
                        (short) 16426, (short) 16404,
                        (short) 0, 0);
            }
        }
    }
}
