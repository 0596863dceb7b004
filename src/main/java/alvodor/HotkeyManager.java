package alvodor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

/** Holds the user macros, client hot keys and device system macros; stores, matches and plays them. */
public class HotkeyManager {

	private static HotkeyManager instance = null;

	/** client hot keys, in the order of COption.loadHotkey/saveHotkey; translation keys */
	static final String[] HOTKEY_NAMES = { "Full Screen Mode", "Video Settings",
			"Hide/Show Control Panel", "Local Cursor", "Mouse Sync", "OSD", "Exit", "Fit Screen" };
	/** the same defaults COption.loadHotkey falls back on */
	private static final int[] DEFAULT_HOTKEYS = { 0x04000046, 0x04000056, 0x0400004f,
			0x04000050, 0x0400004d, 0x7B, 0x04000045, 0x04000053 };

	/*
	 * Stored hot key (COption int form): bits 0-23 the Java key code, bits 24-27 the modifiers
	 * held with it, bit 31 set when the hot key is disabled; 0 = no hot key.
	 */
	private static final int HK_SHIFT = 0x01000000;
	private static final int HK_CTRL = 0x02000000;
	private static final int HK_ALT = 0x04000000;
	private static final int HK_META = 0x08000000;
	private static final int HK_DISABLED = 0x80000000;
	private static final int HK_KEY = 0x00FFFFFF;

	/** gap between events for play type 2, in ms */
	private static final int KBMS_INTERVAL = 50;

	/** room for one system macro in the blob (MacroModFrame allocates 4096 per macro, 4 in front) */
	private static final int SYSTEM_MACRO_SIZE = 4092;
	/** bytes of a system macro name: 64 UTF-16LE characters */
	private static final int SYSTEM_NAME_SIZE = 128;

	private final Vector systemHotkeyList = new Vector();
	private final Vector macroList = new Vector();
	private final Vector serverMacroList = new Vector();

	private boolean changed = false;
	private boolean hotkeysLoaded = false;
	private boolean hotkeyDetectEnable = true;

	/** PS/2 forms of the enabled hot keys (hotkeyForms[i] belongs to hotkeyOwners[i]) */
	private int[] hotkeyForms = new int[0];
	private MacroData[] hotkeyOwners = new MacroData[0];
	/** key code of the press that ran a hot key, until its release; -1 none */
	private int triggeredKey = -1;

	private final Object playLock = new Object();

	private HotkeyManager() {
	}

	public static synchronized HotkeyManager getInstance() {
		if (instance == null) {
			instance = new HotkeyManager();
		}
		return instance;
	}

	public Vector getMacroDataList() {
		return macroList;
	}

	public Vector getServerMacroDataList() {
		return serverMacroList;
	}

	public Vector getSystemHotkeyList() {
		loadSavedHotkeys();
		return systemHotkeyList;
	}

	public boolean isChanged() {
		return changed;
	}

	public void markMacrosChanged() {
		changed = true;
		convertHotkey2Ps2();
	}

	public void setHotkeyDetectEnable(boolean enable) {
		hotkeyDetectEnable = enable;
	}

	/**
	 * Called by MacTableModel after a cell of list was edited.
	 */
	void dataEdited(Vector list) {
		if (list == systemHotkeyList) {
			saveHotkeys();
		} else if (list == macroList) {
			markMacrosChanged();
		}
	}

	// ---------------------------------------------------------------- names and conflicts

	/**
	 * True if another entry of list than md is called name.
	 */
	public boolean checkNameDup(Vector list, MacroData md, String name) {
		for (int i = 0; i < list.size(); i++) {
			MacroData other = (MacroData) list.get(i);
			if (other != md && other.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if the hot key of md is also the hot key of another client hot key or macro.
	 */
	public boolean checkHotkeyConflict(MacroData md) {
		int form = getHotkeyForm(md.getHotkey());
		if (form == 0) {
			return false;
		}
		Vector[] lists = { getSystemHotkeyList(), macroList, serverMacroList };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; i < lists[l].size(); i++) {
				MacroData other = (MacroData) lists[l].get(i);
				if (other != md && getHotkeyForm(other.getHotkey()) == form) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The form hot keys are compared in: HK_* bits of the modifiers held, | the PS/2 code of the
	 * key (see encodeKey). A hot key of modifiers only has its last modifier as the key. 0 = none.
	 */
	private static int getHotkeyForm(Vector keys) {
		int[] mods = new int[1];
		KbMsData key = getHotkeyKey(keys, mods);
		if (key == null) {
			return 0;
		}
		return mods[0] | encodeKey(key.keyCode, isModifier(key.keyCode) ? KeyEvent.KEY_LOCATION_LEFT : key.keyLocation);
	}

	/**
	 * The key press of a hot key, or null for none; a hot key of modifiers only has its last
	 * modifier as the key. mods[0] gets the HK_* bits of the other modifiers held.
	 */
	private static KbMsData getHotkeyKey(Vector keys, int[] mods) {
		KbMsData key = null;
		KbMsData lastModifier = null;
		for (int i = 0; i < keys.size(); i++) {
			KbMsData kd = (KbMsData) keys.get(i);
			if (kd.type != KbMsData.KEY_PRESS) {
				continue;
			}
			if (isModifier(kd.keyCode)) {
				mods[0] |= modifierBit(kd.keyCode);
				lastModifier = kd;
			} else {
				key = kd;
			}
		}
		if (key == null && lastModifier != null) {
			key = lastModifier;
			mods[0] &= ~modifierBit(lastModifier.keyCode);
		}
		return key;
	}

	/**
	 * Rebuilds the PS/2 forms (getHotkeyForm) of the enabled hot keys (client hot keys and user
	 * macros) that hot-key detection compares the typed keys with.
	 */
	public void convertHotkey2Ps2() {
		Vector forms = new Vector();
		Vector owners = new Vector();
		Vector[] lists = { systemHotkeyList, macroList };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; i < lists[l].size(); i++) {
				MacroData md = (MacroData) lists[l].get(i);
				int form = getHotkeyForm(md.getHotkey());
				if (md.isEnabled() && form != 0) {
					forms.add(Integer.valueOf(form));
					owners.add(md);
				}
			}
		}
		int[] f = new int[forms.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = ((Integer) forms.get(i)).intValue();
		}
		hotkeyForms = f;
		hotkeyOwners = (MacroData[]) owners.toArray(new MacroData[owners.size()]);
	}

	/**
	 * Hot-key detection. KeyProcessor passes every key press and release typed in the video
	 * window. While detection is enabled, a press that completes an enabled hot key runs it (the
	 * user macro plays, or the client action runs) and true is returned: that key, its repeats and
	 * its release are not to be sent to the device.
	 */
	public boolean dealHotkey(KeyEvent e) {
		int vk = e.getKeyCode();
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			if (vk == triggeredKey) {
				triggeredKey = -1;
				return true;
			}
			return false;
		}
		if (e.getID() != KeyEvent.KEY_PRESSED) {
			return false;
		}
		if (vk == triggeredKey) {
			return true;
		}
		if (!hotkeyDetectEnable) {
			return false;
		}
		loadSavedHotkeys();
		int ex = e.getModifiersEx();
		int mods = 0;
		if ((ex & KeyEvent.SHIFT_DOWN_MASK) != 0) {
			mods |= HK_SHIFT;
		}
		if ((ex & KeyEvent.CTRL_DOWN_MASK) != 0) {
			mods |= HK_CTRL;
		}
		if ((ex & KeyEvent.ALT_DOWN_MASK) != 0) {
			mods |= HK_ALT;
		}
		if ((ex & KeyEvent.META_DOWN_MASK) != 0) {
			mods |= HK_META;
		}
		int form;
		if (isModifier(vk)) {
			form = (mods & ~modifierBit(vk)) | encodeKey(vk, KeyEvent.KEY_LOCATION_LEFT);
		} else {
			form = mods | encodeKey(vk, e.getKeyLocation());
		}
		for (int i = 0; i < hotkeyForms.length; i++) {
			// MacroModFrame marks a deletion before it removes the macro: skip owners gone since
			if (hotkeyForms[i] == form && (macroList.contains(hotkeyOwners[i])
					|| systemHotkeyList.contains(hotkeyOwners[i]))) {
				triggeredKey = vk;
				runHotkey(hotkeyOwners[i]);
				return true;
			}
		}
		return false;
	}

	/** The video window lost focus: the release of a hot key that ran will not reach dealHotkey. */
	public void dealWindowDeactive() {
		triggeredKey = -1;
	}

	/**
	 * Plays a user macro, or runs the action of a client hot key (COption.loadHotkey order): full
	 * screen, video settings, hide/show the OSD bar, next local cursor, mouse sync, the device
	 * OSD (alternative OSD hot key), exit, stretch.
	 */
	private void runHotkey(MacroData md) {
		ClientFrame frame = ClientFrame.getInstance();
		// the hot key's modifiers already reached the device: let go of them before acting
		frame.m_keyboard.dealWindowDeactive();
		int i = macroList.indexOf(md);
		if (i >= 0) {
			playMacro(frame.m_osdbar, 100, i);
			return;
		}
		String cmd = null;
		switch (systemHotkeyList.indexOf(md)) {
		case 0:
			cmd = "scale";
			break;
		case 1:
			cmd = "Settings";
			break;
		case 2:
			cmd = "ToggleOsd";
			break;
		case 3:
			int next = (ClientFrame.m_opt.getCursorMode() + 1) % COsdPanel.cmds_cursor.length;
			frame.m_osdbar.dealButtonClicked(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED,
					COsdPanel.cmds_cursor[next]));
			break;
		case 4:
			cmd = "CaliMouse";
			break;
		case 5:
			frame.setOsdActive(ClientFrame.m_rfb.m_iCard.ISSkipMode != 1);
			break;
		case 6:
			cmd = "Exit";
			break;
		case 7:
			cmd = "Zoomfix";
			break;
		}
		if (cmd != null) {
			frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, cmd));
		}
	}

	// ---------------------------------------------------------------- client hot keys

	public void loadDefaultHotkeys() {
		systemHotkeyList.clear();
		for (int i = 0; i < HOTKEY_NAMES.length; i++) {
			MacroData md = new MacroData(HOTKEY_NAMES[i]);
			setHotkeyValue(md, DEFAULT_HOTKEYS[i]);
			systemHotkeyList.add(md);
		}
		convertHotkey2Ps2();
	}

	/**
	 * Stores the client hot keys in the preferences (COption.saveHotkey). User macro hot keys and
	 * steps live in the cache file, which is rewritten at exit.
	 */
	public void saveHotkeys() {
		loadSavedHotkeys();
		changed = true;
		convertHotkey2Ps2();
		if (ClientFrame.m_opt == null) {
			return;
		}
		int[] keys = new int[HOTKEY_NAMES.length];
		for (int i = 0; i < keys.length && i < systemHotkeyList.size(); i++) {
			keys[i] = getHotkeyValue((MacroData) systemHotkeyList.get(i));
		}
		ClientFrame.m_opt.saveHotkey(keys);
	}

	/**
	 * Loads the client hot keys from the preferences once. COption builds this manager while
	 * ClientFrame.m_opt is still being assigned, so this runs on first use, not at start-up.
	 */
	private void loadSavedHotkeys() {
		if (hotkeysLoaded || ClientFrame.m_opt == null) {
			return;
		}
		hotkeysLoaded = true;
		int[] keys = new int[HOTKEY_NAMES.length];
		try {
			ClientFrame.m_opt.loadHotkey(keys);
		} catch (NullPointerException ex) {
			// no preferences store: the defaults stay
			return;
		}
		for (int i = 0; i < keys.length && i < systemHotkeyList.size(); i++) {
			setHotkeyValue((MacroData) systemHotkeyList.get(i), keys[i]);
		}
		convertHotkey2Ps2();
	}

	private static boolean isModifier(int vk) {
		return vk == KeyEvent.VK_SHIFT || vk == KeyEvent.VK_CONTROL || vk == KeyEvent.VK_ALT
				|| vk == KeyEvent.VK_META || vk == KeyEvent.VK_WINDOWS;
	}

	private static int modifierBit(int vk) {
		switch (vk) {
		case KeyEvent.VK_SHIFT:
			return HK_SHIFT;
		case KeyEvent.VK_CONTROL:
			return HK_CTRL;
		case KeyEvent.VK_ALT:
			return HK_ALT;
		default:
			return HK_META;
		}
	}

	/**
	 * The stored form of the hot key of md (see HK_*).
	 */
	private static int getHotkeyValue(MacroData md) {
		int[] mods = new int[1];
		KbMsData key = getHotkeyKey(md.getHotkey(), mods);
		if (key == null) {
			return 0;
		}
		int v = mods[0] | (key.keyCode & HK_KEY);
		if (!md.isEnabled()) {
			v |= HK_DISABLED;
		}
		return v;
	}

	/**
	 * Sets the hot key of md from its stored form: modifier presses, key press, key release,
	 * modifier releases.
	 */
	private static void setHotkeyValue(MacroData md, int v) {
		Vector hk = md.getHotkey();
		hk.clear();
		if ((v & HK_DISABLED) != 0) {
			md.flags &= ~MacroData.FLAG_ENABLE;
		} else {
			md.flags |= MacroData.FLAG_ENABLE;
		}
		int key = v & HK_KEY;
		if (key == 0) {
			return;
		}
		int[] mods = { KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_SHIFT, KeyEvent.VK_WINDOWS };
		int[] bits = { HK_CTRL, HK_ALT, HK_SHIFT, HK_META };
		Vector held = new Vector();
		for (int i = 0; i < mods.length; i++) {
			if ((v & bits[i]) != 0) {
				held.add(new KbMsData(KbMsData.KEY_PRESS, mods[i], KeyEvent.KEY_LOCATION_LEFT));
			}
		}
		int loc = isModifier(key) ? KeyEvent.KEY_LOCATION_LEFT : KeyEvent.KEY_LOCATION_STANDARD;
		hk.addAll(held);
		hk.add(new KbMsData(KbMsData.KEY_PRESS, key, loc));
		hk.add(new KbMsData(KbMsData.KEY_RELEASE, key, loc));
		for (int i = held.size() - 1; i >= 0; i--) {
			KbMsData kd = (KbMsData) held.get(i);
			hk.add(new KbMsData(KbMsData.KEY_RELEASE, kd.keyCode, kd.keyLocation));
		}
	}

	// ---------------------------------------------------------------- readable keys

	static String getKeyName(KbMsData kd) {
		if (kd.keyCode == 0) {
			return "?";
		}
		return KeyEvent.getKeyText(kd.keyCode);
	}

	/**
	 * Names of the pressed keys of keys, joined with sep ("Ctrl+Alt+Delete").
	 */
	static String getKeysString(Vector keys, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			KbMsData kd = (KbMsData) keys.get(i);
			if (kd.type != KbMsData.KEY_PRESS) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(getKeyName(kd));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- user macro cache

	/**
	 * Reads the user macros written by saveMacroList.
	 */
	public void loadMacroList(ObjectInputStream in) throws IOException {
		Vector list = new Vector();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			MacroData md = new MacroData(in.readUTF());
			md.flags = in.readInt();
			readKeys(in, md.getHotkey());
			readKeys(in, md.getMacrokey());
			list.add(md);
		}
		macroList.clear();
		macroList.addAll(list);
		changed = false;
	}

	/**
	 * Writes the user macros: count, then per macro name, flags, hot key and steps.
	 */
	public void saveMacroList(ObjectOutputStream out) throws IOException {
		out.writeInt(macroList.size());
		for (int i = 0; i < macroList.size(); i++) {
			MacroData md = (MacroData) macroList.get(i);
			out.writeUTF(md.getName());
			out.writeInt(md.flags);
			writeKeys(out, md.getHotkey());
			writeKeys(out, md.getMacrokey());
		}
		out.flush();
		changed = false;
	}

	private static void readKeys(ObjectInputStream in, Vector keys) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			KbMsData kd = new KbMsData();
			kd.type = in.readInt();
			kd.keyCode = in.readInt();
			kd.keyLocation = in.readInt();
			kd.delay = in.readInt();
			keys.add(kd);
		}
	}

	private static void writeKeys(ObjectOutputStream out, Vector keys) throws IOException {
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			KbMsData kd = (KbMsData) keys.get(i);
			out.writeInt(kd.type);
			out.writeInt(kd.keyCode);
			out.writeInt(kd.keyLocation);
			out.writeInt(kd.delay);
		}
	}

	// ---------------------------------------------------------------- system macro blob

	/*
	 * Blob (extended messages 5/6), little-endian: u32 count, then per macro u32 flags,
	 * name (128 bytes UTF-16LE, zero padded), u16 n + n bytes PS/2 hot key, u16 m + m bytes PS/2
	 * steps, u16 k + k × u32 step delays. Empty list: 4 zero bytes.
	 */

	/**
	 * Replaces the system macro list with the macros of the blob b[off..off+len).
	 */
	public void loadSystemMacro(byte[] b, int off, int len) {
		serverMacroList.clear();
		int end = off + len;
		if (len < 4) {
			return;
		}
		int count = CTools.getIntLittle(b, off);
		int p = off + 4;
		for (int i = 0; i < count; i++) {
			if (p + 4 + SYSTEM_NAME_SIZE + 2 > end) {
				break;
			}
			int flags = CTools.getIntLittle(b, p);
			p += 4;
			int n = 0;
			while (n < SYSTEM_NAME_SIZE && (b[p + n] != 0 || b[p + n + 1] != 0)) {
				n += 2;
			}
			String name;
			try {
				name = new String(b, p, n, "UTF-16LE");
			} catch (java.io.UnsupportedEncodingException ex) {
				name = "";
			}
			p += SYSTEM_NAME_SIZE;
			MacroData md = new MacroData(name);
			md.flags = flags;
			int h = CTools.getShortLittle(b, p);
			p += 2;
			if (p + h + 2 > end) {
				break;
			}
			convertPS2ToKbMsData(md.getHotkey(), b, p, h);
			p += h;
			int m = CTools.getShortLittle(b, p);
			p += 2;
			if (p + m + 2 > end) {
				break;
			}
			Vector steps = md.getMacrokey();
			convertPS2ToKbMsData(steps, b, p, m);
			p += m;
			int k = CTools.getShortLittle(b, p);
			p += 2;
			for (int t = 0; t < k && p + 4 <= end; t++, p += 4) {
				if (t < steps.size()) {
					((KbMsData) steps.get(t)).delay = CTools.getIntLittle(b, p);
				}
			}
			serverMacroList.add(md);
		}
	}

	/**
	 * Writes the system macro list as a blob into out; returns its length. Steps that do not fit
	 * in SYSTEM_MACRO_SIZE bytes per macro are left out.
	 */
	public int saveSystemMacro(byte[] out) {
		int count = serverMacroList.size();
		CTools.putIntLittle(out, 0, count);
		int p = 4;
		for (int i = 0; i < count; i++) {
			MacroData md = (MacroData) serverMacroList.get(i);
			int start = p;
			CTools.putIntLittle(out, p, md.flags);
			p += 4;
			byte[] name;
			try {
				name = md.getName().getBytes("UTF-16LE");
			} catch (java.io.UnsupportedEncodingException ex) {
				name = new byte[0];
			}
			int nl = Math.min(name.length, SYSTEM_NAME_SIZE);
			Arrays.fill(out, p, p + SYSTEM_NAME_SIZE, (byte) 0);
			System.arraycopy(name, 0, out, p, nl);
			p += SYSTEM_NAME_SIZE;

			byte[] tmp = new byte[md.getHotkey().size() * 5];
			int h = convertKbMsDataToPS2(md.getHotkey(), tmp, 0);
			CTools.putShortLittle(out, p, h);
			System.arraycopy(tmp, 0, out, p + 2, h);
			p += 2 + h;

			// as many steps as fit: each takes its PS/2 bytes and a 4-byte delay
			Vector steps = md.getMacrokey();
			int room = SYSTEM_MACRO_SIZE - (p - start) - 4;
			Vector fit = new Vector();
			int used = 0;
			byte[] one = new byte[5];
			for (int t = 0; t < steps.size(); t++) {
				int n = encodeEvent((KbMsData) steps.get(t), one, 0);
				if (used + n + 4 > room) {
					break;
				}
				used += n + 4;
				fit.add(steps.get(t));
			}
			tmp = new byte[fit.size() * 5];
			int m = convertKbMsDataToPS2(fit, tmp, 0);
			CTools.putShortLittle(out, p, m);
			System.arraycopy(tmp, 0, out, p + 2, m);
			p += 2 + m;
			CTools.putShortLittle(out, p, fit.size());
			p += 2;
			for (int t = 0; t < fit.size(); t++, p += 4) {
				CTools.putIntLittle(out, p, ((KbMsData) fit.get(t)).delay);
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- playing

	/**
	 * Plays user macro index of getMacroDataList() on a background thread. type 0 sends without
	 * waiting, 1 waits the recorded delays, 2 waits KBMS_INTERVAL between events, 100 uses the
	 * macro's own mode. Macros play one after another, never interleaved.
	 */
	public void playMacro(Component owner, int type, int index) {
		if (index < 0 || index >= macroList.size()) {
			return;
		}
		MacroData md = (MacroData) macroList.get(index);
		if (type == 100) {
			type = ((md.flags & MacroData.FLAG_TIME_CONTROL) != 0) ? 1 : 0;
		}
		final int mode = type;
		final Vector steps = new Vector();
		for (int i = 0; i < md.getMacrokey().size(); i++) {
			steps.add(((KbMsData) md.getMacrokey().get(i)).clone());
		}
		final KeyProcessor keyboard = ClientFrame.getInstance().m_keyboard;
		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (playLock) {
					sendSteps(keyboard, steps, mode);
				}
			}
		}, "PlayMacro");
		t.setDaemon(true);
		t.start();
		ClientFrame.getInstance().requestInputFocus();
	}

	/**
	 * Sends the steps; keys still held at the end are released. The keys go out on the event
	 * thread, where KeyProcessor gets the typed keys too.
	 */
	private static void sendSteps(KeyProcessor keyboard, Vector steps, int mode) {
		Vector held = new Vector();
		for (int i = 0; i < steps.size(); i++) {
			KbMsData kd = (KbMsData) steps.get(i);
			int wait = (mode == 1) ? kd.delay : (mode == 2) ? KBMS_INTERVAL : 0;
			if (wait > 0) {
				CTools.sleep(wait);
			}
			if ((kd.type & 0x8000) == 0 || kd.keyCode == 0) {
				continue;
			}
			Integer vk = Integer.valueOf(kd.keyCode);
			if (kd.type == KbMsData.KEY_PRESS) {
				sendKey(keyboard, 0, kd.keyCode);
				if (!held.contains(vk)) {
					held.add(vk);
				}
			} else {
				sendKey(keyboard, 1, kd.keyCode);
				held.remove(vk);
			}
		}
		for (int i = held.size() - 1; i >= 0; i--) {
			sendKey(keyboard, 1, ((Integer) held.get(i)).intValue());
		}
	}

	private static void sendKey(final KeyProcessor keyboard, final int state, final int vk) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					keyboard.sendKeyCode(state, vk);
				}
			});
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
			ex.getCause().printStackTrace();
		}
	}

	// ---------------------------------------------------------------- PS/2 scan code set 2

	/*
	 * {Java key code, key location, code}. code: the set-2 make code, | 0x100 for an E0 prefix;
	 * PAUSE_CODE stands for the E1 sequence. Encoding takes the entry with the same code and
	 * location, else the first with the same code; decoding takes the first entry with the code,
	 * so of keys sharing a code the first listed is the decoded one.
	 */
	private static final int PAUSE_CODE = 0x277;
	private static final int L_STD = KeyEvent.KEY_LOCATION_STANDARD;
	private static final int L_LEFT = KeyEvent.KEY_LOCATION_LEFT;
	private static final int L_RIGHT = KeyEvent.KEY_LOCATION_RIGHT;
	private static final int L_PAD = KeyEvent.KEY_LOCATION_NUMPAD;

	private static final int[][] PS2_TABLE = {
		{ KeyEvent.VK_A, L_STD, 0x1C }, { KeyEvent.VK_B, L_STD, 0x32 },
		{ KeyEvent.VK_C, L_STD, 0x21 }, { KeyEvent.VK_D, L_STD, 0x23 },
		{ KeyEvent.VK_E, L_STD, 0x24 }, { KeyEvent.VK_F, L_STD, 0x2B },
		{ KeyEvent.VK_G, L_STD, 0x34 }, { KeyEvent.VK_H, L_STD, 0x33 },
		{ KeyEvent.VK_I, L_STD, 0x43 }, { KeyEvent.VK_J, L_STD, 0x3B },
		{ KeyEvent.VK_K, L_STD, 0x42 }, { KeyEvent.VK_L, L_STD, 0x4B },
		{ KeyEvent.VK_M, L_STD, 0x3A }, { KeyEvent.VK_N, L_STD, 0x31 },
		{ KeyEvent.VK_O, L_STD, 0x44 }, { KeyEvent.VK_P, L_STD, 0x4D },
		{ KeyEvent.VK_Q, L_STD, 0x15 }, { KeyEvent.VK_R, L_STD, 0x2D },
		{ KeyEvent.VK_S, L_STD, 0x1B }, { KeyEvent.VK_T, L_STD, 0x2C },
		{ KeyEvent.VK_U, L_STD, 0x3C }, { KeyEvent.VK_V, L_STD, 0x2A },
		{ KeyEvent.VK_W, L_STD, 0x1D }, { KeyEvent.VK_X, L_STD, 0x22 },
		{ KeyEvent.VK_Y, L_STD, 0x35 }, { KeyEvent.VK_Z, L_STD, 0x1A },
		{ KeyEvent.VK_0, L_STD, 0x45 }, { KeyEvent.VK_1, L_STD, 0x16 },
		{ KeyEvent.VK_2, L_STD, 0x1E }, { KeyEvent.VK_3, L_STD, 0x26 },
		{ KeyEvent.VK_4, L_STD, 0x25 }, { KeyEvent.VK_5, L_STD, 0x2E },
		{ KeyEvent.VK_6, L_STD, 0x36 }, { KeyEvent.VK_7, L_STD, 0x3D },
		{ KeyEvent.VK_8, L_STD, 0x3E }, { KeyEvent.VK_9, L_STD, 0x46 },
		{ KeyEvent.VK_BACK_QUOTE, L_STD, 0x0E }, { KeyEvent.VK_MINUS, L_STD, 0x4E },
		{ KeyEvent.VK_EQUALS, L_STD, 0x55 }, { KeyEvent.VK_BACK_SLASH, L_STD, 0x5D },
		{ KeyEvent.VK_OPEN_BRACKET, L_STD, 0x54 }, { KeyEvent.VK_CLOSE_BRACKET, L_STD, 0x5B },
		{ KeyEvent.VK_SEMICOLON, L_STD, 0x4C }, { KeyEvent.VK_QUOTE, L_STD, 0x52 },
		{ KeyEvent.VK_COMMA, L_STD, 0x41 }, { KeyEvent.VK_PERIOD, L_STD, 0x49 },
		{ KeyEvent.VK_SLASH, L_STD, 0x4A }, { KeyEvent.VK_LESS, L_STD, 0x61 },
		{ KeyEvent.VK_BACK_SPACE, L_STD, 0x66 }, { KeyEvent.VK_SPACE, L_STD, 0x29 },
		{ KeyEvent.VK_TAB, L_STD, 0x0D }, { KeyEvent.VK_CAPS_LOCK, L_STD, 0x58 },
		{ KeyEvent.VK_ENTER, L_STD, 0x5A }, { KeyEvent.VK_ENTER, L_PAD, 0x15A },
		{ KeyEvent.VK_ESCAPE, L_STD, 0x76 },
		{ KeyEvent.VK_SHIFT, L_LEFT, 0x12 }, { KeyEvent.VK_SHIFT, L_RIGHT, 0x59 },
		{ KeyEvent.VK_CONTROL, L_LEFT, 0x14 }, { KeyEvent.VK_CONTROL, L_RIGHT, 0x114 },
		{ KeyEvent.VK_ALT, L_LEFT, 0x11 }, { KeyEvent.VK_ALT, L_RIGHT, 0x111 },
		{ KeyEvent.VK_ALT_GRAPH, L_RIGHT, 0x111 },
		{ KeyEvent.VK_WINDOWS, L_LEFT, 0x11F }, { KeyEvent.VK_WINDOWS, L_RIGHT, 0x127 },
		{ KeyEvent.VK_META, L_LEFT, 0x11F }, { KeyEvent.VK_META, L_RIGHT, 0x127 },
		{ KeyEvent.VK_CONTEXT_MENU, L_STD, 0x12F },
		{ KeyEvent.VK_F1, L_STD, 0x05 }, { KeyEvent.VK_F2, L_STD, 0x06 },
		{ KeyEvent.VK_F3, L_STD, 0x04 }, { KeyEvent.VK_F4, L_STD, 0x0C },
		{ KeyEvent.VK_F5, L_STD, 0x03 }, { KeyEvent.VK_F6, L_STD, 0x0B },
		{ KeyEvent.VK_F7, L_STD, 0x83 }, { KeyEvent.VK_F8, L_STD, 0x0A },
		{ KeyEvent.VK_F9, L_STD, 0x01 }, { KeyEvent.VK_F10, L_STD, 0x09 },
		{ KeyEvent.VK_F11, L_STD, 0x78 }, { KeyEvent.VK_F12, L_STD, 0x07 },
		{ KeyEvent.VK_PRINTSCREEN, L_STD, 0x17C }, { KeyEvent.VK_SCROLL_LOCK, L_STD, 0x7E },
		{ KeyEvent.VK_PAUSE, L_STD, PAUSE_CODE },
		{ KeyEvent.VK_INSERT, L_STD, 0x170 }, { KeyEvent.VK_DELETE, L_STD, 0x171 },
		{ KeyEvent.VK_HOME, L_STD, 0x16C }, { KeyEvent.VK_END, L_STD, 0x169 },
		{ KeyEvent.VK_PAGE_UP, L_STD, 0x17D }, { KeyEvent.VK_PAGE_DOWN, L_STD, 0x17A },
		{ KeyEvent.VK_UP, L_STD, 0x175 }, { KeyEvent.VK_DOWN, L_STD, 0x172 },
		{ KeyEvent.VK_LEFT, L_STD, 0x16B }, { KeyEvent.VK_RIGHT, L_STD, 0x174 },
		{ KeyEvent.VK_NUM_LOCK, L_PAD, 0x77 }, { KeyEvent.VK_DIVIDE, L_PAD, 0x14A },
		{ KeyEvent.VK_MULTIPLY, L_PAD, 0x7C }, { KeyEvent.VK_SUBTRACT, L_PAD, 0x7B },
		{ KeyEvent.VK_ADD, L_PAD, 0x79 }, { KeyEvent.VK_DECIMAL, L_PAD, 0x71 },
		{ KeyEvent.VK_NUMPAD0, L_PAD, 0x70 }, { KeyEvent.VK_NUMPAD1, L_PAD, 0x69 },
		{ KeyEvent.VK_NUMPAD2, L_PAD, 0x72 }, { KeyEvent.VK_NUMPAD3, L_PAD, 0x7A },
		{ KeyEvent.VK_NUMPAD4, L_PAD, 0x6B }, { KeyEvent.VK_NUMPAD5, L_PAD, 0x73 },
		{ KeyEvent.VK_NUMPAD6, L_PAD, 0x74 }, { KeyEvent.VK_NUMPAD7, L_PAD, 0x6C },
		{ KeyEvent.VK_NUMPAD8, L_PAD, 0x75 }, { KeyEvent.VK_NUMPAD9, L_PAD, 0x7D },
		// keypad with Num Lock off
		{ KeyEvent.VK_INSERT, L_PAD, 0x70 }, { KeyEvent.VK_DELETE, L_PAD, 0x71 },
		{ KeyEvent.VK_END, L_PAD, 0x69 }, { KeyEvent.VK_DOWN, L_PAD, 0x72 },
		{ KeyEvent.VK_PAGE_DOWN, L_PAD, 0x7A }, { KeyEvent.VK_LEFT, L_PAD, 0x6B },
		{ KeyEvent.VK_CLEAR, L_PAD, 0x73 }, { KeyEvent.VK_RIGHT, L_PAD, 0x74 },
		{ KeyEvent.VK_HOME, L_PAD, 0x6C }, { KeyEvent.VK_UP, L_PAD, 0x75 },
		{ KeyEvent.VK_PAGE_UP, L_PAD, 0x7D }, { KeyEvent.VK_KP_UP, L_PAD, 0x75 },
		{ KeyEvent.VK_KP_DOWN, L_PAD, 0x72 }, { KeyEvent.VK_KP_LEFT, L_PAD, 0x6B },
		{ KeyEvent.VK_KP_RIGHT, L_PAD, 0x74 },
		{ KeyEvent.VK_CONVERT, L_STD, 0x64 }, { KeyEvent.VK_NONCONVERT, L_STD, 0x67 },
	};

	/**
	 * Set-2 code (| 0x100 for E0, PAUSE_CODE) of a key; 0 when the key has none.
	 */
	private static int encodeKey(int vk, int location) {
		int first = -1;
		for (int i = 0; i < PS2_TABLE.length; i++) {
			if (PS2_TABLE[i][0] != vk) {
				continue;
			}
			if (PS2_TABLE[i][1] == location) {
				return PS2_TABLE[i][2];
			}
			if (first < 0) {
				first = i;
			}
		}
		return first < 0 ? 0 : PS2_TABLE[first][2];
	}

	/**
	 * Writes the set-2 bytes of one event: make [E0] code, break [E0] F0 code; Pause E1 14 77 /
	 * E1 F0 14 F0 77. A key without a code is written as code 00 so that every event keeps its
	 * place (delays are matched by index). Returns the bytes written, at most 5.
	 */
	private static int encodeEvent(KbMsData kd, byte[] out, int off) {
		boolean release = kd.type != KbMsData.KEY_PRESS;
		int code = encodeKey(kd.keyCode, kd.keyLocation);
		int p = off;
		if (code == PAUSE_CODE) {
			out[p++] = (byte) 0xE1;
			if (release) {
				out[p++] = (byte) 0xF0;
			}
			out[p++] = 0x14;
			if (release) {
				out[p++] = (byte) 0xF0;
			}
			out[p++] = 0x77;
			return p - off;
		}
		if ((code & 0x100) != 0) {
			out[p++] = (byte) 0xE0;
		}
		if (release) {
			out[p++] = (byte) 0xF0;
		}
		out[p++] = (byte) code;
		return p - off;
	}

	/**
	 * Encodes the key events of v as PS/2 set-2 bytes into b from off; returns the bytes written
	 * (at most 5 per event).
	 */
	public static int convertKbMsDataToPS2(Vector v, byte[] b, int off) {
		int p = off;
		for (int i = 0; i < v.size(); i++) {
			p += encodeEvent((KbMsData) v.get(i), b, p);
		}
		return p - off;
	}

	/**
	 * Decodes PS/2 set-2 bytes b[off..off+len) and appends one KbMsData (delay 0) per event to v;
	 * returns the number of events appended.
	 */
	public static int convertPS2ToKbMsData(Vector v, byte[] b, int off, int len) {
		int end = off + len;
		int p = off;
		int count = 0;
		while (p < end) {
			int c = b[p++] & 0xFF;
			boolean release = false;
			int code;
			if (c == 0xE1) {
				if (p < end && (b[p] & 0xFF) == 0xF0) {
					release = true;
					p += 4;
				} else {
					p += 2;
				}
				code = PAUSE_CODE;
			} else {
				int ext = 0;
				if (c == 0xE0) {
					ext = 0x100;
					if (p >= end) {
						break;
					}
					c = b[p++] & 0xFF;
				}
				if (c == 0xF0) {
					release = true;
					if (p >= end) {
						break;
					}
					c = b[p++] & 0xFF;
				}
				code = ext | c;
			}
			KbMsData kd = new KbMsData(release ? KbMsData.KEY_RELEASE : KbMsData.KEY_PRESS, 0,
					KeyEvent.KEY_LOCATION_STANDARD);
			for (int i = 0; i < PS2_TABLE.length; i++) {
				if (PS2_TABLE[i][2] == code) {
					kd.keyCode = PS2_TABLE[i][0];
					kd.keyLocation = PS2_TABLE[i][1];
					break;
				}
			}
			v.add(kd);
			count++;
		}
		return count;
	}
}
