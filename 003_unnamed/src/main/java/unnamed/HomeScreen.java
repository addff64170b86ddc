/*
 * Draws the folder overview as a scrolling list of text rows, rebuilt from the MIDApp counters by
 * init. Up/Down and Fire or a tap open a row. A row maps to a folder number for createMailList,
 * and the row index is saved in AppConstants.mainRowIndex so a new HomeScreen opens on the same
 * row.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The folder overview of the current account: inbox, outbox, sent, drafts and the custom folders,
 * each with its counts. Without a current account it has one row that opens the account list.
 */
public final class HomeScreen extends ScrollList {
    private final Command menuCommand = new Command(AppConstants.menuText, Command.SCREEN, 1);
    private final Command foldersCommand = new Command(AppConstants.folderFormTitle, Command.SCREEN, 2);
    private String[] rows = new String[0];

    public HomeScreen() {
        // This restores the row that the last open() stored.
        selectedIndex = AppConstants.mainRowIndex;
        addCommand(menuCommand);
        addCommand(AppConstants.backCommand);
        // The Folders command is only added when an account is current at construction time.
        if (MIDApp.currentAccount != null) addCommand(foldersCommand);
        setCommandListener(this);
        init();
    }

    public final void init() {
        if (MIDApp.currentAccount == null) {
            rows = new String[] { AppConstants.accountTitle };
        } else {
            Counter[] slots = MIDApp.slots == null ? new Counter[0] : MIDApp.slots;
            rows = new String[4 + slots.length];
            // Each count shows the MIDApp counter read beside it; custom slots show added/removed.
            rows[0] = AppConstants.inboxName + " (" + MIDApp.activeCount + "/" + MIDApp.inboxCount + ")";
            rows[1] = AppConstants.outboxName + " (" + MIDApp.draftCount + ")";
            rows[2] = AppConstants.sentName + " (" + MIDApp.sentCount + ")";
            rows[3] = AppConstants.draftsName + " (" + MIDApp.trashCount + ")";
            for (int i = 0; i < slots.length; i++) {
                rows[4 + i] = slots[i].label + " (" + slots[i].added + "/" + slots[i].removed + ")";
            }
        }
        // If the list shrank, the saved index is reset, for example index 6 with only 5 rows falls
        // back to 0.
        itemCount = AppConstants.mainItemCount = rows.length;
        if (selectedIndex >= itemCount) selectedIndex = 0;
        scrollBy(0);
    }

    public final void refresh() {
        init();
    }

    public final void paintOverlay(Graphics g) {
        g.setFont(AppConstants.listFont);
        updateFontHeight(g.getFont());
        // The header band is one font line tall; listY starts the rows just below it.
        listY = getFontHeight();
        fillGradient(g, 0, 0, AppConstants.screenWidth, listY, 0);
        String head = MIDApp.currentAccount == null ? AppConstants.mainMenuTitle : MIDApp.currentAccount.address;
        MailUtils.drawOutlinedString(head, (AppConstants.screenWidth - g.getFont().stringWidth(head)) / 2, 2, g, 0, 0xFFFFFF);
    }

    public final void paintRow(int i, Graphics g) {
        // A row's top is listY plus its offset from the first visible row; for example, listY 20,
        // topIndex 2, rowHeight 18 and i 4 give 20 + 2*18 = 56.
        int y = listY + (i - topIndex) * rowHeight;
        // The highlight is inset by one pixel at the top and bottom and stops at the scroll bar.
        if (i == selectedIndex) fillGradient(g, listX, y + 1, scrollBarX - listX, rowHeight - 2, 1);
        g.setColor(0);
        g.setFont(AppConstants.listFont);
        // The text is centred vertically within the row height.
        g.drawString(rows[i], listX + 8, y + (rowHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == AppConstants.keyUp || keyCode == AppConstants.keyDown) {
            scrollByRows(keyCode == AppConstants.keyUp ? -1 : 1);
            scrollBy(0);
        } else if (keyCode == AppConstants.keyFire) {
            open();
        }
    }

    protected void pointerReleased(int x, int y) {
        // rowAt gives a row relative to topIndex, or -1 outside the list, so topIndex is added to
        // get the absolute index.
        int row = rowAt(x, y);
        if (row != -1) {
            selectedIndex = row + topIndex;
            open();
        }
    }

    private void open() {
        AppConstants.mainRowIndex = selectedIndex;
        // The screen is passed to replacePrevious before the switch, as in commandAction.
        MIDApp.instance.replacePrevious(this);
        if (MIDApp.currentAccount == null) {
            MIDApp.instance.showScreen(new ScreenHolder(this));
        } else {
            // Rows 0 to 3 map to folders 1 to 4, matching the received, outbox, sent and draft
            // kinds; a custom slot maps to its total plus 6, so a slot with total 3 opens folder
            // 9.
            int folder = selectedIndex < 4 ? selectedIndex + 1 : MIDApp.slots[selectedIndex - 4].total + 6;
            MIDApp.instance.showScreen(MIDApp.instance.createMailList(folder));
        }
    }

    public final void commandAction(Command c, Displayable d) {
        MIDApp.instance.replacePrevious(this);
        if (c == menuCommand) {
            MIDApp.instance.showScreen(new MainMenu());
        } else if (c == foldersCommand) {
            MIDApp.instance.showScreen(new MailFolderForm(0, "", "", MIDApp.currentAccount, null));
        } else if (c == AppConstants.backCommand) {
            // Back opens the ScreenHolder, the same screen the single row opens when no account is
            // current.
            MIDApp.instance.showScreen(new ScreenHolder(this));
        }
    }
}
