/*
 * Shows the details of one library entry. The screen has a header, label and value text panels, up
 * to two URL link bars and a four-sided textured box drawn with M3G. The face of the box nearest
 * +z carries the entry's cover art. appear builds every item, the menu and the 3D buffers, then
 * loads the entry that setTrack stored. Left and right keys step through the PagedIndex, queue a
 * quarter turn of the box and retexture the face that turns to +z. A CoverLoader may fetch art in
 * the background and report back through invoke. Animation completions arrive as numbered
 * onCallback messages, which swap the soft-key buttons and chain the exit steps.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import motorola.sawgrass.MainCanvas;

import motorola.sawgrass.LibraryEntry;
import motorola.sawgrass.PagedIndex;

/**
 * Each setCallback(this, n) call in this class passes this object with a message number n, and
 * onCallback later switches on that number.
 */
public final class NowPlayingScreen extends Screen implements Callback2 {
   private FloatTween coverTween;
   private CompositingMode compositing;
   private VertexBuffer[] vertexBuffers;
   private IndexBuffer indexBuffer;
   /**
    * Index 0..3 of the box face whose texture takes the current cover. After one "next", rotation
    * is -90 degrees, which turns face 1 (the +x face) to +z, and currentFace becomes 1.
    */
   private int currentFace;
   private Texture2D[] textures;
   private Appearance[] appearances;
   /**
    * Angle in degrees about the Y axis used by render3D; it is fed from pendingRotation.
    */
   private float rotation;
   /**
    * Degrees still left to turn. skipTrack adds +90 or -90, and render3D drains it by a bounded
    * step per frame, so quick presses queue up: two fast "next" presses leave -180.
    */
   private int pendingRotation;
   private TextItem headerItem;
   private SlidePanel headerPanel;
   private PagedIndex library;
   private LibraryEntry entry;
   /**
    * Comes from the track's countEnabledAddons and decides how many link bars are shown: none,
    * one, or two for any value of 2 or more.
    */
   private int attachmentCount;
   /**
    * Either 0 or 1: the link bar that is highlighted and the attachment that fire opens.
    */
   private int selectedAttachment;
   /**
    * Holds the first two URL attachments found by setTrack, or null when attachmentCount is 0.
    */
   private Attachment[] attachments;
   /**
    * Stays false until the cover panel reports message 21; paint only ticks the link sliders once
    * it is true.
    */
   private boolean coverVisible;
   private StyledItem menuButton;
   private StyledItem selectButton;
   private StyledItem backButton;
   private StyledItem cancelButton;
   private MenuList menu;
   private FadeTransition menuFade;
   private TextItem sectionLabel;
   private TextItem songLabel;
   private TextItem artistLabel;
   private TextItem albumLabel;
   private TextItem extraText;
   private TextItem detailText;
   private ScrollingItem songValue;
   private ScrollingItem artistValue;
   private ScrollingItem albumValue;
   private ImageItem markIcon;
   private int markIconWidth;
   private ImageItem coverFrame;
   private ImageItem prevArrow;
   private ImageItem nextArrow;
   private ItemGroup linkGroup;
   private ImageItem firstLinkBar;
   private TextItem firstLinkText;
   private SmoothBar firstLinkSlider;
   private ImageItem secondLinkBar;
   private TextItem secondLinkText;
   private SmoothBar secondLinkSlider;
   private ItemGroup labelGroup;
   private ItemGroup valueGroup;
   private ItemGroup coverGroup;
   /**
    * Background fetch of the current entry's art; invoke ignores any event whose key is not this
    * object.
    */
   private CoverLoader coverLoader;
   private SlidePanel labelPanel;
   private SlidePanel valuePanel;
   private SlidePanel coverPanel;
   private SmoothBar prevArrowSlider;
   private SmoothBar nextArrowSlider;
   /**
    * The Y and Z translation of the box, parsed from string resources in appear.
    */
   private float coverY;
   private float coverZ;
   private Image defaultCover;
   /**
    * Shared width of both link bar images, equal to the wider of the two link texts. updateLayout
    * sets it, and the up/down link swap reuses it.
    */
   private int linkWidth;

   public final Image getIcon() {
      return this.midlet.loadImage((short)5121);
   }

   /**
    * setTrack must run before this, because refreshTrackInfo at the end reads entry. All other
    * fields, the menu and the 3D data get their first values here.
    */
   public final void appear() {
      this.coverVisible = false;
      ResourceFile resources = this.midlet.getResources();
      // parseFloat throws NumberFormatException if the resource text is not a number, which aborts
      // appear.
      this.coverY = Float.parseFloat(resources.getString((short)24598));
      this.coverZ = Float.parseFloat(resources.getString((short)24599));
      this.defaultCover = resources.getResource((short)4131).readImage();
      this.library = this.midlet.getNavigator();
      this.headerItem = this.display.createHeader((short)16513);
      this.headerPanel = new SlidePanel();
      this.headerPanel.setContent(this.headerItem);
      this.headerPanel.slideInFromTop(this.midlet.percentOf(20));
      this.display.addEntry(this.headerPanel, true);
      this.sectionLabel = new TextItem();
      this.sectionLabel.setTextId((short)16413);
      this.sectionLabel.setX(4);
      this.sectionLabel.setStyleLevel(1);
      this.sectionLabel.setStyleLevel(12);
      this.songLabel = new TextItem();
      this.songLabel.setTextId((short)16406);
      this.songLabel.setX(4);
      this.songLabel.setStyleLevel(1);
      this.artistLabel = new TextItem();
      this.artistLabel.setTextId((short)16407);
      this.artistLabel.setX(4);
      this.artistLabel.setStyleLevel(1);
      this.albumLabel = new TextItem();
      this.albumLabel.setTextId((short)16408);
      this.albumLabel.setX(4);
      this.albumLabel.setStyleLevel(1);
      this.detailText = new TextItem();
      this.detailText.setTextId((short)16409);
      this.detailText.setX(this.midlet.getBackgroundColor());
      this.detailText.setStyleLevel(13);
      this.detailText.hide();
      this.songValue = new ScrollingItem();
      this.songValue.setTextId((short)16410);
      this.songValue.setStyleLevel(2);
      this.artistValue = new ScrollingItem();
      this.artistValue.setTextId((short)16411);
      this.artistValue.setStyleLevel(2);
      this.albumValue = new ScrollingItem();
      this.albumValue.setTextId((short)16412);
      this.albumValue.setStyleLevel(2);
      this.coverFrame = new ImageItem();
      this.coverFrame.setXCenter(50);
      this.coverFrame.setStyleFlags(17);
      this.coverFrame.setStyleLevel(3);
      this.coverFrame.setImageId((short)5122);
      this.markIcon = new ImageItem();
      this.markIcon.setImageId((short)4128);
      this.markIcon.setStyleLevel(3);
      this.markIcon.setStyleFlags(6);
      this.markIcon.setX(this.midlet.getBackgroundColor());
      this.markIconWidth = this.markIcon.getWidth();
      this.extraText = new TextItem();
      this.extraText.setStyleLevel(13);
      this.extraText.setTextId((short)16436);
      this.extraText.setX(this.midlet.getBackgroundColor() << 1);
      this.prevArrow = new ImageItem();
      this.prevArrow.setStyleLevel(3);
      this.prevArrow.setStyleFlags(10);
      this.prevArrowSlider = new SmoothBar(this.prevArrow, (short)4129);
      // An arrow slider starts reset when the index is already at that end, so no arrow is offered
      // for a direction that skipTrack would refuse.
      if(this.library.isAtStart()) {
         this.prevArrowSlider.reset();
      }

      this.nextArrow = new ImageItem();
      this.nextArrow.setStyleLevel(3);
      this.nextArrow.setStyleFlags(6);
      this.nextArrowSlider = new SmoothBar(this.nextArrow, (short)4130);
      if(this.library.isAtEnd()) {
         this.nextArrowSlider.reset();
      }

      int arrowGap = resources.getInt((short)24586);
      // The arrows sit arrowGap pixels outside the left and right edges of the cover frame, so
      // they must be placed after the frame's X is set.
      this.prevArrow.setX(this.coverFrame.getX() - arrowGap);
      this.nextArrow.setX(this.coverFrame.getRight() + arrowGap);
      this.firstLinkText = new TextItem();
      this.firstLinkText.setXCenter(50);
      this.firstLinkText.setStyleFlags(3);
      this.firstLinkText.setStyleLevel(1);
      this.firstLinkBar = new ImageItem();
      this.firstLinkBar.setXCenter(50);
      this.firstLinkBar.setStyleFlags(17);
      this.firstLinkBar.setImage(BarImages.getBarImage(1, 50));
      this.firstLinkBar.apply();
      // Each SmoothBar drives its bar toward the targets set in updateLayout (0 or 100) and has
      // the matching text as its listener. The second pair copies the first pair's styling.
      this.firstLinkSlider = new SmoothBar(this.firstLinkBar);
      this.firstLinkSlider.setListener(this.firstLinkText);
      this.secondLinkText = new TextItem();
      this.secondLinkText.copyFrom(this.firstLinkText);
      this.secondLinkBar = new ImageItem();
      this.secondLinkBar.copyFrom(this.firstLinkBar);
      this.secondLinkSlider = new SmoothBar(this.secondLinkBar);
      this.secondLinkSlider.setListener(this.secondLinkText);
      this.linkGroup = new ItemGroup();
      this.linkGroup.append2(this.firstLinkBar);
      this.linkGroup.append2(this.firstLinkText);
      this.linkGroup.append2(this.secondLinkBar);
      this.linkGroup.append2(this.secondLinkText);
      int top = this.midlet.getResources().getInt((short)24597);
      this.coverFrame.setY(top);
      // Stacks the links below the cover: if top were 10, the frame height 60 and getPrimaryColor
      // 4, the first bar would sit at 74. The second bar goes one bar height plus 4 below that.
      int firstLinkY = top + this.coverFrame.getHeight() + this.midlet.getPrimaryColor();
      this.firstLinkBar.setY(firstLinkY);
      this.firstLinkText.setY(this.firstLinkBar.getCenterX());
      int secondLinkY = firstLinkY + this.firstLinkBar.getHeight() + this.midlet.getPrimaryColor();
      this.secondLinkBar.setY(secondLinkY);
      this.secondLinkText.setY(this.secondLinkBar.getCenterX());
      UiComponent[] labels = new UiComponent[]{this.songLabel, this.artistLabel, this.albumLabel};
      ScrollingItem[] values = new ScrollingItem[]{this.songValue, this.artistValue, this.albumValue};
      UiComponent[] coverItems = new UiComponent[]{this.coverFrame, this.prevArrow, this.nextArrow};
      UiComponent.setStyleLevelAll(labels, 1);
      UiComponent.setStyleLevelAll(values, 2);
      ScrollingItem.resetScrolling((UiComponent[])values, GameNode.getSharedBounds().getWidth() - this.midlet.getBackgroundColor());
      // Three panels slide in over the same duration. Only the cover panel asks for a completion
      // message (21), and that message starts the cover tween.
      this.labelGroup = new ItemGroup();
      this.labelGroup.append2(this.sectionLabel);
      this.labelGroup.appendAll(labels);
      this.labelPanel = new SlidePanel();
      this.labelPanel.setContent(this.labelGroup);
      this.labelPanel.slideInFromLeft(this.midlet.percentOf(20));
      this.display.addEntry(this.labelPanel, true);
      this.valueGroup = new ItemGroup();
      this.valueGroup.append2(this.markIcon);
      this.valueGroup.append2(this.extraText);
      this.valueGroup.append2(this.detailText);
      this.valueGroup.appendAll(values);
      this.valuePanel = new SlidePanel();
      this.valuePanel.setContent(this.valueGroup);
      this.valuePanel.slideInFromBottom(this.midlet.percentOf(20));
      this.display.addEntry(this.valuePanel, true);
      this.coverGroup = new ItemGroup();
      this.coverGroup.appendAll(coverItems);
      this.coverPanel = new SlidePanel();
      this.coverPanel.setContent(this.coverGroup);
      this.coverPanel.slideInFromLeft(this.midlet.percentOf(20));
      this.coverPanel.setCallback(this, 21);
      this.display.addEntry(this.coverPanel, true);
      // Menu and back buttons show while the menu is closed. Select and cancel start hidden, and
      // onCallback(1) swaps them in.
      this.menuButton = this.display.createLeftButton((short)16389);
      this.backButton = this.display.createRightButton((short)16385);
      this.selectButton = this.display.createLeftButton((short)16392);
      this.selectButton.hide();
      this.cancelButton = this.display.createRightButton((short)16393);
      this.cancelButton.hide();
      ItemGroup buttons = this.display.getBarItems();
      buttons.append2(this.menuButton);
      buttons.append2(this.backButton);
      buttons.append2(this.selectButton);
      buttons.append2(this.cancelButton);
      this.display.showSoftBar();
      this.menu = this.display.createFooter();
      // Each addItem pairs a text id with the command id that onKeyPressed switches on.
      // updateCommands later hides some of them according to the entry.
      this.menu.addItem((short)16415, (short)20485);
      this.menu.addItem((short)16416, (short)20486);
      this.menu.addItem((short)16417, (short)20487);
      this.menu.addItem((short)16405, (short)20484);
      this.menu.addItem((short)16388, (short)20481);
      this.menu.addItem((short)16386, (short)20482);
      this.menu.addItem((short)16387, (short)20483);
      this.menu.show2();
      this.menuFade = new FadeTransition();
      this.menuFade.setDuration(this.midlet.percentOf(20));
      // menuFade owns the menu. onKeyPressed adds it to fade the menu in, and showDialog replaces
      // it with message 2 or 3 to close.
      this.menuFade.setOwner(this.menu);
      this.display.init3d();
      // Runs from 0 to 1 over a duration of 4 and gives the box's X/Y scale in render3D. The box
      // is not drawn at 0, so it stays hidden until message 21 adds this tween to the display.
      this.coverTween = new FloatTween();
      this.coverTween.setRange(0.0F, 1.0F);
      this.coverTween.setDuration(4);
      // four side faces of a cube around the Y axis, sized from the cover frame
      short half = (short)((this.coverFrame.getWidth() - 12) / 2);
      // For example, a frame 112 wide gives half = (112-12)/2 = 50 and negHalf = -50, so each face
      // spans 100 units.
      short negHalf = (short)-half;
      // Each row holds four x,y,z corners of one face in triangle-strip order. Row 0 lies at
      // z=+half, row 1 at x=+half, row 2 at z=-half and row 3 at x=-half, so rows 0 to 3 walk
      // round the Y axis.
      short[][] positions = new short[][]{{half, half, half, negHalf, half, half, half, negHalf, half, negHalf, negHalf, half}, {half, half, negHalf, half, half, half, half, negHalf, negHalf, half, negHalf, half},
            {negHalf, half, negHalf, half, half, negHalf, negHalf, negHalf, negHalf, half, negHalf, negHalf}, {negHalf, half, half, negHalf, half, negHalf, negHalf, negHalf, half, negHalf, negHalf, negHalf}};
      // One normal per corner, pointing out of the matching face, at full byte length 127.
      byte[][] normals = new byte[][]{{0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127}, {127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0},
            {0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0, -127}, {-127, 0, 0, -127, 0, 0, -127, 0, 0, -127, 0, 0}};
      // The corners (1,0), (0,0), (1,1), (0,1) follow the corner order of every position row, so
      // all four faces share one texture mapping.
      short[] texCoords = new short[]{1, 0, 0, 0, 1, 1, 0, 1};
      this.compositing = new CompositingMode();
      // 64 is CompositingMode.ALPHA. The 0.01 threshold drops texels that are almost fully
      // transparent, and the depth offset pushes the box's depth values.
      this.compositing.setAlphaThreshold(0.01F);
      this.compositing.setBlending(64);
      this.compositing.setDepthOffset(1.0F, 1.0F);
      Image coverImage = this.midlet.loadImage((short)4131);
      // Every face starts with these same padded pixels; setCoverImage later replaces only one
      // face's image at a time.
      int[] pixels = PixelImages.padCentered(PixelImages.readPixels(coverImage), 3);
      int width = PixelImages.getWidth(pixels);
      int height = PixelImages.getHeight(pixels);
      this.vertexBuffers = new VertexBuffer[4];
      this.appearances = new Appearance[4];
      this.textures = new Texture2D[4];

      for(int face = 0; face < 4; ++face) {
         short[] facePositions = positions[face];
         byte[] faceNormals = normals[face];
         // The third argument is bytes per component: positions and texture coordinates are 16-bit
         // shorts, and normals are single bytes. The vertex count is the array length divided by
         // the component count, which is 4 here.
         VertexArray positionArray = new VertexArray(facePositions.length / 3, 3, 2);
         positionArray.set(0, facePositions.length / 3, facePositions);
         VertexArray normalArray = new VertexArray(faceNormals.length / 3, 3, 1);
         normalArray.set(0, faceNormals.length / 3, faceNormals);
         VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
         texCoordArray.set(0, texCoords.length / 2, texCoords);
         VertexBuffer buffer = new VertexBuffer();
         // A scale of 1 with a null bias keeps the positions in the raw short units computed
         // above.
         buffer.setPositions(positionArray, 1.0F, null);
         buffer.setNormals(normalArray);
         buffer.setTexCoords(0, texCoordArray, 1.0F, null);
         this.vertexBuffers[face] = buffer;
         // 100 is Image2D.RGBA. Each face gets its own Image2D and Texture2D, so the faces can
         // later show different covers.
         Image2D image2d = new Image2D(100, width, height);
         image2d.set(0, 0, width, height, PixelImages.toByteArray(pixels));
         Texture2D texture = new Texture2D(image2d);
         // These are the M3G values for base-level mipmap filtering, linear image filtering and
         // clamped wrapping on both axes.
         texture.setFiltering(208, 209);
         texture.setWrapping(240, 240);
         texture.setBlending(228);
         texture.setImage(image2d);
         this.textures[face] = texture;
         Appearance appearance = new Appearance();
         appearance.setTexture(0, this.textures[face]);
         // All four appearances share the display's material and the single compositing mode.
         appearance.setMaterial(this.display.getMaterial());
         appearance.setCompositingMode(this.compositing);
         this.appearances[face] = appearance;
      }

      int[] stripLengths = new int[]{4};
      this.currentFace = 0;
      // One strip of four indices starting at 0 makes two triangles per face; all four vertex
      // buffers share it.
      this.indexBuffer = new TriangleStripArray(0, stripLengths);
      this.refreshTrackInfo();
      // With 25 or more entries and the current one flagged, the screen stores "25" under
      // {libsize} and shows notice 3. onDialogEvent dismisses that notice on result 203.
      if(this.library.getCount() >= 25 && this.entry.getFlagged()) {
         GameNode.cachePut("{libsize}", String.valueOf(25));
         this.display.showDialogShort(3, (short)16431, (short)0, (short)16404, (short)0, 0);
      }
   }

   public final void onStop() {
      this.updateLayout();
   }

   /**
    * Clearing the flag makes the check at the end of appear fail for this entry until the flag is
    * set again. If the menu is open, exit runs through the menu fade, whose message 3 leads to
    * resetAnimation; otherwise resetAnimation starts at once.
    */
   public final void disappear() {
      if(this.entry != null) {
         this.entry.setFlagged(false);
      }

      if(this.menu.isVisible()) {
         this.showDialog(true);
      } else {
         this.resetAnimation();
      }
   }

   /**
    * Draws the 2D layers back to front: header, labels, values, cover frame, then links. The clip
    * is widened to the display height for this and restored from the shared bounds afterwards.
    */
   public final void paint(Graphics g) {
      if(this.coverVisible) {
         // Because this tick waits for coverVisible, the links only start animating after the
         // cover panel has finished arriving.
         this.firstLinkSlider.tick();
         this.secondLinkSlider.tick();
      }

      g.setClip(0, 0, GameNode.getSharedBounds().getWidth(), this.display.getHeight());
      this.headerPanel.paint(g);
      this.labelPanel.paint(g);
      this.valuePanel.paint(g);
      this.coverPanel.paint(g);
      this.linkGroup.paint(g);
      GameNode.getSharedBounds().applyClip(g);
   }

   public final void render3D(Graphics3D g3d, Transform transform) {
      // Moves at most maxStep degrees of pendingRotation into rotation per frame and keeps its
      // sign. With -90 pending and a limit of 40, the frames move -40, -40, then -10.
      if(this.pendingRotation != 0) {
         int maxStep = GameNode.toUnits(23, 1);
         int step;
         if(this.pendingRotation < 0) {
            step = Math.max(this.pendingRotation, -maxStep);
         } else {
            step = Math.min(this.pendingRotation, maxStep);
         }

         this.pendingRotation -= step;
         this.rotation += (float)step;
      }

      float scale;
      // scale comes from coverTween, and a value of 1 skips the scale call. Transforms compose as
      // translate, scale, rotate, so the box turns about its own Y axis, then X and Y are scaled
      // (Z is not), then it is moved to (0, coverY, coverZ).
      if((scale = this.coverTween.getCurrent()) != 0.0F) {
         transform.setIdentity();
         transform.postTranslate(0.0F, this.coverY, this.coverZ);
         if(scale != 1.0F) {
            transform.postScale(scale, scale, 1.0F);
         }

         transform.postRotate(this.rotation, 0.0F, 1.0F, 0.0F);

         // Draws all four faces every frame, each with its own vertex buffer and appearance, all
         // sharing the one strip index.
         for(int i = 0; i < 4; ++i) {
            g3d.render(this.vertexBuffers[i], this.indexBuffer, this.appearances[i], transform);
         }
      }

   }

   /**
    * Draws the soft bar and then the menu fade above it. The arrow sliders tick here on every
    * frame, unlike the link sliders, which wait for coverVisible.
    */
   public final void paintOverlay(Graphics g) {
      this.display.paintBar(g);
      this.menuFade.paint(g);
      this.prevArrowSlider.tick();
      this.nextArrowSlider.tick();
   }

   /**
    * Keys are tried in this order: fire, cancel key, right soft key, left soft key. Any other
    * action except up (1) and down (6) goes to skipTrack. Up and down go to the menu first and
    * otherwise move the link highlight.
    */
   public final boolean onKeyPressed(int keyCode, int gameAction) {
      // Fire (8) with the menu open is rewritten as the left soft key, so it picks the
      // highlighted item. 9999 keeps it from matching any game action below. With the menu closed
      // and the first link focused, fire opens the selected attachment's URL instead.
      if(gameAction == 8) {
         if(this.menu.isVisible()) {
            keyCode = ((MainCanvas)this.display).getLeftSoftKey();
            gameAction = 9999;
         } else if(this.firstLinkText.isVisible()) {
            // Style 18 is applied only for the duration of the openUrl call, then set back to 1.
            this.firstLinkText.setStyleLevel(18);
            this.midlet.openUrl(this.attachments[this.selectedAttachment].getUri());
            this.firstLinkText.setStyleLevel(1);
            return true;
         }
      }

      // With the menu open, both cancel and the right soft key close it through showDialog(false),
      // whose message 2 restores the menu and back buttons. With the menu closed, cancel shows
      // overlay 3 and the right soft key goes to game 2.
      if(keyCode == ((MainCanvas)this.display).getCancelKey()) {
         if(this.menu.isVisible()) {
            this.cancelButton.setSelected(true);
            this.showDialog(false);
         } else {
            this.midlet.showOverlay(3);
         }

         return true;
      } else if(keyCode == ((MainCanvas)this.display).getRightSoftKey()) {
         if(this.menu.isVisible()) {
            this.cancelButton.setSelected(true);
            this.showDialog(false);
         } else {
            this.backButton.setSelected(true);
            this.midlet.showGame(2);
         }

         return true;
      } else if(keyCode == ((MainCanvas)this.display).getLeftSoftKey()) {
         if(this.menu.isVisible()) {
            this.selectButton.setSelected(true);
            // Each case handles a command id added in appear. Any unknown id just closes the menu.
            short selectedId = this.menu.getSelectedId();
            switch(selectedId) {
            case 20481:
               this.midlet.showOverlay(3);
               break;
            case 20482:
               this.midlet.showResults();
               break;
            case 20483:
               this.display.showDialogShort(1, (short)17409, (short)0, (short)16394, (short)16395, 0);
               break;
            case 20484:
               this.display.showDialogShort(2, (short)17410, (short)0, (short)16394, (short)16395, 0);
               break;
            case 20485:
               this.midlet.showDetail(this.entry);
               break;
            case 20486:
               this.setFavorite(true);
               break;
            case 20487:
               this.setFavorite(false);
               break;
            default:
               this.showDialog(false);
            }
         } else {
            // Opening the menu: refresh which commands apply, select the first row, start the fade
            // unless it is already fading in, and ask for message 1 to swap in select and cancel.
            // resumeUpdates sits in finally, so it runs even if addEntry throws.
            this.menuButton.setSelected(true);
            this.updateCommands();
            this.menu.resetSelection(0);
            if(!this.menuFade.isFadingIn()) {
               this.menuFade.toggle();
            }

            this.menuFade.setCallback(this, 1);
            this.display.pauseUpdates();

            try {
               this.display.addEntry(this.menuFade, true);
            } finally {
               this.display.resumeUpdates();
            }
         }

         return true;
      } else if(gameAction != 6 && gameAction != 1) {
         // skipTrack returns false when it does nothing, so those keys are reported as unhandled.
         return this.skipTrack(gameAction);
      } else if(this.menu.handleKey(gameAction)) {
         return true;
      } else {
         // up/down moves the highlight between the two attachment links
         if(this.attachmentCount >= 2) {
            // Down on link 0 moves to link 1 and swaps the bar images; up on link 1 moves back.
            // Down on link 1 or up on link 0 changes nothing, but the key still counts as handled.
            if(gameAction == 6) {
               if(this.selectedAttachment == 0) {
                  ++this.selectedAttachment;
                  this.firstLinkSlider.setImage(BarImages.getBarImage(0, this.linkWidth));
                  this.secondLinkSlider.setImage(BarImages.getBarImage(1, this.linkWidth));
               }
            } else if(this.selectedAttachment == 1) {
               --this.selectedAttachment;
               this.firstLinkSlider.setImage(BarImages.getBarImage(1, this.linkWidth));
               this.secondLinkSlider.setImage(BarImages.getBarImage(0, this.linkWidth));
            }
         }

         return true;
      }
   }

   public final boolean onKeyRepeated(int keyCode, int gameAction) {
      // Up and down repeat within the menu. Other repeats, including up and down that the menu
      // refuses, go to skipTrack, so holding left or right keeps stepping through tracks while the
      // menu is closed.
      return (gameAction == 6 || gameAction == 1) && this.menu.handleKey(gameAction)?true:this.skipTrack(gameAction);
   }

   public final void onDialogEvent(int dialogId, int result, boolean confirmed) {
      // Dialog ids: 1 and 2 come from menu commands 20483 and 20484, 3 from the notice at the end
      // of appear, and 4 from setFavorite.
      switch(dialogId) {
      case 1:
         // Result 203 clears the select highlight, closes the menu if confirmed, and always
         // dismisses the dialog. Result 204 with confirmation ends the application through
         // destroyApp(true).
         if(result == 203) {
            this.selectButton.setSelected(false);
            if(confirmed) {
               this.showDialog(false);
            }

            this.display.dismissDialog();
            return;
         }

         if(result == 204 && confirmed) {
            ((AppMidlet)this.midlet).destroyApp(true);
            return;
         }
         break;
      case 2:
         if(result == 203) {
            this.selectButton.setSelected(false);
            if(confirmed) {
               // Shows another dialog under the same id, then removes the current entry with
               // painting suspended. resumePaint sits in finally, so it runs even if the removal
               // or the refresh throws.
               this.display.showDialogFull(dialogId, new Short((short)16425), (short)16429, (short)0, (short)0, 0);
               this.display.suspendPaint();

               try {
                  this.library.removeCurrent();
                  // An index left empty switches to menu 2. Otherwise the new current entry is
                  // loaded and the arrows are retargeted: 0 at an end, 50 otherwise.
                  if(this.library.isEmpty()) {
                     this.midlet.showMenu(2);
                  } else {
                     this.showDialog(false);
                     this.setTrack(this.library.getCurrent());
                     this.refreshTrackInfo();
                     this.prevArrowSlider.setTarget(this.library.isAtStart()?0:50);
                     this.nextArrowSlider.setTarget(this.library.isAtEnd()?0:50);
                  }
               } finally {
                  this.display.resumePaint();
               }
            }

            this.display.dismissDialog();
         }
         break;
      case 3:
      case 4:
         // Notices 3 and 4 close on result 203; any other result for them is ignored.
         if(result == 203) {
            this.display.dismissDialog();
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void onCallback(int message) {
      // Message 1 (menu faded in) swaps in select and cancel, and 2 (menu closed) restores menu
      // and back, then re-lays out. 3 continues the exit through resetAnimation, 11 and 12 clear
      // highlights, and 13 starts the exit through showDialog(true). 21 (cover panel arrived)
      // starts the cover tween. 23 (cover tween done) replaces the four panels and asks the cover
      // panel for 22, which hides the soft bar.
      switch(message) {
      case 1:
         this.menuButton.hide();
         this.backButton.hide();
         this.menuButton.setSelected(false);
         this.backButton.setSelected(false);
         this.selectButton.show();
         this.cancelButton.show();
         return;
      case 2:
         this.selectButton.hide();
         this.cancelButton.hide();
         this.selectButton.setSelected(false);
         this.cancelButton.setSelected(false);
         this.menuButton.show();
         this.backButton.show();
         this.updateLayout();
         return;
      case 3:
         this.resetAnimation();
         return;
      case 11:
         this.selectButton.setSelected(false);
         return;
      case 12:
         this.selectButton.setSelected(false);
         this.cancelButton.setSelected(false);
         return;
      case 13:
         this.showDialog(true);
         break;
      case 21:
         this.coverVisible = true;
         this.display.addEntry(this.coverTween, true);
         return;
      case 22:
         this.display.hideSoftBar();
         return;
      case 23:
         this.display.replaceEntry(this.headerPanel, true);
         this.display.replaceEntry(this.labelPanel, true);
         this.display.replaceEntry(this.valuePanel, true);
         this.display.replaceEntry(this.coverPanel, true);
         this.coverPanel.setCallback(this, 22);
         return;
      default:
         break;
      }

   }

   /**
    * true is used on exit and yields message 3; false is an ordinary close and yields message 2.
    * resumeUpdates sits in finally, so updates resume even if replaceEntry throws.
    */
   private void showDialog(boolean state) {
      this.menuFade.setCallback(this, state?3:2);
      this.display.pauseUpdates();

      try {
         this.display.replaceEntry(this.menuFade, true);
      } finally {
         this.display.resumeUpdates();
      }

   }

   /**
    * Replaces the cover tween with message 23, so the panels are handled once it ends, and sends
    * every link and arrow slider to 0.
    */
   private void resetAnimation() {
      this.coverTween.setCallback(this, 23);
      this.display.replaceEntry(this.coverTween, true);
      this.firstLinkSlider.setTarget(0);
      this.secondLinkSlider.setTarget(0);
      this.prevArrowSlider.setTarget(0);
      this.nextArrowSlider.setTarget(0);
   }

   /**
    * Scans the add-ons in order and keeps the first two whose isUrl is true, stopping early:
    * add-ons [file, url A, url B, url C] give [A, B]. The highlight goes back to the first link.
    * skipTrack calls this before refreshTrackInfo.
    */
   public final void setTrack(LibraryEntry track) {
      this.entry = track;
      Track trackInfo = track.getTrack();
      this.selectedAttachment = 0;
      this.attachmentCount = trackInfo.countEnabledAddons();
      if(this.attachmentCount > 0) {
         Vector found = new Vector(2);
         int addonCount = trackInfo.getAddonCount();

         for(int i = 0; i < addonCount; ++i) {
            Attachment attachment = trackInfo.getAddon(i);
            if(attachment.isUrl()) {
               found.addElement(attachment);
               if(found.size() == 2) {
                  break;
               }
            }
         }

         // The array length equals the number of URLs found, so it is 1 when only one URL was
         // seen.
         this.attachments = new Attachment[found.size()];
         found.copyInto(this.attachments);
      } else {
         this.attachments = null;
      }

   }

   /**
    * Stores the entry's fields under GameNode cache keys, with null strings stored as empty, then
    * updates the cover, the link texts and the layout.
    */
   private void refreshTrackInfo() {
      Track trackInfo = this.entry.getTrack();
      // The default cover goes onto the current face first, so a failed or pending fetch still
      // replaces the previous track's art on that face.
      this.setCoverImage(this.defaultCover);
      // The track number is 1-based: index 0 is stored as "1".
      GameNode.cachePut("{track-num}", String.valueOf(this.library.getIndex() + 1));
      GameNode.cachePut("{id-date}", this.entry.getDateString());
      String value = trackInfo.getDisplayTitle();
      if(value == null) {
         value = "";
      }

      GameNode.cachePut("{song-name}", value);
      String artist = trackInfo.getArtistNames();
      if(artist == null) {
         artist = "";
      }

      GameNode.cachePut("{artist-name}", artist);
      String album = trackInfo.getBaseArtUrl();
      if(album == null) {
         album = "";
      }

      GameNode.cachePut("{album-name}", album);
      // Bytes returned by library.encode take priority. Only when it returns null and the data
      // kind is "url" does a CoverLoader start, and it answers through invoke.
      byte[] coverData = this.library.encode(this.entry);
      if(coverData != null) {
         try {
            this.setCoverImage(Image.createImage(coverData, 0, coverData.length));
         } catch (Throwable e) {
            // undecodable cached cover: keep the default one
         }
      } else {
         String dataKind = trackInfo.getDataKind();
         if("url".equals(dataKind)) {
            this.coverLoader = new CoverLoader(trackInfo.getDataSource(), this);
            this.coverLoader.start();
         }
      }

      // Each link caption is the attachment icon's name, or "?" when Reference.isPresent is false.
      if(this.attachmentCount >= 1) {
         Reference firstIcon = this.attachments[0].getIcon();
         this.firstLinkText.setText(Reference.isPresent(firstIcon)?firstIcon.getName():"?");
         if(this.attachmentCount >= 2) {
            Reference secondIcon = this.attachments[1].getIcon();
            this.secondLinkText.setText(Reference.isPresent(secondIcon)?secondIcon.getName():"?");
         }
      }

      // The value scrollers are told of the change before updateLayout, and the groups after it.
      this.songValue.onChanged();
      this.artistValue.onChanged();
      this.albumValue.onChanged();
      this.updateLayout();
      this.labelGroup.onChanged();
      this.valueGroup.onChanged();
      this.coverGroup.onChanged();
   }

   private void updateCommands() {
      // The menu stays hidden while its items change; show2 sits in finally, so the menu returns
      // even if a call throws.
      this.menu.hide2();

      try {
         this.menu.hideItem((short)20484);
         this.menu.hideItem((short)20486);
         this.menu.hideItem((short)20487);
         // An unmarked entry shows 20484 and 20486; a marked one shows only 20487.
         if(!this.entry.getMarked()) {
            this.menu.showItem((short)20484);
            this.menu.showItem((short)20486);
         } else {
            this.menu.showItem((short)20487);
         }

         // At 24 favourites or more, 20486 is hidden whatever the marked state.
         if(this.library.getEnabledCount() >= 24) {
            this.menu.hideItem((short)20486);
         }
      } finally {
         this.menu.show2();
      }

   }

   private void updateLayout() {
      // With no attachments both link bars go to 0. Otherwise both images are rebuilt at the wider
      // text width, with variant 1 on the selected bar: selection 1 gives the first bar 0 and the
      // second bar 1. The second bar only targets 100 when there are at least two links.
      if(this.attachmentCount < 1) {
         this.firstLinkSlider.setTarget(0);
         this.secondLinkSlider.setTarget(0);
      } else {
         this.linkWidth = Math.max(this.firstLinkText.getWidth(), this.secondLinkText.getWidth());
         this.firstLinkSlider.setImage(BarImages.getBarImage(this.selectedAttachment == 0?1:0, this.linkWidth));
         this.firstLinkSlider.setTarget(100);
         if(this.attachmentCount >= 2) {
            this.secondLinkSlider.setImage(BarImages.getBarImage(this.selectedAttachment == 1?1:0, this.linkWidth));
            this.secondLinkSlider.setTarget(100);
         } else {
            this.secondLinkSlider.setTarget(0);
         }
      }

      UiComponent[] labels = new UiComponent[]{this.sectionLabel, this.songLabel, this.artistLabel, this.albumLabel};
      // Labels stack below the header with getPrimaryColor as both the starting gap and the
      // spacing. They then share a column offset by the mark icon width, and layoutPairs places
      // each value beside its label.
      UiComponent.layoutVertical(labels, this.headerItem.getBottom() + this.midlet.getPrimaryColor(), this.midlet.getPrimaryColor());
      TextItem[] items = new TextItem[]{this.sectionLabel, this.songLabel, this.artistLabel, this.albumLabel};
      TextItem.layoutGroup(items, this.midlet.getBackgroundColor() + this.markIconWidth);
      items = new TextItem[]{this.sectionLabel, this.detailText, this.songLabel, this.songValue, this.artistLabel, this.artistValue, this.albumLabel, this.albumValue};
      TextItem.layoutPairs(items, this.midlet.getCursorColor());
      this.extraText.setY(this.detailText.getY());
      this.markIcon.setY(this.songLabel.getBottom());
      // The mark icon sits under the song label and is shown only for marked entries.
      this.markIcon.setVisible(this.entry.getMarked());
      int arrowY = this.coverFrame.getCenterX();
      this.prevArrow.setY(arrowY);
      this.nextArrow.setY(arrowY);
   }

   public final void invoke(Object key, int event, Object param) {
      // Only events 203 and 204 act. On 203 with null there is no art, so the data URL is cleared
      // and library.accepts records the entry. On 203 with bytes, the image is decoded first; only
      // if that succeeds is the URL cleared, the bytes stored through library.decode and the
      // texture set. A decode failure is logged and then handled like null.
      if(key == this.coverLoader) {
         switch(event) {
         case 201:
         case 202:
         case 205:
         default:
            break;
         case 203:
            if(param == null) {
               this.entry.getTrack().clearDataUrl();
               this.library.accepts(this.entry);
            } else {
               try {
                  // If param is not a byte[], the cast fails and the outer handler logs it without
                  // touching the entry.
                  byte[] data = (byte[])param;

                  try {
                     Image image = Image.createImage(data, 0, data.length);
                     this.entry.getTrack().clearDataUrl();
                     this.library.decode(this.entry, data);
                     // setCoverImage writes to currentFace as it stands when the data arrives.
                     this.setCoverImage(image);
                  } catch (Throwable e) {
                     ((AppMidlet)this.midlet).logObjectError(this, "cover art found but failed", e);
                     this.entry.getTrack().clearDataUrl();
                     this.library.accepts(this.entry);
                  }
               } catch (Throwable e) {
                  ((AppMidlet)this.midlet).logObjectError(this, "cover art general", e);
               }
            }
            break;
         case 204:
            ((AppMidlet)this.midlet).logObjectError(this, "cover art big fail", (Throwable)param);
         }
      }

   }

   /**
    * Enables or disables the entry in the library, reloads its info and closes the menu. Once the
    * enabled count reaches 24, it stores "24" under {favsize} and shows notice 4.
    */
   private void setFavorite(boolean state) {
      this.library.setEnabled(this.entry, state);
      this.refreshTrackInfo();
      this.showDialog(false);
      if(this.library.getEnabledCount() >= 24) {
         GameNode.cachePut("{favsize}", String.valueOf(24));
         this.display.showDialogShort(4, (short)16432, (short)0, (short)16404, (short)0, 0);
      }

   }

   /**
    * Pads the image's pixels, builds a new RGBA Image2D and swaps it into the texture of
    * currentFace only; the other three faces keep their images.
    */
   private void setCoverImage(Image image) {
      int[] pixels = PixelImages.padCentered(PixelImages.readPixels(image), 3);
      int width = PixelImages.getWidth(pixels);
      int height = PixelImages.getHeight(pixels);
      Image2D image2d = new Image2D(100, width, height);
      image2d.set(0, 0, width, height, PixelImages.toByteArray(pixels));
      this.textures[this.currentFace].setImage(image2d);
   }

   /**
    * Left (2) steps back and right (5) steps forward, unless the menu is open or the index is at
    * that end. Going back from face 0 adds +90 to pendingRotation and wraps currentFace to 3, the
    * -x face that turns to +z. The entry being left has its flag cleared first.
    */
   private boolean skipTrack(int gameAction) {
      if(this.menu.isVisible()) {
         return false;
      } else if(gameAction == 2) {
         if(!this.library.isAtStart()) {
            this.entry.setFlagged(false);
            this.setTrack(this.library.previousItem());
            this.pendingRotation += 90;
            --this.currentFace;
            if(this.currentFace < 0) {
               this.currentFace = 3;
            }

            this.refreshTrackInfo();
            // The arrow for the direction just taken uses updateTarget (0 at an end, else 50). The
            // other arrow is set to 50, because a step back the other way is now possible.
            this.prevArrowSlider.updateTarget(this.library.isAtStart()?0:50);
            this.nextArrowSlider.setTarget(50);
            return true;
         } else {
            return false;
         }
      } else if(gameAction == 5 && !this.library.isAtEnd()) {
         this.entry.setFlagged(false);
         this.setTrack(this.library.nextItem());
         this.pendingRotation -= 90;
         ++this.currentFace;
         if(this.currentFace >= 4) {
            this.currentFace = 0;
         }

         this.refreshTrackInfo();
         this.nextArrowSlider.updateTarget(this.library.isAtEnd()?0:50);
         this.prevArrowSlider.setTarget(50);
         return true;
      } else {
         return false;
      }
   }
}
