package alvodor.security;

/**
 * Input and output of one CryptCenter encryption or decryption.
 */
public class CryptData {

	/** data is datain[inpos..inpos+inlen) */
	public byte[] datain;
	public int inlen;
	public int inpos;
	/** algorithm code (CSysConfig.ENCRYPT_*) */
	public int algo;
	/** plain-text length */
	public int encrypted_size;
	/** result is dataout[0..outlen) */
	public byte[] dataout;
	public int outlen;

	public CryptData() {
	}
}
