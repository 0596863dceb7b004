package alvodor.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import alvodor.CSysConfig;
import alvodor.CTools;

/**
 * Optional second encryption layer of the session, off until the device sends a key.
 */
public class CryptCenter {

	private SecretKeySpec key = null;

	public CryptCenter() {
	}

	/**
	 * Takes the key blob of extended message 1: u32 algo | u32 keyLen | key (big-endian). Only AES
	 * (16, 24 or 32 byte keys) is supported; any other blob leaves the layer as it was.
	 */
	public synchronized void SetKey(byte[] blob) {
		if (blob == null || blob.length < 8) {
			return;
		}
		int algo = CTools.getIntBig(blob, 0);
		int keyLen = CTools.getIntBig(blob, 4);
		if (algo != CSysConfig.ENCRYPT_AES || (keyLen != 16 && keyLen != 24 && keyLen != 32)
				|| keyLen > blob.length - 8) {
			return;
		}
		key = new SecretKeySpec(blob, 8, keyLen, "AES");
	}

	/** True once a key is set: from then on messages of every extended id are encrypted. */
	public synchronized boolean needEncrypt(int id) {
		return key != null;
	}

	/**
	 * Encrypts datain[inpos..inpos+inlen), zero-padded to whole blocks, into dataout. Returns cd,
	 * or null without a key or on a cipher failure.
	 */
	public synchronized Object EncryptData(int id, CryptData cd) {
		if (key == null) {
			return null;
		}
		int padded = (cd.inlen + 15) / 16 * 16;
		byte[] plain = new byte[padded];
		System.arraycopy(cd.datain, cd.inpos, plain, 0, cd.inlen);
		byte[] out = crypt(Cipher.ENCRYPT_MODE, plain, 0, padded);
		if (out == null) {
			return null;
		}
		cd.algo = CSysConfig.ENCRYPT_AES;
		cd.encrypted_size = cd.inlen;
		cd.dataout = out;
		cd.outlen = out.length;
		return cd;
	}

	/**
	 * Decrypts datain[inpos..inpos+inlen) into dataout and keeps its first encrypted_size bytes.
	 * Returns cd, or null without a key, for another algorithm or for a malformed block.
	 */
	public synchronized Object DecryptData(CryptData cd) {
		if (key == null || cd.algo != CSysConfig.ENCRYPT_AES || cd.inlen % 16 != 0
				|| cd.encrypted_size < 0 || cd.encrypted_size > cd.inlen) {
			return null;
		}
		byte[] out = crypt(Cipher.DECRYPT_MODE, cd.datain, cd.inpos, cd.inlen);
		if (out == null) {
			return null;
		}
		cd.dataout = out;
		cd.outlen = cd.encrypted_size;
		return cd;
	}

	private byte[] crypt(int mode, byte[] in, int off, int len) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, key);
			return cipher.doFinal(in, off, len);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
