package alvodor;

/** Per-user settings pushed by the device (extended message 7). */
public class UserConfig {
	public int vm_mode;		// 0 = no virtual media
	public int vm_status;	// 0 = not mounted, 1 = mounted
	private boolean inited = false;

	public boolean hasInited() {
		return inited;
	}

	/**
	 * Block layout: [off] vm_mode, [off+1] vm_status, both unsigned; only len bytes are read.
	 */
	public void loadUserConfig(byte[] data, int off, int len) {
		if (len > 0)
			vm_mode = data[off] & 0xFF;
		if (len > 1)
			vm_status = data[off + 1] & 0xFF;
		inited = true;
	}
}
