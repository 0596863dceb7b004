package alvodor.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with PKCS#5 padding over byte arrays (used for the password kept in the preferences).
 */
public class AES {

	// block mode codes of init: 0 ECB, 1 CBC
	private static final int CBC = 1;

	private SecretKeySpec key;
	private String transformation;
	private IvParameterSpec iv;

	public AES() {
	}

	/**
	 * Sets the block mode (0 ECB, 1 CBC), the key (its first 16, 24 or 32 bytes for keyLength 0,
	 * 1 or 2) and the CBC initial vector (16 bytes; null means zeros).
	 */
	public void init(int mode, byte[] keyBytes, int keyLength, byte[] initVector) {
		key = new SecretKeySpec(keyBytes, 0, 16 + 8 * keyLength, "AES");
		if (mode == CBC) {
			transformation = "AES/CBC/PKCS5Padding";
			iv = new IvParameterSpec(initVector != null ? initVector : new byte[16], 0, 16);
		} else {
			transformation = "AES/ECB/PKCS5Padding";
			iv = null;
		}
	}

	/** Encrypts in[0..len) into out (len + 16 bytes of room); returns the output length or -1. */
	public int padEncrypt(byte[] in, int len, byte[] out) {
		return run(Cipher.ENCRYPT_MODE, in, len, out);
	}

	/** Inverse of padEncrypt; returns the plain-text length, or -1 (also for a wrong key). */
	public int padDecrypt(byte[] in, int len, byte[] out) {
		return run(Cipher.DECRYPT_MODE, in, len, out);
	}

	private int run(int direction, byte[] in, int len, byte[] out) {
		if (key == null) {
			return -1;
		}
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			if (iv != null) {
				cipher.init(direction, key, iv);
			} else {
				cipher.init(direction, key);
			}
			return cipher.doFinal(in, 0, len, out, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}
}
