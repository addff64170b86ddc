/*
 * Implicit list (type 3) with a check item, a contact item and a return command back to
 * parentScreen. Choosing contact shows the contact text in a LinkScreen, selectable for dialling
 * except on the V8 model. Choosing check shows a checking message and starts run() on a new
 * thread, up to five times as counted in the settings. run() tests the server connection and shows
 * the result.
 */
package unnamed;

import com.synolor.main.MIDApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ServiceMenu extends List implements CommandListener, Runnable
{
    private Displayable parentScreen;
    
    public ServiceMenu(final Displayable parentScreen) {
        super(AppConstants.serviceMenuTitle, 3);
        this.parentScreen = parentScreen;
        this.append(AppConstants.serviceItemCheck, null);
        this.append(AppConstants.serviceItemContact, null);
        this.addCommand(AppConstants.returnCommand);
        this.setCommandListener(this);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == AppConstants.returnCommand) {
            MIDApp.instance.showScreen(this.parentScreen);
            return;
        }
        final int selectedIndex;
        // Index 1 is the contact item. Any other index, including -1 when nothing is selected,
        // falls through to the check.
        if ((selectedIndex = this.getSelectedIndex()) == 1) {
            final LinkScreen linkScreen = new LinkScreen(AppConstants.contactText, this.parentScreen, AppConstants.returnCommand, null, null);
            if (DeviceSettings.deviceModel == null || !DeviceSettings.deviceModel.equals("V8")) {
                linkScreen.selectable = true;
            }
            MIDApp.instance.showScreen(linkScreen);
            return;
        }
        // A check starts only while checkCount is below 5; each check counts.
        if (MIDApp.settings.checkCount < 5) {
            MIDApp.settings.checkCount++;
            final LinkScreen linkScreen2 = new LinkScreen(AppConstants.checkingText, this.parentScreen, AppConstants.returnCommand, null, null);
            MIDApp.instance.showScreen(linkScreen2);
            new Thread(this).start();
        }
        else {
            MIDApp.instance.showScreen(new LinkScreen(AppConstants.checkLimitText, this.parentScreen, AppConstants.returnCommand, null, null));
        }
    }
    
    public final void run() {
        final ConnectionCheck connectionCheck = new ConnectionCheck(MIDApp.settings.serverAddress, 0, "JHPE");
        final byte result;
        final String message = ((result = connectionCheck.check()) == ConnectionCheck.SUCCESS) ? AppConstants.checkSuccessText : AppConstants.checkFailedText;
        final Displayable currentScreen;
        // The waiting screen is updated in place only if it still shows checkingText. If the user
        // has left it, a new LinkScreen with no back target is shown, and its OK leads to the
        // screen that is current now.
        if ((currentScreen = MIDApp.instance.currentScreen) instanceof LinkScreen && ((LinkScreen)currentScreen).getText() != null && ((LinkScreen)currentScreen).getText().equals(AppConstants.checkingText)) {
            ((LinkScreen)currentScreen).setText(message);
        }
        else {
            final LinkScreen linkScreen = new LinkScreen(message, null, null, currentScreen, AppConstants.okCommand);
            MIDApp.instance.showScreen(linkScreen);
        }
    }
}
