/*
 * Works on images held as int arrays of ARGB pixels in row order followed by a three-entry
 * trailer: a marker value, the width and the height. Such a buffer carries its own size.
 * readPixels, createBuffer and createFilled produce buffers; scaleAlpha, scaleBuffer and
 * padCentered derive new ones, and brighten edits in place. argbToImage, scaleBufferToImage and
 * toByteArray turn them back into an Image or bytes. Methods taking a buffer find pixels and
 * dimensions through the trailer, so buffers must keep that layout.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final
class PixelImages
{
	/**
	 * Power-of-two targets from 2 to 512 used by nextPowerOfTwo.
	 */
	private static final int[] sizeSteps = new int[ ] { 2, 4, 8, 16, 32, 64, 128, 256, 512 };



	//--------------------------------------------------------------------------------
	public static
	int[] readPixels( Image image ) {

		int width = image.getWidth();
		int height = image.getHeight();

		int[] buffer = createBuffer( width, height );
		// getRGB fills only the first width*height entries, leaving the trailer intact.
		image.getRGB( buffer, 0, width, 0, 0, width, height );
		return buffer;
	}



	//--------------------------------------------------------------------------------
	public static
	Image argbToImage( int[] buffer ) {

		Image image;
		// createRGBImage reads just width*height entries, so the trailing three are ignored; alpha
		// is kept.
		image = Image.createRGBImage( buffer, buffer[ buffer.length - 2 ], buffer[ buffer.length - 1 ], true );
		return image;
	}



	//--------------------------------------------------------------------------------
	// allocates and initialises memory for pixel data.
	public static
	int[] createBuffer( int width, int height ) {

		// For example, 4x2 gives 11 ints: pixels at 0..7 and the trailer at 8..10.
		int[] buffer = new int[ width * height + 3 ];	// +3 for 0x2580,w,h

		buffer[ buffer.length - 3 ] = 0x2580;
		buffer[ buffer.length - 2 ] = width;
		buffer[ buffer.length - 1 ] = height;
		return buffer;
	}



	//--------------------------------------------------------------------------------
	public static
	int[] copyBuffer( int[] buffer ) {

		int[] copy = new int[ buffer.length ];
		// The trailer is copied too, so the copy is a complete buffer.
		System.arraycopy( buffer, 0, copy, 0, copy.length );
		return copy;
	}



	//--------------------------------------------------------------------------------
	public static
	int getWidth( int[] buffer ) {

		return buffer[ buffer.length - 2 ];
	}



	//--------------------------------------------------------------------------------
	public static
	int getHeight( int[] buffer ) {

		return buffer[ buffer.length - 1 ];
	}



	//--------------------------------------------------------------------------------
	// adjusts alpha value of int[] image buffer.
	public static
	int[] scaleAlpha( int[] buffer, int value ) {

		// value is a percentage of each pixel's alpha: 100 leaves it unchanged and 50 halves it.
		// Negative values are treated as 0.
		if ( value < 0 ) value = 0;

		int[] src = buffer;
		int len = src.length;
		int width = src[ len - 2 ];
		int height = src[ len - 1 ];
		int[] dest = new int[ len ];

		// mark pixel data and add sz to end of array.
		dest[ len - 3 ] = 0x2580;
		dest[ len - 2 ] = width;
		dest[ len - 1 ] = height;

		// a starts at length-4, so only pixel entries are visited, last to first.
		for( int a = buffer.length - 3, b; --a >= 0; ) {

			b = src[ a ];
			int s = b >>> 24;
			s *= value;
			s /= 100;
			// Above 255 the pixel becomes opaque and the excess brightens the colour. For example,
			// alpha 200 at value 150 gives 300, so red 200 becomes 200*300/255 = 235.
			if ( s > 255 ) {

				int r = b >> 16 & 255;
				int g = b >> 8 & 255;
				int i = b & 255;
				r = r * s / 255;
				if ( r > 255 ) r = 255;
				g = g * s / 255;
				if ( g > 255 ) g = 255;
				i = i * s / 255;
				if ( i > 255 ) i = 255;
				dest[ a ] = 255 << 24 | r << 16 | g << 8 | i;
			}
			else dest[ a ] = s << 24 | b & 0x00FFFFFF;
		}

		return dest;
	}



	//--------------------------------------------------------------------------------
	// int[] image buffer is brightened.
	public static
	void brighten( int[] buffer, int amount ) {

		// Edits the buffer in place. Fully transparent pixels are skipped, and each channel is
		// raised by amount and capped at 255, e.g. 250+10 gives 255.
		if ( amount == 0 ) return;
		for ( int a = buffer.length - 3; --a >= 0; ) {

			int b = buffer[ a ];
			int s = b >>> 24;
			if ( s != 0 ) {

				int r = b >> 16 & 255;
				int g = b >> 8 & 255;
				int i = b & 255;
				r += amount;
				g += amount;
				i += amount;
				if ( i > 255 ) i = 255;
				if ( g > 255 ) g = 255;
				if ( r > 255 ) r = 255;
				buffer[ a ] = s << 24 | r << 16 | g << 8 | i;
			}
		}
	}



	//--------------------------------------------------------------------------------
	// creates & returns colour filled int[].
	public static
	int[] createFilled( int width, int height, int colour, int scale ) {

		// scale is an alpha percentage clamped to 0..100. For example, 50 gives 50*255/100 = 127,
		// shifted to 0x7F000000. The colour is ORed in, so any alpha bits it carries combine with
		// this value.
		if ( scale < 0 ) scale = 0;
		else
		if ( scale > 100 ) scale = 100;

		// fill int[] width wide with colour.
		int[] line = new int[ width ];
		int trans = scale * 0xFF / 100 << 24;
		int argb = trans | colour;
		for ( int a=width; --a >= 0; ) line[ a ] = argb;

		// copy line of colour into all rows of buffer[].
		int[] fill = createBuffer( width, height );
		// One prepared row is copied into each of the height rows, with src advancing by one row
		// each time.
		for ( int src=0, a=height; --a >= 0; ) {

			System.arraycopy( line, 0, fill, src, width );
			src += width;
		}

		return fill;
	}



	//--------------------------------------------------------------------------------
	// scales a pixel data[] using nearest neighbour algorithm.
	public static
	int[] scaleBuffer( int[] buffer, int newSize ) {

		// newSize is a percentage; 0 or less yields null, and anything over 100 is clamped, so
		// buffers are never enlarged.
		if ( newSize <= 0 ) return null;
		newSize = Math.max( 0, Math.min( newSize, 100 ) );

		// calculate new sizes.
		int width = getWidth( buffer );
		int height = getHeight( buffer );
		// For example, 200x100 at 25 percent gives 50x25. Each side is at least 1.
		int w2 = width * newSize / 100;
		int h2 = height * newSize / 100;
		if ( w2 < 1 ) w2 = 1;
		if ( h2 < 1 ) h2 = 1;

		// create pixel data[] to hold scaled image.
		int[] buffer2 = createBuffer( w2, h2 );
		// Turning sizes into last indices makes x*width1/w2 map the first and last target pixels
		// onto the first and last source pixels. For example, with width 200 scaled to 50, x = 49
		// maps to 49*199/49 = 199.
		w2--; h2--;


		// 1x1 case reduces to a single copy.
		if ( h2 == 0 && w2 == 0 ) {

			// A 1x1 result takes the top-left source pixel.
			buffer2[ 0 ] = buffer[ 0 ];
			return buffer2;
		}


		int x, y, a=0;
		int width1 = width - 1;
		int height1 = height - 1;

		// scale image either vertically or horizontally.
		if ( h2 == 0 ) {

			// scale image horizontally.
			for ( x=0; x <= w2; x ++ ) {

				// A single-row result samples only the first source row.
				int src = x * width1 / w2;
				buffer2[ a ++ ] = buffer[ src ];
			}
		}
		else
		if ( w2 == 0 ) {

			// scale image vertically.
			for ( y=0; y <= h2; y ++ ) {

				// A single-column result samples only the first source column.
				int src = y * height1 / h2 * width;
				buffer2[ a ++ ] = buffer[ src ];
			}
		}
		else {

			// scale image vertically and horizontally.
			for ( y=0; y <= h2; y ++ ) {

				int line = y * height1 / h2 * width;
				for ( x=0; x <= w2; x ++ ) {

					int src = line + x * width1 / w2;
					buffer2[ a ++ ] = buffer[ src ];
				}
			}
		}

		// returns new scaled pixel data[].
		return buffer2;
	}



	//--------------------------------------------------------------------------------
	// scales image using nearest neighbour algorithm.
	public static
	Image scaleImage( Image image, int newSize ) {

		// exit with original if size is same.
		if ( newSize == 100 ) return image;

		// scale image.
		return scaleBufferToImage( PixelImages.readPixels( image ), newSize );
	}



	//--------------------------------------------------------------------------------
	// scales a pixel data[] using nearest neighbour algorithm.
	public static
	Image scaleBufferToImage( int[] buffer, int newSize ) {

		if ( newSize <= 0 ) return null;
		// The scaled buffer is assigned back before the size reads, so width and height come from
		// the new trailer.
		return Image.createRGBImage( buffer = scaleBuffer( buffer, newSize ), getWidth( buffer ), getHeight( buffer ), true );
	}



	//--------------------------------------------------------------------------------
	// used for padding images to powers of 2.
	private static
	int nextPowerOfTwo( int x ) {

		// Sizes below 1 are an error and 1 stays 1. Values 2..512 round up, e.g. 100 becomes 128,
		// and anything above 512 is returned unchanged.
		if ( x < 1 ) throw new Error( "power2: invalid size [ " + x + " ]" );

		if ( x == 1 ) return 1;
		for ( int a=0; a<sizeSteps.length; a++ ) {

			if ( x <= sizeSteps[ a ] ) {

				x = sizeSteps[ a ];
				break;
			}
		}
		return x;
	}



	//--------------------------------------------------------------------------------
	// pads pixel data to power-of-two size, centring the original.
	public static
	int[] padCentered( int[] buffer, int width ) {

		// calculate new width/height.
		int w2 = nextPowerOfTwo( getWidth( buffer ) );
		int h2 = nextPowerOfTwo( getHeight( buffer ) );

		int[] src = buffer;
		int width1 = getWidth( src );
		int height1 = getHeight( src );
		// A buffer already at power-of-two size is returned as the same array, not copied.
		if ( w2 == width1 && h2 == height1 ) return src;
		int width2 = w2;
		int height2 = h2;

		int[] dest = createBuffer( width2, height2 );
		int scratchTotal = width2 * height2;
		while( --scratchTotal >= 0 ) dest[ scratchTotal ] = 0;

		// scratchTotal is reused as the left margin. For example, 100x60 padded to 128x64 is
		// placed 14 columns in and 2 rows down.
		scratchTotal = ( width2 - width1 ) / 2;
		int startY = ( height2 - height1 ) / 2;

		int a = height1;
		int srcAs = 0;
		int destAs = startY * width2 + scratchTotal;
		while( --a >= 0 ) {

			// Each source row is copied to the destination, which advances by its own row width.
			System.arraycopy( src, srcAs, dest, destAs, width1 );
			srcAs += width1;
			destAs += width2;
		}

		return dest;
	}



	//--------------------------------------------------------------------------------
	public static
	byte[] toByteArray( int[] buffer ) {

		int total = getWidth( buffer ) * getHeight( buffer );
		// Four bytes per pixel in R, G, B, A order; the trailer is not included.
		byte[] data = new byte[ total << 2 ];
		int as = 0;

		// convert pixel data to bytes and store.
		for( int a=0; a<total; as += 4, a ++ ) {

			int i = buffer[ a ];

			data[ as + 2 ] = (byte) ( i & 0xFF );
			int g = ( i >>= 8 ) & 0xFF;
			int r = ( i >>= 8 ) & 0xFF;
			data[ as + 3 ] = (byte) ( ( i >>= 8 ) & 0xFF );
			data[ as ] = (byte) r;
			data[ as + 1 ] = (byte) g;
		}
		return data;
	}

}
