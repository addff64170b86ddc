package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for nodes with a type, position, size and parent.
 * Also holds the shared settings, scale, bounds and cache.
 */
public abstract class GameNode {

	protected static ResourceFile settings;
	protected static int scale;
	private static ClipRect bounds;
	protected static final Hashtable cache = new Hashtable(10);

	private short type = 0;
	private int x = 0, y = 0, width = 0, height = 0;
	private GameNode parent;

	/**
	 * Must run before any node is built, because the constructor uses bounds as the default
	 * parent. The viewport size comes from two settings entries.
	 */
	public static void init(ResourceFile set_set) {
		settings = set_set;
		GameNode.bounds = new ClipRect(0, 0,
			settings.getInt((short) 0x11),
			settings.getInt((short) 0x12)
		);
	}
	
	/**
	 * Get the settings table.
	 */
	public static ResourceFile getSettings() { return settings; }

	/**
	 * Set the scale constant.
	 */
	public static void setScale(int scale20) {
		GameNode.scale = scale20;
	}

	/**
	 * Return the scale constant.
	 */
	public static int getScale() { return scale; }
	
	/**
	 * Scale an integer by 20 / (scale * adj); adj 0 counts as 1.
	 */
	public static int toUnits(int n, int adj) {
		// For example, scale 10, n 50, adj 0 gives 50 * 20 / 10 = 100. Integer division truncates,
		// and scale 0 throws ArithmeticException.
		return n * 20 / (scale * (adj == 0 ? 1 : adj));
	}
	
	/**
	 * Scale a float by 20 / scale.
	 */
	public static float toUnitsFloat(float n, float adj) {
		// adj is not used. Float division by a scale of 0 gives infinity or NaN instead of
		// throwing.
		return n * 20 / scale;
	}
	
	public static void logError(String context, Throwable t) {
		String message = t.getMessage();
		String text = context + "; " + t + (message == null ? "" : "; " + message);
		System.err.println("<R2ERR>: "+text);
		t.printStackTrace();
	}

	/**
	 * Return a rectangle that represents the game viewport. Don't change!
	 */
	public static ClipRect getSharedBounds() { return bounds; }
	
	public static int percentOf(int n) {
		// For example, a viewport width of 240 and n of 25 give 60. Integer division truncates.
		return ((GameNode) bounds).width * n / 100;
	}

	public static void clearCache() { cache.clear(); }

	public static void cachePut(String _k, Object _v){cache.put(_k,_v); }
	
	public GameNode() {
		// This is null for nodes created before init().
		parent = bounds;
	}

	public String toString() {
		return super.toString();
	}
	
	/**
	 * Called after the parent is set; subclasses may override.
	 */
	public void onChanged() {
	}

	/**
	 * Copies type, x, y, width, height and parent from the object 'r'
	 * to the current object.
	 * @param - r - must be of GameNode type
	 */
	public void copyFrom(GameNode r) {
		type = r.type;
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
		parent = r.parent;
	}

	/**
	 * Get an integer that identifies the type of this node
	 * @return a type identifier, or 0 if none was set
	 */
	public final short getType() {
		return type;
	}

	/**
	 * Set an integer that identifies the type of this node
	 */
	public final void setType(short _t) {
		type = _t;
	}
	
	/**
	 * Get the parent of this node
	 * @return the parent, or the shared bounds if no parent is set
	 */
	public final GameNode getParent() { return parent; }

	/**
	 * Set the parent of this node; null sets the shared bounds
	 * @param - r - must be a GameNode.
	 */
	public void setParent(GameNode r) {
		// onChanged() runs after every call, even when the parent is unchanged.
		parent = r == null ? bounds : r;
		onChanged();
	}

	protected void setX(int x) { this.x = x; }

	protected void setY(int y) { this.y = y; }

	protected void setWidth(int width) {
		this.width = width;
	}

	protected void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Get the x coordinate of this node
	 */
	public int getX() { return x; }

	/**
	 * Get the y coordinate of this node
	 */
	public int getY() { return y; }

	/**
	 * Get the width of this node
	 * @see		#setWidth(int)
	 */
	public final int getWidth() { return width; }

	/**
	 * Get the height of this node
	 */
	public final int getHeight() { return height; }

	/**
	 * Get the right coordinate of this node, equals to x + width
	 */
	public final int getRight() { return getX() + width; }
	/**
	 * Get the bottom coordinate of this node, equals to y + height
	 */
	public final int getBottom() {
		return getY() + height;
	}

	/**
	 * Get the vertical center of this node, equals y + height / 2
	 */
	public final int getCenterX() { return getY() + height / 2; }

	/**
	 * Return a new rectangle with the bounds of this node.
	 */
	public ClipRect getRect() {
		// A new rectangle on each call, so callers may change it.
		return new ClipRect(getX(), getY(), width, height);
	}

	/**
	 * Sets the clip of g to the bounds of this node.
	 */
	public final void applyClip(Graphics g) {
		g.setClip(getX(), getY(), width, height);
	}
	
}
