package alvodor;

import java.util.Vector;

/** One macro, hot key or system macro: name, flags, hot key and steps. */
public class MacroData {

	/** flags bit: the macro (or hot key) is enabled */
	public static final int FLAG_ENABLE = 0x01;
	/** flags bit: play with the recorded delays (mode 1) instead of without wait (mode 0) */
	public static final int FLAG_TIME_CONTROL = 0x02;

	public String name = "";
	public int flags = FLAG_ENABLE;
	/** steps, KbMsData */
	public Vector macrokey = new Vector();
	/** hot key, KbMsData */
	private Vector hotkey = new Vector();

	public MacroData() {
	}

	public MacroData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Vector getHotkey() {
		return hotkey;
	}

	public void setHotkey(Vector hotkey) {
		this.hotkey = hotkey;
	}

	public Vector getMacrokey() {
		return macrokey;
	}

	public void setMackey(Vector macrokey) {
		this.macrokey = macrokey;
	}

	public String getHotkeyString() {
		return HotkeyManager.getKeysString(hotkey, "+");
	}

	boolean isEnabled() {
		return (flags & FLAG_ENABLE) != 0;
	}
}
