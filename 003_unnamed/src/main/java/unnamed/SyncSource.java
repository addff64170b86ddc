package unnamed;

import com.synolor.main.MIDApp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The receive progress screen. Made with an account it receives that account's new mail on its
 * own thread and then shows the inbox; the receive session writes statusText and reads
 * stopRequested.
 */
public final class SyncSource extends BaseCanvas implements Runnable {
    public String statusText = AppConstants.connectingText;
    public boolean stopRequested, finished;
    private MailClient client;
    private MailAccount account;

    public SyncSource(boolean show, MailClient client) {
        this.client = client;
        if (show) MIDApp.instance.showScreen(this);
    }

    public SyncSource(MailAccount account) {
        this.account = account;
        addCommand(AppConstants.cmdStop);
        setCommandListener(this);
        MIDApp.instance.showScreen(this);
        new Thread(this).start();
    }

    public void run() {
        try {
            client = new MailClient((byte) 0, account, this, TimerManager.modeSync);
            client.receiveMails(this);
        } finally {
            finished = true;
            MailClient.escapePressed = false;
            MIDApp.resetCounters();
            MIDApp.items = new MailRecordStore().getHeaders(account.login);
            MIDApp.countItems();
            MIDApp.instance.showScreen(new MailListScreen(1, false));
        }
    }

    /** The watchdog's call when the session blocks too long. */
    public final void sync() {
        stopRequested = true;
        if (client != null) client.forceDisconnect();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        String[] lines = MailUtils.splitByString(statusText == null ? "" : statusText, "\r\n");
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 5, getHeight() / 2 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        stopRequested = true;
    }
}
