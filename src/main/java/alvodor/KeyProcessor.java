package alvodor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedHashSet;
import java.util.Set;

/** Sends the keys typed in the video pane to the device as USB HID usage IDs (usage page 7). */
public class KeyProcessor {

	/** Client id of the Ctrl+Alt+Del macro key. */
	static final int MACRO_CTRL_ALT_DEL = 0x4600;

	private static final int HID_LCTRL = 0xE0;
	private static final int HID_LALT = 0xE2;
	private static final int HID_DELETE = 0x4C;

	private ClientFrame frame;
	private KeyListener videoKeyListener;
	private KeyListener macroFrameKeyListener = null;
	private SoftKeyboard softKeyboard = null;
	/** HID codes pressed and not yet released, in press order. */
	private Set<Integer> heldKeys = new LinkedHashSet<Integer>();

	/**
	 * keyHookEnabled tells whether the native key hook runs; it delivers the keys it catches to
	 * the video pane as well, so both kinds arrive through the same listener.
	 */
	public KeyProcessor(ClientFrame frame, boolean keyHookEnabled) {
		this.frame = frame;

		videoKeyListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (macroFrameKeyListener != null)
					macroFrameKeyListener.keyPressed(e);
				dealKey(e);
			}

			public void keyReleased(KeyEvent e) {
				if (macroFrameKeyListener != null)
					macroFrameKeyListener.keyReleased(e);
				dealKey(e);
			}

			public void keyTyped(KeyEvent e) {
				e.consume();
			}
		};
		// Tab and Shift+Tab must reach the listener instead of moving the focus; consuming the
		// events keeps F10 and Alt from Swing's own bindings.
		frame.m_Video.setFocusTraversalKeysEnabled(false);
		frame.m_Video.addKeyListener(videoKeyListener);
	}

	/** Ends the session's keyboard: forgets held keys, stops listening, drops the soft keyboard. */
	public void close() {
		heldKeys.clear();
		frame.m_Video.removeKeyListener(videoKeyListener);
		macroFrameKeyListener = null;
		if (softKeyboard != null) {
			softKeyboard.dispose();
			softKeyboard = null;
		}
	}

	/**
	 * A press or release typed in the video pane, after the macro recorder has seen it. Hot-key
	 * matching belongs here, before the key goes to the device.
	 */
	private void dealKey(KeyEvent e) {
		e.consume();
		if (HotkeyManager.getInstance().dealHotkey(e))
			return;
		int code = toHid(e.getKeyCode(), e.getKeyLocation());
		if (code == 0)
			return;
		if (e.getID() == KeyEvent.KEY_PRESSED)
			pressKey(code);
		else
			releaseKey(code);
	}

	/** state 0 press, 1 release of a Java key code (standard location). */
	public void sendKeyCode(int state, int vk) {
		int code = toHid(vk, KeyEvent.KEY_LOCATION_STANDARD);
		if (code == 0)
			return;
		if (state == 0)
			pressKey(code);
		else
			releaseKey(code);
	}

	public void dealMacroKey(int key) {
		if (key == MACRO_CTRL_ALT_DEL) {
			pressKey(HID_LCTRL);
			pressKey(HID_LALT);
			pressKey(HID_DELETE);
			releaseKey(HID_DELETE);
			releaseKey(HID_LALT);
			releaseKey(HID_LCTRL);
		}
	}

	/** The frame lost focus: the releases will not reach us, so release every held key now. */
	public void dealWindowDeactive() {
		Integer[] held = heldKeys.toArray(new Integer[0]);
		for (int i = held.length - 1; i >= 0; i--)
			releaseKey(held[i]);
	}

	/** Every key pressed or released in the video pane is passed on to l as well (null: none). */
	public void setMacroFrameKeyListener(KeyListener l) {
		macroFrameKeyListener = l;
	}

	public SoftKeyboard getSoftKeyboard() {
		if (softKeyboard == null)
			softKeyboard = new SoftKeyboard(this);
		return softKeyboard;
	}

	/**
	 * A press is parked by saveKeyToArray: if its release follows within 200 ms both go out
	 * together, otherwise the slot's timer sends the press. Any other key event first sends the
	 * parked press, so the device gets the events in the order they were typed (Shift, Ctrl...
	 * stay around the keys they modify). Auto-repeat presses of a held key are dropped: the
	 * device repeats by itself.
	 */
	private void pressKey(int code) {
		if (!heldKeys.add(code))
			return;
		sendParkedPresses();
		ClientFrame.m_rfb.saveKeyToArray(0, code);
	}

	private void releaseKey(int code) {
		if (!heldKeys.remove(code))
			return;	// its press was never sent (pressed before the pane had focus)
		if (!isParked(code))
			sendParkedPresses();
		ClientFrame.m_rfb.findAndPostKey(1, code);
	}

	private boolean isParked(int code) {
		for (KeyStruct key : ClientFrame.m_rfb.keySlots)
			if (key.inUse == 1 && key.state == 0 && key.keyCode == code)
				return true;
		return false;
	}

	/** Sends the parked presses now (as their timers would), oldest first. */
	private void sendParkedPresses() {
		CRfbClient rfb = ClientFrame.m_rfb;
		while (true) {
			int oldest = -1;
			for (int i = 0; i < rfb.keySlots.length; i++) {
				KeyStruct key = rfb.keySlots[i];
				if (key.inUse == 1 && key.state == 0
						&& (oldest < 0 || key.timestamp < rfb.keySlots[oldest].timestamp))
					oldest = i;
			}
			if (oldest < 0)
				return;
			KeyStruct key = rfb.keySlots[oldest];
			java.util.Timer timer = key.timer;	// the slot's own task may free it meanwhile
			if (timer != null)
				timer.cancel();
			rfb.writeKeyEventNew(0, key.keyCode);
			rfb.resetKey(oldest);
		}
	}

	/** USB HID usage ID of a Java key code; 0 when the key has none. */
	static int toHid(int vk, int location) {
		boolean right = location == KeyEvent.KEY_LOCATION_RIGHT;
		boolean numpad = location == KeyEvent.KEY_LOCATION_NUMPAD;

		if (vk >= KeyEvent.VK_A && vk <= KeyEvent.VK_Z)
			return 0x04 + (vk - KeyEvent.VK_A);
		if (vk >= KeyEvent.VK_1 && vk <= KeyEvent.VK_9)
			return 0x1E + (vk - KeyEvent.VK_1);
		if (vk >= KeyEvent.VK_F1 && vk <= KeyEvent.VK_F12)
			return 0x3A + (vk - KeyEvent.VK_F1);
		if (vk >= KeyEvent.VK_F13 && vk <= KeyEvent.VK_F24)
			return 0x68 + (vk - KeyEvent.VK_F13);
		if (vk >= KeyEvent.VK_NUMPAD1 && vk <= KeyEvent.VK_NUMPAD9)
			return 0x59 + (vk - KeyEvent.VK_NUMPAD1);

		switch (vk) {
		case KeyEvent.VK_0: return 0x27;
		case KeyEvent.VK_ENTER: return numpad ? 0x58 : 0x28;
		case KeyEvent.VK_ESCAPE: return 0x29;
		case KeyEvent.VK_BACK_SPACE: return 0x2A;
		case KeyEvent.VK_TAB: return 0x2B;
		case KeyEvent.VK_SPACE: return 0x2C;
		case KeyEvent.VK_MINUS: return 0x2D;
		case KeyEvent.VK_EQUALS: return 0x2E;
		case KeyEvent.VK_OPEN_BRACKET: return 0x2F;
		case KeyEvent.VK_CLOSE_BRACKET: return 0x30;
		case KeyEvent.VK_BACK_SLASH: return 0x31;
		case KeyEvent.VK_SEMICOLON: return 0x33;
		case KeyEvent.VK_QUOTE: return 0x34;
		case KeyEvent.VK_BACK_QUOTE: return 0x35;
		case KeyEvent.VK_COMMA: return 0x36;
		case KeyEvent.VK_PERIOD: return 0x37;
		case KeyEvent.VK_SLASH: return 0x38;
		case KeyEvent.VK_CAPS_LOCK: return 0x39;
		case KeyEvent.VK_PRINTSCREEN: return 0x46;
		case KeyEvent.VK_SCROLL_LOCK: return 0x47;
		case KeyEvent.VK_PAUSE: return 0x48;
		case KeyEvent.VK_INSERT: return numpad ? 0x62 : 0x49;
		case KeyEvent.VK_HOME: return numpad ? 0x5F : 0x4A;
		case KeyEvent.VK_PAGE_UP: return numpad ? 0x61 : 0x4B;
		case KeyEvent.VK_DELETE: return numpad ? 0x63 : 0x4C;
		case KeyEvent.VK_END: return numpad ? 0x59 : 0x4D;
		case KeyEvent.VK_PAGE_DOWN: return numpad ? 0x5B : 0x4E;
		case KeyEvent.VK_RIGHT: return numpad ? 0x5E : 0x4F;
		case KeyEvent.VK_LEFT: return numpad ? 0x5C : 0x50;
		case KeyEvent.VK_DOWN: return numpad ? 0x5A : 0x51;
		case KeyEvent.VK_UP: return numpad ? 0x60 : 0x52;
		case KeyEvent.VK_KP_RIGHT: return 0x5E;
		case KeyEvent.VK_KP_LEFT: return 0x5C;
		case KeyEvent.VK_KP_DOWN: return 0x5A;
		case KeyEvent.VK_KP_UP: return 0x60;
		case KeyEvent.VK_CLEAR: return 0x5D;	// keypad 5 with Num Lock off
		case KeyEvent.VK_NUM_LOCK: return 0x53;
		case KeyEvent.VK_DIVIDE: return 0x54;
		case KeyEvent.VK_MULTIPLY: return 0x55;
		case KeyEvent.VK_SUBTRACT: return 0x56;
		case KeyEvent.VK_ADD: return 0x57;
		case KeyEvent.VK_NUMPAD0: return 0x62;
		case KeyEvent.VK_DECIMAL: return 0x63;
		case KeyEvent.VK_LESS: return 0x64;	// the extra key of ISO keyboards
		case KeyEvent.VK_CONTEXT_MENU: return 0x65;
		case KeyEvent.VK_CONTROL: return right ? 0xE4 : 0xE0;
		case KeyEvent.VK_SHIFT: return right ? 0xE5 : 0xE1;
		case KeyEvent.VK_ALT: return right ? 0xE6 : 0xE2;
		case KeyEvent.VK_ALT_GRAPH: return 0xE6;
		case KeyEvent.VK_WINDOWS:
		case KeyEvent.VK_META: return right ? 0xE7 : 0xE3;
		}
		return 0;
	}
}
