/*
 * Shows one level of a message's attachment entries as an implicit List and routes each chosen row
 * to a save, open, fetch or view flow. buildList renders one numbered row per entry and enables
 * the action commands only when some entry has a nonzero mode. commandAction and openItem act on
 * the shared current and selected fields, so each command first loads items[selected] into
 * current. PickerDialog, BrowserCanvas popups and DownloadKindList answer later through onAction
 * and onResult, which read the same current. The static AppConstants.returnStack and
 * suppressSelection carry a row index across screen rebuilds: openItem pushes it and the next list
 * built with suppression cleared pops it.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists one MailFolder level, account.attachments or a parent's children, and is passed as the
 * callback to PickerDialog (answered in onAction) and to BrowserCanvas popups and DownloadKindList
 * (answered in onResult). Throughout, current.password holds a tag: "original", "notconvert",
 * "unsurport", "notice", a leading "+", or a type name whose leading "-" is dropped before it is
 * used as a file extension.
 */
public final class AttachmentListScreen extends List implements CommandListener, Callback {

    /**
     * Entries shown by this screen, in row order, so a row index from getSelectedIndex indexes
     * this array directly.
     */
    private MailFolder[] items = null;
    private MailMessage account = null;
    /**
     * Null at the top level; Back uses it and its own parent to decide which screen to rebuild.
     */
    private MailFolder parentItem = null;
    /**
     * Not displayed here; setChildren copies it and every next screen, controller, downloader or
     * viewer gets it with childIndex so a later Back can rebuild the message view.
     */
    private MailEntry[] childItems = null;
    private int childIndex = -1;
    /**
     * Set only through configureChildren; buildList skips restoring the remembered row unless this
     * is still -1.
     */
    private int pageNo = -1;
    /**
     * Passed to MailMessageCanvas when Back leaves the top level.
     */
    private boolean showAll = false;
    /**
     * The entry being acted on; buildList leaves it at the last row and each command resets it to
     * items[selected], and every callback reads it, so those callbacks depend on a command having
     * run first.
     */
    public MailFolder current = new MailFolder();
    /**
     * Row index handed to controllers and viewers and pushed onto returnStack before moving to
     * another screen.
     */
    public int selected = -1;
    public Command fetchCommand = new Command(AppConstants.labelFetch, 1, 3);
    public Command replyCommand = new Command(AppConstants.labelReply, 1, 1);
    /**
     * Filled by PickerDialog with the chosen directory; onAction reads element 0 and then empties
     * it.
     */
    public Vector pendingPaths = new Vector(1);

    /**
     * Top-level screen listing account.attachments.
     */
    public AttachmentListScreen(MailMessage account) {
        super(AppConstants.listTitle, Choice.IMPLICIT);
        this.account = account;
        this.items = account.attachments;
        initCommands();
    }

    /**
     * Screen for one nested level, listing parent.children and keeping parent for Back.
     */
    public AttachmentListScreen(MailMessage account, MailFolder parent) {
        super(AppConstants.listTitle, Choice.IMPLICIT);
        this.account = account;
        this.items = parent.children;
        this.parentItem = parent;
        initCommands();
    }

    /**
     * Rows are built before Back is added and this screen becomes its own listener.
     */
    private void initCommands() {
        buildList();
        addCommand(AppConstants.labelBack);
        setCommandListener(this);
    }

    /**
     * Reply is added whenever msgCount is positive; Fetch and Open are added only when
     * account.kind is not 3, and a zero count removes the same set.
     */
    public final void updateCommands(int msgCount) {
        if (msgCount > 0) {
            addCommand(replyCommand);
            if (account.kind != 3) {
                addCommand(fetchCommand);
                addCommand(AppConstants.labelOpen);
            }
        } else {
            removeCommand(replyCommand);
            if (account.kind != 3) {
                removeCommand(fetchCommand);
                removeCommand(AppConstants.labelOpen);
            }
        }
    }

    /**
     * Copies into a new array, so later changes to the caller's array don't reach this screen, but
     * the MailEntry objects are shared; a null children throws.
     */
    public final void setChildren(MailEntry[] children, int startIndex) {
        this.childItems = new MailEntry[children.length];
        System.arraycopy(children, 0, this.childItems, 0, children.length);
        this.childIndex = startIndex;
    }

    /**
     * Sets the same pair as setChildren and then records pageNo and showAll for this screen.
     */
    public final void configureChildren(MailEntry[] children, int startIndex, int pageNo, boolean showAll, byte mode) {
        setChildren(children, startIndex);
        this.pageNo = pageNo;
        this.showAll = showAll;
    }

    /**
     * Builds each row as number, name, size and suffix, counts entries with a nonzero mode for
     * updateCommands, and then restores a remembered selection.
     */
    private void buildList() {
        int msgCounter = 0;
        if (this.items != null && this.items.length > 0) {
            for (int idx = 0; idx < this.items.length; idx++) {
                current = this.items[idx];
                String displayName = "";
                String senderName;
                // An empty user name is shown as emptyNameText instead.
                if (!(senderName = current.user).equals("")) {
                    displayName = new StringBuffer().append(displayName).append(senderName).toString();
                } else {
                    displayName = new StringBuffer().append(displayName).append(AppConstants.emptyNameText).toString();
                }
                // A size of zero or less is shown as a single space; otherwise formatSizeWithUnit
                // renders port as a size.
                displayName = new StringBuffer().append(displayName).append(current.port <= 0 ? " " : MailUtils.formatSizeWithUnit((long) current.port)).toString();
                // Mode 2 gets suffixOne unless the account kind is 2, 4 or 6, in which case it
                // gets no suffix, since the else-if only matches modes 4 and 6.
                if (current.getMode() == 2 && account.getKind() != 2 && account.getKind() != 4 && account.getKind() != 6) {
                    displayName = new StringBuffer().append(displayName).append(AppConstants.suffixOne).toString();
                } else if (current.getMode() == 4 || current.getMode() == 6) {
                    displayName = new StringBuffer().append(displayName).append(AppConstants.suffixTwo).toString();
                }
                // Rows are numbered from 1, so items[0] with user "a.txt" starts with "1.a.txt".
                append(new StringBuffer().append(idx + 1).append(".").append(displayName).toString(), null);
                // Only entries with a nonzero mode count toward enabling Reply, Fetch and Open.
                if (current.getMode() != 0) {
                    msgCounter++;
                }
            }
            updateCommands(msgCounter);
            // restore the selection remembered before leaving this list
            int stackTop = AppConstants.returnStack.size();
            // The top of returnStack is popped only when suppressSelection is false, so a child
            // list built right after openItem sets the flag leaves the parent's index in place
            // until Back rebuilds the parent.
            if (pageNo == -1 && stackTop != 0 && !AppConstants.suppressSelection) {
                int prevIdx = Integer.parseInt((String) AppConstants.returnStack.elementAt((stackTop - 1)));
                AppConstants.returnStack.removeElementAt((stackTop - 1));
                // A stored index past the end is clamped: index 7 with 5 items selects row 4.
                if (prevIdx > items.length - 1) {
                    prevIdx = items.length - 1;
                }
                setSelectedIndex(prevIdx, true);
            }
        }
    }

    /**
     * Dispatches Back, Reply, Open, Fetch and the implicit select on the current row.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // Cleared first so that any list Back builds below pops the index stored when this level
        // was entered.
        AppConstants.suppressSelection = false;
        if (cmd == AppConstants.labelBack) {
            deleteAll();
            // Top level returns to MailMessageCanvas; a level whose parent has no parent returns
            // to the top-level list; deeper levels return to the grandparent's children; each
            // carries childItems on.
            if (parentItem == null) {
                new MailMessageCanvas(this.childItems, childIndex, showAll);
            } else if (parentItem.parent == null) {
                final AttachmentListScreen screen2 = new AttachmentListScreen(account);
                screen2.setChildren(this.childItems, childIndex);
                MIDApp.instance.showScreen(screen2);
            } else {
                final AttachmentListScreen screen2 = new AttachmentListScreen(account, parentItem.parent);
                screen2.setChildren(this.childItems, childIndex);
                MIDApp.instance.showScreen(screen2);
            }
            return;
        }
        if (cmd == replyCommand) {
            // Reply saves an entry to a chosen directory; modes 2 and 4 proceed, mode 6 and others
            // get their own not-supported messages.
            selected = getSelectedIndex();
            if (selected >= 0) {
                current = items[selected];
                if (current != null) {
                    // Accounts of kind 2, 4 or 6 may not act on mode 2 or 0 entries; Open, Fetch
                    // and select repeat this gate.
                    if ((account.getKind() == 2 || account.getKind() == 4 || account.getKind() == 6) && (current.getMode() == 2 || current.getMode() == 0)) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgLimitReached, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    if (current.getMode() == 4 || current.getMode() == 2) {
                        // An enabled entry is reported as already saved; otherwise PickerDialog
                        // collects a directory into pendingPaths and answers through onAction.
                        if (current.isEnabled()) {
                            LinkScreen linkScreen = new LinkScreen(AppConstants.msgAlreadySaved, this, AppConstants.labelBack, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                        } else {
                            PickerDialog pickerDialog = new PickerDialog(PickerDialog.DEFAULT_MODE, pendingPaths, this, this, 3, new StringBuffer().append(AppConstants.labelReply).append("...").toString(), "");
                            MIDApp.instance.showScreen(pickerDialog);
                        }
                    } else if (current.getMode() == 6) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgTypeNotSupported, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    } else {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgNotSupported, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                }
            }
        } else if (cmd == AppConstants.labelOpen) {
            // Open hands modes 4 and 2 to a BrowserCanvas driven by a MailAction with
            // ACTION_OPEN_FOLDER, after the kind, status and mailbox checks below.
            selected = getSelectedIndex();
            if (selected >= 0) {
                current = items[selected];
                if (current != null) {
                    if ((account.getKind() == 2 || account.getKind() == 4 || account.getKind() == 6) && (current.getMode() == 2 || current.getMode() == 0)) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgLimitReached, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    // An account with status 3 is refused with msgBusyStore before any mode check.
                    if (account.status == 3) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgBusyStore, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    // For kind 2, a mailbox whose name equals account.account blocks the open with
                    // msgAlreadyInList.
                    if (account.kind == 2 && MailSender.mailboxes != null && MailSender.mailboxes.length > 0) {
                        for (int idx = 0; idx < MailSender.mailboxes.length; idx++) {
                            if (MailSender.mailboxes[idx].name.equals(account.account)) {
                                LinkScreen linkScreen = new LinkScreen(AppConstants.msgAlreadyInList, this, AppConstants.labelBack, null, null);
                                MIDApp.instance.showScreen(linkScreen);
                                return;
                            }
                        }
                    }
                    if (current.getMode() == 4 || current.getMode() == 2) {
                        MIDApp.instance.replacePrevious(this);
                        MailAction controller = null;
                        // The controller gets parentItem only for nested levels, matching how this
                        // screen was built.
                        if (parentItem == null) {
                            controller = new MailAction(account);
                        } else {
                            controller = new MailAction(parentItem, account);
                        }
                        // The row index and the forwarded childItems let the controller return to
                        // this entry.
                        controller.itemIndex = selected;
                        controller.action = MailAction.ACTION_OPEN_FOLDER;
                        controller.saveItems(childItems, childIndex);
                        Canvas editor = new BrowserCanvas(AppConstants.titleOpen, controller, this);
                        MIDApp.instance.showScreen(editor);
                        editor.repaint();
                    } else if (current.getMode() == 6) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgCannotEdit, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    } else {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgCannotEditNoAlt, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                }
            }
        } else if (cmd == fetchCommand) {
            // Fetch checks free space before looking at the selection, so a full store blocks it
            // for every row.
            if (!FileTool.checkAvailableSpace()) {
                LinkScreen linkScreen = new LinkScreen(AppConstants.msgStorageFull, this, AppConstants.labelOk, null, null);
                MIDApp.instance.showScreen(linkScreen);
                return;
            }
            if (items != null) {
                selected = getSelectedIndex();
                if (selected >= 0) {
                    current = items[selected];
                    new AttType();
                    if ((account.getKind() == 2 || account.getKind() == 4 || account.getKind() == 6) && (current.getMode() == 2 || current.getMode() == 0)) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgLimitReached, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    // Modes 4 and 6 are refused as read-only; of the rest only mode 2 reaches the
                    // editor, others get msgCannotFetch.
                    if (current.getMode() == 4 || current.getMode() == 6) {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgReadOnly, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    // Links the entry to this level so later steps can reach its parent.
                    if (parentItem != null) {
                        current.parent = parentItem;
                    }
                    if (current.getMode() == 2) {
                        MIDApp.instance.replacePrevious(this);
                        MailAction controller = null;
                        if (parentItem == null) {
                            controller = new MailAction(account);
                        } else {
                            controller = new MailAction(parentItem, account);
                        }
                        controller.itemIndex = selected;
                        // Unlike Open, Fetch uses ACTION_RETURN_TO_LIST and passes the entry
                        // itself as pageInfo.
                        controller.action = MailAction.ACTION_RETURN_TO_LIST;
                        controller.pageInfo = current;
                        controller.saveItems(childItems, childIndex);
                        Canvas editor = new BrowserCanvas(AppConstants.titleEdit, controller, this);
                        MIDApp.instance.showScreen(editor);
                        editor.repaint();
                    } else {
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgCannotFetch, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                }
            }
        } else if (items != null) {
            // Implicit select: views the row, converting or downloading as the account mode and
            // the entry's tag require.
            selected = getSelectedIndex();
            if (selected >= 0) {
                current = items[selected];
                AttType attType = new AttType();
                // Here the kind gate returns with no message.
                if ((account.getKind() == 2 || account.getKind() == 4 || account.getKind() == 6) && (current.getMode() == 2 || current.getMode() == 0)) {
                    return;
                }
                if (current.getMode() == 6) {
                    LinkScreen linkScreen = new LinkScreen(AppConstants.msgOpenNotAllowed, this, AppConstants.labelBack, null, null);
                    MIDApp.instance.showScreen(linkScreen);
                    return;
                }
                if (parentItem != null) {
                    current.parent = parentItem;
                }
                // Modes 4 and 2 go straight to openItem, skipping the space and size checks below.
                if (current.getMode() == 4 || current.getMode() == 2) {
                    openItem();
                    return;
                }
                if (!FileTool.checkAvailableSpace()) {
                    LinkScreen linkScreen = new LinkScreen(AppConstants.msgStorageFull, this, AppConstants.labelOk, null, null);
                    MIDApp.instance.showScreen(linkScreen);
                    return;
                }
                String message = null;
                // Over sizeLimit, the tag is resolved first (except in mode 16 or for "notice") so
                // the "noShow" answer from the popup can open with that tag in onResult.
                if (current.port > AppConstants.sizeLimit) {
                    message = AppConstants.messageTooLarge;
                    if (MIDApp.currentAccount.getMode() != 16 && !current.password.trim().equals("notice")) {
                        resolveType(attType);
                    }
                    Canvas popup = new BrowserCanvas(message, this, this, "noShow");
                    MIDApp.instance.showScreen(popup);
                    popup.repaint();
                    return;
                }
                // Sets current.password from the type lookup. In mode 16 it shows DownloadKindList
                // instead, whose choice comes back through onResult.
                resolveType(attType);
                // Modes 8 and 24 block tags that can't be converted and show a popup whose
                // "noShow" answer goes on through onResult.
                if ((MIDApp.currentAccount.getMode() == 8 || MIDApp.currentAccount.getMode() == 24) && !current.password.trim().equals("notice")) {
                    if (current.password.equals("notconvert") || current.password.equals("unsurport")) {
                        message = AppConstants.msgNotConvertible;
                        Canvas popup = new BrowserCanvas(message, this, this, "noShow");
                        MIDApp.instance.showScreen(popup);
                        popup.repaint();
                        return;
                    } else if (current.password.equals("original")) {
                        // With tag "original" only hosts txt, jpg and png pass; txt still gets
                        // msgTextOnly.
                        if (!current.host.equals("txt") && !current.host.equals("jpg") && !current.host.equals("png")) {
                            message = AppConstants.msgNotConvertible;
                            Canvas popup = new BrowserCanvas(message, this, this, "noShow");
                            MIDApp.instance.showScreen(popup);
                            popup.repaint();
                            return;
                        } else if (current.host.equals("txt")) {
                            message = AppConstants.msgTextOnly;
                            Canvas popup = new BrowserCanvas(message, this, this, "noShow");
                            MIDApp.instance.showScreen(popup);
                            popup.repaint();
                            return;
                        }
                    }
                    // && binds tighter than ||, so this reads as password "txt" with host txt or
                    // xls, or password png, or password jpg, each combined with the size test.
                    if ((current.password.equals("txt") && (current.host.equals("txt") || current.host.equals("xls")) || current.password.equals("png") || current.password.equals("jpg")) && current.port > AppConstants.sizeLimit) {
                        message = AppConstants.messageTooLarge;
                        Canvas popup = new BrowserCanvas(message, this, this, "noShow");
                        MIDApp.instance.showScreen(popup);
                        popup.repaint();
                        return;
                    }
                }
                // This reduces to mode 16 or a "notice" tag. Only "notice" entries get showText;
                // other mode 16 entries are left to the DownloadKindList shown by resolveType.
                if (MIDApp.currentAccount.getMode() == 16 || (MIDApp.currentAccount.getMode() != 16 && current.password.trim().equals("notice"))) {
                    if (current.password.trim().equals("notice")) {
                        showText();
                    }
                } else {
                    // Modes other than 16 with any tag but "notice" open right away.
                    openItem();
                }
            }
        }
    }

    /**
     * Action 0 gives the message an Ok command; any other value gives Back.
     */
    private void showMessage(String text, int action) {
        Command actionCmd = null;
        if (action == 0) {
            actionCmd = AppConstants.labelOk;
        } else {
            actionCmd = AppConstants.labelBack;
        }
        LinkScreen linkScreen = new LinkScreen(text, this, actionCmd, null, null);
        MIDApp.instance.showScreen(linkScreen);
    }

    /**
     * PickerDialog's answer: saves the current entry's stored content under the chosen directory
     * and reports the outcome.
     */
    public final void onAction() {
        if (pendingPaths.size() > 0) {
            String selectedPath;
            // A path without a leading slash gets one, so "dir/" becomes "/dir/"; it is joined
            // directly to the name, so it needs its own trailing separator.
            if (!(selectedPath = (String) pendingPaths.elementAt(0)).startsWith("/")) {
                selectedPath = new StringBuffer().append("/").append(selectedPath).toString();
            }
            pendingPaths.removeAllElements();
            if (selectedPath != null && !selectedPath.equals("")) {
                String attName = lastPathSegment(current.user);
                int dotPos = attName.lastIndexOf('.');
                if (dotPos < 0) {
                    dotPos = attName.length();
                }
                // A name with no dot keeps its whole text as the base and gets an empty
                // extension. The extension keeps its dot, so
                // "report.doc" splits into "report" and ".doc".
                String baseName = attName.substring(0, dotPos);
                String ext = attName.substring(dotPos, attName.length());
                String fullName = null;
                boolean truncated = false;
                // With a limit of N, a base of N or more characters keeps its first N-1, and
                // truncated adds suffixSaved to the final notice.
                if (baseName.length() >= AppConstants.maxNameLength) {
                    truncated = true;
                    fullName = new StringBuffer().append(selectedPath).append(baseName.substring(0, AppConstants.maxNameLength - 1)).append(ext).toString();
                } else {
                    fullName = new StringBuffer().append(selectedPath).append(baseName).append(ext).toString();
                }
                // Tags other than "original", "notconvert" and "unsurport" add an extension
                // without any leading "-": "report.doc" with tag "-txt" becomes "report.doc.txt".
                if (current.password != null && !current.password.equals("")) {
                    String suffix = null;
                    if (!current.password.equals("original") && !current.password.equals("notconvert") && !current.password.equals("unsurport")) {
                        suffix = current.password.startsWith("-") ? current.password.substring(1, current.password.length()) : current.password;
                        fullName = new StringBuffer().append(fullName).append(".").append(suffix).toString();
                    }
                }
                FileTool storage = new FileTool();
                // Opened in mode 3; the file is closed on every path below.
                boolean opened = storage.open(fullName, 3);
                if (opened) {
                    // A state of 0 after opening is reported as msgEmptyFile and nothing is
                    // written.
                    if (storage.state == 0) {
                        storage.close2();
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgEmptyFile, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                        return;
                    }
                    byte[] data = null;
                    // A null or empty result from loadContent is reported as a read failure.
                    if ((data = loadContent(current)) != null && data.length > 0) {
                        boolean saved = false;
                        saved = storage.write(data);
                        storage.close2();
                        if (saved) {
                            String notice = null;
                            if (truncated) {
                                notice = new StringBuffer().append(AppConstants.msgSavedTo).append(AppConstants.suffixSaved).toString();
                            } else {
                                notice = AppConstants.msgSavedTo;
                            }
                            LinkScreen linkScreen = new LinkScreen(notice, this, AppConstants.labelBack, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                        } else {
                            LinkScreen linkScreen = new LinkScreen(AppConstants.msgSaveError, this, AppConstants.labelBack, null, null);
                            MIDApp.instance.showScreen(linkScreen);
                        }
                    } else {
                        storage.close2();
                        LinkScreen linkScreen = new LinkScreen(AppConstants.msgReadFailed, this, AppConstants.labelBack, null, null);
                        MIDApp.instance.showScreen(linkScreen);
                    }
                } else {
                    storage.close2();
                    LinkScreen linkScreen = new LinkScreen(AppConstants.msgSaveFailed, this, AppConstants.labelBack, null, null);
                    MIDApp.instance.showScreen(linkScreen);
                }
            }
        }
    }

    /**
     * Keeps the text after the last "/" or "\"; with neither, lastIndexOf gives -1 and the whole
     * name is kept, so "C:\a\b.txt" gives "b.txt". A null name throws.
     */
    private static String lastPathSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /**
     * Reads a stored entry's bytes, only for entries whose isEnabled is false; returns null if the
     * entry is null or enabled, the file won't open, or it is empty.
     */
    private byte[] loadContent(MailFolder mailFolder) {
        byte[] buffer = null;
        if (mailFolder != null && !mailFolder.isEnabled()) {
            // Path is path + "Acc" + account + "/Mail" + mailId + "/" + address + "." + host; with
            // path "/r/", account "7", mailId "3", address "12" and host "doc" this is
            // "/r/Acc7/Mail3/12.doc".
            String filePath = new StringBuffer().append(mailFolder.path).append("Acc").append(account.account).append("/").append("Mail").append(account.mailId).append("/").append(mailFolder.address).append(".").append(mailFolder.host).toString();
            String extension = null;
            if (mailFolder.password != null && !mailFolder.password.equals("")) {
                // The tag extension follows, so tag "-txt" turns the example into
                // "/r/Acc7/Mail3/12.doc.txt".
                if (!mailFolder.password.equals("original") && !mailFolder.password.equals("notconvert") && !mailFolder.password.equals("unsurport")) {
                    extension = mailFolder.password.startsWith("-") ? mailFolder.password.substring(1, mailFolder.password.length()) : mailFolder.password;
                    filePath = new StringBuffer().append(filePath).append(".").append(extension).toString();
                }
            }
            FileTool reader = new FileTool();
            boolean opened = reader.open(filePath, 1);
            if (opened) {
                buffer = reader.readAll();
            }
            // Closed even when open failed.
            reader.close2();
            if (buffer != null && buffer.length > 0) {
                return buffer;
            }
            return null;
        }
        return null;
    }

    /**
     * Mode 0 entries go to a Downloader; others are read from local storage and shown as a nested
     * list, an image or text depending on the tag and host.
     */
    public final void openItem() {
        String path;
        if (current.getMode() == 0) {
            String password = null;
            password = current.password;
            // A "+" tag is refused while plusAllowed is false, with an Ok message.
            if (!AppConstants.plusAllowed && password.trim().startsWith("+")) {
                showMessage(AppConstants.getString(0xFFFFFFE4), 0);
                return;
            }
            // For a "+" tag the row is remembered and suppression set, so the next list built
            // keeps the index on the stack.
            if (password.trim().startsWith("+")) {
                AppConstants.suppressSelection = true;
                AppConstants.returnStack.addElement(String.valueOf(selected));
            }
            MIDApp.instance.replacePrevious(this);
            Downloader loader = new Downloader(account, current);
            loader.index = selected;
            loader.setItems(childItems, childIndex);
            loader.onAction();
        } else {
            MIDApp.instance.replacePrevious(this);
            // An enabled entry is a container: its "E" + address + ".bdy" file is decoded by
            // RecordCodec into children.
            if (current.isEnabled()) {
                path = new StringBuffer().append(current.path).append("Acc").append(account.account).append("/").append("Mail").append(account.mailId).append("/").append("E").append(current.address).append(".").append("bdy").toString();
                FileTool fs1 = new FileTool();
                boolean res = fs1.open(path, 1);
                if (res) {
                    byte[] data = fs1.readAll();
                    fs1.close2();
                    current.children = RecordCodec.readEntries(data);
                } else {
                    fs1.close2();
                    current.children = null;
                }
                // With decoded children a nested list is shown; suppression is set before building
                // it so its buildList leaves the stack alone, and this row is pushed afterward for
                // Back to restore.
                if (current.children != null) {
                    AppConstants.suppressSelection = true;
                    AttachmentListScreen childList = new AttachmentListScreen(account, current);
                    childList.setChildren(childItems, childIndex);
                    MIDApp.instance.showScreen(childList);
                    AppConstants.returnStack.addElement(String.valueOf(selected));
                    return;
                }
            }
            // A missing host is treated as "original" for both host and tag, so the checks below
            // never see a null host.
            if (current.host == null) {
                current.host = "original";
                current.password = "original";
            }
            // Branch order matters: an oversized original image or text host is refused here
            // before the image and text branches can match.
            if (current.password.equals("original") && (current.host.equals("txt") || current.host.equals("png") || current.host.equals("jpg") || current.host.equals("-png") || current.host.equals("-jpg")) && current.port > AppConstants.sizeLimit) {
                LinkScreen linkScreen = new LinkScreen(AppConstants.msgImageTooLarge, this, AppConstants.labelBack, null, null);
                MIDApp.instance.showScreen(linkScreen);
            } else if (current.password.equals("png") || current.password.equals("jpg") || current.password.equals("-png") || current.password.equals("-jpg") || (current.password.equals("original") && (current.host.equals("png") || current.host.equals("jpg") || current.host.equals("-png") || current.host.equals("-jpg")) && current.port <= AppConstants.sizeLimit)) {
                try {
                    String fileName = "";
                    fileName = current.user.trim();
                    path = new StringBuffer().append(current.path).append("Acc").append(account.account).append("/").append("Mail").append(account.mailId).append("/").append(current.address).append(".").append(current.host).toString();
                    if (current.password != null && !current.password.equals("")) {
                        String resolvedExt = null;
                        if (!current.password.equals("original") && !current.password.equals("notconvert") && !current.password.equals("unsurport")) {
                            // The tag extension goes on the stored path, and on the display name
                            // only when it differs from the host: host "bmp" with tag "png" gives
                            // "pic.bmp.png" for user "pic.bmp".
                            resolvedExt = current.password.startsWith("-") ? current.password.substring(1, current.password.length()) : current.password;
                            path = new StringBuffer().append(path).append(".").append(resolvedExt).toString();
                            if (!current.host.trim().equals(resolvedExt)) {
                                fileName = new StringBuffer().append(fileName).append(".").append(resolvedExt).toString();
                            }
                        }
                    }
                    // The image viewer gets the current screen, while the text viewers below get
                    // previousScreen.
                    DocumentViewer imageViewer = new DocumentViewer(current, (byte) 1, fileName, MIDApp.instance.currentScreen, account.kind, path);
                    imageViewer.setReturnTarget(account, selected);
                    imageViewer.setEntries(childItems, childIndex);
                    MIDApp.instance.showScreen(imageViewer);
                    AppConstants.returnStack.addElement(String.valueOf(selected));
                    System.gc();
                    return;
                } catch (Exception e) {
                    showMessage(AppConstants.msgErrorGeneric, 1);
                }
            } else if (current.password.startsWith("+")) {
                try {
                    String fileName = "";
                    fileName = current.user.trim();
                    path = new StringBuffer().append(current.path).append("Acc").append(account.account).append("/").append("Mail").append(account.mailId).append("/").append(current.address).append(".").append(current.host).toString();
                    if (current.password != null && !current.password.equals("")) {
                        String resolvedExt = null;
                        if (!current.password.equals("original") && !current.password.equals("notconvert") && !current.password.equals("unsurport")) {
                            resolvedExt = current.password.startsWith("-") ? current.password.substring(1, current.password.length()) : current.password;
                            path = new StringBuffer().append(path).append(".").append(resolvedExt).toString();
                            if (!current.host.trim().equals(resolvedExt)) {
                                fileName = new StringBuffer().append(fileName).append(".").append(resolvedExt).toString();
                            }
                        }
                    }
                    TextViewer textViewer = new TextViewer(current, fileName, MIDApp.instance.previousScreen, account.kind, path);
                    textViewer.setSource(account, selected);
                    textViewer.setItems(childItems, childIndex);
                    MIDApp.instance.showScreen(textViewer);
                    AppConstants.returnStack.addElement(String.valueOf(selected));
                    return;
                } catch (Exception e) {
                    showMessage(AppConstants.msgErrorGeneric, 1);
                }
            } else if (current.password.equals("txt") || (current.password.equals("original") && (current.host.equals("txt")) && current.port < AppConstants.smallSizeLimit)) {
                try {
                    String fileName = "";
                    fileName = current.user.trim();
                    path = new StringBuffer().append(current.path).append("Acc").append(account.account).append("/").append("Mail").append(account.mailId).append("/").append(current.address).append(".").append(current.host).toString();
                    if (current.password != null && !current.password.equals("")) {
                        String resolvedExt = null;
                        if (!current.password.equals("original") && !current.password.equals("notconvert") && !current.password.equals("unsurport")) {
                            resolvedExt = current.password.startsWith("-") ? current.password.substring(1, current.password.length()) : current.password;
                            path = new StringBuffer().append(path).append(".").append(resolvedExt).toString();
                            if (!current.host.trim().equals(resolvedExt)) {
                                fileName = new StringBuffer().append(fileName).append(".").append(resolvedExt).toString();
                            }
                        }
                    }
                    TextViewer textViewer = new TextViewer(current, fileName, MIDApp.instance.previousScreen, account.kind, path);
                    textViewer.setSource(account, selected);
                    textViewer.setItems(childItems, childIndex);
                    MIDApp.instance.showScreen(textViewer);
                    AppConstants.returnStack.addElement(String.valueOf(selected));
                    System.gc();
                    return;
                } catch (Exception e) {
                    showMessage(AppConstants.msgErrorGeneric, 1);
                }
            } else {
                showMessage(AppConstants.errorMessages[22], 1);
            }
        }
    }

    /**
     * Receives answers from the popups and from DownloadKindList. "show" and "noShow" come from the
     * popups; any other string is the chosen type, with labelOriginal mapped to "original".
     */
    public final void onResult(String action) {
        // A popup confirmed with "show" opens the entry with its current tag.
        if (action.equals("show")) {
            openItem();
        } else if (action.equals("noShow")) {
            // After a "noShow" popup, modes other than 16 open unless the tag is "notice"; mode 16
            // or "notice" shows DownloadKindList instead.
            if (MIDApp.currentAccount.getMode() != 16 && !current.password.trim().equals("notice")) {
                openItem();
                return;
            }
            if (MIDApp.currentAccount.getMode() == 16 || current.password.trim().equals("notice")) {
                showText();
            }
        } else {
            if (action.trim().equals(AppConstants.labelOriginal)) {
                action = "original";
            }
            // Any other answer replaces the tag, and every popup below answers "show", so
            // acknowledging it goes straight to openItem whatever the mode.
            current.password = action;
            String message = null;
            if (current.password.equals("notconvert") || current.password.equals("unsurport")) {
                message = AppConstants.msgNotConvertible;
                Canvas popup = new BrowserCanvas(message, this, this, "show");
                MIDApp.instance.showScreen(popup);
                popup.repaint();
            } else {
                // "original" passes only for hosts txt, jpg and png; txt still gets msgTextOnly
                // first.
                if (current.password.equals("original")) {
                    if (!current.host.equals("txt") && !current.host.equals("jpg") && !current.host.equals("png")) {
                        message = AppConstants.msgNotConvertible;
                        Canvas popup = new BrowserCanvas(message, this, this, "show");
                        MIDApp.instance.showScreen(popup);
                        popup.repaint();
                        return;
                    } else if (current.host.equals("txt")) {
                        message = AppConstants.msgTextOnly;
                        Canvas popup = new BrowserCanvas(message, this, this, "show");
                        MIDApp.instance.showScreen(popup);
                        popup.repaint();
                        return;
                    } else if ((current.host.equals("txt") || current.host.equals("png") || current.host.equals("jpg")) && current.port > AppConstants.sizeLimit) {
                        message = AppConstants.messageTooLarge;
                        Canvas popup = new BrowserCanvas(message, this, this, "show");
                        MIDApp.instance.showScreen(popup);
                        popup.repaint();
                        return;
                    }
                }
                // Here the txt test is on host rather than tag; a match over sizeLimit gets a
                // popup, and anything else opens.
                if ((current.host.equals("txt") || current.password.equals("png") || current.password.equals("jpg")) && current.port > AppConstants.sizeLimit) {
                    message = AppConstants.messageTooLarge;
                    Canvas popup = new BrowserCanvas(message, this, this, "show");
                    MIDApp.instance.showScreen(popup);
                    popup.repaint();
                } else {
                    openItem();
                }
            }
        }
    }

    /**
     * Sets current.password from current.host: mode 8 uses AttType.normalize, other modes except
     * 16 use the type stored for the account's login, both lowercased.
     */
    public final void resolveType(AttType attType) {
        AttType typer = new AttType();
        if (MIDApp.currentAccount.getMode() == 8) {
            String mapped = typer.normalize(current.host);
            mapped = mapped.toLowerCase();
            current.password = mapped;
        } else if (MIDApp.currentAccount.getMode() == 16) {
            // Mode 16 only shows DownloadKindList and leaves the tag unchanged; the choice arrives
            // later in onResult.
            DownloadKindList textViewer = new DownloadKindList(current.host, this, this);
            MIDApp.instance.showScreen((Displayable) textViewer);
        } else {
            // The host is mapped to a code with the repository type, and that code to a type name.
            MailRecordStore repo = new MailRecordStore();
            AttType repoType = repo.getAttachmentType(MIDApp.currentAccount.login);
            int typeCode = MailUtils.getHeaderIntValue(current.host, repoType);
            String typeName = MailUtils.getTypeName(typeCode);
            typeName = typeName.toLowerCase();
            current.password = typeName;
        }
    }

    /**
     * Lets the user pick a download type for current.host; the answer returns through onResult,
     * which stores it as the tag.
     */
    public final void showText() {
        DownloadKindList textViewer = new DownloadKindList(current.host, this, this);
        MIDApp.instance.showScreen((Displayable) textViewer);
    }

    /**
     * Selects and focuses row selectIdx; List throws IndexOutOfBoundsException if it is outside 0
     * to size()-1.
     */
    public final void selectItem(int selectIdx) {
        setSelectedIndex(selectIdx, true);
    }
}
