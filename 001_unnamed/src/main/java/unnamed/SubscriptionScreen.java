package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The identify screen: it starts a run when it appears and follows its states; the back keys
 * cancel the run.
 */
public final class SubscriptionScreen extends Screen {
    private TextItem header;
    /** The last state shown: one of the show methods' names. */
    private String state = "";
    private boolean finished;

    public final Image getIcon() {
        return midlet.loadImage((short) 4865);
    }

    public final void appear() {
        header = canvas.createHeader((short) 16385);
        finished = false;
        midlet.retrySession();
    }

    public final void disappear() {
        finished = true;
    }

    public final void paint(Graphics g) {
        header.paint(g);
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == canvas.getCancelKey() || keyCode == canvas.getClearKey() || keyCode == canvas.getRightSoftKey()) {
            midlet.cancel();
            if (!midlet.isRunning()) midlet.goBack();
            return true;
        }
        return false;
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return false;
    }

    public final void onDialogEvent(int dialogId, int code, boolean confirmed) {
        if (code == 203) canvas.dismissDialog();
        else if (code == 204) midlet.onErrorDismissed();
    }

    public final void onCallback(int value) {
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void showConfirm() {
        state = "confirm";
    }

    public final void showError() {
        state = "sending";
    }

    public final void showLoading() {
        state = "loading";
    }

    public final void showResult() {
        state = "waiting";
    }

    public final void showPrompt() {
        state = "done";
    }

    public final void showCancelled() {
        state = "cancelled";
    }

    public final void showFailure() {
        state = "failure";
    }

    public final void showSuccess() {
        state = "error";
    }

    public final void showSubscriptionCheck() {
        state = "subscription";
    }
}
