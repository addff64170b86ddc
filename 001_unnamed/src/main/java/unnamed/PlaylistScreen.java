/*
 * Shows a list of tracks from the navigator's current page, with one highlighted row, a soft-key
 * popup menu of actions for that track, and animated entry and exit. appear builds two template
 * row groups, one normal and one highlighted. layoutItems positions them and clones the normal
 * group once per row slot, binding each clone to its own Hashtable of text values, which
 * refreshTracks fills from the page's LibraryEntry objects. Keys either move the cursor through
 * handleCommand or drive the popup, and the popup's transition and dialogs report back through
 * onCallback and onDialogEvent. Exit runs as a chain: close the popup, scroll the list out, then
 * swap out the slide-in entries.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.sawgrass.LibraryEntry;
import motorola.sawgrass.PagedIndex;

public final class PlaylistScreen extends Screen {
    
    private TextItem     header;
    private SlidePanel   slide;
    private StyledItem   playBtn;
    private StyledItem   menuBtn;
    private StyledItem   backBtn;
    private StyledItem   cancelBtn;
    private MenuList     softKeyMenu;
    private FadeTransition    popupTransition;
    private ClipRect listRect;
    private ScrollBar2 scrollBar;
    private Marquee scrollAnimation;
    private ImageItem    trackbar;
    private ImageItem savedTrackbar;
    private TextItem     normal1;
    private TextItem     normal2;
    private TextItem     normal3;
    private TextItem     normal4;
    private TextItem     normal5;
    private TextItem     normal6;
    private ScrollingItem normal7;
    private ScrollingItem normal8;
    private ScrollingItem normal9;
    private ItemGroup        normalGroup;
    private ImageItem    selected;
    private TextItem     selected1;
    private TextItem     selected2;
    private TextItem     selected3;
    private TextItem     selected4;
    private TextItem     selected5;
    private TextItem     selected6;
    private ScrollingItem selected7;
    private ScrollingItem selected8;
    private ScrollingItem selected9;
    private ItemGroup        selGroup;

    /**
     * One cloned row group per row slot, sized to the navigator's capacity; each resolves its text
     * against the matching trackValues entry.
     */
    private ItemGroup[] trackItems;
    
    // Text values of each visible row
    private Hashtable[] trackValues;
    /**
     * Y offset of each row slot inside the list band, spread evenly by layoutItems.
     */
    private int[]       itemOffsets;
    private int                 scrollerWidth;
    private PagedIndex          tracks;
    /**
     * Row height in display units; paint uses it as the largest scroll step per frame, and appear
     * derives the marquee's range and step from it.
     */
    private int                 trackHeight;
    /**
     * Current y of the highlight bar; -1 means unset, so the first refreshTracks jumps it straight
     * to the target instead of animating.
     */
    private int                 scrollPos;
    /**
     * Target y of the highlight bar; paint moves scrollPos toward it a bounded step at a time.
     */
    private int                 desiredScrollPos;
    
    private FloatTween screenIn;
    /**
     * Becomes true only when the scroll-in marquee reports callback 22, and startScroll clears it;
     * while it is false, no row is drawn with the highlighted group.
     */
    private boolean           hasMoved;
    
    /**
     * Returns the screen icon.
     */
    public final Image getIcon() {
        return midlet.loadImage((short) 5633);
    }
    
    /**
     * Initializes the playlist screen.
     */
    public final void appear() {
        // The navigator must be fetched before anything reads its capacity, because the row arrays
        // below are sized from it.
        this.tracks = midlet.getNavigator();
        this.hasMoved = false;
        this.scrollPos = -1;
        this.desiredScrollPos = 0;
        
        // Tweens the x offset from the display width down to 0 so the rows slide in; on completion
        // callback 21 starts the list's scroll-in.
        screenIn = new FloatTween();
        this.screenIn.setRange(((Displayable) display).getWidth(), 0.0F);
        this.screenIn.setDuration(midlet.percentOf(20));
        this.screenIn.setCallback(this, 21);
        display.addEntry(this.screenIn, true);
        
        this.header = display.createHeader((short) 16512);
        slide = new SlidePanel();
        slide.setContent(header);
        slide.slideInFromEnd(midlet.percentOf(20));
        display.addEntry(slide, true);
        
        this.playBtn   = display.createLeftButton((short) 16389);
        this.backBtn    = display.createRightButton((short) 16385);
        this.menuBtn = display.createLeftButton((short) 16392);
        // Menu and Cancel stay hidden until the popup finishes opening (callback 1), which swaps
        // them in for Play and Back.
        this.menuBtn.hide();
        this.cancelBtn = display.createRightButton((short) 16393);
        this.cancelBtn.hide();
        
        ItemGroup commands = display.getBarItems();
        commands.append2(this.playBtn);
        commands.append2(this.backBtn);
        commands.append2(this.menuBtn);
        commands.append2(this.cancelBtn);
        display.showSoftBar();

        
        softKeyMenu = display.createFooter();
        // Each entry pairs a label id with the command id that onKeyPressed switches on and
        // updateCommands shows or hides.
        softKeyMenu.addItem((short) 16415, (short) 20484);
        softKeyMenu.addItem((short) 16416, (short) 20485);
        softKeyMenu.addItem((short) 16417, (short) 20486);
        softKeyMenu.addItem((short) 16405, (short) 20483);
        softKeyMenu.addItem((short) 16386, (short) 20481);
        softKeyMenu.addItem((short) 16387, (short) 20482);
        softKeyMenu.show2();
        
        // Fades the footer menu in and out; the callback id set before each run decides what
        // happens when the fade ends.
        this.popupTransition = new FadeTransition();
        this.popupTransition.setDuration(midlet.percentOf(20));
        this.popupTransition.setOwner(softKeyMenu);

        this.trackbar = new ImageItem();
        trackbar.setImageId((short) 4128);
        trackbar.setStyleLevel(3);
        trackbar.setStyleFlags(6);

        this.normal5 = new TextItem();
        normal5.setX(midlet.getBackgroundColor());
        normal5.setStyleLevel(13);
        normal5.setTextId((short) 16436);

        this.normal1 = new TextItem();
        normal1.setTextId((short) 16413);
        normal1.setStyleLevel(12);

        this.normal4 = new TextItem();
        normal4.setTextId((short) 16409);
        normal4.setStyleLevel(13);

        this.normal2 = new TextItem();
        normal2.setTextId((short) 16406);

        this.normal3 = new TextItem();
        normal3.setTextId((short) 16407);

        this.normal6 = new TextItem();
        normal6.setTextId((short) 16408);
        
        this.normal7 = new ScrollingItem();
        normal7.setTextId((short) 16410);

        this.normal8 = new ScrollingItem();
        normal8.setTextId((short) 16411);

        this.normal9 = new ScrollingItem();
        normal9.setTextId((short) 16412);

        UiComponent[] items;
        items = new UiComponent[] { trackbar, normal5, normal1, normal4 };
        UiComponent[] items13;
        items13 = new UiComponent[] { normal2, normal3, normal6 };
        UiComponent[] items19;
        items19 = new UiComponent[] { normal7, normal8, normal9 };
        UiComponent.setStyleLevelAll(items13, 1);
        UiComponent.setStyleLevelAll(items19, 2);

        this.normalGroup = new ItemGroup();
        this.normalGroup.appendAll(items);
        this.normalGroup.appendAll(items13);
        this.normalGroup.appendAll(items19);

        // The highlighted template copies each normal item and then overrides only style levels,
        // so both templates share text ids and layout.
        this.selected = new ImageItem();
        this.selected.copyFrom(trackbar);

        this.selected5 = new TextItem();
        this.selected5.copyFrom(normal5);
        this.selected5.setStyleLevel(17);
        
        this.selected1 = new TextItem();
        this.selected1.copyFrom(normal1);
        this.selected1.setStyleLevel(16);
        this.selected2 = new TextItem();
        this.selected2.copyFrom(normal2);
        this.selected3 = new TextItem();
        this.selected3.copyFrom(normal3);
        this.selected6 = new TextItem();
        this.selected6.copyFrom(normal6);
        this.selected4 = new TextItem();
        this.selected4.copyFrom(normal4);
        this.selected4.setStyleLevel(17);
        this.selected7 = new ScrollingItem();
        this.selected7.copyFrom(normal7);
        this.selected8 = new ScrollingItem();
        this.selected8.copyFrom(normal8);
        this.selected9 = new ScrollingItem();
        this.selected9.copyFrom(normal9);

        

        UiComponent[] items8;
        items8 = new UiComponent[] { selected, selected5, selected1, selected4 };
        UiComponent[] items18; 
        items18 = new UiComponent[] { selected2, selected3, selected6 };

        UiComponent[] items22;
        items22 = new UiComponent[] { selected7, selected8, selected9 };
        UiComponent.setStyleLevelAll(items18, 18);
        UiComponent.setStyleLevelAll(items22, 19);

        this.selGroup = new ItemGroup();
        this.selGroup.appendAll(items8);
        this.selGroup.appendAll(items18);
        this.selGroup.appendAll(items22);

        // One value map and one row group per slot; layoutItems fills both.
        this.trackValues    = new Hashtable[tracks.getCapacity()];
        this.trackItems = new ItemGroup[tracks.getCapacity()];
        
        this.scrollBar = new ScrollBar2();
        this.savedTrackbar     = new ImageItem();
        
        // layoutItems must run before trackHeight and the marquee are set up, because it creates
        // listRect and gives savedTrackbar its image and height.
        layoutItems();
        this.trackHeight =
            GameNode.toUnits(savedTrackbar.getHeight(), 3);

        this.scrollAnimation = new Marquee();
        scrollAnimation.setOwner(savedTrackbar);
        scrollAnimation.setWrap(true);
        scrollAnimation.requestReturn();
        // The marquee carries the highlight bar from one row past the list height back to 0,
        // wrapping, two rows per step; for example, with trackHeight 20 each step is 40. It
        // reports callback 22 when it ends.
        scrollAnimation.setRange(this.listRect.getHeight() + trackHeight, 0);
        scrollAnimation.setStep(trackHeight << 1);
        scrollAnimation.setDirection(1);
        scrollAnimation.setFrameDelay(1);
        scrollAnimation.setCallback(this, 22);
    }
    
    public final void onStop() {
        // Recomputes the whole layout, which also rebuilds every row group and reloads the page.
        layoutItems();
    }

    public final void disappear() {
        // An open popup is closed first; its callback 3 then calls startScroll, so the list only
        // scrolls out after the menu is gone.
        if (softKeyMenu.isVisible()) {
            showPopup(true);
        } else {
            startScroll();
        }
    }
    
    public final void paint(Graphics g) {
        // Moves scrollPos toward its target by at most trackHeight per frame; for example, from 10
        // toward 70 with trackHeight 24 it goes 34, 58, then 70.
        int delta = desiredScrollPos - scrollPos;
        if (delta != 0) {
            if (delta < 0) {
                if (delta < -trackHeight) {
                    delta = -trackHeight;
                }
            } else {
                if (delta > trackHeight) {
                    delta = trackHeight;
                }
            }
            scrollPos += delta;
        }
        savedTrackbar.setY(scrollPos);

        slide.paint(g);
        display.paintBar(g);

        // The scroll bar is drawn at the tween's current x, so it slides in with the rows.
        scrollBar.paintAt(g, this.screenIn.getCurrentInt(), 0);

        // Rows and the moving bar are clipped to the list band at full screen width, so rows
        // scrolling past the band's edges are cut off.
        g.setClip(0, listRect.getY(),
                  GameNode.getSharedBounds().getWidth(), listRect.getHeight());
        scrollAnimation.paint(g);

        int size  = tracks.getPageItems().size();
        int clipX = screenIn.getCurrentInt();
        int highLight     = tracks.getOffset();
        
        for (int i = 0; i < size; i++) {
            int clipY = itemOffsets[i];
            // The highlight is drawn only once the bar has reached its target and the scroll-in
            // has finished; until then the current row is drawn like the others.
            if (i == highLight && desiredScrollPos == scrollPos && hasMoved) {
                selGroup.paintAt(g, clipX, clipY);
            } else {
                trackItems[i].paintAt(g, clipX, clipY);
            }
        }

        // The full clip is restored before the popup is drawn, so the menu is never cut to the
        // list band.
        GameNode.getSharedBounds().applyClip(g);
        popupTransition.paint(g);
    }
    
    public final boolean onKeyPressed(int keyType, int key) {
        // Key 8 shows help when the popup is closed; when it is open, it is rewritten as a left
        // soft key press so the branch below runs the selected command.
        if (key == 8) {
            // Shows help, or acts as the left soft key while the menu is open
            if (!softKeyMenu.isVisible()) {
                midlet.showHelp();
                return true;
            } else {
                keyType = ((KeyCanvas) display).getLeftSoftKey();
                key     = 9999;
            }
        }
        
        // The clear key is always consumed; it only closes an open popup.
        if (keyType == ((KeyCanvas) display).getClearKey()) {
            if (softKeyMenu.isVisible()) {
                cancelBtn.setSelected(true);
                showPopup(false);
            }
            return true;
        }
        // The right soft key cancels an open popup, or else leaves the screen with showGame(2).
        if (keyType == ((KeyCanvas) display).getRightSoftKey()) {
            if (softKeyMenu.isVisible()) {
                cancelBtn.setSelected(true);
                showPopup(false);
            } else {
                backBtn.setSelected(true);
                midlet.showGame(2);
            }
            return true;
        }
        if (keyType == ((KeyCanvas) display).getLeftSoftKey()) {
            if (softKeyMenu.isVisible()) {
                menuBtn.setSelected(true);
                // Each case handles one command id added to the footer in appear; an unknown id
                // just closes the popup.
                switch (softKeyMenu.getSelectedId()) {
                    case 20485:
                        setFavorite(true);
                        break;
                    case 20483:
                        // Ask before deleting the track
                        display.showDialogShort(2, (short) 17410, (short) 0,
                                           (short) 16394, (short) 16395, 0);
                        break;
                    case 20486:
                        setFavorite(false);
                        break;
                    case 20484:
                        midlet.showDetail(tracks.getCurrent());
                        break;
                    case 20481:
                        midlet.showResults();
                        break;
                    case 20482:
                        display.showDialogShort(1, (short) 17409, (short) 0,
                                           (short) 16394, (short) 16395, 0);
                        break;
                    default:
                        showPopup(false);
                }
            } else {
                // Opening the popup: updateCommands first trims the menu to fit the current track.
                // The fade toggles only when it is not already fading in, so it always ends up
                // fading in, and callback 1 swaps the soft buttons afterward.
                playBtn.setSelected(true);
                updateCommands();
                softKeyMenu.resetSelection(0);
                if (!popupTransition.isFadingIn()) {
                    popupTransition.toggle();
                }
                popupTransition.setCallback(this, 1);
                // The popup entry is added with painting suspended so no frame shows a
                // half-registered entry; the finally block resumes painting even if the add
                // throws.
                display.suspendPaint();
                try {
                    display.addEntry(popupTransition, true);
                } finally {
                    display.resumePaint();
                }
            }
            return true;
        }

        // Any other key goes to cursor movement, whose return value tells the caller whether the
        // key was used.
        return handleCommand(keyType,key);
    }

    public final boolean onKeyRepeated(int keyType, int key) {
        // Held keys repeat through the same path, so holding up or down keeps moving the cursor
        // while the soft keys do not repeat.
        return handleCommand(keyType,key);
    }
    
    public final void onDialogEvent(int type, int code, boolean isDown) {
        // Type 3 is the favourites-limit dialog shown by setFavorite; code 203 only dismisses it.
        if (type == 3) {
            if (code == 203) {
                display.dismissDialog();
            }
        } else if (type == 1) {
            if (code == 203) {
                menuBtn.setSelected(false);
                if (isDown) {
                    showPopup(false);
                }
                display.dismissDialog();
            } else if (code == 204 && isDown) {
                ((AppMidlet) midlet).destroyApp(true);
            }
        } else if (type == 2) {
            if (code == 203) {
                menuBtn.setSelected(false);
                if (isDown) {
                    display.showDialogFull(type,
                                       new Short((short) 16425),
                                       (short) 16429,
                                       (short) 0,
                                       (short) 0,
                                       0);
                    display.pauseUpdates();
                    try {
                        tracks.removeCurrent();
                        // When the last track is removed, the screen leaves for the menu instead
                        // of refreshing an empty page.
                        if (tracks.isEmpty()) {
                            midlet.showMenu(2);
                        } else {
                            // Count equal to capacity after a removal means the list just stopped
                            // overflowing, so scrollerWidth and the scroll bar must be recomputed
                            // by a full layout.
                            if (tracks.getCount() ==
                                tracks.getCapacity()) {
                                layoutItems();
                            }
                            refreshTracks(true);
                            showPopup(false);
                        }
                    } finally {
                        display.resumeUpdates();
                    }
                }
                display.dismissDialog();
            }
        }
    }
    
    /**
     * Dispatches completion messages from the tween, the marquee and the popup transition, whose
     * callback ids are set elsewhere in this class.
     */
    public final void onCallback(int message) {
        switch (message) {
            default:
                break;
            case 21:
                // screen slid in
                display.getCursor().reset();
                display.addEntry(scrollAnimation, true);
                break;
            case 23:
                // list scrolled out
                display.replaceEntry(screenIn, true);
                display.replaceEntry(slide, true);
                display.hideSoftBar();
                break;
            case 1:
                // popup opened
                playBtn.hide();
                backBtn.hide();
                playBtn.setSelected(false);
                backBtn.setSelected(false);
                menuBtn.show();
                cancelBtn.show();
                break;
            case 2:
                // popup closed
                menuBtn.hide();
                cancelBtn.hide();
                menuBtn.setSelected(false);
                cancelBtn.setSelected(false);
                playBtn.show();
                backBtn.show();
                break;
            case 11:
                menuBtn.setSelected(false);
                break;
            case 12:
                menuBtn.setSelected(false);
                cancelBtn.setSelected(false);
                break;
            case 3:
                startScroll();
                break;
            case 22:
                this.hasMoved = true;
                break;
            case 13:
                showPopup(true);
                break;
        }
    }

    private void showPopup(boolean open) {
        // true ends with callback 3, which starts the scroll-out; false ends with callback 2,
        // which restores Play and Back.
        popupTransition.setCallback(this,
                                      open ? 3 : 2);
        display.suspendPaint();
        try {
            display.replaceEntry(popupTransition, true);
        } finally {
            display.resumePaint();
        }
    }

    private void startScroll() {
        // Clears the highlight and freezes the bar's target so paint stops moving it while the
        // list scrolls out.
        hasMoved = false;
        desiredScrollPos = scrollPos;

        // Measures how far the bar already sits below the first row; for example, scrollPos 90,
        // first offset 0 and list y 40 give 50, so with list height 200 the marquee runs over 0 to
        // 150.
        int offset = scrollPos - itemOffsets[0] - listRect.getY();
        scrollAnimation.setRange(0, listRect.getHeight() - offset);
        scrollAnimation.setCallback(this, 23);
        display.addEntry(scrollAnimation, true);
    }

    // Prepare the screen for displaying tracks.
    private void layoutItems() {
        // Background and region are cleared first so the items are laid out in their own
        // coordinates, before they are reattached to the new listRect below.
        this.normalGroup.setBackground((ClipRect) null);
        this.selGroup.setBackground((ClipRect) null);
        this.normalGroup.setRegion(null);
        this.selGroup.setRegion(null);

        
        TextItem[] items;
        items = new TextItem[] { normal1, normal2, normal3, normal6 };
        UiComponent.layoutVertical(items, 0, 0);
        
        // midlet.getBackgroundColor() is used here as a left margin, and together with the
        // trackbar width it forms the text indent.
        final int indent = midlet.getBackgroundColor() + this.trackbar.getWidth();
        TextItem.layoutGroup(items, indent);
        
        items = new TextItem[] { normal1, normal4, normal2, normal7,
                                 normal3, normal8, normal6, normal9 };
        TextItem.layoutPairs(items, midlet.getCursorColor());

        this.normal5.setY(normal4.getY());
        this.trackbar.setY(normal2.getBottom());
        
        items = new TextItem[] { selected1, selected2, selected3, selected6 };
        UiComponent.layoutVertical(items, 0, 0);
        TextItem.layoutGroup(items, indent);
        items = new TextItem[] { selected1, selected4, selected2, selected7,
                                 selected3, selected8, selected6, selected9 };
        TextItem.layoutPairs(items, midlet.getCursorColor());
        
        this.selected5.setY(this.selected4.getY());
        this.selected.setY(this.selected2.getBottom());
        
        GameNode normalRect = this.normalGroup.getRect();
        GameNode selRect    = this.selGroup.getRect();
        
        // Center the rows vertically within the row height
        int h = midlet.getResources().getInt((short) 24594);
        // Rows are centred on the taller of the two templates; for example, row height 40 and
        // template height 30 give yOff 5.
        int maxHeight = Math.max(normalRect.getHeight(),
                                           selRect.getHeight());
        int yOff = (h - maxHeight) / 2;
        
        int listY = this.header.getBottom() + midlet.getPrimaryColor();
        int listH = display.getTitleHeight() - listY;
        int listVH = listH - h;
        int items_count      = tracks.getCapacity();
        this.itemOffsets = new int[items_count];
        for (int i = 0; i < items_count; ++i) {
            // Spreads row tops evenly over the band minus one row height; for example, listVH 120
            // and capacity 5 give 0, 30, 60, 90 and 120. The max() keeps a capacity of 1 from
            // dividing by zero.
            itemOffsets[i] = (listVH * i) / Math.max(items_count - 1, 1);
        }

        // Room for the scroll bar is reserved only when there are more tracks than row slots.
        this.scrollerWidth = tracks.getCount() > items_count
            ? ScrollBar2.getTrackExtent() : 0;

        int listX = midlet.getBackgroundColor();
        // For example, width 240, listX 4 and scrollerWidth 8 leave a list width of 224.
        int listWidth = GameNode.getSharedBounds().getWidth()
            - ((listX << 1) + scrollerWidth);

        // When the scroll bar is active the list starts at listX; otherwise the list and the
        // highlight bar are shifted right by scrollerWidth.
        if (scrollBar.isActive()) {
            this.listRect = new ClipRect(listX, listY,
                                              listWidth, listH);
            this.savedTrackbar.setX(0);
        } else {
            this.listRect = new ClipRect(listX + scrollerWidth,
                                              listY, listWidth, listH);
            this.savedTrackbar.setX(scrollerWidth);
        }
        
        this.normalGroup.setBackground(this.listRect);
        this.normalGroup.setY(yOff);
        this.selGroup.setBackground(this.listRect);
        this.selGroup.setY(yOff);
        // Rows are placed within the list band: their items take it as parent.
        this.normalGroup.setRegion(this.listRect);
        this.selGroup.setRegion(this.listRect);

        ScrollingItem[] cells = {
            this.normal7, this.normal9, this.normal8,
            this.selected7, this.selected9, this.selected8
        };
        ScrollingItem.resetScrolling(cells,
                                     this.listRect.getX()
                                     + this.listRect.getWidth()
                                     - (listX << 1));
        
        this.savedTrackbar.setImage(BarImages.getBarImageFlipped(
            5,
            GameNode.getSharedBounds().getWidth()
            - scrollerWidth, true));
        
        if (this.tracks.getCount() <= items_count) {
            this.scrollBar.hide();
        } else {
            this.scrollBar.setHeight(display.getTitleHeight());
            this.scrollBar.show();
        }
        
        // Rebuilds every row from the fresh normal template; each new group resolves its text
        // against its own new map, and refreshTracks then fills those maps.
        for (int i = 0; i < items_count; ++i) {
            this.trackValues[i] = new Hashtable();
            this.trackItems[i] = new ItemGroup();
            this.trackItems[i].copyFrom((GameNode) this.normalGroup);
            this.trackItems[i].resolveLinks(this.trackValues[i]);
        }

        refreshTracks(true);
    }

    // Refresh the data associated with trackpad labels
    private void refreshTracks(boolean reload) {
        if (reload) {
            // Only a reload re-fetches the page and updates the scroll bar's counts; without it,
            // only the highlight target and the marks change.
            tracks.reload();
            this.scrollBar.setCounts(tracks.getCapacity(),
                                 tracks.getCount());
        }
        
        // The highlight target is the band's top plus the offset of the current row within the
        // page.
        desiredScrollPos =
            listRect.getY() + itemOffsets[tracks.getOffset()];
        if (this.scrollPos == -1) {
            this.scrollPos = desiredScrollPos;
        }
        
        this.scrollBar.setOffset(tracks.getPage());
        
        Track track;
        Vector v   = tracks.getPageItems();
        // Displayed row numbers are one-based and start from tracks.getPage(); for example, page
        // 10 labels its rows 11, 12 and so on.
        int            num = tracks.getPage() + 1;
        
        for (int i = 0; i < v.size(); ++i, ++num) {
            LibraryEntry entry  = (LibraryEntry) v.elementAt(i);
            if (reload) {
                track = entry.getTrack();

                Hashtable values = trackValues[i];
                values.clear();
                
                values.put("{id-date}", entry.getDateString());
                values.put("{track-num}", String.valueOf(num));
                String name = track.getDisplayTitle();
                // Nulls become empty strings because a Hashtable rejects null values with a
                // NullPointerException.
                if (name == null) {
                    name = "";
                }
                values.put("{song-name}", name);
                String names = track.getArtistNames();
                if (names == null) {
                    names = "";
                }
                values.put("{artist-name}", names);
                String url = track.getBaseArtUrl();
                if (url == null) {
                    url = "";
                }
                values.put("{album-name}", url);
                
                this.trackItems[i].propagateFlag(false);
                this.trackItems[i].onChanged();
            }
            // Item 0 of every row group is the trackbar image, so a marked entry shows its bar.
            this.trackItems[i].getItem(0).setVisible(entry.getMarked());
        }
        
        int highLight = tracks.getOffset();
        LibraryEntry entry = (LibraryEntry)
            tracks.getPageItems().elementAt(highLight);
        // The highlighted template is re-pointed at the current row's values and its marquee text
        // restarts from the beginning.
        this.selGroup.resolveLinks(this.trackValues[highLight]);
        this.selGroup.getItem(0).setVisible(entry.getMarked());
        
        this.selected7.resetScroll();
        this.selected8.resetScroll();
        this.selected9.resetScroll();
    }
    
    private void updateCommands() {
        // The menu is hidden while items are toggled and shown again in finally, even if reading
        // the current track throws.
        this.softKeyMenu.hide2();
        try {
            this.softKeyMenu.showItem((short) 20483);
            this.softKeyMenu.showItem((short) 20485);
            this.softKeyMenu.showItem((short) 20486);
            // All three are shown first and then trimmed: a marked track hides 20483 and 20485,
            // while an unmarked one hides 20486.
            if (tracks.getCurrent().getMarked()) {
                this.softKeyMenu.hideItem((short) 20483);
                this.softKeyMenu.hideItem((short) 20485);
            } else {
                this.softKeyMenu.hideItem((short) 20486);
            }
            // At most 24 favorites
            if (midlet.getNavigator().getEnabledCount() >= 24) {
                this.softKeyMenu.hideItem((short) 20485);
            }
        } finally {
            this.softKeyMenu.show2();
        }
    }
    
    private void setFavorite(boolean mark) {
        // Updates are paused so the refresh and the popup close land together; resumeUpdates runs
        // even if one of them throws.
        display.pauseUpdates();
        
        try {
            LibraryEntry entry = tracks.getCurrent();
            tracks.setEnabled(entry, mark);
            refreshTracks(true);
            showPopup(false);
            // At the limit, "{favsize}" is cached as "24" and a type 3 dialog is shown, which
            // onDialogEvent then dismisses.
            if (tracks.getEnabledCount() >= 24) {
                GameNode.cachePut("{favsize}",
                                          String.valueOf(24));
                display.showDialogShort
                    (3, (short) 16432,
                                 (short) 0, (short) 16404, (short) 0, 0);
            }
        } finally {
            display.resumeUpdates();
        }
    }
    
    private boolean handleCommand(int keyType,int key) {
        // Only keys 1 and 6 move the cursor, and the open popup sees them first; a key the menu
        // consumes never moves the list.
        if (key == 1 || key == 6) {
            // The open menu takes the key first
            boolean exitEarly = softKeyMenu.handleKey(key);
            if (exitEarly) {
                return true;
            }

            // At either end the key is still reported as handled, but nothing moves.
            if (key == 1) {
                if (tracks.isAtStart()) {
                    return true;
                }
            } else if (tracks.isAtEnd()) {
                return true;
            }
            
            display.pauseUpdates();
            try {
                boolean reload;
                // The move returns whether a different page was loaded, which decides whether
                // refreshTracks reloads the row text or only moves the highlight.
                if (key == 1) {
                    reload = tracks.movePrevious();
                } else {
                    reload = tracks.moveNext();
                }
                
                refreshTracks(reload);
            } finally {
                display.resumeUpdates();
            }
        } else {
            return false;
        }
        
        return true;
    }
}
