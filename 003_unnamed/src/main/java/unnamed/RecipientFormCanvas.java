/*
 * Edits four filter lists: address and subject entries, each kept as a name list and an ID list,
 * and only one of them fills the single list slot on screen at a time. Every MenuItem added in the
 * constructor goes into items, which sets the paint order, the tap hit-test order and the keyboard
 * focus order. Tab and toggle switches swap the matching list into the slot held by currentList.
 * Adds and edits go through a TextInputScreen that writes into inputBuffer and then calls
 * onAction, while text typed in the info-link screen arrives through inputField and is merged at
 * the next paint. Delete, submit and exit confirmation run on a worker thread in run, which polls
 * static result bytes until they leave the pending value. loadEntries parses four-letter prefixed
 * strings into the lists, and submitEntries builds prefixed strings for upload.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Form screen for configuring sender/subject filter lists with add/edit/delete support.
 */
public final class RecipientFormCanvas extends BaseCanvas implements CommandListener, Callback, Runnable {

    /**
     * Every drawable item in insertion order. paint, itemAt and nextFocusable all walk this
     * vector, so its order is the draw order, the first-match order for taps and the keyboard
     * focus order; highlightIndex is a position in it.
     */
    private Vector items = new Vector(1);
    private int originX = 0;
    private int originY = 0;
    /**
     * Whole-screen size; the tab row sits one button height above the bottom edge.
     */
    private int width = AppConstants.SCREEN_WIDTH;
    private int height = AppConstants.SCREEN_HEIGHT;
    /**
     * Height of the title gradient; the info link and the left button column are placed below it.
     */
    private int headerHeight = 30;
    public int listPaddingY = 3;
    public int listPaddingX = 3;
    public int scrollBarWidth = 10;
    public int scrollArrowSize = 14;
    /**
     * Refreshed from the default font on every paint. Until the first paint it is 0, but row
     * counts divide by listPaddingY plus lineHeight, so the divisor is still at least 3.
     */
    public int lineHeight = 0;

    /**
     * 0 while the address tab is shown, 1 for the subject tab; it picks which toggle pair is
     * visible and the last argument passed to TextInputScreen (100 or 50).
     */
    public int mode = 0;

    public MenuItem addrTab;
    public MenuItem subjTab;
    public MenuItem exitButton;
    public MenuItem editButton;
    public MenuItem deleteButton;
    public MenuItem addButton;

    public MenuItem addrNameList;
    public MenuItem addrIdList;
    public MenuItem subjNameList;
    public MenuItem subjIdList;

    /**
     * The list being shown and edited. It starts as the placeholder built in the constructor and
     * is later replaced by one of the four lists, always written back into the same position in
     * items.
     */
    public MenuItem currentList;

    /**
     * Each pair acts as a radio group: the select methods set one hint to "true" and the other to
     * "false", and that choice decides which list is shown and which list submitEntries sends.
     */
    public MenuItem addrNameToggle;
    public MenuItem addrIdToggle;
    public MenuItem subjNameToggle;
    public MenuItem subjIdToggle;

    public MenuItem infoLink;

    /**
     * One-element vector shared with TextInputScreen; onAction reads element 0 as the entered
     * text.
     */
    private Vector inputBuffer;
    /**
     * What the next worker or callback step does: 0 delete, 1 edit, 2 add, 3 exit button, 4
     * submit, 5 back with exit confirmation. run reads 0, 3, 4 and 5; onAction reads 1 and 2.
     */
    private byte pendingAction = -1;
    /**
     * Static so a confirmation screen can set them; run busy-waits while they hold RESULT_PENDING.
     * addrResult serves the delete confirmation and subjResult the exit confirmation.
     */
    public static byte addrResult = AppConstants.RESULT_PENDING;
    public static byte subjResult = AppConstants.RESULT_PENDING;
    /**
     * Keyboard focus state: highlighted shows the focus frame, highlightIndex is the focused
     * position in items, and highlightActive means the focused list is in row mode, where up and
     * down move rows instead of focus.
     */
    private boolean highlighted = false;
    private int highlightIndex = -1;
    private boolean highlightActive = false;

    /**
     * Never drawn on this canvas; the TextScreen from openInput writes into it, and paint splits
     * its text on ";" and appends the parts to the active list.
     */
    private TextField inputField = new TextField("", "", 2048, 0);
    private String statusText = "";
    private String listLabel = AppConstants.TEXT_LIST_LABEL;
    private String titleText = AppConstants.TEXT_TITLE;
    private String alertText = AppConstants.TEXT_ALERT;

    public MailAccount host;

    /**
     * String results are not used by this screen.
     */
    public final void onResult(String result) {
    }

    /**
     * Builds all menu items for the recipient form.
     */
    public RecipientFormCanvas(MailAccount account) {
        host = account;
        int listButtonHeight = 20;
        int buttonHeight = 20;

        // The left column fits the list label plus 4 pixels. Both tabs use the wider of that width
        // and the subject label plus 12, so the two tabs share one width.
        int listLabelWidth = AppConstants.FONT_DEFAULT.stringWidth(listLabel) + 4;
        int subjectTabWidth = AppConstants.FONT_DEFAULT.stringWidth(AppConstants.LABEL_SUBJECT) + 12;
        if (listLabelWidth > subjectTabWidth) {
            subjectTabWidth = listLabelWidth;
        }

        // exitButton is never passed to addItem, so it is neither painted nor hit-tested. It
        // serves as the layout anchor for the column and toggles, and its selected flag gates the
        // back confirmation and the info link.
        exitButton = new MenuItem((byte) 1, originX + 5, originY + headerHeight + 20, listLabelWidth, listButtonHeight, listLabel);

        // Tabs sit flush with the bottom of the screen, the subject tab one pixel right of the
        // address tab.
        addrTab = new MenuItem((byte) 0, originX, height - (buttonHeight), subjectTabWidth, buttonHeight, AppConstants.LABEL_ADDRESS);
        addItem((byte) -1, addrTab);

        subjTab = new MenuItem((byte) 0, addrTab.right + 1, height - (buttonHeight), subjectTabWidth, buttonHeight, AppConstants.LABEL_SUBJECT);
        addItem((byte) -1, subjTab);

        // selected means disabled here: pointerReleased ignores the item, nextFocusable skips it
        // and paintButton greys it. updateButtons later enables edit and delete while a row is
        // selected, and loadEntries enables add.
        editButton = new MenuItem((byte) 1, originX + 5, exitButton.bottom + 5, listLabelWidth, listButtonHeight, AppConstants.LABEL_EDIT);
        editButton.selected = true;
        addItem((byte) -1, editButton);

        deleteButton = new MenuItem((byte) 1, originX + 5, editButton.bottom + 5, listLabelWidth, listButtonHeight, AppConstants.LABEL_DELETE);
        deleteButton.selected = true;
        addItem((byte) -1, deleteButton);

        addButton = new MenuItem((byte) 1, originX + 5, deleteButton.bottom + 5, listLabelWidth, listButtonHeight, AppConstants.LABEL_ADD);
        addButton.selected = true;
        addItem((byte) -1, addButton);

        String nameLabel = AppConstants.LABEL_NAME;
        String idLabel = AppConstants.LABEL_ID;

        // Toggles are 10-pixel radio items in a row 15 pixels above the list top. The subject pair
        // starts hidden and uses a 5-pixel gap instead of 3, measured from the address toggles.
        addrNameToggle = new MenuItem((byte) 3, exitButton.right + 3, (exitButton.top - 15), (10 + AppConstants.FONT_DEFAULT.stringWidth(nameLabel)), 10, nameLabel);
        addItem((byte) -1, addrNameToggle);

        addrIdToggle = new MenuItem((byte) 3, addrNameToggle.right + 3, (exitButton.top - 15), (10 + AppConstants.FONT_DEFAULT.stringWidth(idLabel)), 10, idLabel);
        addItem((byte) -1, addrIdToggle);

        subjNameToggle = new MenuItem((byte) 3, exitButton.right + 5, (exitButton.top - 15), (10 + AppConstants.FONT_DEFAULT.stringWidth(nameLabel)), 10, nameLabel);
        subjNameToggle.visible = false;
        addItem((byte) -1, subjNameToggle);

        subjIdToggle = new MenuItem((byte) 3, addrNameToggle.right + 5, (exitButton.top - 15), (10 + AppConstants.FONT_DEFAULT.stringWidth(idLabel)), 10, idLabel);
        subjIdToggle.visible = false;
        addItem((byte) -1, subjIdToggle);

        // Both tabs start on the name kind.
        addrNameToggle.hint = "true";
        addrIdToggle.hint = "false";
        subjNameToggle.hint = "true";
        subjIdToggle.hint = "false";

        String infoLabel = AppConstants.LABEL_INFO;

        // Right-aligned just under the header, in the small font. It is only put into items when
        // SHOW_INFO_LINK is set, and it is hidden again below.
        infoLink = new MenuItem((byte) 4, (width - (AppConstants.FONT_SMALL.stringWidth(infoLabel)) - 1), originY + headerHeight + 3, AppConstants.FONT_SMALL.stringWidth(infoLabel), AppConstants.FONT_SMALL.getHeight() + 2, infoLabel);
        if (AppConstants.SHOW_INFO_LINK) {
            addItem((byte) -1, infoLink);
        }

        // The placeholder list spans from 5 pixels right of the button column to 5 pixels from the
        // screen edge, and from the exit anchor's top to one button height above the tabs. Its
        // position in items is the slot that tab and toggle switches later overwrite.
        currentList = new MenuItem((byte) 2, exitButton.right + 5, exitButton.top, width - (exitButton.right + 5) - 5, addrTab.top - exitButton.top - (buttonHeight), listLabel);
        addItem((byte) -1, currentList);

        // All four lists are made by copying the placeholder, so they start with its geometry and
        // label.
        addrNameList = currentList.copy();
        subjNameList = currentList.copy();
        addrIdList = currentList.copy();
        subjIdList = currentList.copy();

        addCommand(AppConstants.CMD_SUBMIT);
        addCommand(AppConstants.CMD_BACK);
        setCommandListener(this);

        mode = 0;
        infoLink.visible = false;
        addrTab.hint = "true";
        subjTab.hint = "false";

        // Seeds element 0 so onAction always has something to read at index 0.
        inputBuffer = new Vector(1);
        inputBuffer.addElement("");
        repaint();
    }

    /**
     * Merges entries from the input field into the active list, then paints the form.
     */
    public final void paint(Graphics g) {
        // The whole frame runs in one try block; any exception stops drawing for this frame
        // without being reported.
        try {
            String data = "";

            // Typed text is consumed once: after merging it is cleared, so later paints skip this
            // block until the input screen writes again.
            if ((data = inputField.getString()) != null && !data.equals("")) {
                // For example, "a;b" yields two parts, appended in that order to the end of the
                // active list.
                String[] parts = MailUtils.splitByString(data, ";");
                Vector list = currentList.options;

                // Every part is added; an empty one, as after a trailing ";", adds nothing.
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].length() > 0) list.addElement(parts[i]);
                }

                // A list that was empty gets its first row selected, so updateButtons can enable
                // edit and delete.
                if (currentList.index == -1 && list.size() > 0) {
                    currentList.index = 0;
                }

                inputField.setString("");
                updateButtons();
            }

            g.setFont(AppConstants.FONT_DEFAULT);
            // Must run before the items are painted, because paintList's row arithmetic reads
            // lineHeight.
            lineHeight = g.getFont().getHeight();

            g.setColor(0x00FFFFFF);
            g.fillRect(originX, originY, width, height);
            paintTitle(g);

            g.setColor(0x00000000);
            // Separator line along the top of the tab row.
            g.drawLine(0, addrTab.top, width, addrTab.top);

            for (int i = 0; i < items.size(); i++) {
                MenuItem item = (MenuItem) items.elementAt(i);
                paintItem(item, g);
            }

            // The focus frame is drawn blue in row mode and red otherwise, two pixels larger than
            // the item. A radio item is framed to font height instead, since its label overflows
            // the 10-pixel item.
            if (highlighted) {
                MenuItem item = (MenuItem) items.elementAt(highlightIndex);

                if (highlightActive) {
                    g.setColor(0x00007BFF);
                } else {
                    g.setColor(0x00FF0000);
                }

                if (item.type == 3) {
                    g.drawRect(item.left - 1, item.top - 1, item.width + 2, g.getFont().getHeight());
                } else {
                    g.drawRect(item.left - 1, item.top - 1, item.width + 2, item.height + 2);
                }
            }

            // Status text is drawn in small red type, right-aligned at the bottom. Any tap or key
            // release clears it.
            if (!statusText.equals("")) {
                g.setFont(AppConstants.FONT_SMALL);
                g.setColor(0x00FF0000);
                int y = height - (g.getFont().getHeight());

                // On the "V8" device model text is drawn 5 pixels higher; every paint helper
                // applies the same shift.
                if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                    y = y - 5;
                }

                g.drawString(statusText, width - 1, y, Graphics.RIGHT | Graphics.TOP);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes pointer selection to list and button actions.
     */
    public final void pointerReleased(int x, int y) {
        // The first visible item in items whose bounds contain the point wins.
        MenuItem item = itemAt(x, y);

        if (item == null) {
            return;
        }

        if (!item.visible) {
            return;
        }

        // Taps on an item whose selected flag is set, such as a greyed button, do nothing.
        if (item.selected) {
            return;
        }

        statusText = "";

        if (item.equals(addrTab)) {
            showAddressTab();
        } else if (item.equals(subjTab)) {
            showSubjectTab();
        } else if (item.equals(addrNameToggle)) {
            selectAddrNameList();
        } else if (item.equals(addrIdToggle)) {
            selectAddrIdList();
        } else if (item.equals(subjNameToggle)) {
            selectSubjNameList();
        } else if (item.equals(subjIdToggle)) {
            selectSubjIdList();
        } else if (item.equals(currentList)) {
            handleListPointer(x, y);
        } else if (item.equals(deleteButton) && currentList.index != -1) {
            pendingAction = 0;
            Thread t = new Thread(this);
            t.start();
        } else if (item.equals(editButton) && currentList.index != -1) {
            editItem();
        } else if (item.equals(addButton)) {
            addEntry();
        } else if (item.equals(exitButton)) {
            pendingAction = 3;
            Thread t = new Thread(this);
            t.start();
        } else if (item.equals(infoLink)) {
            openInput();
        }

        // After a tap, keyboard focus moves to the tapped item, but the frame stays hidden until
        // the next up, down or fire key.
        highlightIndex = items.indexOf(item);
        highlighted = false;
        highlightActive = false;
    }

    /**
     * Moves focus and scrolls list items with keyboard navigation keys.
     */
    public final void keyReleased(int keyCode) {
        statusText = "";

        // While the focused list is in row mode, up and down move the selected row. Otherwise they
        // show focus and move it to the next enabled visible item, wrapping around the ends.
        if (keyCode == AppConstants.KEY_UP || keyCode == AppConstants.KEY_DOWN) {
            if (highlighted && highlightActive) {
                if (keyCode == AppConstants.KEY_UP) {
                    moveUp();
                } else {
                    moveDown();
                }
            } else {
                highlighted = true;
                highlightIndex = nextFocusable(highlightIndex, keyCode);
                repaint();
            }
        } else if (keyCode == AppConstants.KEY_FIRE) {
            // The first fire press only shows focus, on the first enabled item after the current
            // position.
            if (!highlighted) {
                highlighted = true;
                highlightIndex = nextFocusable(highlightIndex, AppConstants.KEY_DOWN);
                repaint();
            } else {
                MenuItem item = (MenuItem) items.elementAt(highlightIndex);

                // Firing any item other than the list leaves row mode, while firing the list
                // toggles row mode on or off.
                if (!item.equals(currentList)) {
                    highlightActive = false;
                }

                if (item.equals(exitButton)) {
                    highlighted = false;
                    pendingAction = 3;
                    Thread t = new Thread(this);
                    t.start();
                } else if (item.equals(editButton)) {
                    if (currentList.index != -1) {
                        highlighted = false;
                        editItem();
                    }
                } else if (item.equals(deleteButton)) {
                    // Delete is only reachable by key while the button is enabled, because
                    // nextFocusable skips disabled items.
                    pendingAction = 0;
                    Thread t = new Thread(this);
                    t.start();
                } else if (item.equals(addButton)) {
                    highlighted = false;
                    addEntry();
                } else if (item.equals(currentList)) {
                    highlightActive = !highlightActive;
                    repaint();
                } else if (item.equals(addrNameToggle)) {
                    highlighted = false;
                    selectAddrNameList();
                } else if (item.equals(addrIdToggle)) {
                    highlighted = false;
                    selectAddrIdList();
                } else if (item.equals(subjNameToggle)) {
                    highlighted = false;
                    selectSubjNameList();
                } else if (item.equals(subjIdToggle)) {
                    highlighted = false;
                    selectSubjIdList();
                } else if (item.equals(addrTab)) {
                    highlighted = false;
                    showAddressTab();
                } else if (item.equals(subjTab)) {
                    highlighted = false;
                    showSubjectTab();
                } else if (item.equals(infoLink)) {
                    openInput();
                }
            }
        }
    }

    /**
     * Handles back/submit commands from the phone UI.
     */
    public final void commandAction(Command c, Displayable s) {
        // Once loadEntries has set exitButton.selected, back asks for exit confirmation on a
        // worker thread; before that it returns straight to the previous screen.
        if (c == AppConstants.CMD_BACK) {
            if (exitButton.selected) {
                pendingAction = 5;
                Thread t = new Thread(this);
                t.start();
            } else {
                MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
            }
        } else if (c == AppConstants.CMD_SUBMIT) {
            // Submit runs on a worker thread because the upload in submitEntries blocks.
            pendingAction = 4;
            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Returns menu item located at pointer coordinates.
     */
    private MenuItem itemAt(int x, int y) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);

            if (item.visible) {
                // Bounds are inclusive on all four sides. Invisible items never match, so hidden
                // toggles cannot be tapped.
                if ((x >= item.left) && (x <= item.right) && (y >= item.top) && (y <= item.bottom)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Adds menu item into draw/hit-test list.
     */
    private void addItem(byte fnType, MenuItem item) {
        items.addElement(item);
    }

    /**
     * Draws one menu item with type-specific rendering.
     */
    private void paintItem(MenuItem item, Graphics g) {
        g.setColor(0x00000000);

        if (!item.visible) {
            return;
        }

        // Type codes: 0 tab, 1 button, 2 list, 3 radio toggle, 4 link. A link is only drawn in the
        // address tab while exitButton is selected, add is enabled and SHOW_INFO_LINK is on.
        switch (item.type) {
            case 0:
                paintToggle(item, g);
                break;
            case 1:
                paintButton(item, g);
                break;
            case 2:
                paintList(item, g);
                break;
            case 3:
                paintRadio(item, g);
                break;
            case 4:
                if (exitButton.selected && !addButton.selected && mode == 0) {
                    if (AppConstants.SHOW_INFO_LINK) {
                        paintLink(item, g);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a tab item and, when it is active, its caption above the list.
     */
    private void paintToggle(MenuItem item, Graphics g) {
        if (item.type != 0) {
            return;
        }

        // A shown tab is filled light and the other dark. The shape is a trapezoid whose slanted
        // sides take 5 pixels at each end.
        if (item.hint.equals("true")) {
            g.setColor(0x00C0EEEB);
        } else {
            g.setColor(0x00508682);
        }

        g.fillTriangle(item.left, item.top, item.left + 5, item.bottom, item.left + 5, item.top);
        g.fillTriangle(item.right, item.top, item.right - 5, item.bottom, item.right - 5, item.top);
        g.fillRect(item.left + 5, item.top, item.width - 10, item.height);

        if (item.hint.equals("true")) {
            g.setColor(0x00FFFFFF);
        } else {
            g.setColor(0x00000000);
        }

        g.drawLine(item.left, item.top, item.right, item.top);
        g.setColor(0x00000000);
        g.drawLine(item.left + 5, item.bottom, item.right - 5, item.bottom);
        g.drawLine(item.left, item.top, item.left + 5, item.bottom);
        g.drawLine(item.right, item.top, item.right - 5, item.bottom);
        int y = item.top + 1;

        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            y = y - 5;
        }

        g.drawString(item.label, item.left + 1 + item.width / 2, y, Graphics.TOP | Graphics.HCENTER);

        // The shown tab also draws its caption, TEXT_PREFIX plus the tab label, above the button
        // column. LAYOUT_MODE 1 puts it on one line in the default font; otherwise it takes two
        // small-font lines.
        if (item.hint.equals("true")) {
            if (AppConstants.LAYOUT_MODE == 1) {
                y = exitButton.top - 15 - 3;

                if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                    y = y - 5;
                }

                g.setFont(AppConstants.FONT_DEFAULT);
                g.drawString(AppConstants.TEXT_PREFIX + item.label, editButton.left - 5, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setFont(AppConstants.FONT_SMALL);

                if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                    g.drawString(AppConstants.TEXT_PREFIX, editButton.left, exitButton.top - 20 - 3, Graphics.TOP | Graphics.LEFT);
                    g.drawString(item.label, editButton.left, exitButton.top - 20 - 5 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(AppConstants.TEXT_PREFIX, editButton.left, exitButton.top - 15 - 3, Graphics.TOP | Graphics.LEFT);
                    g.drawString(item.label, editButton.left, exitButton.top - 15 - 5 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

            // Restores the default font so the items painted after this one are not drawn small.
            g.setFont(AppConstants.FONT_DEFAULT);
        }
    }

    /**
     * Draws action buttons (edit/delete/add/exit).
     */
    private void paintButton(MenuItem item, Graphics g) {
        // Enabled buttons are light with black text; disabled (selected) ones are grey with white
        // text.
        g.setColor(0x00C0EEEB);

        if (item.selected) {
            g.setColor(0x00C0C0C0);
        }

        g.fillRect(item.left, item.top, item.width, item.height);
        g.setColor(0x00000000);
        g.drawRect(item.left, item.top, item.width, item.height);

        if (item.selected) {
            g.setColor(0x00FFFFFF);
        }

        int y = item.top + 1;

        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            y = y - 5;
        }

        g.drawString(item.label, item.left + 1 + item.width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws scrollable filter list and optional scrollbar.
     */
    private void paintList(MenuItem item, Graphics g) {
        g.setColor(0x00DFFBF9);
        // The fill leaves out the scrollbar column, which is drawn separately below.
        g.fillRect(item.left, item.top, item.width - scrollBarWidth, item.height);
        g.setColor(0x00000000);
        g.drawRect(item.left, item.top, item.width, item.height);
        // Text width excludes the padding and the scrollbar; longer entries are cut with an
        // ellipsis by truncateWithEllipsis.
        int width = item.right - item.left - listPaddingX - scrollBarWidth;
        int start = item.scroll;
        int end = item.scroll + (item.bottom - item.top) / (listPaddingY + lineHeight) - 1;

        if (end > (item.options.size() - 1)) {
            // An empty list gives end -1, so the drawing loop below is skipped.
            end = item.options.size() - 1;
        }

        int itemX = item.left + listPaddingX;
        int itemY = item.top + listPaddingY;
        int selected = item.index;

        // The highlight is placed by selected minus scroll. Its stride is lineHeight plus padding,
        // or lineHeight minus 3 on the "V8" model.
        if (selected != -1) {
            g.setColor(0x00007BFF);

            if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                g.fillRect(item.left + 1, item.top + 1 + (lineHeight - 3) * (selected - item.scroll), width - 1, lineHeight + listPaddingY - 1);
            } else {
                g.fillRect(item.left + 1, item.top + 1 + (lineHeight + listPaddingY) * (selected - item.scroll), width - 1, lineHeight + listPaddingY - 1);
            }
        }

        g.setColor(0x00000000);

        if (start != -1 && end != -1) {
            for (int i = start; i <= end; i++) {
                String element;

                // On V8 the row offset accumulates so rows match the tighter highlight spacing
                if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
                    itemY = itemY - 5;
                }

                String text = (String) item.options.elementAt(i);
                element = MailUtils.truncateWithEllipsis(text, width, g.getFont());
                g.drawString(element, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                itemY += lineHeight + listPaddingY;
            }
        }

        g.setColor(0x00000000);
        // The scrollbar column has an arrow cell scrollArrowSize pixels high at each end, with the
        // track between them.
        g.drawRect(item.right - scrollBarWidth, item.top, scrollBarWidth, item.bottom - item.top);
        g.setColor(0x00C0EEEB);
        g.fillRect(item.right - scrollBarWidth + 1, item.top + 1, scrollBarWidth - 1, scrollArrowSize - 1);
        g.fillRect(item.right - scrollBarWidth + 1, item.bottom - scrollArrowSize + 1, scrollBarWidth - 1, scrollArrowSize - 1);
        g.setColor(0x00000000);
        g.drawLine(item.right - scrollBarWidth, item.top + scrollArrowSize, item.right, item.top + scrollArrowSize);
        g.fillTriangle(item.right - scrollBarWidth + 2, item.top + (scrollArrowSize - 4), item.right - 2, item.top + (scrollArrowSize - 4), item.right - scrollBarWidth / 2, item.top + 4);
        g.drawLine(item.right - scrollBarWidth, item.bottom - scrollArrowSize, item.right, item.bottom - scrollArrowSize);
        g.fillTriangle(item.right - scrollBarWidth + 2, item.bottom - (scrollArrowSize - 4), item.right - 2, item.bottom - (scrollArrowSize - 4), item.right - scrollBarWidth / 2, item.bottom - 4);
        // Track length is the list height minus both arrow cells; the thumb length is
        // track*showing/total and its offset is track*scroll/total. Example: height 120 and arrows
        // 14 give a 92-pixel track, so 7 of 14 rows give length 46, and scroll 2 gives offset 13.
        int totalLen = (item.bottom - item.top) - 2 * scrollArrowSize;
        int showing = (item.bottom - item.top) / (listPaddingY + lineHeight);
        int total = item.options.size();

        if (total > showing) {
            int len = totalLen * showing / total;
            int start2 = item.top + scrollArrowSize + (item.scroll * totalLen / total) + 1;
            g.setColor(0x00C0C0C0);
            g.fillRect(item.right - scrollBarWidth + 1, start2, scrollBarWidth - 1, len);
        }
    }

    /**
     * Draws one radio item with selected indicator.
     */
    private void paintRadio(MenuItem item, Graphics g) {
        // The label starts 3 pixels above the circle, whose diameter is the item height. A 4-pixel
        // dot marks the toggle whose hint is "true".
        int y = item.top - 3;

        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            y = y - 5;
        }

        g.setColor(0x00C0EEEB);
        g.fillArc(item.left, item.top, item.height, item.height, 0, 360);
        g.setColor(0x00000000);
        g.drawArc(item.left, item.top, item.height, item.height, 0, 360);
        g.drawString(item.label, item.left + item.height + 2, y, Graphics.TOP | Graphics.LEFT);

        if (item.hint != null && item.hint.equals("true")) {
            g.fillArc(item.left + item.height / 2 - 1, item.top + item.height / 2 - 1, 4, 4, 0, 360);
        }
    }

    /**
     * Paints the underlined info link.
     */
    private void paintLink(MenuItem item, Graphics g) {
        int y = item.top;

        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            y = y - 5;
        }

        g.setColor(0x00007BFF);
        g.setFont(AppConstants.FONT_SMALL);
        g.drawString(item.label, item.left, y, Graphics.TOP | Graphics.LEFT);
        // The underline sits one small-font height below the item top and is not moved on "V8",
        // unlike the text.
        g.drawLine(item.left, item.top + g.getFont().getHeight(), item.right, item.top + g.getFont().getHeight());
        g.setFont(AppConstants.FONT_DEFAULT);
    }

    /**
     * Paints the recipient form title bar and label.
     */
    public final void paintTitle(Graphics g) {
        // The header gradient spans the full width. The title is centred using the default font's
        // width and drawn with a two-colour outline.
        ScrollList.fillGradient(g, 0, 0, AppConstants.SCREEN_WIDTH, headerHeight, 0x00000000);
        String titleText = this.titleText;

        g.setFont(AppConstants.FONT_DEFAULT);
        int x = (AppConstants.SCREEN_WIDTH - AppConstants.FONT_DEFAULT.stringWidth(titleText)) / 2;
        int y = 5;
        MailUtils.drawOutlinedString(titleText, x, y, g, 0x00000000, 0x00FFFFFF);
    }

    /**
     * Maps tap coordinates inside the list to scroll-arrow actions or row selection.
     */
    private void handleListPointer(int x, int y) {
        int index = 0;

        // Row from the tap height. Example: with a stride of 17, a tap 40 pixels below the top
        // gives row 2.
        index = (y - currentList.top) / (lineHeight + listPaddingY);

        // Inside the scrollbar column, the top arrow cell moves the selection up and the bottom
        // cell moves it down; the rest of the bar does nothing.
        if (x > (currentList.right - scrollBarWidth)) {
            if (y <= (currentList.top + scrollArrowSize)) {
                moveUp();
            }

            if (y >= (currentList.bottom - scrollArrowSize)) {
                moveDown();
            }
        } else {
            // Converts the row to an option index; taps below the last option are ignored.
            index = index + currentList.scroll;

            if (index > (currentList.options.size() - 1)) {
                return;
            }

            int size = (currentList.bottom - currentList.top) / (listPaddingY + lineHeight);

            // A tap in the partial row under the last full row maps to that last full row.
            // Example: with 7 rows fitting, a tap on row 7 gives 7+1 > 7, so the index steps back
            // by one.
            if ((index - currentList.scroll + 1) > size) {
                index--;
            }

            // Tapping the row that is already selected skips the repaint.
            if (index == currentList.index) {
                return;
            }

            currentList.index = index;
            repaint();
        }
    }

    /**
     * Deletes selected entry from active list.
     */
    private void removeSelected() {
        // Needs a valid selected index; run calls this only after the delete confirmation.
        currentList.options.removeElementAt(currentList.index);
        Vector options = currentList.options;

        // Deleting the last row moves the selection to the new last row, or to -1 when the list
        // empties. If that row was the top of the view, scroll follows it.
        if (options.size() <= currentList.index) {
            if (currentList.scroll == currentList.index) {
                currentList.scroll = options.size() - 1;
            }

            currentList.index = options.size() - 1;
        }

        int size = (currentList.bottom - currentList.top) / (listPaddingY + lineHeight);

        // When fewer options remain from scroll down than fit, scroll is pulled back so the view
        // stays full, but never below 0. Example: 7 rows fit, 10 options left and scroll 5 give
        // 10-5 < 7, so scroll becomes 3.
        if ((options.size() - currentList.scroll) < size) {
            currentList.scroll = options.size() - size;

            if (currentList.scroll < 0) {
                currentList.scroll = 0;
            }
        }

        // Disables edit and delete if the list is now empty.
        updateButtons();
    }

    /**
     * Callback after a text-entry screen closes; stores the new/edited value.
     */
    public final void onAction() {
        // The text the input screen left in inputBuffer.
        String newItem = (String) inputBuffer.elementAt(0);

        // Edit writes the text back at the selected row as given. Add appends only non-null,
        // non-empty text and selects row 0 if nothing was selected.
        if (pendingAction == 1) {
            currentList.options.setElementAt(newItem, currentList.index);
        } else if (pendingAction == 2 && newItem != null && !newItem.equals("")) {
            currentList.options.addElement(newItem);

            if (currentList.index == -1) {
                currentList.index = 0;
            }
        }

        updateButtons();
        repaint();
    }

    /**
     * Loads existing sender/subject filters into the four lists (address/subject × name/ID).
     */
    public final void loadEntries(Vector entries) {
        Vector keys = entries;
        // Marks the form as loaded: exitButton.selected switches back to the confirmation path and
        // is one condition for drawing the info link.
        exitButton.selected = true;
        addrNameList.options.removeAllElements();
        addrIdList.options.removeAllElements();
        subjNameList.options.removeAllElements();
        subjIdList.options.removeAllElements();
        // The slot is captured before currentList is reassigned, so the chosen list replaces the
        // same entry in items.
        int pos = items.indexOf(currentList);
        addrNameToggle.visible = true;
        addrIdToggle.visible = true;
        subjNameToggle.visible = false;
        subjIdToggle.visible = false;
        currentList = addrNameList;
        mode = 0;

        // Each entry's first four characters, "ADDR" or "SUBJ" matched without case, pick the tab.
        // The fifth character, "N" or "I", picks the kind, and the rest is the value. Example:
        // "ADDRNfoo" adds "foo" to addrNameList. An entry shorter than five characters makes
        // substring throw.
        for (int i = 0; i < keys.size(); i++) {
            String item = (String) keys.elementAt(i);

            if (MailUtils.equalsIgnoreCase(item.substring(0, 4), "ADDR")) {
                // Each matching entry resets mode, tab and toggle hints and sets index 0, so the
                // last entry decides which tab and kind are shown.
                mode = 0;
                infoLink.visible = false;
                addrTab.hint = "true";
                subjTab.hint = "false";

                if (MailUtils.equalsIgnoreCase(item.substring(4, 5), "N")) {
                    addrNameList.options.addElement(item.substring(5, item.length()));
                    addrNameList.index = 0;
                    addrNameToggle.hint = "true";
                    addrIdToggle.hint = "false";
                    currentList = addrNameList;
                } else if (MailUtils.equalsIgnoreCase(item.substring(4, 5), "I")) {
                    addrIdList.options.addElement(item.substring(5, item.length()));
                    addrIdList.index = 0;
                    addrNameToggle.hint = "false";
                    addrIdToggle.hint = "true";
                    currentList = addrIdList;
                }
            } else if (MailUtils.equalsIgnoreCase(item.substring(0, 4), "SUBJ")) {
                mode = 1;
                infoLink.visible = false;
                addrTab.hint = "false";
                subjTab.hint = "true";

                if (MailUtils.equalsIgnoreCase(item.substring(4, 5), "N")) {
                    subjNameList.options.addElement(item.substring(5, item.length()));
                    subjNameList.index = 0;
                    subjNameToggle.hint = "true";
                    subjIdToggle.hint = "false";
                    currentList = subjNameList;
                } else if (MailUtils.equalsIgnoreCase(item.substring(4, 5), "I")) {
                    subjIdList.options.addElement(item.substring(5, item.length()));
                    subjIdList.index = 0;
                    subjNameToggle.hint = "false";
                    subjIdToggle.hint = "true";
                    currentList = subjIdList;
                }
            }
        }

        // Toggle visibility follows the final mode, so only the shown tab's pair can be tapped or
        // focused.
        addrNameToggle.visible = mode == 0;
        addrIdToggle.visible = mode == 0;
        subjNameToggle.visible = mode == 1;
        subjIdToggle.visible = mode == 1;
        items.setElementAt(currentList, pos);
        // Add is enabled only once entries have been loaded.
        addButton.selected = false;
        updateButtons();
    }

    /**
     * Enables/disables edit/delete actions based on list selection.
     */
    private void updateButtons() {
        // selected means disabled, so edit and delete are usable only while the active list has a
        // selected row.
        if (currentList.index != -1) {
            editButton.selected = false;
            deleteButton.selected = false;
        } else {
            editButton.selected = true;
            deleteButton.selected = true;
        }
    }

    /**
     * Finds next/previous enabled form item by key direction.
     */
    private int nextFocusable(int index, int direction) {
        MenuItem item;

        // Forward search starts at index+1 and wraps to the start; backward search starts at
        // index-1 and wraps to the end. Only visible items with selected unset qualify, and -1 is
        // returned if none does. With index -1, a forward search begins at 0.
        if (direction == AppConstants.KEY_DOWN) {
            for (int i = index + 1; i < items.size(); i++) {
                item = (MenuItem) items.elementAt(i);

                if (item.visible) {
                    if (!item.selected) {
                        return i;
                    }
                }
            }

            for (int i = 0; i < items.size(); i++) {
                item = (MenuItem) items.elementAt(i);

                if (item.visible) {
                    if (!item.selected) {
                        return i;
                    }
                }
            }
        } else {
            for (int i = index - 1; i > -1; i--) {
                item = (MenuItem) items.elementAt(i);

                if (item.visible) {
                    if (!item.selected) {
                        return i;
                    }
                }
            }

            for (int i = items.size() - 1; i > -1; i--) {
                item = (MenuItem) items.elementAt(i);

                if (item.visible) {
                    if (!item.selected) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Opens text input to edit the selected filter entry.
     */
    private void editItem() {
        // This canvas is passed for both callback parameters, and the result comes back through
        // onAction reading inputBuffer. mode picks the last argument: 100 for the address tab, 50
        // for the subject tab.
        pendingAction = 1;
        TextInputScreen screen = null;

        if (mode == 0) {
            screen = new TextInputScreen(AppConstants.TEXT_EDIT_TITLE, (String) currentList.options.elementAt(currentList.index), this, this, inputBuffer, 100);
        } else {
            screen = new TextInputScreen(AppConstants.TEXT_EDIT_TITLE, (String) currentList.options.elementAt(currentList.index), this, this, inputBuffer, 50);
        }

        MIDApp.instance.showScreen(screen);
    }

    /**
     * Opens text input to append a new filter entry.
     */
    private void addEntry() {
        // Counts only the list of the chosen kind in the shown tab, which is the list new entries
        // go into.
        int total = 0;

        if (mode == 0) {
            if (addrNameToggle.hint.equals("true")) {
                total += addrNameList.options.size();
            } else if (addrIdToggle.hint.equals("true")) {
                total += addrIdList.options.size();
            }
        } else if (subjNameToggle.hint.equals("true")) {
            total += subjNameList.options.size();
        } else if (subjIdToggle.hint.equals("true")) {
            total += subjIdList.options.size();
        }

        if (total < AppConstants.MAX_ENTRY_COUNT) {
            pendingAction = 2;
            TextInputScreen screen = null;

            if (mode == 0) {
                screen = new TextInputScreen(AppConstants.LABEL_ADD, "", this, this, inputBuffer, 100);
            } else {
                screen = new TextInputScreen(AppConstants.LABEL_ADD, "", this, this, inputBuffer, 50);
            }

            MIDApp.instance.showScreen(screen);
        } else {
            // At MAX_ENTRY_COUNT a message screen replaces the input screen. repaint and
            // serviceRepaints draw it at once, since this can run on the UI thread.
            LinkScreen screen = null;
            screen = new LinkScreen(AppConstants.MSG_MAX_REACHED, this, AppConstants.CMD_BACK, null, null);
            MIDApp.instance.showScreen(screen);
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    /**
     * Uploads all address/subject filters and returns to the previous screen on success.
     */
    private void submitEntries() {
        Vector allEntries = new Vector(1);
        // statusText stays set after the call unless an error message replaces it.
        statusText = AppConstants.MSG_SENDING;

        // The status screen with a stop command is shown and forced to paint before the blocking
        // upload.
        LinkScreen status = new LinkScreen(statusText, this, AppConstants.CMD_STOP, null, null);
        MIDApp.instance.showScreen(status);
        status.repaint();
        status.serviceRepaints();

        // The lock flag is checked before the entries are built and again before the upload. If it
        // is set at either point nothing is sent, and it is cleared at the end.
        if (!LockObjects.locked) {
            Vector entries = new Vector(1);
            entries = null;

            // Only the chosen kind of each tab is sent, address entries first, each as a prefix
            // plus the text. Example: the name kind holding "bob" sends "ADDR N bob".
            if (addrNameToggle.hint.equals("true")) {
                Vector list = addrNameList.options;

                for (int i = 0; i < list.size(); i++) {
                    String text = (String) list.elementAt(i);
                    allEntries.addElement("ADDR N " + text);
                }
            } else if (addrIdToggle.hint.equals("true")) {
                Vector list = addrIdList.options;

                for (int i = 0; i < list.size(); i++) {
                    String text = (String) list.elementAt(i);
                    allEntries.addElement("ADDR I " + text);
                }
            }

            if (subjNameToggle.hint.equals("true")) {
                Vector list = subjNameList.options;

                for (int i = 0; i < list.size(); i++) {
                    String text = (String) list.elementAt(i);
                    allEntries.addElement("SUBJ N " + text);
                }
            } else if (subjIdToggle.hint.equals("true")) {
                Vector list = subjIdList.options;

                for (int i = 0; i < list.size(); i++) {
                    String text = (String) list.elementAt(i);
                    allEntries.addElement("SUBJ I " + text);
                }
            }

            if (!LockObjects.locked) {
                MailClient client = new MailClient((byte) 0, host);
                // result >= 0 goes back to the previous screen. -500 falls through to clear the
                // lock with no message, and any other negative shows its error text with a back
                // command.
                int result = client.uploadFilters(allEntries);
                client.resetCancel();

                if (result >= 0) {
                    MIDApp.instance.showScreen(MIDApp.instance.previousScreen);
                    return;
                }

                if (result != -500) {
                    statusText = AppConstants.getErrorMessage(result);
                    LinkScreen errorScreen = new LinkScreen(statusText, this, AppConstants.CMD_BACK, null, null);
                    MIDApp.instance.showScreen(errorScreen);
                    repaint();
                    return;
                }
            }
        }

        LockObjects.locked = false;
    }

    /**
     * Switches active view to the address tab.
     */
    private void showAddressTab() {
        // The slot is captured before any swap; nothing changes when the address tab is already
        // shown.
        int pos = items.indexOf(currentList);

        if (mode != 0) {
            mode = 0;
            infoLink.visible = false;
            addrTab.hint = "true";
            subjTab.hint = "false";
            addrNameToggle.visible = true;
            addrIdToggle.visible = true;
            subjNameToggle.visible = false;
            subjIdToggle.visible = false;

            // Restores the kind last chosen for this tab, defaulting to the name list.
            if (addrIdToggle.hint != null && addrIdToggle.hint.equals("true")) {
                currentList = addrIdList;
            } else {
                currentList = addrNameList;
            }

            items.setElementAt(currentList, pos);
            updateButtons();
            repaint();
        }
    }

    /**
     * Switches active view to the subject tab.
     */
    private void showSubjectTab() {
        // Mirror of showAddressTab for mode 1 and the subject lists.
        int pos = items.indexOf(currentList);

        if (mode != 1) {
            mode = 1;
            infoLink.visible = false;
            addrTab.hint = "false";
            subjTab.hint = "true";
            addrNameToggle.visible = false;
            addrIdToggle.visible = false;
            subjNameToggle.visible = true;
            subjIdToggle.visible = true;

            if (subjIdToggle.hint != null && subjIdToggle.hint.equals("true")) {
                currentList = subjIdList;
            } else {
                currentList = subjNameList;
            }

            items.setElementAt(currentList, pos);
            updateButtons();
            repaint();
        }
    }

    /**
     * Switches sender filter list to name-based entries.
     */
    private void selectAddrNameList() {
        // The warning alert is shown with a 5000 ms timeout, but the list switch below does not
        // wait for it. Entries of the other kind stay in their list, yet submitEntries sends only
        // the chosen kind.
        Alert alert = new Alert(AppConstants.TITLE_WARNING, alertText, null, AlertType.WARNING);
        alert.setTimeout(5000);
        alert.addCommand(AppConstants.CMD_BACK);
        MIDApp.instance.setScreen(alert);
        addrNameToggle.hint = "true";
        int pos = items.indexOf(currentList);
        addrIdToggle.hint = "false";
        currentList = addrNameList;
        items.setElementAt(currentList, pos);
        updateButtons();
        repaint();
    }

    /**
     * Switches sender filter list to ID-based entries.
     */
    private void selectAddrIdList() {
        // Same as selectAddrNameList, but for the address ID list.
        Alert alert = new Alert(AppConstants.TITLE_WARNING, alertText, null, AlertType.WARNING);
        alert.setTimeout(5000);
        alert.addCommand(AppConstants.CMD_BACK);
        MIDApp.instance.setScreen(alert);
        addrIdToggle.hint = "true";
        int pos = items.indexOf(currentList);
        addrNameToggle.hint = "false";
        currentList = addrIdList;
        items.setElementAt(currentList, pos);
        updateButtons();
        repaint();
    }

    /**
     * Switches subject filter list to name-based entries.
     */
    private void selectSubjNameList() {
        // Same pattern for the subject tab's name list.
        Alert alert = new Alert(AppConstants.TITLE_WARNING, alertText, null, AlertType.WARNING);
        alert.setTimeout(5000);
        alert.addCommand(AppConstants.CMD_BACK);
        MIDApp.instance.setScreen(alert);
        subjNameToggle.hint = "true";
        int pos = items.indexOf(currentList);
        subjIdToggle.hint = "false";
        currentList = subjNameList;
        items.setElementAt(currentList, pos);
        updateButtons();
        repaint();
    }

    /**
     * Switches subject filter list to ID-based entries.
     */
    private void selectSubjIdList() {
        // Same pattern for the subject tab's ID list.
        Alert alert = new Alert(AppConstants.TITLE_WARNING, alertText, null, AlertType.WARNING);
        alert.setTimeout(5000);
        alert.addCommand(AppConstants.CMD_BACK);
        MIDApp.instance.setScreen(alert);
        subjIdToggle.hint = "true";
        int pos = items.indexOf(currentList);
        subjNameToggle.hint = "false";
        currentList = subjIdList;
        items.setElementAt(currentList, pos);
        updateButtons();
        repaint();
    }

    /**
     * Moves selection/scroll upward in active list.
     */
    private void moveUp() {
        // currentSize is the number of rows that fit in the list.
        int currentSize = (currentList.bottom - currentList.top) / (listPaddingY + lineHeight);
        currentList.index--;

        // Moving above the first row wraps to the last and scrolls so the final page is full.
        // Example: 10 options with 7 rows give scroll 3. An empty list ends at index -1 with
        // scroll 0.
        if (currentList.index < 0) {
            currentList.index = currentList.options.size() - 1;

            if (currentList.options.size() <= currentSize) {
                currentList.scroll = 0;
            } else {
                currentList.scroll = currentList.options.size() - currentSize;
            }
        } else {
            // Scrolls by one when the selection moves above the top visible row.
            if (currentList.index < currentList.scroll) {
                currentList.scroll--;
            }
        }

        repaint();
    }

    /**
     * Moves selection/scroll downward in active list.
     */
    private void moveDown() {
        int currentSize = (currentList.bottom - currentList.top) / (listPaddingY + lineHeight);
        currentList.index++;

        // Moving past the last row wraps to the first with scroll 0; an empty list gives -1.
        if (currentList.options.size() <= currentList.index) {
            currentList.index = currentList.options.size() > 0 ? 0 : -1;
            currentList.scroll = 0;
        } else {
            // Scrolls by one when the selection passes the bottom visible row. Example: 7 rows,
            // scroll 0 and index 7 give 0+6 < 7, so scroll becomes 1.
            if ((currentList.scroll + currentSize - 1) < currentList.index) {
                currentList.scroll++;
            }
        }

        repaint();
    }

    /**
     * Opens a text screen bound to the input field; its entries are merged into the active list on repaint.
     */
    private void openInput() {
        // paint merges the text from inputField when this canvas is shown again.
        TextScreen screen = new TextScreen(2, this, inputField);
        MIDApp.instance.showScreen(screen);
    }

    /**
     * Runs the pending delete confirmation, upload or exit confirmation.
     */
    public final void run() {
        // Delete resets addrResult, shows the confirmation and polls every 200 ms. Any answer
        // other than RESULT_CANCELLED removes the selected row.
        if (pendingAction == 0) {
            addrResult = AppConstants.RESULT_PENDING;
            String question = AppConstants.PROMPT_SEND_CONFIRM;
            BrowserCanvas confirm = new BrowserCanvas((byte) 2, question, this);
            MIDApp.instance.showScreen(confirm);

            while (addrResult == AppConstants.RESULT_PENDING) {
                MailUtils.sleep(200L);
            }

            if (addrResult == AppConstants.RESULT_CANCELLED) {
                return;
            }

            removeSelected();
            highlighted = false;
            repaint();
            return;
        }

        // Action 3 has no work here.
        if (pendingAction == 3) {
            return;
        }

        if (pendingAction == 4) {
            submitEntries();
            return;
        }

        // Exit polls subjResult the same way. On confirmation it opens a new MainMenu; on cancel
        // it returns without showing any screen.
        if (pendingAction == 5) {
            subjResult = AppConstants.RESULT_PENDING;
            String question = AppConstants.PROMPT_EXIT_CONFIRM;
            BrowserCanvas confirm = new BrowserCanvas((byte) 3, question, this);
            MIDApp.instance.showScreen(confirm);

            while (subjResult == AppConstants.RESULT_PENDING) {
                MailUtils.sleep(200L);
            }

            if (subjResult == AppConstants.RESULT_CANCELLED) {
                return;
            }

            MainMenu menu = new MainMenu();
            MIDApp.instance.showScreen(menu);
        }
    }
}
