/*
 * Wraps an algorithm name and raw key bytes as a SecretKey; the constructor and getEncoded each
 * clone the array, so callers never share the stored bytes.
 */
package alvodor.security;

import javax.crypto.SecretKey;

/**
 * Raw secret key bytes for a javax.crypto cipher.
 */
public class MySecretKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final byte[] key;

	public MySecretKey(String algorithm, byte[] key) {
		this.algorithm = algorithm;
		this.key = key.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}
}
