/*
 * Turns an X.509 SubjectPublicKeyInfo encoding into an RSA public key and holds a PKCS#1 v1.5
 * cipher set up to encrypt with it; SetPublicKey reports a malformed encoding as
 * InvalidKeyException, so callers handle one key error type.
 */
package alvodor.security;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption (PKCS#1 v1.5) with the device's public key.
 */
public class RsaCipher {

	public Cipher ecipher;

	public RsaCipher(RSAPublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		// The cipher is put into encrypt mode once here, so ecipher can be used directly with
		// doFinal.
		ecipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		ecipher.init(Cipher.ENCRYPT_MODE, key);
	}

	/** Public key from its X.509 SubjectPublicKeyInfo encoding. */
	public static RSAPublicKey SetPublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}
}
