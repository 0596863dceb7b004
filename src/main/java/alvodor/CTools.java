package alvodor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Static helpers: byte order, byte and string copies, and two small Swing helpers.
 */
public class CTools {

	private CTools() {
	}

	/**
	 * Start-up hook. Every helper here is stateless, so there is nothing to set up; the helpers
	 * may be used before this is called.
	 */
	public static void init() {
	}

	/* ---------------- byte order ---------------- */

	public static int getShortLittle(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	public static void putShortLittle(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	public static int getShortBig(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static void putShortBig(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static int getIntLittle(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
				| ((b[off + 3] & 0xFF) << 24);
	}

	public static void putIntLittle(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static int getIntBig(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	public static void putIntBig(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static int swapInt(int v) {
		return Integer.reverseBytes(v);
	}

	/** Reads n little-endian ints into dst[dp..dp+n); returns off + 4n. */
	public static int getIntArrayLittle(byte[] b, int off, int[] dst, int dp, int n) {
		for (int i = 0; i < n; i++, off += 4) {
			dst[dp + i] = getIntLittle(b, off);
		}
		return off;
	}

	/** Writes src[sp..sp+n) as little-endian ints at off; returns off + 4n. */
	public static int putIntArrayLittle(byte[] b, int off, int[] src, int sp, int n) {
		for (int i = 0; i < n; i++, off += 4) {
			putIntLittle(b, off, src[sp + i]);
		}
		return off;
	}

	/* ---------------- copies ---------------- */

	public static void arraycopy(int[] src, int sp, int[] dst, int dp, int n) {
		System.arraycopy(src, sp, dst, dp, n);
	}

	/** Fills rows x cols of dst from src at sp, row by row; returns sp + rows * cols. */
	public static int arraycopy2(byte[] src, int sp, byte[][] dst, int rows, int cols) {
		for (int i = 0; i < rows; i++, sp += cols) {
			System.arraycopy(src, sp, dst[i], 0, cols);
		}
		return sp;
	}

	/** Writes rows x cols of src to dst at dp, row by row; returns dp + rows * cols. */
	public static int arraycopy2(byte[][] src, int rows, int cols, byte[] dst, int dp) {
		for (int i = 0; i < rows; i++, dp += cols) {
			System.arraycopy(src[i], 0, dst, dp, cols);
		}
		return dp;
	}

	public static void copyByteArray(byte[] src, byte[] dst, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void copyByteArray(byte[] src, int sp, byte[] dst, int dp, int len) {
		System.arraycopy(src, sp, dst, dp, len);
	}

	/** Copies len bytes src[sp..] to dst[0..len) as they are, zero bytes included. */
	public static void stringcopy(byte[] src, int sp, byte[] dst, int len) {
		System.arraycopy(src, sp, dst, 0, len);
	}

	/** Fills b[off..off+len) with (byte) v. */
	public static void memset(byte[] b, int off, int len, int v) {
		for (int i = 0; i < len; i++) {
			b[off + i] = (byte) v;
		}
	}

	/** True when a[ao..ao+len) and b[bo..bo+len) are equal. */
	public static boolean memcmp(byte[] a, int ao, byte[] b, int bo, int len) {
		if (ao + len > a.length || bo + len > b.length) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (a[ao + i] != b[bo + i]) {
				return false;
			}
		}
		return true;
	}

	/* ---------------- strings ---------------- */

	/**
	 * Text of b from off up to the first 0 byte, at most maxLen bytes and never past the array
	 * end (default charset).
	 */
	public static String convert2String(byte[] b, int off, int maxLen) {
		int end = (int) Math.min((long) off + maxLen, b.length);
		int i = off;
		while (i < end && b[i] != 0) {
			i++;
		}
		return new String(b, off, i - off);
	}

	/** Text of a zero-terminated byte array (the whole array when it holds no 0). */
	public static String getStringName(byte[] b) {
		return convert2String(b, 0, b.length);
	}

	/** Writes the string's bytes (default charset) into b[0..len). */
	public static void copyStringToBytes(String s, byte[] b, int len) {
		copyStringToBytes(s, b, 0, len);
	}

	/**
	 * Writes the string's bytes (default charset) into b[off..off+len); a shorter string leaves
	 * zeros in the rest of that span.
	 */
	public static void copyStringToBytes(String s, byte[] b, int off, int len) {
		byte[] src = s.getBytes();
		int n = Math.min(src.length, len);
		System.arraycopy(src, 0, b, off, n);
		memset(b, off + n, len - n, 0);
	}

	/** Dotted quad of a[off..off+4). */
	public static String convertIP2String(byte[] a, int off) {
		return (a[off] & 0xFF) + "." + (a[off + 1] & 0xFF) + "." + (a[off + 2] & 0xFF) + "."
				+ (a[off + 3] & 0xFF);
	}

	/** Display text of mac[0..6), e.g. 00-10-20-A0-B0-C0. */
	public static String convertMac2String(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(String.format("%02X", mac[i] & 0xFF));
		}
		return sb.toString();
	}

	/** mac[0..6) as 12 hex digits without separators. */
	public static String convertMac2String2(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			sb.append(String.format("%02X", mac[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Parses 12 hex digits into mac[0..6). Digits past the text's end, or that are not hex, count
	 * as 0.
	 */
	public static void convertString2Mac2(String text, byte[] mac) {
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) ((hexDigit(text, 2 * i) << 4) | hexDigit(text, 2 * i + 1));
		}
	}

	private static int hexDigit(String text, int i) {
		if (i >= text.length()) {
			return 0;
		}
		return Math.max(Character.digit(text.charAt(i), 16), 0);
	}

	/**
	 * A path in dir that does not exist yet, named after the current time, with the extension ext
	 * (given without its dot; none when empty). An empty dir means the working directory.
	 */
	public static String generateSnapshotFilename(String dir, String ext) {
		String base = "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String suffix = (ext == null || ext.length() == 0) ? "" : "." + ext;
		File file;
		int n = 0;
		do {
			String name = base + (n == 0 ? "" : "_" + n) + suffix;
			file = (dir == null || dir.length() == 0) ? new File(name) : new File(dir, name);
			n++;
		} while (file.exists());
		return file.getPath();
	}

	/* ---------------- Swing ---------------- */

	/**
	 * Message box; msg and title are translated. Called off the event thread it is queued there
	 * and returns at once, so the reader thread never waits on the EDT.
	 */
	public static void showMessageDialog(final Component parent, String msg, String title, final int type) {
		ResourceManager res = ResourceManager.getInstance();
		final String text = msg == null ? null : res.getString(msg);
		final String caption = title == null ? null : res.getString(title);
		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(parent, text, caption, type);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, text, caption, type);
				}
			});
		}
	}

	/** Enter presses ok, Escape presses cancel. */
	public static void setDefaultButtons(JRootPane root, JButton ok, final JButton cancel) {
		root.setDefaultButton(ok);
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		root.getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel.doClick();
			}
		});
	}

	/** Thread.sleep; an interrupt only ends the wait early. */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
