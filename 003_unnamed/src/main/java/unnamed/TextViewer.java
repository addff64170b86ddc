/*
 * Shows a text file one page at a time, under a title header and with vertical and horizontal
 * scroll bars, on a canvas driven by a PageLoader that runs on its own thread. The constructor
 * picks a font from the settings, then starts the loader thread and a second thread running run(),
 * which waits for loader.finished, sizes the vertical thumb from the page count and repaints.
 * Vertical paging flows from handleKey through scrollBy, which moves loader.offset and sets the
 * static scrollDirection, into loadLines, which picks one of up to three buffered pages.
 * Horizontal scrolling moves hOffset and thumbX together through one shared proportion. The viewer
 * and the loader coordinate through loader.finished, loader.offset, PageLoader.firstRound and the
 * inherited stopped and ready flags.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Paged text file viewer with vertical and horizontal scroll bars.
public final class TextViewer extends ScrollableCanvas implements
		CommandListener, Runnable {
	/**
	 * Message whose attachment list the back and action commands rebuild; when null, back returns
	 * to previous instead.
	 */
	private MailMessage pageSource = null;
	/**
	 * Copied into MailAction.itemIndex when the action command runs.
	 */
	private int sourceIndex = -1;
	/**
	 * Passed with selectedOption to MailAction.saveItems and AttachmentListScreen.setChildren.
	 */
	private MailEntry[] menuItems = null;
	public Command backCommand = AppConstants.backCommand;
	/**
	 * Counts page steps: down adds one and up subtracts one. drawVerticalScrollBar resets it to 0
	 * when scrollDirection is 0, and 0 selects the thumb-height formula there.
	 */
	private int scrollState = 0;
	public boolean loading = false;
	/**
	 * selectedIndex of the shown page's ItemBuffer; it sets the thumb height when scrollState is
	 * 0.
	 */
	private int currentOffset = 0;
	/**
	 * topIndex of the shown page's ItemBuffer; it places the thumb in proportion to the total
	 * size.
	 */
	private int pageIndex = 0;
	public int pageNumber = 0;
	/**
	 * 0 means normal viewing; 1 to 7 pick the message paint shows before it leaves. The
	 * constructor sets 1 for files whose extension is not txt.
	 */
	public byte state2 = 0;
	private long lastKeyTime;
	/**
	 * Set by scrollBy; handleKey sets stopped only while it is true and at least three pages
	 * exist.
	 */
	public boolean reachedEnd = true;
	/**
	 * Extra pixels added to the sample glyph width when paint works out charsPerLine.
	 */
	private int charGap = 3;
	/**
	 * Static page position shared with every viewer: 0 at the first page, so up is ignored; 2 at
	 * the end, so down is ignored; 1 in between. release puts it back to 0.
	 */
	public static int scrollDirection = 0;
	/**
	 * Set to 1, 2 or 6 from the page count and used to divide the vertical track into the thumb
	 * height; a value of 2 or less places the thumb by slot.
	 */
	private int itemCount2 = 0;
	private int selectedOption = -1;
	public int width = AppConstants.screenWidth;
	public int height = AppConstants.screenHeight;
	private int percent = 100;
	private byte touchMode = 0;
	public Command fontTinyCommand = new Command(AppConstants.labelFontTiny, Command.SCREEN, 1);
	public Command fontMediumCommand = new Command(AppConstants.labelFontMedium, Command.SCREEN, 1);
	public Command fontLargeCommand = new Command(AppConstants.labelFontLarge, Command.SCREEN, 1);
	public Command compactModeCommand = new Command( AppConstants.labelCompact, Command.SCREEN, 1);
	public Command fullModeCommand = new Command(AppConstants.labelFull, Command.SCREEN, 1);
	/**
	 * 0, 1 or 2 for the small, medium and large fonts; paint and the font commands keep
	 * loader.font in step with it.
	 */
	private byte fontSize = 1;
	private Displayable previous = null;
	/**
	 * Widest measured line in pixels. paint only raises it, and the mode commands reset it; it
	 * decides whether the horizontal bar shows and how wide its thumb is.
	 */
	private int maxLineWidth = 0;
	/**
	 * keyPressed ignores every key while this is true; the end of a normal paint clears it.
	 */
	private boolean busy2 = false;
	/**
	 * Records what the last press hit: -1 for nothing, or one of the four target values below.
	 */
	private int dragTarget = -1;
	/**
	 * Press on the vertical thumb; pointerReleased acts only for this target.
	 */
	private int noDragTarget = 0;
	/**
	 * Press on the horizontal thumb; pointerDragged moves it through handlePointer.
	 */
	private int thumbTarget = 1;
	private int hotspotTarget = 2;
	private int listTarget = 3;
	/**
	 * Set in setupCommands to width - leftX - scrollBarWidth, the visible text width that all line
	 * widths are compared against.
	 */
	private int textAreaWidth = 0;
	/**
	 * Rows drawn per screen; it also scales scrollUnit and pageGroup.
	 */
	private int linesPerPage = 8;
	/**
	 * Recomputed on every paint from the current font; it becomes ScrollableCanvas.chunkSize in
	 * compact mode.
	 */
	private int charsPerLine = 28;
	private int lineHeight = 25;
	private int arrowSize = 15;
	public int textLeft = 0;
	/**
	 * Height of the header band and the y at which the text area and vertical bar begin.
	 */
	public int topY = 30;
	public int scrollBarWidth = 16;
	public int rightEdge = AppConstants.screenWidth;
	/**
	 * y of the vertical thumb's centre; thumbHeight is its full height.
	 */
	public int thumbY = 0;
	public int thumbHeight = 0;
	/**
	 * Index in lines of the first row drawn.
	 */
	public int topLine = 0;
	public int bottomBarHeight = 16;
	public int leftX = 0;
	public int hBarY = AppConstants.screenHeight - bottomBarHeight;
	/**
	 * Stays 0 until paint finds a line wider than the text area.
	 */
	public int thumbWidth = 0;
	/**
	 * Right end of the horizontal bar, which stops short of the vertical bar's column.
	 */
	public int hScrollRight = AppConstants.screenWidth - scrollBarWidth;
	public int hBarBottom = AppConstants.screenHeight;
	/**
	 * x of the horizontal thumb's centre.
	 */
	public int thumbX = arrowSize;
	/**
	 * Bottom of the text area and of the vertical bar, just above the horizontal bar.
	 */
	public int vScrollBottom = AppConstants.screenHeight - bottomBarHeight;
	public int touchX = 0;
	public int touchY = 0;
	/**
	 * Pixels the text is shifted left; each left or right key step moves it by hScrollStep.
	 */
	public int hOffset = 0;
	public int hScrollStep = 100;
	public String fileName;
	public String title2;
	public PageLoader loader = null;
	public Thread uiThread = null;
	public Thread loaderThread = null;
	/**
	 * Set to bufferSize * linesPerPage; getCount returns it.
	 */
	public int scrollUnit;
	/**
	 * Lines of the page on screen. It points at the items array of an ItemBuffer in loader.pages,
	 * so writes to it change that buffer.
	 */
	private String[] lines = null;
	/**
	 * run() loops while this is true; loadLines sets it true only when scrollDirection is 0.
	 */
	public boolean computing = true;

	private int pageGroup = 0;
	private MailFolder parentScreen = null;
	/**
	 * Modes 2 and 3 skip setting the loader's encoding, and mode 3 drops the action command.
	 */
	private int launchMode = 0;

	public TextViewer(MailFolder parentScreen, String title, Displayable previous, int launchMode,
			String fileName) {
		this.title2 = title;
		this.previous = previous;
		this.parentScreen = parentScreen;
		this.launchMode = launchMode;
		// Example: a bufferSize of 16 with 8 lines per page gives 128.
		this.scrollUnit = ScrollableCanvas.bufferSize * this.linesPerPage;
		// Set before the loader is built so its first pass reads forward.
		PageLoader.firstRound = true;
		this.fileName = fileName;
		// Only the text after the last dot counts, in any letter case. A path with no dot gives
		// "", so state2 becomes 1 and no loader or thread is started.
		if (!getExtension(this.fileName).trim().toLowerCase().equals("txt")) {
			this.state2 = 1;
		} else {
			this.loader = new PageLoader(fileName, this, (byte) 0, null,
					null);
			// Level -128 maps to the large font, 0 to medium and any other value to small.
			if (MIDApp.settings.getLevel() == -128) {
				this.fontSize = 2;
			} else if (MIDApp.settings.getLevel() == 0) {
				this.fontSize = 1;
			} else {
				this.fontSize = 0;
			}

			// The loader gets the same font paint will select, so both measure text the same way.
			switch (this.fontSize) {
			case 0:
				this.loader.font = AppConstants.fontSmall;
				break;
			case 1:
				this.loader.font = AppConstants.fontMedium;
				break;
			case 2:
				this.loader.font = AppConstants.fontLarge;
			}

			if (this.launchMode != 2 && this.launchMode != 3) {
				this.loader.encoding = parentScreen.password;
			}

			// The loader thread starts first; run() then waits on loader.finished before it sizes
			// the thumb.
			this.loaderThread = new Thread(this.loader);
			this.loaderThread.start();
			if (this.uiThread == null) {
				this.uiThread = new Thread(this);
			}

			this.uiThread.start();
		}

		// Runs in both branches; besides adding commands it computes textAreaWidth, which paint
		// needs.
		setupCommands(previous);
	}

	/**
	 * Redraws the whole screen. In the normal state it loads the first page if needed, measures
	 * line widths, then draws the text, both bars and the header, in that order, so the bars and
	 * header cover any text that spills over. Any other state shows a message screen and releases
	 * the loader.
	 */
	public final void paint(Graphics g) {
		switch (this.fontSize) {
		case 0:
			g.setFont(AppConstants.fontSmall);
			break;
		case 1:
			g.setFont(AppConstants.fontMedium);
			break;
		case 2:
			g.setFont(AppConstants.fontLarge);
		}

		g.getFont().stringWidth("-");
		// Example: textAreaWidth 224, with a sample glyph 13 px wide plus charGap 3, gives 224 /
		// 16 = 14 characters.
		this.charsPerLine = this.textAreaWidth
				/ (g.getFont().stringWidth("薪") + this.charGap);
		g.setColor(16777215);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(0);
		byte currentState;
		if ((currentState = this.state2) == 0) {
			// Set while the font commands wait for a re-wrap; only the loading text is shown then.
			if (this.loading) {
				g.drawString(AppConstants.loadingText, 6, 6, 20);
			} else {
				if (this.lines == null) {
					g.drawString(AppConstants.loadingText, 6, 6, 20);
					this.lines = this.loadLines(0);
				}

				// Each line's width is its stringWidth plus one space width for every character
				// trim() removes. Only a line wider than both the text area and the current
				// maximum raises maxLineWidth.
				for (int index = 0; index < this.lines.length; ++index) {
					int spaceWidth = g.getFont().stringWidth(" ");
					int indentWidth = (this.lines[index].length() - this.lines[index]
							.trim().length()) * spaceWidth;
					int lineWidth;
					if ((lineWidth = g.getFont().stringWidth(this.lines[index]) + indentWidth) > this.textAreaWidth
							&& lineWidth > this.maxLineWidth) {
						this.maxLineWidth = lineWidth;
					}
				}

				// Thumb width is the track between the arrows scaled by visible / total width.
				// Example: track 224 - 2*15 = 194, visible 224 and total 448 give 97.
				if (this.maxLineWidth > this.textAreaWidth) {
					this.thumbWidth = (this.hScrollRight - this.leftX - 2
							* this.arrowSize)
							* this.textAreaWidth / this.maxLineWidth;
				}

				// Content that fits needs no shift, so a leftover offset from wider text is
				// dropped.
				if (this.maxLineWidth < this.textAreaWidth && this.hOffset > 0) {
					this.hOffset = 0;
				}

				this.drawTextArea(g);
				// Cleared after every normal paint, so the wait loops and run() proceed only after
				// the loader sets it again.
				this.loader.finished = false;
				this.drawVerticalScrollBar(g);
				this.drawHorizontalScrollBar(g);
				this.drawHeader(g);
				// Blanks the corner square where the two bars meet.
				g.setColor(16777215);
				g.fillRect(this.hScrollRight, this.vScrollBottom,
						AppConstants.screenWidth - this.hScrollRight,
						AppConstants.screenHeight - this.vScrollBottom);
				System.gc();
				this.busy2 = false;
				return;
			}
		} else {
			String message = "";
			switch (currentState) {
			case 1:
				message = AppConstants.stateMessage1;
				break;
			case 2:
				message = AppConstants.stateMessage2;
				break;
			case 3:
				message = AppConstants.stateMessage3;
				break;
			case 4:
				message = AppConstants.stateMessage4;
				break;
			case 5:
				message = AppConstants.stateMessage5;
				break;
			case 6:
				message = AppConstants.stateMessage6;
				break;
			case 7:
				message = AppConstants.stateMessage7;
			}

			// The target is built before release() so it can still read pageSource and the menu
			// items.
			Displayable target = this.createDisplayable();
			LinkScreen alert = new LinkScreen(message, target,
					AppConstants.backCommand, null, null);
			MIDApp.instance.showScreen(alert);
			this.release();
		}

	}

	/**
	 * Fills a gradient band topY pixels tall and draws the title on it, with the load percentage
	 * added when it is not 100. A title too wide for screenWidth - 5 loses characters from its end
	 * until the shortened text plus "..." fits. If no prefix fits, the full text is drawn.
	 */
	public final void drawHeader(Graphics g) {
		ScrollList.fillGradient(g, 0, 0, AppConstants.screenWidth, this.topY, 0);
		g.setFont(AppConstants.fontSmall);
		String text = this.title2;
		if (this.percent != 100) {
			text = text + " (" + this.percent + "%)";
		}

		int maxWidth = AppConstants.screenWidth - 5;
		if (AppConstants.fontSmall.stringWidth(text) > maxWidth) {
			int textWidth = 0;

			for (int end = text.length() - 1; end > 0; --end) {
				if ((textWidth = AppConstants.fontSmall.stringWidth(text.substring(
						0, end) + "...")) <= maxWidth) {
					text = text.substring(0, end) + "...";
					break;
				}
			}
		}

		MailUtils.drawOutlinedString(text, 5, 5, g, 0, 16777215);
	}

	/**
	 * Blanks the text area, pulls hOffset and topLine up to 0 if they went negative, and draws up
	 * to linesPerPage rows starting at topLine + pageGroup * linesPerPage. Rows past the end of
	 * lines are skipped, so a short last page leaves blank space.
	 */
	public final void drawTextArea(Graphics g) {
		g.setColor(16777215);
		g.fillRect(this.textLeft, this.topY, this.rightEdge - this.textLeft,
				this.vScrollBottom - this.topY);
		if (this.hOffset < 0) {
			this.hOffset = 0;
		}

		if (this.topLine < 0) {
			this.topLine = 0;
		}

		if (this.lines == null) {
			this.lines = this.loadLines(0);
		}

		for (int row = 0; row < this.linesPerPage; ++row) {
			if (this.topLine + row + this.pageGroup * this.linesPerPage < this.lines.length) {
				this.drawLineAt(this.topLine + row + this.pageGroup
						* this.linesPerPage, g);
			}
		}

		// Text is drawn at x = 10 - hOffset, so lines shifted left would reach the left edge; this
		// 6 px strip blanks that margin.
		g.setColor(16777215);
		g.fillRect(0, 0, 6, AppConstants.screenHeight);
	}

	/**
	 * Drawn only when there are no pages yet or at least two. After the track, arrow boxes, rails
	 * and chevrons, the thumb centre is clamped between the arrows. The thumb's top then comes
	 * from the page slot when there are two pages or fewer, and otherwise from byte positions
	 * measured against the total size in sizeText.
	 */
	public final void drawVerticalScrollBar(Graphics g) {
		if (this.loader.pages == null || this.loader.pages.size() >= 2) {
			g.setColor(15790320);
			g.fillRect(AppConstants.screenWidth - this.scrollBarWidth, this.topY,
					this.scrollBarWidth, this.vScrollBottom - this.topY);
			g.setColor(0);
			g.drawRect(AppConstants.screenWidth - this.scrollBarWidth, this.topY,
					this.scrollBarWidth - 1, this.arrowSize - 1);
			g.drawRect(AppConstants.screenWidth - this.scrollBarWidth,
					this.vScrollBottom - this.arrowSize,
					this.scrollBarWidth - 1, this.arrowSize - 1);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth, this.topY
					+ this.arrowSize, AppConstants.screenWidth - this.scrollBarWidth,
					this.vScrollBottom - this.arrowSize);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth / 2, this.topY
					+ this.arrowSize, AppConstants.screenWidth - this.scrollBarWidth / 2,
					this.vScrollBottom - this.arrowSize);
			g.drawLine(AppConstants.screenWidth - 1, this.topY
					+ this.arrowSize, AppConstants.screenWidth - 1, this.vScrollBottom
					- this.arrowSize);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth / 2, this.topY
					+ this.arrowSize / 3, AppConstants.screenWidth - this.scrollBarWidth
					* 2 / 3, this.topY + this.arrowSize * 2 / 3);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth / 2, this.topY
					+ this.arrowSize / 3, AppConstants.screenWidth - this.scrollBarWidth
					/ 3, this.topY + this.arrowSize * 2 / 3);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth / 2,
					this.vScrollBottom - this.arrowSize / 3,
					AppConstants.screenWidth - this.scrollBarWidth * 2 / 3,
					this.vScrollBottom - this.arrowSize * 2 / 3);
			g.drawLine(AppConstants.screenWidth - this.scrollBarWidth / 2,
					this.vScrollBottom - this.arrowSize / 3,
					AppConstants.screenWidth - this.scrollBarWidth / 3,
					this.vScrollBottom - this.arrowSize * 2 / 3);
			g.setColor(12632256);
			if (this.thumbY < this.topY + this.thumbHeight / 2 + this.arrowSize) {
				this.thumbY = this.topY + this.thumbHeight / 2 + this.arrowSize;
			}

			if (this.thumbY > this.vScrollBottom - this.thumbHeight / 2
					- this.arrowSize) {
				this.thumbY = this.vScrollBottom - this.thumbHeight / 2
						- this.arrowSize - 1;
			}

			if (scrollDirection == 0) {
				this.scrollState = 0;
			}

			int thumbTop = 0;
			// With one or two pages the thumb height is the track divided by itemCount2, so slot 0
			// sits at the top and slot 1 directly below it.
			if (this.itemCount2 <= 2) {
				thumbTop = this.topY + this.arrowSize + scrollDirection
						* this.thumbHeight;
				this.thumbY = thumbTop + this.thumbHeight / 2;
			} else {
				// sizeText must hold a decimal integer; parseInt throws otherwise.
				int totalSize = Integer.parseInt(this.loader.sizeText);
				if (this.scrollState == 0) {
					// Integer math, left to right. Example: track 244, currentOffset 2000 and size
					// 10000 give 244*2000/10000 = 48, then /2 = 24.
					this.thumbHeight = (this.vScrollBottom - this.arrowSize * 2 - this.topY)
							* this.currentOffset / totalSize / 2;
					thumbTop = this.topY + this.arrowSize
							+ this.scrollState * this.thumbHeight;
				} else if (scrollDirection == 2) {
					thumbTop = this.vScrollBottom - this.arrowSize - this.thumbHeight;
				} else {
					thumbTop = this.topY
							+ this.arrowSize
							+ (this.vScrollBottom - this.arrowSize * 2 - this.topY)
							* this.pageIndex / totalSize;
				}

				this.thumbY = thumbTop + this.thumbHeight / 2;
			}

			// Keeps the thumb at least one pixel tall even when the offset works out to 0.
			if (this.thumbHeight == 0) {
				this.thumbHeight = 1;
			}

			g.fillRect(AppConstants.screenWidth - this.scrollBarWidth + 1, thumbTop,
					this.scrollBarWidth - 2, this.thumbHeight);
		}
	}

	/**
	 * Shown only in full mode when some line is wider than the text area. It draws the track,
	 * arrow boxes, rails and chevrons, then clamps thumbX between the arrows before filling the
	 * thumb.
	 */
	public final void drawHorizontalScrollBar(Graphics g) {
		if (!AppConstants.compactMode && this.maxLineWidth > this.textAreaWidth) {
			AppConstants.compactMode = false;
			g.setColor(15790320);
			g.fillRect(this.leftX, this.hBarY, AppConstants.screenWidth - this.scrollBarWidth,
					this.bottomBarHeight);
			g.setColor(0);
			g.drawRect(this.leftX, AppConstants.screenHeight - this.bottomBarHeight,
					this.arrowSize - 1, this.bottomBarHeight - 1);
			g.drawRect(AppConstants.screenWidth - this.scrollBarWidth
					- this.arrowSize, AppConstants.screenHeight
					- this.bottomBarHeight, this.arrowSize - 1,
					this.bottomBarHeight - 1);
			g.drawLine(this.leftX + this.arrowSize, AppConstants.screenHeight
					- this.bottomBarHeight, this.hScrollRight - this.arrowSize,
					AppConstants.screenHeight - this.bottomBarHeight);
			g.drawLine(this.leftX + this.arrowSize, AppConstants.screenHeight
					- this.bottomBarHeight / 2, this.hScrollRight
					- this.arrowSize, AppConstants.screenHeight
					- this.bottomBarHeight / 2);
			g.drawLine(this.leftX + this.arrowSize, AppConstants.screenHeight - 1,
					this.hScrollRight - this.arrowSize,
					AppConstants.screenHeight - 1);
			g.drawLine(this.leftX + this.arrowSize / 3, this.hBarY
					+ this.bottomBarHeight / 2, this.leftX + this.arrowSize * 2
					/ 3, this.hBarY + this.bottomBarHeight * 2 / 3);
			g.drawLine(this.leftX + this.arrowSize / 3, this.hBarY
					+ this.bottomBarHeight / 2, this.leftX + this.arrowSize * 2
					/ 3, this.hBarY + this.bottomBarHeight / 3);
			g.drawLine(this.hScrollRight - this.arrowSize / 3, this.hBarBottom
					- this.bottomBarHeight / 2, this.hScrollRight
					- this.arrowSize * 2 / 3, this.hBarBottom
					- this.bottomBarHeight * 2 / 3);
			g.drawLine(this.hScrollRight - this.arrowSize / 3, this.hBarBottom
					- this.bottomBarHeight / 2, this.hScrollRight
					- this.arrowSize * 2 / 3, this.hBarBottom
					- this.bottomBarHeight / 3);
			g.setColor(12632256);
			if (this.thumbX < this.leftX + this.thumbWidth / 2 + this.arrowSize) {
				this.thumbX = this.leftX + this.thumbWidth / 2 + this.arrowSize;
			}

			if (this.thumbX > this.hScrollRight - this.thumbWidth / 2
					- this.arrowSize) {
				this.thumbX = this.hScrollRight - this.thumbWidth / 2
						- this.arrowSize - 1;
			}

			// the thumb is clipped to the track only while it is drawn
			int savedWidth = this.thumbWidth;
			int remaining;
			// Distance from the thumb's left edge to the right arrow. Example: screen 240, bar 16,
			// arrow 15, thumb left at 180 gives 29; a 97 px thumb is drawn 29 px wide.
			if ((remaining = AppConstants.screenWidth - this.scrollBarWidth - this.arrowSize
					- (this.thumbX - this.thumbWidth / 2)) < this.thumbWidth) {
				this.thumbWidth = remaining;
			}

			g.fillRect(this.thumbX - this.thumbWidth / 2,
					AppConstants.screenHeight - this.bottomBarHeight + 1,
					this.thumbWidth, this.bottomBarHeight - 2);
			// Restored so the scroll proportions keep using the full thumb width.
			this.thumbWidth = savedWidth;
		}
	}

	/**
	 * Replaces the stored line with DeviceSettings.firstLineOf of itself, then draws it at x = 10
	 * - hOffset and y = topY + (lineIndex - topLine) * lineHeight. The anchor 20 is Graphics.TOP |
	 * Graphics.LEFT. Example: topLine 0 and lineIndex 3 give y = 30 + 75 = 105.
	 */
	public final void drawLineAt(int lineIndex, Graphics g) {
		this.lines[lineIndex] = DeviceSettings.firstLineOf(this.lines[lineIndex]);
		g.setColor(0);
		if (this.lines == null) {
			this.lines = this.loadLines(0);
		}

		g.drawString(this.lines[lineIndex], -this.hOffset + 10, this.topY + (lineIndex - this.topLine) * this.lineHeight, 20);
	}

	/**
	 * Polls loader.finished repeatedly. Once the loader finishes, it sets the thumb height from
	 * the page count: fewer than 2 pages gives 1, exactly 2 gives 2, and more gives 6. It then
	 * marks the first page, repaints and leaves the loop. Example: a 244 px track with three pages
	 * gives a 40 px thumb.
	 */
	public final void run() {
		while (this.computing) {
			if (!this.loader.finished) {
				continue;
			}

			if (this.loader.pages.size() < 2) {
				this.itemCount2 = 1;
			} else if (this.loader.pages.size() == 2) {
				this.itemCount2 = 2;
			} else {
				this.itemCount2 = 3;
			}

			if (this.itemCount2 == 3) {
				this.itemCount2 = 6;
			}

			this.thumbHeight = (this.vScrollBottom - this.arrowSize * 2 - this.topY)
					/ this.itemCount2;
			scrollDirection = 0;
			this.repaint();
			this.computing = false;
		}

	}

	/**
	 * Offers every font size except the current one. The tiny, medium and large commands set
	 * fontSize 0, 1 and 2.
	 */
	private void setupCommands(Displayable previous) {
		this.previous = previous;
		this.addCommand(this.backCommand);
		if (this.fontSize != 0) {
			this.addCommand(this.fontTinyCommand);
		}

		if (this.fontSize != 1) {
			this.addCommand(this.fontMediumCommand);
		}

		if (this.fontSize != 2) {
			this.addCommand(this.fontLargeCommand);
		}

		if (AppConstants.compactMode) {
			this.addCommand(this.fullModeCommand);
		} else {
			this.addCommand(this.compactModeCommand);
		}

		// Computed here and not in the constructor's txt branch, so the non-txt path sets it too.
		this.textAreaWidth = this.width - this.leftX - this.scrollBarWidth;
		if (this.launchMode != 3) {
			this.addCommand(AppConstants.actionCommand);
		}

		this.setCommandListener(this);
	}

	/**
	 * Removes all five font and mode commands and adds back those that do not match the current
	 * fontSize and compactMode; back and action stay as they are.
	 */
	public final void refreshCommands()
	{
		this.removeCommand(this.fontLargeCommand);
		this.removeCommand(this.fontMediumCommand);
		this.removeCommand(this.fontTinyCommand);
		this.removeCommand(this.compactModeCommand);
		this.removeCommand(this.fullModeCommand);
		if (this.fontSize != 0) {
			this.addCommand(this.fontTinyCommand);
		}

		if (this.fontSize != 1) {
			this.addCommand(this.fontMediumCommand);
		}

		if (this.fontSize != 2) {
			this.addCommand(this.fontLargeCommand);
		}

		if (AppConstants.compactMode) {
			this.addCommand(this.fullModeCommand);
			return;
		}

		this.addCommand(this.compactModeCommand);
	}

	/**
	 * Does nothing until a page is loaded or while busy2 is set. Up and down go to handleKey
	 * unless stopped is set. Left and right shift hOffset one step and move thumbX by the same
	 * proportion, then both thumbs and the offsets are clamped and the screen repainted.
	 */
	public final void keyPressed(int keyCode) {
		if (this.lines == null || this.lines.length <= 0) {
			return;
		}

		// keyRepeated compares against this time to allow one repeat step per 100 ms.
		this.lastKeyTime = System.currentTimeMillis();
		if (!this.busy2) {
			if (!super.stopped && (keyCode == AppConstants.keyUp || keyCode == AppConstants.keyDown)) {
				this.handleKey(keyCode);
				return;
			}

			if (keyCode == AppConstants.keyLeft) {
				if (AppConstants.compactMode) {
					return;
				}

				// The thumb's left edge already touches the left arrow, so there is nothing
				// further left.
				if (this.thumbX - this.thumbWidth / 2 - this.arrowSize <= this.leftX) {
					return;
				}

				this.hOffset -= this.hScrollStep;
				// thumbX = track start + free track * hOffset / overflow + half thumb. Example:
				// free track 194 - 97 = 97, hOffset 100, overflow 448 - 224 = 224 give 15 + 43 +
				// 48 = 106.
				this.thumbX = this.leftX
						+ this.arrowSize
						+ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth)
						* this.hOffset / (this.maxLineWidth - this.textAreaWidth)
						+ this.thumbWidth / 2;
			} else if (keyCode == AppConstants.keyRight) {
				if (AppConstants.compactMode || this.maxLineWidth <= this.textAreaWidth) {
					return;
				}

				this.hOffset += this.hScrollStep;
				this.thumbX = this.leftX
						+ this.arrowSize
						+ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth)
						* this.hOffset / (this.maxLineWidth - this.textAreaWidth)
						+ this.thumbWidth / 2;
			}

			// Up and down while stopped also reach these clamps and a repaint.
			if (this.thumbY - this.thumbHeight / 2 - this.arrowSize < this.topY) {
				this.thumbY = this.thumbHeight / 2 + this.arrowSize + this.topY;
			}

			if (this.thumbY + this.thumbHeight / 2 + this.arrowSize > this.vScrollBottom) {
				this.thumbY = this.vScrollBottom - this.thumbHeight / 2
						- this.arrowSize;
			}

			if (this.thumbX - this.thumbWidth / 2 - this.arrowSize < this.leftX) {
				this.thumbX = this.thumbWidth / 2 + this.arrowSize + this.leftX;
			}

			if (this.thumbX + this.thumbWidth / 2 + this.arrowSize > this.hScrollRight) {
				this.thumbX = this.hScrollRight - this.thumbWidth / 2
						- this.arrowSize;
			}

			this.clampScroll();
			this.repaint();
		}

	}

	/**
	 * Moves one page. scrollBy runs before loadLines so the page choice sees the updated
	 * loader.offset and firstRound. Up is ignored at the first page and down at the end. With
	 * three or more buffered pages and reachedEnd set, it sets stopped, which blocks further
	 * vertical paging from keys and taps.
	 */
	public final synchronized void handleKey(int keyCode) {
		if (keyCode == AppConstants.keyUp) {
			if (scrollDirection == 0) {
				return;
			}

			this.scrollBy(-1);
			this.loadLines(-1);
			--this.scrollState;
			// Keeps the counter at 1 or more while not on the first page, so the thumb does not
			// fall back to the first-page formula.
			if (scrollDirection > 0 && this.scrollState == 0) {
				this.scrollState = 1;
			}

			this.repaint();
			if (this.loader.pages != null && this.loader.pages.size() >= 3) {
				if (!this.reachedEnd) {
					return;
				}

				super.stopped = true;
				return;
			}
		} else if (keyCode == AppConstants.keyDown) {
			if (scrollDirection == 2) {
				return;
			}

			this.scrollBy(1);
			this.loadLines(1);
			++this.scrollState;
			this.repaint();
			if (this.loader.pages != null && this.loader.pages.size() >= 3) {
				if (!this.reachedEnd) {
					return;
				}

				super.stopped = true;
			}
		}

	}

	/**
	 * Handles held left and right keys at most once per 100 ms using lastKeyTime, with the same
	 * step and thumb formula as keyPressed. It then runs the same clamps. Held up and down keys
	 * are ignored here.
	 */
	public final void keyRepeated(int keyCode) {
		long now = System.currentTimeMillis();
		if (keyCode == AppConstants.keyLeft) {
			if (AppConstants.compactMode) {
				return;
			}

			if (now - this.lastKeyTime >= 100L) {
				this.lastKeyTime = now;
				// Uses a strict comparison, so one more step is allowed when the thumb's left edge
				// sits exactly on the arrow.
				if (this.thumbX - this.thumbWidth / 2 - this.arrowSize < this.leftX) {
					return;
				}

				this.hOffset -= this.hScrollStep;
				this.thumbX = this.leftX
						+ this.arrowSize
						+ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth)
						* this.hOffset / (this.maxLineWidth - this.textAreaWidth)
						+ this.thumbWidth / 2;
			}
		} else if (keyCode == AppConstants.keyRight) {
			if (AppConstants.compactMode || this.maxLineWidth <= this.textAreaWidth) {
				return;
			}

			long nowRight;
			if ((nowRight = System.currentTimeMillis()) - this.lastKeyTime >= 100L) {
				this.lastKeyTime = nowRight;
				if (this.thumbX + this.thumbWidth / 2 + this.arrowSize >= this.hScrollRight) {
					return;
				}

				this.hOffset += this.hScrollStep;
				this.thumbX = this.leftX
						+ this.arrowSize
						+ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth)
						* this.hOffset / (this.maxLineWidth - this.textAreaWidth)
						+ this.thumbWidth / 2;
			}
		}

		if (keyCode == AppConstants.keyRight || keyCode == AppConstants.keyLeft) {
			if (this.thumbY - this.thumbHeight / 2 - this.arrowSize < this.topY) {
				this.thumbY = this.thumbHeight / 2 + this.arrowSize + this.topY;
			}

			if (this.thumbY + this.thumbHeight / 2 + this.arrowSize > this.vScrollBottom) {
				this.thumbY = this.vScrollBottom - this.thumbHeight / 2
						- this.arrowSize;
			}

			if (this.thumbX - this.thumbWidth / 2 - this.arrowSize < this.leftX) {
				this.thumbX = this.thumbWidth / 2 + this.arrowSize + this.leftX;
			}

			if (this.thumbX + this.thumbWidth / 2 + this.arrowSize > this.hScrollRight) {
				this.thumbX = this.hScrollRight - this.thumbWidth / 2
						- this.arrowSize;
			}

			this.clampScroll();
			this.repaint();
		}

	}

	/**
	 * Adjusts loader.offset, reachedEnd and scrollDirection for a step of one page. A positive
	 * direction also sets firstRound true, and a negative one sets it false. Negative offsets -1
	 * and -2 act as markers that this method sets and tests. Example: sizeText "5000", bomLength 3
	 * and offset 4997 moving down satisfy 4997 + 3 >= 5000, so scrollDirection becomes 2.
	 */
	public final void scrollBy(int direction) {
		int offset = this.loader.offset;
		if (direction > 0) {
			PageLoader.firstRound = true;
		} else {
			PageLoader.firstRound = false;
		}

		// Boundary cases: backward past a negative offset other than -1; forward, or already at
		// the end, once offset plus BOM reaches the size; and forward from offset 1.
		if (offset < 0 && offset != -1 && direction < 0
				|| offset + this.loader.bomLength >= Integer.parseInt(this.loader.sizeText)
				&& direction > 0
				|| offset + this.loader.bomLength >= Integer.parseInt(this.loader.sizeText)
				&& scrollDirection == 2 || offset == 1 && direction > 0) {
			this.reachedEnd = false;
			if (PageLoader.firstRound) {
				scrollDirection = 2;
			} else {
				scrollDirection = 0;
			}

			// Forward from offset 1 jumps straight to the last byte position.
			if (offset == 1 && direction > 0) {
				this.loader.offset = Integer.parseInt(this.loader.sizeText)
						- this.loader.bomLength;
			}

			// Backward from exactly the end restarts from offset 0 in the middle state.
			if (!PageLoader.firstRound
					&& offset + this.loader.bomLength == Integer.parseInt(this.loader.sizeText)) {
				this.loader.offset = 0;
				scrollDirection = 1;
			}

		} else {
			if (direction < 0 && (offset == -2 || offset == -1)) {
				this.reachedEnd = false;
				scrollDirection = 0;
				if (offset == -1) {
					// A first backward step from -1 only turns it into -2; the next backward step
					// reaches the branch above with -2.
					this.loader.offset = -2;
					return;
				}
			} else {
				if (direction > 0 && (offset == -1 || offset == -2)) {
					this.reachedEnd = true;
					scrollDirection = 1;
					// Resumes at page 2's top plus its selected index, so this needs at least
					// three entries in pages.
					this.loader.offset = ((ItemBuffer) this.loader.pages.elementAt(2)).topIndex
							+ ((ItemBuffer) this.loader.pages.elementAt(2)).selectedIndex;
					return;
				}

				this.reachedEnd = true;
				scrollDirection = 1;
				if (offset == -1 || offset == -2) {
					this.loader.offset = 0;
				}
			}

		}
	}

	/**
	 * Chooses the page to show and copies its items, topIndex and selectedIndex into lines,
	 * pageNumber, pageIndex and currentOffset. It acts only for a nonzero direction or when
	 * nothing is loaded. The slot is 1 + direction: 0 is the previous page, 1 the current page and
	 * 2 the next. It returns lines, or null when the chosen entry is not an ItemBuffer.
	 */
	public final String[] loadLines(int direction) {
		if (direction == 0 && this.lines == null || direction != 0) {
			int pageSlot = 1 + direction;
			// Going back from offset 0 marks the offset as 1 and stays on the current slot.
			if (!PageLoader.firstRound && this.loader.offset == 0) {
				this.loader.offset = 1;
				pageSlot = 1;
			} else if (!PageLoader.firstRound && this.loader.offset == -2) {
				pageSlot = 1;
			}

			// Directions other than -1, 0 and 1 leave the page unchanged.
			if (pageSlot > 2 || pageSlot < 0) {
				return this.lines;
			}

			if (this.loader != null && this.loader.pages != null
					&& this.loader.pages.size() != 0) {
				if (this.loader.pages.size() == 1) {
					if (!(this.loader.pages.elementAt(0) instanceof ItemBuffer)) {
						return null;
					}

					this.pageNumber = ((ItemBuffer) this.loader.pages
							.elementAt(0)).topIndex;
					this.lines = ((ItemBuffer) this.loader.pages.elementAt(0)).items;
					this.pageIndex = ((ItemBuffer) this.loader.pages
							.elementAt(0)).topIndex;
					this.currentOffset = ((ItemBuffer) this.loader.pages
							.elementAt(0)).selectedIndex;
				} else {
					if (this.loader.pages.size() == 2) {
						// With two pages, slots 0 and 1 both show page 0 as the first page, and
						// slot 2 shows page 1 as the middle.
						if (pageSlot != 0 && pageSlot != 1) {
							if (pageSlot == 2) {
								pageSlot = 1;
								scrollDirection = 1;
							}
						} else {
							pageSlot = 0;
							scrollDirection = 0;
						}

						if (this.loader.pages.elementAt(pageSlot) instanceof ItemBuffer) {
							this.pageNumber = ((ItemBuffer) this.loader.pages
									.elementAt(pageSlot)).topIndex;
							this.lines = ((ItemBuffer) this.loader.pages
									.elementAt(pageSlot)).items;
							this.pageIndex = ((ItemBuffer) this.loader.pages
									.elementAt(pageSlot)).topIndex;
							this.currentOffset = ((ItemBuffer) this.loader.pages
									.elementAt(pageSlot)).selectedIndex;
							return this.lines;
						}

						return null;
					}

					// Entries in pages are either ItemBuffer or String. A String at the chosen
					// slot, or a pending skip, keeps the current lines and marks the first page,
					// unless it is a backward step, which reloads slot 1.
					if (!(this.loader.pages.elementAt(pageSlot) instanceof String)
							&& !this.loader.pendingSkip) {
						this.pageNumber = ((ItemBuffer) this.loader.pages
								.elementAt(pageSlot)).topIndex;
						this.lines = ((ItemBuffer) this.loader.pages
								.elementAt(pageSlot)).items;
						this.pageIndex = ((ItemBuffer) this.loader.pages
								.elementAt(pageSlot)).topIndex;
						this.currentOffset = ((ItemBuffer) this.loader.pages
								.elementAt(pageSlot)).selectedIndex;
					} else if (this.loader.pages.elementAt(pageSlot) instanceof String
							&& this.loader.pendingSkip && direction < 0) {
						pageSlot = 1;
						this.pageNumber = ((ItemBuffer) this.loader.pages
								.elementAt(1)).topIndex;
						this.lines = ((ItemBuffer) this.loader.pages
								.elementAt(1)).items;
						this.pageIndex = ((ItemBuffer) this.loader.pages
								.elementAt(1)).topIndex;
						this.currentOffset = ((ItemBuffer) this.loader.pages
								.elementAt(1)).selectedIndex;
						scrollDirection = 1;
					} else {
						scrollDirection = 0;
					}

					if (this.loader.pages.elementAt(0) instanceof String
							&& pageSlot == 1 && !this.loader.pendingSkip) {
						scrollDirection = 0;
					}

					if (this.loader.pages.elementAt(0) instanceof ItemBuffer
							&& !PageLoader.firstRound
							&& ((ItemBuffer) this.loader.pages.elementAt(0)).topIndex == 0
							&& pageSlot == 0) {
						scrollDirection = 0;
					}
				}
			}
		}

		// computing follows the result so run() may loop again when back on the first page.
		if (scrollDirection == 0) {
			this.computing = true;
		} else {
			this.computing = false;
		}

		return this.lines;
	}

	/**
	 * Handles back, action, font and mode commands, then refreshes the command set after every
	 * command.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		MailAction action = null;
		if (command == this.backCommand) {
			Displayable target = this.createDisplayable();
			MIDApp.instance.setScreen(target);
			this.release();
			return;
		} else if (command == AppConstants.actionCommand) {
			// The action branch does not return, so the checks below run too and end with
			// refreshCommands.
			MIDApp.instance.replacePrevious(this);
			MailFolder parentFolder;
			if ((parentFolder = this.parentScreen.parent) == null) {
				(action = new MailAction(this.pageSource)).saveItems(this.menuItems,
						this.selectedOption);
				action.itemIndex = this.sourceIndex;
			} else {
				(action = new MailAction(parentFolder, this.pageSource)).saveItems(
						this.menuItems, this.selectedOption);
				action.itemIndex = this.sourceIndex;
			}

			BrowserCanvas prompt = new BrowserCanvas(AppConstants.actionTitle, action, this);
			MIDApp.instance.showScreen(prompt);
		}

		if (command == this.fontTinyCommand || command == this.fontMediumCommand
				|| command == this.fontLargeCommand) {
			// Values written through setMode: -128 for large, 0 for medium, 64 for small.
			int modeBits = 0;
			if (command == this.fontLargeCommand) {
				modeBits = -128;
				this.fontSize = 2;
				this.loader.font = AppConstants.fontLarge;
			} else if (command == this.fontMediumCommand) {
				modeBits = 0;
				this.fontSize = 1;
				this.loader.font = AppConstants.fontMedium;
			} else if (command == this.fontTinyCommand) {
				modeBits = 64;
				this.fontSize = 0;
				this.loader.font = AppConstants.fontSmall;
			}

			// In compact mode the wrap width depends on the font. The synchronous paint shows the
			// loading text and recomputes charsPerLine with the new font before chunkSize copies
			// it.
			if (AppConstants.compactMode) {
				this.loading = true;
				this.repaint();
				this.serviceRepaints();
				ScrollableCanvas.chunkSize = this.charsPerLine;
				PageLoader.firstRound = false;
				super.stopped = true;
				this.loader.finished = false;
				// asks the loader for a pass
				super.ready = true;

				// wait for the loader to re-wrap the text with the new font
				while (this.loading) {
					if (!this.loader.finished) {
						MailUtils.sleep(20L);
						continue;
					}

					if (this.state2 > 0) {
						this.loading = false;
					} else {
						if (this.loader.pages.size() < 2) {
							this.itemCount2 = 1;
						} else if (this.loader.pages.size() == 2) {
							this.itemCount2 = 2;
						} else {
							this.itemCount2 = 3;
						}

						if (this.itemCount2 == 3) {
							this.itemCount2 = 6;
						}

						// This divides the height left after subtracting topY twice, unlike the
						// track formula run() uses.
						this.thumbHeight = (this.vScrollBottom - this.topY * 2)
								/ this.itemCount2;
						this.loading = false;
						// After a re-wrap, the view shows the last page when at the end, page 1
						// when there are more than two pages, or otherwise slot scrollDirection,
						// capped at the last page.
						if (scrollDirection == 2) {
							this.lines = ((ItemBuffer) this.loader.pages
									.elementAt(this.loader.pages.size() - 1)).items;
						} else if (this.loader.pages.size() > 2) {
							this.lines = ((ItemBuffer) this.loader.pages
									.elementAt(1)).items;
						} else {
							this.lines = ((ItemBuffer) this.loader.pages
									.elementAt(Math.min(scrollDirection,
											this.loader.pages.size() - 1))).items;
						}
					}

					this.computing = false;
				}
			}

			this.repaint();
			this.serviceRepaints();
			// Settings are changed in memory, then written as record 1 of "sys". A positive result
			// from updateRecord puts the earlier copy back.
			AccountSettings savedSettings = MIDApp.settings.copy();
			MIDApp.settings.setMode((byte) modeBits);
			MailRecordStore store;
			int result;
			if ((result = (store = new MailRecordStore()).updateRecord("sys",
					MIDApp.settings, 1)) > 0) {
				MIDApp.settings = savedSettings;
			}
		}

		if (command == this.compactModeCommand || command == this.fullModeCommand) {
			// Compact mode wraps at charsPerLine and full mode at 128. Both clear the pages and
			// reset maxLineWidth so paint measures the new lines afresh.
			if (command == this.compactModeCommand) {
				ScrollableCanvas.chunkSize = this.charsPerLine;
				this.lines = null;
				this.loader.pages = new Vector();
				this.maxLineWidth = this.width - this.scrollBarWidth;
				scrollDirection = 0;
				this.repaint();
				AppConstants.compactMode = true;
			} else if (command == this.fullModeCommand) {
				ScrollableCanvas.chunkSize = 128;
				this.lines = null;
				this.loader.pages = new Vector();
				this.maxLineWidth = this.width - this.scrollBarWidth;
				scrollDirection = 0;
				this.repaint();
				AppConstants.compactMode = false;
			}

			this.computing = true;
			// Restarts loading from the file start in the forward direction before asking the
			// loader for a pass.
			this.loader.offset = 0;
			PageLoader.firstRound = true;
			this.loader.finished = false;
			super.stopped = true;
			// asks the loader for a pass
			super.ready = true;

			while (this.computing) {
				if (!this.loader.finished) {
					MailUtils.sleep(20L);
					continue;
				}

				if (this.loader.pages.size() < 2) {
					this.itemCount2 = 1;
				} else if (this.loader.pages.size() == 2) {
					this.itemCount2 = 2;
				} else {
					this.itemCount2 = 3;
				}

				if (this.itemCount2 == 3) {
					this.itemCount2 = 6;
				}

				this.thumbHeight = (this.vScrollBottom - this.topY * 2)
						/ this.itemCount2;
				this.repaint();
				this.serviceRepaints();
				this.computing = false;
			}
		}

		this.refreshCommands();
	}

	/**
	 * Caps topLine at lines.length - linesPerPage + 1. It caps hOffset so that the offset plus the
	 * track span does not pass maxLineWidth, then raises both to at least 0, so content narrower
	 * than the track ends at 0. Example: max 448 and span 194 cap hOffset at 254. lines must not
	 * be null.
	 */
	private void clampScroll() {
		if (this.topLine > this.lines.length - this.linesPerPage + 1) {
			this.topLine = this.lines.length - this.linesPerPage + 1;
		}

		if (this.hOffset + this.hScrollRight - this.leftX - 2 * this.arrowSize > this.maxLineWidth) {
			this.hOffset = this.maxLineWidth
					- (this.hScrollRight - this.leftX - 2 * this.arrowSize);
		}

		if (this.hOffset < 0) {
			this.hOffset = 0;
		}

		if (this.topLine < 0) {
			this.topLine = 0;
		}

	}

	/**
	 * Returns linesPerPage.
	 */
	public final int getStartY() {
		return this.linesPerPage;
	}

	public final void setStartY(int linesPerPage) {
		this.linesPerPage = linesPerPage;
	}

	/**
	 * Acts only when the press landed on the vertical thumb and clears the drag target. If paging
	 * is not stopped, a release below the thumb pages down and one above it pages up, both
	 * starting the new page at row 0. A release on the thumb does nothing.
	 */
	public final void pointerReleased(int x, int y) {
		if (this.dragTarget != this.noDragTarget) {
			return;
		}

		this.dragTarget = -1;
		if (!super.stopped) {
			int keyCode;
			if (y > this.thumbY + this.thumbHeight / 2) {
				this.topLine = 0;
				keyCode = AppConstants.keyDown;
			} else {
				if (y >= this.thumbY - this.thumbHeight / 2) {
					return;
				}

				this.topLine = 0;
				keyCode = AppConstants.keyUp;
			}

			this.handleKey(keyCode);
		}
	}

	/**
	 * Hit-tests in order: the left and right arrows of the horizontal bar, the up and down arrows,
	 * the vertical track, the horizontal track, then the text area. The arrows act like the
	 * matching keys. A tap on a track beside its thumb pages that way, and a press on a thumb only
	 * records the drag target.
	 */
	public final void pointerPressed(int x, int y) {
		if (x > 0 && y > AppConstants.screenHeight - this.bottomBarHeight
				&& x < this.arrowSize - 1 && y < AppConstants.screenHeight - 1) {
			this.keyPressed(AppConstants.keyLeft);
			return;
		}

		if (x > AppConstants.screenWidth - this.scrollBarWidth
				- this.arrowSize && y > AppConstants.screenHeight
				- this.bottomBarHeight && x < AppConstants.screenWidth
				- this.scrollBarWidth - 1 && y < AppConstants.screenHeight - 1) {
			this.keyPressed(AppConstants.keyRight);
			return;
		}

		if (x > AppConstants.screenWidth - this.scrollBarWidth && y > this.topY
				&& x < AppConstants.screenWidth - 1
				&& y < this.topY + this.arrowSize - 1) {
			this.keyPressed(AppConstants.keyUp);
			return;
		}

		if (x > AppConstants.screenWidth - this.scrollBarWidth
				&& y > this.vScrollBottom - this.arrowSize
				&& x < AppConstants.screenWidth - 1
				&& y < this.vScrollBottom - 1) {
			this.keyPressed(AppConstants.keyDown);
			return;
		}

		if (x > AppConstants.screenWidth - this.scrollBarWidth
				&& y > this.topY + this.arrowSize && x < this.rightEdge
				&& y < this.vScrollBottom - this.arrowSize) {
			if (y >= this.thumbY - this.thumbHeight / 2
					&& y <= this.thumbY + this.thumbHeight / 2) {
				this.dragTarget = this.noDragTarget;
				return;
			}

			if (this.touchMode == 0 && !super.stopped) {
				int keyCode;
				if (y > this.thumbY + this.thumbHeight / 2) {
					this.topLine = 0;
					keyCode = AppConstants.keyDown;
				} else {
					if (y >= this.thumbY - this.thumbHeight / 2) {
						return;
					}

					this.topLine = 0;
					keyCode = AppConstants.keyUp;
				}

				this.handleKey(keyCode);
			}

			return;
		}

		if (x > this.leftX + this.arrowSize && y > this.hBarY
				&& x < this.hScrollRight - this.arrowSize && y < this.hBarBottom) {
			if (x >= this.thumbX - this.thumbWidth / 2
					&& x <= this.thumbX + this.thumbWidth / 2) {
				this.dragTarget = this.thumbTarget;
				return;
			}

			if (this.touchMode == 0) {
				if (x > this.thumbX) {
					// Taps beside the horizontal thumb move one visible width toward the tap side,
					// then clamping and updateThumbs bring both thumbs back in line.
					this.hOffset += this.textAreaWidth;
				} else {
					this.hOffset -= this.textAreaWidth;
				}
			} else if (x > this.thumbX) {
				this.hOffset -= AppConstants.screenWidth - this.leftX
						- this.scrollBarWidth;
			} else {
				this.hOffset += AppConstants.screenWidth - this.leftX
						- this.scrollBarWidth;
			}

			this.clampScroll();
			this.updateThumbs();
			this.repaint();
			return;
		}

		if ((this.touchY > AppConstants.screenHeight - this.topY - this.bottomBarHeight || this.touchX > AppConstants.screenWidth - this.leftX
				- this.scrollBarWidth)
				&& x < this.touchX
				&& y < this.touchY
				&& x > this.leftX
				&& x < this.hScrollRight
				&& y > this.topY
				&& y < this.vScrollBottom) {
			this.dragTarget = this.hotspotTarget;
		}

		// When the loaded content overflows either way, a list drag replaces the hotspot target.
		if (this.touchMode == 0 && this.lines != null
				&& (this.lines.length > this.linesPerPage || this.maxLineWidth > this.textAreaWidth)) {
			this.dragTarget = this.listTarget;
		}

	}

	/**
	 * Only a drag that began on the horizontal thumb has an effect. x is held 2 px inside the
	 * arrows. The y test holds for any y, because hBarY lies above hBarBottom, so y always becomes
	 * hBarY + 2 and handlePointer treats the point as lying on the bar.
	 */
	public final void pointerDragged(int x, int y) {
		if (this.dragTarget != -1) {
			int dragX = x;
			int dragY = y;
			if (this.dragTarget == this.noDragTarget) {
				return;
			}

			if (this.dragTarget == this.thumbTarget) {
				if (dragX < this.leftX + this.arrowSize) {
					dragX = this.leftX + this.arrowSize + 2;
				}

				if (dragX > this.hScrollRight - this.arrowSize) {
					dragX = this.hScrollRight - this.arrowSize - 2;
				}

				if (dragY > this.hBarY || dragY < this.hBarBottom) {
					dragY = this.hBarY + 2;
				}

				this.handlePointer(dragX, dragY);
			}
		}

	}

	/**
	 * Sets both thumb centres from the offsets, scaling topLine by lines.length and hOffset by the
	 * overflow, then clamps each centre between its arrows. lines must be non-empty and
	 * maxLineWidth must differ from textAreaWidth for the divisions.
	 */
	private void updateThumbs() {
		this.thumbY = this.topY + this.arrowSize + this.thumbHeight / 2
				+ (this.vScrollBottom - this.topY - 2 * this.arrowSize)
				* this.topLine / this.lines.length;
		this.thumbX = this.leftX
				+ this.arrowSize
				+ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth)
				* this.hOffset / (this.maxLineWidth - this.textAreaWidth)
				+ this.thumbWidth / 2;
		if (this.thumbY - this.thumbHeight / 2 - this.arrowSize < this.topY) {
			this.thumbY = this.thumbHeight / 2 + this.arrowSize + this.topY;
		}

		if (this.thumbY + this.thumbHeight / 2 + this.arrowSize > this.vScrollBottom) {
			this.thumbY = this.vScrollBottom - this.thumbHeight / 2
					- this.arrowSize;
		}

		if (this.thumbX - this.thumbWidth / 2 - this.arrowSize < this.leftX) {
			this.thumbX = this.thumbWidth / 2 + this.arrowSize + this.leftX;
		}

		if (this.thumbX + this.thumbWidth / 2 + this.arrowSize > this.hScrollRight) {
			this.thumbX = this.hScrollRight - this.thumbWidth / 2
					- this.arrowSize;
		}

	}

	/**
	 * Handles a drag point. It returns 0 after handing arrow hits to keyPressed, and -1 for points
	 * that are neither on the bars nor inside the screen. Otherwise it returns hOffset after
	 * moving the horizontal thumb to x, or topLine when x lies past the horizontal track. Points
	 * whose y is above the horizontal bar and whose x is left of the vertical bar also give -1.
	 */
	public final int handlePointer(int x, int y) {
		if (x > AppConstants.screenWidth - this.scrollBarWidth && y > this.topY
				&& x < AppConstants.screenWidth - 1
				&& y < this.topY + this.arrowSize - 1) {
			this.keyPressed(AppConstants.keyUp);
			return 0;
		} else if (x > AppConstants.screenWidth - this.scrollBarWidth
				&& y > this.vScrollBottom - this.arrowSize
				&& x < AppConstants.screenWidth - 1
				&& y < this.vScrollBottom - 1) {
			this.keyPressed(AppConstants.keyDown);
			return 0;
		} else if (x > 0 && y > AppConstants.screenHeight - this.bottomBarHeight
				&& x < this.arrowSize - 1 && y < AppConstants.screenHeight - 1) {
			this.keyPressed(AppConstants.keyLeft);
			return 0;
		} else if (x > AppConstants.screenWidth - this.scrollBarWidth
				- this.arrowSize && y > AppConstants.screenHeight
				- this.bottomBarHeight && x < AppConstants.screenWidth
				- this.scrollBarWidth - 1 && y < AppConstants.screenHeight - 1) {
			this.keyPressed(AppConstants.keyRight);
			return 0;
		} else if (this.touchMode == 0 && this.lines.length == 0
				&& this.maxLineWidth <= this.textAreaWidth) {
			return -1;
		} else if (this.touchMode == 1 && this.touchY < AppConstants.screenHeight
				- this.topY - this.bottomBarHeight
				&& this.touchX < AppConstants.screenWidth - this.scrollBarWidth) {
			return -1;
		} else if (x < this.rightEdge - this.scrollBarWidth
				&& y < this.hBarBottom - this.bottomBarHeight) {
			return -1;
		} else {
			if (x <= this.rightEdge
					&& y <= this.hBarBottom
					&& y >= this.topY
					&& x >= this.leftX
					&& (y <= this.vScrollBottom || x <= this.hScrollRight)) {
				if (x < this.hScrollRight) {
					this.thumbX = x;
					if (this.thumbX < this.leftX + this.thumbWidth / 2
							+ this.arrowSize) {
						this.thumbX = this.leftX + this.thumbWidth / 2
								+ this.arrowSize;
						// A thumb pinned at either end sets hOffset to 0, or to the same cap
						// clampScroll uses.
						this.hOffset = 0;
						this.repaint();
						return this.hOffset;
					}

					if (this.thumbX > this.hScrollRight - this.thumbWidth / 2
							- this.arrowSize) {
						this.thumbX = this.hScrollRight - this.thumbWidth / 2
								- this.arrowSize;
						this.hOffset = this.maxLineWidth
								- (this.hScrollRight - this.leftX - 2 * this.arrowSize);
						this.repaint();
						return this.hOffset;
					}

					// This inverts the keyPressed proportion. Example: thumbX 106, half thumb 48,
					// overflow 224 and free track 97 give (106 - 15 - 48) * 224 / 97 = 99.
					this.hOffset = (this.thumbX - (this.leftX + this.arrowSize) - this.thumbWidth / 2)
							* (this.maxLineWidth - this.textAreaWidth)
							/ (this.hScrollRight - this.leftX - 2 * this.arrowSize - this.thumbWidth);
					this.repaint();
					return this.hOffset;
				}

				if (this.touchMode == 0) {
					return this.topLine;
				}

				this.repaint();
				return this.topLine;
			}

			return -1;
		}
	}

	/**
	 * Resets the static chunkSize and scrollDirection, which later viewers share, and the font
	 * choice. It resets the loader and drops the references to it and to both threads.
	 */
	public final void release() {
		ScrollableCanvas.chunkSize = 128;
		this.fontSize = (byte) 1;
		scrollDirection = 0;
		if (this.loader != null) {
			this.loader.reset();
			this.loader = null;
		}

		this.loaderThread = null;
		this.uiThread = null;
	}

	/**
	 * Reports whether run() is still waiting for the loader.
	 */
	public final boolean isEnabled() {
		return this.computing;
	}

	public final void setEnabled(boolean computing) {
		this.computing = computing;
	}

	public final int getCount() {
		return this.scrollUnit;
	}

	public final byte getState() {
		return this.state2;
	}

	public final void setState(byte state) {
		this.state2 = state;
	}

	public final void setSource(MailMessage pageSource, int sourceIndex) {
		this.pageSource = pageSource;
		this.sourceIndex = sourceIndex;
	}

	public final void setItems(MailEntry[] menuItems, int selectedOption) {
		this.menuItems = menuItems;
		this.selectedOption = selectedOption;
	}

	/**
	 * Builds the screen that back returns to: previous when no message is set, otherwise a new
	 * AttachmentListScreen with the same menu items and selection, tied to the parent folder when
	 * there is one. Clears AppConstants.reloadPending on that path.
	 */
	private Displayable createDisplayable() {
		Displayable target;
		if (this.pageSource == null) {
			target = this.previous;
		} else {
			MailFolder parentFolder = this.parentScreen.parent;
			AppConstants.reloadPending = false;
			if (parentFolder != null) {
				AttachmentListScreen listScreen;
				(listScreen = new AttachmentListScreen(this.pageSource, parentFolder))
						.setChildren(this.menuItems, this.selectedOption);
				target = listScreen;
			} else {
				AttachmentListScreen listScreen;
				(listScreen = new AttachmentListScreen(this.pageSource))
						.setChildren(this.menuItems, this.selectedOption);
				target = listScreen;
			}
		}

		return target;
	}

	public final boolean isBusy() {
		return this.loading;
	}

	public final int getStartX() {
		return this.pageNumber;
	}

	public final void setStartX(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Returns the text after the last dot that is not the final character, or "" for null, empty
	 * or dotless paths. Examples: "notes.txt" gives "txt", "file." gives "", and "a.b." gives
	 * "b.".
	 */
	public static final String getExtension(String path) {
		String extension = "";
		if (path != null && !path.equals("") && path.indexOf(".") >= 0) {
			char[] chars = path.toCharArray();

			for (int index = chars.length - 1; index >= 0; --index) {
				if (chars[index] == '.' && index != chars.length - 1) {
					extension = path.substring(index + 1, path.length());
					break;
				}
			}

			return extension;
		} else {
			return extension;
		}
	}
}
