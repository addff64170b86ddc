package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Displays an animated sprite at the given position.
 * <p>
 * setFrameDelay(n) will cycle a new frame every n calls of paintAt()
 */
public final class SpriteActor extends UiComponent {

	private Image image = null;
	private int frameWidth, frameHeight, loopCount;
	private Sprite sprite;
	private int delay, frameDelay, frameCounter = 0;
	private int loopCounter;

	public SpriteActor() {
		super();
		loopCount = 0;
		delay = 0;
	}

	/**
	 * r must be a SpriteActor with an image. The new Sprite starts at frame 0, while the counters
	 * are copied.
	 */
	public final void copyFrom(GameNode r) {
		SpriteActor src = (SpriteActor) r;
		super.copyFrom(src);
		image = src.image;
		frameWidth = src.frameWidth;
		frameHeight = src.frameHeight;
		loopCount = src.loopCount;
		sprite = new Sprite(image, frameWidth, frameHeight);
		delay = src.delay;
		frameDelay = src.frameDelay;
		frameCounter = src.frameCounter;
		loopCounter = src.loopCounter;
	}

	/**
	 * Loads the sprite image and frame size from the resource table.
	 * @param spriteTitle - not used; the resource id is fixed
	 */
	public final void loadSprite(short spriteTitle) {
		Image img = null;
		try {
			ResourceEntry rf = GameNode.settings.getResource((short) 0x1208);
			img = rf.readImage();
			int imgWidth = rf.getWidth();
			int imgHeight = rf.getHeight();
			setSprite(img, imgWidth, imgHeight);
		} catch (Exception e) {
			// If loading fails, the error is logged and the previous sprite stays.
			GameNode.logError("setSprite", e);
		}
	}

	/**
	 * Sets the style level and updates the bounds.
	 */
	public final void setStyleLevel(int nLevel) {
		super.setStyleLevel(nLevel);
		updateBounds();
	}
	
	/**
	 * Sets the sprite image, split into frames of the given size.
	 * @param img - must not be null
	 * @param imgWidth - width of one frame
	 * @param imgHeight - height of one frame
	 */
	private void setSprite(Image img, int imgWidth, int imgHeight) {
		if (img == null) {
			throw new GameException("RomerSprite.setSprite: image cannot be null");
		}
		image = img;
		frameWidth = imgWidth;
		frameHeight = imgHeight;
		sprite = new Sprite(image, frameWidth, frameHeight);
		updateBounds();
	}

	private void updateBounds() {
		int w, h;
		if (image == null) { w = h = 0; } else {
			w = frameWidth; h = frameHeight;
		}
		// priority and extraFlags hold the frame width and height. layout() uses them as negative
		// offsets for alignment.
		priority = w; extraFlags = h;
		setWidth(w);
		setHeight(h);
	}

	/**
	 * Sets how many paintAt() calls pass before the next frame is shown
	 * @param nCycles - 0 stops the animation
	 */
	public final void setFrameDelay(int nCycles) {
		// The counter is reset so the new delay counts from zero.
		frameDelay = nCycles; frameCounter = 0;
	}
	
	/**
	 * Sets how many paintAt() calls are skipped before the sprite is drawn
	 * @param nFrames - number of calls to skip
	 */
	public final void setDelay(int nFrames) {
		// paintAt() counts this down by one per call and draws nothing until it reaches 0.
		delay = nFrames;
	}

	/**
	 * Plays the animation once, then hides the sprite.
	 */
	public final void playOnce(int _doOnce) {
		// Starting loopCounter at 1 hides the sprite on the next wrap to frame 0. This is a full
		// cycle only if the sprite is on frame 0 now.
		loopCount = 1; loopCounter = 1; frameCounter = 0;
	}
	
	/**
	 * Computes the sprite position from the alignment flags and the
	 * given point.
	 * @return the flags
	 */
	public final int layout(int flags, int x, int y) {
		int paddingX = style == null ? 0 : style.getPadTop();
		int paddingY = style == null ? 0 : style.getPadBottom();
		layoutX = TextUtil.alignX(x, flags, paddingX, -priority);
		layoutY = TextUtil.alignY(y, flags, paddingY, -extraFlags);
		return flags;
	}

	/**
	 * Paints current frame on the screen at x,y. Sprite frames are cycled
	 * according to the current settings.
	 */
	public final void paintAt(Graphics g, int x, int y) {
		if (!visible) return;
		if (delay > 0) { delay--; return; }
		if (sprite != null) {
			if (frameDelay != 0) {
				// For example, with frameDelay 3 the frame advances on every third call.
				if (++frameCounter >= frameDelay) {
					frameCounter = 0;
					sprite.nextFrame();
					int loopCheck = sprite.getFrame();
					// loopCount 0 loops forever.
					if (loopCount > 0 && loopCheck == 0
					 && ++loopCounter > loopCount) {
						setVisible(false);
						return;
					}
				}
			}
		}
		paint(g, getX() + x, getY() + y);
	}

	/**
	 * Paints the box and the current frame of the sprite, positioned
	 * by layout().
	 * 
	 * @param g: the sprite is drawn on graphics object
	 * @param left: left position of sprite
	 * @param top: top position of sprite
	 */
	public final void paint(Graphics g, int left, int top) {
		paintBox(g, left, top);
		if (sprite != null) {
			// The position is recomputed on every paint from styleFlags.
			layout(styleFlags, left, top);
			sprite.setPosition(layoutX, layoutY);
			sprite.paint(g);
		}
	}

}
