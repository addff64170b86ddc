package javax.microedition.lcdui;

/**
 * Host fix, not the product's code: MicroEmulator 2.0.4's own CustomItem never takes the focus, so
 * no key reaches it. This one, first on the run's class path, takes the focus like any other item
 * and, while it has it, hands Left and Right to its traverse method, as MIDP 2.0 does for an item
 * that traverses inside itself (003's compose tab row). Only the members the project uses.
 */
public abstract class CustomItem extends Item {

	protected CustomItem(String label) {
		super(label);
	}

	protected abstract int getMinContentHeight();

	protected abstract int getMinContentWidth();

	protected abstract int getPrefContentHeight(int width);

	protected abstract int getPrefContentWidth(int height);

	protected abstract void paint(Graphics g, int w, int h);

	protected void pointerPressed(int x, int y) {
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		return false;
	}

	protected void keyPressed(int keyCode) {
		int action = Display.getGameAction(keyCode);
		if ((action == Canvas.LEFT || action == Canvas.RIGHT) && owner != null) {
			traverse(action, owner.getWidth(), owner.getHeight(), new int[] {0, 0, getPrefContentWidth(-1), getPrefContentHeight(-1)});
		}
	}

	protected final void repaint() {
		super.repaint();
	}

	boolean isFocusable() {
		return true;
	}

	int getHeight() {
		return super.getHeight() + getPrefContentHeight(-1);
	}

	int paint(Graphics g) {
		int width = getPrefContentWidth(-1);
		int height = getPrefContentHeight(-1);
		super.paintContent(g);
		g.translate(0, super.getHeight());
		paint(g, width, height);
		if (hasFocus()) {
			g.setColor(0);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		g.translate(0, -super.getHeight());
		return getHeight();
	}

	int traverse(int gameKeyCode, int top, int bottom, boolean action) {
		return gameKeyCode == Canvas.UP || gameKeyCode == Canvas.DOWN ? OUTOFITEM : 0;
	}
}
