/*
 * Keeps three 120-pixel-wide offscreen layers for a game screen, fills them from packed resources,
 * and doubles the composed frame onto the display. Loaders read length-prefixed resource entries
 * (little-endian 16-bit lengths) into sprite frames, palette-like byte entries, background images,
 * strings and sound clips. Callers add or remove sprite and text items in per-layer linked lists,
 * and each change repaints only the affected rectangle of that layer's buffer. paint copies parts
 * of the buffers into a 120x151 image and scales it by two below a 22-pixel bar. Key presses set
 * bits in a small flag array that the caller ages with decayFlags and polls with isFlagSet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SimsCanvas extends Canvas
{
	/**
	 * One byte per input slot (15 slots). keyPressed ORs in bit 1 (value 2), and decayFlags moves
	 * it down to bit 0, where isFlagSet sees it.
	 */
	private byte[] flags;
	
	/**
	 * Tests only bit 0, so a key pressed since the last decayFlags call is not visible until the
	 * next decay. The index must be in 0..14.
	 */
	public final boolean isFlagSet( int i )
	{
		if( ( flags[ i ] & 1 ) != 0 )
			return true;
		else
			return false;
	}
	
	/**
	 * Shifts every slot right by one bit. A lone press (2) reads as set after one call (1) and
	 * clear after the next (0). A second press before the decay gives 3, which still decays to 1.
	 */
	public final void decayFlags()
	{
		for( int i = 0; i < flags.length; i++ )
			flags[ i ] >>= 1;
	}

	public ImageCache cache = new ImageCache( 64, 1000 );

	/**
	 * Heights of the layer buffers 0, 1 and 2: 151, 9 and 22 rows. All three are 120 pixels wide.
	 */
	public static final int[] sectionHeights =
	{ 86 + 32 + 33, 9, 7 + 13 + 2 };
	private Image[] bufferImages;
	private Image[] backgroundImages;
	/**
	 * Slot 0 is filled from "/g" (357 frames), slot 1 from "/m" or "/w" by setScene (21 frames),
	 * and slot 2 from "/o" by loadSceneBackground. Each frame uses the byte layout built by
	 * readSprite.
	 */
	private byte[][][] spriteFrames;
	/**
	 * Entry 0 is set by setScene, entries 1..26 by loadPalette, and entry 27 + scene by
	 * loadSceneBackground. drawSpriteClipped picks an entry with a sprite item's flags value.
	 */
	private byte[][] imageData;
	private byte[][] stringData;
	/**
	 * Head of a singly linked list per layer, chained through Node.parent. drawLists is kept
	 * sorted by addDrawItem. textLists items are prepended, so the newest comes first.
	 */
	private Node[] drawLists;
	private Node[] textLists;
	/**
	 * Used instead of textLists whenever app.state is 0x11, both when adding and removing text and
	 * when drawLayer draws it.
	 */
	private Node[] alternateLists;
	public int currentLayout;
	public boolean compactLayout;
	public boolean ribbonMode;
	private SimsApp app;
	private byte[][] soundData;
	private Player player;
	public static int currentScene = -1;

	public SimsCanvas( SimsApp app )
	{
		currentLayout = -1;
		setFullScreenMode( true );
		this.app = app;
		// One slot per game-action code 0..12, plus slots 13 and 14 for the extra key codes
		// handled in keyPressed.
		flags = new byte[ 3 * 5 ];
		bufferImages = new Image[ 3 ];
		
		for( int i = 0; i < 3; ++ i )
			bufferImages[ i ] = Image.createImage( 120, sectionHeights[ i ] );
		
		backgroundImages = new Image[ 3 ];
		spriteFrames = new byte[ 3 ][][];
		imageData = new byte[ 27 + 7 ][];
		drawLists = new Node[ 3 ];
		textLists = new Node[ 2 ];
		alternateLists = new Node[ 2 ];
		compactLayout = false;
		ribbonMode = false;
	}

	public final void showNotify()
	{
		app.setPaused( false );
	}

	public final void hideNotify()
	{
		app.setPaused( true );
	}

	public final void loadFxData()
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream( getClass()
					.getResourceAsStream( "/fx" ) );
			// Low byte first: the bytes 0x34 0x12 give a count of 0x1234. Each clip then has its
			// own 16-bit length in the same order. Any read error leaves soundData partly filled,
			// or null if the count itself failed.
			int count = dis.readUnsignedByte();
			count += dis.readUnsignedByte() << 8;
			soundData = new byte[ count ][];

			for( int i = 0; i < count; ++ i )
			{
				int len = dis.readUnsignedByte();
				len += dis.readUnsignedByte() << 8;
				soundData[ i ] = new byte[ len ];
				dis.readFully( soundData[ i ] );
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			try
			{
				if( dis != null )
					dis.close();
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Only one Player exists at a time, because this method and stopSound are synchronized and
	 * every start begins by tearing down the previous player.
	 */
	public final synchronized void playSound( int id, int count )
	{
		stopSound();
		// For Player.setLoopCount, -1 means loop indefinitely, so a count of 0 from the caller
		// plays forever.
		if( count == 0 )
			count = -1;
		if( player != null )
			return;
		
		try
		{
			// Clip 5 is created as AMR audio and every other clip as MIDI. If a later step throws,
			// player stays assigned, and the next stopSound releases it.
			player = Manager.createPlayer(
					new ByteArrayInputStream( soundData[ id ] ), id == 5 ? "audio/amr"
							: "audio/midi" );

			player.realize();
			player.setMediaTime( 0 );
			player.setLoopCount( count );
			player.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public final synchronized void quietSound( int id )
	{
		stopSound();
	}

	/**
	 * Releases the player in the order stop, deallocate, close. If any of these throws, the
	 * reference is still dropped so a new player can be created.
	 */
	public final synchronized void stopSound()
	{
		try
		{
			if( player != null )
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch( Exception e )
		{
			player = null;
		}
	}

	/**
	 * Reads one frame and stores it as type, w, h, cx, cy, then 33 parameter bytes, then the
	 * 4-byte big-endian length at offsets 38..41, then len + 8 payload bytes from offset 42.
	 */
	private int readSprite( int index, int frame, DataInputStream dis )
			throws IOException
	{
		int len = 0;
		int type = dis.readUnsignedByte();
		int w = dis.readUnsignedByte();
		int h = dis.readUnsignedByte();
		byte cx = dis.readByte();
		byte cy = dis.readByte();
		byte[] param = new byte[ 33 ];
		dis.readFully( param );
		len = dis.readUnsignedByte() << 24;
		len += dis.readUnsignedByte() << 16;
		len += dis.readUnsignedByte() << 8;
		len += dis.readUnsignedByte();
		// The payload is len + 8 bytes, and the 4 length bytes are rewritten ahead of it. For len
		// = 100 the frame array is 5 + 33 + 112 = 150 bytes.
		int len2 = len + 8 + 4;
		spriteFrames[ index ][ frame ] = new byte[ 5 + param.length + len2 ];
		spriteFrames[ index ][ frame ][ 0 ] = (byte) type;
		spriteFrames[ index ][ frame ][ 1 ] = (byte) w;
		spriteFrames[ index ][ frame ][ 2 ] = (byte) h;
		spriteFrames[ index ][ frame ][ 3 ] = (byte) cx;
		spriteFrames[ index ][ frame ][ 4 ] = (byte) cy;
		System.arraycopy( param, 0, spriteFrames[ index ][ frame ], 5,
				param.length );
		spriteFrames[ index ][ frame ][ 5 + param.length ] = (byte) ( ( 0xFF000000 & len ) >> 24 );
		spriteFrames[ index ][ frame ][ 5 + param.length + 1 ] = (byte) ( ( 0x00FF0000 & len ) >> 16 );
		spriteFrames[ index ][ frame ][ 5 + param.length + 2 ] = (byte) ( ( 0x0000FF00 & len ) >> 8 );
		spriteFrames[ index ][ frame ][ 5 + param.length + 3 ] = (byte) ( 0x000000FF & len );
		dis.readFully(
				spriteFrames[ index ][ frame ], 5 + param.length + 4, len2
						- 4 );
		// Returns the number of stream bytes consumed, which equals the frame array size (150 in
		// the example above). Callers subtract it from their byte budgets.
		return 5 + len2 + param.length;
	}

	/**
	 * Reads a 16-bit byte budget, then reads frames until the budget reaches zero or the slot is
	 * full. With count 0, no frame bytes are consumed after the budget.
	 */
	private void readSpriteSet( int index, int count, DataInputStream dis )
			throws IOException
	{
		spriteFrames[ index ] = null;
		spriteFrames[ index ] = new byte[ count ][];
		int i = 0;
		int len = dis.readUnsignedByte();
		len += dis.readUnsignedByte() << 8;

		while( len > 0 && i < count )
			len -= readSprite( index, i++, dis );
	}

	/**
	 * The first 16-bit value is a group count. Each group carries its own byte budget that is used
	 * up frame by frame, and frame numbers continue across groups.
	 */
	private void readSpriteSetWithLength( int index, int count,
			DataInputStream dis ) throws IOException
	{
		spriteFrames[ index ] = null;
		spriteFrames[ index ] = new byte[ count ][];
		int len = dis.readUnsignedByte();
		len += dis.readUnsignedByte() << 8;
		int i = 0;

		for( int k = 0; k < len && i < count; ++ k )
		{
			int subLen = dis.readUnsignedByte();
			subLen += dis.readUnsignedByte() << 8;

			while( subLen > 0 && i < count )
				subLen -= readSprite( index, i++, dis );
		}
	}

	private void loadSpriteResource( int index, int count, String resource )
	{
		try
		{
			DataInputStream dis = new DataInputStream( getClass()
					.getResourceAsStream( resource ) );
			readSpriteSetWithLength( index, count, dis );
			dis.close();
		}
		catch( IOException e )
		{
		}
	}

	/**
	 * Skips the 2-byte entry count, then skips `skip` length-prefixed entries, then loads entries
	 * into imageData[index] through imageData[count - 1]. setScene uses skip to choose the entry
	 * matching the scene.
	 */
	public final void loadImageData( int index, int count, String resource,
			int skip )
	{
		try
		{
			DataInputStream dis = new DataInputStream( getClass()
					.getResourceAsStream( resource ) );
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			for( int i = skip; i > 0; --i )
			{
				int len = dis.readUnsignedByte();
				len += dis.readUnsignedByte() << 8;

				// InputStream.skip may skip fewer bytes than asked, so it repeats until the whole
				// entry is passed.
				while( len > 0 )
					len -= dis.skip( len );
			}

			for( int i = index; i < count; ++ i )
			{
				int len = dis.readUnsignedByte();
				len += dis.readUnsignedByte() << 8;
				byte[] data = new byte[ len ];
				dis.readFully( data );
				imageData[ i ] = data;
			}

			dis.close();
		}
		catch( IOException e )
		{
		}
	}

	public final void readImageData( int index, DataInputStream dis )
	{
		try
		{
			int len = dis.readUnsignedByte();
			len += dis.readUnsignedByte() << 8;
			byte[] data = new byte[ len ];
			dis.readFully( data );
			imageData[ index ] = data;
		}
		catch( IOException e )
		{
		}
	}

	public final void loadGraphicsBank()
	{
		loadSpriteResource( 0, 357, "/g" );
	}

	public final void loadPalette()
	{
		loadImageData( 1, 27, "/p", 0 );
	}

	/**
	 * The scene number picks the sprite resource ("/m" below 12, "/w" otherwise) and also selects
	 * which "/q" entry becomes imageData[0]. currentLayout also changes cache lookups for sprite
	 * slot 1.
	 */
	public final void setScene( int index )
	{
		currentLayout = index;
		loadSpriteResource( 1, 21, index < 12 ? "/m" : "/w" );
		loadImageData( 0, 1, "/q", index );
	}

	/**
	 * Builds layer 0 for a scene. Scene 11 is a solid fill, scene 8 is loaded from "/b", and every
	 * other scene is loaded from "/o" together with its sprite set and extra data. Layer 0's
	 * buffer is then fully redrawn.
	 */
	public final void loadSceneBackground( int index )
	{
		currentScene = index;
		backgroundImages[ 0 ] = null;
		backgroundImages[ 0 ] = Image.createImage( 120, 142 );
		
		if( index == 11 )
		{
			Image image = backgroundImages[ 0 ];
			Graphics gfx = image.getGraphics();
			gfx.setColor( 0x109C73 );
			gfx.fillRect( 0, 0, 120, 142 );
		}
		else if( index == 8 )
		{
			try
			{
				byte[] data;
				DataInputStream dis = new DataInputStream( getClass()
						.getResourceAsStream( "/b" ) );
				dis.readUnsignedByte();
				dis.readUnsignedByte();

				// SimsApp.backgroundVariant selects which "/b" entry is used, by skipping that
				// many length-prefixed entries.
				for( int i = SimsApp.backgroundVariant; i > 0; --i )
				{
					int len = dis.readUnsignedByte();
					len += dis.readUnsignedByte() << 8;
					
					while( len > 0 )
						len -= dis.skip( len );
				}

				int len = dis.readUnsignedByte();
				len += dis.readUnsignedByte() << 8;
				data = new byte[ len ];
				dis.readFully( data );
				backgroundImages[ 0 ] = Image.createImage( data, 0, data.length );
				System.gc();
				dis.close();
			}
			catch( IOException e )
			{
			}

			// A fresh buffer replaces the old one, so nothing drawn before remains.
			bufferImages[ 0 ] = Image.createImage( 120, sectionHeights[ 0 ] );
		}
		else
		{
			try
			{
				DataInputStream dis = new DataInputStream( getClass()
						.getResourceAsStream( "/o" ) );
				dis.readUnsignedByte();
				dis.readUnsignedByte();
				// Each scene in "/o" occupies three entries (image, sprite budget block, data
				// block), and scene 8 has none there. So scene 10 skips 27 entries, and scene 9
				// skips 24.
				int skip = index * 3;
				if( index > 8 )
					skip -= 3;
				
				for( ; skip > 0; --skip )
				{
					int len = dis.readUnsignedByte();
					len += dis.readUnsignedByte() << 8;

					while( len > 0 )
						len -= dis.skip( len );
				}

				int len = dis.readUnsignedByte();
				len += dis.readUnsignedByte() << 8;
				byte[] data = new byte[ len ];
				dis.readFully( data );
				backgroundImages[ 0 ] = Image.createImage( data, 0, data.length );
				System.gc();
				// per-scene sprite counts, packed four bits each
				readSpriteSet( 2, (int) ( 21111608L >> ( index << 2 ) & 0xFL ), dis );

				// The same 4-bit field picked by the shift (for scene 3 a shift of 12 bits, so
				// bits 12..15) also decides whether a data block follows. That block becomes
				// imageData[27 + scene].
				if( (int) ( 21111608L >> ( index << 2 ) & 0xFL ) > 0 )
					readImageData( 27 + index, dis );

				dis.close();
			}
			catch( IOException e )
			{
			}

			bufferImages[ 0 ] = Image.createImage( 120, sectionHeights[ 0 ] );
		}
		
		// Draws background and sprites over the whole layer. Text items are not drawn here.
		drawLayerSimple( 0, 0, 0, 120, sectionHeights[ 0 ], true, true );
	}

	/**
	 * The first "/u" entry becomes layer 2's background and the second becomes layer 1's. Both
	 * layers are then redrawn in full, text included for layer 1.
	 */
	public final void loadUiImages()
	{
		try
		{
			DataInputStream dis = new DataInputStream( getClass()
					.getResourceAsStream( "/u" ) );
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			int len = dis.readUnsignedByte();
			len += dis.readUnsignedByte() << 8;
			byte[] data = new byte[ len ];
			dis.readFully( data );
			backgroundImages[ 2 ] = Image.createImage( data, 0, data.length );
			System.gc();
			len = dis.readUnsignedByte();
			len += dis.readUnsignedByte() << 8;
			data = new byte[ len ];
			dis.readFully( data );
			backgroundImages[ 1 ] = Image.createImage( data, 0, data.length );
			System.gc();
			dis.close();
		}
		catch( IOException e )
		{
		}

		drawLayer( 2, 0, 0, 120, sectionHeights[ 2 ], true, true );
		drawLayer( 1, 0, 0, 120, sectionHeights[ 1 ], true, true );
	}

	public final void loadStrings()
	{
		try
		{
			DataInputStream dis = new DataInputStream( getClass()
					.getResourceAsStream(
							"/" + SimsApp.language + "_s" ) );
			// The count is a big-endian signed short, followed by that many modified-UTF-8
			// strings. They are stored as platform-default encoded bytes, and getString decodes
			// them back the same way.
			stringData = new byte[ dis.readShort() ][];

			for( int i = 0; i < stringData.length; ++ i )
				stringData[ i ] = dis.readUTF().getBytes();

			dis.close();
		}
		catch( IOException e )
		{
		}
	}

	public final String getString( int index )
	{
		return new String( stringData[ index ] );
	}

	/**
	 * Repaints the rectangle (x, y, width, height) of one layer. First the background is blitted
	 * top-left (0x14 is TOP | LEFT), then the sprites, then text panels for layers 0 and 1. Any
	 * exception, such as a null buffer, silently stops the repaint.
	 */
	public final void drawLayer( int index, int x, int y, int width, int height,
			boolean background, boolean sprites )
	{
		try
		{
			if( background && backgroundImages[ index ] != null )
			{
				Graphics gfx = bufferImages[ index ].getGraphics();
				gfx.setClip( x, y, width, height );
				gfx.drawImage( backgroundImages[ index ], 0, 0, 0x14 );
			}

			if( sprites )
			{
				// The list is sorted by y, so items lower on screen are drawn later and end up on
				// top.
				for( Node node = drawLists[ index ]; node != null; node = node.parent )
					drawSpriteClipped( index, x, y, width, height,
							node.index, node.left, node.top, node.width,
							node.color, node.align, false );
			}

			if( index < 2 )
			{
				Node node = textLists[ index ];
				if( app.state == 0x11 )
					node = alternateLists[ index ];

				for( ; node != null; node = node.parent )
				{
					// Bits 0x08, 0x10, 0x20 and 0x40 request left, right, top and bottom borders.
					// If any is set, a filled panel as tall as the item's lines times the line
					// height is drawn behind the text.
					if( ( node.align & 0x78 ) != 0 )
						drawFramedRect( index, x, y, width, height,
								node.index, node.left + 1, node.top,
								node.height
										* lineHeight( node.align & 0x4 ),
								node.align );

					// layoutText gets the item's text origin, width, skipped-line count and line
					// limit, and draws only visible lines clipped to this rectangle.
					layoutText( index, x, y, width, height, node.index,
							node.left, node.lines, node.color,
							node.top, node.width, node.height, node.align,
							true );
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Same as drawLayer without the text pass. Errors are printed instead of ignored.
	 */
	public final void drawLayerSimple( int index, int x, int y, int width,
			int height, boolean clear, boolean sprites )
	{
		try
		{
			if( clear && backgroundImages[ index ] != null )
			{
				Graphics gfx = bufferImages[ index ].getGraphics();
				gfx.setClip( x, y, width, height );
				gfx.drawImage( backgroundImages[ index ], 0, 0, 0x14 );
			}

			if( sprites )
			{
				for( Node node = drawLists[ index ]; node != null; node = node.parent )
					drawSpriteClipped( index, x, y, width, height,
							node.index, node.left, node.top, node.width,
							node.color, node.align, false );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Converts an item's anchor to the frame's bounding box, using the hotspot cx for alignment 0
	 * and the mirrored hotspot for 1, and then repaints that box. With clear false, the background
	 * is not redrawn, so the layer's sprites are painted again over the existing pixels.
	 */
	private void drawSpriteAt( int index, int x, int y, int frame,
			int spriteIndex, int alignment, boolean clear )
	{	
		byte[] frameData = spriteFrames[ frame ][ spriteIndex ];
		switch( alignment )
		{
		case 0:
			x -= frameData[ 3 ];
			break;
		
		case 1:
			x -= frameData[ 1 ] - frameData[ 3 ];
			break;
		}

		drawLayer( index, x, y - frameData[ 4 ], frameData[ 1 ], frameData[ 2 ],
				clear, true );
	}

	private void drawTextPanel( int index, int x, int y, String[] text,
			int width, int lines, int lineHeightAdjust, boolean reversed )
	{
		// Grows the area by 2 pixels on each side and by 1 above, to cover the borders
		// drawFramedRect can add. With style 0 and 3 lines, the height is 3 * 12 + 4 = 40.
		drawLayer( index, x - 2, y - 1, width + 4, lines * lineHeight( lineHeightAdjust ) + 4, true,
				true );
	}

	private void drawTextPanelShadow( int index, int x, int y, String[] text,
			int width, int lines, int lineHeightAdjust, boolean reversed )
	{
		drawLayerSimple( index, x - 2, y - 1, width + 4, lines * lineHeight( lineHeightAdjust ) + 4, true,
				true );
	}

	/**
	 * Each border flag widens or heightens the panel by 2 pixels. A border cut off by the clip
	 * rectangle is not drawn, and a panel with nothing left inside the clip draws nothing.
	 */
	private void drawFramedRect( int clipIndex, int clipX, int clipY,
			int clipWidth, int clipHeight, int x, int y, int w, int h,
			int borderFlags )
	{
		boolean leftBorder = false, rightBorder = false, topBorder = false, bottomBorder = false;
		if( ( borderFlags & 0x8 ) != 0 )
		{
			x -= 2;
			w += 2;
			leftBorder = true;
		}

		if( ( borderFlags & 0x10 ) != 0 )
		{
			w += 2;
			rightBorder = true;
		}

		if( ( borderFlags & 0x20 ) != 0 )
		{
			y -= 2;
			h += 2;
			topBorder = true;
		}

		if( ( borderFlags & 0x40 ) != 0 )
		{
			h += 2;
			bottomBorder = true;
		}

		// Example: x = -3, w = 20 and clipX = 0 give x = 0 and w = 17, and the left border is
		// dropped.
		if( x < clipX )
		{
			w -= clipX - x;
			x = clipX;
			leftBorder = false;
		}

		if( x + w > clipX + clipWidth )
		{
			w = clipX + clipWidth - x;
			rightBorder = false;
		}

		if( w <= 0 )
			return;

		if( y < clipY )
		{
			h -= clipY - y;
			y = clipY;
			topBorder = false;
		}

		if( y + h > clipY + clipHeight )
		{
			h = clipY + clipHeight - y;
			bottomBorder = false;
		}

		if( h <= 0 )
			return;

		Image image = bufferImages[ clipIndex ];
		Graphics gfx = image.getGraphics();
		gfx.setClip( 0, 0, 120, sectionHeights[ clipIndex ] );

		// Each drawn border line takes one pixel off the fill area, so the fill never covers a
		// border line.
		if( leftBorder != false )
		{
			gfx.setColor( 0x383877 );
			gfx.drawLine( x, y, x, y + h - 1 );
			++x;
			--w;
		}

		if( rightBorder != false )
		{
			gfx.setColor( 0x383877 );
			gfx.drawLine( x + w - 1, y, x + w - 1, y + h - 1 );
			--w;
		}

		if( topBorder != false )
		{
			gfx.setColor( 0x383877 );
			gfx.drawLine( x, y, x + w, y );
			++y;
			--h;
		}

		if( bottomBorder != false )
		{
			gfx.setColor( 0x383877 );
			gfx.drawLine( x, y + h - 1, x + w, y + h - 1 );
			--h;
		}

		gfx.setColor( 0x585897 );
		gfx.fillRect( x, y, w, h );
	}

	/**
	 * Draws one frame into a layer buffer, cropped to the clip rectangle, by asking the cache for
	 * an image built from the frame bytes and imageData[flags].
	 */
	private void drawSpriteClipped( int clipIndex, int clipX, int clipY,
			int clipWidth, int clipHeight, int spriteX, int spriteY,
			int frameIndex, int spriteIndex, int flags, int alignment,
			boolean printing )
	{
		byte[] frame = spriteFrames[ frameIndex ][ spriteIndex ];
		int width = frame[ 1 ];
		int height = frame[ 2 ];
		int srcX = 0;
		int srcY = 0;
		int transform = 0;
		switch( alignment )
		{
		
		case 0:
			spriteX -= frame[ 3 ];
			break;
		
		// Mirrored frames are anchored at the mirrored hotspot: a 10-pixel-wide frame with cx = 3
		// placed at 50 starts at 43.
		case 1:
			transform = 1;
			spriteX -= frame[ 1 ] - frame[ 3 ];
			break;
		}
		
		spriteY -= frame[ 4 ];
		
		// mirrored sprites are drawn unclipped
		if( transform == 0 )
		{
			if( spriteX < clipX )
			{
				srcX = clipX - spriteX;
				width -= srcX;
				spriteX = clipX;
			}
			
			if( spriteX + width > clipX + clipWidth )
				width = clipX + clipWidth - spriteX;
			if( width <= 0 )
				return;
			
			if( spriteY < clipY )
			{
				srcY = clipY - spriteY;
				height -= srcY;
				spriteY = clipY;
			}
			
			if( spriteY + height > clipY + clipHeight )
				height = clipY + clipHeight - spriteY;
			if( height <= 0 )
				return;
		}

		Graphics gfx = bufferImages[ clipIndex ].getGraphics();
		// Sprite numbers from slot 1 get the current layout in bits 16 and up. The same number
		// from different scenes therefore reaches the cache with different values.
		if( frameIndex == 1 )
			spriteIndex |= currentLayout << 16;
		
		gfx.setClip( clipX, clipY, clipWidth, clipHeight );
		// Transform 2 is Sprite.TRANS_MIRROR. Only unmirrored frames use the cropped source
		// offsets computed above.
		if( transform == 0 )
			gfx.drawRegion( cache.getImage( frame, imageData[ flags ], frameIndex,
					spriteIndex, flags ).getImage(), srcX, srcY, width, height, 0, spriteX,
					spriteY, 0x14 );
		else
			gfx.drawRegion( cache.getImage( frame, imageData[ flags ], frameIndex,
					spriteIndex, flags ).getImage(), srcX, srcY, width, height, 2, spriteX,
					spriteY, 0x14 );
	}

	/**
	 * Maps printable ASCII 33..126 to 0..93, code 169 to 94, code 161 to 95, and code c to c - 95
	 * otherwise. So 'A' gives 32 and 192 gives 97. A newline (10) gives -85, which the callers
	 * skip.
	 */
	private int charIndex( char ch )
	{
		if( ch >= 33 && ch <= 126 )
			return ch - 33;
		
		int index;
		if( ch == 169 )
			index = 0;
		else if( ch == 161 )
			index = 1;
		else
			index = ch - 191 + 2;
		
		return 94 + index;
	}

	/**
	 * Style 0 uses the glyph frames starting at 161 in slot 0, and any other style uses those
	 * starting at 0. Each glyph advances x by its width plus one pixel, and a space advances 6 or
	 * 4 pixels.
	 */
	private void drawTextLine( int clipIndex, int clipX, int clipY,
			int clipWidth, int clipHeight, int baseX, int baseY, String text,
			int flags, int style )
	{
		int x = baseX;

		for( int i = 0; i < text.length(); ++ i )
		{
			char ch = text.charAt( i );
			
			if( ch == 32 )
				if( style == 0 )
					x += 6;
				else
					x += 4;
			else
			{
				int charIndex = charIndex( ch );
				
				if( charIndex >= 0 )
				{
					drawSpriteClipped( clipIndex, clipX, clipY, clipWidth,
							clipHeight, x, baseY, 0, ( style == 0 ? 161 : 0 )
									+ charIndex, flags, 0, true );
					
					// After a '1' is drawn, the pen advances by the width of '0'. measureTextRange
					// does the same, so digits keep equal widths.
					if( ch == 49 )
						charIndex = charIndex( '0' );
					
					if( style == 0 )
						x += spriteFrames[ 0 ][ 161 + charIndex ][ 1 ] + 1;
					else
						x += spriteFrames[ 0 ][ 0 + charIndex ][ 1 ] + 1;
				}
			}
		}
	}

	/**
	 * Expands "~n" placeholders, wraps words to maxWidth, and draws lines while printing. It
	 * returns the line counter: the lines laid out minus heightLimit, or the count at which the
	 * limit was reached.
	 */
	private int layoutText( int clipIndex, int clipX, int clipY, int clipWidth,
			int clipHeight, int baseX, int baseY, String[] text, int flags,
			int maxWidth, int heightLimit, int flag5, int alignment, 
			boolean printing )
	{
		// Lines before heightLimit are counted but not drawn, since curY is still negative.
		// remaining stops layout once flag5 visible lines have been passed.
		int curY = -heightLimit;
		int remaining = flag5 + heightLimit;
		int horzAlignment = alignment & 3;
		int style = alignment & 4;
		StringBuffer sb = new StringBuffer();

		// "~n" is replaced by the n-th argument string
		for( int i = 0; i < text[ 0 ].length(); ++ i )
		{
			int ch = text[ 0 ].charAt( i );
			
			// The character after '~' is an index digit: "~0" inserts text[1] and "~2" inserts
			// text[3].
			if( ch == 126 )
				sb.append( text[ 1 + text[ 0 ].charAt( ++ i ) - 48 ] );
			else
				sb.append( (char) ch );
		}

		String collected = sb.toString();
		String currentLine = "";
		int end;

		for( int start = 0; start < collected.length(); start = end + 1 )
		{
			end = collected.indexOf( 32, start );
			
			if( end < 0 )
				end = collected.length();
			
			String token = collected.substring( start, end );
			// Two spaces in a row give an empty token, which is kept as a single space.
			if( end == start )
				token = " ";
			
			// A line is finished either when the next word would exceed maxWidth (the current
			// line's trailing space is included in the measure) or when the token begins with a
			// newline.
			if( currentLine.length() > 0
					&& measureText( currentLine + token, style ) > maxWidth
					|| token.charAt( 0 ) == 10 )
			{
				if( printing != false && curY >= 0 )
					drawTextLine( clipIndex, clipX, clipY, clipWidth, clipHeight,
							baseX + ( ( maxWidth - measureTextRange( currentLine, 0,
									currentLine.length() - 1, style ) ) * horzAlignment
									>> 1 ), baseY + curY * lineHeight( style ),
							currentLine, flags, style );
				
				++ curY;
				-- remaining;
				
				if( remaining == 0 )
					return curY;
				
				if( !token.equals( "" ) && token.charAt( 0 ) == 10 )
					token = token.substring( 1 );
				
				if( token.equals( " " ) )
					currentLine = token;
				else
					currentLine = token + " ";
			}
			else if( token.equals( " " ) )
				currentLine += token;
			else
				currentLine += token + " ";
		}

		// Puts out the last partial line, which the loop leaves in currentLine.
		if( currentLine.length() > 0 )
		{
			if( printing != false && curY >= 0 )
				drawTextLine( clipIndex, clipX, clipY, clipWidth, clipHeight,
						baseX + ( ( maxWidth - measureTextRange( currentLine, 0,
								currentLine.length() - 1, style ) ) * horzAlignment
								>> 1 ), baseY + curY * lineHeight( style ),
						currentLine, flags, style );
			++ curY;
		}
		
		return curY;
	}

	/**
	 * Adds glyph widths plus one, and 6 or 4 per space, over start..end-1. end is limited to the
	 * text length. '1' is measured as '0'.
	 */
	public final int measureTextRange( String text, int start, int end,
			int style )
	{
		int width = 0;
		
		if( text.length() < end )
			end = text.length();

		for( int i = start; i < end; ++ i )
		{
			char ch = text.charAt( i );
			if( ch == 49 )
				ch = 48;
			
			if( ch == 32 )
				if( style == 0 )
					width += 6;
				else
					width += 4;
			else
			{
				int charIndex = charIndex( ch );
				
				if( charIndex >= 0 )
					if( style == 0 )
						width += spriteFrames[ 0 ][ 161 + charIndex ][ 1 ] + 1;
					else
						width += spriteFrames[ 0 ][ 0 + charIndex ][ 1 ] + 1;
			}
		}

		return width;
	}

	public final int measureText( String text, int style )
	{
		return measureTextRange( text, 0, text.length(), style );
	}

	/**
	 * Callers pass style as alignment & 4, so only 0 selects the 12-pixel line height.
	 */
	public final int lineHeight( int style )
	{
		if( style == 0 )
			return 12;
		else
			return 8;
	}

	/**
	 * Runs layoutText without printing, skipped lines or a practical limit, so the result is the
	 * number of wrapped lines.
	 */
	public final int measureWrappedText( String[] text, int width,
			int flags )
	{
		return layoutText( 0, 0, 0, 0, 0, 0, 0, text, 0, width, 0, 32767, flags, false );
	}

	/**
	 * Sort key for sprite items: the y position, except that frames 325..344 of slot 0 get
	 * Integer.MAX_VALUE so they sort after everything else.
	 */
	private int clampLimit( int value1, int value2, int value3 )
	{
		if( value2 == 0 && value3 >= 325 && value3 <= 344 )
			return 2147483647;
		else
			return value1;
	}

	/**
	 * Inserts the item before the first one whose key is not smaller. An item with the same y as
	 * existing ones therefore goes ahead of them and is drawn beneath them. Then only its box is
	 * repainted.
	 */
	public final synchronized Node addDrawItem( int index, int spriteX,
			int spriteY, int frameIndex, int spriteIndex,
			int imageIndex, int alignment )
	{
		// items stay sorted by y; sprites 325-344 of set 0 always go last
		int depth = clampLimit( spriteY, frameIndex, spriteIndex );
		Node head = drawLists[ index ];
		Node tail = null;

		Node node;
		for( node = head; node != null
				&& clampLimit( node.left, node.top, node.width ) < depth; 
				node = node.parent )
			tail = node;

		Node newNode = new Node( node, spriteX, spriteY, frameIndex, spriteIndex, 0,
				imageIndex, alignment, null );
		
		if( tail == null )
			drawLists[ index ] = newNode;
		else
			tail.parent = newNode;
		
		drawSpriteAt( index, spriteX, spriteY, frameIndex, spriteIndex, alignment, false );
		return newNode;
	}

	/**
	 * Unlinks the node only while its box is repainted with the background. It then puts the list
	 * head or link back, so the list keeps the node.
	 */
	public final synchronized void removeDrawItem( Node node, int index )
	{
		if( node == null )
			return;

		Node start = drawLists[ index ];
		Node cur;
		if( ( cur = start ) == node )
		{
			drawLists[ index ] = cur.parent;
			drawSpriteAt( index, node.index, node.left, node.top, node.width,
					node.align, true );
			drawLists[ index ] = start;
		}
		else
		{
			while( cur != null )
			{
				if( cur.parent == node )
				{
					Node temp = cur.parent;
					cur.parent = cur.parent.parent;
					drawSpriteAt( index, node.index, node.left, node.top,
							node.width, node.align, true );
					cur.parent = temp;
					break;
				}

				cur = cur.parent;
			}
		}
	}

	/**
	 * Searches layers 0..2 in order and unlinks the first match for good, then repaints its box
	 * without it.
	 */
	public final synchronized void removeDrawItemFromAnyLayer( Node node )
	{
		if( node == null )
			return;
		
		for( int i = 0; i < 3; ++ i )
		{
			Node start = drawLists[ i ];
			Node cur;
			if( ( cur = start ) == node )
			{
				drawLists[ i ] = cur.parent;
				drawSpriteAt( i, node.index, node.left, node.top, node.width,
						node.align, true );
				return;
			}

			while( cur != null )
			{
				if( cur.parent == node )
				{
					cur.parent = cur.parent.parent;
					drawSpriteAt( i, node.index, node.left, node.top,
							node.width, node.align, true );
					return;
				}

				cur = cur.parent;
			}
		}
	}

	public final synchronized void resetDrawLists()
	{
		// All three layers are then repainted over 151 rows with background and text but no
		// sprites.
		drawLists = new Node[ 3 ];
		
		for( int i = 0; i < 3; ++ i )
			drawLayer( i, 0, 0, 120, sectionHeights[ 0 ], true, true );
	}

	/**
	 * Width 0 means the width is measured from the first string and capped at 120. height is the
	 * number of skipped lines, and height2 = 32767 asks for the wrapped line count. The item is
	 * prepended and its panel area repainted.
	 */
	public final synchronized Node addTextItem( int index, int x, int y,
			String[] text, int color, int width, int height, int height2,
			int alignment )
	{
		int width2 = width;

		if( width == 0 )
		{
			width2 = Math.min( 120, measureText( text[ 0 ],
					alignment & 0x4 ) );

			// Bit 1 centres on the 120-pixel layer and bit 2 aligns right. With a width of 40, x
			// becomes 40 or 80.
			if( ( alignment & 0x1 ) != 0 )
				x = ( 120 - width2 ) / 2;
			else if( ( alignment & 0x2 ) != 0 )
				x += 120 - x - width2;
		}

		int height3 = height2;
		if( height2 == 32767 )
			height3 = measureWrappedText( text, width2, alignment );

		if( app.state != 0x11 )
			textLists[ index ] = new Node( textLists[ index ], x, y, width2,
					height, height3, color, alignment, text );
		else
			alternateLists[ index ] = new Node( alternateLists[ index ], x, y,
					width2, height, height3, color, alignment, text );

		drawTextPanel( index, x, y, text, width2, height3, alignment & 0x4,
				false );

		if( app.state != 0x11 )
			return textLists[ index ];
		else
			return alternateLists[ index ];
	}

	public final synchronized Node addTextItemDefault( int index, int x,
			int y, String[] text, int color, int width,
			int alignment )
	{
		return addTextItem( index, x, y, text, color, width, 0, 32767, alignment );
	}

	public final synchronized Node addTextItemSingle( int index, int x, int y,
			String text, int color, int width, int alignment )
	{
		return addTextItemDefault( index, x, y, new String[] { text }, color, width, alignment );
	}

	/**
	 * Searches text layers 0 and 1 (the alternate lists when app.state is 0x11) and unlinks the
	 * first match. The area is repainted with background and sprites only.
	 */
	public final synchronized void removeOverlay( Node node )
	{
		if( node == null )
			return;

		for( int i = 0; i < 2; ++ i )
		{
			Node start = textLists[ i ];
			if( app.state == 0x11 )
				start = alternateLists[ i ];

			Node cur;
			if( ( cur = start ) == node )
			{
				if( app.state != 0x11 )
					textLists[ i ] = cur.parent;
				else
					alternateLists[ i ] = cur.parent;

				drawTextPanelShadow( i, node.index, node.left, node.lines,
						node.top, node.height, node.align & 0x4, true );
				return;
			}

			while( cur != null )
			{
				if( cur.parent == node )
				{
					cur.parent = cur.parent.parent;
					drawTextPanelShadow( i, node.index, node.left,
							node.lines, node.top, node.height, node.align & 0x4, true );
					return;
				}

				cur = cur.parent;
			}
		}
	}

	/**
	 * Drops every text item from both list sets and repaints layers 0 and 1 with background and
	 * sprites.
	 */
	public final synchronized void resetOverlays()
	{
		textLists = new Node[ 2 ];
		alternateLists = new Node[ 2 ];
		
		for( int i = 0; i < 2; ++ i )
			drawLayerSimple( i, 0, 0, 120, sectionHeights[ 0 ], true, true );
	}

	/**
	 * Places the image so that its point (ox, oy) lands on (clipX, clipY), and shows only the clip
	 * rectangle.
	 */
	private void drawImageClipped( Graphics gfx, Image image, int ox, int oy,
			int clipX, int clipY, int clipWidth, int clipHeight )
	{
		gfx.setClip( clipX, clipY, clipWidth, clipHeight );
		gfx.drawImage( image, clipX - ox, clipY - oy, 0x14 );
	}

	/**
	 * Composition surface shared by every instance: paint assembles the 120x151 frame here and
	 * renderFrame scales it up.
	 */
	private static Image offscreenImage = Image.createImage( 120,
			86 + 32 + 33 );
	private static Graphics offscreenGraphics = offscreenImage.getGraphics();
	private static int[] rgbBuffer = new int[ 120 * ( 86 + 32 + 33 ) ];
	private static int[] scaledBuffer = new int[ 240 * 302 ];

	/**
	 * Reads the composed frame as ARGB, doubles it by nearest-neighbour copying into a 240x302
	 * buffer, and draws it below a 22-pixel bar, for a total height of 324.
	 */
	private void renderFrame( Graphics gfx )
	{
		offscreenImage.getRGB( rgbBuffer, 0, 120, 0, 0, 120,
				86 + 32 + 33 );

		// scale the 120x151 frame up by two in each direction
		for( int y = 0; y < 86 + 32 + 33; ++ y )
		{
			for( int x = 0; x < 120; ++ x )
			{
				// Source pixel (3, 1) fills destination pixels (6, 2), (7, 2), (6, 3) and (7, 3).
				// Rows are 240 wide, so the first index is 6 + 2 * 240 = 486.
				scaledBuffer[ x * 2 + y * 2 * 120 * 2 ] = rgbBuffer[ x + y * 120 ];
				scaledBuffer[ x * 2 + 1 + y * 2 * 120 * 2 ] = rgbBuffer[ x + y
						* 120 ];
				scaledBuffer[ x * 2 + ( y * 2 + 1 ) * 120 * 2 ] = rgbBuffer[ x + y
						* 120 ];
				scaledBuffer[ x * 2 + 1 + ( y * 2 + 1 ) * 120 * 2 ] = rgbBuffer[ x
						+ y * 120 ];
			}
		}

		gfx.setClip( 0, 0, 240, 324 );
		
		if( compactLayout )
		{
			gfx.setColor( 0 );
			gfx.fillRect( 0, 0, 240, 22 );
		}
		else
		{
			// The bar colour depends on the last scene loaded. -1, the value before any scene
			// background, gives white.
			switch( currentScene )
			{
			default:
				gfx.setColor( 0 );
				break;
			
			case -1:
			case 7:
			case 9:
				gfx.setColor( 0xffffff );
				break;
			
			case 8:
				gfx.setColor( 0x5599 );
				break;
			
			case 11:
				gfx.setColor( 0x109C73 );
				break;
			}
			
			gfx.fillRect( 0, 0, 240, 22 );
		}
		
		// All later drawing uses coordinates below the bar.
		gfx.translate( 0, 22 );
		gfx.drawRGB( scaledBuffer, 0, 240, 0, 0, 240, 2 * ( 86 + 32 + 33 ),
				true );
		
		// Uses the bar colour still set on gfx to draw a 2-pixel line at scaled row 278, just
		// above the doubled strip rows.
		if( ribbonMode && !compactLayout )
			gfx.fillRect( 0, 2 * bottomRowY - 2, 240, 2 );
	}

	/**
	 * 151 - 22 - 9 - 2 = 118: layer 0 rows shown above layer 2 in the compact layout.
	 */
	public static final int topRowHeight = sectionHeights[ 0 ]
	                                    - sectionHeights[ 2 ] - sectionHeights[ 1 ] - 2;
	/**
	 * 151 - 9 - 2 = 140: first frame row of the 9-row strip.
	 */
	public static final int bottomRowY = sectionHeights[ 0 ]
	                                   - sectionHeights[ 1 ] - 2;
	
	/**
	 * Assembles the frame. In compact layout it takes layer 0 rows 0..117 and layer 2 at rows
	 * 118..139; otherwise layer 0 rows 0..139. Errors skip the remaining copies, but the frame is
	 * still scaled and drawn.
	 */
	public final synchronized void paint( Graphics gfx )
	{
		try
		{
			if( compactLayout )
			{
				drawImageClipped( offscreenGraphics, bufferImages[ 0 ], 0, 0, 0, 0, 120,
						topRowHeight );
				drawImageClipped( offscreenGraphics, bufferImages[ 2 ], 0, 0, 0, topRowHeight, 120,
						sectionHeights[ 2 ] );
			}
			else
				drawImageClipped( offscreenGraphics, bufferImages[ 0 ], 0, 0, 0, 0, 120,
						bottomRowY );
			
			// Rows 140..148 show layer 1 in ribbon mode. Otherwise they show layer 0's own rows
			// 140..148, because oy equals the clip y.
			if( ribbonMode )
			{
				offscreenGraphics.setClip( 0, bottomRowY, 120,
						sectionHeights[ 1 ] );
				drawImageClipped( offscreenGraphics, bufferImages[ 1 ], 0, 0, 0, bottomRowY, 120,
						sectionHeights[ 1 ] );
			}
			else
				drawImageClipped( offscreenGraphics, bufferImages[ 0 ], 0, bottomRowY, 0,
						bottomRowY, 120, sectionHeights[ 1 ] );
		}
		catch( Exception e )
		{
		}

		renderFrame( gfx );
	}

	public final void keyPressed( int keyCode )
	{
		// Slots follow the Canvas game-action constants (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8),
		// so the explicit cases (the arrows, and '2' up, '4' left, '6' right, '8' down, '5' fire)
		// write the same entries getGameAction would. Slots 13 and 14 lie past GAME_D (12) and are
		// reached only through codes -21 and -22.
		switch( keyCode )
		{
		case -2:
			flags[ 1 + 5 ] |= 2;
			break;
		
		case -3:
			flags[ 2 ] |= 2;
			break;
		
		case -4:
			flags[ 5 ] |= 2;
			break;
		
		case -5:
			flags[ 3 + 5 ] |= 2;
			break;
		
		case -22:
			flags[ 14 ] |= 2;
			break;
		
		case -21:
			flags[ 13 ] |= 2;
			break;
		
		case -1:
		case 50:
			flags[ 1 ] |= 2;
			break;
		
		case 52:
			flags[ 2 ] |= 2;
			break;
		
		case 53:
			flags[ 3 + 5 ] |= 2;
			break;
		
		case 54:
			flags[ 5 ] |= 2;
			break;
		
		case 56:
			flags[ 1 + 5 ] |= 2;
			break;
		
		// Key code -10 is ignored.
		case -10:
			break;
		
		default:
			// Other keys use the device's game-action mapping. Only actions 0..12 have slots in
			// the first 13 entries.
			int gameAction = getGameAction( keyCode );
			if( gameAction >= 0 && gameAction < 13 )
				flags[ gameAction ] |= 2;
			break;
		}
	}

	/**
	 * Releases are not tracked: a press shows only through the decay of its flag bit.
	 */
	public final void keyReleased( int keyCode )
	{
	}
}
