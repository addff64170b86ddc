package motorola.sawgrass;

import java.util.TimerTask;

/**
 * Timer task used for screen slides. The slide position is stepped and
 * the canvas forced to repaint itself.
 */
final class RepaintTask extends TimerTask {

	private final MainCanvas owner;

	RepaintTask (MainCanvas owner) {
		this.owner = owner;
	}

	/**
	 * The slide position is stepped before the repaint, so each tick draws the next position.
	 */
	public void run () {
		MainCanvas.stepSlide(owner);
		owner.repaint();
	}

}
