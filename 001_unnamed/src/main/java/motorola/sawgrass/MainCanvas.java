/*
 * Hosts the active Screen on a full-screen canvas, slides between screens' backgrounds and shows
 * at most one modal dialog. A Timer schedules RepaintTask, and stepSlide either moves the slide
 * offset or ticks queued Widget animations, waking through slideLock a thread blocked in
 * slideBackground, slideOut or slideIn. beginTransition sets the state and starts a
 * ScreenChangeThread; package-level static helpers taking the canvas expose those private steps.
 * Dialogs are built by the show methods, sized by layoutDialog and cleared in onCallback(204); ids
 * 800 to 899 go to setSoftKeys, others to the screen's onDialogEvent. The counters paintSuspend
 * and pauseCount gate painting, input and ticks.
 */
package motorola.sawgrass;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Transform;

import unnamed.AppMidlet;
import unnamed.WidgetCallback;
import unnamed.ClipRect;
import unnamed.GameNode;
import unnamed.ImageItem;
import unnamed.ItemGroup;
import unnamed.KeyCanvas;
import unnamed.MemoryLog;
import unnamed.MenuList;
import unnamed.Marquee;
import unnamed.ProgressBar;
import unnamed.Screen;
import unnamed.ScrollBar;
import unnamed.SlidePanel;
import unnamed.StyledItem;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.UiComponent;
import unnamed.Widget;

/**
 * Implements WidgetCallback so dialog widgets can report back through onCallback, which acts on
 * three ids: 201 advances the progress bar, 202 marks the dialog as opened and 204 tears it down.
 */
public final class MainCanvas extends KeyCanvas implements WidgetCallback
{

    // screen transition states
    private static final int SCREEN_IDLE     = 0;
    private static final int SCREEN_STARTING = 1;
    private static final int SCREEN_EXITING  = 2;
    private static final int SCREEN_SLIDING  = 3;
    private static final int SCREEN_ENTERING = 4;


    private SGMidlet midlet;


    /**
     * Transition phase, one of the SCREEN_ constants. beginTransition sets STARTING, slideOut
     * EXITING, slideBackground SLIDING, slideIn ENTERING and then IDLE. Any value other than IDLE
     * blocks keys unless paused is set, and only SLIDING makes stepSlide move the background
     * instead of ticking widgets.
     */
    private int state;

    /**
     * Last key as translated by mapKey2; gameAction is -1 when the key has no game action.
     */
    private int keyCode;
    private int gameAction;

    /**
     * Set only by showConfirm while its text field is up. isInputBlocked checks it before the
     * state and counters, so keys reach the text field even while animations run.
     */
    private boolean paused;

    /**
     * Id of the open dialog, 0 when none; isDialogOpen and isOverlayId read only this value.
     */
    private int dialogId = 0;
    /**
     * Records which soft key closed the dialog: true for the left soft key or FIRE, false for the
     * right soft key or clear. It is passed as the boolean argument of every dialog event.
     */
    private boolean focusRight;
    /**
     * Started anew by each beginTransition; stopTimer interrupts it, which ends any Object.wait it
     * is blocked in.
     */
    private ScreenChangeThread animThread;


    /**
     * Title image; createFooter and getTitleHeight read its y position, so initMenu must run
     * before them.
     */
    private ImageItem titleBar;
    /**
     * Soft bar group: the title bar plus the dialog buttons, which attachButtons and updateDialog
     * insert with mode 1.
     */
    private ItemGroup menu;


    /**
     * Panel wrapping menu; showSoftBar and hideSoftBar set its toggle state and requeue it as an
     * animation.
     */
    private SlidePanel cursor;


    /**
     * Dialog parts, created per dialog by initDialog and the show methods and set to null in
     * onCallback(204). backdrop is the parent of every dialog text item, and scene collects them
     * for dialogWidget, which refreshScene makes their owner.
     */
    private StyledItem leftButton;
    private StyledItem rightButton;
    private TextItem textBox;

    private TextItem subText;

    private TextItem hintText;
    private ScrollBar backdrop;
    private ItemGroup scene;
    private ProgressBar listBox;
    private TextField extraItem;
    /**
     * Set by onCallback(202) once the dialog has opened; together with dialogId it routes keys to
     * the dialog instead of the screen.
     */
    private boolean dialogActive;

    /**
     * Holds the caller's clip while paint narrows it to the dialog band, so the clip can be
     * restored afterwards.
     */
    private ClipRect softBar;


    /**
     * Vertical band the dialog is painted into, set by layoutDialog from the backdrop's y and its
     * final height.
     */
    private int dialogY;
    private int dialogHeight;

    private Marquee dialogWidget;




    private Timer timer;
    private RepaintTask frameTask;

    /**
     * Widgets being animated, in insertion order and without duplicates. stepSlide, the update
     * counters, stopTimer and slideIn synchronize on this vector.
     */
    private final Vector pending = new Vector(10);

    /**
     * Monitor for handoffs between the tick and a transition thread: slideBackground, slideOut and
     * slideIn wait on it, and stepSlide calls notifyAll when a slide reaches its target or the
     * queued animations have settled.
     */
    private final Object slideLock = new Object();

    /**
     * Nesting count from pauseUpdates and resumeUpdates; widgets are ticked only while it is 0,
     * and any nonzero value blocks input.
     */
    private int pauseCount;

    private int tickCount;

    /**
     * Number of queued widgets that reported isReady when queued; while it is above 0, keys are
     * ignored.
     */
    private int activeCount;

    /**
     * Widgets removed as finished since the queue was last empty; when the queue empties with this
     * above 0, stepSlide resets it and notifies slideLock once.
     */
    private int finishedCount;



    /**
     * Components drawn after the background at the slide offset, so they move with the old
     * background; slideIn clears them.
     */
    private final Vector overlays = new Vector();


    /**
     * Background of the current screen; when null, paint fills the canvas black instead.
     */
    private Image backgroundImage;


    /**
     * Guards paintSuspend and the whole of paint, so a suspend or resume waits for a frame in
     * progress to finish.
     */
    private final Object paintLock = new Object();

    private int paintSuspend;

    /**
     * When true, paint stops after the background and overlays and draws neither the screen nor
     * the dialog. slideOut sets it at its end; setBackground and slideIn clear it.
     */
    private boolean slideDone;

    private Screen currentScreen;
    /**
     * Screen being switched to; slideBackground makes it current and clears this field.
     */
    private Screen nextScreen;



    /**
     * During a slide nextBackground is drawn at (bkgX - targetX, bkgY - targetY), beside the old
     * image. bkgX and bkgY move by speedX and speedY each tick until they reach the target, a full
     * canvas width or height in the slide direction.
     */
    private Image nextBackground;
    private int slideDirection;
    private int bkgX;
    private int bkgY;
    private int targetX;
    private int targetY;
    private int speedX;
    private int speedY;


    /**
     * 3D objects created by init3d and dropped by release3d; has3d makes paint run the Graphics3D
     * pass.
     */
    private boolean has3d;
    private Graphics3D graphics3d;
    private Camera camera;
    private Light light;
    private Material material;
    private Background background3d;
    private Transform cameraTransform;


    public MainCanvas(SGMidlet midlet)
    {
        this.midlet = midlet;

        // Starts idle with painting not suspended and slideDone true, so paint draws only the
        // background or a black fill until setBackground or slideIn clears slideDone.
        has3d = false;
        menu = null;
        nextScreen = null;
        currentScreen = null;
        nextBackground = null;
        backgroundImage = null;
        slideDirection = 0;
        slideDone = true;
        pauseCount = 0;
        paintSuspend = 0;
        animThread = null;
        state = SCREEN_IDLE;

    }



    public final void enter()
    {
        setFullScreenMode(true);
        detectSoftKeys();
        startTimer();
    }

    public final void exit()
    {
        // Stopping the timer first means no new tick is scheduled against the references cleared
        // below.
        stopTimer();


        midlet = null;
        currentScreen = null;
        nextScreen = null;
        backgroundImage = null;
        nextBackground = null;

    }


    public final void startTimer() {
        timer = new Timer();
        frameTask = new RepaintTask(this);
        // The period is 1000 / scale milliseconds, so scale acts as ticks per second: a scale of
        // 20 gives a tick every 50 ms. scale must be above 0 for the division.
        timer.schedule(frameTask, 0L, 1000L / midlet.scale);
    }

    public final void stopTimer() {
        // Holding the pending lock keeps cancellation from interleaving with a widget scan in
        // stepSlide, which takes the same lock. Each reference is cleared, so a later startTimer
        // builds fresh ones.
        synchronized (pending) {
            if (animThread != null) {
                animThread.interrupt();
                animThread = null;
            }

            if (frameTask != null) {
                frameTask.cancel();
                frameTask = null;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }


    public final void setBackground(Image image)
    {
        // Clearing slideDone lets paint draw the current screen again on top of the new image.
        backgroundImage = image;
        slideDone = false;
    }

    public final void showNotify()
    {
    }

    public final void resumePaint()
    {
        // Undoes one suspendPaint; calls must pair, because paint and input run only while the
        // count is exactly 0.
        synchronized (paintLock)
        {
            paintSuspend--;
        }
    }


    public final void suspendPaint()
    {
        synchronized (paintLock)
        {
            paintSuspend++;
        }
    }


    /**
     * Used by isInputBlocked so keys are ignored while painting is suspended.
     */
    private boolean isPaintIdle()
    {
        synchronized (paintLock)
        {
            return (paintSuspend == 0);
        }
    }


    protected final void paint(Graphics g)
    {
        synchronized (paintLock)
        {
            // A nonzero suspend count leaves the previous frame on screen; nothing is drawn.
            if (paintSuspend != 0)
            {
                return;
            }

            if (backgroundImage != null)
            {
                // During a slide both images are drawn. For direction 1 on a 240-wide canvas
                // targetX is -240: at bkgX -60 the old image sits at -60 and the new one at 180,
                // and when bkgX reaches -240 the new image is at 0.
                if ((state == SCREEN_SLIDING) && (nextBackground != null))
                {
                    g.drawImage(backgroundImage, bkgX, bkgY,
                                    Graphics.LEFT | Graphics.TOP);

                    g.drawImage(nextBackground, bkgX - targetX, bkgY - targetY,
                                    Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawImage(backgroundImage, 0, 0,
                                    Graphics.LEFT | Graphics.TOP);
                }
            }
            else
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // Overlays use the slide offset rather than 0, so they leave together with the old
            // background.
            int overlaySize = overlays.size();
            if (overlaySize > 0)
            {
                UiComponent overlay;
                for (int i = 0; i < overlaySize; i++)
                {
                    overlay = (UiComponent) overlays.elementAt(i);
                    overlay.paintAt(g, bkgX, bkgY);
                }
            }

            // Once slideOut has set slideDone, nothing more is drawn until slideIn brings the next
            // screen in.
            if (slideDone)
            {
                return;
            }



            // The fields are copied into locals so the null checks and the calls below use the
            // same references even if exit clears the fields meanwhile.
            Screen curScreen = currentScreen;
            AppMidlet lMidlet = this.midlet;

            if ((curScreen == null) || (lMidlet == null) || (lMidlet.isPaused()))
            {
                return;
            }

            curScreen.paint(g);
            // The 3D pass draws over the 2D screen: init3d disables color clearing in the
            // background, so clear only resets depth. cameraTransform is reset to identity each
            // frame before it is handed to the screen, and paintOverlay then draws 2D content over
            // the 3D result.
            if(has3d){
                graphics3d.bindTarget(g,true,Graphics3D.TRUE_COLOR|Graphics3D.DITHER);
                graphics3d.clear(background3d);
                cameraTransform.setIdentity();
                curScreen.render3D(graphics3d,cameraTransform);
                graphics3d.releaseTarget();
                curScreen.paintOverlay(g);
            }




            // The dialog is drawn last, clipped to its band across the full shared width; softBar
            // saves the clip before and restores it after.
            if (isDialogOpen())
            {
                softBar.setFromClip(g);

                g.setClip(0, dialogY, GameNode.getSharedBounds().getWidth(), dialogHeight);
                dialogWidget.paint(g);

                softBar.applyClip(g);
            }


        }
    }

    protected final void keyPressed(int key)
    {
        Screen screen = currentScreen;
        // Keys are dropped while there is no screen, painting is suspended, a transition is
        // running, updates are paused or an animation is active.
        if (isInputBlocked())
        {
            return;
        }

        mapKey2(key);

        // With no dialog the screen gets the key; any throwable is reported through the midlet
        // with the screen's simple class name, and the key goes no further.
        if (!dialogActive && dialogId == 0)
        {
            try
            {
                screen.onKeyPressed(keyCode, gameAction);
            }
            catch (Throwable e)
            {
                if (currentScreen == null)
                {
                    midlet.showError("keyPressed", e);
                }
                else
                {
                    String className
                                    = AppMidlet.simpleName(
                                                    currentScreen.getClass().getName());
                    midlet.showError(
                                    new StringBuffer().append("keyPressed\n").append(className).toString(), e);
                }
            }

            return;
        }

        // A dialog text field sees the key first; the left button is shown only while updateText
        // returns true, and a consumed key ends handling here.
        if (extraItem != null)
        {
            boolean consumed = extraItem.onKey(keyCode, gameAction);
            leftButton.setVisible(extraItem.updateText());

            if (consumed)
            {
                return;
            }
        }

        boolean hasItem = false;

        // The left soft key or FIRE selects the left button and sets focusRight to true; the right
        // soft key or clear selects the right button and sets it to false. A key matching neither,
        // or a button that is absent or hidden, sends no event.
        if ((keyCode != getLeftSoftKey()) && (gameAction != Canvas.FIRE))
        {
            if (((keyCode == getRightSoftKey()) || (keyCode == getClearKey()))
                            && (rightButton != null) && rightButton.isVisible())
            {
                focusRight = false;
                rightButton.setSelected(true);
                hasItem = true;
            }
        }
        else if ((leftButton != null) && leftButton.isVisible())
        {
            focusRight = true;
            leftButton.setSelected(true);
            hasItem = true;
        }

        // Event 203 goes to setSoftKeys for ids 800 to 899, which dismisses the dialog, and to the
        // screen for any other id.
        if (hasItem)
        {
            if (isOverlayId())
            {
                setSoftKeys(dialogId, 203, focusRight);
            }
            else
            {
                screen.onDialogEvent(dialogId, 203, focusRight);
            }
        }
    }

    protected final void keyReleased(int key)
    {
        if (isInputBlocked())
        {
            return;
        }

        mapKey2(key);

        // Only dialogs react to releases, by updating the text field's anchor; the screen never
        // receives a release.
        if (dialogActive || (dialogId != 0))
        {
            if (extraItem != null)
            {
                extraItem.updateAnchor();
            }
        }
    }

    protected final void keyRepeated(int key)
    {
        Screen screen = currentScreen;

        if (isInputBlocked())
        {
            return;
        }

        // Repeats are ignored while a dialog is open and otherwise passed to the screen with the
        // same error reporting as keyPressed.
        if (isDialogOpen())
        {
            return;
        }

        mapKey2(key);

        try
        {
            screen.onKeyRepeated(keyCode, gameAction);
        }
        catch (Throwable e)
        {
            if (currentScreen == null)
            {
                midlet.showError("keyReleased", e);
            }
            else
            {
                String className
                                = AppMidlet.simpleName(currentScreen.getClass().getName());
                midlet.showError(
                                new StringBuffer()
                                                .append("keyReleased\n")
                                                .append(className).toString(), e);
            }
        }
    }




    /**
     * Checks run in order, so a missing screen or suspended painting blocks even a confirm dialog,
     * while paused lets keys through regardless of state, pauseCount or activeCount.
     */
    private boolean isInputBlocked()
    {
        if (currentScreen == null)
        {
            return true;
        }

        if (!isPaintIdle())
        {
            return true;
        }

        if (paused)
        {
            return false;
        }

        if ((state != SCREEN_IDLE))
        {
            return true;
        }

        if (pauseCount != 0)
        {
            return true;
        }

        if (activeCount > 0)
        {
            return true;
        }

        return false;
    }





    /**
     * Fills keyCode and gameAction for the key handlers from the raw key.
     */
    private void mapKey2(int key)
    {
        keyCode = key;
        gameAction = -1;
        // key codes in this range are reported as up or down moves
        if ((1610547200 <= key) & (key <= 1610547329))
        {
            // Below 1610547264 the action is 1, Canvas.UP, otherwise 6, Canvas.DOWN; keyCode
            // becomes 9999 so handlers see a single code for the whole range.
            if (key < 1610547264)
            {
                gameAction = 1;
            }
            else
            {
                gameAction = 6;
            }

            keyCode = 9999;
            return;
        }


        // 16400 keeps its raw code with no game action; any other key goes through mapKey, and a
        // getGameAction that throws leaves gameAction at -1.
        switch (key)
        {
            case 16400:
                gameAction = -1;
                break;
            default:
                keyCode = mapKey(key);
                gameAction = -1;
                try
                {
                    gameAction = getGameAction(key);
                }
                catch (Throwable e)
                {
                }

                break;
        }
    }


    /**
     * Handles dialog events for ids 800 to 899 in place of a screen. Mode 203, sent when a soft
     * key is chosen, dismisses the dialog; mode 204, sent once the dialog is cleared, acts on the
     * id: 801 calls resumePending, 802 goBack, 803 destroyApp, and 804 opens the upgrade URL and
     * quits when focusRight is true, else resumes. Modes 202 and 205 do nothing.
     */
    private void setSoftKeys(int apiId, int mode, boolean focusRight)
    {
        switch (mode)
        {
            case 202:

                break;

            case 203:

                dismissDialog();

                break;

            case 204:
                switch (apiId)
                {
                    case 801:
                        midlet.resumePending();
                        break;

                    case 802:
                        midlet.goBack();
                        break;

                    case 803:
                        midlet.destroyApp(true);
                        break;
                    case 804:

                        if (focusRight)
                        {

                            midlet.openUrl(midlet.getInputHandler().getUpgradeUrl());

                            midlet.destroyApp(true);
                        }
                        else
                        {

                            midlet.resumePending();
                        }
                        break;

                }
                break;

            default:
                break;
        }
    }

    protected final void pointerPressed(int x, int y)
    {
    }






    public final void beginTransition(Screen newScreen, int animationType)
    {
        // Any state other than IDLE blocks keys at once; paused is cleared so a leftover confirm
        // dialog cannot let keys through during the transition.
        state = SCREEN_STARTING;
        paused = false;

        nextScreen = newScreen;
        slideDirection = animationType;

        animThread = new ScreenChangeThread(this);
        animThread.start();
    }

    public final Screen getCurrentScreen()
    {
        return currentScreen;
    }

    public final TextField getExtraItem()
    {
        return extraItem;
    }

    public final StyledItem getLeftButton()
    {
        return leftButton;
    }



    /**
     * Fetches the next screen's image, sets speed and target for the direction, switches to
     * SLIDING and waits on slideLock until stepSlide reports the target reached; then the next
     * screen and image become current. Returns false if getIcon or the wait throws anything other
     * than InterruptedException; an interrupt still completes the swap.
     */
    private boolean slideBackground()
    {
        try
        {
            nextBackground = nextScreen.getIcon();
        }
        catch (Throwable t)
        {
            midlet.showError(
                            new StringBuffer()
                                            .append("newBkg for ")
                                            .append(AppMidlet.classNameOf(currentScreen)).toString(), t);
            return false;
        }

        // numSteps is the number of ticks the slide should take. With a shared width of 240 and
        // numSteps 12, direction 1 moves 20 pixels left per tick toward -getWidth(); 2 moves
        // right, 3 down and 4 up. Only one axis is set, since stepSlide uses Y only when targetX
        // is 0 and slideOut zeroes both beforehand.
        int numSteps = midlet.percentOf(40);
        int lHeight = 0, lWidth = 0;
        switch (slideDirection)
        {
            case 1:

                lWidth = GameNode.getSharedBounds().getWidth();
                speedX = -(lWidth / numSteps);
                targetX = -getWidth();
                break;

            case 2:

                lWidth = GameNode.getSharedBounds().getWidth();
                speedX = lWidth / numSteps;
                targetX = getWidth();
                break;

            case 3:
                lHeight = GameNode.getSharedBounds().getHeight();
                speedY = lHeight / numSteps;
                targetY = getHeight();
                break;

            case 4:
                lHeight = GameNode.getSharedBounds().getHeight();
                speedY = -(lHeight / numSteps);
                targetY = -getHeight();
                break;

            // Any other direction throws an Error, which is not caught here.
            default:
                throw new Error("setBkgScrollDir? " + slideDirection);
        }

        // The state changes only after the speeds and targets are set, since stepSlide reads them
        // only in SLIDING.
        state = SCREEN_SLIDING;


        try
        {
            synchronized (slideLock)
            {
                slideLock.wait();
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (Throwable t)
        {
            midlet.showError(
                            new StringBuffer()
                                            .append("slideBackground wait for ")
                                            .append(AppMidlet.classNameOf(currentScreen)).toString(), t);
            return false;
        }

        // From here paint shows the new background at the origin. The old screen's overlays stay at
        // offset bkgX, bkgY until slideIn drops them and resets the offset.
        currentScreen = nextScreen;
        backgroundImage = nextBackground;
        nextScreen = null;
        nextBackground = null;

        slideDirection = 0;
        return true;
    }




    /**
     * Moves entry to the end of the queue while keeping activeCount equal to the queued entries
     * that were ready when inserted: the old copy's count is taken back before removal and added
     * again if the entry is ready now.
     */
    private void insertEntry(Widget entry)
    {
        if (pending.contains(entry))
        {
            if (entry.isReady())
            {
                --activeCount;
            }

            pending.removeElement(entry);
        }

        pending.addElement(entry);

        if (entry.isReady())
        {
            ++activeCount;
        }
    }



    /**
     * Readiness is counted before the reset here, whereas replaceEntry toggles and resets first
     * and counts readiness afterwards.
     */
    public final void addEntry(Widget entry, boolean allowUpdate)
    {


        insertEntry(entry);
        if (allowUpdate)
        {
            entry.reset();
        }
    }


    public final void replaceEntry(Widget entry, boolean allowUpdate)
    {
        entry.toggle();

        if (allowUpdate)
        {
            entry.reset();
        }

        insertEntry(entry);
    }



    public final void addOverlay(UiComponent entry)
    {
        overlays.addElement(entry);
    }


    /**
     * The show methods and slide helpers call this first and pauseUpdates in a finally block, so
     * their body runs with the count one lower and the original value is restored even when the
     * body throws.
     */
    public final void resumeUpdates()
    {
        synchronized (pending)
        {
            --pauseCount;
        }
    }


    public final void pauseUpdates()
    {
        synchronized (pending)
        {
            ++pauseCount;
        }
    }


    /**
     * Opens a dialog with a progress bar under the text, a minimum height of half the screen and a
     * right soft button. The body runs between matched resume and suspend calls on both counters.
     */
    public final void showDialog(
                    int setId,
                    Object textItemNumber,
                    short leftButton, short rightButton)
    {
        resumeUpdates();
        try
        {
            resumePaint();
            try
            {
                this.dialogId = setId;

                initDialog(textItemNumber, 50, 1);

                // The bar is parented to backdrop and added to scene, so layoutDialog counts its
                // height and stepSlide ticks it, calling onCallback(201) whenever its tick returns
                // true.
                listBox = new ProgressBar();
                listBox.setParent(backdrop);
                scene.append2(listBox);
                listBox.setSpeed(midlet.percentOf(20));

                dialogWidget.setCallback(this, 202);

                layoutDialog();

                refreshScene();

                // The Marquee must start untoggled; dismissDialog later toggles it again through
                // replaceEntry.
                if (dialogWidget.isToggled())
                {
                    dialogWidget.toggle();
                }

                // Queued with a reset so stepSlide animates it; the id 202 given above is what
                // onCallback treats as the dialog having opened.
                addEntry(dialogWidget, true);
                attachButtons((short) 0, rightButton);
            }
            finally
            {
                suspendPaint();
            }
        }
        finally
        {
            pauseUpdates();
        }
    }


    /**
     * Opens a text input dialog with a minimum height of 5 percent of the screen and the text
     * placed at x center 5 rather than 50.
     */
    public final void showConfirm(
                    int setId, int intNumber,
                    Object textItemNumber,
                    short leftButton, short rightButton)
    {
        resumeUpdates();
        try
        {
            resumePaint();
            try
            {
                this.dialogId = setId;

                initDialog(textItemNumber, 5, 4);

                // paused must be set after initDialog, which clears it; it lets keys reach the
                // text field despite running animations.
                paused = true;

                extraItem = new TextField();
                extraItem.setStyleLevel(21);

                extraItem.setStyleFlags(1);
                extraItem.setXCenter(50);
                extraItem.setParent(backdrop);
                extraItem.setInputMode(intNumber);
                scene.append2(extraItem);

                layoutDialog();

                refreshScene();

                if (dialogWidget.isToggled())
                {
                    dialogWidget.toggle();
                }

                addEntry(dialogWidget, true);
                // Both buttons are attached, but the left one starts hidden until keyPressed shows
                // it when updateText returns true.
                attachButtons((short) 16404, (short) 16393);
                this.leftButton.hide();
            }
            finally
            {
                suspendPaint();
            }
        }
        finally
        {
            pauseUpdates();
        }
    }


    /**
     * Opens dialog id 803, for which setSoftKeys calls destroyApp once the dialog closes; the text
     * and the hint number come from the arguments.
     */
    public final void showPrompt(
                    Object textItemNumber, short rightButton, int intNumber)
    {
        showDialogFull(
                        803, textItemNumber, (short) 0, (short) 0,
                        (short) 16387, intNumber);
    }

    /**
     * Opens dialog id 802 with left button 16404; once it closes setSoftKeys calls goBack.
     */
    public final void showMessage(
                    Object textItemNumber, short leftButton, int intNumber)
    {
        showDialogFull(
                        802, textItemNumber, (short) 0, (short) 16404,
                        (short) 0, 0);


    }

    /**
     * Wraps the text id in a Short so initDialog treats it as a resource id rather than literal
     * text.
     */
    public final void showDialogShort(
                    int setId,
                    short textItemNumber,
                    short subTextItemNumber,
                    short leftButton,
                    short rightButton,
                    int hintNumber)
    {
        showDialogFull(
                        setId, new Short(textItemNumber), subTextItemNumber, leftButton, rightButton, hintNumber);
    }

    public final void showDialogFull(
                    int setId,
                    Object textItemNumber,
                    short subTextItemNumber,
                    short leftButton,
                    short rightButton,
                    int hintNumber)
    {
        resumeUpdates();
        try
        {
            resumePaint();
            try
            {
                this.dialogId = setId;

                initDialog(textItemNumber, 50, 1);

                // A subtext id of 0 or less removes any subtext left from an earlier dialog.
                if (subTextItemNumber > 0)
                {
                    subText = createTextBox();
                    subText.setTextId(subTextItemNumber);
                }
                else
                {
                    scene.remove(subText);
                    subText = null;
                }

                setHintNumber(hintNumber);

                layoutDialog();

                refreshScene();

                if (dialogWidget.isToggled())
                {
                    dialogWidget.toggle();
                }

                addEntry(dialogWidget, true);
                attachButtons(leftButton, rightButton);
            }
            finally
            {
                suspendPaint();
            }
        }
        finally
        {
            pauseUpdates();
        }
    }

    /**
     * Builds a fresh scene, backdrop and Marquee, replacing those of any earlier dialog.
     * numVerticalDivisions becomes dialogRatio, the minimum dialog height as a percent of the
     * shared height; the backdrop starts at half that height until layoutDialog resizes it. The
     * text must be a Short id or a String; anything else, null included, throws.
     */
    private void initDialog(Object textItemNumber,
                    int numVerticalDivisions, int numSegments)
    {
        this.dialogRatio = numVerticalDivisions;

        paused = false;

        softBar = new ClipRect();

        scene = new ItemGroup();
        backdrop = new ScrollBar();
        backdrop.setXCenter(50);
        backdrop.setY(
                        midlet.getResources().getInt((short) 24577));
        backdrop.setStyleFlags(33);


        backdrop.setSize(GameNode.getSharedBounds().getWidth(),
                        GameNode.getSharedBounds().getHeight()
                                        / 2, false);

        scene.append2(backdrop);

        dialogWidget = new Marquee();
        dialogWidget.setVertical(true);
        dialogWidget.setClipped(true);
        dialogWidget.setStep(midlet.getResources().getInt((short) 24587));
        dialogWidget.setFrameDelay(midlet.percentOf(5));
        dialogWidget.setCallback(this, 202);
        dialogWidget.requestReturn();
        dialogActive = false;

        textBox = createTextBox();

        if (numSegments != 1)
        {
            textBox.setStyleFlags(20);
            textBox.setXCenter(5);
        }

        if (textItemNumber instanceof Short)
        {
            textBox.setTextId(((Short) textItemNumber).shortValue());
        }
        else if (textItemNumber instanceof String)
        {
            textBox.setText((String) textItemNumber);
        }
        else
        {
            throw new Error(
                            "createDialogThings: invalid firstText type [ "
                                            + AppMidlet.classNameOf(textItemNumber));
        }
    }

    /**
     * A nonzero hint adds a line reading "#" plus the number, so 42 shows "#42", 2 pixels above
     * the resource-defined y; 0 removes the previous hint line.
     */
    private void setHintNumber(int hintNumber)
    {

        if (hintNumber != 0)
        {

            hintText = new TextItem();
            hintText.setStyleFlags(33);
            hintText.setXCenter(50);
            hintText.setY(
                            midlet.getResources().getInt((short) 24577) - 2);
            hintText.setStyleLevel(12);
            hintText.setText(new StringBuffer().append("#").append(String.valueOf(hintNumber)).toString());
            scene.append2(hintText);
        }
        else
        {
            scene.remove(hintText);
            hintText = null;
        }
    }

    /**
     * Removes the mode-1 items from the bar, then creates and inserts a button for each nonzero
     * id; menu must exist, so initMenu has to run first.
     */
    private void attachButtons(short leftButton, short rightButton)
    {
        menu.removeByMode(1);

        if (leftButton != 0)
        {
            this.leftButton = createLeftButton(leftButton);
            menu.insert(this.leftButton, 1);
        }

        if (rightButton != 0)
        {
            this.rightButton = createRightButton(rightButton);
            menu.insert(this.rightButton, 1);
        }
    }


    /**
     * Changes an open dialog in place and sends event 202 again; it does nothing when no dialog is
     * open. The progress bar is always removed.
     */
    public final void updateDialog(
                    int setId,
                    Object textItemNumber,
                    short subTextItemNumber,
                    short leftButton,
                    short rightButton,
                    int hintNumberItem)
    {
        if (!isDialogOpen())
        {
            return;
        }

        resumePaint();
        try
        {

            this.dialogId = setId;



            // With no text but a subtext id, the subtext moves up to the main line: (null, 7)
            // shows id 7 as the text and no subtext.
            if (textItemNumber == null && subTextItemNumber != 0)
            {
                textItemNumber = new Short(subTextItemNumber);
                subTextItemNumber = 0;
            }

            if (textItemNumber instanceof Short)
            {
                textBox.setTextId(((Short) textItemNumber).shortValue());
            }
            else if (textItemNumber instanceof String)
            {
                textBox.setText((String) textItemNumber);
            }
            else
            {
                throw new Error(
                                "updateDialog: invalid firstText type [ "
                                                + AppMidlet.classNameOf(textItemNumber));
            }


            if (subTextItemNumber > 0)
            {
                if (subText == null)
                {
                    subText = createTextBox();
                }

                subText.setTextId(subTextItemNumber);
            }
            else
            {
                scene.remove(subText);
                subText = null;
            }

            // Each button is created if missing, relabeled if present, or removed when its id is
            // 0.
            if (leftButton != 0)
            {
                if (this.leftButton == null)
                {
                    this.leftButton = createLeftButton(leftButton);
                    menu.insert(this.leftButton, 1);
                }
                else
                {
                    this.leftButton.setTextId(leftButton);
                }
            }
            else
            {
                menu.remove(this.leftButton);
                this.leftButton = null;
            }

            if (rightButton != 0)
            {
                if (this.rightButton == null)
                {
                    this.rightButton = createRightButton(rightButton);
                    menu.insert(this.rightButton, 1);
                }
                else
                {
                    this.rightButton.setTextId(rightButton);
                }
            }
            else
            {
                menu.remove(this.rightButton);
                this.rightButton = null;
            }

            scene.remove(listBox);
            listBox = null;

            setHintNumber(hintNumberItem);

            if (isOverlayId())
            {
                setSoftKeys(this.dialogId, 202, true);
            }
            else
            {
                currentScreen.onDialogEvent(this.dialogId, 202, true);
            }

            layoutDialog();
        }
        finally
        {
            suspendPaint();
        }

        refreshDisplay();

    }


    /**
     * Needs scene and backdrop from initDialog, since the item is parented and appended at once;
     * layoutDialog sets its y.
     */
    private TextItem createTextBox()
    {
        final TextItem textItem = new TextItem();
        textItem.setStyleFlags(17);

        textItem.setXCenter(50);
        textItem.setTextColor(midlet.getResources().getInt((short) 24588));
        textItem.setStyleLevel(23);

        textItem.setParent(backdrop);
        scene.append2(textItem);
        return textItem;
    }


    /**
     * Switches the callback id to 204, which onCallback handles by clearing the dialog, and
     * requeues the Marquee toggled and reset through replaceEntry. Nothing happens when no dialog
     * is open.
     */
    public final void dismissDialog()
    {
        if (dialogId == 0)
        {
            return;
        }

        resumePaint();
        try
        {
            paused = false;

            refreshScene();
            dialogWidget.setCallback(this, 204);

            replaceEntry(dialogWidget, true);
        }
        finally
        {

            suspendPaint();
        }

    }

    private void refreshScene()
    {

        // Uses dialogHeight, so the show methods call this after layoutDialog has computed the
        // height.
        dialogWidget.setRange(dialogHeight + midlet.getResources().getInt((short) 24587), 0);

        dialogWidget.setOwner(scene);

    }


    /**
     * Minimum dialog height as a percent of the shared height, set by initDialog: 50 for plain
     * dialogs and 5 for showConfirm.
     */
    private int dialogRatio;


    // stacks the dialog items vertically and sizes the backdrop around them
    public final void layoutDialog()
    {
        if (!isDialogOpen())
        {
            return;
        }

        // The first pass sums the heights of the parts present, with half a glyph height between
        // neighbours.
        int prevHeight = textBox.getHeight();

        if (subText != null)
        {
            prevHeight += (textBox.getStyle().getGlyphHeight() / 2);

            prevHeight += subText.getHeight();
        }

        if (listBox != null)
        {
            prevHeight += (textBox.getStyle().getGlyphHeight() / 2);

            prevHeight += listBox.getBarHeight();
        }

        if (extraItem != null)
        {
            prevHeight += (textBox.getStyle().getGlyphHeight() / 2);

            prevHeight += extraItem.getHeight();
        }

        int blankSpacerPixels = 2 * (textBox.getStyle().getGlyphHeight() / 2);

        // On a 320-high screen with ratio 50, glyph height 16, text 40 and subtext 20: content is
        // 40 + 8 + 20 = 68, the 160 minimum wins, the spacer makes it 176, offsetY is (176 - 68) /
        // 2 = 54, the text goes at 54 and the subtext at 54 + 40 + 8 = 102.
        int modHeight = GameNode.getSharedBounds().getHeight()
                        * dialogRatio / 100;

        if (prevHeight > modHeight)
        {
            modHeight = prevHeight;
        }

        modHeight += blankSpacerPixels;

        backdrop.setSize(GameNode.getSharedBounds().getWidth(), modHeight, false);
        int offsetY = (modHeight - prevHeight) / 2;

        // dialogY and dialogHeight define the clip band paint uses for the dialog.
        dialogY = backdrop.getY();
        dialogHeight = modHeight;

        textBox.setY(offsetY);
        prevHeight = offsetY + textBox.getHeight();

        if (subText != null)
        {
            prevHeight += (textBox.getStyle().getGlyphHeight() / 2);
            subText.setY(prevHeight);
            prevHeight += subText.getHeight();
        }

        // The progress bar and the text field each go half a glyph below the text lines placed
        // before them.
        if (listBox != null)
        {
            prevHeight += (textBox.getStyle().getGlyphHeight() / 2);
            listBox.setY(prevHeight);
        }

        if (extraItem != null)
        {
            extraItem.setY(prevHeight + (textBox.getStyle().getGlyphHeight() / 2));
        }
        scene.onChanged();




    }

    public final boolean isDialogOpen()
    {
        if (dialogId != 0)
        {
            return true;
        }

        return false;
    }




    // ids 800..899 belong to dialogs handled by the canvas itself
    private boolean isOverlayId()
    {
        if (!isDialogOpen())
        {
            return false;
        }

        return (dialogId >= 800 && dialogId <= 899);
    }



    /**
     * Only dialogs opened by showDialog create listBox, so these two methods need such a dialog to
     * be open.
     */
    public final void setListIndex(int hilite)
    {
        listBox.setTotal(hilite);
    }

    public final void clearList()
    {
        listBox.start();
    }

    public final void onCallback(int id)
    {

        // 201 comes from stepSlide each time the progress bar's tick returns true.
        if (id == 201)
        {
            listBox.advance();
            return;
        }
        else if (id == 202)
        {
            // Marks the dialog active so keys go to it, activates the mode-1 bar items and tells
            // the handler with event 202.
            dialogActive = true;
            menu.activate(1);

            if (isOverlayId())
            {
                setSoftKeys(this.dialogId, 202, true);
            }
            else
            {
                currentScreen.onDialogEvent(this.dialogId, 202, true);
            }

            return;
        }
        else if (id == 204)
        {
            // The id and the overlay test are captured before dialogId is cleared, because
            // isOverlayId reads dialogId.
            int tempId = this.dialogId;
            boolean isOverlay = isOverlayId();
            boolean localFront = focusRight;

            // With a text field and the left key or FIRE, event 205 goes out first, while
            // extraItem still exists for the handler to read.
            if (localFront && (extraItem != null))
            {
                if (isOverlay)
                {
                    setSoftKeys(tempId, 205, localFront);
                }
                else
                {
                    currentScreen.onDialogEvent(tempId, 205, localFront);
                }
            }

            // All dialog parts are dropped before event 204 is sent, so a handler may open a new
            // dialog from it.
            dialogActive = false;
            this.dialogId = 0;
            subText = null;
            textBox = null;
            rightButton = null;
            leftButton = null;
            backdrop = null;
            scene = null;

            dialogWidget = null;
            softBar = null;
            listBox = null;
            extraItem = null;

            menu.deactivate();

            if (isOverlay)
            {
                setSoftKeys(tempId, 204, localFront);
            }
            else
            {
                currentScreen.onDialogEvent(tempId, 204, localFront);
            }
        }
    }


    /**
     * Builds a centered title at a resource-defined y; the caller adds it to a group.
     */
    public final TextItem createHeader(short titleId)
    {

        final TextItem textItem = new TextItem();
        textItem.setXCenter(50);
        textItem.setY(
                        midlet.getResources().getInt((short) 24579));
        textItem.setStyleLevel(8);
        textItem.setStyleFlags(17);
        textItem.setTextId(titleId);
        return textItem;
    }







    /**
     * Both button builders share the same y and differ in x center, 0 or 100, and in style flags.
     */
    public final StyledItem createLeftButton(short titleId)
    {
        final StyledItem button = new StyledItem();

        button.setXCenter(0);
        button.setY(
                        midlet.getResources().getInt((short) 24578));
        button.setStyleFlags(36);
        button.setTextId(titleId);
        return button;

    }

    public final StyledItem createRightButton(short titleId)
    {
        final StyledItem button = new StyledItem();

        button.setXCenter(100);
        button.setY(
                        midlet.getResources().getInt((short) 24578));
        button.setStyleFlags(40);
        button.setTextId(titleId);
        return button;

    }


    /**
     * Reads titleBar's y, so initMenu must run first; the footer starts hidden and half the shared
     * width wide.
     */
    public final MenuList createFooter()
    {

        final MenuList footer = new MenuList();
        footer.hide2();
        footer.setFillColor(
                        midlet.getResources().getInt((short) 24585));

        footer.setY(titleBar.getY());
        footer.setStyleFlags(36);

        footer.setWidth2(GameNode.percentOf(50));
        footer.enableScrolling();
        return footer;
    }

    /**
     * Must run before attachButtons, createFooter and the soft bar methods, which use these
     * objects without null checks. The title bar is inserted with mode -1, unlike dialog buttons,
     * which use mode 1.
     */
    public final void initMenu()
    {
        ImageItem titleBar = new ImageItem();
        titleBar.setXCenter(50);
        titleBar.setY(
                        midlet.getResources().getInt((short) 24577));
        titleBar.setStyleFlags(17);
        titleBar.setImageId((short) 4225);
        this.titleBar = titleBar;

        menu = new ItemGroup();
        menu.insert(this.titleBar, -1);


        cursor = new SlidePanel();
        cursor.setContent(menu);
        cursor.setDuration(this.midlet.percentOf(20));
    }


    public final int getTitleHeight()
    {
        return titleBar.getY();
    }

    public final SlidePanel getCursor()
    {
        return cursor;
    }

    public final ItemGroup getBarItems()
    {
        return menu;
    }

    /**
     * Puts the panel into its untoggled state and requeues it with a reset so stepSlide animates
     * it; hideSoftBar does the same with the toggled state.
     */
    public final void showSoftBar()
    {
        if (cursor.isToggled())
        {
            cursor.toggle();
        }

        addEntry(cursor, true);
    }





    public final void hideSoftBar()
    {
        if (!cursor.isToggled())
        {
            cursor.toggle();
        }

        addEntry(cursor, true);
    }

    public final void paintBar(Graphics g)
    {
        cursor.paint(g);
    }

    /**
     * The camera has a 60 degree field of view, the canvas aspect ratio and a depth range of 1 to
     * 1000, and sits 265 units along +Z; an M3G camera looks down -Z, so it faces the origin. The
     * white light uses the same transform. has3d is set last, after every object paint needs
     * exists.
     */
    public final void init3d(){

        graphics3d=Graphics3D.getInstance();
        camera=new Camera();
        camera.setPerspective(60.0f,(float)getWidth()/getHeight(),1.0f,1000.0f);
        
        light=new Light();
        light.setColor(0xffffff);
        light.setIntensity(1.0f);

        material=new Material();
        material.setColor(Material.DIFFUSE, 0xFFFFFF);
        material.setColor(Material.SPECULAR, 0xFFFFFF);

        background3d=new Background();
        background3d.setColorClearEnable(false);
        
        cameraTransform=new Transform();
        cameraTransform.setIdentity();
        cameraTransform.postTranslate(0.0f, 0.0f, 265.0f);

        graphics3d.setCamera(camera,cameraTransform);
        graphics3d.resetLights();
        graphics3d.addLight(light,cameraTransform);

        has3d=true;
    }

    public final Material getMaterial(){
        return material;
    }

    /**
     * One timer tick. In SLIDING it moves the offset one step, clamps it at the target and
     * notifies slideLock; after clamping, every later tick in SLIDING clamps and notifies again
     * until the state changes.
     */
    static void stepSlide(MainCanvas self)
    {
        if (self.state == SCREEN_SLIDING)
        {
            boolean isDone = false;
            // With targetX -240 and speedX -20, bkgX runs 0, -20 ... -240; the test is strict, so
            // -240 is not yet done and the thirteenth tick clamps -260 back to -240 and sets
            // isDone. With speed -25 the tenth tick clamps -250.
            if (self.targetX != 0)
            {
                if (self.targetX < 0)
                {
                    self.bkgX += self.speedX;
                    if (self.bkgX < self.targetX)
                    {
                        self.bkgX = self.targetX;
                        isDone = true;
                    }
                }
                else
                {
                    self.bkgX += self.speedX;
                    if (self.bkgX > self.targetX)
                    {
                        self.bkgX = self.targetX;
                        isDone = true;
                    }
                }
            }

            else
            {
                if (self.targetY < 0)
                {
                    self.bkgY += self.speedY;
                    if (self.bkgY < self.targetY)
                    {
                        self.bkgY = self.targetY;
                        isDone = true;
                    }
                }

                else
                {
                    self.bkgY += self.speedY;
                    if (self.bkgY > self.targetY)
                    {
                        self.bkgY = self.targetY;
                        isDone = true;
                    }
                }
            }



            if (!isDone)
            {
                return;
            }

            synchronized (self.slideLock)
            {
                self.slideLock.notifyAll();
            }
        }
        else if (self.pauseCount == 0)
        {

            // Otherwise, while updates are not paused, widgets are ticked under the pending lock;
            // nothing is ticked while the midlet reports paused, but the progress bar below still
            // ticks.
            self.tickCount++;

            scan:
            {
                int numMovies;
                synchronized (self.pending)
                {
                    if (self.midlet.isPaused())
                    {
                        break scan;
                    }


                    final Vector toRemove = self.pending;
                    final int toRemoveCurrentSize = toRemove.size();
                    if (toRemoveCurrentSize == 0)
                    {

                        if (self.finishedCount > 0)
                        {
                            self.finishedCount = 0;
                            synchronized (self.slideLock)
                            {
                                self.slideLock.notifyAll();
                            }
                        }
                        break scan;
                    }

                    numMovies = toRemoveCurrentSize;
                    final Vector pendingMovies = self.pending;

                    // Walks backward so removeElementAt does not shift entries not yet visited.
                    // numMovies starts at the queue size and drops for each entry that is disabled
                    // or no longer ready after its tick; finished entries are removed but not
                    // subtracted.
                    for (int i = toRemoveCurrentSize - 1; i >= 0; i--)
                    {
                        Widget tempEntry
                                        = (Widget) pendingMovies.elementAt(i);

                        if (tempEntry.isFinished())
                        {
                            if (tempEntry.isReady())
                            {
                                --self.activeCount;
                            }

                            pendingMovies.removeElementAt(i);
                            self.finishedCount++;
                        }
                        else if (tempEntry.isEnabled())
                        {

                            tempEntry.tick();

                            if (!tempEntry.isReady())
                            {
                                --numMovies;
                            }
                        }
                        else
                        {
                            --numMovies;
                        }
                    }
                }

                // A queue holding only one finished widget leaves numMovies at 1, so nothing is
                // notified on that tick; on the next tick the queue is empty with finishedCount 1,
                // which notifies and resets it.
                if (numMovies == 0)
                {
                    synchronized (self.slideLock)
                    {
                        self.slideLock.notifyAll();
                    }
                }
            }

            if (self.listBox != null)
            {
                if (self.listBox.tick())
                {
                    self.onCallback(201);
                }
            }

        }
    }

    static Screen currentOf(MainCanvas self)
    {
        return self.currentScreen;
    }

    /**
     * Clears the slide offsets, calls disappear on the current screen in EXITING with both
     * counters lowered, waits for queued animations, then sets slideDone so paint stops drawing
     * the screen. Wait failures are logged, not rethrown.
     */
    static void slideOut(MainCanvas self)
    {

        // Zeroing every target and speed ensures slideBackground starts its single-axis slide from
        // the origin.
        self.bkgX = self.bkgY = self.speedY = self.targetY = 0;
        self.targetX = self.speedX = 0;
        self.speedX = self.speedY = 0;



        self.resumeUpdates();
        try
        {
            self.resumePaint();
            try
            {
                self.state = SCREEN_EXITING;

                self.currentScreen.disappear();
            }
            finally
            {
                self.suspendPaint();
            }
        }
        finally
        {
            self.pauseUpdates();
        }


        // The wait happens only when something is queued, since with an empty queue and
        // finishedCount 0 stepSlide would never notify.
        if (self.pending.size() > 0)
        {
            try
            {
                synchronized (self.slideLock)
                {
                    self.slideLock.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (Throwable t)
            {
                self.midlet.logObjectError(self,
                                "out timeline wait", t);
            }
        }


        MemoryLog.logMemory();

        self.slideDone = true;
    }

    static boolean loadBackground(MainCanvas self)
    {
        return self.slideBackground();
    }

    static Screen setCurrentOf(MainCanvas self, Screen screenParm)
    {
        self.currentScreen = screenParm;
        return screenParm;
    }

    static Screen nextOf(MainCanvas self)
    {
        return self.nextScreen;
    }

    /**
     * Ignores screenParm and always returns null.
     */
    static Screen clearNextOf(MainCanvas self, Screen screenParm)
    {
        self.nextScreen = null;
        return null;
    }

    static void release3d(MainCanvas self)
    {
        // Clearing has3d makes paint skip the 3D pass.
        self.has3d = false;
        self.graphics3d = null;
        self.camera = null;
        self.camera = null;
        self.material = null;
        self.background3d = null;
        self.cameraTransform = null;
    }

    /**
     * Clears shared caches, the widget queue and its counts, overlays, the slide offset and bar
     * items, then calls appear in ENTERING. If appear throws, the error is shown and the method
     * returns with the state still ENTERING, which keeps keys blocked. Otherwise slideDone is
     * cleared, queued animations are awaited, and the state goes IDLE before onAppeared.
     */
    static void slideIn(MainCanvas self)
    {
        self.resumeUpdates();
        try
        {
            UiComponent.clearAll();

            GameNode.clearCache();



            synchronized (self.pending)
            {
                self.pending.removeAllElements();
                self.activeCount = self.finishedCount = 0;
            }

            self.overlays.removeAllElements();
            self.bkgX = self.bkgY = 0;

            if (self.menu != null)
            {
                self.menu.removeByMode(1);
                self.menu.removeByMode(0);
                self.menu.deactivate();
            }

            MemoryLog.logMemory();

            self.state = SCREEN_ENTERING;

            self.currentScreen.appear();
        }
        catch (Throwable t)
        {
            self.midlet.showError(
                            new StringBuffer()
                                            .append("appear for ")
                                            .append(AppMidlet.classNameOf(self.currentScreen))
                                            .toString(),
                            t);
            return;
        }
        finally
        {
            MemoryLog.logMemory();
            self.pauseUpdates();

        }

        self.slideDone = false;

        if (self.pending.size() > 0)
        {
            try
            {
                synchronized (self.slideLock)
                {
                    self.slideLock.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (Throwable t)
            {
                self.midlet.showError(
                                new StringBuffer()
                                                .append("slideThingsIn wait for ")
                                                .append(
                                                                AppMidlet.classNameOf(
                                                                        self.currentScreen)).toString(), t);
            }
        }

        // IDLE is set only after the wait, so keys stay blocked until the entry animations settle.
        self.state = SCREEN_IDLE;

        self.currentScreen.onAppeared();
    }

    static SGMidlet midletOf(MainCanvas self)
    {
        return self.midlet;
    }

}
