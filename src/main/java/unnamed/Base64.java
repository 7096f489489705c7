/*
 * Converts between byte arrays and standard Base64 text with '=' padding. encode turns each full
 * 3-byte group into four alphabet characters and then pads a 1- or 2-byte tail. decode runs the
 * string through a stream decoder into a ByteArrayOutputStream; that decoder reads four characters
 * at a time, maps each one through decodeChar and stops at padding.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
	static final char ALPHABET[] = {
			'A','B','C','D','E','F','G','H','I','J','K','L','M',
			'N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
			'a','b','c','d','e','f','g','h','i','j','k','l','m',
			'n','o','p','q','r','s','t','u','v','w','x','y','z',
			'0','1','2','3','4','5','6','7','8','9','+','/'
	};
	
	public Base64() {
	}
	
	public static String encode(byte []b) {
		int i, len = b.length;
		StringBuffer sb = new StringBuffer(3*b.length/2);
		for(i = 0; i <= len-3; i += 3) {
			// Masking with 0xff stops negative bytes from sign-extending over the higher bits of
			// the 24-bit group.
			int bits24 = (0xff&b[i])<<16 | (0xff&b[i+1])<<8 | (0xff&b[i+2]);
			sb.append(ALPHABET[(bits24>>18)&0x3f]);
			sb.append(ALPHABET[(bits24>>12)&0x3f]);
			sb.append(ALPHABET[(bits24>>6)&0x3f]);
			sb.append(ALPHABET[bits24&0x3f]);
		}
		// After the loop, i is where the leftover bytes start. A 4-byte input leaves i=3=len-1,
		// which gives two characters plus "=="; a 2-byte input leaves i=0=len-2, which gives three
		// characters plus "=".
		if(i == len-2) {
			int bits24 = (0xff&b[i])<<16 | (0xff&b[i+1])<<8;
			sb.append(ALPHABET[(bits24>>18)&0x3f]);
			sb.append(ALPHABET[(bits24>>12)&0x3f]);
			sb.append(ALPHABET[(bits24>>6)&0x3f]);
			sb.append("=");
		}
		else if(i == len-1) {
			int bits24 = (0xff&b[i])<<16;
			sb.append(ALPHABET[(bits24>>18)&0x3f]);
			sb.append(ALPHABET[(bits24>>12)&0x3f]);
			sb.append("==");
		}
		return sb.toString();
	}
	
	static int decodeChar(char c) {
		if(c >= 'A' && c <= 'Z')
			return (c)-'A';
		if(c >= 'a' && c <= 'z')
			return (c)-'a'+26;
		if(c >= '0' && c <= '9')
			return (c)-'0'+26+26;
		switch(c) {
		case '+':
			return  62;
		case '/':
			return  63;
		// Padding maps to zero so it adds no bits; the caller decides how many bytes to write.
		case '=':
			return 0;
		default:
			throw new RuntimeException(new StringBuffer().append("unexpected code: ").append(c).toString());
		}
	}
	
	public static byte[] decode(String s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decode(s, bos);
		} 
		catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] decodedBytes = bos.toByteArray();
		
		return decodedBytes;
	}
	
	private static void decode(String s, OutputStream os) throws IOException {
	    int i = 0;
	    int len = s.length();

	    while(true) {
	        while(i < len && s.charAt(i) <= ' ')
	          i++;
	        
	        if(i == len) break;

	        int tri = (decodeChar(s.charAt(i)) << 18) + 
	                      (decodeChar(s.charAt(i+1)) << 12) +
	                      (decodeChar(s.charAt(i+2)) << 6) +
	                      (decodeChar(s.charAt(i+3)));
	       
	        os.write((tri >> 16) & 255);
	        // A group ending in "==" yields one byte and one ending in a single "=" yields two;
	        // decoding stops there and ignores any later text.
	        if(s.charAt(i+2) == '=') break;
	        os.write((tri >> 8) & 255);
	        if(s.charAt(i+3) == '=') break;
	        os.write(tri & 255);

	        i += 4;
	    }
	  }
}
