/*
 * Wipes an ImageItem's image in column by column. setOwner reads the pixels into an original and a
 * working buffer and hands the working buffer to the item through setRgbData. Each step rewrites
 * the working buffer from the original. Columns right of a moving edge fade out over a 16-pixel
 * band and become transparent beyond it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final
class WipeEffect extends Widget
{
	private int[] pixels, pixels2;
	private int imageWidth;
	private int imageHeight;
	// Set by setReverse: the wipe runs back, hiding the image from right to left.
	private boolean reverse;



	//--------------------------------------------------------------------------------
	public
	WipeEffect( TitleScreen ts ) {

	}



	//--------------------------------------------------------------------------------
	public final
	void setReverse( boolean reverse ) {

		this.reverse = reverse;
	}



	//--------------------------------------------------------------------------------
	public final
	void setOwner( UiComponent owner ) {

		// The owner must be an ImageItem, or the cast fails.
		super.setOwner( (ImageItem)owner );
		Image image = ((ImageItem)owner).getImage();
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		pixels = PixelImages.readPixels( image );

		pixels2 = PixelImages.copyBuffer( pixels );
		((ImageItem)owner).setRgbData( pixels2 );
		step();
	}



	//--------------------------------------------------------------------------------
	protected final
	void step(  ) {

		if ( pixels == null ) return;

		int a, c, d;
		int maxPixel = imageWidth * imageHeight;

		// Edge column; for example, width 64 at elapsed 30 of 120 gives 16, or 48 when reversed.
		a = imageWidth * elapsed / duration;
		if ( reverse ) a = imageWidth - a;

		for( int i=-1, k=0; k<maxPixel; k++ ) {

			i ++;
			// i tracks the column as k walks the pixels row by row.
			if ( i >= imageWidth ) i = 0;
			c = pixels[ k ];

			// Transparent source pixels are skipped, so they keep their copied value.
			if ( ( c >>> 24 ) == 0 ) continue;
			d = i - a;
			if ( d > 0 ) {

				// Inside the band alpha falls off with distance: d = 4 gives 12*255/16 = 191. This
				// replaces the pixel's own alpha rather than scaling it.
				if ( d >= 16 ) c = 0;
				else c = (c & 0xFFFFFF) | ( ( 16 - d ) * 255 / 16 << 24 );
			}

			pixels2[ k ] = c;
		}
	}



	//--------------------------------------------------------------------------------
	protected final
	void complete(  ) {

		super.complete();
		// Buffers are released, so any later step returns at once.
		pixels = null;
		pixels2 = null;
	}

}
