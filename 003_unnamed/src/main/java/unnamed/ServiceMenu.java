package unnamed;

import com.synolor.main.MIDApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Two-entry service menu. Choosing an entry delivers the list's select command to commandAction.
 */
public final class ServiceMenu extends List implements CommandListener, Runnable
{
    private Displayable parentScreen;
    
    public ServiceMenu(final Displayable parentScreen) {
        // Type 3 is List.IMPLICIT.
        super(Globals.serviceMenuTitle, 3);
        this.parentScreen = parentScreen;
        this.append(Globals.serviceItemCheck, null);
        this.append(Globals.serviceItemContact, null);
        this.addCommand(Globals.returnCommand);
        this.setCommandListener(this);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == Globals.returnCommand) {
            MIDApp.instance.showScreen(this.parentScreen);
            return;
        }
        // Any command other than return counts as a selection: index 1 opens the contact screen
        // and any other index starts a check.
        final int selectedIndex;
        if ((selectedIndex = this.getSelectedIndex()) == 1) {
            final LinkScreen linkScreen = new LinkScreen(Globals.contactText, this.parentScreen, Globals.returnCommand, null, null);
            // Contact lines become tappable links on every model except "V8", including when the
            // model is unknown.
            if (Globals.deviceModel == null || !Globals.deviceModel.equals("V8")) {
                linkScreen.selectable = true;
            }
            MIDApp.instance.showScreen(linkScreen);
            return;
        }
        // A check starts only while checkCount is below 5; the count is not changed here.
        if (MIDApp.settings.checkCount < 5) {
            final LinkScreen linkScreen2 = new LinkScreen(Globals.checkingText, this.parentScreen, Globals.returnCommand, null, null);
            MIDApp.instance.showScreen(linkScreen2);
            new Thread(this).start();
        }
        else {
            MIDApp.instance.showScreen(new LinkScreen(Globals.checkLimitText, this.parentScreen, Globals.returnCommand, null, null));
        }
    }
    
    /**
     * Runs on a worker thread. If the checking screen is still current, its text is replaced in
     * place; otherwise a new screen opens whose next command returns to the screen that was
     * current.
     */
    public final void run() {
        final ConnectionCheck connectionCheck = new ConnectionCheck(MIDApp.settings.serverAddress, 0, "JHPE");
        final byte result;
        final String message = ((result = connectionCheck.check()) == ConnectionCheck.SUCCESS) ? Globals.checkSuccessText : Globals.checkFailedText;
        final Displayable currentScreen;
        if ((currentScreen = MIDApp.instance.currentScreen) instanceof LinkScreen && ((LinkScreen)currentScreen).getText() != null && ((LinkScreen)currentScreen).getText().equals(Globals.checkingText)) {
            ((LinkScreen)currentScreen).setText(message);
        }
        else {
            final LinkScreen linkScreen = new LinkScreen(message, null, null, currentScreen, Globals.okCommand);
            MIDApp.instance.showScreen(linkScreen);
        }
    }
}
