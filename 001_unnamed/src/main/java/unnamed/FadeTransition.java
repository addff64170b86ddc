/*
 * Animates the owner, cast to MenuList, by reading its scroll bar's pixel buffer and rebuilding a
 * scaled frame on each step. The scale is interpolated from elapsed over duration. paintContent
 * draws that frame at the owner's layout position. onStart re-reads the pixels and hides the
 * owner. When a growing run finishes, tick disables the effect and shows the owner again. toggle
 * swaps the two percentages, so one object both grows and shrinks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// scales the owner's image between startValue and endValue percent.
public final
class FadeTransition extends Widget
{
	private int[] sourcePixels = null;
	private Image frame = null;

	private int startValue = 0;
	private int endValue = 100;


	//--------------------------------------------------------------------------------
	public FadeTransition() {

		// Starts disabled until the owner or caller enables it.
		enabled = false;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean isFadingIn(  ) {

		// The default 0→100 counts as fading in.
		if ( endValue > startValue ) return true;
		return false;
	}



	//--------------------------------------------------------------------------------
	// fade in <---> fade out. effect is reversed, reset and stepped.
	public final
	void toggle(  ) {

		super.toggle();

		// Swaps direction, e.g. 0→100 becomes 100→0, then reset and step so the frame matches the
		// new start at once.
		int i=startValue;
		startValue = endValue;
		endValue = i;
		reset();
		step();
	}



	//--------------------------------------------------------------------------------
	public final
	void setOwner( UiComponent component ) {

		super.setOwner( component );
		refreshSource();
	}



	//--------------------------------------------------------------------------------
	public final
	void tick(  ) {

		super.tick();
		if ( finished ) {

			setEnabled( false );
			// Once grown to full size the real component replaces the scaled image; after
			// shrinking the owner stays hidden.
			if ( isFadingIn() ) owner.show();
			return;
		}
	}



	//--------------------------------------------------------------------------------
	public final
	void paint( Graphics g ) {

		super.paint( g );
		owner.paint( g );

	}



	//--------------------------------------------------------------------------------
	protected final
	void onStart(  ) {

		// update pixel data from source.
		if ( enabled && owner != null ) {

			// Refreshing at start makes the frame reflect the owner's current pixels; hiding the
			// owner leaves only the scaled frame visible.
			refreshSource();
			owner.hide();
		}

		else {

			// With the effect disabled or no owner, both buffers are dropped.
			sourcePixels = null;
			frame = null;
		}
	}



	//--------------------------------------------------------------------------------
	private
	void refreshSource(  ) {

		if ( owner == null ) {

			frame = null;
			sourcePixels = null;
			return;
		}

		// Requires the owner to be a MenuList, or the cast fails.
		sourcePixels = ((MenuList)owner).getScrollBar().getPixels();
		frame = null;
		step();
	}



	//--------------------------------------------------------------------------------
	protected final
	boolean isBlocked(  ) {

		// Growing never blocks; shrinking blocks while the owner is still visible.
		if ( isFadingIn() ) return false;

		if ( owner != null && owner.isVisible() ) return true;
		return false;
	}



	//--------------------------------------------------------------------------------
	protected final
	void step(  ) {

		// The duration check avoids dividing by zero below.
		if ( owner == null || sourcePixels == null || duration < 1 ) return;
		// For example, 0→100 with elapsed 30 of 120 gives 100*30/120 = 25 percent. At 0 percent
		// scaleBufferToImage returns null and nothing is drawn.
		int percent = startValue + ( endValue - startValue ) * elapsed / duration;
		frame = PixelImages.scaleBufferToImage( sourcePixels, percent );
	}



	//--------------------------------------------------------------------------------
	protected final
	void paintContent( Graphics g ) {

		if ( frame == null || owner == null ) return;

		int anchor = owner.getStyleFlags();

		// The owner's style flags serve both as layout anchor and draw anchor, so the frame lines
		// up with where the owner would sit.
		owner.layout( anchor, owner.getX(), owner.getY() );
		g.drawImage( frame, owner.getLayoutX(), owner.getLayoutY(), anchor );
	}
}
