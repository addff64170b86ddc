/*
 * Builds and runs the title screen. appear creates the soft-key buttons, a command menu wrapped in
 * a fade, and several animated image, text and sprite groups, and registers them with the shared
 * display. paint advances a seven-state loop that slides the footer's scroll image and bottom
 * image back and forth, then draws every group in a fixed order. Key presses open the command menu
 * through the fade, act on its selected entry, or close it. The fade and marquees report back
 * through onCallback codes 1 to 5, which swap the visible button pairs, start sprites and release
 * items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Screen {
    /**
     * Step of the footer loop in paint, 0 to 6; appear resets it to 0.
     */
    private int state;
    /**
     * Countdown in paint calls for the pause states 1, 4 and 6.
     */
    private int stateTimer;
    /**
     * How far in pixels the scroll image and bottom image slide left before pausing; set in appear
     * from the scroll image's width.
     */
    private int slideRange;
    private StyledItem playButton;
    private StyledItem continueButton;
    private StyledItem helpButton;
    private StyledItem backButton;
    private MenuList commandMenu;
    private FadeTransition dialog;
    private ImageItem titleSprite;
    private SlidePanel titleGroup;
    private ImageItem optionsSprite;
    private Slider optionsList;
    private ImageItem leftSprite;
    private WipeEffect optionsChoice;
    private TextItem leftIcon;
    private TextItem rightIcon;
    private ItemGroup iconGroup;
    private SlidePanel iconContainer;
    private ImageItem leftButtonSprite;
    private ImageItem rightButtonSprite;
    private ImageItem bottomSprite;
    private SpriteActor leftItem;
    private SpriteActor rightItem;
    private ImageItem scrollSprite;
    private ClipRect scrollLabel;
    private ItemGroup buttonGroup;
    private Marquee buttonList;
    private Slider leftList;
    private Slider rightList;
    private ItemGroup bottomGroup;
    private SlidePanel footerContainer;
    private Marquee infoList;

    public final Image getIcon() {
        return Screen.midlet.loadImage((short) 4609);
    }

    /**
     * Rebuilds every item on each call. Only the play and help buttons start visible; continue and
     * back stay hidden until callback 1 swaps them in.
     */
    public final void appear() {
        state = 0;
        playButton = Screen.display.createLeftButton((short) 16389);
        helpButton = Screen.display.createRightButton((short) 16385);
        continueButton = Screen.display.createLeftButton((short) 16392);
        continueButton.hide();
        backButton = Screen.display.createRightButton((short) 16393);
        backButton.hide();
        ItemGroup group;
        (group = Screen.display.getBarItems()).append2(playButton);
        group.append2(helpButton);
        group.append2(continueButton);
        group.append2(backButton);
        Screen.display.showSoftBar();
        commandMenu = Screen.display.createFooter();
        // Entry 20481 is added only when the navigator holds at least one entry, so the menu has
        // two or three items.
        if (Screen.midlet.getNavigator().getCount() > 0) {
            commandMenu.addItem((short) 16388, (short) 20481);
        }

        commandMenu.addItem((short) 16386, (short) 20482);
        commandMenu.addItem((short) 16387, (short) 20483);
        commandMenu.show2();
        // The fade wraps the command menu and is added to the display only when the left soft key
        // opens the menu.
        dialog = new FadeTransition();
        dialog.setDuration(Screen.midlet.percentOf(20));
        dialog.setOwner(commandMenu);
        titleSprite = new ImageItem();
        titleSprite.setXEnd(14);
        titleSprite.setY(8);
        titleSprite.setStyleFlags(24);
        titleSprite.setImageId((short) 4611);
        titleGroup = new SlidePanel();
        titleGroup.setContent(titleSprite);
        titleGroup.slideInFromEnd(Screen.midlet.percentOf(20));
        Screen.display.addEntry(titleGroup, false);
        optionsSprite = new ImageItem();
        optionsSprite.setXEnd(43);
        optionsSprite.setY(0);
        optionsSprite.setStyleFlags(17);
        optionsSprite.setImageId((short) 4612);
        optionsList = new Slider();
        optionsList.setItem(optionsSprite);
        optionsList.setVertical(true);
        optionsList.setDelay(200);
        optionsList.setVisible(false);
        optionsList.setDuration(Screen.midlet.percentOf(50));
        Screen.display.addEntry(optionsList, false);
        leftSprite = new ImageItem();
        leftSprite.setX(0);
        leftSprite.setY(0);
        leftSprite.setStyleFlags(20);
        leftSprite.setImageId((short) 4610);
        optionsChoice = new WipeEffect(this);
        optionsChoice.setReverse(false);
        optionsChoice.setDuration(Screen.midlet.percentOf(40));
        optionsChoice.setOwner(leftSprite);
        Screen.display.addEntry(optionsChoice, false);
        leftIcon = new TextItem();
        leftIcon.setXEnd(12);
        leftIcon.setY(66);
        leftIcon.setStyleFlags(24);
        leftIcon.setTextId((short) 16385);
        leftIcon.setStyleLevel(6);
        rightIcon = new TextItem();
        rightIcon.setXEnd(12);
        rightIcon.setY(106);
        rightIcon.setStyleFlags(24);
        rightIcon.setTextId((short) 16391);
        rightIcon.setStyleLevel(7);
        (iconGroup = new ItemGroup()).append2(leftIcon);
        iconGroup.append2(rightIcon);
        iconContainer = new SlidePanel();
        iconContainer.setContent(iconGroup);
        iconContainer.slideInFromBottom(Screen.midlet.percentOf(40));
        Screen.display.addEntry(iconContainer, false);
        leftItem = new SpriteActor();
        leftItem.setX(196);
        leftItem.setY(200);
        leftItem.setStyleFlags(17);
        leftItem.loadSprite((short) 4616);
        leftItem.setFrameDelay(Screen.midlet.percentOf(5));
        leftItem.setDelay(0);
        leftItem.setVisible(false);
        rightItem = new SpriteActor();
        // Copying after leftItem is fully set up gives both sprites the same sprite, frame delay
        // and hidden state.
        rightItem.copyFrom(leftItem);
        leftButtonSprite = new ImageItem();
        leftButtonSprite.setX(141);
        leftButtonSprite.setY(206);
        leftButtonSprite.setStyleFlags(24);
        leftButtonSprite.setImageId((short) 4613);
        rightButtonSprite = new ImageItem();
        rightButtonSprite.setX(139);
        rightButtonSprite.setY(213);
        rightButtonSprite.setStyleFlags(24);
        rightButtonSprite.setImageId((short) 4614);
        buttonGroup = new ItemGroup();
        buttonGroup.append2(leftButtonSprite);
        buttonGroup.append2(rightButtonSprite);
        buttonGroup.append2(leftItem);
        buttonGroup.append2(rightItem);
        buttonList = new Marquee();
        buttonList.setOwner(buttonGroup);
        buttonList.setReady(false);
        // buttonList runs the button group over the range -20 to 0 and reports code 5, which
        // enables infoList.
        buttonList.setRange(-20, 0);
        buttonList.requestReturn();
        buttonList.setFrameDelay(Screen.midlet.percentOf(5));
        buttonList.setCallback(this, 5);
        leftList = new Slider();
        leftList.setVisible(false);
        // Both sliders last as long as the marquee: range length times frame delay.
        leftList.setDuration(buttonList.getRangeLength() * buttonList.getFrameDelay());
        leftList.setItem(leftButtonSprite);
        rightList = new Slider();
        rightList.setVisible(false);
        rightList.setDuration(leftList.getDuration());
        rightList.setItem(rightButtonSprite);
        infoList = new Marquee();
        infoList.setOwner(rightButtonSprite);
        infoList.setEnabled(false);
        infoList.setReady(false);
        infoList.setDuration(Screen.midlet.percentOf(20));
        infoList.setRange(0, 3);
        infoList.setEndPause(Screen.midlet.percentOf(5));
        infoList.setStartPause(Screen.midlet.percentOf(35));
        infoList.setFrameDelay(Screen.midlet.percentOf(5));
        // infoList reports code 4, which shows both sprites and plays each once, the right one
        // after a delay.
        infoList.setCallback2(this, 4);
        Screen.display.addEntry(buttonList, false);
        Screen.display.addEntry(leftList, false);
        Screen.display.addEntry(rightList, false);
        Screen.display.addEntry(infoList, false);
        scrollSprite = new ImageItem();
        scrollSprite.setX(201);
        scrollSprite.setY(221);
        scrollSprite.setStyleFlags(20);
        scrollSprite.setImageId((short) 4617);
        int width = scrollSprite.getWidth();
        // Centres the scroll image in a 60-pixel span starting at x 141 and measures its distance
        // from its own x of 201. For example, a width of 20 gives left 161 and slideRange 40.
        int left = 141 + (60 - width) / 2;
        slideRange = 201 - left;
        // Clips the scroll image to a rectangle of its own size at that centred left edge.
        scrollLabel = new ClipRect(left, 221, width, scrollSprite.getHeight());
        scrollSprite.setFrame(scrollLabel);
        bottomSprite = new ImageItem();
        bottomSprite.setX(213);
        bottomSprite.setY(202);
        bottomSprite.setStyleFlags(17);
        bottomSprite.setImageId((short) 4615);
        bottomGroup = new ItemGroup();
        bottomGroup.append2(bottomSprite);
        bottomGroup.append2(scrollSprite);
        footerContainer = new SlidePanel();
        footerContainer.setContent(bottomGroup);
        footerContainer.setDuration(Screen.midlet.percentOf(40));
        footerContainer.slideInFromBottom(Screen.midlet.percentOf(40));
        footerContainer.setReady(false);
        Screen.display.addEntry(footerContainer, false);
    }

    /**
     * With the menu showing, leaving goes through the fade with code 2, whose callback releases
     * items; otherwise items are released at once.
     */
    public final void disappear() {
        if (commandMenu.isVisible()) exitTo(true);
        else releaseItems();
    }

    public final void paint(Graphics g) {
        TitleScreen t = this;
        // The loop runs only while footerContainer is enabled, and each step moves one image 2
        // pixels.
        if (footerContainer.isEnabled()) switch (t.state) {
            case 0:
                int offset = t.scrollSprite.getOffsetX() - 2;
                // Clamps at -slideRange, then pauses for percentOf(100) paint calls.
                if (offset <= -t.slideRange) {
                    offset = -t.slideRange;
                    t.state = 1;
                    t.stateTimer = Screen.midlet.percentOf(100);
                }

                t.scrollSprite.setOffsetX(offset);
                break;
            case 1:
                // A countdown starting at n ends after n+1 calls, since it ends only once it drops
                // below zero.
                if (--t.stateTimer < 0) t.state = 2;
                break;
            case 2:
                offset = t.scrollSprite.getOffsetX() - 2;
                // Continues until the image has also moved past its own width, then resets its
                // offset to 0 and passes to the bottom image.
                if (offset < -(t.slideRange + t.scrollSprite.getWidth())) {
                    t.state = 3;
                    t.stateTimer = Screen.midlet.percentOf(40);
                    offset = 0;
                }

                t.scrollSprite.setOffsetX(offset);
                break;
            case 3:
                offset = t.bottomSprite.getOffsetX() - 2;
                // Slides the bottom image left to -slideRange, clamped, then pauses.
                if (offset < -t.slideRange) {
                    offset = -t.slideRange;
                    t.state = 4;
                    t.stateTimer = Screen.midlet.percentOf(100);
                }

                t.bottomSprite.setOffsetX(offset);
                break;
            case 4:
                if (--t.stateTimer < 0) {
                    t.state = 5;
                }
                break;
            case 5:
                // Slides the bottom image back right to 0; after the pause in state 6 the loop
                // restarts at state 0.
                offset = t.bottomSprite.getOffsetX() + 2;
                if (offset >= 0) {
                    offset = 0;
                    t.state = 6;
                    t.stateTimer = Screen.midlet.percentOf(100);
                }

                t.bottomSprite.setOffsetX(offset);
                break;
            case 6:
                if (--t.stateTimer < 0) {
                    t.state = 0;
                }
        }

        // Later calls draw over earlier ones, so the fade over the menu is painted last, on top.
        optionsChoice.paint(g);
        optionsList.paint(g);
        titleGroup.paint(g);
        Screen.display.paintBar(g);
        iconContainer.paint(g);
        footerContainer.paint(g);
        buttonGroup.paint(g);
        dialog.paint(g);
    }

    public final boolean onKeyPressed(int key, int state) {
        // State 8 becomes the left soft key while the menu shows and the right soft key otherwise.
        // State 9999 keeps it out of the menu branch at the end.
        if (state == 8) {
            if (commandMenu.isVisible()) key = ((KeyCanvas) Screen.display).getLeftSoftKey();
            else key = ((KeyCanvas) Screen.display).getRightSoftKey();
            state = 9999;
        }

        // Cancel closes an open menu through the fade with code 3; with the menu hidden, the key
        // is still consumed.
        if (key == ((KeyCanvas) Screen.display).getCancelKey()) {
            if (commandMenu.isVisible()) {
                backButton.setSelected(true);
                exitTo(false);
            }

            return true;
        } else if (key == ((KeyCanvas) Screen.display).getRightSoftKey()) {
            if (commandMenu.isVisible()) {
                backButton.setSelected(true);
                exitTo(false);
            } else {
                helpButton.setSelected(true);
                Screen.midlet.showGame(1);
            }

            return true;
        } else if (key == ((KeyCanvas) Screen.display).getLeftSoftKey()) {
            // Acts on the selected menu id, and any id other than the three added in appear closes
            // the menu.
            if (commandMenu.isVisible()) {
                continueButton.setSelected(true);
                short actionId;
                switch (actionId = commandMenu.getSelectedId()) {
                    case 20481:
                        Screen.midlet.showOverlay(1);
                        break;
                    case 20482:
                        Screen.midlet.showResults();
                        break;
                    case 20483:
                        Screen.display.showDialogShort(1, (short) 17409, (short) 0, (short) 16394, (short) 16395, 0);
                        break;
                    default:
                        exitTo(false);
                }
            } else {
                playButton.setSelected(true);
                // open the command menu
                commandMenu.resetSelection(0);
                // toggle runs only when the fade is not already fading in, so a repeated press
                // does not reverse it.
                if (!dialog.isFadingIn()) {
                    dialog.toggle();
                }
                dialog.setCallback(this, 1);
                // Updates stay paused while the fade is added with code 1, and the finally block
                // resumes them even if adding throws.
                Screen.display.pauseUpdates();
                try {
                    Screen.display.addEntry(dialog, true);
                } finally {
                    Screen.display.resumeUpdates();
                }
            }

            return true;
        } else if ((state == 6 || state == 1) && commandMenu.handleKey(state)) return true;
        else return false;
    }

    public final boolean onKeyRepeated(int key, int state) {
        // Repeats follow the same rule as presses, so holding a key keeps calling handleKey.
        return (state == 6 || state == 1) && commandMenu.handleKey(state);
    }

    /**
     * Handles event 1 only. Code 203 deselects continue, closes the menu when isSoft, and
     * dismisses the dialog. Code 204 with isSoft calls destroyApp(true).
     */
    public final void onDialogEvent(int event, int code, boolean isSoft) {
        if (event == 1) {
            if (code == 203) {
                continueButton.setSelected(false);
                if (isSoft) {
                    exitTo(false);
                }

                Screen.display.dismissDialog();
            } else {
                if (code == 204 && isSoft) {
                    ((AppMidlet) Screen.midlet).destroyApp(true);
                }

            }
        }
    }

    public final void onCallback(int msg) {
        switch (msg) {
            // Code 1 follows opening the menu and swaps play and help for continue and back,
            // clearing their selection.
            case 1:
                playButton.hide();
                helpButton.hide();
                playButton.setSelected(false);
                helpButton.setSelected(false);
                continueButton.show();
                backButton.show();
                break;
            // Code 2 follows a left exit from the menu.
            case 2:
                releaseItems();
                break;
            // Code 3 follows closing the menu and restores play and help.
            case 3:
                continueButton.hide();
                backButton.hide();
                continueButton.setSelected(false);
                backButton.setSelected(false);
                playButton.show();
                helpButton.show();
                break;
            // Code 4 comes from infoList and code 5 from buttonList.
            case 4:
                rightItem.setDelay(Screen.midlet.percentOf(10));
                rightItem.playOnce(1);
                leftItem.playOnce(1);
                rightItem.setVisible(true);
                leftItem.setVisible(true);
                break;
            case 5:
                infoList.setEnabled(true);
        }

    }

    /**
     * Code 2 for a left exit or 3 otherwise selects which onCallback branch the fade reports. The
     * entry is replaced with updates paused and resumed in finally.
     */
    private void exitTo(boolean isLeft) {
        int type;
        if (isLeft) type = 2;
        else type = 3;

        dialog.setCallback(this, type);
        Screen.display.pauseUpdates();
        try {
            Screen.display.replaceEntry(dialog, true);
        } finally {
            Screen.display.resumeUpdates();
        }

    }

    /**
     * Moves both button images and both sprites from buttonGroup into bottomGroup, so they are
     * drawn as part of footerContainer's content. It then replaces the icon, footer and title
     * entries, hides the soft bar, turns optionsList off and asks infoList to stop. Painting stays
     * suspended throughout, and the finally block resumes it even if a step throws.
     */
    private void releaseItems() {
        Screen.display.suspendPaint();
        try {
            Screen.display.addOverlay(leftSprite);
            buttonGroup.remove(leftButtonSprite);
            buttonGroup.remove(rightButtonSprite);
            buttonGroup.remove(leftItem);
            buttonGroup.remove(rightItem);
            bottomGroup.append2(leftButtonSprite);
            bottomGroup.append2(rightButtonSprite);
            bottomGroup.append2(leftItem);
            bottomGroup.append2(rightItem);
            Screen.display.replaceEntry(iconContainer, false);
            Screen.display.replaceEntry(footerContainer, false);
            Screen.display.hideSoftBar();
            if (optionsList.isEnabled()) {
                optionsList.setEnabled(false);
            }

            optionsList.setVertical(false);
            Screen.display.replaceEntry(titleGroup, false);
            infoList.requestStop();
        } finally {
            Screen.display.resumePaint();
        }

    }
}
