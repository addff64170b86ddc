package unnamed;

import com.synolor.main.MIDApp;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The text and confirm dialog. OK hands a tag to the callback's onResult, or calls onAction when
 * there is no tag; a dialog made with a kind calls onAction and then onResult(kind). Back shows
 * the screen to return to, or the previous screen. The callback comes first, then that screen.
 * Kinds 2 and 3 answer RecipientFormCanvas's address and subject questions; kind 10, the compose
 * form's Cancel, answers onResult with an empty tag alone (keep the mail; its onAction would add
 * the last picked file again). Mode 8 lists new mails.
 */
public final class BrowserCanvas extends BaseCanvas {
    public byte mode;
    private String text;
    private Callback callback;
    private Displayable back, next;
    private String tag;
    private boolean withKind;
    private Vector mails;

    public BrowserCanvas(String text, Object a, Object b) {
        this.text = text;
        if (a instanceof Callback) {
            callback = (Callback) a;
            back = (Displayable) b;
        } else {
            back = (Displayable) a;
            callback = (Callback) b;
        }
        addCommand(AppConstants.backCommand);
        if (callback != null) addCommand(AppConstants.okCommand);
        setCommandListener(this);
    }

    public BrowserCanvas(String text, Object a, Object b, String tag) {
        this(text, a, b);
        this.tag = tag;
    }

    public BrowserCanvas(String text, Object a, Object b, int kind) {
        this(text, a, b);
        this.tag = String.valueOf(kind);
        withKind = true;
    }

    public BrowserCanvas(int kind, String text, Object a, Object b) {
        this(text, a, b, kind);
        if (kind == 10) {
            tag = "";
            withKind = false;
        }
        mode = (byte) kind;
    }

    public BrowserCanvas(int kind, String text, Object a, Object b, String tag) {
        this(text, a, b, tag);
        mode = (byte) kind;
    }

    public BrowserCanvas(byte kind, String text, RecipientFormCanvas owner) {
        this(text, null, null);
        back = owner;
        mode = kind;
        addCommand(AppConstants.okCommand);
    }

    public BrowserCanvas(int kind, String text, Displayable back, Displayable next, MailAccount account) {
        this(text, back, null);
        mode = (byte) kind;
        this.next = next;
        addCommand(AppConstants.okCommand);
    }

    public BrowserCanvas(Vector mails, MailRule rule, Displayable back, String title, MailAccount account) {
        this(title, back, null);
        mode = 8;
        this.mails = mails;
        refresh();
    }

    /** Rebuilds the text of a new-mail list from its mails (the subjects). */
    public final void refresh() {
        if (mails == null) return;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mails.size(); i++) sb.append(((MailMessage) mails.elementAt(i)).email).append("\r\n");
        text = sb.toString();
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(AppConstants.font);
        Vector lines = MailUtils.wrapText(text == null ? "" : text, getWidth() - 10);
        int h = AppConstants.font.getHeight();
        for (int i = 0; i < lines.size(); i++) g.drawString((String) lines.elementAt(i), 5, 5 + i * h, Graphics.TOP | Graphics.LEFT);
    }

    public final void commandAction(Command c, Displayable d) {
        boolean ok = c == AppConstants.okCommand;
        if (mode == 2 || mode == 3) {
            byte answer = ok ? (byte) 1 : AppConstants.RESULT_CANCELLED;
            if (mode == 2) RecipientFormCanvas.addrResult = answer;
            else RecipientFormCanvas.subjResult = answer;
        }
        if (ok && next != null) {
            MIDApp.instance.showScreen(next);
            return;
        }
        MIDApp.instance.showScreen(back != null ? back : MIDApp.instance.previousScreen);
        if (!ok || callback == null) return;
        if (withKind || tag == null) callback.onAction();
        if (tag != null) callback.onResult(tag);
    }
}
