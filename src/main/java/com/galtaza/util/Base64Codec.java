/*
 * Converts between raw bytes and standard Base64 text that is held as ASCII bytes rather than
 * Strings. encode turns each 3 input bytes into 4 characters from alphabet and pads a short last
 * group with '='. decode runs the reverse through base64Value, stops at the first '=' in a group's
 * third or fourth place, then trims its buffer to the bytes written.
 */
package com.galtaza.util;

public class Base64Codec {
	
	/**
	 * The index is the 6-bit value: 0-25 upper case, 26-51 lower case, 52-61 digits, 62 '+', 63
	 * '/'; base64Value inverts this mapping.
	 */
	private static byte[] alphabet = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 
		'H', 'I', 'J', 'K', 'L', 'M', 'N', 
		'O', 'P', 'Q', 'R', 'S', 'T', 'U', 
		'V', 'W', 'X', 'Y', 'Z', 
		'a', 'b', 'c', 'd', 'e', 'f', 'g',
		'h', 'i', 'j', 'k', 'l', 'm', 'n',
		'o', 'p', 'q', 'r', 's', 't', 'u',
		'v', 'w', 'x', 'y', 'z',
		
		'0', '1', '2', '3', '4', 
		'5', '6', '7', '8', '9',			
		'+', '/'
	};
	
	public static byte[] encode( byte[] bytes ) {		
		byte[] base64 = null;
		
		// The output length is always a multiple of 4: 4 input bytes give (4/3+1)*4 = 8, and an
		// empty input gives an empty array.
		if (bytes.length % 3 == 0) {
			base64 = new byte[bytes.length * 4 / 3];
		} else {
			base64 = new byte[(bytes.length/3+1) * 4];
		}
		
		int posBytes = 0;
		int posBase64 = 0;
		
		// Only whole 3-byte groups are handled here; the 1 or 2 leftover bytes fill the last 4
		// slots in the switch below.
		while (posBytes < (bytes.length/3)*3) {
			int byte1 = bytes[posBytes] & 0xFF;
			int byte2 = bytes[posBytes+1] & 0xFF;
			int byte3 = bytes[posBytes+2] & 0xFF;
			
			int byte1_6bit = (byte1 >>> 2) & 0x3F;
			int byte2_6bit = ((byte1 << 4) | (byte2 >>> 4)) & 0x3F;
			int byte3_6bit = ((byte2 << 2) | (byte3 >>> 6)) & 0x3F;			
			int byte4_6bit = byte3 & 0x3F;
			
			base64[posBase64] = alphabet[byte1_6bit];
			base64[posBase64+1] = alphabet[byte2_6bit];
			base64[posBase64+2] = alphabet[byte3_6bit];
			base64[posBase64+3] = alphabet[byte4_6bit];
			
			posBytes += 3;
			posBase64 += 4;
		} 
		
		switch (bytes.length % 3) {
			// 表示字节是3的整数倍，不需要填充
			case 0: 				
				break;
				
			// 包含一个字节，补两个3D
			case 1:
				int byte1 = bytes[bytes.length-1] & 0xFF;
				
				int byte1_6bit = (byte1 >>> 2) & 0x3F;
				// For the single byte 77, 77>>>2 = 19 gives 'T' and (77<<4)&0x3F = 16 gives 'Q',
				// so the output is TQ==.
				int byte2_6bit = (byte1 << 4) & 0x3F;
				
				base64[base64.length-4] = alphabet[byte1_6bit];
				base64[base64.length-3] = alphabet[byte2_6bit];
				base64[base64.length-2] = '=';
				base64[base64.length-1] = '=';
				
				break;
				
			// 包含两个字节，补一个3D
			case 2:
				int byte2 = bytes[bytes.length-2] & 0xFF;
				int byte3 = bytes[bytes.length-1] & 0xFF;
				
				byte1_6bit = (byte2 >>> 2) & 0x3F;
				byte2_6bit = ((byte2 << 4) | (byte3 >>> 4)) & 0x3F;
				int byte3_6bit = (byte3 << 2) & 0x3F;			
				
				base64[base64.length-4] = alphabet[byte1_6bit];
				base64[base64.length-3] = alphabet[byte2_6bit];
				base64[base64.length-2] = alphabet[byte3_6bit];
				base64[base64.length-1] = '=';
				break;
		}
		
		return base64;
	}
	
	public static byte[] decode( byte[] base64 ) {
		// This is an upper bound on the decoded size; padding makes it overshoot, hence the trim
		// after the loop.
		int		size = base64.length * 3 / 4;
		byte[]	buffer = new byte[size];		
		
		int	pos = 0;
		int	outpos = 0;
		
		int	i, i1, i2, i3 = 0, i4;
		while( pos < base64.length ) {
			// Each group expects at least two characters; the first output byte is i1's 6 bits
			// plus the top 2 bits of i2.
			i1 = base64Value(base64[pos++]);
			i2 = base64Value(base64[pos++]);
			i = (i1 << 2) | ((i2 >> 4) & 0x3);
			buffer[outpos++] = (byte)i;
			
			if ( pos < base64.length ) {
				i3 = base64[pos++];
				// For TQ== this break leaves only byte 77, and the 3-byte buffer is cut to 1.
				if ( '=' == i3 ) break;
				
				i3 = base64Value((byte)i3);
				i = ((i2 << 4) & 0xf0) | ((i3 >> 2) & 0xf);
				buffer[outpos++] = (byte)i;
			}
			
			if ( pos < base64.length ) {
				i4 = base64[pos++];
				if ( '=' == i4 ) break;
				
				i4 = base64Value((byte)i4);
				i = ((i3 << 6) & 0xc0) | i4;
				buffer[outpos++] = (byte)i;			
			}
		}
		
		if ( buffer.length != outpos ) {
			byte[] rt = new byte[outpos];
			System.arraycopy(buffer, 0, rt, 0, outpos);
			buffer = rt;
		}
		return buffer;
	}
	
	/**
	 * Returns 64 for '=' and -1 outside the alphabet; decode tests for '=' in third and fourth
	 * place itself before calling this.
	 */
	private static int base64Value( byte b ) {
		if ( b >= 'A' && b <= 'Z' ) {
			return b - 'A';
		} else if ( b >= 'a' && b <= 'z' ) {
			return b - 'a' + 26;
		} else if ( b >= '0' && b <= '9' ) {
			return b - '0' + 52;
		} else if ( '+' == b ) {
			return 62;
		} else if ( '/' == b ) {
			return 63;
		} else if ( '=' == b ) {	// 说明已经结束了
			return 64;
		} else {
			return -1;
		}		
	}

}
