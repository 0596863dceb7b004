package alvodor;

/**
 * Product-wide settings: the product name and the preference key of the serial number.
 */
public class SystemConfig {

	/**
	 * Name of the product; replaced by the device name once connected. Its bytes lead the key that
	 * protects the saved password, so it must stay within 32 bytes.
	 */
	static String ProductName = "KVM over IP";

	/** Preference key under which the serial number is kept. */
	static final String PropertyName_SN = "SN";

	private SystemConfig() {
	}

	/**
	 * Start-up hook. The settings above are set when the class loads, so this only makes sure
	 * that has happened.
	 */
	static void init() {
	}
}
