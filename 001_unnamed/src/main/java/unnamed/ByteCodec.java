/*
 * Turns text into bytes and bytes into lowercase hex. encode accepts either a "#0x" string whose
 * hex digits become one byte per pair, or plain text that is padded with NUL characters to a
 * multiple of 8 chars and converted with the platform default charset; toHex writes two digits per
 * byte.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final
class ByteCodec
{
	//--------------------------------------------------------------------------------
	public static
	byte[] encode( String text ) {

		// parseBytes is called with no encoding, and its checked exception is rethrown unchecked.
		try { return parseBytes( text, null ); }
		catch ( UnsupportedEncodingException e ) {

			throw new RuntimeException( "ByteEncodings: ASSERT" );
		}
	}



	//--------------------------------------------------------------------------------
	private static
	byte[] parseBytes( String stringData, String encoding ) throws UnsupportedEncodingException {

		// Null or empty input yields null, not an empty array.
		if ( stringData == null || stringData.length() == 0) return null;

		if ( stringData.toLowerCase().startsWith("#0x") && ( stringData.length() + 1) % 2 == 0 ) {	// 3-char prefix plus an even number of hex digits.

			String hexData = stringData.substring( 3, stringData.length() );
			// For example, "#0x0A1B" has only 4 digits and is rejected, while "#0x0A1B2C3D" gives
			// 4 bytes.
			if ( hexData.length() % 8 != 0 ) throw new RuntimeException( "Hex encoded byte data must be manually padded to 8 byte boundaries" );
			byte[] data = new byte[hexData.length() / 2];
			try {

				for( int i=0; i<data.length; i++ ) {

					byte left = Byte.parseByte( hexData.substring( i * 2, i * 2 + 1 ), 16);
					byte right = Byte.parseByte( hexData.substring( i * 2 + 1, i * 2 + 2 ), 16);
					// High nibble first, so the pair "AB" gives 10 << 4 | 11 = 0xAB.
					data[ i ] = (byte) ( right | ( left << 4 ) );
				}
			}
			catch ( NumberFormatException e ) {

				throw new RuntimeException( "Specified hex string '" + hexData + "' contains invalid hex chars" );
			}

			return data;
		}
		else
		if ( stringData.length() % 8 != 0 ) {

			// Rounds up to the next multiple of 8; for example, a 13-char string becomes 16 chars,
			// with three NUL characters appended by setLength.
			int maxLen = ( stringData.length() / 8 + 1 ) * 8;
			StringBuffer buffer = new StringBuffer( maxLen );

			buffer.append( stringData );
			buffer.setLength( maxLen );
			stringData = buffer.toString();
		}

		return stringData.getBytes();
	}



	//--------------------------------------------------------------------------------
	public static
	String toHex( byte[] data ) {

		StringBuffer buffer = new StringBuffer( data.length << 1 );
		for ( int i=0; i<data.length; i++ ) {

			// Masking before shifting avoids sign extension, so -1 prints as "ff".
			buffer.append( Integer.toHexString( ( data[ i ] & 0xF0) >>> 4 ) );
			buffer.append( Integer.toHexString( data[ i ] & 0x0F ) );
		}

		return buffer.toString();
	}

}
