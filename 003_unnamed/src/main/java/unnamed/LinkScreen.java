/*
 * Full-screen canvas that shows a message wrapped into centred lines, with optional back and next
 * commands. When selectable, it lets the user pick one of up to two service-number lines and dial
 * it. paint rewraps title on every call, records the link areas on the first selectable paint, and
 * highlights the link whose 1-based number is linkSelIndex; keyReleased and pointerReleased move
 * or use that index. commandAction routes commands by object identity and by the exact title text,
 * and it reads static flags that other screens set.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LinkScreen extends BaseCanvas implements CommandListener
{
    private Displayable backScreen = null;
    private Displayable nextScreen = null;
    private Command backCommand = null;
    private Command nextCommand = null;
    /**
     * Wrapped lines of title, rebuilt in the constructors and on every paint; a wrap that yields
     * no lines leaves the previous array in place.
     */
    private String[] items = new String[0];
    private boolean initialized = false;
    private boolean eventFlag = false;
    public boolean selectable = false;
    private boolean isFirstPainted = false;
    /**
     * Texts of at most two dialable lines, in screen order; a null slot means there is no such
     * link, which the key handlers use to bound the selection.
     */
    private String[] link = new String[2];
    /**
     * These four arrays hold the touch rectangle of the link in the same slot and stay 0 for slots
     * that were never filled.
     */
    private int[] linkLeft;
    private int[] linkTop;
    private int[] linkRight;
    private int[] linkBottom;
    /**
     * 1-based number of the highlighted link, kept at 1 or 2 by keyReleased.
     */
    private int linkSelIndex = 1;
    /**
     * With waitFlag set, continueCommand confirms a wait through LockObjects.waitConfirmed;
     * reWaitFlag does the same for reWaitConfirmed but is checked only when waitFlag is clear.
     */
    public static boolean waitFlag = false;
    public static boolean reWaitFlag = false;
    public static boolean unFlag = false;
    public static boolean unHint = false;
    private static boolean alertShowing = false;

    public static final boolean isAlertShowing() {
        return alertShowing;
    }

    public static final void setAlertShowing(boolean showing) {
        alertShowing = showing;
    }
    
    public static final boolean getUnFlag() {
        return unFlag;
    }
    
    public static final void setUnFlag(boolean unFlag) {
        LinkScreen.unFlag = unFlag;
    }
    
    public static final boolean getUnHint() {
        return unHint;
    }
    
    public static final void setUnHint(boolean unHint) {
        LinkScreen.unHint = unHint;
    }
    
    /**
     * Does not call initCommands, so no commands or command listener are attached by this
     * constructor.
     */
    public LinkScreen() {
        this.linkLeft = new int[2];
        this.linkTop = new int[2];
        this.linkRight = new int[2];
        this.linkBottom = new int[2];
    }
    
    public LinkScreen(String text, Displayable backScreen, Command backCommand, Displayable nextScreen, Command nextCommand) {
        this.linkLeft = new int[2];
        this.linkTop = new int[2];
        this.linkRight = new int[2];
        this.linkBottom = new int[2];
        this.backScreen = backScreen;
        this.backCommand = backCommand;
        this.nextScreen = nextScreen;
        this.nextCommand = nextCommand;
        // Runs before title is set. When backScreen is null, it falls back to the screen showing
        // now, so back returns to that screen.
        this.initCommands();
        this.title = text;
        // Fills items before the first paint; an empty wrap leaves items as the empty array, and
        // paint then draws no lines.
        final Vector vector = MailUtils.wrapTextForScreen(text);
        if (vector.size() > 0) {
            this.items = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.items[i] = (String)vector.elementAt(i);
            }
        }
    }
    
    /**
     * Builds the same screen as the five-argument constructor; flag is not read.
     */
    public LinkScreen(final String text, final Displayable backScreen, final Command backCommand, final Displayable nextScreen, final Command nextCommand, final boolean flag) {
        this.linkLeft = new int[2];
        this.linkTop = new int[2];
        this.linkRight = new int[2];
        this.linkBottom = new int[2];
        this.backScreen = backScreen;
        this.backCommand = backCommand;
        this.nextScreen = nextScreen;
        this.nextCommand = nextCommand;
        this.initCommands();
        this.title = text;
        final Vector vector = MailUtils.wrapTextForScreen(text);
        if (vector.size() > 0) {
            this.items = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.items[i] = (String)vector.elementAt(i);
            }
        }
    }
    
    /**
     * Changes only title; the repaint requested here rewraps it into items inside paint.
     */
    public final void setText(final String title) {
        this.title = null;
        this.title = title;
        this.repaint();
    }
    
    public final String getText() {
        return this.title;
    }
    
    public final void setBackTarget(final Displayable backScreen, final Command backCommand) {
        this.backScreen = backScreen;
        this.backCommand = backCommand;
    }
    
    /**
     * Runs at most once per instance because of initialized. Each command is added only when it is
     * non-null, and the screen listens to itself so commandAction handles them.
     */
    public final void initCommands() {
        if (this.initialized) {
            return;
        }
        if (this.backScreen == null) {
            this.backScreen = MIDApp.instance.currentScreen;
        }
        if (this.backCommand != null) {
            this.backCommand.getLabel();
            this.addCommand(this.backCommand);
        }
        if (this.nextCommand != null) {
            this.nextCommand.getLabel();
            this.addCommand(this.nextCommand);
        }
        this.setCommandListener(this);
        this.initialized = true;
    }
    
    public final void paint(final Graphics graphics) {
        // skip re-entrant paint calls
        if (this.eventFlag) {
            return;
        }
        this.eventFlag = true;
        // Rewrapping on each paint is what makes setText visible.
        final Vector vector = MailUtils.wrapTextForScreen(this.title);
        if (vector.size() > 0) {
            this.items = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.items[i] = (String)vector.elementAt(i);
            }
        }
        graphics.setClip(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        graphics.setColor(11066879);
        graphics.fillRect(0, 0, AppConstants.screenWidth, AppConstants.screenHeight);
        graphics.setColor(0);
        graphics.setFont(AppConstants.textFont);
        // Centres the block of lines vertically. For example, screenHeight 320 and four lines of
        // height 20 give top = 160 - 4*20/2 = 120.
        final int top = AppConstants.screenHeight / 2 - this.items.length * graphics.getFont().getHeight() / 2;
        int linkCount = 0;
        for (int j = 0; j < this.items.length; ++j) {
            graphics.setColor(0);
            final int centerX = AppConstants.screenWidth / 2;
            // Each line starts one pixel into its slot. Anchor 17 is HCENTER|TOP, so centerX is
            // the middle of the text.
            final int lineY = top + j * graphics.getFont().getHeight() + 1;
            if (!this.selectable) {
                graphics.drawString(this.items[j], centerX, lineY, 17);
            }
            else if (MailUtils.isServiceNumber(this.items[j])) {
                final int charsWidth = graphics.getFont().charsWidth(this.items[j].toCharArray(), 0, this.items[j].toCharArray().length);
                final int height = graphics.getFont().getHeight();
                // Left edge of the centred text. For example, centerX 120 and a width of 60 give
                // 90, and the underline then runs from 90 to 149, three pixels above the bottom of
                // the line.
                final int textLeft = centerX - charsWidth / 2;
                final int textTop = lineY;
                final int lineStartX = textLeft;
                final int underlineY = lineY + height - 3;
                final int lineEndX = lineStartX + charsWidth - 1;
                // remember the touch areas of the links on the first paint
                if (!this.isFirstPainted && linkCount < this.link.length) {
                    this.link[linkCount] = this.items[j];
                    this.linkLeft[linkCount] = textLeft;
                    this.linkTop[linkCount] = textTop;
                    this.linkRight[linkCount] = textLeft + charsWidth;
                    this.linkBottom[linkCount] = textTop + height;
                }
                // Pre-incrementing makes linkCount the 1-based number of this link before it is
                // compared with linkSelIndex. Links that are not selected get white underlined
                // text; the selected one gets a filled box behind its text in another colour.
                if (++linkCount != this.linkSelIndex) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.items[j], centerX, lineY, 17);
                    graphics.drawLine(lineStartX, underlineY, lineEndX, underlineY);
                }
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(textLeft, textTop, charsWidth, height + 1);
                    graphics.setColor(31743);
                    graphics.drawString(this.items[j], centerX, lineY, 17);
                    graphics.drawLine(lineStartX, underlineY, lineEndX, underlineY);
                }
            }
            else {
                graphics.drawString(this.items[j], centerX, lineY, 17);
            }
        }
        // After this point the link texts and rectangles are fixed, and later paints reuse them
        // even if setText changes the message.
        if (this.selectable && !this.isFirstPainted) {
            this.isFirstPainted = true;
        }
        this.eventFlag = false;
    }
    
    /**
     * Up and down move the selection between the links shown, 1 and 2 at most, wrapping both
     * ways, and fire dials the selected link. Key -6 shows the back screen and -7 the next screen, each only when that
     * screen is set, whether or not the screen is selectable.
     */
    public final void keyReleased(final int keyCode) {
        if (this.selectable) {
            if (keyCode == AppConstants.keyUp) {
                // Up from 1 goes to 2 when a second link exists, otherwise it stays at 1.
                if (--this.linkSelIndex <= 0) {
                    this.linkSelIndex = this.link[1] != null ? 2 : 1;
                }
                this.repaint();
            }
            else if (keyCode == AppConstants.keyDown) {
                // Down past 2, or onto an empty slot, returns to 1. For example, with one link, 1
                // becomes 2, link[1] is null, so it goes back to 1.
                if (++this.linkSelIndex > 2 || this.link[this.linkSelIndex - 1] == null) {
                    this.linkSelIndex = 1;
                }
                this.repaint();
            }
            else if (keyCode == AppConstants.keyFire && this.link[this.linkSelIndex - 1] != null) {
                this.dial(this.link[this.linkSelIndex - 1]);
            }
        }
        if (keyCode == AppConstants.keyLeftSoft && this.backScreen != null) {
            MIDApp.instance.showScreen(this.backScreen);
            return;
        }
        if (keyCode == AppConstants.keyRightSoft && this.nextScreen != null) {
            MIDApp.instance.showScreen(this.nextScreen);
        }
    }
    
    /**
     * Tests the tap against the stored rectangles, edges included. The first match becomes the
     * selection, is repainted and is dialled. Before the first selectable paint, every rectangle
     * is still 0.
     */
    public final void pointerReleased(final int x, final int y) {
        if (this.selectable) {
            for (int i = 0; i < this.link.length; ++i) {
                if (x >= this.linkLeft[i] && x <= this.linkRight[i] && y >= this.linkTop[i] && y <= this.linkBottom[i]) {
                    this.linkSelIndex = i + 1;
                    this.repaint();
                    this.dial(this.link[i]);
                    break;
                }
            }
        }
    }
    
    /**
     * The order of checks matters. idleCommand is ignored, the exit prompt with OK exits, and a
     * notice title takes only OK and alt. Otherwise the method tries, in turn, continue with a
     * wait flag, then the back command, then next, OK and alt.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == AppConstants.idleCommand) {
            return;
        }
        if (this.title != null && this.title.length() > 0 && this.title.equals(AppConstants.exitPromptText) && command == AppConstants.okCommand) {
            MIDApp.instance.exit();
            return;
        }
        // While the title is a notice, every command other than okCommand and altCommand does
        // nothing, because the else-if chain below is skipped.
        if (this.title != null && this.title.length() > 0 && this.title.startsWith(AppConstants.noticePrefix) && this.title.endsWith(AppConstants.noticeSuffix)) {
            if (command == AppConstants.okCommand) {
                MIDApp.instance.showScreen(new ContentScreen(new HomeScreen()));
                return;
            }
            if (command == AppConstants.altCommand) {
                MIDApp.instance.exit();
                return;
            }
        }
        else if (command == AppConstants.continueCommand && (LinkScreen.waitFlag || LinkScreen.reWaitFlag)) {
            // waitFlag wins when both flags are set; neither flag is cleared here.
            if (LinkScreen.waitFlag) {
                LockObjects.waitConfirmed = true;
            }
            else {
                LockObjects.reWaitConfirmed = true;
            }
            MIDApp.instance.showScreen(this.backScreen);
        }
        else if (command == this.backCommand && this.backScreen != null) {
            setUnFlag(false);
            setUnHint(false);
            // For HomeScreen and Controller back targets, a new main screen is shown in place of
            // the stored instance.
            if (this.backScreen instanceof HomeScreen) {
                MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
                return;
            }
            if (this.backScreen instanceof Controller) {
                MIDApp.instance.showScreen(MIDApp.instance.createMainScreen());
                return;
            }
            // Reachable only when backCommand is the same object as continueCommand, because
            // command already equals backCommand in this branch.
            if (this.backScreen instanceof RecipientFormCanvas && command == AppConstants.continueCommand) {
                LockObjects.recipientConfirmed = true;
                MIDApp.instance.showScreen(new MainMenu());
                return;
            }
            MIDApp.instance.showScreen(this.backScreen);
        }
        else {
            if (command == this.nextCommand && this.nextScreen != null) {
                // Empties the compose form's body before moving forward.
                if (this.backScreen instanceof ComposeForm) {
                    ((ComposeForm)this.backScreen).bodyText = "";
                }
                MIDApp.instance.showScreen(this.nextScreen);
                return;
            }
            if (command == AppConstants.okCommand) {
                // OK acts only on the list prompt. It sets ListScreen.action to 3 and calls
                // performAction on nextScreen, which has to be a ListScreen or the cast throws
                // ClassCastException.
                if (this.title != null && this.title.length() > 0 && this.title.equals(AppConstants.listPromptText)) {
                    ListScreen.action = 3;
                    ((ListScreen)this.nextScreen).performAction();
                }
            }
            else if (command == AppConstants.altCommand) {
                setUnFlag(false);
                // Passes this screen to replacePrevious before opening a BrowserCanvas at
                // AppConstants.browserAddress and asking it to repaint.
                MIDApp.instance.replacePrevious(this);
                final Canvas canvas = new BrowserCanvas(AppConstants.browserAddress, null, null);
                MIDApp.instance.showScreen(canvas);
                canvas.repaint();
            }
        }
    }
    
    /**
     * Shows the text followed by the separator and suffix from AppConstants. returnCommand goes back to
     * the current screen, and there is no next target.
     */
    public static final void showMessage(final String text) {
        final LinkScreen linkScreen = new LinkScreen(new StringBuffer().append(text).append(AppConstants.messageSeparator).append(AppConstants.messageSuffix).toString(), MIDApp.instance.currentScreen, AppConstants.returnCommand, null, null);
        MIDApp.instance.showScreen(linkScreen);
    }
    
    /**
     * Asks the platform to place a call through a tel: URI with the number appended unchanged. Any
     * exception is written to the log between Log.begin and Log.end and is not rethrown.
     */
    private void dial(final String number) {
        try {
            ((MIDlet)MIDApp.instance).platformRequest(new StringBuffer().append("tel:").append(number).toString());
        }
        catch (Exception ex) {
            Log.begin();
            Log.write(new StringBuffer().append("调用platformRequest()方法接通电话失败，错误信息:").append(ex).toString(), (byte)2);
            Log.end();
        }
    }
}
