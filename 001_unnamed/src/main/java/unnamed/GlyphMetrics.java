/*
 * Holds a layout record read from a DataInputStream: a kind, position, size, font face, style and
 * size, and four padding bytes. Integer.MIN_VALUE in offsetX or height marks that value as absent.
 * Font height queries come from tables shared by all instances. measureFonts must run before
 * getGlyphHeight or getGlyphTop, since it allocates those tables. It draws test strings in three
 * system font sizes and four style variants into offscreen images. It scans for the first and last
 * dark rows and stores ink height, top gap, bottom gap and a digit offset per size and style.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final
class GlyphMetrics
{
	private byte kind;
	private int offsetX, offsetY;
	private int width, height;
	private byte fontFace, fontStyle, fontSize;
	private byte padTop, padBottom, padLeft, padRight;

	/**
	 * When true, each measured ink edge is widened by one pixel. disableAdjustment only takes
	 * effect if it is called before measureFonts.
	 */
	private static boolean adjustBounds = true;



	//--------------------------------------------------------------------------------
	public static
	void disableAdjustment(  ) {

		adjustBounds = false;
	}



	//--------------------------------------------------------------------------------
	public
	GlyphMetrics( DataInputStream in ) throws IOException {

		// The read order is fixed: one byte, four ints, seven bytes, then one more int. That makes
		// 28 bytes per record, which must match the writer.
		this.kind = in.readByte();
		this.offsetX = in.readInt();
		this.offsetY = in.readInt();
		this.width = in.readInt();
		this.height = in.readInt();
		this.fontFace = in.readByte();
		this.fontStyle = in.readByte();
		this.fontSize = in.readByte();
		this.padTop = in.readByte();
		this.padBottom = in.readByte();
		this.padLeft = in.readByte();
		this.padRight = in.readByte();
		in.readInt();		// skipped.
	}



	//--------------------------------------------------------------------------------
	public final
	Byte getKind(  ) {

		// Returns a new boxed Byte on each call.
		return new Byte( kind );
	}



	//--------------------------------------------------------------------------------
	public final
	boolean hasHeight(  ) {

		// Integer.MIN_VALUE stands for "no height".
		return height == Integer.MIN_VALUE ? false : true;
	}
	



	//--------------------------------------------------------------------------------
	public final
	boolean hasOffsetX(  ) {

		// Integer.MIN_VALUE stands for "no x offset".
		return offsetX == Integer.MIN_VALUE ? false : true;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean hasPositivePadding(  ) {

		return padLeft > 0 || padRight > 0;
	}



	//--------------------------------------------------------------------------------
	public final
	boolean hasBorder(  ) {

		// False only when both horizontal pads are negative; for example, left -1 and right 0
		// still counts as a border.
		return padLeft >= 0 || padRight >= 0;
	}



	//--------------------------------------------------------------------------------
	public final
	int getOffsetX(  ) {

		return offsetX;
	}



	//--------------------------------------------------------------------------------
	public final
	int getOffsetY(  ) {

		return offsetY;
	}



	//--------------------------------------------------------------------------------
	public final
	int getWidth(  ) {

		return width;
	}



	//--------------------------------------------------------------------------------
	public final
	int getHeight(  ) {

		return height;
	}



	//--------------------------------------------------------------------------------
	public final
	Font getFont(  ) {

		// The stored bytes are passed straight to Font.getFont, so they must hold valid MIDP face,
		// style and size constants.
		return Font.getFont( fontFace, fontStyle, fontSize );
	}



	//--------------------------------------------------------------------------------
	public final
	int getPadTop(  ) {

		return padTop;
	}



	//--------------------------------------------------------------------------------
	public final
	int getPadBottom(  ) {

		return padBottom;
	}



	//--------------------------------------------------------------------------------
	public final
	int getPadLeft(  ) {

		return padLeft;
	}



	//--------------------------------------------------------------------------------
	public final
	int getPadRight(  ) {

		return padRight;
	}
	


	//--------------------------------------------------------------------------------
	// returns the size index used by the metric tables.
	private
	int styleIndex(  ) {

		// Maps to the table row: large 2, medium 1, anything else, including small, 0.
		if ( fontSize == Font.SIZE_LARGE ) return 2;
		if ( fontSize == Font.SIZE_MEDIUM ) return 1;
		return 0;
	}



	//--------------------------------------------------------------------------------
	public final
	int getGlyphHeight(  ) {

		int d;

		d = styleIndex();
		// Columns match measureFonts: 0 plain, 1 bold, 2 underlined, 3 bold and underlined. The
		// combined test comes first so it takes precedence over the single-style checks.
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED ) ) return glyphHeights[ d ][ 3 ];
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_BOLD ) ) return glyphHeights[ d ][ 1 ];
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_UNDERLINED ) ) return glyphHeights[ d ][ 2 ];
		return glyphHeights[ d ][ 0 ];
	}



	//--------------------------------------------------------------------------------
	public final
	int getGlyphTop(  ) {

		int d;

		d = styleIndex();
		// Same row and column mapping as getGlyphHeight, giving the gap above the ink.
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED ) ) return glyphTops[ d ][ 3 ];
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_BOLD ) ) return glyphTops[ d ][ 1 ];
		if ( TextUtil.hasFlag( fontStyle, Font.STYLE_UNDERLINED ) ) return glyphTops[ d ][ 2 ];
		return glyphTops[ d ][ 0 ];
	}



	/**
	 * Each table is indexed [size row][style column] and filled only by measureFonts.
	 */
	private static int[][] glyphHeights, glyphTops, glyphBottoms, digitShifts;

	//--------------------------------------------------------------------------------
	public static
	void measureFonts(  ) {

		// Array order sets the row index (0 small, 1 medium, 2 large), matching styleIndex.
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

		int w, h, d, f, b;
		Image i;
		Graphics g;
		Font font;
		String t;

		glyphHeights = new int[ 3 ][ 4 ];
		glyphTops = new int[ 3 ][ 4 ];
		glyphBottoms = new int[ 3 ][ 4 ];
		digitShifts = new int[ 3 ][ 4 ];

		for ( d=0; d<3; d++ ) {

			for ( f=0; f<4; f ++ ) {
	
				// construct new font.
				switch ( f ) {
	
					case 1: font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, sizes[ d ] );
							break;
	
					case 2: font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, sizes[ d ] );
							break;
	
					case 3: font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, sizes[ d ] );
							break;
	
					default: font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[ d ] );
				}
	
				// construct test string image.
				t = "@€£¿$%&*1i()#AaGgJjPpQqYy0?!;/\\_'";
				// The image is exactly the string's advance width by the font height, so row
				// numbers are offsets within a font line.
				w = font.stringWidth( t );
				h = font.getHeight();
				i = Image.createImage( w, h );
				g = i.getGraphics();
				g.setFont( font );
				// Black text on white lets the luminance scan tell ink from background.
				g.setColor( 0xFFFFFF );
				g.fillRect( 0, 0, w, h );
				g.setColor( 0 );
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawString( t, 0, 0, 20 );
	
				// find top most/bottom most pixel with luminance < 0.5.
				int top = findTopInk( i );
				int bot = findBottomInk( i );
	
				// adjustment simply expands top/bottom edges by 1px.
				if ( adjustBounds ) {
	
					// The widening is clamped to stay inside the image.
					if ( top > 0 ) top --;
					if ( bot < h - 1 ) bot ++;
				}
	
				// calculate top/bottom edges, glyph h.
				b = h - bot - 1;
				// For example, font height 16 with ink rows 3 to 13 gives a bottom gap of 16-13-1
				// = 2 and an ink height of 13-3+1 = 11.
				h = bot - top + 1;
	
				// output glyph h and top/bottom pad.
				glyphHeights[ d ][ f ] = h;
				glyphTops[ d ][ f ] = top;
				glyphBottoms[ d ][ f ] = b;
	
				// calculate vshift between decimal digits and mixed string.
				System.gc();

				t = "0123456789";
				w = font.stringWidth( t );
				h = font.getHeight();
				i = Image.createImage( w, h );
				g = i.getGraphics();
				g.setFont( font );
				g.setColor( 0xFFFFFF );
				g.fillRect( 0, 0, w, h );
				g.setColor( 0 );
				g.drawString( t, 0, 0, 20 );

				// output top and bottom pixel.
				top = findTopInk( i );
				bot = findBottomInk( i );

				if ( adjustBounds ) {

					if ( top > 0 ) top --;
					if ( bot < h - 1 ) bot ++;
				}
				
				// Half of the top-gap change minus the bottom-gap change, where a positive value
				// means the digits sit lower. For example, if both digit gaps move down one pixel
				// (top +1, bottom -1), the result is (1+1)/2 = 1. Integer division truncates odd
				// differences toward zero.
				digitShifts[ d ][ f ] = (( top - glyphTops[ d ][ f ] ) - ( ( h - bot - 1 ) - glyphBottoms[ d ][ f ] ) ) / 2;

				System.gc();
			}
		}
	}



	//--------------------------------------------------------------------------------
	private static
	int findTopInk( Image i ) {

		// Reads one row at a time top-down. If no dark pixel is found it returns 0, the same as
		// ink on the first row.
		int a, b, w, h, lum, x, y, top = 0;
		int[] p;
		boolean q = false;

		w = i.getWidth();
		h = i.getHeight();
		p = new int[ w ];
		for ( y=0; y<h && !q; y++ ) {

 			i.getRGB( p, 0, w, 0, y, w, 1 );
			for ( x=0; x<w; x++ ) {

				// calculate average of color component values and judge brightness.
				b = p[ x ] & 0xFFFFFF;
				a = b & 0xFF;
				a += ( b >> 8 ) & 0xFF;
				a += ( b >> 16 ) & 0xFF;
				// Luminance is the plain average of red, green and blue, with alpha ignored; below
				// 128 counts as ink.
				lum = a / 3;

				// stop at the first dark pixel.
				if ( lum < 128 ) { top = y; q = true; break; }
			}
		}

		return top;
	}



	//--------------------------------------------------------------------------------
	private static
	int findBottomInk( Image i ) {

		// Mirror of findTopInk scanning bottom-up; if no dark pixel is found it returns h-1.
		int a, b, w, h, lum, x, y, bottom;
		int[] p;
		boolean q = false;

		w = i.getWidth();
		h = i.getHeight();
		p = new int[ w ];
		bottom = h - 1;
		for ( y=h-1; y>=0 && !q; y--) {

 			i.getRGB( p, 0, w, 0, y, w, 1 );
			for ( x=0; x<w; x++ ) {

				// calculate average of color component values and judge brightness.
				b = p[ x ] & 0xFFFFFF;
				a = b & 0xFF;
				a += ( b >> 8 ) & 0xFF;
				a += ( b >> 16 ) & 0xFF;
				lum = a / 3;

				// stop at the first dark pixel.
				if ( lum < 128 ) { bottom = y; q = true; break; }
			}
		}

		return bottom;
	}

}
