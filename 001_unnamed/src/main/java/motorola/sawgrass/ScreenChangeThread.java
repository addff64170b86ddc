package motorola.sawgrass;

/**
 * Thread spawned when switching between screens.
 */
final class ScreenChangeThread extends Thread {

	private final BaseScreen owner;

	ScreenChangeThread (BaseScreen owner) {
		this.owner = owner;
	}

	public void run () {
		try {
			// With a current screen, the old one slides out and the new background loads; a false
			// result cancels the change. Otherwise the next screen becomes current directly.
			if (BaseScreen.currentOf(owner) != null) {
				BaseScreen.slideOut(owner);
				if (!BaseScreen.loadBackground(owner))
					return; // screen change cancelled
			}
			else {
				BaseScreen.setCurrentScreen(owner, BaseScreen.nextScreenOf(owner));
				BaseScreen.clearNextScreen(owner, null);
			}

			// clear 3D before sliding in
			BaseScreen.clear3d(owner);

			// slide the new background in
			BaseScreen.slideIn(owner);
		}
		catch (Throwable th) {
			// Any failure is reported through the midlet instead of ending the thread silently.
			BaseScreen.midletOf(owner).showError("ThreadedScreenChange", th);
		}
	}

}
