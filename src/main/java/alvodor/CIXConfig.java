package alvodor;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Record checksums and password encryption of the configuration export file.
 */
public class CIXConfig {

	// file layout: salt | iv | AES-GCM ciphertext with its tag
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final int HEADER_LEN = SALT_LEN + IV_LEN;
	private static final int ITERATIONS = 65536;

	private CIXConfig() {
	}

	/** CRC-32 of b[off..off+len), cut to 31 bits so that it parses back as an int. */
	public static long calcChecksum(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return crc.getValue() & 0x7FFFFFFFL;
	}

	/**
	 * Encrypts in[0..inLen) with the password into out, which has room for outLen bytes. Returns
	 * the length written, or -1 when it does not fit or the cipher fails.
	 */
	public static long encrypt(byte[] in, int inLen, byte[] out, int outLen, byte[] pwd) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LEN];
			byte[] iv = new byte[IV_LEN];
			random.nextBytes(salt);
			random.nextBytes(iv);

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(pwd, salt), new GCMParameterSpec(TAG_BITS, iv));
			if (HEADER_LEN + cipher.getOutputSize(inLen) > Math.min(outLen, out.length)) {
				return -1;
			}
			System.arraycopy(salt, 0, out, 0, SALT_LEN);
			System.arraycopy(iv, 0, out, SALT_LEN, IV_LEN);
			return HEADER_LEN + cipher.doFinal(in, 0, inLen, out, HEADER_LEN);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	/**
	 * Decrypts in[0..inLen) with the password into out. Returns the plain-text length, or -1 for
	 * a wrong password, a damaged file or a file too short to hold one.
	 */
	public static int decrypt(byte[] in, int inLen, byte[] out, byte[] pwd) {
		if (inLen < HEADER_LEN + TAG_BITS / 8) {
			return -1;
		}
		try {
			byte[] salt = new byte[SALT_LEN];
			System.arraycopy(in, 0, salt, 0, SALT_LEN);

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(pwd, salt),
					new GCMParameterSpec(TAG_BITS, in, SALT_LEN, IV_LEN));
			return cipher.doFinal(in, HEADER_LEN, inLen - HEADER_LEN, out, 0);
		} catch (GeneralSecurityException e) {
			return -1;
		}
	}

	// AES-256 key from the password bytes (each taken as one char) by PBKDF2
	private static SecretKeySpec deriveKey(byte[] pwd, byte[] salt) throws GeneralSecurityException {
		char[] chars = new char[pwd.length];
		for (int i = 0; i < pwd.length; i++) {
			chars[i] = (char) (pwd[i] & 0xFF);
		}
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(chars, salt, ITERATIONS, 256)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
