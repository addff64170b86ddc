package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The identify screen: it starts a run once it is shown and names each state of the run under
 * its title. The back keys cancel the run; an error opens a dialog whose dismissal hands on to
 * SGMidlet.onErrorDismissed.
 */
public final class SubscriptionScreen extends Screen {
    private TextItem header;
    private TextItem status;
    private boolean finished;

    public final Image getIcon() {
        return midlet.loadImage((short) 4865);
    }

    public final void appear() {
        header = canvas.createHeader((short) 16385);
        status = new TextItem();
        status.setXCenter(50);
        status.setYCenter(50);
        status.setStyleFlags(Graphics.HCENTER | Graphics.VCENTER);
        status.setStyleLevel(13);
        status.setTextId((short) 16896);
        canvas.getBarItems().append2(canvas.createRightButton((short) 16393));
        canvas.showSoftBar();
        finished = false;
    }

    public final void onAppeared() {
        midlet.retrySession();
    }

    public final void disappear() {
        finished = true;
        canvas.hideSoftBar();
    }

    public final void paint(Graphics g) {
        header.paint(g);
        status.paint(g);
        canvas.paintBar(g);
    }

    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == canvas.getCancelKey() || keyCode == canvas.getClearKey() || keyCode == canvas.getRightSoftKey()) {
            // a run that was going returns through its own end (orbitComplete); only an idle screen goes back here
            boolean running = midlet.isRunning();
            midlet.cancel();
            if (!running) midlet.goBack();
            return true;
        }
        return false;
    }

    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return false;
    }

    public final void onDialogEvent(int dialogId, int code, boolean confirmed) {
        if (code == 203) {
            canvas.dismissDialog();
        } else if (code == 204) {
            status.setTextId((short) 16896);
            midlet.onErrorDismissed();
        }
    }

    public final void onCallback(int value) {
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Registering with the service. */
    public final void showConfirm() {
        status.setTextId((short) 16903);
    }

    /** The sample is about to be sent. */
    public final void showError() {
        status.setTextId((short) 16897);
    }

    public final void showLoading() {
        status.setTextId((short) 16897);
    }

    /** Waiting for the result. */
    public final void showResult() {
        status.setTextId((short) 16904);
    }

    /** A track came back. */
    public final void showPrompt() {
        status.setTextId((short) 16905);
    }

    public final void showCancelled() {
        status.setTextId((short) 16902);
    }

    /** The run failed; SGMidlet shows why. */
    public final void showFailure() {
        status.setTextId((short) 16906);
    }

    /** Registering failed. */
    public final void showRegisteringFailed() {
        fail(midlet.getInputHandler().getErrorCode(), midlet.getInputHandler().getErrorMessage());
    }

    /** The run ended on the service's error, or on one the app knows. */
    public final void showSubscriptionCheck() {
        fail(midlet.getErrorCode(), midlet.getErrorMessage());
    }

    private void fail(int code, String message) {
        status.setTextId((short) 16906);
        Object text = (message == null) ? (Object) new Short((short) 16899) : message;
        if (ServiceException.isNetworkError(code)) text = new Short((short) 16898);
        canvas.showDialogFull(1, text, (short) 0, (short) 16404, (short) 0, 0);
    }
}
