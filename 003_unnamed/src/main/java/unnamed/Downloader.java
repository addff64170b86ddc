/*
 * A canvas that runs one attachment download on its own thread and shows a status line while it
 * works. A MailClient does the transfer with this canvas passed in. The download's result picks
 * the next screen: the attachment list rebuilt at the mail or parent part, or an error screen that
 * leads back to it.
 */
package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Downloads one attachment of a mail with progress, then returns to the attachment list. */
public final class Downloader extends BaseCanvas implements Runnable {
    public String statusText = AppConstants.connectingText;
    public boolean stopRequested;
    public int index;
    private MailMessage mail;
    private MailFolder part;
    private MailEntry[] items;
    private int itemIndex;

    public Downloader() {
    }

    public Downloader(MailMessage mail, MailFolder part) {
        this.mail = mail;
        this.part = part;
        title = AppConstants.downloadPrefix + part.user;
        addCommand(AppConstants.cmdStop);
        setCommandListener(this);
    }

    public final void setItems(MailEntry[] items, int itemIndex) {
        this.items = items;
        this.itemIndex = itemIndex;
    }

    /**
     * The canvas is shown before the thread starts, so the status text is on screen while the
     * download runs.
     */
    public final void onAction() {
        MIDApp.instance.showScreen(this);
        new Thread(this).start();
    }

    public void run() {
        // A negative code means failure and is turned into its message; zero or more means the
        // attachment was fetched.
        int code = new MailClient((byte) 0, MIDApp.currentAccount, this, TimerManager.modeRetry).downloadAttachment(mail, part, this);
        statusText = code < 0 ? AppConstants.errorMessage(code) : AppConstants.downloadDone;
        // A part with no parent lists the mail's own attachments; a nested part lists the
        // attachments under its parent.
        AttachmentListScreen list = part.parent == null ? new AttachmentListScreen(mail) : new AttachmentListScreen(mail, part.parent);
        // setItems, when it was called before onAction, restores the child list and position the
        // user came from; index then reselects the row.
        if (items != null) list.setChildren(items, itemIndex);
        list.selectItem(index);
        // On failure the error text is shown with a Back command leading to the same list.
        MIDApp.instance.showScreen(code < 0 ? (Displayable) new LinkScreen(statusText, list, AppConstants.backCommand, null, null) : list);
    }

    /**
     * This only sets the flag; the running thread is not stopped here.
     */
    public final void cancelSync() {
        stopRequested = true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(title, 5, 5, Graphics.TOP | Graphics.LEFT);
        g.drawString(statusText == null ? "" : statusText, 5, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stop is the only command added, so any command asks the download to stop.
     */
    public final void commandAction(Command c, Displayable d) {
        cancelSync();
    }
}
