package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Host fix, not the product's code: MicroEmulator 2.0.4's own StringItem never takes the focus and
 * its screens' menus hold no item's commands. This one, first on the run's class path, is the same
 * item except that, as MIDP 2.0 says, a string item with commands takes the focus, FIRE runs its
 * default command, and while it has the focus its commands are in the screen's menu (MicroEmulator's
 * Display hands them to the item's ItemCommandListener).
 */
public class StringItem extends Item {

	StringComponent stringComponent;

	private int appearanceMode;

	public StringItem(String label, String text) {
		this(label, text, PLAIN);
	}

	public StringItem(String label, String text, int appearanceMode) {
		super(label);
		stringComponent = new StringComponent(text);
		this.appearanceMode = appearanceMode;
	}

	public int getAppearanceMode() {
		return appearanceMode;
	}

	public Font getFont() {
		return Font.getDefaultFont();
	}

	public void setFont(Font font) {
	}

	public String getText() {
		return stringComponent.getText();
	}

	public void setText(String text) {
		stringComponent.setText(text);
		repaint();
	}

	int getHeight() {
		return super.getHeight() + stringComponent.getHeight();
	}

	int paint(Graphics g) {
		super.paintContent(g);
		g.translate(0, super.getHeight());
		stringComponent.invertPaint(hasFocus());
		stringComponent.paint(g);
		g.translate(0, -super.getHeight());
		return getHeight();
	}

	int traverse(int gameKeyCode, int top, int bottom, boolean action) {
		int line = Font.getDefaultFont().getHeight();
		if (gameKeyCode == Canvas.UP) {
			return top > 0 ? -Math.min(line, top) : OUTOFITEM;
		}
		if (gameKeyCode == Canvas.DOWN) {
			return bottom < getHeight() ? Math.min(line, getHeight() - bottom) : OUTOFITEM;
		}
		return 0;
	}

	boolean isFocusable() {
		return defaultCommand != null || !commands.isEmpty();
	}

	void setFocus(boolean state) {
		if (state != hasFocus() && owner != null) {
			showCommands(owner, state);
		}
		super.setFocus(state);
	}

	void setOwner(Screen screen) {
		if (screen == null && owner != null && hasFocus()) {
			showCommands(owner, false);
		}
		super.setOwner(screen);
	}

	private void showCommands(Displayable screen, boolean show) {
		Vector all = new Vector();
		if (defaultCommand != null && !commands.contains(defaultCommand)) {
			all.addElement(defaultCommand);
		}
		for (int i = 0; i < commands.size(); i++) {
			all.addElement(commands.elementAt(i));
		}
		for (int i = 0; i < all.size(); i++) {
			Command itemCommand = ((Command) all.elementAt(i)).getItemCommand(this);
			if (show) {
				screen.ui.addCommandUI(itemCommand.ui);
			} else {
				screen.ui.removeCommandUI(itemCommand.ui);
			}
		}
	}
}
