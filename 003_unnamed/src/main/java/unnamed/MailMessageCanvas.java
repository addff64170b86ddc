/*
 * Shows one stored mail as pages of text on a scrollable canvas. Header rows come from the
 * superclass's items, and body rows come from a PageLoader that reads the mail's body file on its
 * own thread. The constructor checks that the mail sits under a mail file root, picks chunk size
 * and font from shared settings, adds commands, and starts the loader thread and a view thread;
 * run waits for the loader, picks a scroll layout and builds the first page. Key and pointer input
 * go through scrollByKey, which mixes header and body rows in buildPageLines or takes a loader
 * page slot in fetchPageLines, while updatePageForDirection moves the loader offset and sets
 * scrollState, which places the vertical thumb. Width, font, flag and next or previous changes
 * call release and build a fresh canvas, which shows itself; PageLoader.firstRound,
 * ScrollableCanvas.chunkSize and columns, AppConstants.fullWidth and the list selection fields are
 * static state shared with other screens.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as its own command listener and view-thread body. SelectionScreen and ProgressScreen are
 * handed this canvas, and onResult and onAction continue the forward flow after them.
 */
public final class MailMessageCanvas extends ScrollableCanvas implements CommandListener, Runnable, Callback {

    /**
     * Rebuilt on every paintHeader call from the title prefix, the possibly shortened folder name
     * and the position within the mail list.
     */
    private String headerText = "";
    /**
     * Becomes true once a body page has been fetched while paging through header rows. While it is
     * true, the up key rebuilds header pages with buildPageLines. checkDirectionChanged clears it,
     * and so does painting a page that begins with header rows.
     */
    private boolean firstLoad = false;
    /**
     * Once the last header label row has been painted split into label and value, later rows are
     * drawn whole. buildPageLines resets it each time it produces a page that starts with header
     * rows.
     */
    private boolean labelDrawn = false;
    /**
     * True until the first body page is pulled in after the header rows. The first downward step
     * into the body clears it, in either buildPageLines or scrollByKey.
     */
    private boolean initialPending = true;

    /**
     * True when the current page starts with header rows copied from super.items. paintLine then
     * colours those rows and splits them at the label separator.
     */
    private boolean listMode = false;
    /**
     * Identity map 0..n-1 over the header rows at the top of the page. paintLine gives a row the
     * header colour only when its index lies inside this array, so body rows appended after the
     * header rows are drawn in the default colour.
     */
    private int[] lineIndices;
    /**
     * Private copy of the mail list passed in. currentIndex points into it, and next, previous and
     * every rebuilt canvas reuse it.
     */
    private MailEntry[] accounts = null;
    /**
     * Body page counter. Up steps through the body decrement it, and down steps increment it.
     * While scrollState is above 0 it is kept at 1 or more.
     */
    private int pageCount = 0;
    /**
     * Page position moved one step per up or down key. Values below super.scrollPos are pages
     * built from header rows, and later values are body pages from the loader.
     */
    private int pageIndex = 0;
    /**
     * Byte length of the current page's text after ByteTextCodec.encode. With runningLineCount it
     * sizes and places the proportional thumb in layout modes above 2.
     */
    private int pageLineCount = 0;
    /**
     * Running byte total of body pages paged through forward. It is compared against the loader's
     * size text to place the thumb proportionally.
     */
    private int runningLineCount = 0;
    /**
     * The lines array last measured by the vertical scroll bar. A repaint of the same page then
     * starts from the same running total and does not add the page twice.
     */
    private String[] countedLines = null;
    private int countBeforePaint = 0;
    /**
     * Time of the last horizontal key press or accepted repeat. keyRepeated moves sideways at most
     * once every 100 ms.
     */
    private long lastKeyTime;

    /**
     * When false, paging has reached a boundary, or only two loader pages exist, and scrollByKey
     * stops setting super.ready. checkDirectionChanged and the middle branches of
     * updatePageForDirection set it back to true.
     */
    public boolean allowScroll = true;
    /**
     * 0 until run sees the loader finish. After that: 1 for a single page with no scroll bar, 2
     * for two halves, or 6 for proportional scrolling. The vertical track is divided by this value
     * to get the thumb height.
     */
    private int layoutMode = 0;
    private int currentIndex = -1;
    /**
     * When it differs from 100, paintHeader appends it to the header as a percentage.
     */
    private int progressPercent = 100;

    /**
     * Pointer handling branches on 0 versus 1. Value 1 reverses the direction of a tap on the
     * horizontal track.
     */
    private byte scrollMode = 0;

    /**
     * The two width commands swap each other: buildCommands adds only the one that changes the
     * current AppConstants.fullWidth setting.
     */
    public Command fullWidthCommand = new Command(AppConstants.fullWidthLabel, Command.SCREEN, 1);
    public Command narrowWidthCommand = new Command(AppConstants.narrowWidthLabel, Command.SCREEN, 1);
    /**
     * Font commands use priority 9, so they sort after the priority 1 commands wherever the
     * platform orders commands by priority.
     */
    public Command fontLargeCommand = new Command(AppConstants.largeFontLabel, Command.SCREEN, 9);
    public Command fontMediumCommand = new Command(AppConstants.mediumFontLabel, Command.SCREEN, 9);
    public Command fontSmallCommand = new Command(AppConstants.smallFontLabel, Command.SCREEN, 9);

    /**
     * 0 small, 1 medium, 2 large. The constructor maps the stored settings level -128 to 2, 0 to 1
     * and anything else to 0, and applyFontSize writes -128, 0 or 64 back.
     */
    private byte fontSize = 1;
    /**
     * Widest painted line that is wider than the text area, in pixels, or 0 when every line fits.
     * measureMaxWidth only ever raises it, so it never shrinks while this canvas lives.
     */
    private int maxLineWidth = 0;
    /**
     * keyPressed ignores all keys while this is set. paintContent2 clears it at the end of each
     * full paint.
     */
    private boolean paintPending = false;
    // Pointer region remembered between press, drag and release
    private int pressedArea = -1;
    /**
     * Values stored in pressedArea: a press on the vertical thumb, on the horizontal thumb, in the
     * corner region, or on scrollable text.
     */
    private int areaLine = 0;
    private int areaHThumb = 1;
    private int areaCorner = 2;
    private int areaText = 3;

    /**
     * Screen width minus the left edge of the horizontal bar and the vertical bar width. With a
     * 240-pixel screen and a 16-pixel bar it is 224.
     */
    private int textAreaWidth = 0;
    /**
     * Row height in pixels. The rows per page, set through setStartY, are (screenHeight - 30 - 16)
     * / 25: a 320-pixel screen gives 274 / 25 = 10 rows.
     */
    private int lineHeight = 25;
    /**
     * Side length of the arrow boxes at both ends of each scroll bar. Track length is the bar
     * length minus two of these.
     */
    private int arrowSize = 15;
    public int contentLeft = 0;
    /**
     * Height of the header strip that paintHeader fills. The first text row is drawn at this y.
     */
    public int contentTop = 30;
    public int scrollBarWidth = 16;
    public int contentRight = AppConstants.screenWidth;
    public int thumbCenterY = 0;
    public int thumbHeight = 0;
    /**
     * Index of the first row drawn within the page. paintLines and clampScroll keep it at 0 or
     * more.
     */
    public int topLine = 0;
    public int bottomBarHeight = 16;
    public int hScrollLeft = 0;
    /**
     * The horizontal bar spans from hScrollLeft to hScrollRight across the bottom bottomBarHeight
     * pixels. The vertical bar's column is left out.
     */
    public int hScrollTop = AppConstants.screenHeight - bottomBarHeight;
    public int hThumbWidth = 0;
    public int hScrollRight = AppConstants.screenWidth - scrollBarWidth;
    public int hScrollBottom = AppConstants.screenHeight;
    /**
     * Horizontal thumb centre in screen x. It starts at the left arrow edge and is clamped into
     * the track whenever it moves.
     */
    public int hThumbCenterX = arrowSize;
    public int contentBottom = AppConstants.screenHeight - bottomBarHeight;
    public int cornerX = 0;
    public int cornerY = 0;
    /**
     * Pixels the text is shifted left. Every row is drawn at x = 10 - hScrollOffset, or 7 -
     * hScrollOffset for header labels.
     */
    public int hScrollOffset = 0;
    /**
     * Pixels moved per left or right key press or accepted repeat.
     */
    public int hScrollStep = 100;
    /**
     * Path of the mail body file, built in the constructor. loadMailFile reads it again when a
     * command needs the full message.
     */
    public String bodyPath;
    /**
     * Fills its pages vector with page slots on the loader thread. release resets it and sets this
     * field to null, which also ends run.
     */
    public PageLoader mailLoader = null;

    public Thread viewThread = null;
    public Thread loaderThread = null;
    /**
     * Rows of the page now shown. paintLine replaces each drawn entry with its first line.
     */
    private String[] lines = null;
    /**
     * Page offset added to row indices in paintLines. Row i is read from lines[topLine + i +
     * pageStart * rows].
     */
    private int pageStart = 0;
    /**
     * buildCommands adds the details command unless this equals 3.
     */
    private int selectedItems = 0;
    /**
     * Title of the BrowserCanvas that showPendingDialog opens for a mail with a disposition
     * address.
     */
    public static String progressTitle = AppConstants.receiptTitle;

    private MailMessage mailbox = null;
    /**
     * Copied from the entry's folder field. It is used as the folder for the MailListScreen shown
     * on failure, and it selects send or edit commands for values 2 and 4.
     */
    private int accountType = -1;
    private int folderType = -1;
    /**
     * 0 at the start of the mail, 1 in the middle, 2 at the end. It places the vertical thumb,
     * stops the down key at 2, and sets super.atStart in fetchPageLines.
     */
    private int scrollState = 0;

    private Command clearFlagCommand = new Command(AppConstants.clearFlagLabel, Command.SCREEN, 1);
    private Command setFlagCommand = new Command(AppConstants.setFlagLabel, Command.SCREEN, 1);
    /**
     * Read by onAction: 1 opens compose mode 12 or 13 depending on attachments, and 2 opens mode
     * 14 with kind 4 or 6.
     */
    public int composeAction = -1;
    /**
     * Attachments with mode 0 collected when forwarding, and offered in a SelectionScreen.
     * onResult removes the chosen indices from it.
     */
    public Vector selectedFolders = new Vector();
    public MailEntry currentAccount = null;
    /**
     * Passed unchanged to every MailListScreen and to every canvas rebuilt from this one.
     */
    public boolean fullView;

    /**
     * Builds and shows the view in one step, so callers construct it and drop the reference. The
     * index must be valid for entries; an out-of-range index throws before anything is shown.
     */
    public MailMessageCanvas(MailEntry[] entries, int index, boolean full) {
        // Sets rows per page from the space between the header strip and the bottom bar. The value
        // must be set before count and the page arrays are sized from getStartY.
        setStartY((AppConstants.screenHeight - contentTop - bottomBarHeight) / lineHeight);
        // Empties the shared view history each time a mail view opens.
        if (AppConstants.viewHistory.size() > 0) {
            AppConstants.viewHistory.removeAllElements();
        }
        this.accounts = new MailEntry[entries.length];
        fullView = full;
        // Shallow copy, so later changes to the caller's array do not change this canvas's list,
        // but the MailEntry objects are shared.
        System.arraycopy(entries, 0, this.accounts, 0, entries.length);
        this.currentIndex = index;
        this.currentAccount = this.accounts[currentIndex];
        this.accountType = currentAccount.folder;
        this.folderType = currentAccount.type;

        boolean found = false;
        // FileSystemRegistry.listRoots enumerates the mounted file roots. Each one is turned into
        // a full root path before comparing it with the entry's path.
        Enumeration roots = FileSystemRegistry.listRoots();
        String root;
        while (roots.hasMoreElements()) {
            root = DeviceSettings.buildRootPath((String) roots.nextElement());
            // The mail must sit under a listed file root that passes isMailRoot. Otherwise a
            // notice is shown and no loader or view thread starts.
            if (DeviceSettings.isMailRoot(root) && currentAccount.path.startsWith(root)) {
                found = true;
                break;
            }
        }
        // On the early return neither thread starts and mailLoader stays null. The canvas is never
        // shown; the notice leads back to the list instead.
        if (!found) {
            MailListScreen listScreen = new MailListScreen(accountType, this.fullView, this.accounts);
            LinkScreen linkScreen = new LinkScreen(AppConstants.storageMissingText, listScreen, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
            return;
        }

        // Sizes the superclass buffer as bufferSize pages of rows each.
        super.count = ScrollableCanvas.bufferSize * getStartY();
        // Resets the shared paging direction to forward before the loader starts, because the
        // loader and updatePageForDirection both read this static.
        PageLoader.firstRound = true;
        // Full width wraps at the columns computed by the last paint, so no horizontal bar is
        // needed. Otherwise text is chunked at 128 characters and can scroll sideways.
        if (AppConstants.fullWidth) {
            ScrollableCanvas.chunkSize = ScrollableCanvas.columns;
        } else {
            ScrollableCanvas.chunkSize = 128;
        }
        this.textAreaWidth = AppConstants.screenWidth - hScrollLeft - scrollBarWidth;

        // Maps the stored settings level to a font index. applyFontSize writes 64 for small, so it
        // reads back through the final else branch.
        if (MIDApp.settings.getLevel() == -128) {
            fontSize = 2;
        } else if (MIDApp.settings.getLevel() == 0) {
            fontSize = 1;
        } else {
            fontSize = 0;
        }

        // Runs after fontSize is known, because the font commands added depend on the current
        // size.
        buildCommands();

        this.mailbox = new MailMessage(currentAccount);
        // Both files sit in a per-mail folder: with path P, name A and id 7 the body is
        // "PAccA/Mail7/mail.bdy" and the attachment list is "PAccA/Mail7/E0.bdy".
        bodyPath = new StringBuffer().append(currentAccount.path).append("Acc").append(currentAccount.name).append("/").append("Mail").append(currentAccount.id).append("/mail.bdy").toString();
        String e0Path = new StringBuffer().append(currentAccount.path).append("Acc").append(currentAccount.name).append("/").append("Mail").append(currentAccount.id).append("/E0.bdy").toString();
        mailLoader = new PageLoader(bodyPath, this, (byte) 1, this.mailbox, e0Path);
        // The loader is given the same font that paintContent selects, so loaded rows match the
        // painted font.
        switch (fontSize) {
            case 0:
                mailLoader.font = AppConstants.smallFont;
                break;
            case 1:
                mailLoader.font = AppConstants.mediumFont;
                break;
            case 2:
                mailLoader.font = AppConstants.largeFont;
                break;
        }
        // The loader starts before the view thread, which polls loader.finished every 50 ms and
        // does nothing until it is set.
        loaderThread = new Thread(mailLoader);
        loaderThread.start();

        // A new instance always has no view thread, so a thread is always created here.
        if (this.viewThread == null) {
            this.viewThread = new Thread(this);
        }
        this.viewThread.start();
        MIDApp.instance.showScreen(this);
    }

    /**
     * Adds commands in a fixed order. Size commands appear only on one device model and leave out
     * the size in use. Reply, reply all, forward and move go with type 1 (or edit as new with type
     * 3); send and edit go with folder 2; edit alone goes with folder 4.
     */
    private void buildCommands() {
        addCommand(AppConstants.backCommand);
        // Only this device model gets font commands. Other devices get tappable size buttons drawn
        // in the header by paintFooterButtons.
        if (DeviceSettings.deviceModel != null && DeviceSettings.deviceModel.equals("V8")) {
            if (fontSize != 0) {
                addCommand(fontSmallCommand);
            }
            if (fontSize != 1) {
                addCommand(fontMediumCommand);
            }
            if (fontSize != 2) {
                addCommand(fontLargeCommand);
            }
        }
        if (folderType == 1 || folderType == 3) {
            if (folderType == 1) {
                addCommand(AppConstants.replyCommand);
            }
            if (folderType == 3) {
                addCommand(AppConstants.editAsNewCommand);
            }
            addCommand(AppConstants.replyAllCommand);
            addCommand(AppConstants.forwardCommand);
            // Move is offered only when at least one custom slot exists to move into.
            if (MIDApp.slots != null && MIDApp.slots.length > 0) {
                addCommand(AppConstants.moveCommand);
            }
        } else if (accountType == 2) {
            // Send is left out for entries with status 12 or 13.
            if (currentAccount.status != 13 && currentAccount.status != 12) {
                addCommand(AppConstants.sendCommand);
            }
            addCommand(AppConstants.editCommand);
        } else if (accountType == 4) {
            addCommand(AppConstants.editCommand);
        }
        if (currentAccount.isEnabled()) {
            addCommand(AppConstants.attachmentsCommand);
        }
        if (AppConstants.addressesEnabled) {
            addCommand(AppConstants.addressesCommand);
        }
        // Next and previous appear only when a neighbouring mail exists in accounts, so
        // commandAction can index ±1 without bounds checks.
        if (currentIndex + 1 < accounts.length) {
            addCommand(AppConstants.nextCommand);
        }
        if (currentIndex - 1 >= 0) {
            addCommand(AppConstants.previousCommand);
        }
        if (AppConstants.fullWidth) {
            addCommand(narrowWidthCommand);
        } else {
            addCommand(fullWidthCommand);
        }
        if (selectedItems != 3) {
            addCommand(AppConstants.detailsCommand);
        }
        // The flag command shown toggles the current option 5 state of the active account.
        if (MIDApp.currentAccount.isOption5()) {
            addCommand(clearFlagCommand);
        } else {
            addCommand(setFlagCommand);
        }
        addCommand(AppConstants.detailsCommand);
        // Registered after all commands are added, so commandAction receives every one of them.
        setCommandListener(this);
    }

    /**
     * Called by the superclass paint. It sets the font and recomputes the shared column count. If
     * getState reports a load failure, it leaves for the mail list with a matching message and
     * releases the loader.
     */
    public final void paintContent(Graphics g) {
        switch (fontSize) {
            case 0:
                g.setFont(AppConstants.smallFont);
                break;
            case 1:
                g.setFont(AppConstants.mediumFont);
                break;
            case 2:
                g.setFont(AppConstants.largeFont);
                break;
        }
        g.getFont().stringWidth("-");
        // Columns that fit in the text area, from the width of one fixed character plus spacing:
        // 224 / (12 + 2) = 16 with a 224-pixel area.
        ScrollableCanvas.columns = textAreaWidth / (g.getFont().stringWidth("\u85aa") + super.spacing);
        byte actionState;
        // State 0 means the page can be painted. Values 1 to 7 each pick a message. The list
        // screen behind the message reopens at this mail's folder.
        if ((actionState = getState()) == 0) {
            paintContent2(g);
        } else {
            String pendingTitle = "";
            switch (actionState) {
                case 1:
                    pendingTitle = AppConstants.loadStateMessage1;
                    break;
                case 2:
                    pendingTitle = AppConstants.loadStateMessage2;
                    break;
                case 3:
                    pendingTitle = AppConstants.loadStateMessage3;
                    break;
                case 4:
                    pendingTitle = AppConstants.loadStateMessage4;
                    break;
                case 5:
                    pendingTitle = AppConstants.loadStateMessage5;
                    break;
                case 6:
                    pendingTitle = AppConstants.loadStateMessage6;
                    break;
                case 7:
                    pendingTitle = AppConstants.loadStateMessage7;
                    break;
            }
            MailListScreen listScreen = new MailListScreen(accountType, fullView, accounts);
            LinkScreen linkScreen = new LinkScreen(pendingTitle, listScreen, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
            // Sets option 5 on the active account, as the back command does, before the view is
            // released.
            MIDApp.currentAccount.setOption5(true);
            release();
        }
    }

    /**
     * Paints the full view: rows, then both scroll bars, then the header over the top strip, and
     * last the square where the two bars meet.
     */
    private void paintContent2(Graphics g) {
        // Until the loader has produced a page, only a loading text is drawn at the top left,
        // anchor 20 (TOP | LEFT).
        if (isBusy() || lines == null) {
            g.setColor(16777215);
            g.fillRect(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
            g.setColor(0);
            g.drawString(AppConstants.loadingText, 6, 6, 20);
            return;
        }
        if (lines != null) {
            // Must run before the bars are drawn, because both the horizontal thumb width and the
            // need for a horizontal bar come from it.
            this.maxLineWidth = measureMaxWidth(g);
            if (this.maxLineWidth != 0) {
                if (this.maxLineWidth > this.textAreaWidth) {
                    hThumbWidth = (this.hScrollRight - hScrollLeft - 2 * arrowSize) * this.textAreaWidth / this.maxLineWidth;
                }
                // When the text fits, any leftover horizontal shift from a wider page is dropped.
                if (this.maxLineWidth < this.textAreaWidth && this.hScrollOffset > 0) {
                    this.hScrollOffset = 0;
                }
            }
            paintLines(g);
            // Clears the loader's finished flag after each painted page.
            mailLoader.finished = false;
            paintVerticalScrollBar(g);
            paintHorizontalScrollBar(g);
            paintHeader(g);
            g.setColor(16777215);
            // Fills the square at the lower right between the two bars, below contentBottom and
            // right of hScrollRight.
            g.fillRect(hScrollRight, contentBottom, AppConstants.screenWidth - hScrollRight, AppConstants.screenHeight - contentBottom);
            System.gc();
            paintPending = false;
        }
    }

    /**
     * Clears the content box, clamps the shifts to 0 or more, then draws up to one page of rows
     * starting at topLine. Indices past the end of lines are skipped, so a short last page leaves
     * blank rows.
     */
    public final void paintLines(Graphics g) {
        if (listMode) {
            // Painting a page that starts with header rows clears firstLoad, which scrollByKey and
            // buildPageLines read when choosing how to build the next page.
            firstLoad = false;
        }
        g.setColor(16777215);
        g.fillRect(contentLeft, contentTop, contentRight - contentLeft, contentBottom - contentTop);
        if (this.hScrollOffset < 0) {
            this.hScrollOffset = 0;
        }
        if (topLine < 0) {
            topLine = 0;
        }
        for (int i = 0; i < getStartY(); i++) {
            if (topLine + i + pageStart * getStartY() < lines.length) {
                paintLine(topLine + i + pageStart * getStartY(), g);
            }
        }
        g.setColor(16777215);
        // Covers the left 6 pixels again after the rows are drawn, because rows shifted by
        // hScrollOffset would otherwise be drawn over that margin.
        g.fillRect(0, 0, 6, AppConstants.screenHeight);
    }

    /**
     * Draws one row at y = contentTop + (lineIndex - topLine) * lineHeight. Body rows are raised 2
     * pixels. Header rows may be split into a coloured label and a value.
     */
    public final void paintLine(int lineIndex, Graphics g) {
        String current;
        // Keeps only the first line of the stored string and writes it back into lines, so later
        // paints and width measurements see the shortened row.
        lines[lineIndex] = DeviceSettings.firstLineOf(lines[lineIndex]);
        if (listMode) {
            g.setColor(0);
            // Header rows get the highlight colour. Body rows appended after the header rows fall
            // outside lineIndices and stay in the default colour.
            if (lineIndices.length > lineIndex && lineIndices[lineIndex] == lineIndex) {
                g.setColor(31743);
            }
            // The label part runs up to and including the first separator character. The value is
            // drawn after it, offset by the label's pixel width, in the default colour.
            if (!labelDrawn && lines[lineIndex].indexOf("\uff1a") >= 0) {
                current = lines[lineIndex].substring(0, lines[lineIndex].indexOf("\uff1a") + 1);
                String next = lines[lineIndex].substring(lines[lineIndex].indexOf("\uff1a") + 1);
                g.drawString(current, -hScrollOffset + 7, contentTop + (lineIndex - topLine) * lineHeight, 20);
                int offset = g.getFont().stringWidth(current);
                g.setColor(0);
                g.drawString(next, -hScrollOffset + 7 + offset, contentTop + (lineIndex - topLine) * lineHeight, 20);
                // labelDrawn is set only when the row starts with the last header label: the plain
                // label when the entry is not enabled, the label with attachments when it is. Any
                // other row returns without setting it.
                if ((currentAccount.isEnabled() || !lines[lineIndex].startsWith(AppConstants.lastHeaderLabel)) && (!currentAccount.isEnabled() || !lines[lineIndex].startsWith(AppConstants.lastHeaderLabelWithAttachments))) {
                    return;
                }
                labelDrawn = true;
                return;
            }
            g.setColor(0);
            g.drawString(lines[lineIndex], (-hScrollOffset) + 10, contentTop + (lineIndex - topLine) * lineHeight, 20);
            return;
        }
        g.setColor(0);
        g.drawString(lines[lineIndex], (-hScrollOffset) + 10, (contentTop + (lineIndex - topLine) * lineHeight) - 2, 20);
    }

    /**
     * Draws nothing in layout modes 0 and 1. Otherwise it draws the track, two arrow boxes with
     * chevrons, and a thumb whose place comes from scrollState in mode 2 or from byte totals in
     * mode 6.
     */
    public final void paintVerticalScrollBar(Graphics g) {
        if (layoutMode < 2) {
            return;
        }
        g.setColor(15790320);
        g.fillRect(AppConstants.screenWidth - scrollBarWidth, contentTop, scrollBarWidth, contentBottom - contentTop);
        g.setColor(0);
        g.drawRect(AppConstants.screenWidth - scrollBarWidth, contentTop, scrollBarWidth - 1, arrowSize - 1);
        g.drawRect(AppConstants.screenWidth - scrollBarWidth, (contentBottom - arrowSize), scrollBarWidth - 1, arrowSize - 1);
        g.drawLine(AppConstants.screenWidth - scrollBarWidth, contentTop + arrowSize, AppConstants.screenWidth - scrollBarWidth, (contentBottom - arrowSize));
        g.drawLine(AppConstants.screenWidth - (scrollBarWidth / 2), contentTop + arrowSize, AppConstants.screenWidth - (scrollBarWidth / 2), (contentBottom - arrowSize));
        g.drawLine(AppConstants.screenWidth - 1, contentTop + arrowSize, AppConstants.screenWidth - 1, (contentBottom - arrowSize));
        g.drawLine(AppConstants.screenWidth - (scrollBarWidth / 2), contentTop + (arrowSize / 3), AppConstants.screenWidth - ((scrollBarWidth * 2) / 3), contentTop + ((arrowSize * 2) / 3));
        g.drawLine(AppConstants.screenWidth - (scrollBarWidth / 2), contentTop + (arrowSize / 3), AppConstants.screenWidth - (scrollBarWidth / 3), contentTop + ((arrowSize * 2) / 3));
        g.drawLine(AppConstants.screenWidth - (scrollBarWidth / 2), contentBottom - (arrowSize / 3), AppConstants.screenWidth - ((scrollBarWidth * 2) / 3), contentBottom - ((arrowSize * 2) / 3));
        g.drawLine(AppConstants.screenWidth - (scrollBarWidth / 2), contentBottom - (arrowSize / 3), AppConstants.screenWidth - (scrollBarWidth / 3), contentBottom - ((arrowSize * 2) / 3));
        g.setColor(12632256);
        // Keeps the stored thumb centre inside the track. The branches below then recompute it
        // from the new offset.
        if (thumbCenterY < (contentTop + (thumbHeight / 2)) + arrowSize) {
            thumbCenterY = (contentTop + (thumbHeight / 2)) + arrowSize;
        }
        if (thumbCenterY > (contentBottom - (thumbHeight / 2)) - arrowSize) {
            thumbCenterY = ((contentBottom - (thumbHeight / 2)) - arrowSize) - 1;
        }
        int offsetY = 0;
        // In mode 2 the thumb is half the track and fills the top or bottom half. With a 320-pixel
        // screen the track is 304 - 30 - 30 = 244, so the thumb is 122; state 0 puts it at y 45,
        // and state 2 puts it at y 167.
        if (layoutMode <= 2) {
            if (scrollState == 2) {
                offsetY = (contentTop + arrowSize) + ((scrollState - 1) * thumbHeight);
            } else {
                offsetY = (contentTop + arrowSize) + (scrollState * thumbHeight);
            }
            thumbCenterY = offsetY + (thumbHeight / 2);
        } else {
            // Total taken from the loader's size text. It must parse as an integer, or this paint
            // throws NumberFormatException.
            int totalPages = Integer.parseInt(mailLoader.sizeText);
            // A repaint of the same page starts again from the count used for its first paint.
            if (this.lines == countedLines) {
                runningLineCount = countBeforePaint;
            } else {
                countedLines = this.lines;
                countBeforePaint = runningLineCount;
            }
            // Page size is measured in encoded bytes, the same unit as the total, so the thumb
            // tracks how far through the body the page lies.
            pageLineCount = ByteTextCodec.encode(MailUtils.joinLines(this.lines, 0, this.lines.length)).length;
            if (PageLoader.firstRound) {
                runningLineCount += pageLineCount;
            }
            // On the first page the running count restarts at this page's bytes, and the thumb
            // height is half its share of the track: 244 * 500 / 5000 / 2 = 12.
            if (pageIndex == 0) {
                runningLineCount = pageLineCount;
                thumbHeight = ((contentBottom - (arrowSize * 2)) - contentTop) * runningLineCount / totalPages / 2;
                offsetY = (contentTop + arrowSize) + (pageIndex * thumbHeight);
            } else if (scrollState == 2) {
                offsetY = (contentBottom - arrowSize) - thumbHeight;
            } else {
                // Thumb top is the running share of the track below the up arrow: 45 + 244 * 2500
                // / 5000 = 167 when half the bytes have been paged.
                offsetY = contentTop + arrowSize + (((contentBottom - (arrowSize * 2)) - contentTop) * runningLineCount / totalPages);
            }
            thumbCenterY = offsetY + (thumbHeight / 2);
        }
        // Keeps the drawn thumb at least 1 pixel high when the proportional height rounds down to
        // 0.
        if (thumbHeight == 0) {
            thumbHeight = 1;
        }
        g.fillRect((AppConstants.screenWidth - scrollBarWidth) + 1, offsetY, scrollBarWidth - 2, thumbHeight);
        // After drawing, the running count steps back by one page when paging backward past the
        // second page, and again when at the end. The next paint then adds the page it lands on.
        if (layoutMode > 2) {
            if (!PageLoader.firstRound && pageIndex > 1) {
                runningLineCount -= pageLineCount;
            }
            if (scrollState == 2) {
                runningLineCount -= pageLineCount;
            }
        }
    }

    /**
     * Drawn only when some row is wider than the text area and full-width wrapping is off.
     * Otherwise the bottom strip stays as painted.
     */
    public final void paintHorizontalScrollBar(Graphics g) {
        if (this.maxLineWidth > this.textAreaWidth && !AppConstants.fullWidth) {
            AppConstants.fullWidth = false;
            g.setColor(15790320);
            g.fillRect(hScrollLeft, hScrollTop, AppConstants.screenWidth - scrollBarWidth, bottomBarHeight);
            g.setColor(0);
            g.drawRect(hScrollLeft, AppConstants.screenHeight - bottomBarHeight, arrowSize - 1, bottomBarHeight - 1);
            g.drawRect((AppConstants.screenWidth - scrollBarWidth) - arrowSize, AppConstants.screenHeight - bottomBarHeight, arrowSize - 1, bottomBarHeight - 1);
            g.drawLine(hScrollLeft + arrowSize, AppConstants.screenHeight - bottomBarHeight, hScrollRight - arrowSize, AppConstants.screenHeight - bottomBarHeight);
            g.drawLine(hScrollLeft + arrowSize, AppConstants.screenHeight - (bottomBarHeight / 2), hScrollRight - arrowSize, AppConstants.screenHeight - (bottomBarHeight / 2));
            g.drawLine(hScrollLeft + arrowSize, AppConstants.screenHeight - 1, hScrollRight - arrowSize, AppConstants.screenHeight - 1);
            g.drawLine(hScrollLeft + (arrowSize / 3), hScrollTop + (bottomBarHeight / 2), hScrollLeft + ((arrowSize * 2) / 3), hScrollTop + ((bottomBarHeight * 2) / 3));
            g.drawLine(hScrollLeft + (arrowSize / 3), hScrollTop + (bottomBarHeight / 2), hScrollLeft + ((arrowSize * 2) / 3), hScrollTop + (bottomBarHeight / 3));
            g.drawLine(hScrollRight - (arrowSize / 3), hScrollBottom - (bottomBarHeight / 2), hScrollRight - ((arrowSize * 2) / 3), hScrollBottom - ((bottomBarHeight * 2) / 3));
            g.drawLine(hScrollRight - (arrowSize / 3), hScrollBottom - (bottomBarHeight / 2), hScrollRight - ((arrowSize * 2) / 3), hScrollBottom - (bottomBarHeight / 3));
            g.setColor(12632256);
            // Clamps the thumb centre so the thumb stays between the two arrow boxes.
            if (hThumbCenterX < (hScrollLeft + (this.hThumbWidth / 2)) + arrowSize) {
                hThumbCenterX = (hScrollLeft + (this.hThumbWidth / 2)) + arrowSize;
            }
            if (hThumbCenterX > (hScrollRight - (this.hThumbWidth / 2)) - arrowSize) {
                hThumbCenterX = ((hScrollRight - (this.hThumbWidth / 2)) - arrowSize) - 1;
            }
            // The thumb is drawn narrower when it would run into the right arrow: track end 240 -
            // 16 - 15 = 209, left edge 130 and width 97 leave 79, so 79 pixels are drawn, and the
            // stored width is restored afterwards.
            int temp = this.hThumbWidth;
            int remaining;
            if ((remaining = (AppConstants.screenWidth - scrollBarWidth) - arrowSize - (hThumbCenterX - (this.hThumbWidth / 2))) < this.hThumbWidth) {
                this.hThumbWidth = remaining;
            }
            g.fillRect(hThumbCenterX - (this.hThumbWidth / 2), (AppConstants.screenHeight - bottomBarHeight) + 1, this.hThumbWidth, bottomBarHeight - 2);
            this.hThumbWidth = temp;
        }
    }

    /**
     * Header text is prefix + "(" + folder name + " i/n)", drawn outlined over a gradient strip.
     * Devices other than the one checked model also get size buttons on the right.
     */
    public final void paintHeader(Graphics g) {
        g.setFont(AppConstants.smallFont);
        ScrollList.fillGradient(g, 0, 0, AppConstants.screenWidth, contentTop, 0);
        String prefix = new StringBuffer().append(AppConstants.mailTitlePrefix).append("(").toString();
        // Position within the list is 1-based: index 2 of 10 mails reads " 3/10)".
        String pageInfo = new StringBuffer().append(" ").append(currentIndex + 1).append("/").append(accounts.length).append(")").toString();
        if (progressPercent != 100) {
            pageInfo = new StringBuffer().append(pageInfo).append(" (").append(progressPercent).append("%)").toString();
        }
        String folderName = MailListScreen.getFolderName(accountType);
        int prefixWidth = AppConstants.smallFont.stringWidth(prefix);
        int pageWidth = AppConstants.smallFont.stringWidth(pageInfo);
        int availableWidth = AppConstants.screenWidth - 5;
        // On every device but the one checked model, the title must end 10 pixels before the size
        // buttons start.
        if (DeviceSettings.deviceModel == null || DeviceSettings.deviceModel.length() <= 0 || !DeviceSettings.deviceModel.equals("V8")) {
            availableWidth = getFooterStartX() - 10;
        }
        int availableWidth2 = availableWidth - prefixWidth - pageWidth;
        // Shortens the folder name one character at a time and adds "..." until it fits. The loop
        // stops at one character, so a name that never fits keeps its full length.
        if (AppConstants.smallFont.stringWidth(folderName) > availableWidth2) {
            for (int i = folderName.length() - 1; i > 0; i--) {
                if (AppConstants.smallFont.stringWidth(new StringBuffer().append(folderName.substring(0, i)).append("...").toString()) <= availableWidth2) {
                    folderName = new StringBuffer().append(folderName.substring(0, i)).append("...").toString();
                    break;
                }
            }
        }
        headerText = new StringBuffer().append(prefix).append(folderName).append(pageInfo).toString();
        MailUtils.drawOutlinedString(headerText, 5, 5, g, 0, 16777215);
        if (DeviceSettings.deviceModel == null || DeviceSettings.deviceModel.length() <= 0 || !DeviceSettings.deviceModel.equals("V8")) {
            paintFooterButtons(g);
        }
    }

    /**
     * Draws the three size labels in one row from getFooterStartX, 2 pixels apart, with the
     * current size in a distinct colour. findFontButton hit-tests the same layout.
     */
    public final void paintFooterButtons(Graphics g) {
        g.setFont(AppConstants.smallFont);
        g.setColor(16777215);
        String[] labels = {AppConstants.smallFontButton, AppConstants.mediumFontButton, AppConstants.largeFontButton};
        int x = getFooterStartX();
        int currentWidth = 0;
        for (int i = 0; i < labels.length; i++) {
            if (fontSize == i) {
                g.setColor(3100495);
            } else {
                g.setColor(16777215);
            }
            g.drawString(labels[i], x + currentWidth, 5, 20);
            currentWidth += AppConstants.smallFont.stringWidth(labels[i]) + 2;
        }
        // Leaves the graphics font at the body size, matching what paintContent set before the
        // header was drawn.
        switch (fontSize) {
            case 0:
                g.setFont(AppConstants.smallFont);
                return;
            case 1:
                g.setFont(AppConstants.mediumFont);
                return;
            case 2:
                g.setFont(AppConstants.largeFont);
                return;
            default:
                return;
        }
    }

    /**
     * The width, back, flag and edit-as-new commands work at any time. All other commands need a
     * built page and a loaded MailMessage, so they do nothing until run has produced lines.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Width changes rebuild the whole view, because chunk size and the horizontal bar are
        // fixed in the constructor.
        if (command == this.fullWidthCommand) {
            release();
            AppConstants.fullWidth = true;
            new MailMessageCanvas(this.accounts, this.currentIndex, this.fullView);
        } else if (command == this.narrowWidthCommand) {
            release();
            AppConstants.fullWidth = false;
            new MailMessageCanvas(this.accounts, this.currentIndex, this.fullView);
        } else if (command == AppConstants.backCommand) {
            // Returns to the list of the message's own folder and releases the loader so run
            // stops.
            MailListScreen listScreen = new MailListScreen(this.mailbox.folder, this.fullView, this.accounts);
            MIDApp.instance.showScreen(listScreen);
            MIDApp.currentAccount.setOption5(true);
            release();
        } else if (command == AppConstants.option6OffCommand) {
            setFlagAndReload(false);
        } else if (command == AppConstants.option6OnCommand) {
            setFlagAndReload(true);
        } else if (command == this.clearFlagCommand) {
            setSettingAndReload(false);
        } else if (command == this.setFlagCommand) {
            setSettingAndReload(true);
        } else if (command == AppConstants.editAsNewCommand) {
            openMessageView();
        } else if (this.lines != null) {
            if (this.mailbox == null) {
                return;
            }
            // For these commands, a mail in folder 2 (outbox) must not be in flight. Send is
            // refused while SyncCanvas runs, and any command is refused while the outbox sender's
            // current key matches this mail's user.
            if (command == AppConstants.detailsCommand || command == AppConstants.sendCommand || command == AppConstants.forwardCommand || command == AppConstants.replyCommand || command == AppConstants.replyAllCommand || command == AppConstants.editCommand || command == AppConstants.addressesCommand) {
                if (this.mailbox.folder == 2 && command == AppConstants.sendCommand && SyncCanvas.running) {
                    LinkScreen linkScreen = new LinkScreen(AppConstants.sendingInProgressText, this, AppConstants.backCommand, null, null);
                    MIDApp.instance.showScreen(linkScreen);
                    return;
                } else if (this.mailbox.folder == 2 && MailSender.mailboxes != null && MailSender.mailboxes.length > 0) {
                    synchronized (LockObjects.outboxLock) {
                        // Checked under outboxLock, so the sender cannot pick this mail up between
                        // the check and the removal below.
                        if (AccountSettings.currentKey != null && AccountSettings.currentKey.length() > 0 && AccountSettings.currentKey.equals(this.mailbox.user)) {
                            LinkScreen linkScreen2 = new LinkScreen(AppConstants.sendingInProgressText, this, AppConstants.backCommand, null, null);
                            MIDApp.instance.showScreen(linkScreen2);
                            return;
                        }
                        // Drop this mail from the pending outbox list
                        int i = 0;
                        while (true) {
                            if (i >= MailSender.mailboxes.length) {
                                break;
                            } else if (MailSender.mailboxes[i].id == this.mailbox.mailId) {
                                // Builds an array one shorter without index i. With four entries
                                // and i = 1, entry 0 is copied, then entries 2 and 3 move into
                                // slots 1 and 2.
                                MailEntry[] list = new MailEntry[MailSender.mailboxes.length - 1];
                                if (i == 0) {
                                    System.arraycopy(MailSender.mailboxes, 1, list, 0, list.length);
                                } else if (i == MailSender.mailboxes.length - 1) {
                                    System.arraycopy(MailSender.mailboxes, 0, list, 0, list.length);
                                } else {
                                    System.arraycopy(MailSender.mailboxes, 0, list, 0, i);
                                    System.arraycopy(MailSender.mailboxes, i + 1, list, i, list.length - i);
                                }
                                MailSender.mailboxes = null;
                                MailSender.mailboxes = list;
                                break;
                            } else {
                                i++;
                            }
                        }
                    }
                }
            }
            int availableTemp;
            // Commands that open a compose screen need at least 51200 bytes free in the record
            // store, then room in the global and per-account send counts (edit is exempt from
            // both), then free file space.
            if (command == AppConstants.forwardCommand || command == AppConstants.replyCommand || command == AppConstants.replyAllCommand || command == AppConstants.editCommand) {
                if ((availableTemp = new MailRecordStore().getAvailableSize()) < 51200) {
                    LinkScreen linkScreen3 = new LinkScreen(AppConstants.lowMemoryText, this, AppConstants.okCommand, null, null);
                    MIDApp.instance.showScreen(linkScreen3);
                    return;
                } else if (command != AppConstants.editCommand && MIDApp.settings.sendCount >= AppConstants.sendLimit) {
                    // The alert flag stops a second alert from stacking while one is still
                    // showing. The command is dropped either way.
                    if (!LinkScreen.isAlertShowing()) {
                        LinkScreen.setAlertShowing(true);
                        LinkScreen.showMessage(AppConstants.sendLimitText);
                        return;
                    }
                    return;
                } else if (command != AppConstants.editCommand && MIDApp.currentAccount.sendCount >= AppConstants.accountSendLimit) {
                    if (!LinkScreen.isAlertShowing()) {
                        LinkScreen.setAlertShowing(true);
                        // The limit message names the account by its password field, or by its
                        // address when that field is blank.
                        if (MIDApp.currentAccount.password == null || MIDApp.currentAccount.password.trim().equals("")) {
                            LinkScreen.showMessage(new StringBuffer().append(MIDApp.currentAccount.address).append(AppConstants.accountLimitSuffix).toString());
                            return;
                        } else {
                            LinkScreen.showMessage(new StringBuffer().append(MIDApp.currentAccount.password).append(AppConstants.accountLimitSuffix).toString());
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (!FileTool.checkAvailableSpace()) {
                    LinkScreen linkScreen4 = new LinkScreen(AppConstants.storageFullText, this, AppConstants.okCommand, null, null);
                    MIDApp.instance.showScreen(linkScreen4);
                    return;
                }
            }
            if (command == AppConstants.sendCommand) {
                changeStateAndSave();
            } else if (command == AppConstants.detailsCommand) {
                BrowserCanvas browserCanvas = new BrowserCanvas(AppConstants.detailsTitle, new MailAction(this.mailbox.getSource()), this, this.mailbox.kind);
                MIDApp.instance.showScreen(browserCanvas);
            } else if (command == AppConstants.forwardCommand) {
                // Reads the whole message from the body file first. loadMailFile sets mailbox to
                // null and shows a failure screen when the file cannot be opened, hence the check.
                loadMailFile();
                if (this.mailbox == null) {
                    return;
                }
                MIDApp.instance.replacePrevious(this);
                if (this.mailbox.kind == 1) {
                    ProgressScreen progressScreen = new ProgressScreen(1, MIDApp.currentAccount, AppConstants.backCommand, this, null, AppConstants.okCommand, this);
                    MIDApp.instance.showScreen(progressScreen);
                } else if (this.mailbox.kind == 3) {
                    // Kind 3 forwards a copy that keeps its folders and copies the attachment
                    // files from this mail's folder into the new draft.
                    MailMessage forwardMail = this.mailbox.copy();
                    forwardMail.setKeepFolders(true);
                    String dir = null;
                    if (forwardMail.hasAttachments()) {
                        dir = new StringBuffer().append(forwardMail.basePath).append("Acc").append(forwardMail.account).append("/").append("Mail").append(forwardMail.mailId).append("/").toString();
                    }
                    ComposeForm composeForm = new ComposeForm(forwardMail, 12);
                    if (forwardMail.hasAttachments() && dir != null) {
                        composeForm.saveDraftFiles(dir);
                    }
                    MIDApp.instance.showScreen((Displayable) composeForm);
                } else {
                    this.selectedFolders.removeAllElements();
                    MailFolder[] fs = this.mailbox.attachments;
                    // Only attachments with mode 0 are offered for selection. When there are none,
                    // or the message kind is 6, 2 or 4, the copy goes straight to compose mode 12.
                    if (fs != null && fs.length > 0) {
                        for (int i2 = 0; i2 < fs.length; i2++) {
                            if (fs[i2].getMode() == 0) {
                                this.selectedFolders.addElement(fs[i2]);
                            }
                        }
                    }
                    if (this.selectedFolders == null || this.selectedFolders.size() == 0 || this.mailbox.getKind() == 6 || this.mailbox.getKind() == 2 || this.mailbox.getKind() == 4) {
                        MailMessage forwardCopy = this.mailbox.copy();
                        forwardCopy.setKind((byte) 0);
                        String dir2 = null;
                        if (forwardCopy.hasAttachments()) {
                            dir2 = new StringBuffer().append(forwardCopy.basePath).append("Acc").append(forwardCopy.account).append("/").append("Mail").append(forwardCopy.mailId).append("/").toString();
                        }
                        // The copy keeps the original getKind value only when both kind fields are
                        // in {2, 3, 4} and {2, 4, 6}. Otherwise it is forwarded as kind 0.
                        if ((this.mailbox.kind == 3 || this.mailbox.kind == 4 || this.mailbox.kind == 2) && (this.mailbox.getKind() == 6 || this.mailbox.getKind() == 2 || this.mailbox.getKind() == 4)) {
                            forwardCopy.setKind(this.mailbox.getKind());
                        }
                        ComposeForm composeForm2 = new ComposeForm(forwardCopy, 12);
                        if (forwardCopy.hasAttachments() && dir2 != null) {
                            composeForm2.saveDraftFiles(dir2);
                        }
                        MIDApp.instance.showScreen((Displayable) composeForm2);
                    } else {
                        // SelectionScreen calls back into onResult with the chosen indices, which
                        // builds the forward draft.
                        SelectionScreen selectionScreen = new SelectionScreen(this, this.selectedFolders, this, null);
                        MIDApp.instance.showScreen(selectionScreen);
                    }
                }
            } else if (command == AppConstants.replyCommand) {
                loadMailFile();
                if (this.mailbox == null) {
                    return;
                }
                MIDApp.instance.replacePrevious(this);
                // Reply (mode 11) and reply all (mode 17) compose from a copy with kind 0, so this
                // message is not modified.
                MailMessage replyMail = this.mailbox.copy();
                replyMail.setKind((byte) 0);
                ComposeForm composeForm3 = new ComposeForm(replyMail, 11);
                MIDApp.instance.showScreen((Displayable) composeForm3);
            } else if (command == AppConstants.replyAllCommand) {
                loadMailFile();
                if (this.mailbox == null) {
                    return;
                }
                MIDApp.instance.replacePrevious(this);
                MailMessage replyAllMail = this.mailbox.copy();
                replyAllMail.setKind((byte) 0);
                ComposeForm composeForm4 = new ComposeForm(replyAllMail, 17);
                MIDApp.instance.showScreen((Displayable) composeForm4);
            } else if (command == AppConstants.attachmentsCommand) {
                if (this.mailbox.attachments == null || this.mailbox.attachments.length <= 0) {
                    return;
                }
                // Clears the shared attachment cache and marks it cleared before the attachment
                // list opens.
                if (AppConstants.attachmentCache.size() != 0) {
                    AppConstants.attachmentCache.removeAllElements();
                    AppConstants.attachmentCacheCleared = true;
                }
                AttachmentListScreen mailListScreen22 = new AttachmentListScreen(this.mailbox);
                // Hands over the list, index, view flag and font size, then releases this view's
                // loader.
                mailListScreen22.configureChildren(this.accounts, this.currentIndex, 0, this.fullView, this.fontSize);
                MIDApp.instance.showScreen(mailListScreen22);
                release();
            } else if (command == AppConstants.moveCommand) {
                MIDApp.instance.replacePrevious(this);
                MailEntry[] entryArr = {this.currentAccount};
                ProgressScreen progressScreen2 = new ProgressScreen(3, MIDApp.currentAccount, entryArr, this.mailbox.folder, AppConstants.backCommand, this, AppConstants.okCommand);
                MIDApp.instance.showScreen(progressScreen2);
            } else if (command == AppConstants.editCommand) {
                loadMailFile();
                if (this.mailbox == null) {
                    return;
                }
                // Edit reloads the attachment list from E0.bdy so the draft carries it. When the
                // file cannot be opened, the current list is kept.
                if (this.mailbox.hasAttachments()) {
                    String fileName = new StringBuffer().append(this.currentAccount.path).append("Acc").append(this.currentAccount.name).append("/").append("Mail").append(this.currentAccount.id).append("/E0.bdy").toString();
                    FileTool fileTool = new FileTool();
                    boolean opened = fileTool.open(fileName, 1);
                    if (opened) {
                        byte[] bytes = fileTool.readAll();
                        fileTool.close2();
                        this.mailbox.attachments = RecordCodec.readEntries(bytes);
                    } else {
                        fileTool.close2();
                    }
                }
                int folder = this.mailbox.folder;
                MIDApp.instance.replacePrevious(this);
                ComposeForm composeForm5 = null;
                // Folder 4 opens compose mode 15 and folder 2 opens mode 18. Edit is added only
                // for folders 2 and 4.
                if (folder == 4) {
                    composeForm5 = new ComposeForm(this.mailbox, 15);
                } else if (folder == 2) {
                    composeForm5 = new ComposeForm(this.mailbox, 18);
                }
                composeForm5.setMode(this.accounts, this.currentIndex);
                MIDApp.instance.showScreen((Displayable) composeForm5);
            } else if (command == AppConstants.nextCommand) {
                // Releases this loader before building the neighbour view. shiftCurrentIndex moves
                // the list selection in step with the new index.
                release();
                int nextIndex = this.currentIndex + 1;
                shiftCurrentIndex(1);
                MIDApp.currentAccount.setOption5(true);
                new MailMessageCanvas(this.accounts, nextIndex, this.fullView);
            } else if (command == AppConstants.previousCommand) {
                release();
                int previousIndex = this.currentIndex - 1;
                shiftCurrentIndex(-1);
                MIDApp.currentAccount.setOption5(true);
                new MailMessageCanvas(this.accounts, previousIndex, this.fullView);
            } else if (command == AppConstants.addressesCommand) {
                Vector vector = new Vector();
                // Builds the address list from login and server, plus the password field for
                // ordinary mails or the token field for kinds 2 and 3 and folder 4, merging each
                // with mode 2.
                if (!(this.mailbox.kind == 2 || this.mailbox.kind == 3 || this.mailbox.folder == 4)) {
                    vector.addElement(this.mailbox.password);
                }
                Vector col = MailUtils.mergeAddresses(MailUtils.splitAngleEntries(this.mailbox.login), vector, (byte) 2);
                Vector col2 = MailUtils.mergeAddresses(MailUtils.splitAngleEntries(this.mailbox.server), col, (byte) 2);
                if (this.mailbox.kind == 2 || this.mailbox.kind == 3 || this.mailbox.folder == 4) {
                    col2 = MailUtils.mergeAddresses(MailUtils.splitAngleEntries(this.mailbox.token), col2, (byte) 2);
                }
                ListScreen listScreen2 = new ListScreen(1, this, col2, null);
                MIDApp.instance.showScreen(listScreen2);
            } else if (command == fontSmallCommand) {
                this.fontSize = (byte) 0;
                applyFontSize();
            } else if (command == this.fontMediumCommand) {
                this.fontSize = (byte) 1;
                applyFontSize();
            } else if (command == fontLargeCommand) {
                this.fontSize = (byte) 2;
                applyFontSize();
            }
        }
    }

    /**
     * Sets option 6 on the active account and stores it under key "acc" + login. A result above 0
     * means the write failed, so the flag is reverted and a message shown.
     */
    private void setFlagAndReload(boolean option6) {
        MIDApp.currentAccount.setOption6(option6);
        int result = new MailRecordStore().updateRecord(new StringBuffer().append("acc").append(MIDApp.currentAccount.login).toString(), MIDApp.currentAccount, 1);
        if (result > 0) {
            MIDApp.currentAccount.setOption6(!option6);
            LinkScreen linkScreen = new LinkScreen(AppConstants.saveFailedText, this, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
            return;
        }
        release();
        new MailMessageCanvas(this.accounts, this.currentIndex, this.fullView);
    }

    /**
     * Changes option 5 in memory only, then rebuilds the view so the flag command offered is the
     * opposite one.
     */
    private void setSettingAndReload(boolean option5) {
        MIDApp.currentAccount.setOption5(option5);
        release();
        new MailMessageCanvas(this.accounts, this.currentIndex, this.fullView);
    }

    /**
     * Acts only when a page has rows and no paint is pending. Left and right scroll sideways here.
     * Up and down go to scrollByKey only while super.ready is false.
     */
    public final void keyPressed(int keyCode) {
        if (this.lines != null && this.lines.length > 0) {
            this.lastKeyTime = System.currentTimeMillis();
            if (!paintPending) {
                if (keyCode != AppConstants.keyUp && keyCode != AppConstants.keyDown) {
                    if (keyCode == AppConstants.keyLeft) {
                        if (AppConstants.fullWidth) {
                            return;
                        }
                        // Left stops once the thumb's left edge reaches the track start. Right has
                        // no end check here; clampScroll caps the offset.
                        if (hThumbCenterX - (hThumbWidth / 2) - arrowSize <= hScrollLeft) {
                            return;
                        }
                        scrollByKey(keyCode);
                        hScrollOffset -= hScrollStep;
                        // Thumb centre follows the offset: track 194, thumb 97, offset 100, widest
                        // 448, area 224 gives 15 + 97 * 100 / 224 + 48 = 106.
                        hThumbCenterX = (hScrollLeft + arrowSize) + (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - hThumbWidth) * hScrollOffset / (maxLineWidth - textAreaWidth) + (hThumbWidth / 2);
                    } else if (keyCode == AppConstants.keyRight) {
                        if (AppConstants.fullWidth) {
                            return;
                        }
                        scrollByKey(keyCode);
                        hScrollOffset += hScrollStep;
                        hThumbCenterX = (hScrollLeft + arrowSize) + (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - hThumbWidth) * hScrollOffset / (maxLineWidth - textAreaWidth) + (hThumbWidth / 2);
                    }
                    // Both thumbs are clamped into their tracks after a sideways move, before
                    // clampScroll and the repaint.
                    if (thumbCenterY - (thumbHeight / 2) - arrowSize < contentTop) {
                        thumbCenterY = contentTop + (thumbHeight / 2) + arrowSize;
                    }
                    if (thumbCenterY + (thumbHeight / 2) + arrowSize > contentBottom) {
                        thumbCenterY = (contentBottom - (thumbHeight / 2)) - arrowSize;
                    }
                    if (hThumbCenterX - (hThumbWidth / 2) - arrowSize < hScrollLeft) {
                        hThumbCenterX = hScrollLeft + (hThumbWidth / 2) + arrowSize;
                    }
                    if (hThumbCenterX + (hThumbWidth / 2) + arrowSize > hScrollRight) {
                        hThumbCenterX = (hScrollRight - (hThumbWidth / 2)) - arrowSize;
                    }
                    clampScroll();
                    repaint();
                } else if (!super.ready) {
                    scrollByKey(keyCode);
                }
            }
        }
    }

    /**
     * Synchronized so that key and pointer input cannot change pageIndex and the loader offset at
     * the same time. Up and down move one page: pages below super.scrollPos are built from header
     * rows, and later pages come from the loader.
     */
    public final synchronized void scrollByKey(int keyCode) {
        if (keyCode == AppConstants.keyUp) {
            if (layoutMode == 1) {
                return;
            }
            // pageIndex is undone at 0, so the up key does nothing on the first page.
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex++;
                return;
            }
            // Still inside the header pages. A page is built from header rows unless the header is
            // dirty and no body page has been loaded, in which case the previous body page is
            // fetched.
            if (super.scrollPos > pageIndex) {
                if (pageIndex == 0) {
                    scrollState = 0;
                }
                if (!super.dirty || firstLoad) {
                    this.lines = buildPageLines(-1);
                } else {
                    this.lines = fetchPageLines(-1);
                    firstLoad = true;
                    listMode = false;
                }
            } else if (scrollState == 0) {
                return;
            } else {
                // Going back after going forward clears firstLoad and re-enables scrolling. With
                // exactly two loader pages and scrolling off, the decrement is undone.
                if (checkDirectionChanged(-1)) {
                    allowScroll = true;
                }
                if (!allowScroll && mailLoader.pages.size() == 2) {
                    pageIndex++;
                }
                updatePageForDirection(-1);
                this.lines = fetchPageLines(-1);
                listMode = false;
                pageCount--;
                if (scrollState > 0 && pageCount == 0) {
                    pageCount = 1;
                }
            }
            // With three or more loader pages and scrolling allowed, super.ready is set, and
            // keyPressed stops passing up and down until the superclass clears it.
            if (mailLoader.pages != null && mailLoader.pages.size() >= 3 && allowScroll) {
                super.ready = true;
            }
        } else if (keyCode == AppConstants.keyDown) {
            // Down does nothing at the end of the mail or in single-page layout.
            if (scrollState == 2 || layoutMode == 1) {
                return;
            }
            pageIndex++;
            if (super.scrollPos > pageIndex) {
                if (!super.dirty || firstLoad || !this.initialPending) {
                    // On the last header page with a dirty header, the page is replaced by the
                    // first body page. lines is nulled first because fetchPageLines(0) loads only
                    // when lines is null.
                    if (super.dirty && pageIndex == super.scrollPos - 1) {
                        this.lines = null;
                        this.lines = fetchPageLines(0);
                        listMode = false;
                        allowScroll = false;
                    } else {
                        this.lines = buildPageLines(1);
                    }
                } else {
                    this.lines = null;
                    this.lines = fetchPageLines(0);
                    listMode = false;
                    firstLoad = true;
                    this.initialPending = false;
                    allowScroll = false;
                }
                // In two-half layout, leaving the header pages reaches the end, so the thumb moves
                // to the bottom half.
                if (layoutMode == 2) {
                    scrollState = 2;
                }
            } else {
                if (checkDirectionChanged(1)) {
                    allowScroll = true;
                }
                // With exactly two loader pages and scrolling off, pageIndex stays at 1 or drops
                // back one step instead of running past the body.
                if (!allowScroll && mailLoader.pages.size() == 2) {
                    if (pageIndex <= 1) {
                        pageIndex = 1;
                    } else {
                        pageIndex--;
                    }
                }
                updatePageForDirection(1);
                String[] newLines = fetchPageLines(1);
                listMode = false;
                // A null page, meaning no page loaded in that slot, leaves the current rows on
                // screen while pageCount still advances.
                if (newLines != null) {
                    this.lines = newLines;
                }
                pageCount++;
            }
            if (mailLoader.pages != null && mailLoader.pages.size() >= 3 && allowScroll) {
                super.ready = true;
            }
        }
        repaint();
    }

    /**
     * Only left and right repeat. Each move needs 100 ms since the last accepted move, measured
     * against lastKeyTime, which keyPressed also sets.
     */
    public final void keyRepeated(int keyCode) {
        long currentTime = System.currentTimeMillis();
        if (keyCode == AppConstants.keyLeft) {
            if (AppConstants.fullWidth) {
                return;
            }
            if (currentTime - this.lastKeyTime >= 100) {
                this.lastKeyTime = currentTime;
                if (hThumbCenterX - (hThumbWidth / 2) - arrowSize < hScrollLeft) {
                    return;
                }
                hScrollOffset -= hScrollStep;
                hThumbCenterX = (hScrollLeft + arrowSize) + (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - hThumbWidth) * hScrollOffset / (maxLineWidth - textAreaWidth) + (hThumbWidth / 2);
            }
        } else if (keyCode == AppConstants.keyRight) {
            if (AppConstants.fullWidth) {
                return;
            }
            long repeatTime = System.currentTimeMillis();
            if (repeatTime - this.lastKeyTime >= 100) {
                this.lastKeyTime = repeatTime;
                // Right repeat stops once the thumb's right edge reaches the right arrow. Left
                // repeat stops once the left edge passes the left arrow.
                if (hThumbCenterX + (hThumbWidth / 2) + arrowSize >= hScrollRight) {
                    return;
                }
                hScrollOffset += hScrollStep;
                hThumbCenterX = (hScrollLeft + arrowSize) + (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - hThumbWidth) * hScrollOffset / (maxLineWidth - textAreaWidth) + (hThumbWidth / 2);
            }
        }
        if (keyCode == AppConstants.keyRight || keyCode == AppConstants.keyLeft) {
            if (thumbCenterY - (thumbHeight / 2) - arrowSize < contentTop) {
                thumbCenterY = contentTop + (thumbHeight / 2) + arrowSize;
            }
            if (thumbCenterY + (thumbHeight / 2) + arrowSize > contentBottom) {
                thumbCenterY = (contentBottom - (thumbHeight / 2)) - arrowSize;
            }
            if (hThumbCenterX - (hThumbWidth / 2) - arrowSize < hScrollLeft) {
                hThumbCenterX = hScrollLeft + (hThumbWidth / 2) + arrowSize;
            }
            if (hThumbCenterX + (hThumbWidth / 2) + arrowSize > hScrollRight) {
                hThumbCenterX = (hScrollRight - (hThumbWidth / 2)) - arrowSize;
            }
            clampScroll();
            repaint();
        }
    }

    /**
     * A tap on a size button switches font size. Releasing after a press on the vertical thumb
     * pages down when below the thumb and up when above it, and does nothing on the thumb itself.
     */
    public final void pointerReleased(int x, int y) {
        byte fontIdx = findFontButton(x, y);
        if (fontIdx >= 0) {
            if (this.fontSize != fontIdx) {
                this.fontSize = fontIdx;
                applyFontSize();
            }
        } else if (this.pressedArea == areaLine) {
            this.pressedArea = -1;
            if (!super.ready) {
                int keyToFire = 0;
                if (y > thumbCenterY + (thumbHeight / 2)) {
                    keyToFire = AppConstants.keyDown;
                } else if (y >= thumbCenterY - (thumbHeight / 2)) {
                    return;
                } else {
                    keyToFire = AppConstants.keyUp;
                }
                // topLine returns to 0 so the new page is shown from its first row.
                topLine = 0;
                scrollByKey(keyToFire);
            }
        }
    }

    /**
     * Hit tests run in a fixed order: left arrow, right arrow, up arrow, down arrow, vertical
     * track, horizontal track, then corner and text. On a 240x320 screen the left arrow answers
     * for x 1..13 and y 305..318, because every bound is exclusive.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && y > AppConstants.screenHeight - bottomBarHeight && x < arrowSize - 1 && y < AppConstants.screenHeight - 1) {
            keyPressed(AppConstants.keyLeft);
            return;
        }
        if (x > (AppConstants.screenWidth - scrollBarWidth) - arrowSize && y > AppConstants.screenHeight - bottomBarHeight && x < (AppConstants.screenWidth - scrollBarWidth) - 1 && y < AppConstants.screenHeight - 1) {
            keyPressed(AppConstants.keyRight);
            return;
        }
        if (x > AppConstants.screenWidth - scrollBarWidth && y > contentTop && x < AppConstants.screenWidth - 1 && y < (contentTop + arrowSize) - 1) {
            keyPressed(AppConstants.keyUp);
            return;
        }
        if (x > AppConstants.screenWidth - scrollBarWidth && y > contentBottom - arrowSize && x < AppConstants.screenWidth - 1 && y < contentBottom - 1) {
            keyPressed(AppConstants.keyDown);
            return;
        }
        // A press on the vertical thumb is only remembered for pointerReleased. A press elsewhere
        // on the track pages at once, when scrollMode is 0 and super.ready is false.
        if (x > AppConstants.screenWidth - scrollBarWidth && y > contentTop + arrowSize && x < contentRight && y < contentBottom - arrowSize) {
            if (y >= thumbCenterY - (thumbHeight / 2) && y <= thumbCenterY + (thumbHeight / 2)) {
                this.pressedArea = areaLine;
                return;
            }
            if (scrollMode == 0 && !super.ready) {
                int key = 0;
                if (y > thumbCenterY + (thumbHeight / 2)) {
                    key = AppConstants.keyDown;
                } else if (y >= thumbCenterY - (thumbHeight / 2)) {
                    return;
                } else {
                    key = AppConstants.keyUp;
                }
                this.topLine = 0;
                scrollByKey(key);
            }
            return;
        }
        if (x > hScrollLeft + arrowSize && y > hScrollTop && x < hScrollRight - arrowSize && y < hScrollBottom) {
            if (x >= hThumbCenterX - (this.hThumbWidth / 2) && x <= hThumbCenterX + (this.hThumbWidth / 2)) {
                this.pressedArea = areaHThumb;
                return;
            }
            // A tap beside the horizontal thumb shifts by one text-area width toward the tap, or
            // away from it when scrollMode is 1. The shift is then clamped and both thumbs are
            // recomputed.
            if (scrollMode == 0) {
                if (x > hThumbCenterX) {
                    this.hScrollOffset += this.textAreaWidth;
                } else {
                    this.hScrollOffset -= this.textAreaWidth;
                }
            } else if (x > hThumbCenterX) {
                this.hScrollOffset -= (AppConstants.screenWidth - hScrollLeft) - scrollBarWidth;
            } else {
                this.hScrollOffset += (AppConstants.screenWidth - hScrollLeft) - scrollBarWidth;
            }
            clampScroll();
            updateThumbPositions();
            repaint();
            return;
        }
        if ((cornerY > (AppConstants.screenHeight - contentTop) - bottomBarHeight || cornerX > (AppConstants.screenWidth - hScrollLeft) - scrollBarWidth) && x < cornerX && y < cornerY && x > hScrollLeft && x < hScrollRight && y > contentTop && y < contentBottom) {
            this.pressedArea = areaCorner;
        }
        // When scrollMode is 0 and the page has more rows than fit or a row wider than the area,
        // any remaining press is marked as a press on text, which replaces a corner mark.
        if (scrollMode == 0 && this.lines != null && (this.lines.length > getStartY() || this.maxLineWidth > this.textAreaWidth)) {
            this.pressedArea = areaText;
        }
    }

    /**
     * Only a drag that began on the horizontal thumb does anything. x is held 2 pixels inside the
     * track, and findArea moves the thumb and offset to it.
     */
    public final void pointerDragged(int x, int y) {
        if (this.pressedArea != -1) {
            int dragX = x;
            int dragY = y;
            if (this.pressedArea == areaLine) {
                return;
            }
            if (this.pressedArea == areaHThumb) {
                if (dragX < hScrollLeft + arrowSize) {
                    dragX = hScrollLeft + arrowSize + 2;
                }
                if (dragX > hScrollRight - arrowSize) {
                    dragX = (hScrollRight - arrowSize) - 2;
                }
                // Any y satisfies one of these two tests, so y always becomes hScrollTop + 2,
                // which puts the point inside the horizontal bar for findArea.
                if (dragY > hScrollTop || dragY < hScrollBottom) {
                    dragY = hScrollTop + 2;
                }
                findArea(dragX, dragY);
            }
        }
    }

    /**
     * Recomputes both thumb centres from topLine and hScrollOffset, then clamps them into their
     * tracks. The vertical formula divides by lines.length, so lines must be non-empty.
     */
    private void updateThumbPositions() {
        thumbCenterY = ((contentTop + arrowSize) + (thumbHeight / 2)) + ((((contentBottom - contentTop) - (2 * arrowSize)) * topLine) / this.lines.length);
        hThumbCenterX = (hScrollLeft + arrowSize) + (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - hThumbWidth) * hScrollOffset / (maxLineWidth - textAreaWidth) + (hThumbWidth / 2);
        if (thumbCenterY - (thumbHeight / 2) - arrowSize < contentTop) {
            thumbCenterY = contentTop + (thumbHeight / 2) + arrowSize;
        }
        if (thumbCenterY + (thumbHeight / 2) + arrowSize > contentBottom) {
            thumbCenterY = (contentBottom - (thumbHeight / 2)) - arrowSize;
        }
        if (hThumbCenterX - (hThumbWidth / 2) - arrowSize < hScrollLeft) {
            hThumbCenterX = hScrollLeft + (hThumbWidth / 2) + arrowSize;
        }
        if (hThumbCenterX + (hThumbWidth / 2) + arrowSize > hScrollRight) {
            hThumbCenterX = (hScrollRight - (hThumbWidth / 2)) - arrowSize;
        }
    }

    /**
     * Arrow boxes forward to keyPressed and return 0. A point in the horizontal bar moves its
     * thumb there and returns the new offset. A point in the vertical bar returns topLine, and
     * anything else returns -1.
     */
    public final int findArea(int x, int y) {
        if (x > AppConstants.screenWidth - scrollBarWidth && y > contentTop && x < AppConstants.screenWidth - 1 && y < (contentTop + arrowSize) - 1) {
            keyPressed(AppConstants.keyUp);
            return 0;
        }
        if (x > AppConstants.screenWidth - scrollBarWidth && y > contentBottom - arrowSize && x < AppConstants.screenWidth - 1 && y < contentBottom - 1) {
            keyPressed(AppConstants.keyDown);
            return 0;
        }
        if (x > 0 && y > AppConstants.screenHeight - bottomBarHeight && x < arrowSize - 1 && y < AppConstants.screenHeight - 1) {
            keyPressed(AppConstants.keyLeft);
            return 0;
        }
        if (x > (AppConstants.screenWidth - scrollBarWidth) - arrowSize && y > AppConstants.screenHeight - bottomBarHeight && x < (AppConstants.screenWidth - scrollBarWidth) - 1 && y < AppConstants.screenHeight - 1) {
            keyPressed(AppConstants.keyRight);
            return 0;
        }
        if (scrollMode == 0 && this.lines.length == 0 && this.maxLineWidth <= this.textAreaWidth) {
            return -1;
        }
        if (scrollMode == 1 && cornerY < (AppConstants.screenHeight - contentTop) - bottomBarHeight && cornerX < AppConstants.screenWidth - scrollBarWidth) {
            return -1;
        }
        // Points in the text area, left of the vertical bar and above the horizontal bar, return
        // -1.
        if (x < contentRight - scrollBarWidth && y < hScrollBottom - bottomBarHeight) {
            return -1;
        }
        if (x <= contentRight && y <= hScrollBottom && y >= contentTop && x >= hScrollLeft && (y <= contentBottom || x <= hScrollRight)) {
            if (x < hScrollRight) {
                // Centre 106, thumb 97, track 194, widest 448, area 224: (106 - 15 - 48) * 224 /
                // 97 = 99. Integer division makes a key step of 100 read back as 99.
                this.hThumbCenterX = x;
                if (this.hThumbCenterX < (hScrollLeft + (this.hThumbWidth / 2)) + arrowSize) {
                    this.hThumbCenterX = hScrollLeft + (this.hThumbWidth / 2) + arrowSize;
                    hScrollOffset = 0;
                    repaint();
                    return hScrollOffset;
                }
                if (this.hThumbCenterX > (hScrollRight - (this.hThumbWidth / 2)) - arrowSize) {
                    this.hThumbCenterX = (hScrollRight - (this.hThumbWidth / 2)) - arrowSize;
                    // At the right end the offset is set so the widest row's end lines up with the
                    // track length.
                    hScrollOffset = maxLineWidth - ((hScrollRight - hScrollLeft) - (2 * arrowSize));
                    repaint();
                    return hScrollOffset;
                }
                this.hScrollOffset = ((this.hThumbCenterX - (hScrollLeft + arrowSize)) - (this.hThumbWidth / 2)) * (maxLineWidth - this.textAreaWidth) / (((hScrollRight - hScrollLeft) - (2 * arrowSize)) - this.hThumbWidth);
                repaint();
                return hScrollOffset;
            }
            if (scrollMode == 0) {
                return topLine;
            }
            repaint();
            return topLine;
        }
        return -1;
    }

    /**
     * Resets the loader and drops the references. The threads are not interrupted; run returns on
     * its next pass, once it reads mailLoader as null.
     */
    public final void release() {
        if (mailLoader != null) {
            mailLoader.reset();
            mailLoader = null;
        }
        loaderThread = null;
        viewThread = null;
    }

    /**
     * Polls every 50 ms until the loader reports finished. It then chooses the layout, updates
     * read state, builds the first page if none exists, disables itself to end the loop, and
     * paints at once.
     */
    public final void run() {
        while (isEnabled()) {
            // Reads the field once per pass, so a release on another thread cannot null it between
            // the null check and its use.
            PageLoader loader = mailLoader;
            if (loader == null) {
                return;
            }
            if (!loader.finished) {
                MailUtils.sleep(50L);
            } else {
                // Layout 1 is one header page with fewer than two loader pages. Layout 2 is one
                // header page with exactly two, or two header pages with fewer than two. Every
                // other case gets layout 3, which becomes 6.
                if (super.scrollPos == 1 && (loader.pages == null || (loader.pages != null && loader.pages.size() < 2))) {
                    layoutMode = 1;
                } else if ((super.scrollPos != 1 || loader.pages == null || loader.pages.size() != 2) && (super.scrollPos != 2 || (loader.pages != null && (loader.pages == null || (loader.pages.size() >= 2))))) {
                    layoutMode = 3;
                } else {
                    layoutMode = 2;
                }
                if (layoutMode == 3) {
                    layoutMode = 6;
                }
                // Thumb height is the track divided by the layout: a 244-pixel track gives 122 in
                // layout 2 and 40 in layout 6.
                this.thumbHeight = (((this.contentBottom - (this.arrowSize * 2)) - this.contentTop) / layoutMode);
                scrollState = 0;
                showPendingDialog();
                if (this.lines == null) {
                    this.lines = buildPageLines(0);
                }
                // setEnabled(false) ends the while loop after this pass, so the first page is
                // built only once.
                setEnabled(false);
                repaintNow();
            }
        }
    }

    /**
     * Shows the load-failure screen when no message exists. Otherwise it updates the stored read
     * status first and then, for kind 1 mails with a non-blank disposition address, opens the
     * receipt browser.
     */
    private void showPendingDialog() {
        if (this.mailbox == null) {
            MailListScreen listScreen = new MailListScreen(accountType, fullView, accounts);
            LinkScreen linkScreen = new LinkScreen(AppConstants.mailLoadFailedText, listScreen, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
            return;
        }
        updateCurrentAccount();
        if (this.mailbox.kind == 1 && this.mailbox.dispositionTo != null && !this.mailbox.dispositionTo.trim().equals("")) {
            Canvas canvas = new BrowserCanvas(progressTitle, new MailSender(this.mailbox.receiptInfo, this.currentAccount, MIDApp.currentAccount), this, "");
            MIDApp.instance.showScreen(canvas);
            canvas.repaint();
        }
    }

    /**
     * firstRound records the last direction, true for forward. A step in the other direction
     * clears firstLoad and returns true, so callers re-enable scrolling.
     */
    public final boolean checkDirectionChanged(int direction) {
        if ((PageLoader.firstRound && direction < 0) || (!PageLoader.firstRound && direction > 0)) {
            firstLoad = false;
            return true;
        }
        return false;
    }

    /**
     * Records the direction in the shared firstRound before testing bounds, so checks below it see
     * the new direction.
     */
    public final void updatePageForDirection(int direction) {
        int position = mailLoader.offset;
        if (direction > 0) {
            PageLoader.firstRound = true;
        } else {
            PageLoader.firstRound = false;
        }
        // Boundary case: past the start going back, at or past the end of the data going forward
        // or while already at the end, or at position 1 going forward. Paging stops there and the
        // thumb is pinned to the matching end. Positions count from the end of the header, so the
        // file's total less the header length is the end: total 5000, header 300, position 4700.
        if ((position < 0 && position != -1 && direction < 0) || ((position + mailLoader.bomLength >= Integer.parseInt(mailLoader.sizeText) && direction > 0) || ((position + mailLoader.bomLength >= Integer.parseInt(mailLoader.sizeText) && scrollState == 2) || (position == 1 && direction > 0)))) {
            allowScroll = false;
            if (PageLoader.firstRound) {
                scrollState = 2;
            } else {
                scrollState = 0;
            }
            if (position == 1 && direction > 0) {
                // From position 1 going forward, the loader jumps to the end of the body, which is
                // total size minus header length.
                mailLoader.offset = Integer.parseInt(mailLoader.sizeText) - mailLoader.bomLength;
            }
            // Going back from the end of the body rewinds the loader to 0 and leaves the thumb in
            // the middle state.
            if (!PageLoader.firstRound && position + mailLoader.bomLength == Integer.parseInt(mailLoader.sizeText)) {
                mailLoader.offset = 0;
                scrollState = 1;
                return;
            }
            return;
        } else if (direction < 0 && (position == -2 || position == -1)) {
            allowScroll = false;
            scrollState = 0;
            if (position == -1) {
                mailLoader.offset = -2;
                return;
            }
            return;
        } else if (direction > 0 && (position == -1 || position == -2)) {
            allowScroll = true;
            scrollState = 1;
            mailLoader.offset = ((ItemBuffer) mailLoader.pages.elementAt(2)).topIndex + ((ItemBuffer) mailLoader.pages.elementAt(2)).selectedIndex;
            return;
        } else {
            allowScroll = true;
            scrollState = 1;
            if (position == -1 || position == -2) {
                mailLoader.offset = 0;
                return;
            }
            return;
        }
    }

    /**
     * Maps the direction to a loader page slot: -1, 0 and 1 give slots 0, 1 and 2. Direction 0
     * loads only when lines is null; otherwise it returns null. The return is the slot's rows, or
     * null when the slot holds a String or no pages exist.
     */
    public final String[] fetchPageLines(int direction) {
        String[] content = null;
        if ((direction == 0 && this.lines == null) || direction != 0) {
            int slot = direction + 1;
            // Going back with offset 0 sets it to 1 and reads the middle slot. Offset -2 also
            // reads the middle slot.
            if (!PageLoader.firstRound && mailLoader.offset == 0) {
                mailLoader.offset = 1;
                slot = 1;
            } else if (!PageLoader.firstRound && mailLoader.offset == -2) {
                slot = 1;
            }
            if (slot > 2 || slot < 0) {
                return this.lines;
            }
            if (mailLoader != null && mailLoader.pages != null && mailLoader.pages.size() != 0) {
                // With one page, slot 0 is used whatever the direction.
                if (mailLoader.pages.size() == 1) {
                    if (!(mailLoader.pages.elementAt(0) instanceof ItemBuffer)) {
                        return null;
                    }
                    setStartX(((ItemBuffer) mailLoader.pages.elementAt(0)).topIndex);
                    content = ((ItemBuffer) mailLoader.pages.elementAt(0)).items;
                    mailLoader.pages.elementAt(0);
                    mailLoader.pages.elementAt(0);
                } else if (mailLoader.pages.size() == 2) {
                    // With two pages, slots 0 and 1 both read page 0 with scrollState 0, and slot
                    // 2 reads page 1 with scrollState 1.
                    if (slot == 0 || slot == 1) {
                        slot = 0;
                        scrollState = 0;
                    } else if (slot == 2) {
                        slot = 1;
                        scrollState = 1;
                    }
                    if (!(mailLoader.pages.elementAt(slot) instanceof ItemBuffer)) {
                        return null;
                    }
                    setStartX(((ItemBuffer) mailLoader.pages.elementAt(slot)).topIndex);
                    content = ((ItemBuffer) mailLoader.pages.elementAt(slot)).items;
                    mailLoader.pages.elementAt(slot);
                    mailLoader.pages.elementAt(slot);
                    return content;
                } else {
                    // A String in the slot means no page there. Going back with a skip pending
                    // falls back to the middle slot in the middle state; otherwise no rows are
                    // returned and the thumb goes to the start.
                    if ((mailLoader.pages.elementAt(slot) instanceof String) || mailLoader.pendingSkip) {
                        if ((mailLoader.pages.elementAt(slot) instanceof String) && mailLoader.pendingSkip && direction < 0) {
                            slot = 1;
                            setStartX(((ItemBuffer) mailLoader.pages.elementAt(1)).topIndex);
                            content = ((ItemBuffer) mailLoader.pages.elementAt(1)).items;
                            mailLoader.pages.elementAt(1);
                            mailLoader.pages.elementAt(1);
                            scrollState = 1;
                        } else {
                            scrollState = 0;
                        }
                    } else {
                        setStartX(((ItemBuffer) mailLoader.pages.elementAt(slot)).topIndex);
                        content = ((ItemBuffer) mailLoader.pages.elementAt(slot)).items;
                        mailLoader.pages.elementAt(slot);
                        mailLoader.pages.elementAt(slot);
                    }
                    if ((mailLoader.pages.elementAt(0) instanceof String) && slot == 1 && !mailLoader.pendingSkip) {
                        scrollState = 0;
                    }
                    // Going back onto a first slot whose page starts at index 0 means the start of
                    // the mail has been reached.
                    if ((mailLoader.pages.elementAt(0) instanceof ItemBuffer) && !PageLoader.firstRound && ((ItemBuffer) mailLoader.pages.elementAt(0)).topIndex == 0 && slot == 0) {
                        scrollState = 0;
                    }
                }
            } else {
                content = null;
            }
        }
        // The superclass's atStart mirrors scrollState 0 after every call, including calls that
        // load nothing.
        if (scrollState == 0) {
            super.atStart = true;
        } else {
            super.atStart = false;
        }
        return content;
    }

    /**
     * topLine may reach one past the last full page, and the offset may reach the widest row minus
     * the track length. The 0 floors run last, so when everything fits, width 150 against track
     * 194, the cap of -44 becomes 0.
     */
    private void clampScroll() {
        if (topLine > lines.length - getStartY() + 1) {
            topLine = lines.length - getStartY() + 1;
        }
        if (hScrollOffset + (hScrollRight - hScrollLeft) - (2 * arrowSize) > maxLineWidth) {
            hScrollOffset = maxLineWidth - ((hScrollRight - hScrollLeft) - (2 * arrowSize));
        }
        if (hScrollOffset < 0) {
            hScrollOffset = 0;
        }
        if (topLine < 0) {
            topLine = 0;
        }
    }

    /**
     * Builds the page for pageIndex from header rows starting at pageIndex * rows in super.items.
     * When fewer than a page remain, it fills the rest from a body page. Returns null when no
     * message exists.
     */
    public final String[] buildPageLines(int direction) {
        String[] previousLines = null;
        if (this.mailbox == null) {
            return null;
        }
        String[] newLines = new String[getStartY()];
        int headerStart = pageIndex * getStartY();
        int availableTemp = super.items.length - headerStart;
        // A full page of header rows is copied with no body rows and painted in header mode.
        if (availableTemp >= getStartY()) {
            lineIndices = new int[getStartY()];
            for (int i = 0; i < getStartY(); i++) {
                lineIndices[i] = i;
            }
            System.arraycopy(super.items, headerStart, newLines, 0, getStartY());
            listMode = true;
            labelDrawn = false;
        } else {
            // Header runs out on this page: fill the rest from the body
            if (!firstLoad && this.initialPending) {
                this.lines = null;
                previousLines = fetchPageLines(0);
                allowScroll = false;
                firstLoad = true;
                this.initialPending = false;
            } else if (direction > 0 && pageIndex == super.scrollPos - 1) {
                this.lines = null;
                previousLines = fetchPageLines(0);
                allowScroll = false;
            } else if (direction < 0) {
                updatePageForDirection(direction);
                previousLines = fetchPageLines(direction);
                if (direction < 0) {
                    pageCount--;
                } else {
                    pageCount++;
                }
                if (scrollState > 0 && pageCount == 0) {
                    pageCount = 1;
                }
            } else {
                if (direction == 0) {
                    this.lines = null;
                    allowScroll = false;
                }
                previousLines = fetchPageLines(direction);
            }
            // Header rows come first, then body rows fill the space left. With 10 rows, 23 items
            // and pageIndex 2, 3 header rows are copied from index 20, and up to 7 body rows
            // follow.
            lineIndices = new int[availableTemp];
            for (int i2 = 0; i2 < availableTemp; i2++) {
                lineIndices[i2] = i2;
            }
            System.arraycopy(super.items, headerStart, newLines, 0, availableTemp);
            if (availableTemp > 0) {
                listMode = true;
                labelDrawn = false;
            } else {
                listMode = false;
            }
            if (previousLines != null) {
                int copyLength = previousLines.length;
                // A body page shorter than the space left means the end was reached: the page
                // shrinks to header rows plus body rows, 3 + 4 = 7, and the thumb moves to the
                // bottom.
                if (copyLength < getStartY() - availableTemp) {
                    newLines = new String[copyLength + availableTemp];
                    lineIndices = new int[availableTemp];
                    for (int i3 = 0; i3 < availableTemp; i3++) {
                        lineIndices[i3] = i3;
                    }
                    System.arraycopy(super.items, headerStart, newLines, 0, availableTemp);
                    scrollState = 2;
                } else {
                    copyLength = getStartY() - availableTemp;
                }
                System.arraycopy(previousLines, 0, newLines, availableTemp, copyLength);
            } else {
                // With no body rows the page holds only the remaining header rows.
                newLines = new String[availableTemp];
                lineIndices = new int[availableTemp];
                for (int i4 = 0; i4 < availableTemp; i4++) {
                    lineIndices[i4] = i4;
                }
                System.arraycopy(super.items, headerStart, newLines, 0, availableTemp);
            }
        }
        return newLines;
    }

    /**
     * Measures each row's pixel width plus its leading and trailing whitespace, which trim
     * removes, counted again at the width of a space. Only widths beyond the text area raise the
     * stored maximum, and it is never lowered.
     */
    private int measureMaxWidth(Graphics g) {
        int spaceWidth = g.getFont().stringWidth(" ");
        for (int i = 0; i < this.lines.length; i++) {
            int indentWidth = (this.lines[i].length() - this.lines[i].trim().length()) * spaceWidth;
            int lineWidth = g.getFont().stringWidth(this.lines[i]) + indentWidth;
            if (lineWidth > this.textAreaWidth && lineWidth > this.maxLineWidth) {
                this.maxLineWidth = lineWidth;
            }
        }
        return this.maxLineWidth;
    }

    /**
     * Opens an edit-as-new draft after the same space and send-limit checks as compose commands,
     * with no exemption. The draft is a copy with status 11 turned into 4 or 10 into 5, a new user
     * value from the clock, folder 4, and this mail's attachment files copied.
     */
    public final void openMessageView() {
        String mailBoxPath;
        int availableTemp = new MailRecordStore().getAvailableSize();
        if (availableTemp < 51200) {
            LinkScreen linkScreen = new LinkScreen(AppConstants.lowMemoryText, this, AppConstants.okCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
        } else if (MIDApp.settings.sendCount >= AppConstants.sendLimit) {
            if (!LinkScreen.isAlertShowing()) {
                LinkScreen.setAlertShowing(true);
                LinkScreen.showMessage(AppConstants.sendLimitText);
            }
        } else if (MIDApp.currentAccount.sendCount >= AppConstants.accountSendLimit) {
            if (!LinkScreen.isAlertShowing()) {
                LinkScreen.setAlertShowing(true);
                if (MIDApp.currentAccount.password == null || MIDApp.currentAccount.password.trim().equals("")) {
                    LinkScreen.showMessage(new StringBuffer().append(MIDApp.currentAccount.address).append(AppConstants.accountLimitSuffix).toString());
                } else {
                    LinkScreen.showMessage(new StringBuffer().append(MIDApp.currentAccount.password).append(AppConstants.accountLimitSuffix).toString());
                }
            }
        } else if (FileTool.checkAvailableSpace()) {
            loadMailFile();
            if (this.mailbox == null) {
                return;
            }
            // Attachments are reread from E0.bdy so the draft carries the stored list. When the
            // file cannot be opened, the current list stays.
            if (this.mailbox.hasAttachments()) {
                String fileName = new StringBuffer().append(this.currentAccount.path).append("Acc").append(this.currentAccount.name).append("/").append("Mail").append(this.currentAccount.id).append("/E0.bdy").toString();
                FileTool fileTool = new FileTool();
                if (fileTool.open(fileName, 1)) {
                    byte[] bytes = fileTool.readAll();
                    fileTool.close2();
                    this.mailbox.attachments = RecordCodec.readEntries(bytes);
                } else {
                    fileTool.close2();
                }
            }
            MailMessage draft = this.mailbox.copy();
            if (draft.hasAttachments()) {
                mailBoxPath = new StringBuffer().append(draft.basePath).append("Acc").append(draft.account).append("/").append("Mail").append(draft.mailId).append("/").toString();
            } else {
                mailBoxPath = null;
            }
            if (draft.status == 11) {
                draft.status = 4;
            } else if (draft.status == 10) {
                draft.status = 5;
            }
            draft.user = String.valueOf(System.currentTimeMillis());
            draft.folder = 4;
            MIDApp.instance.replacePrevious(this);
            ComposeForm composeForm = new ComposeForm(draft, 19);
            if (draft.hasAttachments()) {
                composeForm.saveDraftFiles(mailBoxPath);
            }
            MIDApp.instance.showScreen((Displayable) composeForm);
        } else {
            LinkScreen linkScreen2 = new LinkScreen(AppConstants.storageFullText, this, AppConstants.okCommand, null, null);
            MIDApp.instance.showScreen(linkScreen2);
        }
    }

    /**
     * Queues this outbox mail for sending. The attempt is refused while SyncCanvas runs. Status 7
     * becomes 4 and 6 becomes 5, the headers are saved, and the sender starts only when the save
     * succeeded.
     */
    private void changeStateAndSave() {
        if (SyncCanvas.running) {
            LinkScreen linkScreen = new LinkScreen(AppConstants.syncRunningText, MIDApp.instance.createMainScreen(), AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
            return;
        }
        MIDApp.instance.replacePrevious(this);
        if (this.currentAccount.status == 7) {
            this.currentAccount.status = 4;
        } else if (this.currentAccount.status == 6) {
            this.currentAccount.status = 5;
        }
        boolean saved = false;
        // Under itemsLock the entry replaces slot currentIndex of the shared item array. If
        // saveHeaders fails, the previous entry is put back so memory matches the store.
        synchronized (LockObjects.itemsLock) {
            MailEntry temp = MIDApp.items[this.currentIndex];
            MIDApp.items[this.currentIndex] = null;
            MIDApp.items[this.currentIndex] = this.currentAccount;
            if (!new MailRecordStore().saveHeaders(MIDApp.currentAccount.login, MIDApp.items)) {
                MIDApp.items[this.currentIndex] = null;
                MIDApp.items[this.currentIndex] = temp;
                saved = false;
            } else {
                saved = true;
            }
        }
        if (saved) {
            new MailSender(MIDApp.currentAccount, true).onAction();
        }
    }

    // Keeps the list selection and its visible window in step with the shown mail
    private void shiftCurrentIndex(int offset) {
        // Wraps around the list: with 10 mails, index 9 plus 1 gives (9 + 10 + 1) % 10 = 0. The
        // visible window then jumps to the top, or from index 0 going back to the last visibleRows
        // rows.
        int newIndex = (AppConstants.selectedIndex + this.accounts.length + offset) % this.accounts.length;
        if (newIndex > AppConstants.listTop + ScrollList.visibleRows - 1 || newIndex < AppConstants.listTop) {
            if (offset < 0 && AppConstants.selectedIndex == 0) {
                AppConstants.listTop = this.accounts.length - ScrollList.visibleRows;
            } else if (offset > 0 && AppConstants.selectedIndex == this.accounts.length - 1) {
                AppConstants.listTop = 0;
            } else {
                AppConstants.listTop += offset;
            }
        }
        AppConstants.selectedIndex = newIndex;
    }

    /**
     * For folder 1 or folders above 6, the stored status moves to read: message status 1 becomes
     * 3, 0 becomes 2 and 4 becomes 5, with other values left alone. It then saves headers, lowers
     * the unread count, and may queue a UID flag.
     */
    private void updateCurrentAccount() {
        if (this.mailbox != null && (this.mailbox.folder == 1 || this.mailbox.folder > 6)) {
            MailEntry temp = this.currentAccount;
            byte previousStatus = temp.status;
            int foundIndex = -1;
            if (this.mailbox.status == 1) {
                temp.status = 3;
            } else if (this.mailbox.status == 0) {
                temp.status = 2;
            } else if (this.mailbox.status == 4) {
                temp.status = 5;
            } else {
                return;
            }
            boolean saved = false;
            // Under itemsLock the entry with the same id is put back in the shared array before
            // saving. On failure the status is restored, because temp is the same object as
            // currentAccount.
            synchronized (LockObjects.itemsLock) {
                int i2 = 0;
                while (true) {
                    if (i2 < MIDApp.items.length) {
                        if (MIDApp.items[i2].id == temp.id) {
                            foundIndex = i2;
                            MIDApp.items[i2] = null;
                            MIDApp.items[i2] = temp;
                            break;
                        }
                        i2++;
                    } else {
                        break;
                    }
                }
                MailRecordStore store = new MailRecordStore();
                if (store.saveHeaders(MIDApp.currentAccount.login, MIDApp.items)) {
                    saved = true;
                }
                if (!saved) {
                    temp.status = previousStatus;
                    MIDApp.items[foundIndex] = null;
                    MIDApp.items[foundIndex] = this.currentAccount;
                } else {
                    // Custom folders map to the slot whose total + 6 equals the folder number, and
                    // that slot's added count drops by one. Folder 1 lowers the active count
                    // instead. Neither goes below 0.
                    if (this.mailbox.folder != 1) {
                        if (MIDApp.slots != null && MIDApp.slots.length > 0) {
                            for (int i3 = 0; i3 < MIDApp.slots.length; i3++) {
                                if (this.mailbox.folder == MIDApp.slots[i3].total + 6) {
                                    if (MIDApp.slots[i3].added >= 1) {
                                        MIDApp.slots[i3].addAdded(-1);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (MIDApp.activeCount >= 1) {
                        MIDApp.activeCount--;
                    }
                    this.currentAccount = temp;
                    this.mailbox.status = this.currentAccount.status;
                    if (MIDApp.currentAccount.isStatusFlag0()) {
                        StatusFlags flag = new StatusFlags();
                        flag.label = this.mailbox.uid;
                        flag.setFlagTwo(true);
                        // Appends one StatusFlags with this mail's UID and flag two to the stored
                        // list, under flagsLock, so concurrent writers do not lose entries.
                        synchronized (LockObjects.flagsLock) {
                            StatusFlags[] newFlags = null;
                            StatusFlags[] flags = store.getUidTypes(MIDApp.currentAccount.login);
                            if (flags == null || flags.length <= 0) {
                                newFlags = new StatusFlags[1];
                            } else {
                                newFlags = new StatusFlags[flags.length + 1];
                                System.arraycopy(flags, 0, newFlags, 0, flags.length);
                            }
                            newFlags[newFlags.length - 1] = flag;
                            store.saveUidTypes(MIDApp.currentAccount.login, newFlags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives space-separated indices from SelectionScreen and removes them from selectedFolders
     * from the last listed to the first, so ascending indices stay valid as entries go. The
     * forward copy then keeps only attachments with mode 6. A null or blank string forwards the
     * copy unchanged with kind 0.
     */
    public final void onResult(String identifiers) {
        Vector valid_folders = new Vector();
        MailMessage newMailbox = this.mailbox.copy();
        newMailbox.setKind((byte) 0);
        if (identifiers != null && !identifiers.trim().equals("")) {
            String[] identifierList = MailUtils.splitByString(identifiers.trim(), " ");
            for (int i = identifierList.length - 1; i >= 0; i--) {
                this.selectedFolders.removeElementAt(Integer.parseInt(identifierList[i].trim()));
            }
            MailFolder[] fs = newMailbox.attachments;
            if (fs != null && fs.length > 0) {
                for (int i2 = 0; i2 < fs.length; i2++) {
                    if (fs[i2].getMode() == 6) {
                        this.selectedFolders.addElement(fs[i2]);
                        valid_folders.addElement(fs[i2]);
                    }
                }
            }
            if (valid_folders.size() == 0) {
                newMailbox.attachments = null;
                newMailbox.setHasAttachments(false);
            } else {
                MailFolder[] folders = new MailFolder[valid_folders.size()];
                valid_folders.copyInto(folders);
                newMailbox.attachments = folders;
                newMailbox.setHasAttachments(true);
            }
        }
        MIDApp.instance.replacePrevious(this);
        ComposeForm composeForm = new ComposeForm(newMailbox, 12);
        MIDApp.instance.showScreen((Displayable) composeForm);
    }

    /**
     * Continues a forward after a ProgressScreen. Action 1 opens mode 13 with kind 2 when
     * attachments exist, or mode 12 with none. Action 2 opens mode 14 with kind 4 or 6, depending
     * on attachments.
     */
    public final void onAction() {
        if (this.composeAction == 1 && this.mailbox.attachments != null && this.mailbox.attachments.length > 0) {
            MailMessage newMailbox = this.mailbox.copy();
            newMailbox.setKind((byte) 2);
            ComposeForm composeForm = new ComposeForm(newMailbox, 13);
            MIDApp.instance.showScreen((Displayable) composeForm);
        } else if (this.composeAction == 1) {
            MailMessage newMailbox2 = this.mailbox.copy();
            newMailbox2.attachments = null;
            newMailbox2.setKind((byte) 0);
            ComposeForm composeForm2 = new ComposeForm(newMailbox2, 12);
            MIDApp.instance.showScreen((Displayable) composeForm2);
        } else if (this.composeAction == 2 && (this.mailbox.attachments == null || this.mailbox.attachments.length <= 0)) {
            MIDApp.instance.replacePrevious(this);
            MailMessage newMailbox3 = this.mailbox.copy();
            newMailbox3.setKind((byte) 4);
            ComposeForm composeForm3 = new ComposeForm(newMailbox3, 14);
            MIDApp.instance.showScreen((Displayable) composeForm3);
        } else if (this.composeAction == 2) {
            MailMessage newMailbox4 = this.mailbox.copy();
            newMailbox4.setKind((byte) 6);
            ComposeForm composeForm4 = new ComposeForm(newMailbox4, 14);
            MIDApp.instance.showScreen((Displayable) composeForm4);
        }
    }

    /**
     * Reads the whole body file and decodes the message fields starting at super.itemCount through
     * the end of the bytes. On open failure mailbox becomes null and a failure screen is shown, so
     * callers must check mailbox after calling.
     */
    public final void loadMailFile() {
        FileTool fileTool = new FileTool();
        if (fileTool.open(this.bodyPath, 1)) {
            byte[] bytes = fileTool.readAll();
            fileTool.close2();
            RecordCodec.readSettingsAt(this.mailbox, bytes, super.itemCount, bytes.length - super.itemCount);
        } else {
            fileTool.close2();
            this.mailbox = null;
        }
        if (this.mailbox == null) {
            MailListScreen listScreen = new MailListScreen(accountType, fullView, accounts);
            LinkScreen linkScreen = new LinkScreen(AppConstants.mailLoadFailedText, listScreen, AppConstants.backCommand, null, null);
            MIDApp.instance.showScreen(linkScreen);
        }
    }

    /**
     * serviceRepaints makes the platform run the pending paint before returning, so the first page
     * is on screen when run ends.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Returns 0, 1 or 2 for a tap on a size label in the header row, between y 4 and the small
     * font height + 1, or -1 elsewhere. Labels are laid out as in paintFooterButtons.
     */
    public final byte findFontButton(int x, int y) {
        byte fontIndex = -1;
        String[] labels = {AppConstants.smallFontButton, AppConstants.mediumFontButton, AppConstants.largeFontButton};
        int startX = getFooterStartX();
        if (y >= 4 && y <= AppConstants.smallFont.getHeight() + 1 && x >= startX) {
            int currentX = startX;
            int currentRight = startX;
            for (int i = 0; i < labels.length; i++) {
                currentRight += AppConstants.smallFont.stringWidth(labels[i]);
                if (x >= currentX && x <= currentRight) {
                    return (byte) i;
                }
                currentX = currentRight + 2;
            }
            return fontIndex;
        }
        return fontIndex;
    }

    /**
     * Right-aligns the three labels to end 5 pixels from the screen edge. On a 240-pixel screen
     * with 12-pixel labels: 235 - 3 * 14 + 2 = 195, so labels cover 195..207, 209..221 and
     * 223..235.
     */
    public final int getFooterStartX() {
        String[] labels = {AppConstants.smallFontButton, AppConstants.mediumFontButton, AppConstants.largeFontButton};
        int availableWidth = AppConstants.screenWidth - 5;
        for (int i = labels.length - 1; i >= 0; i--) {
            availableWidth = (availableWidth - AppConstants.smallFont.stringWidth(labels[i])) - 2;
        }
        return availableWidth + 2;
    }

    /**
     * Stores the chosen size in settings as 64, 0 or -128, writes the "sys" record, and rebuilds
     * the view, which reads the level back in its constructor. A result above 0 restores the
     * previous level in memory.
     */
    public final void applyFontSize() {
        release();
        byte previousFontSize = MIDApp.settings.getLevel();
        switch (this.fontSize) {
            case 0:
                MIDApp.settings.setMode((byte) 64);
                break;
            case 1:
                MIDApp.settings.setMode((byte) 0);
                break;
            case 2:
                MIDApp.settings.setMode((byte) -128);
                break;
        }
        int result = new MailRecordStore().updateRecord("sys", MIDApp.settings, 1);
        new MailMessageCanvas(this.accounts, this.currentIndex, this.fullView);
        if (result > 0) {
            MIDApp.settings.setMode(previousFontSize);
        }
    }
}
