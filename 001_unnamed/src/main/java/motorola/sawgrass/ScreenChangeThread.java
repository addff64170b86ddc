package motorola.sawgrass;

/**
 * Thread spawned when switching between screens.
 */
final class ScreenChangeThread extends Thread {

	private final MainCanvas owner;

	ScreenChangeThread (MainCanvas owner) {
		this.owner = owner;
	}

	public void run () {
		try {
			// With a current screen, the old one slides out and the new background loads; a false
			// result cancels the change. Otherwise the next screen becomes current directly.
			if (MainCanvas.currentOf(owner) != null) {
				MainCanvas.slideOut(owner);
				if (!MainCanvas.loadBackground(owner))
					return; // screen change cancelled
			}
			else {
				MainCanvas.setCurrentOf(owner, MainCanvas.nextOf(owner));
				MainCanvas.clearNextOf(owner, null);
			}

			// clear 3D before sliding in
			MainCanvas.release3d(owner);

			// slide the new background in
			MainCanvas.slideIn(owner);
		}
		catch (Throwable th) {
			// Any failure is reported through the midlet instead of ending the thread silently.
			MainCanvas.midletOf(owner).showError("ThreadedScreenChange", th);
		}
	}

}
