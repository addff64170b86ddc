/*
 * Shows a text file or an image read from resourceUrl on a canvas, with scroll bars, key and
 * pointer scrolling, and zoom for images. The constructor starts a loader thread whose run calls
 * loadContent, which decodes the bytes and sets contentType to 0 for text lines or 1 for an image.
 * A second thread shows a timeout message if loaded is still false after 30 seconds. paint draws
 * the loading screen, a message or the content, then the scroll bars and title. Key, pointer and
 * command handlers change scrollX and scrollY, call clampScroll and updateThumbs to keep offsets
 * and thumbs consistent, then repaint.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loader thread writes loading, loaded and the content fields, and the UI callbacks read them.
 * paint and keyPressed return early while painting or loading is set.
 */
public final class DocumentViewer extends BaseCanvas implements CommandListener, Runnable
{
  /**
   * Entries and index given to setEntries. They are only handed on to MailAction or
   * AttachmentListScreen when the user leaves this viewer.
   */
  private MailEntry[] entries = null;
  private int entryIndex = -1;
  private Command zoomInCommand;
  private Command zoomOutCommand;
  /**
   * Image zoom in percent. The zoom commands change it in steps of 25 between 50 and 200, and the
   * title shows it whenever it is not 100.
   */
  private int zoomPercent = 100;
  /**
   * 0 selects text and 1 an image. loadContent sets it after decoding, and every paint, scroll and
   * thumb computation branches on it.
   */
  private byte contentType;

  /**
   * Pointer position at the last pan step, used to turn drag events into deltas. pointerReleased
   * resets both to 0.
   */
  private int lastX;
  private int lastY;

  /**
   * Where goBack and the info command return to. When it is null, goBack simply shows
   * previousDisplay.
   */
  private MailMessage returnTarget = null;
  private int returnIndex = -1;
  private String textContent;
  private Image originalImage, scaledImage;
  /**
   * Text split by MailUtils.splitLines. It is set only for text content, and paint, clampScroll
   * and updateThumbs read its length.
   */
  private String[] lines;
  private Displayable previousDisplay;

  /**
   * Widest line in pixels. paint updates it only from lines wider than viewWidth, so it stays 0
   * when every line fits.
   */
  private int maxLineWidth = 0;
  /**
   * Set while paint draws content, so a nested paint or a key press during that time returns at
   * once.
   */
  private boolean painting = false;

  /**
   * The drag gesture that pointerPressed started: one of the DRAG_ values below, or -1 for none.
   */
  private int dragTarget = -1;
  private int DRAG_VERTICAL_THUMB = 0;
  private int DRAG_HORIZONTAL_THUMB = 1;
  private int DRAG_IMAGE_PAN = 2;
  private int DRAG_TEXT_PAN = 3;

    /**
     * Text area width in pixels, set by setPreviousDisplay. Only the text path calls that method,
     * so viewWidth stays 0 for images.
     */
    private int viewWidth = 0;

  /**
   * Widest line measured in widths of the character 1, plus one. The horizontal text thumb math
   * divides by it.
   */
  private int maxCharCount = 0;
  private int charWidth = 0;
  /**
   * Number of text lines drawn per screen, and the pixel distance between the tops of consecutive
   * lines.
   */
  private int linesPerPage = 8;
  private int lineSpacing = 25;
  private int arrowSize = 15;

  private boolean showingMessage = false;
  private boolean loading = false;
  private MailFolder owner;
  private int sourceKind = 0;
  private String resourceUrl = "";
  /**
   * Content starts below a title band of height top. The vertical bar takes the right
   * scrollBarWidth pixels and the horizontal bar the bottom scrollBarHeight pixels.
   */
  public  int left = 0;
  public  int top = 30;
  public  int scrollBarWidth = 16;
  public  int right;
  /**
   * Centre of the vertical thumb in screen pixels, and its length. Painting and hit tests span
   * from half the length above the centre to half below it.
   */
  public  int vThumbY = 0;
  public  int vThumbLength = 0;
  /**
   * For text, scrollY is the index of the first shown line and scrollX counts 10-pixel columns,
   * both at least 0. For images both are pixel offsets of at most 0, added to the draw position.
   */
  public  int scrollY = 0;
  public  int scrollBarHeight = 16;
  public  int hbarLeft = 0;
  public  int hbarTop;
  public  int hThumbLength = 0;
  public  int hbarRight;
  public  int bottom;
  public  int hThumbX;
  public  int vbarBottom;
  public  int imageWidth = 0;
  public  int imageHeight = 0;
  public  int scrollX = 0;
  /**
   * Step sizes for key scrolling: lines and columns for text, pixels for images.
   */
  public  int lineStep = 1;
  public  int charStep = 6;
  public  int imageStepY = 10;
  public  int imageStepX = 10;

  /**
   * Text drawn in the title band by paintTitle. The message branch of paint replaces it with the
   * error title.
   */
  public String title4;

  /**
   * Loader thread running run. loaded becomes true only after loadContent and the first repaint
   * finish, and the timeout thread checks it.
   */
  public Thread loaderThread = null;
  public boolean loaded = false;

  {
    // hbarTop and vbarBottom both sit scrollBarHeight above the bottom, so the two bars meet in
    // the lower right corner, which paint fills white.
    right = AppConstants.screenWidth;
    hbarTop = AppConstants.screenHeight - scrollBarHeight;
    hbarRight = AppConstants.screenWidth - scrollBarWidth;
    bottom = AppConstants.screenHeight;
    hThumbX = arrowSize;
    vbarBottom = AppConstants.screenHeight - scrollBarHeight;
  }

  public DocumentViewer() {}

  /**
   * Stores where the content comes from and where to return, then starts loading at once. loading
   * stays true until loadContent returns, so during that time paint shows the loading text and
   * input is ignored.
   */
  public DocumentViewer(MailFolder owner, byte contentType, String title, Displayable previousDisplay, int sourceKind, String resourceUrl) {
    setCommandListener(this);
    this.contentType = contentType;

    title4 = title;
    this.previousDisplay = previousDisplay;

    this.owner = owner;
    this.sourceKind = sourceKind;
    this.resourceUrl = resourceUrl;

      addCommand(AppConstants.backCommand);

      loading = true;
      if(loaderThread == null) loaderThread = new Thread(this);
      loaderThread.start();
      MailUtils.sleep(200);
      // shows a timeout message if loading has not finished after 30 seconds
      new Thread(new Runnable() { public DocumentViewer document = null;

        {
          // run sets loaded after loadContent returns on its failure paths too, so a failure
          // message from loadContent is not replaced by the timeout text.
          document = DocumentViewer.this;
        }

        public final void run()
        {
          MailUtils.sleep(30000);
          if(!document.loaded) document.showMessage(AppConstants.loadTimeoutMessage);
        }
      }).start();

  }

  /**
   * Reads the whole resource, then turns it into text lines or an image. Files over 100000 bytes
   * are refused with their size in kilobytes: 150000 bytes gives 150K after the prefix. Each
   * failure shows a message and returns with the content fields unset, and paint then draws the
   * message.
   */
  private void loadContent()
  {
    FileTool file = new FileTool();
    boolean opened = file.open(resourceUrl, 1);
    if(opened)
    {
      long size = file.getFileSize();
      if(size > 100000) { file.close2();
        showMessage(new StringBuffer().append(AppConstants.tooLargePrefix).append(size / 1000L).append("K").toString());
        return; }
      byte[] bytes = file.readAll();
      file.close2();
      // contentType from the constructor chooses the decoder: 0 tries text, and any other value
      // tries an image.
      if(contentType == 0)
      {
        try
        {
          String text = null;
          try
          {
            text = ByteTextCodec.decodeText(bytes, 0, bytes.length);
          }
          catch(Exception ex)
          {
              showMessage(AppConstants.decodeFailedMessage);
              return;
          }
          contentType = 0;
          textContent = text;
          // setPreviousDisplay also computes viewWidth, which the text scroll math needs before
          // the first paint.
          lines = MailUtils.splitLines(textContent);
          setPreviousDisplay(previousDisplay);
          // sourceKind 3 gets no info command. The image path uses the same test.
          if(sourceKind != 3) addCommand(AppConstants.infoCommand);
          return;
        }
        catch(Exception ex)
        {
          return;
        }
      }
      Image image = null;
      try
      {
        image = Image.createImage(bytes, 0, bytes.length);
      }
      catch(Exception ex)
      {
        // The exception message separates an undecodable image from other load errors, which get
        // the generic failure message.
        if(ex.getMessage()!= null && ex.getMessage().equals("Image decoding failed!"))
        {
          showMessage(AppConstants.decodeFailedMessage);
          return;
        }
        showMessage(AppConstants.loadFailedMessage);
        return;
      }

      // Both fields start as the same image. rescaleImage later replaces only scaledImage, so
      // every zoom level is computed from the unscaled originalImage.
      contentType = 1;
      originalImage = image;
      scaledImage = image;
      zoomInCommand = new Command(AppConstants.zoomInLabel, 1, 1);
      zoomOutCommand = new Command(AppConstants.zoomOutLabel, 1, 1);
      imageHeight = image.getHeight();
      imageWidth = image.getWidth();

      if(sourceKind != 3) addCommand(AppConstants.infoCommand);

      // Zoom commands exist only for images, and only when AppConstants.zoomEnabled is set.
      if(AppConstants.zoomEnabled)
      {
        addCommand(zoomInCommand);
        addCommand(zoomOutCommand);
      }
      return;
    }
    file.close2();
    showMessage(AppConstants.readFailedMessage);
  }

  /**
   * Switches paint to the message screen. It clears loading so the message replaces the loading
   * text, stores the text in the inherited title that paint wraps, and adds back so the user can
   * leave.
   */
  public final void showMessage(String text)
  {
    showingMessage = true;
    loading = false;
    title = text;
    addCommand(AppConstants.backCommand);
    repaint();
  }

  public final void setReturnTarget(MailMessage source, int index)
  {
    returnTarget = source;
    returnIndex = index;
  }

  public final void setEntries(MailEntry[] entries, int index)
  {
    this.entries = entries;
    entryIndex = index;
  }

  /**
   * Also sets viewWidth to the screen width minus hbarLeft and the vertical bar: on a 240-pixel
   * screen that is 240 - 0 - 16 = 224.
   */
  private void setPreviousDisplay(Displayable display)
  {
    previousDisplay = display;
    addCommand(AppConstants.backCommand);

      viewWidth = AppConstants.screenWidth - hbarLeft - scrollBarWidth;
    }

    /**
     * Draws a light track, boxed arrows at both ends, rails, chevrons and a grey thumb. The bar is
     * skipped when the text fits in linesPerPage lines or the image is shorter than the content
     * area.
     */
    public final void paintVerticalBar(Graphics g)
    {
      if(contentType == 0 && lines.length <= linesPerPage)
      {
          return;
      }

      if(imageHeight < AppConstants.screenHeight - top - scrollBarHeight && contentType == 1)
      {
          return;
      }

      g.setColor(0xf0f0f0);
      g.fillRect(AppConstants.screenWidth - scrollBarWidth, top, scrollBarWidth, vbarBottom - top);
      g.setColor(0);
      g.drawRect(AppConstants.screenWidth - scrollBarWidth, top, scrollBarWidth - 1, arrowSize - 1);
      g.drawRect(AppConstants.screenWidth - scrollBarWidth, vbarBottom - arrowSize, scrollBarWidth - 1, arrowSize - 1);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth, top + arrowSize, AppConstants.screenWidth - scrollBarWidth, vbarBottom - arrowSize);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth / 2, top + arrowSize, AppConstants.screenWidth - scrollBarWidth / 2, vbarBottom - arrowSize);
      g.drawLine(AppConstants.screenWidth - 1, top + arrowSize, AppConstants.screenWidth - 1, vbarBottom - arrowSize);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth / 2, top + arrowSize / 3, AppConstants.screenWidth - scrollBarWidth * 2 / 3, top + arrowSize * 2 / 3);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth / 2, top + arrowSize / 3, AppConstants.screenWidth - scrollBarWidth / 3, top + arrowSize * 2 / 3);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth / 2, vbarBottom - arrowSize / 3, AppConstants.screenWidth - scrollBarWidth * 2 / 3, vbarBottom - arrowSize * 2 / 3);
      g.drawLine(AppConstants.screenWidth - scrollBarWidth / 2, vbarBottom - arrowSize / 3, AppConstants.screenWidth - scrollBarWidth / 3, vbarBottom - arrowSize * 2 / 3);
      g.setColor(0xc0c0c0);

      // Keeps the thumb between the two arrow boxes. The result is written back into vThumbY, so
      // later hit tests use the clamped centre.
      if(vThumbY < top + vThumbLength / 2 + arrowSize)
      {
          vThumbY = top + vThumbLength / 2 + arrowSize;
      }
      if(vThumbY > vbarBottom - vThumbLength / 2 - arrowSize)
      {
          vThumbY = vbarBottom - vThumbLength / 2 - arrowSize - 1;
      }
      g.fillRect(1 + (AppConstants.screenWidth - scrollBarWidth), vThumbY - vThumbLength / 2, scrollBarWidth - 2, vThumbLength);
    }

    /**
     * Horizontal counterpart of paintVerticalBar. It is skipped when the widest line fits
     * viewWidth, or when the image fits the width left of the vertical bar.
     */
    public final void paintHorizontalBar(Graphics g)
    {
      if(contentType == 0)
      {
          if(maxLineWidth <= viewWidth)
          {
              return;
          }
      } else
      if(imageWidth <= AppConstants.screenWidth - hbarLeft - scrollBarWidth)
      {
          return;
      }
      g.setColor(0xf0f0f0);
      g.fillRect(hbarLeft, hbarTop, AppConstants.screenWidth - scrollBarWidth, scrollBarHeight);
      g.setColor(0);
      g.drawRect(hbarLeft, AppConstants.screenHeight - scrollBarHeight, -1 + arrowSize, -1 + scrollBarHeight);
      g.drawRect((AppConstants.screenWidth - scrollBarWidth) - arrowSize, AppConstants.screenHeight - scrollBarHeight, -1 + arrowSize, -1 + scrollBarHeight);
      g.drawLine((hbarLeft + arrowSize), AppConstants.screenHeight - scrollBarHeight, hbarRight - arrowSize, AppConstants.screenHeight - scrollBarHeight);
      g.drawLine((hbarLeft + arrowSize), AppConstants.screenHeight - scrollBarHeight / 2, hbarRight - arrowSize, AppConstants.screenHeight - scrollBarHeight / 2);
      g.drawLine((hbarLeft + arrowSize), AppConstants.screenHeight - 1, hbarRight - arrowSize, AppConstants.screenHeight - 1);
      g.drawLine(hbarLeft + arrowSize / 3, hbarTop + scrollBarHeight / 2, hbarLeft + arrowSize * 2 / 3, hbarTop + scrollBarHeight * 2 / 3);
      g.drawLine(hbarLeft + arrowSize / 3, hbarTop + scrollBarHeight / 2, hbarLeft + arrowSize * 2 / 3, hbarTop + scrollBarHeight / 3);
      g.drawLine(hbarRight - arrowSize / 3, bottom - scrollBarHeight / 2, hbarRight - arrowSize * 2 / 3, bottom - scrollBarHeight * 2 / 3);
      g.drawLine(hbarRight - arrowSize / 3, bottom - scrollBarHeight / 2, hbarRight - arrowSize * 2 / 3, bottom - scrollBarHeight / 3);
      g.setColor(0xc0c0c0);
      // Clamps hThumbX into the span between the arrow boxes and stores it, as the vertical bar
      // does.
      if(hThumbX < hbarLeft + hThumbLength / 2 + arrowSize) hThumbX = hbarLeft + hThumbLength / 2 + arrowSize;
      if(hThumbX > hbarRight - hThumbLength / 2 - arrowSize) hThumbX = (hbarRight - hThumbLength / 2 - arrowSize) - 1;
      g.fillRect(hThumbX - hThumbLength / 2, 1 + (AppConstants.screenHeight - scrollBarHeight), hThumbLength, -2 + scrollBarHeight);
    }

    /**
     * Chooses one of three screens: loading text, a wrapped message, or content with scroll bars.
     * Content painting also recomputes maxLineWidth and the thumb lengths, so these become valid
     * only after the first content paint.
     */
    public final void paint(Graphics g)
    {
      if(painting) return;
      if(loading)
      {
        g.setColor(0xffffff);
        g.fillRect(0, top, AppConstants.screenWidth, AppConstants.screenHeight - top);
        paintTitle(g);
        g.setColor(0xff0000);
        g.drawString(AppConstants.loadingText, 5, top + 20, 20);
        return;
      }
      if(showingMessage)
      {
        // The message stored by showMessage is wrapped to screen width and drawn in red, one font
        // height plus one pixel per row.
        Vector wrappedLines = MailUtils.wrapTextForScreen(title);
        String[] lineArr = new String[0];
        if(wrappedLines.size() > 0)
        {
          lineArr = new String[wrappedLines.size()];
          for(int i = 0; i < wrappedLines.size(); i++) lineArr[i] = (String)wrappedLines.elementAt(i);
        }
        g.setColor(0xffffff);
        title4 = AppConstants.errorTitle;
        paintTitle(g);
        g.fillRect(0, top, AppConstants.screenWidth, AppConstants.screenHeight - top);
        g.setColor(0xff0000);
        for(int i = 0; i < lineArr.length; i++)
        {
          g.drawString(lineArr[i], 6, top + (i + 1) * (g.getFont().getHeight() + 1), 20);
        }
        return;
      }
      painting = true;
      g.setColor(0xffffff);
      g.fillRect(0, top, AppConstants.screenWidth, AppConstants.screenHeight - top);
      if(contentType == 0)
      {
        for(int i = 0; i < lines.length; i++)
        {
          int lineWidth = g.getFont().stringWidth(lines[i]);
          if(lineWidth > viewWidth)
          {
            if(lineWidth > maxLineWidth)
                maxLineWidth = lineWidth;
          }
        }

        // Uses the width of 1 as the character unit. A 400-pixel line with a 6-pixel 1 gives 400 /
        // 6 + 1 = 67.
        maxCharCount = maxLineWidth / g.getFont().stringWidth("1") + 1;
        charWidth = g.getFont().stringWidth("1");
        // Scales the track between the arrows by the visible share of lines. Both factors are
        // negated, which leaves the quotient the same. With top 30, vbarBottom 304 and arrows of
        // 15 the track is 244, so 40 lines give 244 * 8 / 40 = 48.
        if(lines.length != 0)
          vThumbLength = (2 * arrowSize - (vbarBottom - top)) * linesPerPage / (-lines.length);
        if(maxLineWidth > viewWidth)
          hThumbLength = (2 * arrowSize - (hbarRight - hbarLeft)) * viewWidth / (-maxLineWidth);
        // When every line fits, any horizontal offset left from earlier is dropped.
        if(maxLineWidth < viewWidth && scrollX > 0) scrollX = 0;
        paintLines(g);
      } else
      {
        int drawY = 0;
        int drawX = 0;
        // Offsets at or beyond the image size are reset. They go to 0 when the image fits,
        // otherwise to the image size minus the visible span.
        if(scrollX >= imageWidth)
        {
          if(imageWidth < AppConstants.screenWidth - scrollBarWidth)
          {
              scrollX = 0;
          } else
          {
              scrollX = imageWidth - AppConstants.screenWidth + scrollBarWidth;
          }
        }
        if(scrollY >= imageHeight)
        {
          if(imageHeight < AppConstants.screenHeight - top - scrollBarHeight)
          {
              scrollY = 0;
          } else
          {
              scrollY = (imageHeight - AppConstants.screenHeight) + top + scrollBarHeight;
          }
        }
        // Offsets are 0 or negative, so the image moves left and up as the user scrolls. Anchor 20
        // is TOP | LEFT.
        g.drawImage(scaledImage, drawX + scrollX, top + (drawY + scrollY), 20);
        // Thumb length is the track length scaled by the visible share of the image. With a
        // 274-pixel area, a 244-pixel track and a 548-pixel image, the thumb is 244 * 274 / 548 =
        // 122.
        vThumbLength = ((AppConstants.screenHeight - top - scrollBarHeight - 2 * arrowSize) * (AppConstants.screenHeight - top - scrollBarHeight)) / imageHeight;
        hThumbLength = ((AppConstants.screenWidth - scrollBarWidth - 2 * arrowSize - hbarLeft) * (AppConstants.screenWidth - scrollBarWidth - hbarLeft)) / imageWidth;
      }
      paintVerticalBar(g);
      paintHorizontalBar(g);
      paintTitle(g);
      g.setColor(0xffffff);
      // Whitens the square where the two bars meet.
      g.fillRect(hbarRight, vbarBottom, AppConstants.screenWidth - hbarRight, AppConstants.screenHeight - vbarBottom);
      System.gc();
      painting = false;
    }

    public final void pointerReleased(int x, int y)
    {
      dragTarget = -1;
      lastX = 0;
      lastY = 0;
    }

    /**
     * Hit-tests in this order: the horizontal arrows, the vertical arrows, the vertical track, the
     * horizontal track, then the pan areas. Arrow taps go through keyPressed, so each one scrolls
     * by one key step.
     */
    public final void pointerPressed(int x, int y)
    {
      if(loading) return;
      if(x > 0 && y > AppConstants.screenHeight - scrollBarHeight && x < arrowSize - 1 && y < AppConstants.screenHeight - 1)
      {
          keyPressed(AppConstants.keyLeft);
          return;
      }
      if(x > (AppConstants.screenWidth - scrollBarWidth) - arrowSize && y > AppConstants.screenHeight - scrollBarHeight && x < (AppConstants.screenWidth - scrollBarWidth) - 1 && y < AppConstants.screenHeight - 1)
      {
          keyPressed(AppConstants.keyRight);
          return;
      }
      if(x > AppConstants.screenWidth - scrollBarWidth && y > top && x < AppConstants.screenWidth - 1 && y < top + arrowSize - 1)
      {
          keyPressed(AppConstants.keyUp);
          return;
      }
      if(x > AppConstants.screenWidth - scrollBarWidth && y > vbarBottom - arrowSize && x < AppConstants.screenWidth - 1 && y < vbarBottom - 1)
      {
          keyPressed(AppConstants.keyDown);
          return;
      }
      if(x > AppConstants.screenWidth - scrollBarWidth && y > top + arrowSize && x < right && y < vbarBottom - arrowSize)
      {
        // A tap on the thumb only arms dragging. pointerDragged then moves the thumb.
        if(y >= vThumbY - vThumbLength / 2 && y <= vThumbY + vThumbLength / 2)
        {
          dragTarget = DRAG_VERTICAL_THUMB;
          return;
        }
        // A tap on the track beside the thumb pages toward the tap. Text moves by linesPerPage
        // lines. Images move by the content height in pixels, and a tap below the thumb makes the
        // offset more negative.
        if(contentType == 0)
        {
            if(y > vThumbY)
            {
                scrollY += linesPerPage;
            } else
            {
                scrollY -= linesPerPage;
            }
        } else
        if(y > vThumbY)
        {
            scrollY -= AppConstants.screenHeight - top - scrollBarHeight;
        } else
        {
            scrollY += AppConstants.screenHeight - top - scrollBarHeight;
        }
        clampScroll();
        updateThumbs();
        repaint();
        return;
      }
      if(x > hbarLeft + arrowSize && y > hbarTop && x < hbarRight - arrowSize && y < bottom)
      {
        if(x >= hThumbX - hThumbLength / 2 && x <= hThumbX + hThumbLength / 2)
        {
          dragTarget = DRAG_HORIZONTAL_THUMB;
          return;
        }
        // Horizontal paging adds viewWidth for text, or the width left of the vertical bar in
        // pixels for images.
        if(contentType == 0)
        {
            if(x > hThumbX)
            {
                scrollX += viewWidth;
            } else
            {
                scrollX -= viewWidth;
            }
        } else
        if(x > hThumbX)
        {
            scrollX -= AppConstants.screenWidth - hbarLeft - scrollBarWidth;
        } else
        {
            scrollX += AppConstants.screenWidth - hbarLeft - scrollBarWidth;
        }
        clampScroll();
        updateThumbs();
        repaint();
        return;
      }
      // Starts an image pan when the image is larger than the content area in either direction.
      // The tap must lie inside the image bounds and between the bars.
      if((imageHeight > AppConstants.screenHeight - top - scrollBarHeight || imageWidth > AppConstants.screenWidth - hbarLeft - scrollBarWidth) && x < imageWidth && y < imageHeight && x > hbarLeft && x < hbarRight && y > top && y < vbarBottom)
      {
        dragTarget = DRAG_IMAGE_PAN;
        lastX = x;
        lastY = y;
      }
      // For text, this replaces any earlier choice. It starts when there are more lines than a
      // page or a line wider than viewWidth.
      if(contentType == 0 && (lines.length > linesPerPage || maxLineWidth > viewWidth))
      {
        dragTarget = DRAG_TEXT_PAN;
        lastX = x;
        lastY = y;
      }
    }

    public final void pointerDragged(int x, int y)
    {
      if(dragTarget != -1)
      {
        int newX = x;
        int newY = y;
        if(dragTarget == DRAG_VERTICAL_THUMB)
        {
          // Moves the pointer inside the track, 2 pixels past each arrow, and onto the bar.
          // scrollToPointer then takes its vertical path instead of treating the point as an arrow
          // tap.
          if(newY < top + arrowSize) newY = top + arrowSize + 2;
          if(newY > vbarBottom - arrowSize) newY = (vbarBottom - arrowSize) - 2;
          if(newX > AppConstants.screenWidth - scrollBarWidth || newX < right) newX = AppConstants.screenWidth - scrollBarWidth + 2;
          scrollToPointer(newX, newY);
          return;
        }
        if(dragTarget == DRAG_HORIZONTAL_THUMB)
        {
          // The same clamp for the horizontal thumb. Setting y to hbarTop + 2 keeps the point on
          // the horizontal bar, left of hbarRight.
          if(newX < hbarLeft + arrowSize) newX = hbarLeft + arrowSize + 2;
          if(newX > hbarRight - arrowSize) newX = (hbarRight - arrowSize) - 2;
          if(newY > hbarTop || newY < bottom) newY = hbarTop + 2;
          scrollToPointer(newX, newY);
          return;
        }
        if(dragTarget == DRAG_IMAGE_PAN)
        {
          // Offsets follow the finger and stay between 0 and one pixel short of the image minus
          // the visible span. A 548-pixel image in a 274-pixel area stops at -548 + 273 = -275.
          scrollX += x - lastX;
          scrollY += y - lastY;
          lastX = x;
          lastY = y;
          if(scrollX > 0) scrollX = 0;
          if(scrollY > 0) scrollY = 0;
          if(scrollX < -imageWidth + (AppConstants.screenWidth - hbarLeft - scrollBarWidth - 1)) scrollX = -imageWidth + (AppConstants.screenWidth - hbarLeft - scrollBarWidth - 1);
          if(scrollY < -imageHeight + (AppConstants.screenHeight - top - scrollBarHeight - 1)) scrollY = -imageHeight + (AppConstants.screenHeight - top - scrollBarHeight - 1);
          clampScroll();
          updateThumbs();
          repaint();
          return;
        }
        // Text panning moves against the finger. The pixel delta is converted to 10-pixel steps
        // and lines, so a 50-pixel drag changes scrollY by 2 when lineSpacing is 25.
        int stepsX = (x - lastX) / 10;
        int stepsY = (y - lastY) / lineSpacing;
        scrollX -= stepsX;
        scrollY -= stepsY;
        // lastX and lastY advance only by the whole steps used. A 27-pixel move applies 2 columns
        // and carries the remaining 7 pixels into the next event.
        lastX += stepsX * 10;
        lastY += stepsY * lineSpacing;
        if(scrollX < 0) scrollX = 0;
        if(scrollY < 0) scrollY = 0;
        clampScroll();
        updateThumbs();
        repaint();
      }
    }

  /**
   * Scrolls one step per key and moves the thumb to match. It returns early while loading or
   * painting, and also when the thumb already touches the arrow in the pressed direction, so
   * presses at an end change nothing.
   */
  public final void keyPressed(int code)
  {
    if(painting || loading) return;
    clampScroll();
    if(code == AppConstants.keyUp)
    {
      if(vThumbY - vThumbLength / 2 - arrowSize < top) return;
      if(contentType == 0)
      {
        scrollY -= lineStep;
        vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * scrollY) / lines.length;
      } else
      {
        scrollY += imageStepY;
        vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * (-scrollY)) / imageHeight;
      }
    } else
    if(code == AppConstants.keyDown)
    {
      if(vThumbY + vThumbLength / 2 + arrowSize > vbarBottom) return;
      if(contentType == 0)
      {
        scrollY += lineStep;
        vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * scrollY) / lines.length;
      } else
      {
        scrollY -= imageStepY;
        vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * (-scrollY)) / imageHeight;
      }
    } else
    if(code == AppConstants.keyLeft)
    {
      if(hThumbX - hThumbLength / 2 - arrowSize < hbarLeft) return;
      if(contentType == 0)
      {
        scrollX -= charStep;
        hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * scrollX) / maxCharCount;
      } else
      {
        scrollX += imageStepX;
        hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * (-scrollX)) / imageWidth;
      }
    } else
    if(code == AppConstants.keyRight)
    {
      if(hThumbX + hThumbLength / 2 + arrowSize > hbarRight) return;
      if(contentType == 0)
      {
        scrollX += charStep;
        hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * scrollX) / maxCharCount;
      } else
      {
        scrollX -= imageStepX;
        hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * (-scrollX)) / imageWidth;
      }
    }
    // Keeps both thumbs between their arrow boxes whatever the step did.
    if(vThumbY - vThumbLength / 2 - arrowSize < top) vThumbY = top + vThumbLength / 2 + arrowSize;
    if(vThumbY + vThumbLength / 2 + arrowSize > vbarBottom) vThumbY = vbarBottom - vThumbLength / 2 - arrowSize;
    if(hThumbX - hThumbLength / 2 - arrowSize < hbarLeft) hThumbX = hbarLeft + hThumbLength / 2 + arrowSize;
    if(hThumbX + hThumbLength / 2 + arrowSize > hbarRight) hThumbX = hbarRight - hThumbLength / 2 - arrowSize;
    clampScroll();
    repaint();
  }

  /**
   * Bounds the offsets by content size. Text may start at most at line lines.length - linesPerPage
   * + 1, which is 33 for 40 lines. The sign clamp runs last, so when text fits, the negative bound
   * (0 - 224) / 10 + 1 = -21 still ends at 0.
   */
  private void clampScroll()
  {
    if(contentType == 0)
    {
      if(scrollY > lines.length - linesPerPage + 1) scrollY = lines.length - linesPerPage + 1;
    } else
    if(scrollY < -imageHeight + (vbarBottom - top) - 1) scrollY = -imageHeight + (vbarBottom - top) - 1;
    if(contentType == 0)
    {
      if(scrollX > (maxLineWidth - viewWidth) / 10 + 1) scrollX = (maxLineWidth - viewWidth) / 10 + 1;
    } else
    if(scrollX < -imageWidth + (hbarRight - hbarLeft) - 1) scrollX = -imageWidth + (hbarRight - hbarLeft) - 1;
    if(contentType == 1)
    {
      if(scrollX > 0) scrollX = 0;
      if(scrollY > 0) scrollY = 0;
      return;
    } else
    {
      if(scrollX < 0) scrollX = 0;
      if(scrollY < 0) scrollY = 0;
      return;
    }
  }

  /**
   * Moves a thumb to the pointer and derives the offset from it. Points on an arrow box act as
   * that key and return 0. -1 means nothing scrolls or the point lies off both bars. Otherwise it
   * returns the new scrollX or scrollY, which pointerDragged ignores.
   */
  public final int scrollToPointer(int x, int y)
  {
    if(x > AppConstants.screenWidth - scrollBarWidth && y > top && x < AppConstants.screenWidth - 1 && y < top + arrowSize - 1)
    {
        keyPressed(AppConstants.keyUp);
        return 0;
    }
    if(x > AppConstants.screenWidth - scrollBarWidth && y > vbarBottom - arrowSize && x < AppConstants.screenWidth - 1 && y < vbarBottom - 1)
    {
        keyPressed(AppConstants.keyDown);
        return 0;
    }
    if(x > 0 && y > AppConstants.screenHeight - scrollBarHeight && x < arrowSize - 1 && y < AppConstants.screenHeight - 1)
    {
        keyPressed(AppConstants.keyLeft);
        return 0;
    }
    if(x > (AppConstants.screenWidth - scrollBarWidth) - arrowSize && y > AppConstants.screenHeight - scrollBarHeight && x < (AppConstants.screenWidth - scrollBarWidth) - 1 && y < AppConstants.screenHeight - 1)
    {
        keyPressed(AppConstants.keyRight);
        return 0;
    }
    if(contentType == 0 && lines.length <= linesPerPage && maxLineWidth <= viewWidth)
    {
        return -1;
    }
    if(contentType == 1 && imageHeight < AppConstants.screenHeight - top - scrollBarHeight && imageWidth < AppConstants.screenWidth - scrollBarWidth)
    {
        return -1;
    }
    // Points left of the vertical bar and above the horizontal bar are in the content area, not on
    // a bar.
    if(x < right - scrollBarWidth && y < bottom - scrollBarHeight)
    {
        return -1;
    }
    if(x > right || y > bottom || y < top || x < hbarLeft || y > vbarBottom && x > hbarRight)
    {
        return -1;
    }
    // Points left of hbarRight move the horizontal thumb. Every other point that gets this far
    // moves the vertical one.
    if(x < hbarRight)
    {
      hThumbX = x;
      if(contentType == 0)
      {
        if(hThumbX < hbarLeft + hThumbLength / 2 + arrowSize)
        {
          hThumbX = hbarLeft + hThumbLength / 2 + arrowSize;
          scrollX = 0;
          repaint();
          return scrollX;
        }
        if(hThumbX > hbarRight - hThumbLength / 2 - arrowSize)
        {
          hThumbX = hbarRight - hThumbLength / 2 - arrowSize;
          scrollX = (maxLineWidth - viewWidth) / 10 + 1;
          repaint();
          return scrollX;
        }
        // The thumb's left edge past the left arrow, as a share of the track, is multiplied by
        // maxCharCount.
        scrollX = (maxCharCount * (hThumbX - hThumbLength / 2 - arrowSize - hbarLeft)) / ((AppConstants.screenWidth - scrollBarWidth) - 2 * arrowSize);
      } else
      {
        if(hThumbX < hbarLeft + hThumbLength / 2 + arrowSize)
        {
          hThumbX = hbarLeft + hThumbLength / 2 + arrowSize;
          scrollX = 0;
          repaint();
          return scrollX;
        }
        if(hThumbX > hbarRight - hThumbLength / 2 - arrowSize)
        {
          hThumbX = hbarRight - hThumbLength / 2 - arrowSize;
          scrollX = -imageWidth + AppConstants.screenWidth - scrollBarWidth;
          repaint();
          return scrollX;
        }
        // For images the same share is applied to imageWidth and negated, since image offsets run
        // from 0 downward.
        scrollX = -((imageWidth * (hThumbX - hThumbLength / 2 - hbarLeft - arrowSize)) / ((AppConstants.screenWidth - scrollBarWidth) - 2 * arrowSize));
      }
      repaint();
      return scrollX;
    }
    vThumbY = y;
    if(contentType == 0)
    {
      if(vThumbY < top + vThumbLength / 2 + arrowSize)
      {
        vThumbY = top + vThumbLength / 2 + arrowSize;
        scrollY = 0;
        repaint();
        return scrollY;
      }
      if(vThumbY > vbarBottom - vThumbLength / 2 - arrowSize)
      {
        vThumbY = vbarBottom - vThumbLength / 2 - arrowSize;
        // At the bottom end the first line becomes lines.length - linesPerPage, which is 32 for 40
        // lines.
        scrollY = lines.length - linesPerPage;
        repaint();
        return scrollY;
      }
      // The thumb top past the track start, as a share of the track, picks the first line. With 40
      // lines, a thumb top 122 pixels into a 244-pixel track gives 20, and the result is capped so
      // a full page still fits.
      int i = (lines.length * (vThumbY - vThumbLength / 2 - arrowSize - top)) / ((AppConstants.screenHeight - top - scrollBarHeight) - 2 * arrowSize);
      if(i > lines.length - linesPerPage) i = lines.length - linesPerPage;
      scrollY = i;
    } else
    {
      if(vThumbY < top + vThumbLength / 2 + arrowSize)
      {
        vThumbY = top + vThumbLength / 2 + arrowSize;
        scrollY = 0;
        repaint();
        return scrollY;
      }
      if(vThumbY > vbarBottom - vThumbLength / 2 - arrowSize)
      {
        vThumbY = vbarBottom - vThumbLength / 2 - arrowSize;
        scrollY = -imageHeight + AppConstants.screenHeight - top - scrollBarHeight;
        repaint();
        if(scrollY > 0) scrollY = 0;
          return scrollY;
      }
      // For images the same share is applied to imageHeight and negated.
      scrollY = -((imageHeight * (vThumbY - vThumbLength / 2 - arrowSize - top)) / ((AppConstants.screenHeight - top - scrollBarHeight) - 2 * arrowSize));
    }
    repaint();
    return scrollY;
  }

  /**
   * Clears the content area and draws up to linesPerPage lines from scrollY on. It then whitens a
   * 6-pixel strip at the left so lines shifted by scrollX leave the margin clear.
   */
  public final void paintLines(Graphics g)
  {
    g.setColor(0xffffff);
    g.fillRect(left, top, right - left, vbarBottom - top);
    if(scrollX < 0) scrollX = 0;
    if(scrollY < 0) scrollY = 0;
    for(int i = 0; i < linesPerPage; i++)
      if(i + scrollY < lines.length) paintLine(i + scrollY, g);
    g.setColor(0xffffff);
    g.fillRect(0, 0, 6, AppConstants.screenHeight);
  }

  /**
   * Draws the gradient band of height top and then the title in outlined text. The zoom level is
   * appended whenever zoomPercent is not 100, as in "(125%)".
   */
  public final void paintTitle(Graphics g)
  {
      ScrollList.fillGradient(g, 0, 0, AppConstants.screenWidth, top, 0);
      g.setFont(AppConstants.contentFont);
      String displayTitle = title4;
      byte[] titleBytes = null;
      try
      {
          titleBytes = title4.getBytes("UTF-8");
      }
      catch(Exception ex) {  }

      // When the UTF-8 form of the title exceeds 40 bytes, the text shown is what
      // ByteTextCodec.decodeText returns for those bytes with the limit 40.
      if(titleBytes.length > 40) displayTitle = ByteTextCodec.decodeText(titleBytes, 40);
      if(zoomPercent != 100) displayTitle = new StringBuffer().append(displayTitle).append(" (").append(zoomPercent).append("%)").toString();
      MailUtils.drawOutlinedString(displayTitle, 5, 5, g, 0, 0xffffff);
  }

  public final void paintLine(int lineIndex, Graphics g)
  {
    lines[lineIndex] = DeviceSettings.firstLineOf(lines[lineIndex]);

    g.setColor(0);
    g.drawString(lines[lineIndex], 6 - scrollX * 10, top + (lineIndex - scrollY) * lineSpacing, 20);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if(command == AppConstants.backCommand) goBack();
    if(command == AppConstants.infoCommand)
    {

      // Builds a MailAction from the return target, the owner's parent when one exists, and the
      // saved entries and index, then opens a BrowserCanvas with this viewer.
      MIDApp.instance.replacePrevious(this);
      MailFolder owner = this.owner.parent; MailAction action;
      if(owner == null)
      {
        action = new MailAction(returnTarget);
        action.saveItems(entries, entryIndex);
        action.itemIndex = returnIndex;
      } else
      {
        action = new MailAction(owner, returnTarget);
        action.saveItems(entries, entryIndex);
        action.itemIndex = returnIndex;
      }
        Canvas browser = new BrowserCanvas(AppConstants.confirmTitle, action, this);
        MIDApp.instance.showScreen(browser);
        browser.repaint();

    }
    if(command == zoomInCommand)
    {
      // If the rescale throws, zoomPercent is restored, so the title and the next step stay
      // consistent with scaledImage.
      if(zoomPercent == 200) return;
      try
      {
        zoomPercent += 25;
        rescaleImage();
        // Offsets scale by the same ratio as the image. From 100% to 125%, scrollY -100
        // becomes -125. From 125% to 150% the image grows 1.2 times and -125 becomes -150.
        if(scrollY != 0) scrollY = (scrollY * zoomPercent) / (zoomPercent - 25);
        if(scrollX != 0) scrollX = (scrollX * zoomPercent) / (zoomPercent - 25);
        updateThumbs();
        repaint();
      }
      catch(Exception ex) {
        zoomPercent -= 25;
      }
    }

    if (command == zoomOutCommand) {
      if(zoomPercent == 50) return;
      try
      {
        zoomPercent -= 25;
        rescaleImage();
        // Reverse ratio: from 125% to 100%, an offset of -125 becomes -125 * 100 / 125 = -100.
        if(scrollY != 0) scrollY = (scrollY * zoomPercent) / (zoomPercent + 25);
        if(scrollX != 0) scrollX = (scrollX * zoomPercent) / (zoomPercent + 25);
        updateThumbs();
        repaint();
      }
      catch(Exception ex) {
        zoomPercent += 25;
      }
    }
  }

  /**
   * Recomputes both thumb centres from the current offsets with the formulas keyPressed uses, then
   * clamps them between the arrow boxes. Call it after any direct change to scrollX or scrollY.
   */
  private void updateThumbs()
  {
    if(contentType == 0)
    {
      vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * scrollY) / lines.length;
    } else
    {
      vThumbY = (top + arrowSize + vThumbLength / 2) + (((vbarBottom - top) - arrowSize - arrowSize) * (-scrollY)) / imageHeight;
    }
    if(contentType == 0)
    {
      hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * scrollX) / maxCharCount;
    } else
    {
      hThumbX = (hbarLeft + arrowSize + hThumbLength / 2) + (((hbarRight - hbarLeft) - arrowSize - arrowSize) * (-scrollX)) / imageWidth;
    }
    if(vThumbY - vThumbLength / 2 - arrowSize < top) vThumbY = top + vThumbLength / 2 + arrowSize;
    if(vThumbY + vThumbLength / 2 + arrowSize > vbarBottom) vThumbY = vbarBottom - vThumbLength / 2 - arrowSize;
    if(hThumbX - hThumbLength / 2 - arrowSize < hbarLeft) hThumbX = hbarLeft + hThumbLength / 2 + arrowSize;
    if(hThumbX + hThumbLength / 2 + arrowSize > hbarRight) hThumbX = hbarRight - hThumbLength / 2 - arrowSize;
  }

  /**
   * Scales originalImage to the current zoom: 240 x 320 at 75% gives 180 x 240. A null result
   * becomes an exception, which the zoom commands catch to undo the step.
   */
  private void rescaleImage()
  {
    int height = originalImage.getHeight();
    int width = originalImage.getWidth();
    Image result = scaleImage(originalImage, (width * zoomPercent) / 100, (height * zoomPercent) / 100, 0);
    if(result == null) throw new IllegalStateException();
    scaledImage = result;
    imageHeight = scaledImage.getHeight();
    imageWidth = scaledImage.getWidth();
  }

  /**
   * Returns ARGB pixels in rows, using the image width as the scan length.
   */
  private int[] getPixels(Image image)
  {
    int[] pixelArr = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixelArr, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return pixelArr;
  }

  /**
   * Returns null when the platform cannot create the image, for example for a zero or negative
   * size.
   */
  private Image createImageFromPixels(int[] pixels, int width, int height)
  {
    Image img = null;
    try
    {
      img = Image.createRGBImage(pixels, width, height, false);
    }
    catch(Exception ex) {
        return null;
    }
    return img;
  }

  // nearest-neighbour scaling when alg is 0
  private Image scaleImage(Image sourceImage, int newWidth, int newHeight, int alg)
  {
    int srcWidth = sourceImage.getWidth();
    int srcHeight = sourceImage.getHeight();
    int[] dstPixels = null;
    dstPixels = new int[newWidth * newHeight];
    int[] srcPixels = getPixels(sourceImage);

    if (alg == 0) {
      // Maps each target pixel to the source pixel at the same share of width and height. With a
      // source 200 wide and a target 250 wide, x = 249 reads column 200 * 249 / 250 = 199, so
      // indexes stay in range.
      for (int y = 0; y < newHeight; y++) {
        for (int x = 0; x < newWidth; x++) {
          dstPixels[x + y * newWidth] = srcPixels[
              (srcWidth * x / newWidth) +
                  (y * srcHeight / newHeight * srcWidth)];
        }
      }
    }

    Image result = createImageFromPixels(dstPixels, newWidth, newHeight);
    return result;
  }

  /**
   * Without a return target it shows previousDisplay. Otherwise it builds a new
   * AttachmentListScreen for the return target, and for the owner's parent when one exists, then
   * restores the saved entries and index.
   */
  private void goBack()
  {
    if(returnTarget == null)
    {
      MIDApp.instance.showScreen(previousDisplay);
      return;
    } else
    {
      MailFolder owner = this.owner.parent;

        AppConstants.reloadRequested = false;
        if(owner != null)
        {
          AttachmentListScreen list = new AttachmentListScreen(returnTarget, owner);
          list.setChildren(entries, entryIndex);
          MIDApp.instance.showScreen(list);

        } else
        {
          AttachmentListScreen list = new AttachmentListScreen(returnTarget);
          list.setChildren(entries, entryIndex);
          MIDApp.instance.showScreen(list);
        }

        return;
    }
  }

  /**
   * Runs on the loader thread. Clearing loading only after loadContent returns keeps paint on the
   * loading screen until the content fields are set, and loaded is set last for the timeout
   * thread.
   */
  public final void run()
  {
    loadContent();
    loading = false;
    repaint();
    serviceRepaints();
    loaded = true;
  }
}
