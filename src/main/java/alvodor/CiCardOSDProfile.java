package alvodor;

import java.util.BitSet;

/** OSD, port and access state of the connected device (CRfbClient.m_iCard). */
public class CiCardOSDProfile {
	// indexed by DONGLE_INFO.typeIndex
	public static String[] dongleTypeNames = { "USB", "PS/2", "Sun", "Serial" };

	public byte ISAutoScan = 0;
	public byte ISUpgrading = 0;
	public byte ISOSDEnable;
	public byte ISUserListRestting;
	public int ISSkipMode = 0;
	public byte KbLangID;
	public byte beepEnb;
	public byte OccupyTimeout;
	public byte Grayscale;
	public byte AdapterId;
	public byte userID;
	public byte m_resolution;
	// -1 until a port is selected: findPanelIndex returns -1 while no panel exists
	public int m_nCurrentStation = -1;
	public int m_nCurrentPort = -1;
	public int m_nOldScanMode;
	public int NumArrayPanel = 4;
	public int RatioArrayPanel = 1;

	public boolean m_bMsg3AOk;
	public boolean m_bMsg3DOk;
	public boolean m_bMsg41Ok;
	public boolean m_bMsg44Ok;
	public boolean m_bMsg47Ok;
	public boolean m_bMsg49Ok;
	public boolean m_bMsg4AOk;
	public boolean m_bMsg80Ok;
	public boolean m_bMsg84Ok;

	public byte[] portNo = new byte[16];
	public byte[] ModelString = new byte[16];
	public String[] strVersion = new String[16];
	// per user: 16 stations x 4-byte LE word, 2 bits per port (0 full, 1 view only, 2/3 none)
	public byte[][] Access = new byte[64][64];
	public byte[][] Access2 = new byte[64][64];
	public byte[] currentUserAccess = new byte[64];
	public byte[] QuickView = new byte[32];
	public byte[] QuickView2 = new byte[32];
	public byte[] Power = new byte[32];
	public byte[] PortSetCfg = new byte[64];
	public byte[] PortSetCfg2 = new byte[64];
	public String[][] PortName = new String[16][16];
	public DONGLE_INFO[][] DongInfo = new DONGLE_INFO[16][16];	// entries stay null until message 0x80
	public byte[][][] MacroNameList = new byte[16][16][64];

	public OSDProfCfg OSDProfCfg = new OSDProfCfg();	// current profile
	public OSDProfCfg OSDProfCfg2 = new OSDProfCfg();	// last accepted copy

	public BitSet userConfig = new BitSet(64);
	public BitSet userViewlog = new BitSet(64);

	/**
	 * Writes OccupyTimeout, KbLangID, beepEnb, Grayscale, AdapterId, then the 32 QuickView bytes;
	 * returns the number of bytes written.
	 */
	public int saveOSDProfile(byte[] buf, int off) {
		int start = off;
		buf[off++] = OccupyTimeout;
		buf[off++] = KbLangID;
		buf[off++] = beepEnb;
		buf[off++] = Grayscale;
		buf[off++] = AdapterId;
		System.arraycopy(QuickView, 0, buf, off, QuickView.length);
		off += QuickView.length;
		return off - start;
	}
}
