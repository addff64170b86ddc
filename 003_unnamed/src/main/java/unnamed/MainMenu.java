/*
 * Seven-row main menu drawn on a ScrollList, with a header bar and an icon and label for each row.
 * Up/down keys and pointer taps move the selection. saveSelection copies selectedIndex and
 * topIndex into AppConstants, so a new menu reopens on the same row. Fire, the left soft key or a
 * tap on the pressed row runs activateSelection, which opens the screen for that row on the
 * current account. Up and down presses also build a 0/1 string that keyPressed compares with a
 * hidden code.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends ScrollList implements Callback {
    private long lastKeyTime;
    private long lastReleaseTime;
    private boolean pending = false;
    private String input = "";
    public int pressedIndex;
    private Vector menuItems = new Vector();

    public MainMenu() {
        new Vector(1);
        super.itemCount = 7;
        super.topIndex = AppConstants.mainMenuTopIndex;
        super.selectedIndex = AppConstants.mainMenuSelectedIndex;
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
        init();
    }

    public final void init() {
        super.itemCount = 7;
        menuItems.addElement(AppConstants.firstMenuText);
        menuItems.addElement(AppConstants.secondMenuText);
        menuItems.addElement(AppConstants.thirdMenuText);
        menuItems.addElement(AppConstants.fourthMenuText);
        menuItems.addElement(AppConstants.fifthMenuText);
        menuItems.addElement(AppConstants.sixthMenuText);
        menuItems.addElement(AppConstants.seventhMenuText);
    }

    /**
     * Appends the labels again without clearing menuItems. paintRow reads only indices 0 to 6.
     */
    public final void refresh() {
        super.itemCount = 7;
        menuItems.addElement(AppConstants.firstMenuText);
        menuItems.addElement(AppConstants.secondMenuText);
        menuItems.addElement(AppConstants.thirdMenuText);
        menuItems.addElement(AppConstants.fourthMenuText);
        menuItems.addElement(AppConstants.fifthMenuText);
        menuItems.addElement(AppConstants.sixthMenuText);
        menuItems.addElement(AppConstants.seventhMenuText);
    }

    public final void paintOverlay(Graphics g) {
        g.setColor(11066879);

        g.setFont(AppConstants.menuFont);
        ScrollList.updateFontHeight(g.getFont());

        // Rows start below the header bar, whose height is one line of the menu font.
        super.listY = ScrollList.getFontHeight();

        ScrollList.fillGradient(g, 0, 0, AppConstants.screenWidth, ScrollList.getFontHeight(), 0);

        final String text = AppConstants.headerText;
        // Centers the header text, e.g. a screen 240 wide and text 100 wide give x = 70.
        final int x = (AppConstants.screenWidth - AppConstants.menuFont.stringWidth(text)) / 2;

        MailUtils.drawOutlinedString(text, x, 5, g, 0, 16777215);
    }

    public final void paintRow(int i, Graphics g) {
        // itemCount is forced to 7 on every row paint, so indexes above 6 draw nothing.
        super.itemCount = 7;
        if (i > super.itemCount - 1) {
            return;
        }

        if (i % 2 != 0) {
            g.setColor(15790320);
        } else {
            g.setColor(16777215);
        }

        // The selection gradient starts 38 px right of listX and stops at the scroll bar. Row tops
        // are listY + (i - topIndex) * rowHeight, e.g. listY 20, rowHeight 30, topIndex 2 and i 4
        // give 80.
        if (super.itemCount > 0 && i == super.selectedIndex) {
            ScrollList.fillGradient(g, super.listX + 38, super.listY + (i - super.topIndex) * super.rowHeight + 1, super.scrollBarX - super.listX - 38,
                    super.rowHeight - 2, 1);
        }

        if (iconFor(i) != null) {
            // Centers a 24 px tall icon in the row, e.g. a row top of 80 and rowHeight 30 put the
            // icon top at 83. Anchor 20 is TOP|LEFT.
            g.drawImage(iconFor(i), super.listX + 8, super.listY + (i - super.topIndex) * super.rowHeight + super.rowHeight / 2 - 12, 20);
        }

        int nameY = super.listY;
        // On the 'V8' device model, labels are drawn 5 px higher.
        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            nameY -= 5;
        }

        if (menuItems.elementAt(i) != null) {
            final String s = (String) menuItems.elementAt(i);

            g.setColor(0);
            g.setFont(AppConstants.menuFont);
            g.drawString(s, super.listX + 42, nameY + (i - super.topIndex) * super.rowHeight + 3, 20);
        }
    }

    private Image iconFor(int index) {
        // Indexes 0 to 5 map one to one; any other index, 6 included, gets the seventh icon.
        switch (index) {
        case 0:
            return AppConstants.firstMenuIcon;
        case 1:
            return AppConstants.secondMenuIcon;
        case 2:
            return AppConstants.thirdMenuIcon;
        case 3:
            return AppConstants.fourthMenuIcon;
        case 4:
            return AppConstants.fifthMenuIcon;
        case 5:
            return AppConstants.sixthMenuIcon;
        default:
            return AppConstants.seventhMenuIcon;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        // A partly entered code is dropped once more than 9 seconds have passed since the last key
        // release.
        if (lastKeyTime - lastReleaseTime > 9000L && input.length() > 1) {
            clearInput();
        }

        // Keys are ignored while the list is painting.
        if (!super.painting) {
            if (keyCode == AppConstants.keyUp) {
                final boolean bl = pending;
                // The first up press starts a code sequence, and an up after '00' restarts it, so
                // up, up, up leaves '0' rather than '000'.
                if (!bl || bl && input.trim().equals("00")) {
                    clearInput();
                    pending = true;
                }

                input = new StringBuffer().append(input).append("0").toString();
                scrollByRows(-1);
                scrollBy(-1);
                saveSelection();
                repaint();
            } else if (keyCode == AppConstants.keyDown) {
                // Down adds '1' only after an up press has started a sequence.
                if (pending) {
                    input = input + "1";
                }

                scrollByRows(1);
                scrollBy(1);
                saveSelection();
                repaint();
            } else if (keyCode != AppConstants.keyLeftSoft && keyCode != AppConstants.keyFire) {
                if (keyCode == AppConstants.keyRightSoft) {
                    clearInput();
                    MIDApp.instance.exit();
                } else if (keyCode == AppConstants.keyLeft || keyCode == AppConstants.keyRight) {
                    clearInput();
                } else {
                    clearInput();
                }
            } else {
                // The left soft key and fire open the selected row.
                clearInput();
                activateSelection();
                saveSelection();
                repaint();
            }

            // up and down presses build a 0/1 sequence; the matching code opens a hidden form
            if (input != null && !input.trim().equals("") && input.trim().equals(AppConstants.hiddenMenuCode)) {
                MIDApp.instance.replacePrevious(this);
                ApnEditForm dummy = new ApnEditForm((byte) 6, MIDApp.currentAccount);
                MIDApp.instance.showScreen(dummy);
                clearInput();
                return;
            }

            // A wrong sequence that has reached the code length is dropped, so the next up starts
            // over.
            if (input != null && input.trim().length() == AppConstants.hiddenMenuCode.length()) {
                clearInput();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        lastReleaseTime = System.currentTimeMillis();
    }

    public final void keyRepeated(int keyCode) {
        // Held up or down keys scroll at most once every 300 ms and cancel any code in progress.
        final long currentTime = System.currentTimeMillis();

        if (keyCode == AppConstants.keyUp) {
            if (currentTime - lastKeyTime >= 300L) {
                clearInput();

                lastKeyTime = currentTime;
                scrollByRows(-1);
                scrollBy(-1);
                saveSelection();
                repaint();
            }
        } else {
            final long repeatTime;
            if (keyCode == AppConstants.keyDown && (repeatTime = System.currentTimeMillis()) - lastKeyTime >= 300L) {
                clearInput();

                lastKeyTime = repeatTime;
                scrollByRows(1);
                scrollBy(1);
                saveSelection();
                repaint();
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        // Remembers the row under the press, so pointerReleased activates only a row that was
        // pressed and released in the same place.
        pressedIndex = rowAt(x, y);
        super.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        super.dragState = -1;
        final int clickedRow;
        // rowAt returns -1 outside the rows. A release on a different row from the press does
        // nothing.
        if ((clickedRow = rowAt(x, y)) == -1 || clickedRow != pressedIndex) {
            return;
        }

        // Releases on the scroll bar strip at the right edge do not select a row.
        if (x <= AppConstants.screenWidth - super.scrollBarThickness) {
            final int n = clickedRow;
            if (n != -1) {
                // rowAt gives an offset among the visible rows, so topIndex is added to get the
                // item index.
                super.selectedIndex = n + super.topIndex;

                repaint();
                // serviceRepaints draws the new highlight before the next screen is opened.
                serviceRepaints();
                activateSelection();
                saveSelection();
            }
        }
    }

    private void saveSelection() {
        AppConstants.mainMenuSelectedIndex = super.selectedIndex;
        AppConstants.mainMenuTopIndex = super.topIndex;

        // itemCache in AppConstants is emptied on every selection change.
        AppConstants.itemCache.removeAllElements();
        AppConstants.itemCache.trimToSize();
    }

    private void activateSelection() {
        MIDApp.instance.replacePrevious(this);
        // Every row works on the current account, so none opens without one.
        if (MIDApp.currentAccount == null) {
            return;
        }

        // Rows 0, 5 and 6 open only when isOption0() is true for the account; rows 1 to 4 open for
        // any account. Rows 2 and 3 open the same ModeScreen, with mode 1 and mode 2.
        switch (super.selectedIndex) {
        case 0:
            if (MIDApp.currentAccount != null && MIDApp.currentAccount.isOption0()) {
                ApnEditForm cfg = new ApnEditForm((byte) 4, MIDApp.currentAccount);
                MIDApp.instance.showScreen(cfg);
            }
            break;
        case 1:
            MIDApp.instance.showScreen(new ApnEditForm((byte) 2, MIDApp.currentAccount));
            break;
        case 2:
            MIDApp.instance.showScreen(new ModeScreen(1, MIDApp.currentAccount, this));
            break;
        case 3:
            MIDApp.instance.showScreen(new ModeScreen(2, MIDApp.currentAccount, this));
            break;
        case 4:
            MIDApp.instance.showScreen(new SettingsScreen("set", MIDApp.currentAccount));
            break;
        case 5:
            if (MIDApp.currentAccount != null && MIDApp.currentAccount.isOption0()) {
                MIDApp.instance.replacePrevious(this);
                BrowserCanvas list = new BrowserCanvas(7, AppConstants.browserTitle, this, this);
                MIDApp.instance.showScreen(list);
            }
            break;
        case 6:
            if (MIDApp.currentAccount != null && MIDApp.currentAccount.isOption0()) {
                MIDApp.instance.replacePrevious(this);
                MIDApp.instance.showScreen(new AccountScreen(MIDApp.currentAccount));
            }
            break;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AppConstants.backCommand) {
            MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
        }
    }

    public final void onAction() {
        // Runs the fetch task on a new thread, so this call returns at once.
        MailSyncTask task = new MailSyncTask(MailSyncTask.ACTION_FETCH, MIDApp.currentAccount);
        new Thread(task).start();
    }

    public final void onResult(String entResult) {}

    private void clearInput() {
        // Resets the hidden-code sequence.
        pending = false;
        input = "";
    }
}
