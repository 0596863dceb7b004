/*
 * Holds the ten OSD setting bytes of message 0x34. equals and hashCode compare all ten bytes
 * through values(), so two objects match only when every byte is equal. clone gives a copy that
 * can be edited without touching the original.
 */
package alvodor;

import java.util.Arrays;

/** OSD settings of the current user as carried by message 0x34. */
public class OSDProfCfg implements Cloneable {
	public byte HotKeyMode;
	public byte RemoteConfig;
	public byte OsdPidMode;
	public byte PtIDispDuration;
	public byte OSDLangId;
	public byte ptIDHVposit;
	public byte zPosit_scanMd;
	public byte ScanDuration;
	public byte ScreenBlank;
	public byte LogoutTimeout;

	/**
	 * The fixed list that both equals and hashCode read; a new field must be added here too, or
	 * both will ignore it.
	 */
	private byte[] values() {
		return new byte[] { HotKeyMode, RemoteConfig, OsdPidMode, PtIDispDuration, OSDLangId, ptIDHVposit,
				zPosit_scanMd, ScanDuration, ScreenBlank, LogoutTimeout };
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OSDProfCfg))
			return false;
		return Arrays.equals(values(), ((OSDProfCfg) o).values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}

	/**
	 * Every field is a primitive byte, so the field copy of super.clone is already a complete
	 * copy.
	 */
	@Override
	public OSDProfCfg clone() {
		try {
			return (OSDProfCfg) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
