/*
 * Keeps the client's settings in fields and persists them in two places. Most values go to the
 * Java user Preferences node for this package, and resource and macro lists go to an object stream
 * file in the temp directory. The constructor calls loadOptions, which sets defaults and then
 * overwrites them from the stored preferences. Most setters only change fields until saveOptions
 * writes everything back. The password is AES-encrypted and Base64-encoded on its own path, and
 * loading also pushes language, hotkey and scale settings into the ResourceManager, HotkeyManager
 * and ScaleConfig singletons.
 */
package alvodor;

import alvodor.security.AES;
import alvodor.security.Base64Coder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class COption {

	/**
	 * Null when the preferences node could not be obtained. Every accessor except loadHotkey and
	 * saveHotkey checks for null and falls back to a default.
	 */
	private Preferences prefs;

	/**
	 * Name of the file created in java.io.tmpdir that holds the resource and macro stream written
	 * by saveOptions and read by loadOptions.
	 */
	public final static String configFileName = "KH1516Ai_JavaClient.dat";

	/**
	 * First curve index that is persisted. saveOptions writes five curves starting here (11
	 * through 15), and loadOptions fills them back in the same order.
	 */
	public final static int curve_userdefindex = 11;

	// ** sidebar option
	public final static int DOCK_TOP = 0;
	public final static int DOCK_LEFT = 1;
	public final static int DOCK_BOTTOM = 2;
	public final static int DOCK_RIGHT = 3;
	public final static int DOCK_FREE = 4;

	// *************************//

	// log on dlg
	public String m_sPass;

	public boolean m_bStretch;

	public boolean m_ColorDepthEnable;

	public int m_ColorDepthValue;

	public int m_ScaleMode;

	public int m_SoftkeyIndex;

	public boolean m_bAutoHide;

	public int m_CursorMode;

	public boolean m_bIconMode;

	/**
	 * Set to 30 entries of 1 by loadOptions and replaced wholesale by a stored array, so its
	 * length follows whatever was saved.
	 */
	public byte[] m_buttonVisibles;

	// general
	private boolean grayMode;
	private boolean enableRefresh;
	private int timeInterval;
	private boolean showKBD;
	private int kbdX;
	private int kbdY;

	// Advanced Settings
	private int videoQuality;
	private int videoTolerance;
	private int redGain;
	private int greenGain;
	private int blueGain;

	// curve
	private int curveIndex;

	// network
	private int networkType;

	// snapshot
	private String snapPath;
	private int snapFormat;
	private int snapQuality;

	private boolean showUserInfo;

	public final static int SNAP_PNG = 1;
	public final static int SNAP_JPG = 0;

	/**
	 * Sixteen curves of 17 points, each point holding two ints. Curves 0 and 11 to 15 start as
	 * {0,0} followed by {-1,-1} entries up to {255,255}. Only curves 11 to 15 are written to or
	 * read from preferences.
	 */
	private int curveData[][][] = {
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}},
            {{0, 0},
            {-1, 0},
            {-1, 3},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {133, 106},
            {-1, 108},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {218, 255},
            {-1, 255},
            {-1, 254}},
            {{-1, 1},
            {-1, 2},
            {29, 2},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {133, 106},
            {-1, 108},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {228, 255},
            {-1, 255},
            {-1, 254}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {142, 100},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {224, 255},
            {-1, 255},
            {-1, 254}},
            {{-1, 0},
            {-1, 0},
            {24, 0},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {142, 100},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {229, 255},
            {-1, 255},
            {-1, 254}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {147, 96},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {224, 255},
            {-1, 255},
            {-1, 254}},
            {{-1, 2},
            {20, 0},
            {-1, 1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {147, 96},
            {-1, 83},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, 255},
            {235, 255},
            {-1, 254}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {-1, 92},
            {152, 91},
            {-1, -1},
            {-1, -1},
            {210, 255},
            {-1, 255},
            {-1, 255},
            {-1, 254}},
            {{-1, 0},
            {15, 1},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {-1, 92},
            {152, 91},
            {-1, -1},
            {-1, -1},
            {-1, 255},
            {-1, 255},
            {240, 255},
            {-1, 254}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {-1, 92},
            {156, 86},
            {-1, -1},
            {-1, -1},
            {204, 254},
            {-1, 255},
            {-1, 255},
            {-1, 254}},
            {{-1, 0},
            {10, 0},
            {-1, -1},
            {-1, 207},
            {-1, 170},
            {-1, 158},
            {-1, 165},
            {-1, 119},
            {-1, 106},
            {-1, 92},
            {156, 86},
            {-1, -1},
            {-1, -1},
            {-1, 255},
            {-1, 255},
            {245, 255},
            {-1, 254}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}},
            {{0, 0},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {255, 255}}
        };

	// Variables
	private AES cipher = null;

	/**
	 * Loading in the constructor means a new instance reflects stored preferences at once, and it
	 * also pushes language, hotkeys and scale settings into the other managers.
	 */
	public COption() {
		loadOptions();
	}

	private void initCipher() {
		// Builds the cipher once per instance, so getPassword and putPassword share the same key
		// after the first call.
		if (cipher != null)
			return;

		cipher = new AES();

		// Each byte is the space character plus its index, so key[0] is 32 and key[31] is 63.
		byte[] key = new byte[32];

		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) ((byte) ' ' + i);
		}

		// product name overrides the leading key bytes
		byte[] devKey = SystemConfig.ProductName.getBytes();

		// The product name must fit in 32 bytes, or this loop throws. Its bytes replace the
		// leading key bytes, and the rest keep the sequence above.
		for (int i = 0; i < devKey.length; i++) {
			key[i] = devKey[i];
		}

		cipher.init(1, key, 2, null);
	}

	public String getSN() {
		if (prefs != null)
			return prefs.get(SystemConfig.PropertyName_SN, "");
		else
			return "";
	}

	public void putSN(String val) {
		if (prefs != null) {
			prefs.put(SystemConfig.PropertyName_SN, val);
		}
	}

	public String getUsername() {

		if (prefs != null)
			return prefs.get("User", "");
		else
			return "";
	}

	public void putUsername(String val) {

		if (prefs != null)
			prefs.put("User", val);
	}

	public void saveServer(String val) {

		if (prefs != null)
			prefs.put("Server", val);
	}

	public String loadServer() {

		if (prefs != null)
			return prefs.get("Server", "");
		else
			return "";
	}

	public void savePort(String val) {
		if (prefs != null)
			prefs.put("Port", val);
	}

	public String loadPort() {
		// The default "9000" applies only when a preferences node exists. Without one, the result
		// is an empty string, as with the other string getters.
		if (prefs != null)
			return prefs.get("Port", "9000");
		else
			return "";
	}

	/**
	 * Reads the Base64 text stored under "Pass", decodes it and decrypts it with the shared
	 * cipher.
	 */
	public String getPassword() {
		if (prefs != null) {
			String pass = prefs.get("Pass", "");
			this.initCipher();

			byte[] encbuf = Base64Coder.decode(pass);
			// The output buffer has 32 bytes of room beyond the ciphertext. padDecrypt returns the
			// plaintext length, and a negative result means decryption failed, so an empty
			// password is returned.
			byte[] buf = new byte[encbuf.length + 32];
			int ret = cipher.padDecrypt(encbuf, encbuf.length, buf);

			if (ret < 0)
				return "";

			// Uses the platform default charset, matching the getBytes call in putPassword, so the
			// round trip returns the same text on the same platform.
			return new String(buf, 0, ret);
		} else
			return "";
	}

	public void putPassword(String val) {
		if (prefs != null) {

			// A password longer than 256 characters is stored as an empty string instead of being
			// encrypted.
			if (val.length() > 256) {
				val = "";
			} else {
				initCipher();

				byte[] input = val.getBytes();
				// Leaves 32 bytes beyond the input for padding. Only the first ret bytes are
				// Base64-encoded, and a negative ret stores an empty string.
				byte[] output = new byte[input.length + 32];

				int ret = cipher.padEncrypt(input, input.length, output);

				if (ret < 0)
					val = "";
				else
					val = new String(Base64Coder.encode(output, ret));

			}
			// Written to preferences immediately rather than waiting for saveOptions.
			prefs.put("Pass", val);
		}
	}

	public boolean getSavePassword() {
		if (prefs != null)
			return prefs.getBoolean("SavePass", true);
		else
			return true;
	}

	public void putSavePassword(boolean val) {
		if (prefs != null)
			prefs.putBoolean("SavePass", val);
	}

	public boolean getIconMode() {
		return m_bIconMode;
	}

	public void setIconMode(boolean v) {
		// Unlike most setters, this one writes through to preferences at once. saveOptions writes
		// the same key again.
		m_bIconMode = v;
		if (prefs != null) {
			prefs.putBoolean("IconMode", m_bIconMode);
		}
	}

	public byte[] getOsdPanelVisibles() {
		// Returns the live array, not a copy, so a caller's changes are saved by the next
		// saveOptions.
		return m_buttonVisibles;
	}

	public boolean getGrayMode() {
		return grayMode;
	}

	public void setGrayMode(boolean value) {
		this.grayMode = value;
	}

	public boolean getEnableRefresh() {
		return enableRefresh;
	}

	public void setEnableRefresh(boolean value) {
		this.enableRefresh = value;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int value) {
		this.timeInterval = value;
	}

	public int getKBDy() {
		return kbdY;
	}

	public void setKBDy(int kbdY) {
		this.kbdY = kbdY;
	}

	public boolean isShowKBD() {
		return showKBD;
	}

	public void setShowKBD(boolean showKeyboard) {
		this.showKBD = showKeyboard;
	}

	public int getKBDx() {
		return kbdX;
	}

	public void setKBDx(int kbdX) {
		this.kbdX = kbdX;
	}

	public int getVideoTolerance() {
		return videoTolerance;
	}

	public void setVideoTolerance(int videoTolerance) {
		this.videoTolerance = videoTolerance;
	}

	public int getBlueGain() {
		return blueGain;
	}

	public void setBlueGain(int blueGain) {
		this.blueGain = blueGain;
	}

	public int getGreenGain() {
		return greenGain;
	}

	public void setGreenGain(int greenGain) {
		this.greenGain = greenGain;
	}

	public int getRedGain() {
		return redGain;
	}

	public void setRedGain(int redGain) {
		this.redGain = redGain;
	}

	public boolean isStretch() {
		return m_bStretch;
	}

	public void setStretch(boolean Stretch) {
		this.m_bStretch = Stretch;
	}

	/**
	 * Deep-copies curve by curve, allocating fresh rows in dest. dest must have at least
	 * src.length top-level slots, and any slots beyond that keep their previous contents.
	 */
	private static void copyCurve(int[][][] src, int[][][] dest) {
		for (int i = 0; i < src.length; i++) {
			dest[i] = new int[src[i].length][];
			for (int j = 0; j < src[i].length; j++) {
				dest[i][j] = new int[src[i][j].length];
				System.arraycopy(src[i][j], 0, dest[i][j], 0, src[i][j].length);
			}
		}
	}

	public int[][][] getCurveData() {
		// Returns a full copy, so a caller editing the result cannot change this object's curves
		// until it calls setCurveData.
		int[][][] ret = new int[this.curveData.length][][];
		copyCurve(this.curveData, ret);
		return ret;
	}

	public void setCurveData(int[][][] value) {
		// value may hold at most 16 curves, or the copy goes out of bounds. Curves beyond value's
		// length keep their old data.
		copyCurve(value, this.curveData);
	}

	public void loadHotkey(int[] keys) {
		// Fills the first eight slots of keys in a fixed order that saveHotkey mirrors, so keys
		// must have at least eight entries. Unlike the other accessors, it uses prefs without a
		// null check, so loadOptions must have obtained a node.
		keys[0] = prefs.getInt("full", 0x04000046);
		keys[1] = prefs.getInt("video", 0x04000056);
		keys[2] = prefs.getInt("osd", 0x0400004f);
		keys[3] = prefs.getInt("cursor", 0x04000050);
		keys[4] = prefs.getInt("mouse", 0x0400004d);
		keys[5] = prefs.getInt("alt", 0x7B);
		keys[6] = prefs.getInt("exit", 0x04000045);
		keys[7] = prefs.getInt("scale", 0x04000053);

	}

	public void saveHotkey(int[] keys) {
		// Writes the same eight keys in the same order that loadHotkey reads them.
		prefs.putInt("full", keys[0]);
		prefs.putInt("video", keys[1]);
		prefs.putInt("osd", keys[2]);
		prefs.putInt("cursor", keys[3]);
		prefs.putInt("mouse", keys[4]);
		prefs.putInt("alt", keys[5]);
		prefs.putInt("exit", keys[6]);
		prefs.putInt("scale", keys[7]);
	}

	public int getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		this.videoQuality = videoQuality;
	}

	public int getCurveIndex() {
		return curveIndex;
	}

	public void setCurveIndex(int curveIndex) {
		this.curveIndex = curveIndex;
	}

	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public String getSnapPath() {
		return snapPath;
	}

	public void setSnapPath(String snapPath) {
		this.snapPath = snapPath;
	}

	public int getSnapFormat() {
		return snapFormat;
	}

	public String getSnapFormatString() {
		// Maps SNAP_PNG to "png" and SNAP_JPG to "jpg". Any other stored format gives an empty
		// string.
		if (getSnapFormat() == SNAP_PNG) {
			return "png";
		} else if (getSnapFormat() == SNAP_JPG) {
			return "jpg";
		} else {
			return "";
		}
	}

	public void setSnapFormat(int snapFormat) {
		this.snapFormat = snapFormat;
	}

	public int getSnapQuality() {
		return snapQuality;
	}

	public void setSnapQuality(int snapQuality) {
		this.snapQuality = snapQuality;
	}

	public boolean isShowUserInfo() {
		return showUserInfo;
	}

	public void setShowUserInfo(boolean value) {
		this.showUserInfo = value;
	}

	public int getCursorMode() {
		return m_CursorMode;
	}

	public void setCursorMode(int mode) {
		m_CursorMode = mode;
	}

	public int getScaleMode() {
		return m_ScaleMode;
	}

	public void setScaleMode(int mode) {
		m_ScaleMode = mode;
	}

	public int getSoftkeyIndex() {
		return m_SoftkeyIndex;
	}

	public void setSoftkeyIndex(int val) {
		m_SoftkeyIndex = val;
	}

	public boolean isColorDepthEnable() {
		return m_ColorDepthEnable;
	}

	public void setColorDepthEnable(boolean value) {
		m_ColorDepthEnable = value;
	}

	public int getColorDepthValue() {
		return m_ColorDepthValue;
	}

	public void setColorDepthValue(int value) {
		m_ColorDepthValue = value;
	}

	/**
	 * 载入配置
	 */
	public void loadOptions() {
		// defualt settings
		try {
			/* detail settings */
			m_SoftkeyIndex = 1;

			// Every field is reset to its default before preferences are read, so each value stays
			// at its default whenever its key is absent.
			m_ScaleMode = 0;

			m_CursorMode = 0;

			m_bIconMode = false;

			/* general */
			grayMode = false;
			enableRefresh = false;
			m_buttonVisibles = new byte[30];

			showKBD = false;
			kbdX = -12345;
			kbdY = -12347;

			/* Advanced Settings */
			videoQuality = 4;
			timeInterval = 0;
			videoTolerance = 3;
			blueGain = 0;
			greenGain = 0;
			redGain = 0;

			/* curve */
			curveIndex = 0;

			/* network */
			networkType = 3;

			/* snapshot */
			snapPath = "";
			snapFormat = SNAP_JPG;
			snapQuality = 75;

			showUserInfo = true;

			m_ColorDepthEnable = false;
			m_ColorDepthValue = 0;

			// All 30 buttons start visible. A stored "ButtonVisibles" array replaces this one
			// later.
			for (int i = 0; i < m_buttonVisibles.length; i++) {
				m_buttonVisibles[i] = 1;
			}

			// Default hotkeys are loaded before any stored data, so the macro list read from the
			// temp file and the later PS/2 conversion work on top of them.
			HotkeyManager.getInstance().loadDefaultHotkeys();

			try {
				// preference search path
				prefs = Preferences.userNodeForPackage(COption.class);

				String path = prefs.absolutePath();
				if (path != null) {
					System.out.println(path);

					/*
					 * Windows :\\HKEY_CURRENT_USER\Software\JavaSoft\Prefs\iclientj
					 * Linux :~/.java/.userPrefs/alvodor/prefs.xml
					 */

				}

			} catch (Exception ex) {
				// Any failure to obtain the node leaves prefs null, and that null is checked right
				// below.
				prefs = null;
			}

			// This return exits the whole method. It skips the temp-file read, the hotkey
			// conversion, ScaleConfig.loadConfig and initResources, leaving only the defaults set
			// above.
			if (prefs == null) {
				// defualt settings
				return;
			}

			m_bIconMode = prefs.getBoolean("IconMode", m_bIconMode);

			byte[] buttonVisibles = prefs.getByteArray("ButtonVisibles", null);
			if (buttonVisibles != null)
				m_buttonVisibles = buttonVisibles;

			/* curve */
			int curve = curve_userdefindex, point = 0, index = 0;

			// Reads the curve points saved by saveOptions as consecutive big-endian 16-bit values.
			byte buf[] = prefs.getByteArray("points", null);
			if (buf != null) {
				// The cursor advances through index 0 and 1 of a point, then to the next point,
				// and after 17 points to the next curve. A 340-byte buffer yields 170 values,
				// filling curves 11 through 15 exactly.
				for (int i = 0; i < buf.length; i += 2) {
					// Casting through short sign-extends the 16-bit value into the int slot.
					short val = (short) CTools.getShortBig(buf, i);
					curveData[curve][point][index++] = val;
					if (index >= curveData[curve][point].length) {
						index = 0;
						++point;
					}
					if (point >= curveData[curve].length) {
						point = 0;
						index = 0;
						++curve;
					}
				}
			}

			// ** load softkey value
			m_SoftkeyIndex = prefs.getInt("SoftKeyIndex", m_SoftkeyIndex);

			m_CursorMode = prefs.getInt("CursorMode", m_CursorMode);

			m_ScaleMode = prefs.getInt("ScaleMode", m_ScaleMode);

			/* general */
			grayMode = prefs.getBoolean("GrayScale", grayMode);
			enableRefresh = prefs.getBoolean("EnableRefresh", enableRefresh);
			timeInterval = prefs.getInt("RefreshTimeInterval", timeInterval);
			showKBD = prefs.getBoolean("ShowKeyboard", showKBD);
			kbdX = prefs.getInt("KeyboardX", kbdX);
			kbdY = prefs.getInt("KeyboardY", kbdY);

			/* Advanced Settings */
			videoQuality = prefs.getInt("VideoQuality", videoQuality);
			videoTolerance = prefs.getInt("VideoTolerance", videoTolerance);
			redGain = prefs.getInt("RedGain", redGain);
			greenGain = prefs.getInt("GreenGain", greenGain);
			blueGain = prefs.getInt("BlueGain", blueGain);

			/* curve */
			curveIndex = prefs.getInt("CurveIndex", curveIndex);

			/* network */
			networkType = prefs.getInt("NetworkType", networkType);

			/* snapshot */
			snapFormat = prefs.getInt("SnapFormat", snapFormat);
			snapQuality = prefs.getInt("SnapQuality", snapQuality);

			showUserInfo = prefs.getBoolean("ShowUserInfo", showUserInfo);
			m_bStretch = prefs.getBoolean("Stretch", m_bStretch);
			m_ColorDepthEnable = prefs.getBoolean("ColorDepthEnable", m_ColorDepthEnable);
			m_ColorDepthValue = prefs.getInt("ColorDepthValue", m_ColorDepthValue);

			// The stored language id is applied before the temp file's resources are read and
			// before initResources builds resources for it.
			int lang = prefs.getInt("LastLangId", 0);
			ResourceManager.getInstance().setCurrentLangId(lang);

			// The path is stored as UTF-16 bytes. The default passed in is the current path
			// encoded the same way, so an absent key leaves snapPath unchanged.
			byte[] sz = prefs.getByteArray("SnapshotPath", snapPath.getBytes("utf-16"));
			snapPath = new String(sz, "utf-16");

		} catch (UnsupportedEncodingException ex) {
			// An encoding failure abandons the remaining preference reads, but execution still
			// continues to the temp-file read below.
			Logger.getLogger(COption.class.getName()).log(Level.SEVERE, null, ex);
		}

		try {
			// The resource and macro stream lives in the JVM temp directory under configFileName.
			// A missing or unreadable file is ignored by the empty catch, leaving the defaults in
			// place.
			String tmp = System.getProperty("java.io.tmpdir");
			String dataFileName = new java.io.File(tmp, configFileName).getPath();

			ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFileName));

			// The leading int must equal the same constant that saveOptions writes, or the rest of
			// the file is skipped. Resources are read before macros, matching the write order.
			if (in.readInt() == 0x1234567B) {
				ResourceManager.getInstance().readResources(in);
				HotkeyManager.getInstance().loadMacroList(in);
			}
			in.close();
		} catch (Exception ex) {
		}

		// Runs after the macro list has been loaded, then lets ScaleConfig read its settings
		// through this object.
		HotkeyManager.getInstance().convertHotkey2Ps2();
		ScaleConfig.loadConfig(this);

		// 创建最后语言的资源
		ResourceManager.getInstance().initResources();
	}

	/**
	 * 保存配置
	 */
	public void saveOptions() {
		try {
			// Without a preferences node nothing is saved, including the scale config and the temp
			// file.
			if (prefs == null)
				return;

			// save scale config
			ScaleConfig.saveConfig(this);

			/* save curve */
			int curve = curve_userdefindex, point = 0, index = 0;

			// Sized as 17 points times 2 ints times 5 curves, which is 170 values, doubled to 340
			// bytes. This covers exactly curves 11 through 15, the same span loadOptions expects.
			byte[] objBuf = new byte[(curveData[0].length * curveData[0][0].length * 5) << 1];
			for (int i = 0; i < objBuf.length; i += 2) {
				// Each int is written as a big-endian 16-bit value, so only values that fit in a
				// short survive the round trip through loadOptions.
				CTools.putShortBig(objBuf, i, curveData[curve][point][index++]);

				if (index >= curveData[curve][point].length) {
					index = 0;
					++point;
				}
				if (point >= curveData[curve].length) {
					point = 0;
					index = 0;
					++curve;
				}
			}

			prefs.putByteArray("points", objBuf);

			prefs.putInt("SoftKeyIndex", m_SoftkeyIndex);

			prefs.putInt("CursorMode", m_CursorMode);

			prefs.putInt("ScaleMode", m_ScaleMode);

			prefs.putBoolean("IconMode", m_bIconMode);
			// Stores the array as it is, including any length change made by a caller through
			// getOsdPanelVisibles.
			prefs.putByteArray("ButtonVisibles", m_buttonVisibles);

			/* save general */
			prefs.putBoolean("GrayScale", grayMode);
			prefs.putBoolean("EnableRefresh", enableRefresh);
			prefs.putInt("RefreshTimeInterval", timeInterval);
			prefs.putBoolean("ShowKeyboard", showKBD);
			prefs.putInt("KeyboardX", kbdX);
			prefs.putInt("KeyboardY", kbdY);

			/* save Advanced Settings */
			prefs.putInt("VideoQuality", videoQuality);
			prefs.putInt("VideoTolerance", videoTolerance);
			prefs.putInt("RedGain", redGain);
			prefs.putInt("GreenGain", greenGain);
			prefs.putInt("BlueGain", blueGain);

			/* save curve */
			prefs.putInt("CurveIndex", curveIndex);

			/* save network */
			prefs.putInt("NetworkType", networkType);

			/* save snapshot */
			prefs.putInt("SnapFormat", snapFormat);
			prefs.putInt("SnapQuality", snapQuality);

			prefs.putBoolean("ShowUserInfo", showUserInfo);
			prefs.putBoolean("Stretch", m_bStretch);
			prefs.putBoolean("ColorDepthEnable", m_ColorDepthEnable);
			prefs.putInt("ColorDepthValue", m_ColorDepthValue);

			// Saves the language currently selected in ResourceManager so that the next
			// loadOptions restores it.
			prefs.putInt("LastLangId", ResourceManager.getInstance().getCurrentLangId());

			// UTF-16 bytes here must match the decoding in loadOptions.
			prefs.putByteArray("SnapshotPath", snapPath.getBytes("utf-16"));

			// The temp file is rewritten only when either manager reports changes. It is written
			// as the header int, then resources, then macros, the order loadOptions reads.
			// try-with-resources closes the stream even if a write fails.
			if (ResourceManager.getInstance().isChanged() || HotkeyManager.getInstance().isChanged()) {
				try {
					String tmp = System.getProperty("java.io.tmpdir");
					String dataFileName = new java.io.File(tmp, configFileName).getPath();

					try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFileName))) {
						out.writeInt(0x1234567B);

						ResourceManager.getInstance().writeResources(out);
						HotkeyManager.getInstance().saveMacroList(out);
					}
				} catch (IOException ex) {
					// A write failure is logged only. The preference values above have already
					// been stored by then.
					Logger.getLogger(COption.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

		} catch (UnsupportedEncodingException ex) {
			// An encoding failure here stops the remaining writes, so the snapshot path and the
			// temp file are not saved.
			Logger.getLogger(COption.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
