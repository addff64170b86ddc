/*
 * Shows a scrollable list of mail accounts and leads from it to an account's folders or settings
 * form, the menus, help, sync and deletion. The first constructor loads accounts from the stored
 * login list and restores the scroll position saved in AppConstants. The second shows a given
 * array in search mode, offering only add and back. Both start a thread on this object. init()
 * works in two modes chosen by the reloading flag: it either builds one label per account and
 * clamps the scroll state, or it reconnects and sets a title. onResult either starts that reload
 * or removes an account's login, record stores and files; the row indices are copied into
 * AppConstants so that a new instance can restore them.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenHolder extends ScrollList implements CommandListener, Runnable, Callback
{
    /**
     * Set on each press; keyPressed measures the idle gap from the last release with it, and
     * keyRepeated uses it to space out repeats.
     */
    private long lastKeyPressTime;
    private long lastKeyReleaseTime;
    /**
     * Set only by the 0 key, and 1 digits are appended only while it is true, so a digit sequence
     * always begins with 0.
     */
    private boolean digitsPending = false;
    private String digitInput = "";
    /**
     * Chooses which status label paintOverlay draws, and so whether commandAction treats the
     * screen as busy.
     */
    private boolean searchMode = false;
    /**
     * Written on each overlay paint; while it equals busyLabel, commandAction ignores every
     * command after back.
     */
    private String statusText = "";
    private String selectedAccountName;
    /**
     * Created only by the search-mode constructor; in normal mode it stays null, so the matching
     * branch in commandAction cannot be taken.
     */
    private Command addAccountCommand = null;
    public LinkScreen currentAlert;
    /**
     * Shared by all instances: a sync sets it and the reload branch of init clears it, and while
     * it is set a second sync only shows the please-wait alert.
     */
    public static boolean busy = false;
    /**
     * Set by onResult before it starts a thread, so that init reconnects instead of building the
     * list.
     */
    public boolean reloading = false;
    public Displayable parentScreen;
    public MailAccount[] accounts = null;
    /**
     * Row under the pointer at press time; pointerReleased opens a row only when the release lands
     * on this same row, so a drag across rows opens nothing.
     */
    public int pressedIndex;
    /**
     * Display label per account, in the same order as accounts, so paintRow can use one index for
     * both.
     */
    private Vector listItems = new Vector();
    public Command menuCommand = new Command(AppConstants.menuText, AppConstants.menuText, 1, 5);

    /**
     * Normal mode. Accounts come from the logins listed in MIDApp.settings.accountInfo. The scroll
     * position is restored from AppConstants, and init() clamps it if the list has since shrunk.
     */
    public ScreenHolder(final Displayable parent)
    {
        this.searchMode = false;
        this.parentScreen = parent;
        this.accounts = null;
        this.accounts = new MailRecordStore().getAccounts(MIDApp.settings.accountInfo, false);
        // Stores this screen's parent as the app's return screen, but only when a parent was
        // given.
        if (this.parentScreen != null)
            MIDApp.settings.returnScreen = this.parentScreen;
        super.topIndex = AppConstants.savedTopIndex;
        super.selectedIndex = AppConstants.savedSelectedIndex;
        final Thread t = new Thread(this);
        t.start();
        this.addCommand(this.menuCommand);
        this.addCommand(AppConstants.manageCommand);
        // Without accounts there is nothing to delete, so back is offered in place of delete.
        if (this.accounts == null)
            this.addCommand(AppConstants.backCommand);
        else
            this.addCommand(AppConstants.deleteCommand);
        this.addCommand(AppConstants.newAccountCommand);
        this.addCommand(AppConstants.helpCommand);
        this.addCommand(AppConstants.aboutCommand);
        this.addCommand(AppConstants.syncCommand);
        this.setCommandListener((CommandListener)this);
    }

    /**
     * Search mode: shows the given accounts. The saved scroll position is reset to 0 here, so this
     * list and the next normal list both open at the top.
     */
    public ScreenHolder(final MailAccount[] accountList, final Displayable disp)
    {
        this.searchMode = true;
        this.parentScreen = disp;
        this.accounts = null;
        this.accounts = accountList;
        if (this.accounts != null && this.accounts.length > 0)
        {
            for (int i = 0; i < this.accounts.length; ++i)
            {
                this.accounts[i] = accountList[i];
            }
        }
        if (this.accounts != null)
        {
            // itemCount is set at construction so the list size is known before the first paint.
            super.itemCount = this.accounts.length;
        }
        AppConstants.savedSelectedIndex = 0;
        AppConstants.savedTopIndex = 0;
        super.topIndex = AppConstants.savedTopIndex;
        super.selectedIndex = AppConstants.savedSelectedIndex;
        final Thread t = new Thread(this);
        t.start();
        this.addAccountCommand = new Command(AppConstants.addAccountText, 4, 1);
        this.addCommand(this.addAccountCommand);
        this.addCommand(AppConstants.backCommand);
        this.setCommandListener((CommandListener)this);
    }

    /**
     * Draws a header band one font height tall and moves listY down to that height so the rows
     * start below it. The status text is centred: with a 240 px screen and 100 px of text, startX
     * = (240 - 100) / 2 = 70.
     */
    public final void paintOverlay(final Graphics g)
    {
        g.setColor(11066879);
        g.setFont(AppConstants.listFont);
        ScrollList.updateFontHeight(g.getFont());
        super.listY = ScrollList.getFontHeight();
        ScrollList.fillGradient(g, 0, 0, AppConstants.screenWidth, ScrollList.getFontHeight(), 0);
        int startX = 0;
        if (this.searchMode)
        {
            this.statusText = AppConstants.busyLabel;
        } else
        {
            this.statusText = AppConstants.idleLabel;
        }
        startX = (AppConstants.screenWidth - AppConstants.listFont.stringWidth(this.statusText)) / 2;
        MailUtils.drawOutlinedString(this.statusText, startX, 5, g, 0, 16777215);
    }

    /**
     * Opens the account at selectedIndex. With no accounts it returns to the parent instead, and a
     * HomeScreen parent is replaced by a new HomeScreen. A blank login shows an alert. Otherwise
     * the shared item and folder state is reset and reloaded for that login, and isOption0 on the
     * account picks the next screen: the main screen, or the settings form in mode 3.
     */
    private void openSelected()
    {
        final int index = super.selectedIndex;
        if (this.accounts != null)
            this.selectedAccountName = this.accounts[index].login;
        if (this.accounts != null)
        {
            if (this.selectedAccountName.trim().equals(""))
            {
                this.currentAlert = new LinkScreen(AppConstants.emptyNameText, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(this.currentAlert);
                return;
            }
            if (this.accounts != null)
            {
                // onResult takes the same lock while it deletes stores and clears the current
                // account, so loading and deletion of the shared MIDApp state never interleave.
                synchronized (LockObjects.accountLock)
                {
                    MIDApp.clearItems();
                    MIDApp.clearSlots();
                    MIDApp.resetCounters();
                    MIDApp.currentAccount = null;
                    if (AppConstants.pendingItems != null && AppConstants.pendingItems.size() > 0)
                    {
                        AppConstants.pendingItems.removeAllElements();
                    }
                    final String nameAddr = this.accounts[super.selectedIndex].login;
                    MIDApp.currentAccount = null;
                    MIDApp.currentAccount = this.accounts[super.selectedIndex];
                    final MailRecordStore ms = new MailRecordStore();
                    MIDApp.slots = ms.getCustomFolders(nameAddr);
                    MIDApp.items = ms.getHeaders(nameAddr);
                    if (MIDApp.items != null && MIDApp.items.length > 0)
                    {
                        // The header count is stored in connectTimeout, and is 0 when the store
                        // returns null or no headers.
                        MIDApp.currentAccount.connectTimeout = MIDApp.items.length;
                    } else
                    {
                        MIDApp.currentAccount.connectTimeout = 0;
                    }
                    MIDApp.countItems();
                }
                if (MIDApp.currentAccount.isOption0())
                {
                    // Resets the main screen's row and count before that screen is built.
                    AppConstants.mainRowIndex = 0;
                    AppConstants.mainItemCount = 0;
                    final HomeScreen nextScreen = MIDApp.instance.createMainScreen();
                    MIDApp.instance.showScreen(nextScreen);
                } else
                {
                    // Registers this list as the previous screen so that the settings form can
                    // return to it.
                    MIDApp.instance.replacePrevious(this);
                    final ApnEditForm apnEditForm = new ApnEditForm((byte)3, MIDApp.currentAccount);
                    MIDApp.instance.showScreen(apnEditForm);
                }
            }
            return;
        }
        Displayable nextScreen2 = this.parentScreen;
        if (nextScreen2 instanceof HomeScreen)
        {
            nextScreen2 = new HomeScreen();
        }
        MIDApp.instance.replacePrevious(this);
        MIDApp.instance.showScreen(nextScreen2);
    }

    public final void pointerPressed(final int x, final int y)
    {
        this.pressedIndex = this.rowAt(x, y);
        super.pointerPressed(x, y);
    }

    /**
     * Ends any drag, then opens a row only when rowAt found a row, the release is on the row that
     * was pressed, and x lies left of the scroll bar. rowAt gives a visible offset, so with
     * topIndex 3 a release on visible row 2 selects account 5. The repaint is serviced before
     * opening so the highlight shows first.
     */
    public final void pointerReleased(final int x, final int y)
    {
        super.dragState = -1;
        final int clickedIndex = this.rowAt(x, y);
        if (clickedIndex != -1 && clickedIndex == this.pressedIndex)
        {
            if (x <= AppConstants.screenWidth - super.scrollBarThickness && clickedIndex != -1)
            {
                super.selectedIndex = clickedIndex + super.topIndex;
                this.repaint();
                this.serviceRepaints();
                this.openSelected();
                this.saveListState();
            }
        }
    }

    /**
     * Builds the list or, with reloading set, reconnects.
     */
    public final void init()
    {
        if (this.reloading)
        {
            // Reconnects, drops the cached folders and resets defaultLevel to 1, the counter that
            // keyPressed compares with 5.
            final byte kindOfSystem = MIDApp.instance.connect();
            MIDApp.slots = null;
            MailSettings.defaultLevel = 1;
            if (kindOfSystem == ConnectionCheck.kindC)
            {
                this.title = AppConstants.titleKindC;
            } else if (kindOfSystem == ConnectionCheck.kindB)
            {
                this.title = AppConstants.titleKindB;
            } else if (kindOfSystem == ConnectionCheck.kindD)
            {
                this.title = AppConstants.titleKindD;
            } else
            {
                this.title = AppConstants.titleDefault;
            }
            // Only a please-wait alert has its text replaced by the new title; any other current
            // screen is left alone.
            if (MIDApp.instance.currentScreen instanceof LinkScreen && ((LinkScreen) MIDApp.instance.currentScreen).getText() != null && ((LinkScreen) MIDApp.instance.currentScreen).getText().length() > 0 && ((LinkScreen) MIDApp.instance.currentScreen).getText().equals(AppConstants.pleaseWaitText))
            {
                ((LinkScreen) MIDApp.instance.currentScreen).setText(this.title);
            }
            MailUtils.sleep(50L);
            // Cleared only after the short sleep, which allows another sync from then on.
            ScreenHolder.busy = false;
        } else
        {
            if (this.accounts != null)
            {
                super.itemCount = this.accounts.length;
            } else
            {
                // With no accounts there is still one row, which paintRow fills with the
                // placeholder label.
                super.itemCount = 1;
            }
            if (this.accounts != null && this.accounts.length > 0)
            {
                for (int i = 0; i < this.accounts.length; ++i)
                {
                    String label = null;
                    // The label is the trimmed password field when it is non-blank, else the
                    // trimmed address.
                    if (this.accounts[i].password == null || this.accounts[i].password.trim().equals(""))
                    {
                        label = this.accounts[i].address.trim();
                    } else
                    {
                        label = this.accounts[i].password.trim();
                    }
                    this.listItems.addElement(label);
                }
            }
            // Clamps saved indices that are past the end after accounts were removed: with 4 items
            // and a saved topIndex of 6, topIndex becomes 3 and is saved back. With 0 items both
            // become 0.
            if (super.topIndex > super.itemCount - 1)
            {
                super.topIndex = ((super.itemCount == 0) ? 0 : (super.itemCount - 1));
                AppConstants.savedTopIndex = super.topIndex;
            }
            if (super.selectedIndex > super.itemCount - 1)
            {
                super.selectedIndex = ((super.itemCount == 0) ? 0 : (super.itemCount - 1));
                AppConstants.savedSelectedIndex = super.selectedIndex;
            }
            if (super.itemCount > ScrollList.visibleRows)
            {
                // Places the scroll thumb in proportion to the middle of the visible rows: with
                // topIndex 4, 6 visible rows, listY 20, listBottom 300 and 20 items, thumbY = (4 +
                // 3) * 280 / 20 + 20 = 118.
                super.thumbY = (super.topIndex + ScrollList.visibleRows / 2) * (super.listBottom - super.listY) / super.itemCount + super.listY;
            }
            // The first and the last page pin the thumb to the ends of the track, so rounding in
            // the formula cannot leave a gap there.
            if (super.topIndex == 0)
            {
                super.thumbY = super.listY;
            }
            if (super.topIndex == super.itemCount - ScrollList.visibleRows)
            {
                super.thumbY = super.listBottom - super.scrollBarThickness / 2;
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Copies the scroll state into AppConstants for the next instance, and also empties
     * pendingItems and shrinks its capacity.
     */
    private void saveListState()
    {
        AppConstants.savedTopIndex = super.topIndex;
        AppConstants.savedSelectedIndex = super.selectedIndex;
        AppConstants.pendingItems.removeAllElements();
        AppConstants.pendingItems.trimToSize();
    }

    /**
     * Rebuilds the labels by the same rule as init, leaving itemCount and the scroll state as they
     * are.
     */
    public final void refresh()
    {
        this.listItems.removeAllElements();
        if (this.accounts != null && this.accounts.length > 0)
        {
            for (int i = 0; i < this.accounts.length; ++i)
            {
                if (this.accounts[i].password == null || this.accounts[i].password.trim().equals(""))
                {
                    this.listItems.addElement(this.accounts[i].address.trim());
                } else
                {
                    this.listItems.addElement(this.accounts[i].password.trim());
                }
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The order matters: new account, add and back are handled before the busy check, so they
     * still work in search mode, where the status label is busyLabel. Every later command is
     * dropped in that mode.
     */
    public final void commandAction(final Command c, final Displayable d)
    {
        if (c == AppConstants.newAccountCommand)
        {
            final NewAccountScreen newAccountScreen = new NewAccountScreen(this);
            MIDApp.instance.showScreen(newAccountScreen);
            return;
        }
        if (c == this.addAccountCommand)
        {
            final int i = super.selectedIndex;
            MIDApp.instance.replacePrevious(this);
            MIDApp.instance.showScreen(new ApnEditForm((byte)3, this.accounts[i], AppConstants.busyLabel));
            return;
        }
        if (c == AppConstants.backCommand)
        {
            Displayable nextScreen = this.parentScreen;
            if (nextScreen instanceof HomeScreen)
            {
                nextScreen = new HomeScreen();
            }
            MIDApp.instance.showScreen(nextScreen);
            return;
        }
        if (this.statusText.equals(AppConstants.busyLabel))
        {
            return;
        }
        if (c == AppConstants.manageCommand)
        {
            MIDApp.instance.replacePrevious(this);
            final MenuScreen menuForm = this.buildMenu();
            MIDApp.instance.showScreen(menuForm);
            return;
        }
        if (c == AppConstants.helpCommand)
        {
            new HelpScreen(this);
            return;
        }
        if (c == this.menuCommand)
        {
            MIDApp.instance.showScreen(new ServiceMenu(this));
            return;
        }
        // Sync refuses to start while another reload is running; otherwise it sets the busy flag
        // and goes through onResult with the sync marker, which starts the reload thread.
        if (c == AppConstants.syncCommand)
        {
            this.currentAlert = null;
            if (ScreenHolder.busy)
            {
                this.currentAlert = new LinkScreen(AppConstants.pleaseWaitText, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(this.currentAlert);
                return;
            }
            ScreenHolder.busy = true;
            this.onResult(AppConstants.syncMarker);
            return;
        } else if (c == AppConstants.aboutCommand)
        {
            MIDApp.instance.replacePrevious(this);
            final BrowserCanvas canvas = new BrowserCanvas(AppConstants.aboutText, null, null);
            MIDApp.instance.showScreen(canvas);
            canvas.repaint();
            return;
        }
        // Delete asks for confirmation on a canvas that gets this screen as its Callback and the
        // login as its argument. onResult treats any non-empty string other than the sync marker
        // as a login to delete.
        if (c == AppConstants.deleteCommand)
        {
            final int index = super.selectedIndex;
            this.selectedAccountName = this.accounts[index].login;
            if (this.selectedAccountName.trim().equals(""))
            {
                this.currentAlert = new LinkScreen(AppConstants.emptyNameText, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(this.currentAlert);
                return;
            }
            MIDApp.instance.replacePrevious(this);
            if (!this.selectedAccountName.trim().equals(""))
            {
                final BrowserCanvas canvas = new BrowserCanvas(AppConstants.deleteConfirmText, this, (Callback)this, this.selectedAccountName);
                MIDApp.instance.showScreen(canvas);
            }
        }
    }

    public final void onAction()
    {
    }

    /**
     * A null, empty or sync-marker result starts a reload and shows a please-wait alert. Any other
     * result is a login: stopAccount is set to it and, after a 200 ms pause, the login is removed
     * from the space-separated account list and the settings are saved.
     */
    public final void onResult(final String result)
    {
        if (result == null || result.length() <= 0 || result.equals(AppConstants.syncMarker))
        {
            this.reloading = true;
            final Thread t = new Thread(this);
            t.start();
            final String title = AppConstants.pleaseWaitText;
            this.currentAlert = null;
            this.currentAlert = new LinkScreen(title, this, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(this.currentAlert);
            return;
        }
        LockObjects.stopAccount = result;
        MailUtils.sleep(200L);
        final String mem = MIDApp.settings.accountInfo;
        final String[] ss = MailUtils.splitByString(MIDApp.settings.accountInfo, " ");
        final StringBuffer accs = new StringBuffer();
        String accountName = null;
        String newHeader = null;
        for (int i = 0; i < ss.length; ++i)
        {
            accountName = ss[i];
            // A leading "*" is ignored only for the comparison; kept tokens are appended
            // unchanged. With "*a b c" and result "a" the new list is "b c".
            if (accountName.startsWith("*"))
            {
                accountName = accountName.substring(1, accountName.length());
            }
            if (!accountName.equals(result))
            {
                accs.append(ss[i]);
                accs.append(" ");
            }
        }
        if (accs.length() > 0)
        {
            // Drops the separator after the last kept token; when every token was removed the list
            // becomes "".
            accs.deleteCharAt(accs.length() - 1);
            newHeader = accs.toString();
        } else
        {
            newHeader = "";
        }
        MIDApp.settings.setAccount(newHeader);
        final MailRecordStore recordStore = new MailRecordStore();
        final int recordId = recordStore.updateRecord("sys", MIDApp.settings, 1);
        // A positive record id restores the old list in memory and reports the account as in use,
        // with nothing deleted. Any other id goes on to delete the account's stores and files.
        if (recordId > 0)
        {
            MIDApp.settings.setAccount(mem);
            this.currentAlert = new LinkScreen(AppConstants.accountInUseText, this, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(this.currentAlert);
        } else
        {
            int mc = 0;
            synchronized (LockObjects.accountLock)
            {
                // The header count is read before its store is deleted, so that mailCount can be
                // reduced by it afterwards.
                mc = recordStore.getCount("header" + result);
                recordStore.deleteStore("header" + result);
                recordStore.deleteStore("headersUIDL" + result);
            }
            synchronized (LockObjects.statusLock)
            {
                recordStore.deleteStore("headersStatusTemp" + result);
            }
            recordStore.deleteStore("uidl" + result);
            synchronized (LockObjects.subdirLock)
            {
                recordStore.deleteStore("subdir" + result);
            }
            recordStore.deleteStore("acc" + result);
            this.deleteAccountFiles(result);
            MIDApp.settings.mailCount = MIDApp.settings.mailCount - mc;
            synchronized (LockObjects.accountLock)
            {
                // If the deleted login is the open account, the shared items, folders and counters
                // are cleared so that nothing points at deleted data.
                if (MIDApp.currentAccount != null && MIDApp.currentAccount.login.equals(result))
                {
                    MIDApp.clearItems();
                    MIDApp.clearSlots();
                    MIDApp.resetCounters();
                    MIDApp.currentAccount = null;
                }
            }
            MIDApp.instance.showScreen(new ScreenHolder(new HomeScreen()));
        }
        // stopAccount goes back to "No" only when no escape was pressed and no sync is running.
        if (!MailClient.escapePressed && !SyncCanvas.running)
        {
            LockObjects.stopAccount = "No";
        }
    }

    /**
     * Deletes the account's folder on each file root. Roots for which isMailRoot returns false
     * are skipped.
     */
    public final void deleteAccountFiles(final String accountName)
    {
        final FileTool fileTool = new FileTool();
        final Enumeration en = FileSystemRegistry.listRoots();
        while (en.hasMoreElements())
        {
            final String curRoot = (String)en.nextElement();
            if (!DeviceSettings.isMailRoot(curRoot))
            {
                continue;
            }
            // Each account folder sits at the root's path plus "PushEmail/Acc", the login and "/".
            fileTool.deleteDir(DeviceSettings.buildRootPath(curRoot) + "PushEmail/Acc" + accountName + "/");
        }
    }

    /**
     * Draws one row at y = listY + (index - topIndex) * rowHeight; indices at or past itemCount
     * draw nothing. Rows alternate between two colours by parity. The selected row gets a gradient
     * that starts 38 px right of listX and is inset 1 px at top and bottom. An icon is drawn at
     * listX + 8, placed about the row's middle with an offset of 12 px.
     */
    public final void paintRow(final int index, final Graphics g)
    {
        if (index > super.itemCount - 1)
        {
            return;
        }
        if (index % 2 != 0)
        {
            g.setColor(15790320);
        } else
        {
            g.setColor(16777215);
        }
        if (super.itemCount > 0 && this.listItems != null && this.listItems.size() > 0 && index == super.selectedIndex)
        {
            ScrollList.fillGradient(g, super.listX + 38, super.listY + (index - super.topIndex) * super.rowHeight + 1, super.scrollBarX - super.listX - 38, super.rowHeight - 2, 1);
        }
        if (this.listItems != null && this.listItems.size() > 0 && this.iconFor(index) != null)
        {
            g.drawImage(this.iconFor(index), super.listX + 8, super.listY + (index - super.topIndex) * super.rowHeight + super.rowHeight / 2 - 12, 20);
        }
        int listYAdj = super.listY;
        // On the "V8" model only the text is drawn 5 px higher; the highlight and the icon keep
        // their positions.
        if (((DeviceSettings.deviceModel != null) && (DeviceSettings.deviceModel.equals("V8"))))
        {
            listYAdj -= 5;
        }
        if (this.listItems != null && this.listItems.size() > 0 && this.listItems.elementAt(index) != null)
        {
            g.setColor(0);
            g.setFont(AppConstants.listFont);
            final int iconOffset = 42;
            final int itemTextWidth = g.getFont().stringWidth((String)this.listItems.elementAt(index));
            // Text starts at listX + 42 and is cut with an ellipsis when it is wider than the
            // space left: with a 240 px screen and listX 0, anything over 198 px is truncated.
            if (itemTextWidth > AppConstants.screenWidth - (super.listX + iconOffset))
            {
                final int maxTextWidth = AppConstants.screenWidth - (super.listX + iconOffset);
                final String truncatedItemText = MailUtils.truncateWithEllipsis((String)this.listItems.elementAt(index), maxTextWidth, g.getFont());
                g.drawString(truncatedItemText, super.listX + iconOffset, listYAdj + (index - super.topIndex) * super.rowHeight + 3, 20);
            } else
            {
                g.drawString((String)this.listItems.elementAt(index), super.listX + iconOffset, listYAdj + (index - super.topIndex) * super.rowHeight + 3, 20);
            }
        } else
        {
            // With no label for the row, the placeholder is added, drawn inside a boxed gradient
            // row, and then the label list is emptied again.
            this.listItems.addElement(AppConstants.unknownRowLabel);
            if (super.itemCount > 0)
            {
                ScrollList.fillGradient(g, super.listX, super.listY + (index - super.topIndex) * super.rowHeight, AppConstants.screenWidth - super.listX, super.rowHeight, 1);
            }
            if (this.listItems.elementAt(0) != null)
            {
                g.setColor(0);
                g.setFont(AppConstants.listFont);
                g.drawString((String)this.listItems.elementAt(0), super.listX + 8, listYAdj + (index - super.topIndex) * super.rowHeight + 3, 20);
                g.drawRect(super.listX, super.listY + (index - super.topIndex) * super.rowHeight, AppConstants.screenWidth - super.listX, super.rowHeight);
            }
            this.listItems.removeAllElements();
        }
    }

    /**
     * Both options set gives iconBoth and option 0 alone gives iconFirst; otherwise, including
     * option 1 alone, the result is iconNone.
     */
    private Image iconFor(final int index)
    {
    	Image defaultIcon;
    	
        if (this.accounts[index].isOption0() && this.accounts[index].isOption1())
        {
        	defaultIcon = AppConstants.iconBoth;
        } else if (this.accounts[index].isOption0() && !this.accounts[index].isOption1())
        {
        	defaultIcon = AppConstants.iconFirst;
        } else
        {
        	defaultIcon = AppConstants.iconNone;
        }

        return defaultIcon;
    }

    public final void keyPressed(final int key)
    {
        this.lastKeyPressTime = System.currentTimeMillis();
        // A gap of over 9 seconds between the last release and this press drops a sequence of two
        // or more digits.
        if (this.lastKeyPressTime - this.lastKeyReleaseTime > 9000L && this.digitInput.length() > 1)
        {
            this.clearInput();
        }
        // Keys are ignored while a paint is in progress, though the press time above has already
        // been recorded.
        if (super.painting)
        {
            return;
        }
        if (key == AppConstants.keyZero)
        {
            // A 0 starts a new sequence when none is pending or the input is exactly "00"; it then
            // appends "0" and moves up one row.
            if (!this.digitsPending || (this.digitsPending && this.digitInput.trim().equals("00")))
            {
                this.clearInput();
                this.digitsPending = true;
            }
            this.digitInput = this.digitInput + "0";
            this.scrollByRows(-1);
            this.scrollBy(-1);
            this.saveListState();
        } else if (key == AppConstants.keyOne)
        {
            if (this.digitsPending)
            {
                this.digitInput = this.digitInput + "1";
            }
            this.scrollByRows(1);
            this.scrollBy(1);
            this.saveListState();
        } else if (key == AppConstants.keySelect || key == -6)
        {
            this.clearInput();
            this.openSelected();
            this.saveListState();
        } else if (key == -7)
        {
            this.clearInput();
            MIDApp.instance.exit();
        } else if (key == AppConstants.keyLeftSoft || key == AppConstants.keyRightSoft)
        {
            this.clearInput();
        } else
        {
            this.clearInput();
        }
        // A key sequence typed with the 0/1 keys that matches the code opens the APN editor
        if (this.digitInput != null && !this.digitInput.trim().equals("") && this.digitInput.trim().equals(AppConstants.secretCode))
        {
            // The form opens only while defaultLevel is below 5; otherwise an alert reports too
            // many tries.
            if (MailSettings.defaultLevel < 5)
            {
                final ApnEditForm apnEditForm = new ApnEditForm(this.parentScreen);
                MIDApp.instance.showScreen(apnEditForm);
            } else
            {
                this.currentAlert = new LinkScreen(AppConstants.tooManyTriesText, this, AppConstants.backCommand, null, null);
                MIDApp.instance.showScreen(this.currentAlert);
            }
            this.clearInput();
        } else if (this.digitInput != null && this.digitInput.trim().length() == AppConstants.secretCode.length())
        {
            this.clearInput();
        }
        this.repaint();
    }

    public final void keyReleased(final int key)
    {
        this.lastKeyReleaseTime = System.currentTimeMillis();
    }

    /**
     * Held 0 and 1 keys scroll at most one row per 300 ms, because each accepted repeat resets
     * lastKeyPressTime; any other repeated key does nothing.
     */
    public final void keyRepeated(final int key)
    {
        final long now = System.currentTimeMillis();
        if (key == AppConstants.keyZero)
        {
            if (now - this.lastKeyPressTime < 300L)
            {
                return;
            }
            this.lastKeyPressTime = now;
            this.scrollByRows(-1);
            this.scrollBy(-1);
            this.saveListState();
            this.repaint();
        } else if (key == AppConstants.keyOne)
        {
            final long now2 = System.currentTimeMillis();
            if (now2 - this.lastKeyPressTime < 300L)
            {
                return;
            }
            this.lastKeyPressTime = now2;
            this.scrollByRows(1);
            this.scrollBy(1);
            this.saveListState();
            this.repaint();
        }
    }

    private void clearInput()
    {
        this.digitsPending = false;
        this.digitInput = "";
    }

    /**
     * Resets the menu's saved row and column so the menu opens at its first entry.
     */
    public final MenuScreen buildMenu()
    {
        AppConstants.menuRow = 0;
        AppConstants.menuColumn = 0;
        final MenuScreen sf = new MenuScreen();
        return sf;
    }
}
