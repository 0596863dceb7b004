/*
 * Draws a full PC keyboard as rounded keys laid out in key units and turns mouse clicks on them
 * into press and release calls on a KeyProcessor. buildKeys fills the key list for the chosen
 * layout, and both paintComponent and keyAt use Key.bounds, so drawing and hit testing share one
 * geometry. A click on an ordinary key sends its press, and the mouse release sends its release
 * and then releases every held modifier. Modifier keys toggle on each click instead, so Shift or
 * Ctrl can be latched for the next key. The lock flags only light indicators and are set through
 * setLedStatus.
 */
package alvodor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;

/** The drawn, clickable keys of the on-screen keyboard. */
public class ImgKeyboard extends JComponent {

	/** layouts, by index (COption.getSoftkeyIndex) */
	static final String[] LAYOUT_NAMES = { "German", "English (US)", "French" };

	/** labels of the character keys per layout: 4 rows from the digit row down, then the ISO key */
	private static final String[][][] LABELS = {
		{
			{ "^", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "\u00DF", "\u00B4" },
			{ "Q", "W", "E", "R", "T", "Z", "U", "I", "O", "P", "\u00DC", "+", "#" },
			{ "A", "S", "D", "F", "G", "H", "J", "K", "L", "\u00D6", "\u00C4" },
			{ "Y", "X", "C", "V", "B", "N", "M", ",", ".", "-" },
			{ "<" },
		},
		{
			{ "`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "=" },
			{ "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "[", "]", "\\" },
			{ "A", "S", "D", "F", "G", "H", "J", "K", "L", ";", "'" },
			{ "Z", "X", "C", "V", "B", "N", "M", ",", ".", "/" },
			{},
		},
		{
			{ "\u00B2", "&", "\u00E9", "\"", "'", "(", "-", "\u00E8", "_", "\u00E7", "\u00E0", ")", "=" },
			{ "A", "Z", "E", "R", "T", "Y", "U", "I", "O", "P", "^", "$", "*" },
			{ "Q", "S", "D", "F", "G", "H", "J", "K", "L", "M", "\u00F9" },
			{ "W", "X", "C", "V", "B", "N", ",", ";", ":", "!" },
			{ "<" },
		},
	};

	/** key codes of the character keys, same shape as LABELS */
	private static final int[][] CHAR_KEYS = {
		{ KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
			KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9,
			KeyEvent.VK_0, KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS },
		{ KeyEvent.VK_Q, KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_T,
			KeyEvent.VK_Y, KeyEvent.VK_U, KeyEvent.VK_I, KeyEvent.VK_O, KeyEvent.VK_P,
			KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_BACK_SLASH },
		{ KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_D, KeyEvent.VK_F, KeyEvent.VK_G,
			KeyEvent.VK_H, KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_L, KeyEvent.VK_SEMICOLON,
			KeyEvent.VK_QUOTE },
		{ KeyEvent.VK_Z, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_B,
			KeyEvent.VK_N, KeyEvent.VK_M, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH },
		{ KeyEvent.VK_LESS },
	};

	/** pixels per key unit */
	private static final int U = 30;

	/** one drawn key; x, y, w, h in key units */
	private static class Key {
		double x, y, w, h;
		String label;
		int vk;
		boolean modifier;
		boolean held;

		Key(double x, double y, double w, double h, String label, int vk) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.label = label;
			this.vk = vk;
			// Both Shift keys (and both Ctrl and Win keys) share one vk but keep separate held
			// flags.
			modifier = vk == KeyEvent.VK_SHIFT || vk == KeyEvent.VK_CONTROL
					|| vk == KeyEvent.VK_ALT || vk == KeyEvent.VK_ALT_GRAPH
					|| vk == KeyEvent.VK_WINDOWS;
		}

		/**
		 * Offsets by 4 pixels and shrinks by 2 to leave a gap between keys: x 1.5, w 1 gives left
		 * 49 and width 28.
		 */
		Rectangle bounds() {
			return new Rectangle((int) (x * U) + 4, (int) (y * U) + 4, (int) (w * U) - 2,
					(int) (h * U) - 2);
		}
	}

	private KeyProcessor keyboard;
	private int layout = 0;
	/**
	 * Key objects in build order; keyAt takes the first one whose bounds hold the point.
	 */
	private Vector keys = new Vector();
	/** the key under the mouse button, sent as pressed */
	private Key pressed = null;
	private boolean numLock = false;
	private boolean capsLock = false;
	private boolean scrollLock = false;

	public ImgKeyboard(KeyProcessor keyboard, int layout) {
		this.keyboard = keyboard;
		// An out-of-range layout falls back to index 1, whose fifth row is empty, so no ISO key is
		// drawn.
		this.layout = (layout >= 0 && layout < LAYOUT_NAMES.length) ? layout : 1;
		buildKeys();
		// 23.5 units covers the keypad, whose right edge is at 23; this gives 713 by 203 pixels.
		Dimension d = new Dimension((int) (23.5 * U) + 8, (int) (6.5 * U) + 8);
		setPreferredSize(d);
		setFont(new Font("Dialog", Font.PLAIN, 11));

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				keyPressed(e.getPoint());
			}

			public void mouseReleased(MouseEvent e) {
				keyReleased();
			}
		};
		addMouseListener(mouse);
	}

	public int getCurrentKeyboardIndex() {
		return layout;
	}

	void setKeyboardIndex(int index) {
		// Releasing first lets held keys send their release before buildKeys replaces the Key
		// objects and their held flags.
		releaseAll();
		layout = index;
		buildKeys();
		repaint();
	}

	void setLedStatus(boolean num, boolean caps, boolean scroll) {
		numLock = num;
		capsLock = caps;
		scrollLock = scroll;
		repaint();
	}

	/**
	 * Releases the key under the mouse and every held modifier.
	 */
	void releaseAll() {
		keyReleased();
		releaseModifiers();
	}

	private void add(double x, double y, double w, String label, int vk) {
		keys.add(new Key(x, y, w, 1, label, vk));
	}

	private void buildKeys() {
		keys.clear();
		String[][] labels = LABELS[layout];
		// Layouts with a label in the fifth row get a short left Shift followed by the extra key;
		// both branches start the bottom letter row at 2.25.
		boolean iso = labels[4].length > 0;

		// function row
		add(0, 0, 1, "Esc", KeyEvent.VK_ESCAPE);
		for (int i = 0; i < 12; i++) {
			// Groups the F keys in fours with half-unit gaps: i = 4 lands at 6.5, i = 11 at 14.5.
			add(2 + i + (i / 4) * 0.5, 0, 1, "F" + (i + 1), KeyEvent.VK_F1 + i);
		}
		add(15.5, 0, 1, "PrtSc", KeyEvent.VK_PRINTSCREEN);
		add(16.5, 0, 1, "ScrLk", KeyEvent.VK_SCROLL_LOCK);
		add(17.5, 0, 1, "Pause", KeyEvent.VK_PAUSE);

		// character block
		double y = 1.5;
		for (int i = 0; i < 13; i++) {
			add(i, y, 1, labels[0][i], CHAR_KEYS[0][i]);
		}
		add(13, y, 2, "Back", KeyEvent.VK_BACK_SPACE);
		add(0, y + 1, 1.5, "Tab", KeyEvent.VK_TAB);
		for (int i = 0; i < 13; i++) {
			// The thirteenth key is 1.5 wide so the row ends at 15, level with the end of Back (13
			// + 2).
			add(1.5 + i, y + 1, (i == 12) ? 1.5 : 1, labels[1][i], CHAR_KEYS[1][i]);
		}
		add(0, y + 2, 1.75, "Caps", KeyEvent.VK_CAPS_LOCK);
		for (int i = 0; i < 11; i++) {
			// The row ends at 12.75, where Enter starts, and Enter's 2.25 again ends it at 15.
			add(1.75 + i, y + 2, 1, labels[2][i], CHAR_KEYS[2][i]);
		}
		add(12.75, y + 2, 2.25, "Enter", KeyEvent.VK_ENTER);
		double x = 0;
		if (iso) {
			add(0, y + 3, 1.25, "Shift", KeyEvent.VK_SHIFT);
			add(1.25, y + 3, 1, labels[4][0], CHAR_KEYS[4][0]);
			x = 2.25;
		} else {
			add(0, y + 3, 2.25, "Shift", KeyEvent.VK_SHIFT);
			x = 2.25;
		}
		for (int i = 0; i < 10; i++) {
			add(x + i, y + 3, 1, labels[3][i], CHAR_KEYS[3][i]);
		}
		// The ten letters end at 12.25, so the right Shift's 2.75 closes the row at 15.
		add(x + 10, y + 3, 2.75, "Shift", KeyEvent.VK_SHIFT);
		add(0, y + 4, 1.25, "Ctrl", KeyEvent.VK_CONTROL);
		add(1.25, y + 4, 1.25, "Win", KeyEvent.VK_WINDOWS);
		add(2.5, y + 4, 1.25, "Alt", KeyEvent.VK_ALT);
		add(3.75, y + 4, 6.25, "", KeyEvent.VK_SPACE);
		add(10, y + 4, 1.25, "AltGr", KeyEvent.VK_ALT_GRAPH);
		add(11.25, y + 4, 1.25, "Win", KeyEvent.VK_WINDOWS);
		add(12.5, y + 4, 1.25, "Menu", KeyEvent.VK_CONTEXT_MENU);
		add(13.75, y + 4, 1.25, "Ctrl", KeyEvent.VK_CONTROL);

		// navigation block
		add(15.5, y, 1, "Ins", KeyEvent.VK_INSERT);
		add(16.5, y, 1, "Home", KeyEvent.VK_HOME);
		add(17.5, y, 1, "PgUp", KeyEvent.VK_PAGE_UP);
		add(15.5, y + 1, 1, "Del", KeyEvent.VK_DELETE);
		add(16.5, y + 1, 1, "End", KeyEvent.VK_END);
		add(17.5, y + 1, 1, "PgDn", KeyEvent.VK_PAGE_DOWN);
		add(16.5, y + 3, 1, "\u2191", KeyEvent.VK_UP);
		add(15.5, y + 4, 1, "\u2190", KeyEvent.VK_LEFT);
		add(16.5, y + 4, 1, "\u2193", KeyEvent.VK_DOWN);
		add(17.5, y + 4, 1, "\u2192", KeyEvent.VK_RIGHT);

		// numeric keypad
		add(19, y, 1, "Num", KeyEvent.VK_NUM_LOCK);
		add(20, y, 1, "/", KeyEvent.VK_DIVIDE);
		add(21, y, 1, "*", KeyEvent.VK_MULTIPLY);
		add(22, y, 1, "-", KeyEvent.VK_SUBTRACT);
		int[] pad = { KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9,
				KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6,
				KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3 };
		String[] padLabels = { "7", "8", "9", "4", "5", "6", "1", "2", "3" };
		for (int i = 0; i < pad.length; i++) {
			// i % 3 picks the column and i / 3 the row: i = 4 puts "5" at x 20, row y + 2.
			add(19 + i % 3, y + 1 + i / 3, 1, padLabels[i], pad[i]);
		}
		// Plus and the keypad Enter are two units tall, so they are built directly because add
		// always uses height 1.
		keys.add(new Key(22, y + 1, 1, 2, "+", KeyEvent.VK_ADD));
		add(19, y + 4, 2, "0", KeyEvent.VK_NUMPAD0);
		add(21, y + 4, 1, ".", KeyEvent.VK_DECIMAL);
		keys.add(new Key(22, y + 3, 1, 2, "Enter", KeyEvent.VK_ENTER));
	}

	private Key keyAt(Point p) {
		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);
			// Points in the gaps between keys match nothing, and the click is ignored.
			if (k.bounds().contains(p)) {
				return k;
			}
		}
		return null;
	}

	private void keyPressed(Point p) {
		Key k = keyAt(p);
		if (k == null) {
			return;
		}
		if (k.modifier) {
			// A second click on a latched modifier sends its release (state 1) and unlatches it.
			k.held = !k.held;
			keyboard.sendKeyCode(k.held ? 0 : 1, k.vk);
		} else {
			// Only ordinary keys are remembered here, so releasing the mouse over a modifier sends
			// nothing.
			pressed = k;
			keyboard.sendKeyCode(0, k.vk);
		}
		repaint();
	}

	private void keyReleased() {
		if (pressed == null) {
			return;
		}
		keyboard.sendKeyCode(1, pressed.vk);
		pressed = null;
		// Latched modifiers apply to one ordinary key only and are let go after its release.
		releaseModifiers();
		repaint();
	}

	private void releaseModifiers() {
		for (int i = keys.size() - 1; i >= 0; i--) {
			Key k = (Key) keys.get(i);
			// Only keys still latched send a release, so calling this twice sends nothing the
			// second time.
			if (k.held) {
				k.held = false;
				keyboard.sendKeyCode(1, k.vk);
			}
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		g.setColor(new Color(0x50, 0x50, 0x50));
		g.fillRect(0, 0, getWidth(), getHeight());
		FontMetrics fm = g.getFontMetrics(getFont());
		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);
			Rectangle r = k.bounds();
			// Only the three lock keys can be lit; the flags come from setLedStatus, not from
			// clicks on the keys.
			boolean lit = (k.vk == KeyEvent.VK_NUM_LOCK && numLock)
					|| (k.vk == KeyEvent.VK_CAPS_LOCK && capsLock)
					|| (k.vk == KeyEvent.VK_SCROLL_LOCK && scrollLock);
			// Both the key under the mouse button and latched modifiers are drawn highlighted.
			if (k == pressed || k.held) {
				g.setColor(new Color(0x90, 0xB0, 0xE0));
			} else {
				g.setColor(Color.WHITE);
			}
			g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
			g.setColor(Color.DARK_GRAY);
			g.drawRoundRect(r.x, r.y, r.width, r.height, 6, 6);
			if (lit) {
				g.setColor(Color.GREEN.darker());
				// The indicator is a 4-pixel square 3 pixels inside the key's top-right corner.
				g.fillRect(r.x + r.width - 7, r.y + 3, 4, 4);
			}
			g.setColor(Color.BLACK);
			int tx = r.x + (r.width - fm.stringWidth(k.label)) / 2;
			// Places the baseline so the glyph's visible height is centred: height 28, ascent 11,
			// descent 3 gives r.y + 18.
			int ty = r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2;
			g.drawString(k.label, tx, ty);
		}
	}
}
