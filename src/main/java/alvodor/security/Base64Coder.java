package alvodor.security;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text to and from bytes.
 */
public class Base64Coder {

	private Base64Coder() {
	}

	/** Base64 text of b[0..len). */
	public static char[] encode(byte[] b, int len) {
		return Base64.getEncoder().encodeToString(Arrays.copyOf(b, len)).toCharArray();
	}

	/** Bytes of Base64 text; IllegalArgumentException when the text is not Base64. */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
