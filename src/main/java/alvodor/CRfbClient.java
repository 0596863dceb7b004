/*
 * Implements the client side of an RFB-style remote console session over one TCP socket. connect
 * opens the socket; login checks the version, exchanges an RSA-wrapped RC4 session key and runs
 * challenge authentication; startRfb then starts run on its own thread, which reads the server
 * init and loops over incoming messages. Video rectangles are decrypted and decoded into the image
 * center, while OSD and extended messages update the shared m_iCard profile and refresh
 * ClientFrame's windows. Outgoing pointer, key and OSD frames pass through one continuous RC4
 * stream, so each message must be encrypted and written as a unit and in order; the synchronized
 * senders keep those two steps together. Swing timers created in run drive keepalive retries,
 * port-switch debounce, scan settling and array-view thumbnail capture.
 */
package alvodor;

import alvodor.security.CryptCenter;
import alvodor.security.CryptData;
import alvodor.security.MySecretKey;
import alvodor.security.RsaCipher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lombok.SneakyThrows;

/**
 * One instance serves one session. The static helpers sendSwitchCommand and sendMiscCommand, and
 * setAllPortAccess, act on ClientFrame.m_rfb rather than on this.
 */
public class CRfbClient implements Runnable
{
    /**
     * Extended message IDs. They travel in the 0xD6 frames built by sendExtendProtocol and in the
     * type field of incoming message 214. handleExtendProtocol switches on them after stripping
     * the high bit that marks an RC4-encrypted payload.
     */
    public static final int Extend_SetKey = 1;
    public static final int Extend_EncyrptData = 2;
    public static final int Extend_StartVM = 3;
    public static final int Extend_MouseSynMode = 4;
    public static final int Extend_SystemMacro_Request = 5;
    public static final int Extend_SystemMacro = 6;
    public static final int Extend_UserConfig = 7;
    public static final int Extend_Certificate = 8;
    public static final int Extend_NtpService = 9;
    public static final int Extend_UploadFirmware = 10;
    public static final int Extend_RegisterResource = 11;
    public static final int Extend_ResourceData = 12;
    public static final int Extend_VMMode = 13;
    public static final int Extend_SystemMacro_NameListRequest = 14;
    public static final int Extend_SystemMacro_NameList = 15;
    public static final int Extend_SystemMacro_CurrentName = 16;

    /**
     * IDs from 30 upward deal with file transfer. Each download reply hands its payload to
     * ClientFrame.DownloadAppFile with slot 0 to 3 and re-enables the matching download button;
     * backup and restore have their own handlers.
     */
    public static final int Extend_UpgradeDongleFirmware = 30;
    public static final int Extend_Download_WinClient = 31;
    public static final int Extend_Download_JavaClient = 32;
    public static final int Extend_Download_LogServer = 33;
    public static final int Extend_Download_PONServer = 34;
    public static final int Extend_Config_Backup = 35;
    public static final int Extend_Config_Restore = 36;

    /**
     * Sub-types of OSD message 201 that lie below 0x30. handleOsdMessage reads a sender byte and a
     * spare byte before their data, unlike types 0x30 and up, which arrive as one encrypted block.
     * rfbMsgUSBStart and rfbMsgUSBStop are sent by sendControlMsg instead.
     */
    public static final int rfbMsgText = 0;
    public static final int rfbMsgChatEnable = 1;
    public static final int rfbMsgChatDisable = 2;
    public static final int rfbMsgKVMLock = 3;
    public static final int rfbMsgKVMUnlock = 4;
    public static final int rfbMsgKMLock = 5;
    public static final int rfbMsgKMUnlock = 6;
    public static final int rfbMsgUSBStop = 7;
    public static final int rfbMsgUSBStart = 8;
    public static final int rfbApplyOK = 9;
    public static final int rfbApplyFail = 10;
    public static final int rfbChangeColor = 12;
    public static final int rfbMsgConfData = 13;
    public static final int rfbMsgPing = 14;
    public static final int rfbShareModeLockKVM = 15;
    public static final int rfbShareModeLockKM = 16;
    public static final int rfbShareModeUnlock = 17;
    /**
     * GetDongleInfoMsgId is 0x80 and SetDongleInfoMsgId is 0x70; replies of both types go to
     * handleDongleInfo. 0x80 is also requested at start-up and retried until m_bMsg80Ok is set.
     */
    public static final int GetDongleInfoMsgId = 128;
    public static final int SetDongleInfoMsgId = 112;
    /**
     * Permission bits of m_dwFlag, which AuthVNC reads right after a successful login; that method
     * refuses the session when SYS_USER_FLAG_JAVA is missing. rfbApplyOK can later add 0x100, the
     * value of SYS_USER_FLAG_RESET.
     */
    public static final int SYS_USER_FLAG_VIDEO = 1;
    public static final int SYS_USER_FLAG_KM = 2;
    public static final int SYS_USER_FLAG_CONFIG = 4;
    public static final int SYS_USER_FLAG_POWER = 8;
    public static final int SYS_USER_FLAG_LOG = 16;
    public static final int SYS_USER_FLAG_VD = 32;
    public static final int SYS_USER_FLAG_WIN = 64;
    public static final int SYS_USER_FLAG_JAVA = 128;
    public static final int SYS_USER_FLAG_RESET = 256;
    public static final int SYS_USER_FLAG_CHPW = 512;
    public static final int SYS_USER_FLAG_VD_WRITE = 2048;
    public static final int SYS_USER_FLAG_VIEWER_JAVA = 4096;
    public static final int SYS_USER_FLAG_VIEWER_USERSELECT = 8192;
    public static final int SYS_USER_FLAG_DISABLED = 32768;
    public static final int SYS_USER_FLAG_TELNET = 262144;
    public static final int SYS_USER_FLAG_SSH = 524288;
    /**
     * 788735 is 0xC08FF: the eight bits from VIDEO to JAVA (255), plus VD_WRITE (2048), TELNET
     * (262144) and SSH (524288). None of the management, maintenance or admin bits declared after
     * it are included.
     */
    public static final int SYS_USER_ALLACCESS = 788735;
    public static final int SYS_USER_FLAG_DEVICE_MGT = 4194304;
    public static final int SYS_USER_FLAG_USER_MGT = 8388608;
    public static final int SYS_USER_FLAG_MAINTENANCE = 16777216;
    public static final int SYS_USER_FLAG_ADMIN = 33554432;
    /**
     * Certificate_Upload and Certificate_Reset are the kind byte that sendCertAndKey puts first.
     * The Extend_Certificate reply is compared only with Certificate_Result_OK, so any other first
     * byte, Certificate_Result_Fail included, shows the failure text.
     */
    public static final int Certificate_Upload = 1;
    public static final int Certificate_Reset = 2;
    public static final int Certificate_Result_OK = 16;
    public static final int Certificate_Result_Fail = 32;
    public static boolean newRfbComing = false;
    
    public String m_sHost;
    private int port;
    public int m_nVSPort; // video stream port
    /**
     * Created in connect. Every reader and writer below assumes connect has succeeded first.
     */
    private Socket socket;
    /**
     * This buffered stream also accepts injected bytes. handleExtendProtocol inserts decrypted
     * Extend_EncyrptData payloads with insertBuffer, and the run loop then reads them as if they
     * had come off the socket.
     */
    private BufferedDataInputStream in;
    private DataOutputStream out;
    COsdPanel osdPanel;
    CVideoPane videoPane;
    DefaultListModel userListModel;
    private Document document;
    String statusText;
    String videoStatusText;
    /**
     * Scratch buffer shared by decodeRect, readUserList, rfbMsgConfData and message 214, all
     * reached from the run loop. Each grows it when an incoming size exceeds frameBufferSize, and
     * none shrinks it.
     */
    private byte[] frameBuffer;
    private int frameBufferSize;
    /**
     * Session user number, -1 until AuthVNC takes it from bits 8 to 15 of the login result.
     * sendMessage stamps it into byte 4 of every OSD frame, and lock messages compare their sender
     * byte with it.
     */
    int localUserId;
    public int framebufferWidth, framebufferHeight;
    /**
     * Width and height in pixels at which drawImageScreen last drew the picture; they are not
     * ratios. writePointerEvent divides by them in stretch mode to map pane coordinates back to
     * framebuffer pixels.
     */
    private double scaleX, scaleY;
    /**
     * Read from the server init, then replaced in run by the x field of any rectangle that has
     * zero width or height or a non-zero x. It is shown after the size, as in 1024x768@16.
     */
    private int colorDepth;
    /**
     * Refresh period in seconds. The Swing timer is given 1000 times this value.
     */
    private int timeInterval = 2;

    /**
     * m_Timer repeats a full, non-incremental framebuffer request while refresh is enabled.
     * m_PingTimer sends a ping every 20 seconds between a USB start and a USB stop control
     * message.
     */
    public boolean m_bEnableRefresh = false;
    public AbstractAction timerAction;
    public Timer m_Timer = null;
    public Timer m_PingTimer = null;
    
    /**
     * Set at the end of run's start-up sequence. Pointer, key and video-state methods return early
     * until then, so no input is encrypted before the start-up requests have gone out.
     */
    public boolean inNormalProtocol = false;
    /**
     * Taken from bits 3 to 7 of byte 6 of each JPEG rectangle in decodeRect, and kept at least 1.
     */
    private int bitsPerPixel;
    public JpegDecoder m_jpeg;
    /**
     * Set only when a lock message names the local user. Unlock messages clear them whoever sent
     * them.
     */
    boolean kvmLocked, kmLocked;
    boolean ready;
    /**
     * Filled by readUserList. Entry 0 is the "All Users" placeholder with id 255, so
     * getUsername(255) also finds a name.
     */
    List userList;
    /**
     * Incremented for every user list received, so a reader can spot a new list without comparing
     * contents.
     */
    int userListVersion;
    boolean pending = false;
    private JFrame parentFrame = null;
    CImageCenter imageCenter;
    private COption option;
    
    // HID
    byte spareByte;
    /**
     * Result of the minor-version comparison in InitVersion. When true, run also registers the
     * current resource version with the server.
     */
    private boolean kh1516Server = true;
    public final int KEY_ARRAY_LENGTH = 8;
    /**
     * Eight slots that hold key events so that a press and its release can be sent together. See
     * saveKeyToArray, findAndPostKey and releasePendingKeys.
     */
    KeyStruct[] keySlots;
    
    // ImageDecode
    private int rectCount;
    private int rectX, rectY, rectW, rectH;
    private int rectEncoding;
    /**
     * Passed unchanged to the JPEG decoder for every rectangle.
     */
    private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
    
    // Mouse
    private byte[] mouseBuffer = new byte[72];
    private int mouseLength;
    private int buttonMask = 0;
    /**
     * Static, so every instance shares it. It keeps the mask of the previous pointer event, so
     * pressing left or right while the other is already down reports mask 5.
     */
    private static int lastButtonMask = 0;

    public String m_sUser;
    public String m_sPass;
    /**
     * RC4 ciphers built in exchangeSessionKey from one session key. Each stream runs on across
     * messages, so every byte must be encrypted or decrypted exactly once and in wire order;
     * otherwise every later byte decodes wrongly.
     */
    private Cipher sendCipher;
    private Cipher recvCipher;
    /**
     * A separate RC4 cipher for video, keyed in AuthVNC from 16 bytes the server sends. decodeRect
     * calls doFinal, which returns the cipher to its initial state after each rectangle.
     */
    public Cipher m_vidcipher;
    public int m_nStateKey;
    public int m_nLed;
    public String m_sLanguage;
    /**
     * Top-left corner, in pane pixels, of the drawn picture or of the last drawn thumbnail. The
     * pointer handlers subtract it from event coordinates.
     */
    public int m_nXPos = 0;
    public int m_nYPos = 0;
    /**
     * Permission bits read in AuthVNC; rfbApplyOK may add 0x100 later.
     */
    public int m_dwFlag = 0;
    public boolean m_bUserExit;
    public boolean m_bStretch;
    /**
     * Created in run. sendData asks it whether outgoing input needs the extra Extend_EncyrptData
     * wrapping, and an incoming Extend_SetKey message sets its key.
     */
    public CryptCenter m_crypt = null;
    public CiCardOSDProfile m_iCard = new CiCardOSDProfile();
    /**
     * m_ports and m_panels hold one entry per port of every station, ordered by station and then
     * by port. m_ValidPanel holds only the panels that isAccessItemWanted accepts, in the same
     * order, and the next and previous switches walk that list.
     */
    public Vector m_ports = new Vector();         // type - CPortDef
    public Vector m_ValidPanel = new Vector();    // type - CPanelDef
    public Vector m_panels = new Vector();        // type - CPanelDef
    public CSysConfig config;
    /**
     * Written into bytes 4 and 5 of the sendUserConfig message, then set back to -1 once it has
     * been sent.
     */
    public int m_nUserOperator;
    public int m_nUserSelectIndex;
    /**
     * True while this client started the running broadcast. toggleBroadcast and exitBroadcast stop
     * a broadcast only when this is set.
     */
    public boolean m_bBroadCastHost = false;
    /**
     * Follows openOSD (true) and closeOSD (false).
     */
    public boolean m_bHoldOSD = false;
    public boolean m_bHostSwUpgrading = false;
    public boolean m_bISQueryHoldOSd = false;
    /**
     * The first 0x35 and the first 0x3F message after connecting do not pop up the port banner.
     * The first 0x3F also resends the card settings when logging in automatically.
     */
    public boolean m_bFirst35 = true;
    public boolean m_bFirst3F = true;
    /**
     * Body of OSD messages of type 0x30 and up, decrypted in place. It grows like frameBuffer, and
     * the handle methods read it at fixed offsets; most types keep their data from index 3 on.
     */
    private byte[] recvBuffer;
    private int recvBufferSize;
    /**
     * Gate for thumbnail capture in array view. decodeRect stores a resized copy of each decoded
     * frame in the current panel only while this is true, and the ack and retry timers switch it
     * on and off.
     */
    public boolean m_bRefreshArray = false;
    /**
     * ackTimer (2.5 s) opens the capture window. retryTimer (4.8 s) closes it and restarts
     * ackTimer. Neither repeats on its own, and a 0x35 message in array view restarts both.
     */
    Timer ackTimer = null;
    Timer retryTimer = null;
    /**
     * Port-switch debounce. tryToSwitchPort clears portSwitchAllowed, and switchTimer sets it
     * again 500 ms later, so at most one switch request goes out per 500 ms.
     */
    Timer switchTimer = null;
    boolean portSwitchAllowed = true;
    Timer settleTimer = null;
    /**
     * While scanPending is set and scanActive is not, writeFramebufferUpdateRequest sends nothing.
     * settleTimer clears both after 2 s, and so do the keepalive exit path and run's exit path.
     */
    boolean scanPending = false;
    boolean scanActive = false;
    private AbstractAction ackAction;
    private AbstractAction retryAction;
    private AbstractAction switchAction;
    private AbstractAction settleAction;

    /**
     * Ticks every 3 s and resends each start-up request whose reply flag in m_iCard is still
     * false. Once m_bUserExit is set, it performs the disconnect instead.
     */
    Timer keepaliveTimer = null;
    private AbstractAction keepaliveAction;
    /**
     * Time of the last batch of retry requests from either the timer or the loop. The run loop
     * skips its own batch until 3000 ms have passed since this time.
     */
    private long lastKeepaliveTime = 0;
    /**
     * Copy of the check, made after every message in run, that all the required start-up replies
     * have arrived.
     */
    boolean allMessagesOk = false;
    public boolean isRemoteUser = false;

    // Mouse sync mode (extended message 4): set by COsdPanel; busy until the reply or the timer.
    byte mouseMode;
    /**
     * mouseSyncBusy is cleared by the Extend_MouseSynMode reply or by mouseSyncTimer after 3 s,
     * whichever comes first. mouseSyncReplied records that a reply arrived.
     */
    boolean mouseSyncBusy = false;
    boolean mouseSyncReplied = false;
    Timer mouseSyncTimer = null;

    /**
     * Sends the mode as one unencrypted byte, so only the low eight bits of nValue reach the
     * server. Failures are logged, not passed to the caller.
     */
    public void sendMouseSyncMode(int nValue) {
        try {
            byte[] byBuf = new byte[1];
            byBuf[0] = (byte) nValue;

            sendExtendProtocol(Extend_MouseSynMode, byBuf, 0, byBuf.length, false);
        } catch (Exception ex) {
            Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Owner window for the login dialog and for the connection error messages.
     */
    public void setParentFrame(JFrame frame) {
        this.parentFrame = frame;
    }

    /**
     * Sets session defaults only; the socket, ciphers and timers are created later by connect,
     * login and run.
     */
    public CRfbClient(COption opt) {
        this.option = opt;
        this.userList = new ArrayList();
        this.userListVersion = 0;
        this.bitsPerPixel = 3;
        this.kvmLocked = false;
        this.kmLocked = false;
        this.ready = true;
        this.framebufferWidth = 0;
        this.framebufferHeight = 0;
        this.frameBuffer = null;
        this.frameBufferSize = 0;
        this.localUserId = -1;
        this.m_jpeg = new JpegDecoder();
        this.statusText = "";
        this.videoStatusText = "";
        this.m_sUser = "";
        this.m_sPass = "";
        this.m_bStretch = false;
        this.imageCenter = new CImageCenter();
        this.portSwitchAllowed = true;
        // The slots are allocated before the resetKey loop because resetKey writes into existing
        // KeyStruct objects and does not create them.
        keySlots = new KeyStruct[KEY_ARRAY_LENGTH];
        for(int i = 0; i < KEY_ARRAY_LENGTH; ++i ){
            keySlots[i] = new KeyStruct();
        }
        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            this.resetKey(i);
        }
    }

    /**
     * Puts session flags and sizes back to their connect-time values and reinitialises the image
     * center from ClientFrame.m_opt. It then applies the options so the refresh timer matches the
     * current settings.
     */
    final void resetState() {
        this.m_bUserExit = false;
        this.kvmLocked = false;
        this.kmLocked = false;
        this.ready = true;
        this.framebufferWidth = 0;
        this.framebufferHeight = 0;
        this.statusText = "";
        this.videoStatusText = "";
        this.m_bStretch = false;
        this.portSwitchAllowed = true;
        imageCenter.init(ClientFrame.m_opt);
        applyOptions();
    }

    /**
     * Copies grey mode, the refresh flag and the interval from the options. An existing timer only
     * gets a new delay. A missing timer is created only once initTimer has made timerAction, so
     * nothing is created here before run starts.
     */
    final void applyOptions() {
        this.m_jpeg.m_bGrayScale = option.getGrayMode();
        this.m_bEnableRefresh = option.getEnableRefresh();
        this.timeInterval = option.getTimeInterval();
        if (m_bEnableRefresh) {
            if (m_Timer != null) {
                m_Timer.setDelay(1000 * timeInterval);
            } else {
                if(timerAction != null)
                    m_Timer = new Timer(1000 * timeInterval, timerAction);
            }
        } else if (m_Timer != null) {
            // refresh switched off: stopped, and dropped so that input (startTimer) cannot restart it
            m_Timer.stop();
            m_Timer = null;
        }
    }

    /**
     * Creates both timers but starts neither. m_Timer starts on the first startTimer call made by
     * input; m_PingTimer starts when a USB start control message is sent.
     */
    public void initTimer() {
        timerAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, false);
            }
        };
        if (m_bEnableRefresh) {
            m_Timer = new Timer(1000 * timeInterval, timerAction);
        } else {
            m_Timer = null;
        }

        m_PingTimer = new Timer(20 * 1000, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                sendPing();
            }
        });
    }

    /**
     * restart cancels any pending tick. The periodic full refresh therefore comes only after
     * timeInterval seconds without input, and then repeats; while input arrives more often than
     * that, it never fires.
     */
    public void startTimer() {
        if (m_Timer != null) {
            m_Timer.restart();
        }
    }

    public CRfbClient(String  tmpstr){
        new ImageIcon(tmpstr);
    }
    
    /**
     * Keeps the UI targets that run and the message handlers draw into, then starts run on a new
     * thread. connect and login must already have succeeded, because run uses the streams and
     * ciphers at once.
     */
    public void startRfb(CVideoPane videoPane, COsdPanel overlayPanel, DefaultListModel userListModel, Document document) {
        this.videoPane = videoPane;
        this.osdPanel = overlayPanel;
        this.userListModel = userListModel;
        this.document = document;
        new Thread(this).start();
    }

    /**
     * The server sends 12 version bytes, and the client's own string is "RFB 009.811\n". The first
     * seven bytes, "RFB 009", must match or the session fails. Bytes 8 to 10 decide kh1516Server,
     * so "RFB 009.810\n" is accepted with kh1516Server false. The client's string is then written
     * back unencrypted. SneakyThrows lets the checked exception reach login, which reports it.
     */
    @SneakyThrows
    public void InitVersion() {
        byte version[] = new byte[12];
        this.in.readFully(version);
        StringBuffer stbVersion = new StringBuffer();
        Formatter format = new Formatter(stbVersion);
        format.format("RFB %03d.%03d\n", 9, 811);

        if (!(CTools.memcmp(version, 0, stbVersion.toString().getBytes(), 0, 7))) {
            throw new Exception("");
        }

        if (CTools.memcmp(version, 8, stbVersion.toString().getBytes(), 8, 3)) {
            this.kh1516Server = true;
        } else {
            this.kh1516Server = false;
        }
        this.out.write(stbVersion.toString().getBytes());
    }

    /**
     * Frame layout: 0xCC, 0, a big-endian two-byte length, then the password. Bytes 1 to len+3 are
     * encrypted, so for "abc" bytes 1 to 6 go through the cipher and seven bytes are written. The
     * 64-byte buffer holds passwords of up to 60 bytes.
     */
    final void sendPassword(String pPass) throws IOException, ShortBufferException {
        byte[] msg = new byte[8 * 8];
        byte[] passBytes = pPass.getBytes();
        int len = passBytes.length;
        System.arraycopy(passBytes, 0, msg, 4, len);
        msg[0] = -52;
        msg[1] = 0;
        CTools.putShortBig(msg, 2, len);
        this.sendCipher.update(msg, 1, len + 3, msg, 1);
        m_sPass = pPass;
        this.out.write(msg, 0, len + 4);
    }

    /**
     * A single unencrypted byte of value 16. run sends it first and then reads the server init.
     */
    private synchronized void sendClientInit() throws IOException {
        this.out.write(16);
    }

    /**
     * XORs each of the first len bytes in place with an eight-byte key that repeats; the key index
     * wraps to 0 after 8.
     */
    public void EncryptPassword(byte[] indata, int len) {
        byte key[] = {0, 1, 2, 3, 4, 5, 6, 7};
        int keypos = 0, i = 0;
        while (i < len) {
            indata[i++] ^= key[keypos++];
            if (keypos == 8) {
                keypos = 0;
            }
        }
    }

    /**
     * Computes MD5 over the challenge id byte, the password and chap, and writes the 16-byte
     * result into digest. AuthVNC passes the same array as chap and as digest, which works because
     * update has consumed chap before digest overwrites it. If an exception occurs, digest is left
     * untouched.
     */
    public void GetChap(byte[] digest, byte ChallengeId, byte[] password, byte[] chap) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(ChallengeId);
            md5.update(password);
            md5.update(chap);
            md5.digest(digest, 0, 16);
        } catch (Exception e) {
        }
    }
    
    /**
     * Reads a 16-byte challenge and asks for credentials unless logging in automatically. It then
     * sends the user name length and name, the password length and the RC4-encrypted password, and
     * finally the MD5 digest of the challenge. Every branch of the result switch returns, so the
     * loop reads a new challenge only after the cipher throws ShortBufferException.
     */
    public boolean AuthVNC() throws IOException, InvalidKeyException {
        byte[] challenge = new byte[16];
        while (true) {
            this.in.readFully(challenge);
            
            if( ClientFrame.m_bAutoLogin == false)
            {
                CLoginDlg ldlg = new CLoginDlg(this.parentFrame);
                ldlg.setVisible(true);
                if (ldlg.m_bCancel) {
                    return false;
                }
                m_sUser = ldlg.m_sUser;
                m_sPass = ldlg.m_sPass;
            }
              // The credentials come from the dialog above, or, for automatic login, from the
              // values login stored before calling this method.
              byte[] user_pw = m_sUser.getBytes();
              byte[]   pw = m_sPass.getBytes();
              
              // challenge is overwritten with its own digest, and that digest is what gets sent
              // below.
              GetChap(challenge,(byte) 0, pw, challenge);
              out.writeShort(user_pw.length);
              this.out.write(user_pw);
              out.writeShort(pw.length);
              try {
                  // The password is encrypted in place, so pw no longer holds plain text
                  // afterwards. Its length was written before encryption, and RC4 does not change
                  // it.
                  this.sendCipher.update(pw, 0, pw.length, pw, 0);
                  this.out.write(pw);
                  this.out.write(challenge);
                  
		// The low byte is the result code. On success, bits 8 to 15 carry the user number, so
		// 0x00000500 means success as user 5.
		int challengeError = this.in.readInt();
                switch (challengeError & 0xff) {
                    case 0:
                        localUserId = challengeError >>> 8 & 0xff;
                        ClientFrame.m_opt.m_sPass = m_sPass;
                        // The permission flags follow the result only on success.
                        m_dwFlag = this.in.readInt();
                        if((m_dwFlag & SYS_USER_FLAG_JAVA) == 0)
                        {
                            System.out.println("No Java client permission");
                            sendClientInit();
                            disconnect();
                            CTools.showMessageDialog(null,"Access is denied. You might not have permission to use this system.","Message",JOptionPane.INFORMATION_MESSAGE);
                            return false;
                        }
                        // Send session id + seed (cipher random) to video port
                        m_nVSPort = this.in.readInt();
                        m_nVSPort = CTools.swapInt(m_nVSPort);
                        
                        // The 16-byte video key arrives encrypted with the control stream.
                        // Decrypting it here also keeps recvCipher in step for the messages that
                        // follow.
                        byte[] vcipher = new byte[16];
                        this.in.readFully(vcipher);
                        recvCipher.update(vcipher, 0, 16, vcipher, 0);
						
                        // m_vidcipher was created in exchangeSessionKey but gets its key only
                        // here, so video can be decoded only after a successful login.
                        MySecretKey vkey = new MySecretKey("RC4", vcipher);
                        m_vidcipher.init(Cipher.DECRYPT_MODE, vkey);
                        return true;
                    // Codes 1 to 4 each show their reason and close the connection; any other code
                    // closes it without a message.
                    case 1:
                        CTools.showMessageDialog(null,"Login Fail. Please try again.","Message",JOptionPane.INFORMATION_MESSAGE);
                        disconnect();
                        return false;

                    case 2:
                        CTools.showMessageDialog(null,"Out of login retry.","Message",JOptionPane.INFORMATION_MESSAGE);
                        System.out.println("Out of login retry");
                        disconnect();
                        return false;

                    case 3:
                        CTools.showMessageDialog(null,"Multiuser operation is disabled.","Message",JOptionPane.INFORMATION_MESSAGE);
                disconnect();
                return false;
                    case 4:
                        CTools.showMessageDialog(null,ResourceManager.getInstance().getString("Authentication is being controlled by the CC2000 server.")+" "+ResourceManager.getInstance().getString("You must log in through the CC2000."),"Message",JOptionPane.INFORMATION_MESSAGE);
                disconnect();
                return false;
                    default:
                        disconnect();
                        break;
                }
                return false;
             } catch (ShortBufferException ex) {
             }
        }
    }

    /**
     * Sends video quality and tolerance, then the colour options, then one full non-incremental
     * request. After that, the incremental requests that run sends after each update keep the
     * picture coming.
     */
    public synchronized void startVideo() {
        sendSwitchCommand(option.getVideoQuality(), option.getVideoTolerance());
        sendMiscCommand(option.isColorDepthEnable(), option.getColorDepthValue());
        writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, false);
    }

    /**
     * Message type 3, ten bytes: the incremental flag, then x, y, width and height as big-endian
     * 16-bit values, so 1024x768 gives bytes 6 to 9 as 4, 0, 3, 0. It is written unencrypted
     * straight to the stream rather than through sendData. Nothing is sent while a scan is pending
     * or during a firmware upgrade, and write errors are ignored.
     */
    public synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) {
        if(this.scanPending && !this.scanActive)
            return;
        if( m_iCard.ISUpgrading == 1)
            return;

        byte b[] = new byte[1 * 10];
        b[0] = 3;
        b[1] = (byte) (incremental ? 1 : 0);
        b[2] = (byte) (x >> 8);
        b[3] = (byte) (x);
        b[4] = (byte) (y >> 8);
        b[5] = (byte) (y);
        b[6] = (byte) (w >> 8);
        b[7] = (byte) (w);
        b[8] = (byte) (h >> 8);
        b[9] = (byte) (h);
        try {
            this.out.write(b);
        } catch (Exception ex) {
        }
    }

    /**
     * Connects with a 20-second timeout and wraps the socket streams. An unknown host shows its
     * own message; every other failure ends at the shared message below and returns false.
     */
    public boolean connect(String server, int port) {
        try {
            this.m_sHost = server;
            this.port = port;
            InetSocketAddress serverAddr = new InetSocketAddress(m_sHost, port);
            socket = new Socket();
            socket.connect(serverAddr, 1000 * 20);
            System.out.println(" client create socket: sock port:" + socket.getLocalPort());
            this.in = new BufferedDataInputStream(new DataInputStream(socket.getInputStream()));
            this.out = new DataOutputStream(socket.getOutputStream());
            return true;
        } catch (UnknownHostException e) {
            CTools.showMessageDialog(parentFrame,"Unknown Host.","Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
        } catch (IOException e) {
        } catch (Exception ex) {
        }
        CTools.showMessageDialog(parentFrame,"Unknown Host.","Message",JOptionPane.INFORMATION_MESSAGE);
        return false;
    }

    /**
     * Runs the handshake in order: version, session key, then a four-byte security type. Type 1
     * means no authentication, 0x34 means challenge login, and 0xFF means this client is blocked.
     * The credentials are stored before AuthVNC runs, so automatic login has something to send.
     * Every failure returns false after at most one message.
     */
    public boolean login(String user, String pass) {
        try {
            this.InitVersion();
            if (!this.exchangeSessionKey()) {
                return false;
            }
            this.m_sUser = user;
            this.m_sPass = pass;
            int result = this.in.readInt();
            if (result == 1) { // no authentication
                return true;
            }
            if (result != 0x34) {
                if (result == 0xFF) {
                    CTools.showMessageDialog(null, "This computer is currently blocked by the system.", "Message", JOptionPane.INFORMATION_MESSAGE);
                }
                return false;
            }
            if (!this.AuthVNC()) {
                return false;
            }
        } catch (UnknownHostException e) {
            CTools.showMessageDialog(null,"Unknown Host.","Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            CTools.showMessageDialog(null,e.getMessage(),"Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Same handshake as login(user, pass), but it uses whatever credentials the fields already
     * hold and shows a generic message for unexpected errors.
     */
    public boolean login() {
        try {
            this.InitVersion();
            if (!this.exchangeSessionKey()) {
                return false;
            }
            int result = this.in.readInt();
            if (result == 1) { // no authentication
                return true;
            }
            if (result != 0x34) {
                if (result == 0xFF) {
                    CTools.showMessageDialog(null, "This computer is currently blocked by the system.", "Message", JOptionPane.INFORMATION_MESSAGE);
                }
                return false;
            }
            if (!this.AuthVNC()) {
                return false;
            }
        } catch (UnknownHostException e) {
            CTools.showMessageDialog(null,"Unknown Host.","Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            CTools.showMessageDialog(null, "Cannot connect to server", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Returns 3 when the current station or port is outside 0 to 15. Otherwise it sets the current
     * panel's counter to 3 when both framebuffer dimensions are zero, or to 0 when they are not,
     * and returns that counter. A result of 3 or more therefore means no picture or no valid port.
     * m_panels must hold the current port, or the -1 index reaches get.
     */
    int getPortRFBzeroCounter()
    {
        if ((this.m_iCard.m_nCurrentStation >= 0) && (this.m_iCard.m_nCurrentStation <= 15) && (this.m_iCard.m_nCurrentPort >= 0) && (this.m_iCard.m_nCurrentPort <= 15))       
        {
            int nIndex = findPanelIndex(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort);
            CPanelDef panel = (CPanelDef)this.m_panels.get(nIndex);
            
            if(0 == this.framebufferWidth &&  0 == this.framebufferHeight)
            {
                panel.counter = 3;
            }
            else
            {
                if(0 != panel.counter)
                    panel.counter = 0;
            }
            
            return panel.counter; 
        }
        else
            return 3; 
    }

    /**
     * When the counter reports no picture, the image center is reset and the current thumbnail
     * cleared. The preferred size follows the framebuffer only in unstretched window mode. The
     * mode text reads like "1024x768@16", or "No Signal" when width, height or depth is zero.
     */
    private synchronized void onFramebufferSizeChanged() {
        System.out.println("got new New RFB size  Width =" + this.framebufferWidth + " height = " + this.framebufferHeight + "  currentPort =" + this.m_iCard.m_nCurrentPort);
        if(this.getPortRFBzeroCounter() >= 3)
        {
            this.imageCenter.reset();
            
            if ((this.m_iCard.m_nCurrentStation >= 0) && (this.m_iCard.m_nCurrentStation <= 15) && (this.m_iCard.m_nCurrentPort >= 0) && (this.m_iCard.m_nCurrentPort <= 15)) {
                int nIndex = findPanelIndex(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort);
                CPanelDef panel = (CPanelDef)this.m_panels.get(nIndex);
                if (panel.image != null)
                {
                    this.imageCenter.clearImage(panel.image);
                }
            }
        }
        if (!this.m_bStretch && !ClientFrame.getInstance().m_bFullMode)
        {
            this.videoPane.setPreferredSize(new Dimension(this.framebufferWidth, this.framebufferHeight));
        }
        this.videoPane.revalidate();
        this.videoPane.repaint();
        this.osdPanel.showTextOnModePane(String.format("%dx%d@%d", this.framebufferWidth, this.framebufferHeight, this.colorDepth));
        if(this.framebufferWidth == 0 || this.framebufferHeight == 0 || this.colorDepth == 0)
        {
            this.osdPanel.showTextOnModePane("No Signal");
        }

        ClientFrame.getInstance().m_ArrayPanel.showText(this.getArrayPortMsg());
    }

    public int getRemoteWidth() {
        return this.framebufferWidth;
    }

    public int getRemoteHeight() {
        return this.framebufferHeight;
    }

    /**
     * Reads a 4-byte length and then that many bytes. The subtraction binds tighter than &, so
     * decryption covers the bytes after the first 8, rounded down to a multiple of 16: for 1005
     * bytes, 997 & ~0xF is 992, and the last five bytes stay as received. doFinal resets the video
     * cipher, so each rectangle is decrypted with the keystream from its start.
     */
    private void decodeRect(int rectX, int rectY, int rectW, int rectH) throws IOException {
        int cmpSize = this.in.readInt();

        if (frameBuffer == null || frameBufferSize < cmpSize) {
            frameBufferSize = cmpSize;
            frameBuffer = new byte[frameBufferSize];
        }
        this.in.readFully(frameBuffer, 0, cmpSize);
        try {
            m_vidcipher.doFinal(frameBuffer, 8, cmpSize - 8 & ~0xF, frameBuffer, 8);
        } catch (ShortBufferException ex) {
        } catch (IllegalBlockSizeException ex) {
        } catch (BadPaddingException ex) {
        }
        
        try {
            // Decoding writes into the image center's decode image. The result becomes visible
            // only after updateImageRect and finishUpdate below.
            BufferedImage image = imageCenter.getDecodeImage();

            if (image != null) {
                this.m_jpeg.decode(frameBuffer, rectW, rectH, image.getRaster(), clipRect);
                // In array view, a thumbnail of the frame is stored in the current panel, 10
                // pixels smaller than the panel in each direction. This happens only inside the
                // capture window that m_bRefreshArray opens.
                if (m_iCard.ISAutoScan == 3 || m_iCard.ISAutoScan == 6) {
                    if( m_bRefreshArray == true)
                    {
                        int nIndex = findPanelIndex(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort);
                        CPanelDef panel = (CPanelDef) m_panels.get(nIndex);
                        panel.image = resizeImage(imageCenter.getRenderImage(), panel.w - 10, panel.h - 10);
                    }
                }
            }
            // Bits 3 to 7 of header byte 6, so a byte of 0xC0 gives 24; a result of 0 is raised to
            // 1.
            bitsPerPixel = ((this.frameBuffer[6] >> 3) & 0x1f);
            if (bitsPerPixel <= 0) {
                bitsPerPixel = 1;
            }
        } catch (Exception ex) {
        }
        // When the image center cannot apply the update to the region, the whole picture is
        // repainted instead.
        if(!imageCenter.updateImageRect(rectX, rectY, rectW, rectH)){
            this.repaintRect(0, 0, this.framebufferWidth, this.framebufferHeight);
        }else{
            this.repaintRect(rectX, rectY, rectW, rectH);
        }
         imageCenter.finishUpdate();
    }
    
    /**
     * Scales from the framebuffer size rather than from bufImage's own size, so the source must be
     * a full frame. Custom-type images get a raster built from their colour model, because a
     * BufferedImage cannot be constructed from the TYPE_CUSTOM constant.
     */
    public BufferedImage resizeImage(BufferedImage bufImage, int w, int h) {
        int type = bufImage.getType();

        int srcW = this.framebufferWidth;
        int srcH = this.framebufferHeight;
        double scx = w / (double)srcW;
        double scy = h / (double)srcH;

        BufferedImage resizedImage = null;
        if (type == BufferedImage.TYPE_CUSTOM) {
            ColorModel cm = bufImage.getColorModel();
            WritableRaster raster =  cm.createCompatibleWritableRaster(w, h);
            boolean alphaPre = cm.isAlphaPremultiplied();
            resizedImage = new BufferedImage(cm, raster, alphaPre, null);
        } else {
            resizedImage = new BufferedImage(w, h, type);
        }

        Graphics2D g2 = resizedImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2.drawRenderedImage(bufImage, AffineTransform.getScaleInstance(scx, scy));
        g2.dispose();

        resizedImage.getWidth();
        resizedImage.getHeight();

        return resizedImage;
    }

    /**
     * Message type 2 with a count of 1 in bytes 2 and 3, followed only by encodings[0] as a
     * big-endian int, whatever encNum says. run passes 21, which gives the bytes 02 00 00 01 00 00
     * 00 15.
     */
    private synchronized void sendEncodings(int encodings[], int encNum) throws IOException {
        byte b[] = new byte[8];
        b[0] = 2;
        b[2] = 0;
        b[3] = 1;

        for (int i = 0; i <= 0; i++) {
            b[4] = (byte) ((encodings[i]) >>> 24);
            b[5] = (byte) ((encodings[i]) >> 16);
            b[6] = (byte) ((encodings[i]) >> 8);
            b[7] = (byte) ((encodings[i]));
        }
        this.out.write(b);
    }

    /**
     * Sends a fixed 20-byte SetPixelFormat, message 0: 32 bits per pixel, depth 24, little-endian,
     * true colour, maxima of 255 and shifts of 16, 8 and 0. The arguments are not read; the values
     * written match the call in run.
     */
    private synchronized void sendPixelFormat(int BitsPerPixle, int Depth, boolean bigEndianFlag, boolean trueColorFlag,
            int RedMax, int greenMax, int blueMax, int RedShift, int greenShift, int blueShift)
            throws IOException {
        byte b[] = new byte[20];
        b[0] = 0;
        b[4] = 32;
        b[5] = 24;
        b[6] = 0;
        b[7] = 1;
        b[8] = 0;
        b[9] = (byte) 255;
        b[10] = 0;
        b[11] = (byte) 255;
        b[12] = 0;
        b[13] = (byte) 255;
        b[14] = 16;
        b[15] = 8;
        b[16] = 0;
        this.out.write(b);
    }

    /**
     * Frame layout: 0xC9, the message id, a big-endian two-byte length of everything after the
     * first four bytes, the sender id, 1, the body, then the text at two bytes per character, low
     * byte first. Everything after the 0xC9 byte is encrypted. For example, sendRequest(0x3A)
     * writes nine bytes with a length of 5.
     */
    final synchronized void sendMessage(int msgId, byte[] body, int bodyLen, String text) {
        int count = 0;
        byte msg[] = new byte[bodyLen + 10 + (text.length() << 1)];
        msg[count++] = -55; //C9
        msg[count++] = (byte) msgId;
        msg[count++] = 0;
        msg[count++] = 0;
        msg[count++] = (byte) localUserId;
        msg[count++] = 1;
        for (int j = 0; j < bodyLen; j++) {
            msg[count++] = body[j];
        }
        int lens = text.length();
        for (int i = 0; i < lens; i++) {
            msg[count++] = (byte) text.charAt(i);
            msg[count++] = (byte) (text.charAt(i) >> 8);
        }
        msg[2] = (byte) ((count - 4) >> 8);
        msg[3] = (byte) (count - 4);
        try {
            this.sendCipher.update(msg, 1, count - 1, msg, 1);
        } catch (ShortBufferException ex) {
            ex.printStackTrace();
        }
        try {
            this.out.write(msg, 0, count);
        } catch (IOException ex) {
            // A failed write stops keepaliveTimer, so that timer sends no further retry batches.
            keepaliveTimer.stop();
            ex.printStackTrace();
        }
    }
    
    /**
     * Four unencrypted bytes, 0xCB followed by three zeros. Nothing is sent before connect, while
     * out is still null.
     */
    final synchronized void sendPing() {
        byte[] Buf = new byte[4];
        Buf[0] = -53;
        Buf[1] = 0;
        Buf[2] = 0;
        Buf[3] = 0;
        try {
            if(null!=this.out)
              this.out.write(Buf);
        } catch (IOException ex) {
        }
    }
    
    /**
     * m_bUserExit is set first, so when run's loop fails on the closed socket its exit path does
     * not report a lost connection. Four unencrypted bytes starting with 0xFF are sent and the
     * socket is closed; errors are ignored.
     */
    final synchronized void disconnect() {
        byte[] Buf = new byte[4];
        Buf[0] = -1;
        m_bUserExit = true;
        try {
            if(null!=this.out)
            {
              this.out.write(Buf);
            }

            if(null!=this.socket)
            {
               this.socket.close();
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * Each entry is an id byte, a flag byte, a length byte and that many name bytes; an id byte of
     * 0x80 or more ends the list. For 03 00 04 'a' 'b' 'c' 'd' FF, the list gains user 3 named
     * "abcd". These bytes are not decrypted, and the count shown leaves out the placeholder.
     */
    private boolean readUserList() throws IOException {
        userList.clear();
        userList.add(new CUserInfo(255, "All Users", 8));
        byte c;
        while (true) {
            c = this.in.readByte();
            if (c < 0) {
                break;
            }
            byte f = this.in.readByte();
            byte len = this.in.readByte();
            // The extra bytes leave room for the zero written after the name.
            int size = len + 4;
            if (this.frameBufferSize < size) {
                this.frameBuffer = new byte[size];
                this.frameBufferSize = size;
            }
            this.in.readFully(this.frameBuffer, 0, len);
            this.frameBuffer[len] = 0;
            String name = new String(this.frameBuffer, 0, len);
            userList.add(new CUserInfo(c, name, f));
        }
        ClientFrame.getInstance().m_osdbar.showUserCountOnModePane(userList.size()-1+"");
        userListVersion++;
        CChatFrame chatframe = ClientFrame.getInstance().m_chat;
        if (chatframe != null)
        {
            chatframe.updateUserList();
        }
        this.updateVideoSettingState();
        this.osdPanel.repaint();
        return true;
    }

    /**
     * Decrypts one byte and returns it sign-extended, so 0xFF comes back as -1. Callers mask with
     * 0xff when they need a value from 0 to 255.
     */
    private int readEncryptedByte() throws IOException, ShortBufferException {
        byte b[] = new byte[1];
        b[0] = this.in.readByte();
        recvCipher.update(b, 0, 1, b, 0);
        return b[0];
    }

    /**
     * Decrypts two bytes together and joins them big-endian, giving a value from 0 to 65535.
     */
    private int readEncryptedShort() throws IOException, ShortBufferException {
        byte b[] = new byte[2];
        b[0] = this.in.readByte();
        b[1] = this.in.readByte();
        this.recvCipher.update(b, 0, 2, b, 0);
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    /**
     * Video settings are enabled only when a picture exists, start-up is complete, no other user
     * holds KVM, and the framebuffer has a size.
     */
    final void updateVideoSettingState() {
        if (this.isNull()) {
            return;
        }

        if (!inNormalProtocol) {
            return;
        }
        if (ClientFrame.getInstance().m_chat != null) {
            ClientFrame.getInstance().m_chat.setButtonStyle();
        }
        int conflict = this.isKVMVideoOccupied();
        if (conflict == 1) {
            this.osdPanel.setVideoSettingEnable(false);
        } else {
            if ((this.framebufferWidth == 0) && (this.framebufferHeight == 0)) {
                this.osdPanel.setVideoSettingEnable(false);
                return;
            }
            this.osdPanel.setVideoSettingEnable(true);
        }
    }

    /**
     * Each OSD message starts with an encrypted type byte and a two-byte length. Types 0x30 and up
     * are read whole into recvBuffer and decrypted in one call. Lower types read a sender byte and
     * a spare byte first, then whatever their type needs. A zero length ends the message there.
     */
    private void handleOsdMessage() throws IOException, ShortBufferException, BadLocationException {
        int[] num = new int[3];
        num[0] = this.readEncryptedByte() & 0xff;
        num[1] = this.readEncryptedShort();
        if (num[1] <= 0) {
            return;
        }

        // num[0] is already masked to 0..255, so only the 0x30 test decides the branch.
        if (num[0] >= 0x30 || num[0] < 0) {
            if (recvBuffer == null || recvBufferSize < num[1]) {
                recvBufferSize = num[1];
                recvBuffer = new byte[recvBufferSize];
            }
            this.in.readFully(recvBuffer, 0, num[1]);
            recvCipher.update(recvBuffer, 0, num[1], recvBuffer, 0);
            
            switch (num[0]) {
                case 0x31:{
                    // Byte 2 is the user the access row belongs to. Values of 0x80 or more mean
                    // the row is the receiver's own, and it goes straight to currentUserAccess.
                    int nSenderId = recvBuffer[2];
                    IcardDialog theCiCard = ClientFrame.getInstance().m_icardOSD;
                    if ((nSenderId & 0xFF) < 0x80) {
                        nSenderId &= 0x7F;
                        if ((nSenderId < 0x40) && (nSenderId >= 0)) {
                            // 64 bytes per user: four bytes for each of 16 stations, two bits per
                            // port, as getAccessLevel reads them. Access2 keeps a copy of what the
                            // server sent.
                            System.arraycopy(this.recvBuffer, 3, this.m_iCard.Access[nSenderId], 0, 64);
                            System.arraycopy(this.m_iCard.Access[nSenderId], 0, this.m_iCard.Access2[nSenderId], 0, 64);
                            if (nSenderId == this.m_iCard.userID) {
                                CTools.copyByteArray(this.m_iCard.Access[nSenderId], this.m_iCard.currentUserAccess, 64);
                                if (theCiCard != null)
                                    theCiCard.m_portTreeDlg.showTree();
                            }
                        }
                    } else {
                        System.arraycopy(this.recvBuffer, 3, this.m_iCard.currentUserAccess, 0, 64);
                    }
                    // The layout and the current picture are rebuilt because the set of visible
                    // ports may have changed.
                    this.initArray();
                    this.refreshAfterAccessChange();
                    if (theCiCard != null) {
                        if (nSenderId == this.m_iCard.userID) {
                            theCiCard.m_portTreeDlg.showTree();
                        }
                    }
                    break;
                }
                // Only a profile for this card user is applied. The OSDProfCfg2 snapshot is
                // replaced whenever the received profile differs, so sendOsdConfig finds nothing
                // to send afterwards. A new language id also retranslates every open window.
                case 0x34:{//Broadcast OSD function
                    byte nUserID = recvBuffer[2];
                    boolean bNeedChangeLang = false;
                    if (nUserID == this.m_iCard.userID) {
                        this.m_iCard.OSDProfCfg.HotKeyMode = this.recvBuffer[3];
                        this.m_iCard.OSDProfCfg.RemoteConfig = this.recvBuffer[4];
                        this.m_iCard.OSDProfCfg.OsdPidMode = this.recvBuffer[5];
                        this.m_iCard.OSDProfCfg.PtIDispDuration = this.recvBuffer[6];
                        this.m_iCard.OSDProfCfg.OSDLangId = this.recvBuffer[7];
                        this.m_iCard.OSDProfCfg.ptIDHVposit = this.recvBuffer[8];
                        this.m_iCard.OSDProfCfg.zPosit_scanMd = this.recvBuffer[9];
                        this.m_iCard.OSDProfCfg.ScanDuration = this.recvBuffer[10];
                        this.m_iCard.OSDProfCfg.ScreenBlank = this.recvBuffer[11];
                        this.m_iCard.OSDProfCfg.LogoutTimeout = this.recvBuffer[12];
                        // The language ids are compared before the snapshot is replaced;
                        // afterwards the change could no longer be seen.
                        if (!this.m_iCard.OSDProfCfg.equals(this.m_iCard.OSDProfCfg2)) {
                            if (this.m_iCard.OSDProfCfg.OSDLangId != this.m_iCard.OSDProfCfg2.OSDLangId) {
                                bNeedChangeLang = true;
                            }
                            this.m_iCard.OSDProfCfg2 = this.m_iCard.OSDProfCfg.clone();
                        }
                        if (bNeedChangeLang == true) {
                            ResourceManager.getInstance().setCurrentLangId(mapOsdCodeToIndex(this.m_iCard.OSDProfCfg.OSDLangId));
                            CChatFrame theChat = ClientFrame.getInstance().m_chat;//Chat Form
                            if (theChat != null) {
                                theChat.updateUI();
                            }
                            ClientFrame.translater.translateAll();
                            ClientFrame.getInstance().m_ArrayPanel.setToolTips();
                            ClientFrame.getInstance().m_osdbar.translate3ButtonsTooltips();

                            if (ClientFrame.getInstance().m_icardOSD != null
                                    && ClientFrame.getInstance().m_icardOSD.m_portAccessDlg != null) {
                                ClientFrame.getInstance().m_icardOSD.m_portAccessDlg.updateAccessTable(true);
                            }
                            if (ClientFrame.serverdlg != null) {
                                ClientFrame.serverdlg.resetMessages();
                            }
                            if (ClientFrame.getInstance().macroframe != null) {
                                ClientFrame.getInstance().macroframe.translateMacroFrameTableHeader();
                            }
                        }
                        IcardDialog m_icardOSD = ClientFrame.getInstance().m_icardOSD;
                        if (m_icardOSD != null) {
                            m_icardOSD.m_deviceMgtDlg.loadSettings(ClientFrame.m_rfb.config,this.m_iCard);
                            m_icardOSD.m_portAccessDlg.showOsdProfile(this.m_iCard);
                            if( bNeedChangeLang  == true)
                            {
                                m_icardOSD.updateTooltipText();
                                m_icardOSD.repaint();
                            }
                        }
                        this.initArray();
                    }
                    break;
                }
                // Bytes 3 to 5 are the station, the port and the scan mode. Moving from mode 1 to
                // 3 or 6 shows the array view. Moving to mode 1 from 3 or 6, or while the array
                // panel is still shown, restores the single video view. m_nOldScanMode is updated
                // last, so each branch compares against the previous mode.
                case 0x35: {
                    m_iCard.m_nCurrentStation = this.recvBuffer[3] & 0xFF;
                    m_iCard.m_nCurrentPort = this.recvBuffer[4] & 0xFF;
                    m_iCard.ISAutoScan = this.recvBuffer[5];
                    ClientFrame theFrame = ClientFrame.getInstance();
                    // In scan mode 2 or 5 with skip mode on, the OSD is closed and skip mode ends.
                    if (((m_iCard.ISAutoScan == 2) || (m_iCard.ISAutoScan == 5)) && (m_iCard.ISSkipMode == 1)) {
                        m_iCard.ISSkipMode = 0;
                        this.closeOSD();
                    }
                    if (!this.m_bFirst35) {
                        if ((this.m_iCard.ISAutoScan != 3) && (this.m_iCard.ISAutoScan != 6))
                        {
                            theFrame.m_OSDPanel.showText(this.getOSDPortLabel());
                            theFrame.showOsdPanel(true);
                        }
                    }
                    else
                    {
                        this.m_bFirst35 = false;
                    }
                    theFrame.m_ArrayPanel.setUI();
                    if ((this.m_iCard.m_nOldScanMode == 1) && ((this.m_iCard.ISAutoScan == 3) || (this.m_iCard.ISAutoScan == 6)))
                    {
                        this.OnSlaveOsdpanelArraymode();
                        theFrame.m_ArrayPanel.showText(this.getArrayPortMsg());
                    }
                    // leaving the array view, or a scan started from it (the array panel is still up)
                    if (((this.m_iCard.m_nOldScanMode == 3)||(this.m_iCard.m_nOldScanMode == 6)||theFrame.m_ArrayPanel.isVisible()) && (this.m_iCard.ISAutoScan == 1)) {
                        ClientFrame theMain = ClientFrame.getInstance();
                        theMain.showArrayPanel(false); // 隐藏arraypanel
                        theMain.m_osdbar.setVisible(true); // 显示OSDbar
                        theMain.setVideoPane(); // 显示videopane

                        this.initPanel();
                        onFramebufferSizeChanged();

                    }
                    // In array view, both timers restart, so the capture window is closed at 0 s,
                    // open from 2.5 s, closed at 4.8 s, and open again from 7.3 s until the next
                    // switch.
                    if ((this.m_iCard.ISAutoScan == 3) || (this.m_iCard.ISAutoScan == 6))
                    {
                        System.out.println("rcv msg 35, set start timer, currentPort = " + this.m_iCard.m_nCurrentPort);
                        m_bRefreshArray = false;
                        ackTimer.restart();
                        retryTimer.restart();
                    }
                    
                    this.m_iCard.m_nOldScanMode = this.m_iCard.ISAutoScan;
                    this.videoPane.repaint();   
                    break;
                }
                case 0x36: {
                    this.handlePortName();
                    break;
                }
                // 32 bytes, two per station, one bit per port. QuickView2 keeps the copy that
                // sendQuickView compares against.
                case 0x37: { //Quick View 
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.QuickView, 32);
                    CTools.stringcopy(this.m_iCard.QuickView, 0, this.m_iCard.QuickView2, 32);
                    ClientFrame theFrame = ClientFrame.getInstance();
                    this.initArray();
                    break;
                }
                // 64 bytes of port settings, two bits per port. The sender is taken from byte 0,
                // and the device dialog is refreshed when another client sent the change.
                case 0x39: {
                	System.out.println("Receive Msg 0x39");
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.PortSetCfg, 64);
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.PortSetCfg2, 64);
                int sourceClientId = this.recvBuffer[0] ;    
                if(sourceClientId != localUserId )
                {
                    IcardDialog theCiCard = ClientFrame.getInstance().m_icardOSD;
                    if (theCiCard != null) {
                        ClientFrame.getInstance().m_icardOSD.m_deviceMgtDlg.refreshDeviceInfo();
                    }
                }
                    break;
                }
                case 0x3A: {
                    this.handleSiteConfig();
                    break;
                }
                // 32 bytes of power state, two per station, one bit per port, read by
                // getPowerStatus.
                case 0x3D: { //Power status
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.Power, 32);
                    ClientFrame theFrame = ClientFrame.getInstance();
                    IcardDialog theCiCard = theFrame.m_icardOSD;
                    if (theCiCard != null) {
                        theCiCard.m_portTreeDlg.showTree();
                        theCiCard.m_portAccessDlg.createTableContents();
                        theCiCard.m_maintenanceDlg.ShowTree();
                        theCiCard.m_deviceMgtDlg.ShowQuickViewTree();
                    }
                    this.m_iCard.m_bMsg3DOk = true;
                    break;
                }
                // Bytes 3 to 11 are OSD enable, scan mode, upgrade flag, user-list reset, keyboard
                // language, beep, occupy timeout, grey scale and adapter id. Scan mode -122
                // becomes -127, the value toggleBroadcast treats as a running broadcast, and the
                // OSD is closed.
                case 0x3F: { //Userconfig data
                    m_iCard.ISOSDEnable = this.recvBuffer[3];
                    m_iCard.ISAutoScan = this.recvBuffer[4];
	            byte oldUpgraingFlag = m_iCard.ISUpgrading;
                    
                    m_iCard.ISUpgrading = this.recvBuffer[5];
                    m_iCard.ISUserListRestting = this.recvBuffer[6];
                    m_iCard.KbLangID = this.recvBuffer[7];
                    m_iCard.beepEnb = this.recvBuffer[8];
                    m_iCard.OccupyTimeout = this.recvBuffer[9];
                    m_iCard.Grayscale = this.recvBuffer[10];
                    m_iCard.AdapterId = this.recvBuffer[11];
                    ClientFrame theMain = ClientFrame.getInstance();//Main Form
                    if (theMain.m_osdbar != null)
                        theMain.m_osdbar.dealGrayScaleChange();
                    if (this.m_iCard.ISAutoScan == -122) {
                        this.m_iCard.ISAutoScan = -127;
                        this.m_iCard.ISSkipMode = 0;
                        this.m_bBroadCastHost = false;
                        if (theMain.m_icardOSD != null && theMain.m_icardOSD.isVisible()) {
                            ClientFrame.m_rfb.closeOSD();
                            ClientFrame.getInstance().showOSDDialog(false);
                        }
                    }
                    if (!this.m_bFirst3F) {
                        theMain.m_OSDPanel.showText(this.getOSDPortLabel());
                        theMain.showOsdPanel(true);
                    } else {
                        if (ClientFrame.m_bAutoLogin)
                            this.sendCiCardSettings((byte) 2);
                        this.m_bFirst3F = false;
                    }
                    
                    // During an upgrade the keepalive retries stop, and
                    // writeFramebufferUpdateRequest and the input senders in this class send
                    // nothing. When the flag drops from 1 to 0, a full refresh restarts the
                    // picture.
                    if (this.m_iCard.ISUpgrading == 1) {
                        this.keepaliveTimer.stop();
                    }
                    
                    if (oldUpgraingFlag == 1 && this.m_iCard.ISUpgrading == 0 && ClientFrame.instance != null && ClientFrame.instance.isVisible()) {
                        this.writeFramebufferUpdateRequest(0, 0, this.framebufferWidth, this.framebufferHeight, false);
                    }
                    break;
                }
                case 0x41: {
                    this.handleUserAccessList();
                    break;
                }
                // Reply to the start-up 0x44 request. m_bMsg44Ok is set even for another user's
                // profile, which ends the retries. A profile for localUserId also sets the
                // snapshot and the language.
                case 0x44: {
                    this.m_iCard.m_bMsg44Ok = true;
                    byte nUserID = this.recvBuffer[2];
                    if (nUserID == this.localUserId) {
                        this.m_iCard.OSDProfCfg.HotKeyMode = this.recvBuffer[3];
                        this.m_iCard.OSDProfCfg.RemoteConfig = this.recvBuffer[4];
                        this.m_iCard.OSDProfCfg.OsdPidMode = this.recvBuffer[5];
                        this.m_iCard.OSDProfCfg.PtIDispDuration = this.recvBuffer[6];
                        this.m_iCard.OSDProfCfg.OSDLangId = this.recvBuffer[7];
                        this.m_iCard.OSDProfCfg.ptIDHVposit = this.recvBuffer[8];
                        this.m_iCard.OSDProfCfg.zPosit_scanMd = this.recvBuffer[9];
                        this.m_iCard.OSDProfCfg.ScanDuration = this.recvBuffer[10];
                        this.m_iCard.OSDProfCfg.ScreenBlank = this.recvBuffer[11];
                        this.m_iCard.OSDProfCfg.LogoutTimeout = this.recvBuffer[12];
                        this.m_iCard.OSDProfCfg2 = this.m_iCard.OSDProfCfg.clone();
                        ClientFrame.getInstance();
                        this.initArray();
                        ResourceManager.getInstance().setCurrentLangId(mapOsdCodeToIndex(this.m_iCard.OSDProfCfg.OSDLangId));
                        ClientFrame.translater.translateAll();
                        ClientFrame.getInstance().m_ArrayPanel.setToolTips();
                        this.m_iCard.m_bMsg44Ok = true;
                    }
                    break;
                }
                // The 0x47 and 0x49 replies store their data and set the flag that ends their
                // retries. Unlike 0x37 and 0x39, they refresh no window.
                case 0x47: {
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.QuickView, 32);
                    System.arraycopy(this.m_iCard.QuickView, 0, this.m_iCard.QuickView2, 0, 32);
                    this.m_iCard.m_bMsg47Ok = true;
                    break;
                }
                case 0x49: {
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.PortSetCfg, 64);
                    CTools.stringcopy(this.recvBuffer, 3, this.m_iCard.PortSetCfg2, 64);
                    this.m_iCard.m_bMsg49Ok = true;
                    break;
                }
                case 0x4A: {
                    this.handlePortNames();
                    break;
                }
                // User count read at byte 3; user records start at byte 7.
                case 0x55:
                case 0x65: { //User and access rights
                    synchronized (this.config.users) { // not while IcardDialog.saveUserAccess sends them
                        this.config.userCount = CTools.getIntLittle(this.recvBuffer, 3);
                        this.config.loadUsers(this.recvBuffer, 7, this.config.userCount);
                    }
                    IcardDialog theCarddlg = ClientFrame.getInstance().m_icardOSD;
                    if (theCarddlg != null) {
                        theCarddlg.m_portAccessDlg.initializeUserConfigLog();
                        theCarddlg.m_portAccessDlg.m_AccessTableModel.fireTableDataChanged();
                    }
                    break;
                }
                case SetDongleInfoMsgId:
                case GetDongleInfoMsgId:
                    handleDongleInfo();
                    break;
                case 0x72:
                case 0x82:
                    handleSessionList();
                    break;
                // 36 bytes of upgrade status from byte 3 go to the maintenance dialog.
                case 0x73: {

                    byte[] byDongleInforma = new byte[36];
                    System.arraycopy(this.recvBuffer, 3, byDongleInforma, 0, byDongleInforma.length);

                    IcardDialog theCarddlg = ClientFrame.getInstance().m_icardOSD;
                    if (theCarddlg != null) {
                        theCarddlg.m_maintenanceDlg.onUpgradeDongleStatus(byDongleInforma);
                    }
                    break;
                }
                case 0x74:
                   handleUserAccessList();
                    break;
                case 0x81:
                    handleLogData();
                    break;
                // Both message ids store byte 3 as the resolution and set m_bMsg84Ok.
                case 0x84:
                case 0x85: {
                    m_iCard.m_resolution = this.recvBuffer[3];
                    m_iCard.m_bMsg84Ok = true;
                    break;
                }
                default:
                    break;
        }
    } else {
            // The sender byte comes back sign-extended, so a sender of 0xFF is -1. The share-mode
            // cases treat -1 as the local console user.
            int sc = this.readEncryptedByte();
            // The length included the sender and spare bytes; what remains is the text or other
            // data.
            num[1]--;
            this.readEncryptedByte();
            num[1]--;
            if (num[0] == rfbMsgText) {
                // Text is two bytes per character, low byte first, and each pair is decrypted on
                // its own. A remaining length of 10 gives five characters.
                int len = num[1] / 2;
                char[] ca = new char[len];
                byte[] b = new byte[2];
                for (int i = 0; i < len; i++) {
                    b[0] = this.in.readByte();
                    b[1] = this.in.readByte();
                    recvCipher.update(b, 0, 2, b, 0);
                    int ichar = ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
                    ca[i] = (char) ichar;
                }
                String txt = this.getUsername(sc) + ":\r\n" + new String(ca);
                this.document.insertString(this.document.getLength(), txt, null);

                // A chat window is opened on the first message when none exists yet.
                if (ClientFrame.getInstance().m_chat == null) {
                    ClientFrame theFrame = ClientFrame.getInstance();
                    theFrame.m_chat = new CChatFrame(theFrame.m_Users, theFrame.m_Msg, ClientFrame.m_rfb);
                    theFrame.m_chat.setVisible(true);
                    ClientFrame.getInstance().m_chat.scrollToEnd();
                } else {
                    ClientFrame.getInstance().m_chat.scrollToEnd();
                }
            }
            // CUserInfo flag bits: 0x01 chat disabled, 0x02 KVM locked, 0x04 KM locked. The model
            // entry is replaced with a new object so the list model notifies its listeners.
            if (num[0] == rfbMsgChatEnable) {
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags & ~0x01));
                        break;
                    }
                }
                this.updateVideoSettingState();
            }
            if (num[0] == rfbMsgChatDisable) {
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags | 0x01));
                        break;
                    }
                }
                this.updateVideoSettingState();
            }
            // A lock by another user sets the status text; a lock by this user sets kvmLocked
            // instead.
            if (num[0] == rfbMsgKVMLock) {
                if (!(sc == this.localUserId)) {
                    this.statusText = this.getUsername(sc) + " " + "occupied KVM";
                } else {
                    this.kvmLocked = true;
                }
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags | 0x02));
                        break;
                    }
                }
                this.updateVideoSettingState();
                this.videoPane.repaint();
            }
            if (num[0] == rfbMsgKVMUnlock) {
                this.kvmLocked = false;
                if (!(sc == this.localUserId)) {
                    this.statusText = "";
                }
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags & ~0x02));
                        break;
                    }
                }
                this.updateVideoSettingState();
                this.videoPane.repaint();
            }
            if (num[0] == rfbMsgKMLock) {
                if (!(sc == this.localUserId)) {
                    this.statusText = this.getUsername(sc) + " " + "occupied KM";
                } else {
                    this.kmLocked = true;
                }
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags | 0x04));
                        break;
                    }
                }
                this.updateVideoSettingState();
                this.videoPane.repaint();
            }
            if (num[0] == rfbMsgKMUnlock) {
                this.kmLocked = false;
                if (!(sc == this.localUserId)) {
                    this.statusText = "";
                }
                for (int i = 0; i < userListModel.size(); i++) {
                    CUserInfo ui = (CUserInfo) userListModel.get(i);
                    if (ui.id == sc) {
                        userListModel.set(i, new CUserInfo(ui.id, ui.name, ui.flags & ~0x04));
                        break;
                    }
                }
                this.updateVideoSettingState();
                this.videoPane.repaint();
            }
            // Two more encrypted bytes follow; they are consumed unread before a full refresh is
            // requested.
            if (num[0] == rfbChangeColor) {
                this.readEncryptedShort();
                this.writeFramebufferUpdateRequest(0, 0, this.framebufferWidth, this.framebufferHeight, false);

            }
            // Bit 0 of the sender byte reports a network change. 0x100 is then added to m_dwFlag,
            // and the user is asked to log out.
            if (num[0] == rfbApplyOK) {
                if ((sc & 0x01) != 0) {
                    this.m_dwFlag |= 0x100;
                    String strMsg = ResourceManager.getInstance().getString("The network configuration was changed.") + System.getProperty("line.separator") + ResourceManager.getInstance().getString("Please log out for reboot to update changes!");
                    CTools.showMessageDialog(ClientFrame.getInstance().m_icardOSD, strMsg, "Message", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            if (num[0] == rfbApplyFail) {
                ClientFrame.getInstance().showFirmwareUpgradeResult(1);
            }
            // Share-mode lock texts go to videoStatusText, not statusText. A sender of -1 is shown
            // as the local user, and a lock by this client clears the text.
            if (num[0] == rfbShareModeLockKVM) {
                if (sc != this.localUserId) {
                    if (sc == -1) {
                        this.videoStatusText = "Local User occupied KVM";
                    } else {
                        this.videoStatusText = this.getUsername(sc) + " " + "occupied KVM";
                    }
                } else {
                    this.videoStatusText = "";
                }
                this.videoPane.repaint();
            }
            if (num[0] == rfbShareModeLockKM) {
                if (sc != this.localUserId) {
                    if (sc == -1) {
                        this.videoStatusText = "Local User occupied KM";
                    } else {
                        this.videoStatusText = this.getUsername(sc) + " " + "occupied KM";
                    }
                } else {
                    this.videoStatusText = "";
                }
                this.videoPane.repaint();
            }
            if (num[0] == rfbShareModeUnlock) {
                this.videoStatusText = "";
                this.videoPane.repaint();
            }
            // The remaining bytes are a configuration image. The count returned by update is
            // passed on; for RC4 it equals the input length.
            if (num[0] == rfbMsgConfData) {
                m_iCard.ISSkipMode = 0;
                if (frameBuffer == null || frameBufferSize < num[1]) {
                    frameBufferSize = num[1];
                    frameBuffer = new byte[frameBufferSize];
                }
                this.in.readFully(frameBuffer, 0, num[1]);
                int ret = recvCipher.update(frameBuffer, 0, num[1], frameBuffer, 0);
                ClientFrame.getInstance().onSysConfigData(frameBuffer, ret);
            }

        }
    }

    /**
     * The order matters: client init, server init, encodings and pixel format, timers, start-up
     * requests, and only then inNormalProtocol. Input and the periodic refresh can send only after
     * that. The loop then reads one message at a time until an error or an unknown type ends the
     * session.
     */
    public void run() {
        try {
            byte[] fix;
            m_crypt = null;
            m_crypt = new CryptCenter();
            this.sendClientInit();
            // Server init: width and height, then 16 bytes of pixel format whose 14th byte is kept
            // as colorDepth and whose last two are padding, then a length-prefixed name that is
            // read and discarded.
            framebufferWidth = this.in.readUnsignedShort();
            framebufferHeight = this.in.readUnsignedShort();
            this.in.readUnsignedByte(); // bitsPerPixel
            this.in.readUnsignedByte(); // depth;
            this.in.readUnsignedByte(); // bigEndian;
            this.in.readUnsignedByte(); // trueColor;
            this.in.readUnsignedShort(); // redMax;
            this.in.readUnsignedShort(); // grenMax;
            this.in.readUnsignedShort(); // blueMax;
            this.in.readUnsignedByte(); // redShift
            this.in.readUnsignedByte(); // greenShift
            this.in.readUnsignedByte(); // blueShift
            
            colorDepth = this.in.readUnsignedByte();
            this.in.readUnsignedShort(); // padding
            fix = new byte[this.in.readInt()];
            this.in.readFully(fix);
            this.onFramebufferSizeChanged();
            // JPEG, encoding 21 (0x15), is the only encoding requested; it matches the decoding
            // case in the loop.
            this.sendEncodings(new int[]{21}, 1);
            this.sendPixelFormat(32, 24, false, true, 255, 255, 255, 16, 8, 0);
            initTimer();

            ackAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_bRefreshArray = true;
                }
            };
            ackTimer = new Timer(2500, ackAction);

            retryAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    m_bRefreshArray = false;
                    ackTimer.restart();
                }
            };
            retryTimer = new Timer(4800, retryAction);
            
            ackTimer.setRepeats(false);
            retryTimer.setRepeats(false);
            
            // Runs on the Swing event thread while the loop sends from the reader thread.
            // sendMessage is synchronized, so frames from the two never interleave on the shared
            // RC4 stream.
            keepaliveAction = new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    // After the user has exited, the next tick stops the scan and keepalive timers
                    // and disconnects.
                    if (m_bUserExit) {
                        if (scanPending && settleTimer != null) {
                            scanPending = false;
                            scanActive = false;
                            settleTimer.stop();
                        }
                        if (keepaliveTimer != null) {
                            keepaliveTimer.stop();
                        }
                        CRfbClient.this.disconnect();
                    } else {
                        try {
                            if (false == m_iCard.m_bMsg3AOk) {
                                sendRequest(0x3A);
                            }
                            if (false == m_iCard.m_bMsg4AOk) {
                                sendRequest(0x4A);
                            }
                            if (false == m_iCard.m_bMsg3DOk) {
                                sendRequest(0x3D);
                            }
                            if (false == m_iCard.m_bMsg47Ok) {
                                sendRequest(0x47);
                            }
                            // 0x44 asks for one user's profile, so it carries localUserId instead
                            // of sendRequest's all-0xFF body.
                            if (false == m_iCard.m_bMsg44Ok) {
                                byte[] byUserOneBuffer = new byte[5];
                                byUserOneBuffer[0] = -1;
                                byUserOneBuffer[1] = (byte) localUserId;
                                byUserOneBuffer[2] = -1;
                                sendMessage(0x44, byUserOneBuffer, 3, "");
                            }
                            if (false == m_iCard.m_bMsg41Ok) {
                                sendRequest(0x41);
                            }
                            if (false == m_iCard.m_bMsg49Ok) {
                                sendRequest(0x49);
                            }
                            if (false == m_iCard.m_bMsg80Ok) {
                                sendRequest(GetDongleInfoMsgId);
                            }
                            if (false == m_iCard.m_bMsg84Ok) { //Source resolution
                                sendRequest(0x85);
                            }
                            lastKeepaliveTime = GetCurrentTime();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            };

            keepaliveTimer = new Timer(3000, keepaliveAction);
            switchAction = new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    portSwitchAllowed = true;
                }
            };
            switchTimer = new Timer(500, switchAction);
            switchTimer.setRepeats(false);
            settleAction = new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    scanPending = false;
                    scanActive = false;
                }
            };
            settleTimer = new Timer(2000, settleAction);
            settleTimer.setRepeats(false);
            // Ends the busy state if the server never answers a mouse sync request.
            mouseSyncTimer = new Timer(3000, new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    mouseSyncBusy = false;
                }
            });
            mouseSyncTimer.setRepeats(false);
            keepaliveTimer.start();
            
            // The start-up requests go out before inNormalProtocol is set. Their replies set the
            // m_bMsg flags checked after every message below.
            this.getServerdata();
            byte[] versionStr = new byte[2];
            versionStr[0] = (byte) ResourceManager.getInstance().getCurrentResourceVersion();
            if(this.isKH1516AiServer()){
                sendExtendProtocol(Extend_RegisterResource, versionStr, 0, 1, false);
            }
            // 0xFFFF asks for the whole macro name list. The same two-byte buffer is reused after
            // the version byte has been sent.
            versionStr[0] = (byte) 0xFF;
            versionStr[1] = (byte) 0xFF;
            sendExtendProtocol(Extend_SystemMacro_NameListRequest, versionStr, 0, 2, false);
            inNormalProtocol = true;

            
            // With automatic login the picture is requested at once; otherwise startVideo must be
            // called elsewhere.
            if (ClientFrame.m_bAutoLogin == true)
            {
               startVideo();
            }
        
            while (true) {                
                int msgType = 0;
                switch (msgType = this.in.readUnsignedByte()) {
                    // Framebuffer update: one padding byte, a rectangle count, then for each
                    // rectangle x, y, width, height and a 32-bit encoding. After the rectangles,
                    // an incremental request for the whole screen is sent while the main frame is
                    // visible, which keeps updates arriving.
                    case 0: {// rfbFramebufferUpdate
                        this.in.readByte();
                        this.rectCount = this.in.readUnsignedShort();
                        for (int i = 0; i < rectCount; i++) {
                            this.rectX = this.in.readUnsignedShort();
                            this.rectY = this.in.readUnsignedShort();
                            this.rectW = this.in.readUnsignedShort();
                            this.rectH = this.in.readUnsignedShort();
                            this.rectEncoding = this.in.readInt();
                            // A rectangle with no area or with a non-zero x carries the colour
                            // depth in its x field.
                            if (rectW == 0 || rectH == 0 || rectX != 0) {
                                colorDepth = rectX;
                            }
                            // stop reading the remaining rectangles of this update
                            if (rectEncoding == 0xFFFFFF20) {
                                break;
                            }
                            // The break leaves the rectangle loop, so any rectangles after a size
                            // change in the same update are not read.
                            if (rectEncoding == 0xFFFFFF21) { // desktop size
                                this.framebufferWidth = rectW;
                                this.framebufferHeight = rectH;
                                this.onFramebufferSizeChanged();
                                this.updateVideoSettingState();
                                break;
                            }
                            // Encodings 0 and 7 and the three pseudo-encodings are accepted, but
                            // no payload bytes are read for them. An unknown encoding throws and
                            // ends the session, since the length of its payload is unknown.
                            switch (rectEncoding) {
                                case 0x0: // Raw
                                case 0x7:
                                    break;
                                case 0x15: // JPEG
                                    decodeRect(rectX, rectY, rectW, rectH);
                                    break;
                                case 0xFFFFFF10:
                                case 0xFFFFFF11:
                                case 0xFFFFFF18:
                                    break;
                                default:
                                    throw new Exception("Unknown RFB rectangle encoding " + rectEncoding);

                            }
                         }
                        if (ClientFrame.instance != null && ClientFrame.instance.isVisible()) {
                            this.writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, true);
                        }
                        break;
                    }
                    // Types 1 and 2 both only beep; no colour map bytes are read.
                    case 1: // SetColorMapEntries
                    case 2: { // Bell
                        Toolkit.getDefaultToolkit().beep();
                        break;
                    }
                    case 202: { // UserList
                        this.readUserList();
                        break;
                    }
                    // LED state: one value byte followed by two ignored bytes.
                    case 207: {// Write LED
                        byte value = this.in.readByte();
                        this.in.readShort();
                        this.m_nLed = value;
                        if (ClientFrame.getInstance() != null) {
                            ClientFrame.getInstance().setLED(value);
                        }
                        break;
                    }
                    case 201: { // OSDMessage
                        this.handleOsdMessage();
                        break;
                    }
                    case 208: { // Auto Adjust 
                        this.in.readByte();
                        this.in.readShort();
                        if (ClientFrame.theAutoSync != null) {
                            ClientFrame.theAutoSync.dispose();
                            ClientFrame.theAutoSync = null;
                        }
                        break;
                    }
                    // Extended data: a 32-bit type and length, then the payload, read unencrypted.
                    // handleExtendProtocol decrypts it itself when the type's high bit is set.
                    case 214: { // extended data (system macro, config etc.)
                        int type = this.in.readInt();
                        int len = this.in.readInt();
                        if (frameBuffer == null || frameBufferSize < len) {
                            frameBufferSize = len;
                            frameBuffer = new byte[frameBufferSize];
                        }
                        this.in.readFully(frameBuffer, 0, len);
                        handleExtendProtocol(type, frameBuffer, len);
                        break;
                    }
                    case 3: {
                        break;
                    }
                    // Any other type ends the session, because the length of its body is unknown.
                    default: {
                        System.err.println("Unknown RFB message type " + msgType);
                        throw new Exception("Unknown RFB message type " + msgType);
                    }
                }
                
                // m_bMsg84Ok is not part of this check, so a missing resolution reply is requested
                // again only while some other reply is also missing.
                boolean allOk = (m_iCard.m_bMsg3DOk)
                        && (m_iCard.m_bMsg3AOk)
                        && (m_iCard.m_bMsg47Ok)
                        && (m_iCard.m_bMsg41Ok)
                        && (m_iCard.m_bMsg44Ok)
                        && (m_iCard.m_bMsg4AOk)
                        && (m_iCard.m_bMsg49Ok)
                        && (m_iCard.m_bMsg80Ok);
                allMessagesOk = allOk;
                if (false == allOk) {
                    long now = GetCurrentTime();
                    // The loop sends its own retry batch only when neither it nor keepaliveTimer
                    // has sent one in the last 3000 ms.
                    if (now >= (lastKeepaliveTime + 3000)) {
                        try {
                            if (false == m_iCard.m_bMsg3AOk) {
                                this.sendRequest(0x3A);
                            }
                            if (false == m_iCard.m_bMsg4AOk) {
                                this.sendRequest(0x4A);
                            }
                            if (false == m_iCard.m_bMsg3DOk) {
                                this.sendRequest(0x3D);
                            }
                            if (false == m_iCard.m_bMsg47Ok) {
                                this.sendRequest(0x47);
                            }
                            if (false == m_iCard.m_bMsg44Ok) {
                                byte[] byUserOneBuffer = new byte[5];
                                byUserOneBuffer[0] = -1;
                                byUserOneBuffer[1] = (byte) localUserId;
                                byUserOneBuffer[2] = -1;
                                sendMessage(0x44, byUserOneBuffer, 3, "");
                            }

                            if (false == m_iCard.m_bMsg41Ok) {
                                this.sendRequest(0x41);
                            }
                            if (false == m_iCard.m_bMsg49Ok) {
                                this.sendRequest(0x49);
                            }
                            if (false == m_iCard.m_bMsg80Ok) {
                                this.sendRequest(GetDongleInfoMsgId);
                            }
                            if (false == m_iCard.m_bMsg84Ok) { //Source resolution
                                this.sendRequest(0x85);
                            }

                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        lastKeepaliveTime = GetCurrentTime();
                    }
                }
            }
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        } catch (Exception ex) {
        }

        // Reached when the loop ends on any error. The timers are stopped so they no longer send
        // on the closed connection.
        if (settleTimer != null) {
            scanPending = false;
            scanActive = false;
            settleTimer.stop();
        }
        if (keepaliveTimer != null) {
            keepaliveTimer.stop();
        }

        // No message appears when the user chose to exit or when automatic login is in use.
        if (!m_bUserExit && !ClientFrame.m_bAutoLogin) {
            CTools.showMessageDialog(null,"Lost server connection.","Message",JOptionPane.INFORMATION_MESSAGE);
        }
    
        if (ClientFrame.instance != null)
        {
            if(!ClientFrame.m_bAutoLogin || !ClientFrame.hasCalledDealExitFrame)
                ClientFrame.getInstance().dealExitFrame(true);
        }
    }

    /**
     * Scan modes 3 and 6 show the array view of thumbnails; every other mode draws the single
     * remote screen.
     */
    public synchronized void drawImage(Graphics g, Dimension ctnDimension) {
        if ((this.m_iCard.ISAutoScan == 3) || (this.m_iCard.ISAutoScan == 6)) {
            this.drawImageArray(g, ctnDimension);
        } else {
            this.drawImageScreen(g, ctnDimension);
        }
    }
    
    /**
     * Draws the panels on the page of the current port, collects the area outside them in garea,
     * and fills that area black at the end. Panels with no thumbnail, or whose port power is off,
     * get a shaded box whose blue value is i*18 % 255, for example 54 for i = 3. Labels are
     * 1-based, so station 0 port 2 reads "01-03".
     */
    public void drawImageArray(Graphics g, Dimension ctnDimension) {
        int w = this.videoPane.getWidth();
        int h = this.videoPane.getHeight();
        
        g.getFontMetrics();
        int cur = findPanelIndex(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort);
        if (this.m_panels.size() <= 0) {
            return;
        }
        // When the current port has no panel, the page of the first panel is shown.
        if ((cur < 0) || (cur >= this.m_panels.size())) {
            cur = 0;
        }
        CPanelDef panel = (CPanelDef) this.m_panels.get(cur);
        int curpage = panel.page;
        Rectangle rrg = new Rectangle(0, 0, w, h);
        Area garea = new Area(rrg);
        for (int i = 0; i < this.m_panels.size(); i++) {
            panel = (CPanelDef) this.m_panels.get(i);
            if (panel.page == curpage) {
                Rectangle rtmp = new Rectangle(panel.x, panel.y, panel.w, panel.h);
                Area atmp = new Area(rtmp);
                garea.subtract(atmp);
                if (panel.image == null || this.getPowerStatus(panel.stationId, panel.portId) != 1) {
                    int v = i * 18 % 255;
                    g.setColor(new Color(0, 50, v));
                    g.fill3DRect(panel.x + 5, panel.y + 5, panel.w - 10, panel.h - 10, false);
                    // draw black border 
                    g.setColor(Color.BLACK);
                    g.draw3DRect(panel.x, panel.y, panel.w, panel.h, false);
                    g.draw3DRect(panel.x + 1, panel.y + 1, panel.w - 2, panel.h - 2, false);
                    g.draw3DRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, false);
                    g.draw3DRect(panel.x + 3, panel.y + 3, panel.w - 6, panel.h - 6, false);
                    g.draw3DRect(panel.x + 4, panel.y + 4, panel.w - 8, panel.h - 8, false);
                    g.draw3DRect(panel.x + 5, panel.y + 5, panel.w - 10, panel.h - 10, false);
                    g.setColor(Color.WHITE);
                    g.setPaintMode();
                    g.drawString(String.format("%02d-%02d", panel.stationId + 1, panel.portId + 1), panel.x - 20 + panel.w / 2, panel.y + 20);
                    // The current port gets a yellow frame and a red label drawn over the white
                    // one.
                    if (this.m_iCard.m_nCurrentStation == panel.stationId && this.m_iCard.m_nCurrentPort == panel.portId) {
                        g.setColor(new Color(255, 255, 0));
                        g.draw3DRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, true);
                        g.setColor(new Color(255, 0, 0));
                        g.setPaintMode();
                        g.drawString(String.format("%02d-%02d", panel.stationId + 1, panel.portId + 1), panel.x - 20 + panel.w / 2, panel.y + 20);
                    }
                } else {
                    drawImagePanel(panel, g, ctnDimension);
                    // draw black border 
                    g.setColor(Color.BLACK);
                    g.draw3DRect(panel.x, panel.y, panel.w, panel.h, true);
                    g.draw3DRect(panel.x + 1, panel.y + 1, panel.w - 2, panel.h - 2, true);
                    // A port the user may not access gets a shaded inner frame; drawImagePanel has
                    // already painted it black.
                    if (getAccessLevel(panel.stationId, panel.portId, m_iCard.userID) == 2) {
                        int v = i * 18 % 255;
                        g.setColor(new Color(0, 50, v));
                        g.draw3DRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, false);
                    } else {
                        g.setColor(Color.BLACK);
                        g.draw3DRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, true);
                    }
                    g.setColor(Color.BLACK);
                    g.draw3DRect(panel.x + 3, panel.y + 3, panel.w - 6, panel.h - 6, true);
                    g.draw3DRect(panel.x + 4, panel.y + 4, panel.w - 8, panel.h - 8, true);
                    g.draw3DRect(panel.x + 5, panel.y + 5, panel.w - 10, panel.h - 10, false);
                    g.setColor(Color.WHITE);
                    g.drawString(String.format("%02d-%02d", panel.stationId + 1, panel.portId + 1), panel.x - 20 + panel.w / 2, panel.y + 20);
                    if (this.m_iCard.m_nCurrentStation == panel.stationId && this.m_iCard.m_nCurrentPort == panel.portId) {
                        g.setColor(new Color(255, 255, 0));
                        g.draw3DRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, true);
                        g.setColor(new Color(255, 0, 0));
                        g.drawString(String.format("%02d-%02d", panel.stationId + 1, panel.portId + 1), panel.x - 20 + panel.w / 2, panel.y + 20);
                    }
                }
            }
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(Color.BLACK);
        g2d.fill(garea);
    }
    
    /**
     * Sets m_nXPos and m_nYPos to the thumbnail corner, 5 pixels inside the panel, then draws the
     * top-left (w-10) by (h-10) part of the stored thumbnail. resizeImage and resizePorts make
     * thumbnails exactly that size.
     */
    public void drawImagePanel(CPanelDef panel, Graphics g, Dimension ctnDimension) {
        this.m_nXPos = panel.x + 5;
        this.m_nYPos = panel.y + 5;
        if (getAccessLevel(panel.stationId, panel.portId, m_iCard.userID) == 2) {
            g.setColor(Color.BLACK);
            g.fillRect(this.m_nXPos, this.m_nYPos, panel.w - 10, panel.h - 10);
        } else {
            g.drawImage(panel.image, this.m_nXPos, this.m_nYPos, this.m_nXPos + panel.w - 10, this.m_nYPos + panel.h - 10, 0, 0, panel.w - 10, panel.h - 10, null);
        }
    }

    /**
     * Without access, the whole area is black. Otherwise the picture is centred: a container 1280
     * wide with a framebuffer 1024 wide gives m_nXPos 128, and negative offsets become 0. scaleX
     * and scaleY record the drawn size for pointer mapping.
     */
    public void drawImageScreen(Graphics g, Dimension ctnDimension) {
        int w = this.videoPane.getWidth();
        int h = this.videoPane.getHeight();
        
        if (getAccessLevel(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort, m_iCard.userID) == 2) {//black screen no access
            g.setColor(Color.BLACK);
            g.fillRect(0,0,ctnDimension.width,ctnDimension.height);
            return;
        }

        BufferedImage image = this.imageCenter.getRenderImage();

        if (image != null) {
            this.m_nXPos = (ctnDimension.width - this.framebufferWidth) / 2;
            this.m_nYPos = (ctnDimension.height - this.framebufferHeight) / 2;
            if (this.m_nXPos < 0) {
                this.m_nXPos = 0;
            }
            if (this.m_nYPos < 0) {
                this.m_nYPos = 0;
            }
            // In full-screen mode the picture is shrunk to the screen only when the framebuffer is
            // at least as large in both dimensions; otherwise it is drawn 1:1 in the centre.
            if (ClientFrame.getInstance().m_bFullMode) {
                int destw = ClientFrame.getInstance().screenSize.width;
                int desth = ClientFrame.getInstance().screenSize.height;
                if (ClientFrame.getInstance().screenSize.width <= this.framebufferWidth
                        && ClientFrame.getInstance().screenSize.height <= this.framebufferHeight) {
                    g.drawImage(image, 0, 0, ClientFrame.getInstance().screenSize.width, ClientFrame.getInstance().screenSize.height, 0, 0, this.framebufferWidth, this.framebufferHeight, null);
                    this.scaleX = destw;
                    this.scaleY = desth;
                } else {
                    g.drawImage(image, this.m_nXPos, this.m_nYPos, this.m_nXPos + this.framebufferWidth, this.m_nYPos + this.framebufferHeight, 0, 0, this.framebufferWidth, this.framebufferHeight, null);
                    this.scaleX = this.framebufferWidth;
                    this.scaleY = this.framebufferHeight;
                }
            } else {
                // Stretching in a window draws the picture over the whole pane, starting at its
                // corner.
                if (this.m_bStretch) {
                    if (ClientFrame.getInstance().m_bFullMode) {
                        int destw = w;
                        int desth = h;
                        if (w > this.framebufferWidth) {
                            destw = this.framebufferWidth;
                        }
                        if (h > this.framebufferHeight) {
                            desth = this.framebufferHeight;
                        }
                        this.scaleX = destw;
                        this.scaleY = desth;
                        g.drawImage(image, this.m_nXPos, this.m_nYPos, this.m_nXPos + destw, this.m_nYPos + desth, 0, 0, this.framebufferWidth, this.framebufferHeight, null);
                    } else {
                        
                        if (this.m_bStretch) {
                            this.m_nXPos = 0;
                            this.m_nYPos = 0;
                            w = this.videoPane.getWidth();
                            h = this.videoPane.getHeight();
                        }
                        g.drawImage(image, this.m_nXPos, this.m_nYPos, this.m_nXPos + w, this.m_nYPos + h, 0, 0, this.framebufferWidth, this.framebufferHeight, null);
                        this.scaleX = w - this.m_nXPos;
                        this.scaleY = h - this.m_nYPos;
                    }
                } else {
                    g.drawImage(image, this.m_nXPos, this.m_nYPos, this.m_nXPos + this.framebufferWidth, this.m_nYPos + this.framebufferHeight, 0, 0, this.framebufferWidth, this.framebufferHeight, null);
                }
            }
            
            // Black bars cover the margins left by centring.
            if (this.m_nYPos > 0) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, ctnDimension.width, this.m_nYPos);
                g.fillRect(0, this.m_nYPos + this.framebufferHeight, ctnDimension.width, ctnDimension.height - this.m_nYPos);
            }
            if (this.m_nXPos > 0) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, this.m_nXPos, ctnDimension.height);
                g.fillRect(ctnDimension.width - this.m_nXPos, 0, ctnDimension.width, ctnDimension.height);
            }
        }
    }
    
    /**
     * True while the image center has no image to render. Key flushing and video-setting updates
     * wait for an image.
     */
    public boolean isNull(){
        if(this.imageCenter.getRenderImage() == null){
            return true;
        }
        return false;
    }
    
    /**
     * In stretch mode the scaled position of the changed area is not computed, so everything from
     * the rectangle's corner to the pane size is repainted.
     */
    private void repaintRect(int rectX, int rectY, int rectW, int rectH) {
        if (this.m_bStretch) {
            this.videoPane.repaint(this.m_nXPos + rectX, this.m_nYPos + rectY, this.videoPane.getWidth(), this.videoPane.getHeight());
        } else {
            this.videoPane.repaint(this.m_nXPos + rectX, this.m_nYPos + rectY, rectW, rectH);
        }
    }
    
    /**
     * Pointer messages are type 5 with a button mask and big-endian x and y. In array view a press
     * selects a port and sends no pointer message. Each event restarts the refresh timer.
     */
    final synchronized void writePointerEvent(MouseEvent e) throws IOException {
        if (!this.inNormalProtocol) {
            return;
        }
        if( m_iCard.ISUpgrading == 1)
            return;
            
        if(this.checkArrayClick(e) == 1 )
            return;
        startTimer();

        int modify = e.getModifiers();
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            // Middle is 2, right is 4, left is 1. Right with left, whether both are held in this
            // event or left was the previous press, gives 5, and left after a right press gives 5
            // as well.
            if ((modify & MouseEvent.BUTTON2_MASK) != 0) {
                buttonMask = 2;
            } else if ((modify & MouseEvent.BUTTON3_MASK) != 0) {
                buttonMask = 4;
                modify &=~ MouseEvent.BUTTON3_MASK;
                if ((modify & MouseEvent.BUTTON1_MASK) != 0) {
                    buttonMask = 5;
                }
                if (lastButtonMask == 1) {
                    buttonMask = 5;
                }
            } else {
                buttonMask = 1;
                if (lastButtonMask == 4) {
                    buttonMask = 5;
                }
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            buttonMask = 0;
        }

        // Kept for the next event, including 0 after a release.
        lastButtonMask = buttonMask;

        this.mouseLength = 0;
        int x = e.getX();
        int y = e.getY();
        // Coordinates become relative to the drawn picture; clicks in the left or top margin are
        // clamped to 0.
        x -= m_nXPos;
        y -= m_nYPos;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        double dTempX, dTempY;
        // Scales back to framebuffer pixels. On a pane 800 wide showing a framebuffer 1600 wide, x
        // = 400 becomes 400 * 1600 / 800 = 800.
        if (m_bStretch) {
            dTempX = x * framebufferWidth / scaleX;
            dTempY = y * framebufferHeight / scaleY;
            x = (int) dTempX;
            y = (int) dTempY;
        }

        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screensize.width;
        int screenHeight = screensize.height;

        // None of these branches change x or y. In full-screen mode with a screen larger than the
        // framebuffer, the mismatch is only logged.
        if (ClientFrame.getInstance().m_bFullMode) {
            if (screenWidth > this.framebufferWidth || screenHeight > this.framebufferHeight) {
                System.out.println("Mouse not sync\n");
            } else {
                dTempX = (double) x;
                dTempY = (double) y;
                x = (int) dTempX;
                y = (int) dTempY;
            }
        } else {
            if (!m_bStretch) // When not stretch, no need to calculate the cursor position
            {
                 dTempX = (double) x;
                 dTempY = (double) y;
                 x = (int) dTempX;
                 y = (int) dTempY;
            }
        }
        this.mouseBuffer[this.mouseLength++] = 5;
        this.mouseBuffer[this.mouseLength++] = (byte) buttonMask;
        this.mouseBuffer[this.mouseLength++] = (byte) (x >> 8);
        this.mouseBuffer[this.mouseLength++] = (byte) (x);
        this.mouseBuffer[this.mouseLength++] = (byte) (y >> 8);
        this.mouseBuffer[this.mouseLength++] = (byte) y;
        // Bytes 1 to 5 are encrypted before sendData, which may wrap the already encrypted bytes a
        // second time.
        try {
            this.sendCipher.update(mouseBuffer, 1, this.mouseLength - 1, mouseBuffer, 1);
        } catch (ShortBufferException ex) {
        }
        this.sendData(mouseBuffer, 0, this.mouseLength);
    }

    /**
     * Sends nothing during an upgrade. When the crypt center asks for it, the bytes are
     * re-encrypted, starting at position 0, into an Extend_EncyrptData frame; callers pass offset
     * 0. Otherwise the bytes are written as they are.
     */
    private void sendData(byte[] datain, int offset, int inlen) throws IOException {
        if( this.m_iCard.ISUpgrading == 1)
            return;
        if (m_crypt.needEncrypt(Extend_EncyrptData)) {
            CryptData cd = new CryptData();
            cd.datain = datain;
            cd.inlen = inlen;
            cd.inpos = 0;
            if (m_crypt.EncryptData(Extend_EncyrptData, cd) != null) {
                sendEncryptProtocol(Extend_EncyrptData, cd.algo, cd.encrypted_size, cd.dataout, 0, cd.outlen);
        }
        } else {
            this.out.write(datain, offset, inlen);
        }
    }

    /**
     * Builds the same pointer frame as writePointerEvent, but with no array-click handling and no
     * stretch scaling. Bit 0x10 or 0x08 marks the mode. Both bits are cleared from buttonMask
     * after the buffer is built, so later events carry only button bits.
     */
    final synchronized void writeMouseModeEvent(MouseEvent e, boolean mo) throws IOException {
        if (!this.inNormalProtocol) {
            return;
        }
        if( m_iCard.ISUpgrading == 1)
            return;
        int modify = e.getModifiers();
        
        if (e.getID() == MouseEvent.MOUSE_PRESSED){
            if ((modify & MouseEvent.BUTTON2_MASK) != 0){
                buttonMask = 2;
            } else if ((modify & MouseEvent.BUTTON3_MASK) != 0) {
                buttonMask = 4;
            } else {
                buttonMask = 1;
            }
        } else if ( e.getID() == MouseEvent.MOUSE_RELEASED){
            buttonMask = 0;
        }
        if( mo){
            buttonMask |= 0x10;
        } else {
            buttonMask |= 0x08;
        }
        this.mouseLength = 0;
        int x = e.getX();
        int y = e.getY();
        x -= m_nXPos;
        y -= m_nYPos;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        this.mouseBuffer[this.mouseLength++] = 5;
        this.mouseBuffer[this.mouseLength++] = (byte) buttonMask;
        this.mouseBuffer[this.mouseLength++] = (byte) (x >> 8);
        this.mouseBuffer[this.mouseLength++] = (byte) (x);
        this.mouseBuffer[this.mouseLength++] = (byte) (y >> 8);
        this.mouseBuffer[this.mouseLength++] = (byte) y;
        buttonMask &= ~0x08;
        buttonMask &= ~0x10;
        try {
            this.sendCipher.update(mouseBuffer, 1, this.mouseLength - 1, mouseBuffer, 1);
        } catch (ShortBufferException ex) {
        }
        this.sendData(mouseBuffer, 0, this.mouseLength);
    }
    
    /**
     * Sends a type-3 key message with key 0, encrypted after its first byte, then empties every
     * key slot without sending what the slots held. The checks look at ClientFrame.m_rfb rather
     * than this.
     */
    public synchronized void flushKeyEvent(){
        if(ClientFrame.m_rfb.isNull()){
            return;
        }
        if(!ClientFrame.m_rfb.inNormalProtocol){
            return;
        }
        if( ClientFrame.m_rfb.m_iCard != null && ClientFrame.m_rfb.m_iCard.ISUpgrading == 1)
            return;
        byte [] Buf = new byte[4];
        Buf[0] = -45;
        Buf[1] = 3;
        Buf[2] = 0;
        Buf[3] = 0;
        try {
            this.sendCipher.update(Buf, 1, 3, Buf, 1);
        } catch (ShortBufferException ex) {
        }
        try {
            this.sendData(Buf,0, Buf.length);
        } catch (IOException ex) {
        }
        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            this.resetKey(i);
        }
    }

    /**
     * Frame: 0xD0, the command, then a 16-bit code with its low byte first; unencrypted.
     */
    final synchronized void sendVideoCommand(int cmd, int code) {
        try {
            byte[] msg = new byte[4];
            msg[0] = -48;
            msg[1] = (byte) cmd;
            msg[2] = (byte) code;
            msg[3] = (byte) (code >> 8);
            this.out.write(msg, 0, 4);
        } catch (IOException ex) {
        }
    }

    /**
     * The code is tolerance * 8 + quality, so quality 3 with tolerance 2 gives 19. quality must
     * stay below 8, or it runs into the tolerance bits.
     */
    static void sendSwitchCommand(int quality, int tolerance) {
        ClientFrame.m_rfb.sendVideoCommand(5, (tolerance << 3) + quality);
    }
   
    /**
     * When enabled, 0xFF goes in the high byte: on with mode 2 sends 0xFF02, and off sends 2.
     */
    static void sendMiscCommand(boolean onoff, int colormode) {
        int m = onoff ? 0xFF00 | colormode : colormode;
        ClientFrame.m_rfb.sendVideoCommand(7, m );
    }
    
    /**
     * Returns "" for an unknown id, so message texts then show an empty name.
     */
    String getUsername(int uid) {
        for (int i = 0; i < this.userList.size(); i++) {
            CUserInfo ui = (CUserInfo) this.userList.get(i);
            if (ui.id == uid) {
                return ui.name;
            }
        }
        return "";
    }
    
    /**
     * Walks the list in order and returns at the first match: 1 when another user holds KVM or KM,
     * 2 when this user holds KVM, 3 when this user holds KM, and 0 otherwise. When several users
     * hold locks, the list order decides the result.
     */
    public int isKVMOccupied(){
        for (int i = 0; i < this.userListModel.size(); i++) {
            CUserInfo ui = (CUserInfo) this.userListModel.get(i);
            if (((ui.flags & 0x02) == 0x02 || (ui.flags & 0x04)==0x04) && (ui.id != localUserId)) {
                return 1;
            }
            if(ui.id == localUserId){
                if((ui.flags & 0x02) == 0x02){
                    return 2;
                }
                if((ui.flags & 0x04)==0x04){
                    return 3;
                }
            }
        }
        return 0;
    }
    
    /**
     * Like isKVMOccupied, except that another user's KM lock alone does not count.
     */
    public int isKVMVideoOccupied() {
        for (int i = 0; i < this.userListModel.size(); i++) {
            CUserInfo ui = (CUserInfo) this.userListModel.get(i);
            if (((ui.flags & 0x02) == 0x02) && (ui.id != localUserId)) {
                return 1;
            }
            if (ui.id == localUserId) {
                if ((ui.flags & 0x02) == 0x02) {
                    return 2;
                }
                if ((ui.flags & 0x04) == 0x04) {
                    return 3;
                }
            }
        }
        return 0;
    }
    
    /**
     * Bit 0x01 marks chat as disabled. The result is false when this user is not in the list.
     */
    public boolean isChatEnable(){
        for (int i = 0; i < this.userListModel.size(); i++) {
            CUserInfo ui = (CUserInfo) this.userListModel.get(i);
            if (ui.id == localUserId) {
                if ((ui.flags & 0x01) == 0x01) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Generates an RC4 key, reads a length-prefixed RSA public key, sends the RSA-encrypted key,
     * and initialises both control ciphers with it. Returns false when the announced key length is
     * not positive. m_vidcipher is only created here; AuthVNC keys it.
     */
    private Boolean exchangeSessionKey() {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("RC4");
            SecretKey skey = kgen.generateKey();
            
            int nSize = this.in.readInt();
            if (nSize <= 0) {
                return false;
            }
            
            byte[] byPubKey = new byte[nSize];
            this.in.readFully(byPubKey);
            if (byPubKey.length <= 0) {
                return false;
            }
            
            RSAPublicKey pubkey = RsaCipher.SetPublicKey(byPubKey);
            RsaCipher tRsa = new RsaCipher(pubkey);
            byte[] bSessionKey = tRsa.ecipher.doFinal(skey.getEncoded());
            this.out.write(bSessionKey);
            if (bSessionKey.length <= 0) {
                return false;
            }
            
            this.sendCipher = Cipher.getInstance("RC4");
            this.recvCipher = Cipher.getInstance("RC4");
            this.m_vidcipher = Cipher.getInstance("RC4");
            
            this.sendCipher.init(Cipher.ENCRYPT_MODE, skey);
            this.recvCipher.init(Cipher.DECRYPT_MODE, skey);
        } catch (InvalidKeyException ex) {
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Clears a slot without cancelling its timer. findAndPostKey cancels the timer before calling
     * this.
     */
    public void resetKey(int i){
        keySlots[i].keyCode = 0;
        keySlots[i].state = 0;
        keySlots[i].timer = null;
        keySlots[i].index = i;
        keySlots[i].timestamp = 0L;
        keySlots[i].inUse = 0;
    }
    
    /**
     * Stores the event in the first free slot with the current time. A press also schedules a
     * KeyDownUpTask for that slot after 200 ms. When all eight slots are taken, the event is sent
     * at once.
     */
    public void saveKeyToArray(int state, int k){
        int i;
        for (i = 0; i < KEY_ARRAY_LENGTH; i++) {
            if (keySlots[i].inUse == 0) {
                keySlots[i].inUse = 1;
                keySlots[i].keyCode = k;
                keySlots[i].state = state;
                keySlots[i].index = i;
                if (state == 0) { // key pressed
                    keySlots[i].timer = new java.util.Timer();
                    keySlots[i].timer.schedule(new KeyDownUpTask(i, this), 200L);
                }
                keySlots[i].timestamp = GetCurrentTime();
                break;
            }
        }
        
        if (i >= KEY_ARRAY_LENGTH) {
            writeKeyEventNew(state, k);
        }
    }
    
    /**
     * Handles every slot that holds the same key: its timer is cancelled, a press and release pair
     * is sent, stored releases older than any remaining held key are flushed, and the slot is
     * cleared. When no slot matches, the event is sent on its own.
     */
    public void findAndPostKey(int state, int k){
        boolean isFindKey = false;
        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            if (keySlots[i].inUse == 1 && keySlots[i].keyCode == k) {
                keySlots[i].timer.cancel();
                this.writeKeyEventDownUp(state, k);

                this.releasePendingKeys(i);
                this.resetKey(i);
                isFindKey = true;
            }
        }
        if (!isFindKey) {
            this.writeKeyEventNew(state, k);
        }
    }

    // sends the stored released keys older than the earliest held key, oldest first
    final void releasePendingKeys(int id) {
        // base_ms starts one above the earliest hold time, so a release stamped in the same
        // millisecond as the held press still counts as older. With a held press at 100 and
        // releases at 90 and 120, only the release at 90 is sent. With no other held key, every
        // stored release goes out, oldest first.
        long earliest_ms = getEarliestHoldTick(id);
        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            long base_ms = earliest_ms + 1;
            int currentid = -1;
            int state, key;
            
            for (int j = 0; j < KEY_ARRAY_LENGTH; j++) {
                if (keySlots[j].inUse != 0 && keySlots[j].state == 2) {
                    if (keySlots[j].timestamp < base_ms) {
                        base_ms = keySlots[j].timestamp;
                        currentid = j;
                    }
                }
            }
            if (currentid < 0) {
                break;
            }
            state = keySlots[currentid].state;
            key = keySlots[currentid].keyCode;
            writeKeyEventNew(state, key);
            resetKey(currentid);
        }
    }    

    /**
     * True when any slot still holds a press that has not been sent.
     */
    final Boolean hasPressedKey() {
        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            if (keySlots[i].inUse != 0 && keySlots[i].state == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the earliest time of a stored press other than slot nExceptID. When there is none it
     * returns a sentinel 15 below Long.MAX_VALUE, so the +1 in releasePendingKeys cannot overflow.
     */
    long getEarliestHoldTick(int nExceptID) {
        long base_ms = 9223372036854775792L;

        for (int i = 0; i < KEY_ARRAY_LENGTH; i++) {
            if ((keySlots[i].inUse != 0) && (keySlots[i].state == 0) && (i != nExceptID)) {
                if (keySlots[i].timestamp < base_ms) {
                    base_ms = keySlots[i].timestamp;
                }
            }
        }
        return base_ms;
    }
    
    /**
     * Builds two four-byte key messages, press (1) then release (0). Each is encrypted after its
     * first byte, in that order, and both are sent together as eight bytes; the order of the two
     * update calls must match their order on the wire.
     */
    public synchronized void writeKeyEventDownUp(int state, int k) {
        if (!this.inNormalProtocol) {
            return;
        }
        if (m_iCard.ISSkipMode == 1 || m_iCard.ISUpgrading==1) {
            return;
        }
        
        startTimer();
        byte[][] buf = new byte[2][4];
        buf[0][0] = -45;
        buf[0][1] = (byte) 1;
        buf[0][2] = (byte) (k >> 8);
        buf[0][3] = (byte) k;

        buf[1][0] = -45;
        buf[1][1] = (byte) 0;
        buf[1][2] = (byte) (k >> 8);
        buf[1][3] = (byte) k;
        try {
            this.sendCipher.update(buf[0], 1, 3, buf[0], 1);
            this.sendCipher.update(buf[1], 1, 3, buf[1], 1);
            byte[] send = new byte[8];
            send[0] = buf[0][0];
            send[1] = buf[0][1];
            send[2] = buf[0][2];
            send[3] = buf[0][3];
            send[4] = buf[1][0];
            send[5] = buf[1][1];
            send[6] = buf[1][2];
            send[7] = buf[1][3];
            this.sendData(send, 0, send.length);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Maps the slot state to the wire value: 0 becomes 1 (press), 2 stays 2, and anything else
     * becomes 0. Nothing is sent in skip mode or during an upgrade.
     */
    public synchronized void writeKeyEventNew(int state, int k) {
        if (!this.inNormalProtocol) {
            return;
        }
        if (m_iCard.ISSkipMode == 1 || m_iCard.ISUpgrading==1) {
            return;
        }
        
        startTimer();
        
        int n = 0;
        if (state == 0) {
            n = 1;
        }
        byte[] event = new byte[4];
        event[0] = -45;
        event[1] = (byte) ((state == 2) ? 2 : (n != 0) ? 1 : 0);
        event[2] = (byte) (k >> 8);
        event[3] = (byte) k;
        try {
            this.sendCipher.update(event, 1, 3, event, 1);
            this.sendData(event, 0, event.length);
        } catch (Exception ex) {
        }
    }
    
    /**
     * A four-byte 0xC9 frame with zero length. USB start and USB stop also start and stop the
     * 20-second ping timer.
     */
    public synchronized void sendControlMsg(int nType) throws IOException, ShortBufferException{
        int count = 0;
        byte b[] = new byte[16];
        b[count++] = -55; //C9
        b[count++] = (byte) nType;
        b[count++] = 0;
        b[count++] = 0;
        this.sendCipher.update(b, 1, count - 1, b, 1);
        this.out.write(b, 0, count);
        if (nType == rfbMsgUSBStart) {
            m_PingTimer.start();
        } else if (nType == rfbMsgUSBStop){
              m_PingTimer.stop();
        }
    }
    
    /**
     * A payload whose id has the high bit set is decrypted with the control stream before
     * dispatch; the reader thread handles one message at a time, so this stays in step with OSD
     * decryption. Unknown ids are ignored, and the method always returns true.
     */
    private boolean handleExtendProtocol(int nID, byte[] byBuffer, int nSize) {
        if ((nID & 0x80000000) != 0L) {
            try {
                nID &= 0x7FFFFFFF;
                recvCipher.update(byBuffer, 0, nSize, byBuffer, 0);
            } catch (ShortBufferException ex) {
                Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        switch (nID) {
            case Extend_SetKey:
                m_crypt.SetKey(byBuffer);
                break;
            // The first two ints are the algorithm and the encrypted size, and the ciphertext
            // starts at byte 8. The decrypted output is pushed back into the input stream, where
            // the run loop reads it as ordinary messages.
            case Extend_EncyrptData: {
                CryptData cd = new CryptData();
                cd.algo = CTools.getIntBig(byBuffer, 0);
                nSize -= 4;
                cd.encrypted_size = CTools.getIntBig(byBuffer, 4);
                nSize -= 4;
                cd.inlen = nSize;
                cd.datain = byBuffer;
                cd.inpos = 8;

                if (m_crypt.DecryptData(cd) != null) {
                    this.in.insertBuffer(cd.dataout, 0, cd.outlen);
                }
                break;
            }
            // The reply ends the busy state started by a mouse sync request before mouseSyncTimer
            // would.
            case Extend_MouseSynMode:// Set Mouse Sync Mode
                ClientFrame.getInstance().m_osdbar.dealSetMouseMode(byBuffer[0]);
                mouseSyncReplied = true;
                mouseSyncBusy = false;
                break;
            case Extend_SystemMacro:
                ClientFrame.getInstance().onSystemMacroData(byBuffer, 0, nSize);
                break;
            case Extend_UserConfig:
                ClientFrame.getInstance().onUserConfigData(byBuffer, 0, nSize);
                break;
            case Extend_VMMode:
                CVMManager.getInstance().handleRequest(byBuffer, nSize);
                break;
            case Extend_Certificate: {
                String msg = "Operation failed.";
                if (byBuffer[0] == Certificate_Result_OK) {
                    msg = "Operation succeeded.";
                }
                CTools.showMessageDialog(ClientFrame.getInstance().m_icardOSD, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
                break;
            }
            case Extend_NtpService:
                ClientFrame.getInstance().dealAdjustTimeResult(byBuffer, 0);
                break;
            case Extend_UploadFirmware:
                ClientFrame.getInstance().dealUploadFirmwareResult(byBuffer[0]);
                break;
            case Extend_ResourceData:
                ResourceManager.getInstance().loadResourceData(byBuffer, 0, nSize);
                break;
            case Extend_SystemMacro_NameList:
                ClientFrame.getInstance().onMacroNameData(byBuffer, 0);
                break;
            case Extend_UpgradeDongleFirmware:
                ClientFrame.getInstance().dealSendingUpgradeDongleFileResult(byBuffer[0]);
                break;
            // The download handlers expect the OSD dialog and its download page to exist.
            case Extend_Download_WinClient:
                ClientFrame.getInstance().DownloadAppFile(byBuffer, nSize, 0);
                ClientFrame.getInstance().m_icardOSD.m_downloadDlg.enablebutton(0);
                break;
            case Extend_Download_JavaClient:
                ClientFrame.getInstance().DownloadAppFile(byBuffer, nSize, 1);
                ClientFrame.getInstance().m_icardOSD.m_downloadDlg.enablebutton(1);
                break;
            case Extend_Config_Backup:
                ClientFrame.getInstance().DownloadBackupFile(byBuffer, nSize);
                break;
            case Extend_Config_Restore:
                ClientFrame.getInstance().dealRestoreResult(byBuffer[0]);
                break;
            case Extend_Download_LogServer:
                ClientFrame.getInstance().DownloadAppFile(byBuffer, nSize, 2);
                ClientFrame.getInstance().m_icardOSD.m_downloadDlg.enablebutton(2);
                break;
            case Extend_Download_PONServer:
                ClientFrame.getInstance().DownloadAppFile(byBuffer, nSize, 3);
                ClientFrame.getInstance().m_icardOSD.m_downloadDlg.enablebutton(3);

                break;                
        }
        return true;
    }

    /**
     * 17-byte header: 0xD6, then four ints: the id, the payload length plus 8, the algorithm, and
     * the encrypted size. The payload follows unchanged, without the RC4 control stream.
     */
    public synchronized void sendEncryptProtocol(int nID, int algo, int outlen, byte[] buffer, int startPos, int nSize) throws IOException {
        byte[] Buf = new byte[20];

        Buf[0] = -42;//D6
        CTools.putIntBig(Buf, 1, nID);
        CTools.putIntBig(Buf, 5, nSize + 8);
        CTools.putIntBig(Buf, 9, algo);
        CTools.putIntBig(Buf, 13, outlen);
        this.out.write(Buf, 0, 17);
        this.out.write(buffer, startPos, nSize);
    }
    
    /**
     * 9-byte header: 0xD6, the id with its high bit set when encrypting, and the payload length.
     * The header stays in clear. With bEncrypt, the payload is encrypted in place into the
     * caller's buffer from index 0, and callers in this class pass startPos 0.
     */
    public synchronized void sendExtendProtocol(int nID, byte[] buffer, int startPos, int nSize, boolean bEncrypt) throws IOException, ShortBufferException {
        if (bEncrypt == true) {
            nID |= 0x80000000;
        }
        byte[] Buf = new byte[20];
        
        Buf[0] = -42;//D6
        CTools.putIntBig(Buf, 1, nID);
        if (bEncrypt == true) {
            sendCipher.update(buffer, startPos, nSize, buffer, 0);
        }
        CTools.putIntBig(Buf, 5, nSize);
        this.out.write(Buf, 0, 9);
        this.out.write(buffer, startPos, nSize);
    }

    /**
     * Sends an empty payload; the reply arrives as Extend_SystemMacro.
     */
    public void sendRequestSystemMacro(){
        try {
            sendExtendProtocol(Extend_SystemMacro_Request, new byte[0], 0, 0, false);
        } catch (Exception ex) {
            Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The name is always copied into config.currentMacroName. Only when IcardDialog holds a valid
     * station and port is it also stored for that port and sent as station, port, then the nLength
     * name bytes.
     */
    public void saveCurrentSystemMacroName(byte[] data,int nstartPos, int nLength) {
        try {
            System.arraycopy(data, nstartPos, this.config.currentMacroName, 0, nLength);
            
            int nStation = IcardDialog.m_currentStation;
            int nPort = IcardDialog.m_currentPort;
            if ((nStation < 0) || (nStation > 15) || (nPort < 0) || (nPort > 15)) {
                return;
            }
            System.arraycopy(data, nstartPos, this.m_iCard.MacroNameList[nStation][nPort], 0, nLength);
            byte[] sendData = new byte[nLength+2];
            sendData[0] = (byte) nStation;
            sendData[1] = (byte) nPort;
            System.arraycopy(data, nstartPos, sendData, 2, nLength);
            
            sendExtendProtocol(Extend_SystemMacro_CurrentName, sendData, 0, sendData.length, false);
        } catch (Exception ex) {
            Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    public void sendSaveSystemMacro(byte[] data,int nstartPos, int nLength) {
        try {
            sendExtendProtocol(Extend_SystemMacro, data, nstartPos, nLength, false);
        } catch (Exception ex) {
            Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * 0xCD followed by three zero bytes; the last three are encrypted.
     */
    final synchronized void sendInfoRequest() {
        byte[] Buf = new byte[4];
        Buf[0] = -51;//CD
        Buf[1] = 0;
        Buf[2] = 0;
        Buf[3] = 0;
        try {
            this.sendCipher.update(Buf, 1, 3, Buf, 1);
            if (this.out != null) {
                this.out.write(Buf);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Shows the video frame (the login and OSD windows are hidden) and asks for the picture.
     */
    void showRemoteView() {
        ClientFrame.getInstance().showOSDDialog(false);
    }

    /**
     * The four-byte header is the length field with its first byte replaced by 0xCE. Header bytes
     * 1 to 3 and the body are encrypted in place, so the caller's body array is changed.
     */
    final synchronized boolean sendInfoBody(byte[] byInfoBody, int nBodyLen) {
        byte[] byInfoLen = new byte[4];
        CTools.putIntBig(byInfoLen, 0, nBodyLen);
        byInfoLen[0] = -50; //CE
        if (this.out == null) {
            return false;
        }
        try {
            this.sendCipher.update(byInfoLen, 1, 3, byInfoLen, 1);
            this.out.write(byInfoLen);
            this.sendCipher.update(byInfoBody, 0, nBodyLen, byInfoBody, 0);
            this.out.write(byInfoBody, 0, nBodyLen);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Upload layout: kind, certificate length, certificate, key length, key, so size is 9 plus
     * both lengths; the array has 11 spare bytes that are not sent. Reset sends only the kind
     * byte. Both go out encrypted, and false means the send threw.
     */
    public boolean sendCertAndKey(int kind, byte[] cert, byte[] key) {
        try {
            int size = 0;
            byte[] data = null;
            if (kind == Certificate_Upload) {
                data = new byte[cert.length + key.length + 5 + 15];
                data[0] = (byte) kind;
                CTools.putIntBig(data, 1, cert.length);
                size = 5;
                System.arraycopy(cert, 0, data, size, cert.length);
                size += cert.length;
                CTools.putIntBig(data, size, key.length);
                size += 4;
                System.arraycopy(key, 0, data, size, key.length);
                size += key.length;
            } else {
                data = new byte[1];
                data[0] = (byte) kind;
                size++;
            }
            sendExtendProtocol(Extend_Certificate, data, 0, size, true);
        } catch (Exception ex) {
            Logger.getLogger(CRfbClient.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
    // To judge whether the version is 1516Ai
    public boolean isKH1516AiServer()
    {
        return this.kh1516Server;
    }
    
    /**
     * Only level 2 (no access) excludes a port; view-only ports count as accessible.
     */
    public boolean hasPortAccess(int nStation, int nPort)
     {
         boolean bItemWanted = true;
         int nNoAccess = 2;
 
         if(this.getAccessLevel(nStation, nPort, m_iCard.userID) == nNoAccess) // no access
         {
             bItemWanted = false; // No this item
         }
         return bItemWanted;
     }


    /**
     * Applies the OSD list mode from the high nibble of OsdPidMode: 1 keeps quick-view ports, 2
     * keeps powered ports, 3 keeps ports that are both, and 0 keeps every accessible port.
     */
    public boolean isItemWanted(int nStation, int nPort)
     {
         boolean bItemWanted = true;
         int nNoAccess = 2;
         int nQuickViewMode = -1;
  
         if(this.getAccessLevel(nStation, nPort, m_iCard.userID) == nNoAccess) // no access
         {
             bItemWanted = false; // No this item
             return bItemWanted; // return false directly
         }
         else
         {
             nQuickViewMode = this.getOSDListMode();
             if(nQuickViewMode == 1) // QuickView mode
             {
                 if(this.isQuickView(nStation, nPort)== 0)
                 {
                     bItemWanted = false;// No this item
                 }
             }
             else if(nQuickViewMode == 2) // displayed power on port mode
             {
                 if(this.getPowerStatus(nStation, nPort)== 0)
                 {
                     bItemWanted = false;// No this item
                 }
             }
             else if(nQuickViewMode == 3)
             {
                 if((this.isQuickView(nStation, nPort) == 0) || (this.getPowerStatus(nStation, nPort) == 0))
                 {
                     bItemWanted = false;// No this item
                 }
             }
             return bItemWanted;
         }
     }
    
    /**
     * Rebuilds the port and panel lists, lays the panels out in a grid, and clears every
     * thumbnail. With a pane 1000 wide, 4 columns and the 4:3 ratio, panels are 250 by 187. A
     * usable height of 600 fits 3 rows, so 12 panels share page 0 and the 13th starts page 1.
     */
    public void initArray()
     {
         int h;
         ClientFrame.getInstance().resetVideoPane();
         this.initPort();
         this.initPanel();
         int w = this.videoPane.getWidth();
         h = 0;
         // 42 pixels of pane height are kept out of the grid.
         h = this.videoPane.getHeight() - 42;
         int x = 0, y = 0, row = 0, col = 0 , page = 0;
         if (this.m_iCard.NumArrayPanel > 0) {
             int w2 = w / this.m_iCard.NumArrayPanel;
             int h2 = w2 * 3 / 4;  // 4:3; default
             if (this.m_iCard.RatioArrayPanel == 0) {
                 // Ratio 0 divides the height by the column count instead, so the panels fill the
                 // pane height.
                 h2 = h / this.m_iCard.NumArrayPanel;
             }
             int nc = this.m_iCard.NumArrayPanel;
             if (h2 > 0) {
                 int nr = h / h2;
                 // The width left over from integer division is split evenly between the two
                 // sides.
                 x = (w - nc*w2)/2;   // alignment at centre
                 y = 0;

                 for (int i = 0; i < this.m_panels.size(); i++) {
                     CPanelDef panel = (CPanelDef) this.m_panels.get(i);
                     panel.row = (byte) row;
                     panel.column = (byte) col;
                     panel.x = w2 * col + x;
                     panel.y = h2 * row + y;
                     panel.w = w2;
                     panel.h = h2;
                     panel.page = (byte) page;
                     panel.image = null;
                     col++;
                     if (col >= nc) {
                         col = 0;
                         row++;
                         if (row >= nr) {
                             row = 0;
                             page++;
                         }
                     }
                 }
             }
         }
         this.videoPane.revalidate();
         this.videoPane.repaint();
}
    
    /**
     * Lays out the panels the same way as initArray, but keeps the panel lists and rescales
     * existing thumbnails to the new panel size instead of clearing them.
     */
    public void resizePorts() {
        ClientFrame.getInstance().resetVideoPane();
        int w = this.videoPane.getWidth();
        int h = 0;
        h = this.videoPane.getHeight() - 42;
        int x = 0;
        int y = 0;
        int row = 0;
        int col = 0;
        int page = 0;
        
        if (this.m_iCard.NumArrayPanel > 0)
        {
            int w2 = w / this.m_iCard.NumArrayPanel;
            int h2 = w2 * 3 / 4;  // 4:3; default
             
            if (this.m_iCard.RatioArrayPanel == 0)
            {
                h2 = h / this.m_iCard.NumArrayPanel;
            }
            
            int nc = this.m_iCard.NumArrayPanel;
            if (h2 > 0)
            {
                int nr = h / h2;
                 x = (w - nc*w2)/2;   // alignment at centre
                 y = 0;

                for (int i = 0; i < this.m_panels.size(); i++)
                {
                    CPanelDef panel = (CPanelDef) this.m_panels.get(i);
                    panel.row = (byte) row;
                    panel.column = (byte) col;
                    panel.x = w2 * col + x;
                    panel.y = h2 * row + y;
                    panel.w = w2;
                    panel.h = h2;
                    panel.page = (byte) page;
                
                    if(panel.image != null)
                    {
                        BufferedImage tmp = new BufferedImage(panel.w-10, panel.h-10, BufferedImage.TYPE_INT_RGB); // Scaling the image
                        Graphics g  = tmp.createGraphics();
                        g.drawImage(panel.image, 0, 0, panel.w-10 , panel.h-10, 0, 0, panel.image.getWidth(), panel.image.getHeight(), null);  
                        panel.image = tmp; 
                        g.dispose();
                    }
                
                    col++;
                    if (col >= nc)
                    {
                        col = 0;
                        row++;
                        if (row >= nr)
                        {
                            row = 0;
                            page++;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends mode 6 for the current port.
     */
    public void setArrayPauseStart()
     {
         try
         {
             this.sendPortSwitch((byte) m_iCard.m_nCurrentStation, (byte) m_iCard.m_nCurrentPort, (byte) 6);     
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }  
     }
    
     /**
      * Sends mode 1 when the scan mode is 2, and mode 2 otherwise, after resetting an out-of-range
      * current port to station 0 port 0. Always returns 0.
      */
     public int setAutoscan()
     {
         int iScan = 2;

         if(this.m_iCard.ISAutoScan == 2)
         {
             iScan = 1;
         }

         if( (this.m_iCard.m_nCurrentStation >= 16) || (this.m_iCard.m_nCurrentPort >= 16) || (this.m_iCard.m_nCurrentStation < 0) || (this.m_iCard.m_nCurrentPort < 0) ){
             this.m_iCard.m_nCurrentStation = 0;
             this.m_iCard.m_nCurrentPort = 0;
         }
         try
         {
            this.sendPortSwitch((byte) m_iCard.m_nCurrentStation, (byte) m_iCard.m_nCurrentPort, (byte) iScan);
        }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }

         return 0;
     }
    
    /**
     * Creates one entry per port. Station counts are read in order until the first 0; counts
     * outside 1 to 16 are skipped without ending the scan.
     */
    public void initPort()
    {
        this.m_ports.clear();
        for (int i = 0; i < 16; i++){
            if(this.m_iCard.portNo[i] == 0){
                break;
            }
            if( this.m_iCard.portNo[i] > 0 && this.m_iCard.portNo[i] <= 16)
            {
                for (int j = 0; j < this.m_iCard.portNo[i]; j++){
                    int portId = j;
                    int stationId = i;
                    CPortDef port = new CPortDef();
                    port.stationId = (byte) stationId;
                    port.portId = (byte) portId;
                    port.x = 0;
                    port.y = 0;
                    port.w = 0;
                    port.h = 0;
                    port.video_w = 0;
                    port.video_h = 0;
                    this.m_ports.add(port);
                }
            }
        }
        int s =  this.m_ports.size();
    }
     
    /**
     * Same walk as initPort, creating panels with placeholder geometry that initArray or
     * resizePorts later replaces. m_ValidPanel gets the panels that isAccessItemWanted accepts, so
     * it depends on the access rows, power and quick-view data received so far.
     */
    public void initPanel()
    {
        this.m_panels.clear();
        this.m_ValidPanel.clear();
        for (int i = 0; i < 16; i++){
            if(this.m_iCard.portNo[i] == 0){
                break;
            }
            if( this.m_iCard.portNo[i] > 0 && this.m_iCard.portNo[i] <= 16)
            {
                for (int j = 0; j < this.m_iCard.portNo[i]; j++){
                    int portId = j;
                    int stationId = i;
                    CPanelDef panel = new CPanelDef();
                    panel.stationId = (byte) stationId;
                    panel.portId = (byte) portId;
                    panel.x = 10;
                    panel.y = 10;
                    panel.w = 10;
                    panel.h = 10;
                    panel.counter = 0;
                    this.m_panels.add(panel);
                    if( this.isAccessItemWanted(stationId, portId))
                    {
                        this.m_ValidPanel.add(panel);
                    }
                }
            }
        }
        int s = this.m_panels.size();
    }
    
    /**
     * Sends nothing while a switch from the last 500 ms is pending. The flag is cleared and the
     * timer started even when sending throws.
     */
    public void tryToSwitchPort(byte stationID, byte portID, byte ISAutoScan)
     {
         if(!this.portSwitchAllowed)
         {
             return;
         }
         
         try
         {
             this.sendPortSwitch(stationID, portID, ISAutoScan);
         }
         catch(Exception e)
         {
         
         }

         this.portSwitchAllowed = false;
         this.switchTimer.start();
     }

    /**
     * Moves to the valid panel after the current one, wrapping from the last to the first. When
     * the current port is not valid, findValidPanelIndex supplies a nearby index.
     */
    public void switchToNextValidPort(){
        if (this.m_ValidPanel.size() == 0) {
            return;
        }
        int idx = this.findValidPanelIndex(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort);
        idx++;
        if(idx >= this.m_ValidPanel.size()){
            idx = 0;
        }
        if(idx >= 0){
            CPanelDef panel = (CPanelDef)this.m_ValidPanel.get(idx);
            try {
                this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
            } catch (Exception ex) {
            }
        }
    }
    
    public void switchToPrevValidPort(){
        int idx = -1;

        if (this.m_ValidPanel.size() == 0) {
            return;
        }
        idx = this.findValidPanelIndex(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort);
        --idx;
        if (idx < 0) {
            idx = this.m_ValidPanel.size() - 1;
        }
        if ((idx < this.m_ValidPanel.size()) && (idx >= 0)) {
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(idx);
            try {
                this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
            } catch (Exception ex) {
               
            }
        }
    }
    
    /**
     * Searching back from the current panel, the first panel of another station is the last port
     * of the previous station. If none lies before, the search runs from the end of the list back
     * to the current panel. With stations 0 and 1 having ports 0 to 3 each, current station 1 port
     * 2 (index 6) selects index 3, station 0 port 3.
     */
    public void switchToPrevValidStation(){
        int idx = -1;
        int idxEnd = this.m_ValidPanel.size();

        idx = this.findValidPanelIndex(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort);

        if ((idx < this.m_ValidPanel.size()) && (idx >= 0)) {
            CPanelDef curPanel = (CPanelDef) this.m_ValidPanel.get(idx);
            byte nStation = curPanel.stationId;
            for (int i = idx; i >= 0; i--) {
                CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
                if (panel.stationId != nStation) {
                    idxEnd = i;
                    break;
                }
            }

            if (idxEnd == this.m_ValidPanel.size()) {
                for (int i = this.m_ValidPanel.size() - 1; i >= idx; i--) {
                    CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
                    if (panel.stationId != nStation) {
                        idxEnd = i;
                        break;
                    }
                }
            }
            if (idxEnd == this.m_ValidPanel.size()) {
                return;
            } else {

                CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(idxEnd);
                try {
                    this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Searching forward, the first panel of another station is the first port of the next station;
     * if none follows, the search wraps to the start. With a single station, idxEnd stays at the
     * list size and nothing is sent.
     */
    public void switchToNextValidStation(){
        int idx = -1;
        int idxEnd = this.m_ValidPanel.size();
        
        idx = this.findValidPanelIndex(m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort);
       
        if ((idx < this.m_ValidPanel.size()) && (idx >=0)) {
            CPanelDef curPanel = (CPanelDef) this.m_ValidPanel.get(idx);
            byte nStation = curPanel.stationId;
            for (int i = idx; i < this.m_ValidPanel.size(); i++) {
                CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
                if (panel.stationId != nStation) {
                    idxEnd = i;
                    break;
                }
            }

            if (idxEnd == this.m_ValidPanel.size()) {
                for (int i = 0; i < idx; i++) {
                    CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
                    if (panel.stationId != nStation) {
                        idxEnd = i;
                        break;
                    }
                }
            }
        }

        if(idxEnd == this.m_ValidPanel.size()){
           return ;
        }
        else{
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(idxEnd);
            try {
                this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
            } catch (Exception ex) {
            }
        }
    }

    public void switchToLastValidPort(){
        int idx = this.m_ValidPanel.size() - 1 ;
        if((idx < this.m_ValidPanel.size()) && (idx >=0) )
        {
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(idx);
            try {
                this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
            } catch (Exception ex) {
            }
        }
    }

    public void switchToFirstValidPort(){
        int idx = 0 ;
        if(idx < this.m_ValidPanel.size()){
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(idx);
            try {
                this.tryToSwitchPort(panel.stationId, panel.portId, this.m_iCard.ISAutoScan);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns -1 when no panel matches.
     */
    final int findPanelIndex(int nStation, int nPort) {
        for (int i = 0; i < this.m_panels.size(); i++) {
            CPanelDef panel = (CPanelDef) this.m_panels.get(i);
            if (panel.stationId == nStation && panel.portId == nPort) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * An exact match returns its index. Otherwise panels are compared by station*16 + port: the
     * first panel above the current key yields the index before it, or 0 when that panel sits at
     * index 0 or 1, and no larger key also yields 0. With valid ports 0, 1 and 3 of station 0 and
     * current port 2, index 1 is returned, so the next switch goes to port 3.
     */
    private int findValidPanelIndex(int nStation, int nPort) 
    {
        for (int i = 0; i < this.m_ValidPanel.size(); i++)
        {
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
            if (panel.stationId == nStation && panel.portId == nPort) {
                return i;
            }
        }
        
        for (int i = 0; i < this.m_ValidPanel.size(); i++) 
        {
            CPanelDef panel = (CPanelDef) this.m_ValidPanel.get(i);
            if ( ((panel.stationId << 4) + panel.portId) > ((nStation <<4) + nPort)) 
            {
                if( i > 1)
                {
                  return (i-1);
                }
                else
                {
                  return 0;
                }
            }
            
        }
        return 0;
    }
    
    /**
     * Ports without access are always excluded. In array modes 3 and 6 only powered ports are
     * kept. Otherwise the low nibble of zPosit_scanMd decides: 0 keeps all, 1 keeps quick-view
     * ports, 2 keeps powered ports, 3 keeps ports that are both, and any other value keeps none.
     */
    public boolean isAccessItemWanted(int nStation, int nPort)
     {
         int nQuickViewMode = -1;
         int nIsItemWanted = 0;
 
         if(this.getAccessLevel(nStation, nPort, m_iCard.userID) == 2) // no access
         {
             return false; // return false directly
         }

         nQuickViewMode =  this.m_iCard.OSDProfCfg.zPosit_scanMd & 0X0F;
         if((this.m_iCard.ISAutoScan == 3) || (this.m_iCard.ISAutoScan == 6))
         {
             if((this.getPowerStatus(nStation, nPort)) == 1)
             {
                 nIsItemWanted = 1;
             }
         }
         else
         {
             if(nQuickViewMode == 2) // displayed power on port mode
             {
                 if((this.getPowerStatus(nStation, nPort)) == 1)
                 {
                     nIsItemWanted = 1;
                 }
             }
             else if(nQuickViewMode==0) // All ports displayed mode
             {
                 nIsItemWanted = 1;
             }
             else if(nQuickViewMode==1) // QuickView mode
             {
                 if((this.isQuickView(nStation,nPort)) == 1)
                 {
                     nIsItemWanted=1;
                 }
             }
             else if(nQuickViewMode == 3) //displayed on both QuickView and power on ports
             {
                 if((this.isQuickView(nStation,nPort) == 1) && ((this.getPowerStatus(nStation, nPort)) == 1))
                 {
                     nIsItemWanted=1;
                 }
             }
         }
         
 
         if(nIsItemWanted != 0)
         {
             return true;
         }
         else
         {
             return false;
         }
     }
    
    /**
     * Two bytes per station, little-endian, one bit per port: Power[2] = 0x05 with Power[3] = 0
     * means station 1 has ports 0 and 2 powered. Station or port 16 and above read as off.
     */
    public int getPowerStatus(int nStation, int nPort)
     {
         int isPowerOn = 0;
         long nData = 0;
 
         if((nStation >= 16) || (nPort >= 16))
         {
             isPowerOn = 0;
             return isPowerOn;
         }
         else
         {
             nData = (this.m_iCard.Power[nStation*2] & 0x000000FF) | (((long)(this.m_iCard.Power[nStation*2+1] & 0x000000FF)) << 8);
             
             nData = (nData & (long)(1 << nPort));
             if(nData != 0)
             {
                 isPowerOn=1;
             }
         }
 
         return isPowerOn;
     }

    /**
     * Codes 2 and 3 both read "No Access Right"; any other code gives "".
     */
    final String getAccessString(int nStation, int nPort, int nUser) {
        String str = "";
        int nAcess = this.getAccessLevel(nStation, nPort, nUser);
        
        switch (nAcess) {
            
            case 0://full access
                str = "Full Access";
                break;
            case 1://view only
                str = "View Only";
                break;
            case 2://No Access Right
                str = "No Access Right";
                break;
            case 3://No Access Right
                str = "No Access Right";
                break;
           
        }
        return str;
    }

    /**
     * Four bytes per station, little-endian, two bits per port. The upper bit means no access (2)
     * whatever the lower bit is; the lower bit alone means view only (1); neither means full
     * access (0). For port 3, bits 6 and 7, 0x40 gives 1 and 0x80 gives 2. Out-of-range stations
     * or ports report full access. For port 15, 1 << 31 is a negative int, but sign extension
     * still leaves bit 31 set in the long mask.
     */
    final int getAccessLevel(int nStation, int nPort, int nUser)
     {
         int nAccess = 0;
        long nData = 0;

        if((nStation >= 16) || (nPort >= 16) || (nStation < 0) || (nPort < 0))
        {
            nAccess = 0;
            return nAccess;
        }
        else
        {
            // The session user's rights come from currentUserAccess; other users' rights come from
            // their Access row.
            if(nUser == this.m_iCard.userID)
            {
                nData = (this.m_iCard.currentUserAccess[nStation*4]&0X000000FF)| 
                        (((long)(this.m_iCard.currentUserAccess[nStation*4+1]&0X000000FF))<<8)|
                        (((long)(this.m_iCard.currentUserAccess[nStation*4+2]&0X000000FF))<<16)|
                        (((long)(this.m_iCard.currentUserAccess[nStation*4+3]&0X000000FF))<<24);
                
                if((nData&((long)(1 << (nPort*2+1))))!=0)
                {
                    if((nData&((long)(1 << nPort*2)))!=0)
                    {
                        nAccess=2;
                    }
                    else
                    {
                        nAccess=2;
                    }
                }
                else
                {
                    if((nData&((long)(1 << nPort*2)))!=0)
                    {
                        nAccess=1;
                    }
                    else
                    {
                        nAccess=0;
                    }
                }
            }
            else 
            {
                nData = (this.m_iCard.Access[nUser][nStation*4]&0X000000FF) | 
                        ( ((long)(this.m_iCard.Access[nUser][nStation*4+1]&0X000000FF))<<8)|
                        ( ((long)(this.m_iCard.Access[nUser][nStation*4+2]&0X000000FF))<<16)|
                        ( ((long)(this.m_iCard.Access[nUser][nStation*4+3]&0X000000FF))<<24);

                if((nData&((long)(1 << (nPort*2+1))))!=0){
                    if((nData&((long)(1 << nPort*2)))!=0){
                        nAccess=2;
                    }else{
                        nAccess=2;
                    }
                }else{
                    if((nData&((long)(1 << nPort*2)))!=0){
                        nAccess=1;
                    }else{
                        nAccess=0;
                    }
                }
            }
         }
 
         return nAccess;
     }
    
    /**
     * Replaces the port's two bits with nValue, which must be 0 to 3; for example, station 2 port
     * 1 rewrites bytes 8 to 11 with only bits 2 and 3 changed. Changing the card user's own row
     * also refreshes currentUserAccess. Always returns 0.
     */
    final int setAccessLevel(int nStation,int nPort,int nUser,int nValue)
     {
         long nData=0;
         if ((nStation >= 16) || (nPort >= 16)) {
             return 0;
         } else {

             nData = (this.m_iCard.Access[nUser][nStation * 4] & 0X000000FF)
                     | ((((long) (this.m_iCard.Access[nUser][nStation * 4 + 1] & 0X000000FF)) << 8)
                     | (((long) (this.m_iCard.Access[nUser][nStation * 4 + 2] & 0X000000FF)) << 16)
                     | (((long) (this.m_iCard.Access[nUser][nStation * 4 + 3] & 0X000000FF)) << 24));
             nData = (nData & (~(3l << (nPort << 1)))) | (((long)nValue) << (nPort*2));

             this.m_iCard.Access[nUser][nStation * 4] = (byte) (nData & 0xFF);
             this.m_iCard.Access[nUser][nStation * 4 + 1] = (byte) ((nData >> 8) & 0xFF);
             this.m_iCard.Access[nUser][nStation * 4 + 2] = (byte) ((nData >> 16) & 0xFF);
             this.m_iCard.Access[nUser][nStation * 4 + 3] = (byte) ((nData >> 24) & 0xFF);

             if(nUser==this.m_iCard.userID)
             {
                  CTools.copyByteArray( this.m_iCard.Access[this.m_iCard.userID], this.m_iCard.currentUserAccess,64);
             }
         }
         return 0;
     }
    
    /**
     * Applies nValue to all 256 station and port pairs through ClientFrame.m_rfb.
     */
    public void setAllPortAccess(int nValue, int nUser)
     {
         int i = 0;
         int j = 0;
         for (i = 0; i < 16; i++) {
             for (j = 0; j < 16; j++) {
                 ClientFrame.m_rfb.setAccessLevel(i, j, nUser, nValue);
             }
         }
     }
     
    /**
     * Turns the two-bit OS type into a short label; values outside 0 to 3 give "".
     */
    final String getPortOsName(int nStation, int nPort) {
        String str = "";
        int nOSType = this.getPortOsType(nStation, nPort);
        switch (nOSType) {
            case 0: // Windows
                str = "Win";
                break;
            case 1:
                str = "Mac1";
                break;
            case 2: // Sun
                str = "Sun ";
                break;
            case 3:
                str = "Mac2";
                break;
            default: // No OS type
                break;
        }

        return str;
    }
 
     /**
      * The port's two bits in PortSetCfg, upper bit first, are the type itself: 10 gives 2 and 11
      * gives 3. Out-of-range ports give 0.
      */
     final int getPortOsType(int nStation,int nPort)
     {
         int n1Value=0;
         int n2Value=0;
         long nData=0;
         int nOSType=0;
         if ((nStation >=16) || (nPort >=16)) {
             nOSType = 0;
         } 
         else 
         {
             nData=(this.m_iCard.PortSetCfg[nStation*4]&0X000000FF)|
                             (((long)(this.m_iCard.PortSetCfg[nStation*4+1]&0X000000FF))<<8)|
                             (((long)(this.m_iCard.PortSetCfg[nStation*4+2]&0X000000FF))<<16)|
                             (((long)(this.m_iCard.PortSetCfg[nStation*4+3]&0X000000FF))<<24);
             if (((nData >> (nPort *2+ 1)) & (long)0X01) !=0) {
                 n1Value = (int)((nData >> (nPort *2)&0X01));
                 if (n1Value != 0) {
                     n1Value = 3;
                 } else {
                     n1Value = 2;
                 }
             } else {
                 n1Value = 0;
                 n2Value = (int)((nData >> (nPort *2)&0X01));
                 if (n2Value != 0) {
                     n1Value = 1;
                 }
             }
             nOSType = n1Value;
            }
         return nOSType;
     }
    
    /**
     * Writes the two-bit type into PortSetCfg the same way setAccessLevel writes access rows.
     * sendPortConfig sends the change while PortSetCfg differs from PortSetCfg2.
     */
    final int setPortOsType(int nStation,int nPort,int nValue){
        long nData;
        if( (nStation < 16) && (nPort < 16) ){
            nData = (this.m_iCard.PortSetCfg[nStation*4] & 0x000000FF) | 
            (((this.m_iCard.PortSetCfg[nStation*4+1] & 0X000000FF))<<8) | 
            (((this.m_iCard.PortSetCfg[nStation*4+2] & 0X000000FF))<<16) | 
            (((this.m_iCard.PortSetCfg[nStation*4+3] & 0X000000FF))<<24);
            nData = (nData &(~(3l<<(nPort<<1)))) | ((long)nValue << (nPort * 2));
            this.m_iCard.PortSetCfg[nStation*4] = (byte) (nData & 0xFF);
            this.m_iCard.PortSetCfg[nStation*4+1] = (byte)((nData >> 8) & 0xFF);
            this.m_iCard.PortSetCfg[nStation*4+2] = (byte)((nData >> 16) & 0xFF);
            this.m_iCard.PortSetCfg[nStation * 4 + 3] = (byte)((nData >>24) & 0xFF);
        }
        return 0;
    }
    
    public void setAllPortOS(int nValue){
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                this.setPortOsType(i, j, nValue);
            }
        }    
    }

    /**
     * The returned text is translated through ResourceManager.
     */
    final String getQuickViewString(int nStation,int nPort)
     {
         String showStr="Enable Quick View";

         if (isQuickView(nStation, nPort) == 0) {
             showStr = "Disable Quick View";
         }

         return ResourceManager.getInstance().getString(showStr);
     }

    /**
     * Two bytes per station, little-endian, one bit per port. Out-of-range ports do not count as
     * quick view.
     */
    final int isQuickView(int nStation,int nPort)
    {
        int nIsQuickView=0;
        long nData=0;

        if (nStation>=16 || nPort>=16 ) 
        {
            nIsQuickView=0;
            return nIsQuickView;
        }
        else
        {           
            nData=(this.m_iCard.QuickView[nStation*2]&0X000000FF)|(((long)(this.m_iCard.QuickView[nStation*2+1]&0X000000FF))<<8);        
            nData=nData&(1<<nPort);
            if(nData!=0)
            {
                nIsQuickView=1;
            }

        }
        return nIsQuickView;
    }

     /**
      * Reads the same bit from QuickView2, the copy last received from the server.
      */
     final int isQuickView2(int nStation,int nPort)
     {
         int nIsQuickView=0;
         long nData=0;

         if (nStation>=16 || nPort>=16 ) {
             nIsQuickView = 0;
             return nIsQuickView;
         } else {
             nData = (this.m_iCard.QuickView2[nStation * 2] & 0X000000FF) | (((long) (this.m_iCard.QuickView2[nStation * 2 + 1] & 0X000000FF)) << 8);
             nData = nData & (1 << nPort);
             if (nData != 0) {
                 nIsQuickView = 1;
             }

         }
         return nIsQuickView;
     }

    public void setAllQuickViewStatus(int nStatus)
    {
        int nStation = 0;
        int nPort = 0;
        for(nStation = 0;nStation < 16;nStation++)
        {
            for(nPort = 0;nPort < 16;nPort++)
            {
                setQuickView(nStation,nPort,nStatus);
            }
        }
    }
    
    /**
     * Sets or clears one bit. nValue must be 0 or 1, because it is shifted in without a mask.
     * Negative stations or ports change nothing.
     */
    final int setQuickView(int nStation,int nPort,int nValue)
     {
         long nData=0;
  
         if ((nStation >= 16) || (nPort >= 16)) 
         {
             return 0;
         } 
         else if((nStation >= 0) && (nPort >= 0))
         {
             nData = (this.m_iCard.QuickView[nStation * 2] & 0X000000FF) | (((long) (this.m_iCard.QuickView[nStation * 2 + 1] & 0X000000FF)) << 8);
             nData = (nData & (~(1l << nPort))) | ((long)nValue << nPort);

             this.m_iCard.QuickView[nStation * 2] = (byte) (nData & 0xFF);
             this.m_iCard.QuickView[nStation * 2 + 1] = (byte) ((nData >> 8) & 0xFF);
         }
 
         return 0;
    }

    /**
     * Returns "NA" outside 0 to 15.
     */
    String getMainVersion(int index) {  // index: 0~15, station id
        String str = "NA";
        if ((index >= 0) && (index < 16)) {
            str = this.m_iCard.strVersion[index];
        }

        return str;
    }
    
    /**
     * Sets bit nStation in the 16-bit word at bytes 2 and 3; nID and nPort are not used.
     */
    static void setBitInFlags(byte[] data, int nID, int nStation, int nPort)
         {
             long nData=0;

             if( (nStation<0)||(nStation>=16) )        {
                 return ;
             }

             nData = CTools.getShortLittle(data, 2);
             nData |= (1<<nStation);
             data[2] = (byte) (nData & 0xFF);
             data[3] = (byte)((nData >> 8) & 0xFF);
    }


    /**
     * Reads the word at offset nID, sets bit nPort, and writes the result at 4 + 2*nStation. To
     * update one station's word in place, a caller passes nID equal to that offset. nOffset is not
     * used.
     */
    static void setBitInFlagsAt( byte[] data, int nID, int nStation, int nPort, int nOffset)
             {
                 long nData=0;

                 if( (nStation<0)||(nStation>16) )
                 {
                     return ;
                 }

                 nData = CTools.getShortLittle(data, nID);
                 nData |= (1<<nPort);
                 data[(nStation*2)+4] = (byte) (nData & 0xFF);
                 data[(nStation*2)+4+1] = (byte)((nData >> 8) & 0xFF);
     }

    /**
     * Tests bit nPort of the word at bytes 2 and 3; nID is not used.
     */
    static boolean isBitSet(byte[] data, int nID, int nPort){
        boolean bIsBitSet=false;
        int nData=0;

        if( ( nPort<0 ) || ( nPort>=16 ) )
        {
            return bIsBitSet;
        }
       
        nData=CTools.getShortLittle(data, 2);
        if( ( nData & (1<<nPort) ) !=0 )
        {
            bIsBitSet=true;
        }

        return bIsBitSet;
    }

    /**
     * Tests bit nPort of the word at offset nID.
     */
    static boolean isBitSetAt( byte[] data, int nID, int nStation, int nPort)
    {
      boolean bIsBitSet=false;
      int nData=0;

      if( (nStation<0)||(nStation>=16) || ( nPort<0 ) || ( nPort>=16 ) )
      {
          return bIsBitSet;
      }
        nData=CTools.getShortLittle(data, nID);
      if( ( nData & (1<<nPort) ) !=0 )
      {
          bIsBitSet=true;
      }

      return bIsBitSet;
    }

    /**
     * Zeroes the local card settings and sends them, then requests every start-up reply. Each
     * request is repeated by the keepalive logic until its m_bMsg flag is set.
     */
    void getServerdata()
    {
        m_iCard.KbLangID = 0;
        m_iCard.beepEnb = 0;
        m_iCard.OccupyTimeout = 0;
        m_iCard.Grayscale = 0;
        m_iCard.AdapterId = 0;
        
        this.sendCiCardSettings((byte) 2);
        
        this.sendRequest(0x3A);
        this.sendRequest(0x4A);
        this.sendRequest(0x3D);
        this.sendRequest(0x49);
        this.sendRequest(0x47);
        this.sendRequest(0x41);
        this.sendRequest(0x44);
        this.sendRequest(GetDongleInfoMsgId);
        this.sendRequest(0x85);//Source resolution
        this.lastKeepaliveTime = GetCurrentTime();
    }
    
    public long GetCurrentTime()
    {
        return System.currentTimeMillis();
    }
    
    /**
     * The body is three 0xFF bytes, the form every start-up request uses; the two extra array
     * bytes are not sent.
     */
    final void sendRequest(int nMsg)
    {
        byte[] byMsgData = new byte[5];
        byMsgData[0] = (byte)0xFF;
        byMsgData[1] = (byte)0xFF;
        byMsgData[2] = (byte)0xFF;
        sendMessage(nMsg, byMsgData, 3, "");
    }

    /**
     * Sends the first 67 bytes: 0xFF, the user id, the user's 64 access bytes, and the one byte
     * that follows them.
     */
    final void sendUserAccess(int userId)
    {
        byte[] byOneAccess = new byte[74];
        int nSize=byOneAccess.length;
        byOneAccess[0] = (byte)0xFF;
        byOneAccess[1] = (byte)userId;
        for( int i=0; i<64; i++)
        {
            byOneAccess[i+2] = this.m_iCard.Access[userId][i];
        }
        byOneAccess[nSize-7] = (byte)0xFF;
        byOneAccess[nSize-6] = 0;
        this.sendMessage(0x31, byOneAccess, nSize-7, "");
    }

    /**
     * Sends only when the profile differs from the OSDProfCfg2 snapshot. The snapshot is left as
     * it is until the server's 0x34 echo replaces it.
     */
    final void sendOsdConfig()
     {
         if(this.m_iCard.OSDProfCfg.equals(this.m_iCard.OSDProfCfg2))
         {
             return ;
         }
 
         byte[] osdappcfg=new byte[16];
 
         osdappcfg[0] = (byte)0xFF;
         osdappcfg[1] = (byte)this.localUserId;
         osdappcfg[2] = this.m_iCard.OSDProfCfg.HotKeyMode;
         osdappcfg[3] = this.m_iCard.OSDProfCfg.RemoteConfig;
         osdappcfg[4] = this.m_iCard.OSDProfCfg.OsdPidMode;
         osdappcfg[5] = this.m_iCard.OSDProfCfg.PtIDispDuration;
         osdappcfg[6] = this.m_iCard.OSDProfCfg.OSDLangId;
         osdappcfg[7] = this.m_iCard.OSDProfCfg.ptIDHVposit;
         osdappcfg[8] = this.m_iCard.OSDProfCfg.zPosit_scanMd;
         osdappcfg[9] = this.m_iCard.OSDProfCfg.ScanDuration;
         osdappcfg[10] = this.m_iCard.OSDProfCfg.ScreenBlank;
         osdappcfg[11] = this.m_iCard.OSDProfCfg.LogoutTimeout;
         osdappcfg[12] = (byte)0xFF;
         this.sendMessage(0x34,osdappcfg,13,"");
     }

    /**
     * The server answers with a 0x35 message, which updates the current port and scan mode;
     * nothing is changed locally here.
     */
    final void sendPortSwitch(byte nStation, byte nPort, byte nValue)
    {
        byte[] PortSwitch   = new byte[8];
        PortSwitch[0]       = (byte)0xFF;
        PortSwitch[1]       = (byte)0xFF;
        PortSwitch[2]       = nStation;
        PortSwitch[3]       = nPort;
        PortSwitch[4]       = nValue;
        PortSwitch[5]       = (byte)0xFF;
        this.sendMessage(0x35, PortSwitch, 6, "");
    }
    
    /**
     * A station and port of 0xFF ask for every name to be cleared; handlePortName handles the same
     * case when the echo comes back.
     */
    final void sendResetPortNames() {
        byte[] m_PortName = new byte[8];
        m_PortName[0] = (byte) 0xFF;
        m_PortName[1] = (byte) 0xFF;
        m_PortName[2] = (byte) 0xFF;
        m_PortName[3] = (byte) 0xFF;
        m_PortName[4] = (byte) 0xFF;
        try {
            this.sendMessage(0x36, m_PortName, 5, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The name is zero-padded to 16 bytes at offsets 4 to 19 and followed by 0xFF; 21 bytes are
     * sent.
     */
    final void sendPortName( byte nStation, byte nPort, String portName)
    {
        if( (nStation<0) || (nStation>=16) || (nPort<0) || (nPort>=16) )
        {
            return ;
        }
        byte[] m_PortName=new byte[32];
        m_PortName[0]=(byte)0xFF;
        m_PortName[1]=(byte)0xFF;
        m_PortName[2]=nStation;
        m_PortName[3]=nPort;
        byte[] pByte=portName.getBytes();
        CTools.memset(m_PortName, 4, 16, 0);
        CTools.copyByteArray(pByte, 0, m_PortName, 4, pByte.length);
        m_PortName[20]=(byte)0xFF;
        this.sendMessage(0x36, m_PortName, 21, "");
    }

    /**
     * Sends only when QuickView differs from the server copy in QuickView2. The 35 bytes sent are
     * two 0xFF bytes, 32 data bytes and 0xFF.
     */
    final void sendQuickView()
     {
         if(java.util.Arrays.equals(this.m_iCard.QuickView, this.m_iCard.QuickView2))
         {
             return ;
         }
         else
         {
             byte[] m_QuickView=new byte[74];
             m_QuickView[0]=(byte)0xFF;
             m_QuickView[1]=(byte)0xFF;
             for(int i=0;i<32;i++)
             {
                m_QuickView[i+2]=this.m_iCard.QuickView[i];
             }
             m_QuickView[34]=(byte)0xFF;
             this.sendMessage(0x37, m_QuickView, 35, "");
         }
     }


    /**
     * Sends only when PortSetCfg differs from PortSetCfg2: two 0xFF bytes and the 64 configuration
     * bytes, 67 bytes in all.
     */
    final void sendPortConfig()
     {
         if (java.util.Arrays.equals(this.m_iCard.PortSetCfg, this.m_iCard.PortSetCfg2)) {
             return;
         } else {
             System.out.println("Send Msg 0x39");
             byte[] m_SetCfg = new byte[74];
             m_SetCfg[0] = (byte) 0xFF;
             m_SetCfg[1] = (byte) 0xFF;
             for (int i = 0; i < 64; i++) {
                 m_SetCfg[i + 2] = this.m_iCard.PortSetCfg[i];
             }
             m_SetCfg[67] = (byte) 0xFF;
             this.sendMessage(0x39, m_SetCfg, 67, "");
         }
     }
 
    final void sendUserSettings(byte val)
     {
         byte[] CiCardSettings = new byte[8];
         CiCardSettings[0] = (byte)0xFF;
         CiCardSettings[1] = this.m_iCard.userID;
         CiCardSettings[2] = val;
         CiCardSettings[3] = (byte)0xFF;
         try {
             this.sendMessage(0x3B, CiCardSettings, 4, "");
         } catch (Exception ex) {
             ex.printStackTrace();
         }
     }
    
    /**
     * val goes in byte 2, ahead of the card settings. getServerdata passes 2, closeOSD 0, openOSD
     * 1, and the broadcast toggles 3 and 4.
     */
    final void sendCiCardSettings(byte val)
     {
         byte[] CiCardSettings=new byte[10];
         CiCardSettings[0]=(byte)0xFF;
         CiCardSettings[1]=(byte)0xFF;
         CiCardSettings[2]=val;
         CiCardSettings[3]=this.m_iCard.KbLangID;
         CiCardSettings[4]=this.m_iCard.beepEnb;
         CiCardSettings[5]=this.m_iCard.OccupyTimeout;
         CiCardSettings[6]=this.m_iCard.Grayscale;
         CiCardSettings[7]=this.m_iCard.AdapterId;
         CiCardSettings[8]=(byte)0xFF;
          try
         {
             this.sendMessage(0x3F, CiCardSettings, 9, "");
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
     }
    
    /**
     * Three bytes per port for all 256 ports after 0xFF and the user id, 770 bytes in all. Every
     * DongInfo entry must exist, which handleDongleInfo ensures.
     */
    final void sendDongleInfo()
    {
        System.out.println("send Msg 0x70");
        byte[] nDongInfo = new byte[16 * 16 * 3 + 2];
        nDongInfo[0] = (byte) 0xFF;
        nDongInfo[1] = this.m_iCard.userID;
        int nLogicID = 2;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                DONGLE_INFO nData = this.m_iCard.DongInfo[i][j];
                nDongInfo[nLogicID++] = nData.byte0;
                nDongInfo[nLogicID++] = nData.byte1;
                nDongInfo[nLogicID++] = nData.byte5;
            }
        }
        this.sendMessage(SetDongleInfoMsgId, nDongInfo, nDongInfo.length, "");
    }
     
    /**
     * 0xFF and the card user id go in front of the port data.
     */
    final void sendPortData(byte[] portData)
    {
        int nSize = portData.length;
        byte[] data = new byte[nSize + 2];
        data[0] = (byte) 0xFF;
        data[1] = this.m_iCard.userID;
        System.arraycopy(portData, 0, data, 2, nSize);
        this.sendMessage(0x72, data, nSize + 2, "");
    }

    /**
     * 0xFF and the card user id go in front of each chunk of firmware.
     */
    final void sendFirmwareData(byte[] data, int nDataLen) {
        byte[] currLoadingData = new byte[nDataLen + 2];
        currLoadingData[0] = (byte) 0xFF;
        currLoadingData[1] = this.m_iCard.userID;
        System.arraycopy(data, 0, currLoadingData, 2, nDataLen);
        this.sendMessage(0x73, currLoadingData, nDataLen+2, "");
    }
   
    /**
     * All ten bytes are sent, though only the first three are set.
     */
    final void sendResolution(byte nResolution)
    {
        System.out.println("send Msg 0x84");
        byte[] nData = new byte[10];
        nData[0] = (byte) 0xFF;
        nData[1] = this.m_iCard.userID;
        nData[2] = nResolution;
        this.sendMessage(0x84, nData, nData.length, "");
    }

    /**
     * Produces text like "Port [01-03] 1024x768@16 Full Access"; an invalid port shows "NULL
     * Port".
     */
    public String getArrayPortMsg()
     {
         String querryPortLable=null;
         String querryUserValue=null;
         String querryMessage=null;
 	      
         if((this.m_iCard.m_nCurrentStation < 0) || (this.m_iCard.m_nCurrentStation >= 16) || (this.m_iCard.m_nCurrentPort < 0) || (this.m_iCard.m_nCurrentPort >= 16)) 
         {
             querryPortLable = "NULL Port";
         }
         else
         {
             querryPortLable = String.format("Port [%02d-%02d]", this.m_iCard.m_nCurrentStation+1, this.m_iCard.m_nCurrentPort+1);
         }
         querryUserValue = getAccessString(this.m_iCard.m_nCurrentStation, m_iCard.m_nCurrentPort, this.m_iCard.userID);
         querryMessage = String.format("%s %dx%d@%d %s", querryPortLable, framebufferWidth, framebufferHeight, colorDepth, querryUserValue);
 
         return querryMessage;
     }

    /**
     * The low nibble of OsdPidMode chooses the form: 0 gives the number and the name, 1 the number
     * only, anything else the name only. View-only and no-access ports get a prefix.
     */
    public String getOSDPortLabel()
    {
        String querryPortLable=null;
        String querryPortName=null;
        String querryMessage=null;
        int pidMode = (ClientFrame.m_rfb.m_iCard.OSDProfCfg.OsdPidMode & 0xF);

       if( ( this.m_iCard.m_nCurrentStation < 0) || (this.m_iCard.m_nCurrentStation >= 16) || (this.m_iCard.m_nCurrentPort < 0) || (this.m_iCard.m_nCurrentPort >= 16))
       {
           querryPortLable="NULL Port";
           querryPortName="NULL Port";
       }
       else
       {
            querryPortName = this.m_iCard.PortName[this.m_iCard.m_nCurrentStation][this.m_iCard.m_nCurrentPort];
            if( querryPortName == null)
            {
               querryPortName = "";
            }
           if( pidMode == 0 )
           {
               querryPortLable = String.format("[%02d-%02d] %s", this.m_iCard.m_nCurrentStation+1, this.m_iCard.m_nCurrentPort+1, querryPortName);
           }
           else
           {
               if(pidMode == 1)
               {
                   querryPortLable = String.format("[%02d-%02d] ", this.m_iCard.m_nCurrentStation+1, this.m_iCard.m_nCurrentPort+1);
               }
               else
               {
                   querryPortLable = String.format(" %s", querryPortName);
               }
           }
       }

       if(getAccessLevel(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort, this.m_iCard.userID) == 2){
           querryMessage = "No Access Right" +  " " + querryPortLable;
       }else if(getAccessLevel(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort, this.m_iCard.userID) == 1){
            querryMessage = "View Only" + " "+ querryPortLable;
       }else{
            querryMessage = String.format("%s", querryPortLable);
       }
       return querryMessage;
    }

    /**
     * Ends skip mode first, then hides the OSD bar and panel, shows the array panel and lays it
     * out.
     */
    public void OnSlaveOsdpanelArraymode()
     {
         ClientFrame theMain =  ClientFrame.getInstance();
         if(this.m_iCard.ISSkipMode == 1){
             m_iCard.ISSkipMode = 0;
             closeOSD();
         }
 
         theMain.showOsdPanel(false);
         theMain.m_osdbar.setVisible(false);
         theMain.showArrayPanel(true);
         this.initArray();
     }
    
    /**
     * Entries are read station by station from byte 3, and each readFields call returns the next
     * position. Missing entries are created first.
     */
    private void handleDongleInfo()
    {
        int nPos = 3;

        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                if (this.m_iCard.DongInfo[i][j] == null) {
                    this.m_iCard.DongInfo[i][j] = new DONGLE_INFO();
                }
                nPos = this.m_iCard.DongInfo[i][j].readFields(this.recvBuffer, nPos);
            }
        }
        this.m_iCard.m_bMsg80Ok = true;
        ClientFrame theFrame = ClientFrame.getInstance();
        if (theFrame.m_icardOSD != null)
        {
            theFrame.m_icardOSD.m_deviceMgtDlg.refreshDeviceInfo();
            theFrame.m_icardOSD.m_portAccessDlg.m_portInforPanel.setportInfor();
            theFrame.m_icardOSD.m_maintenanceDlg.ShowTree();
        }
     }

    /**
     * The entry count is the low 15 bits of the word at byte 3. Each entry is an 8-byte header
     * (year as a little-endian word in bytes 0 and 1, then month, day, hour, minute and second)
     * plus 128 bytes of text, 136 bytes in all, starting at byte 5. The log dialog must exist.
     */
    private void handleLogData() {
        IcardDialog theCiCard = ClientFrame.getInstance().m_icardOSD;
        int nPos = 3; // start position
        int nLogSize = CTools.getShortLittle(this.recvBuffer, nPos);
        nPos += 2;
        byte[] logHearder = new byte[8];
        byte[] logInformation = new byte[128];
        nLogSize = nLogSize & 0x00007FFF; // low 15 bits hold the count
        for (int i = 0; i < nLogSize; i++) {
            for (int j = 0; j < 8; j++) {
                logHearder[j] = this.recvBuffer[nPos++];
            }
            CTools.memset(logInformation, 0, 128, 0);
            System.arraycopy(this.recvBuffer, nPos, logInformation, 0, 128);
            nPos += 128;
            String strInformation = CTools.convert2String(logInformation, 0, 128);
            int nYear = ((logHearder[1] & 0x000000FF) << 8) | (logHearder[0] & 0x000000FF);
            String timeNode = String.format("%d/%02d/%02d %02d:%02d:%02d", nYear, logHearder[2], logHearder[3], logHearder[4], logHearder[5], logHearder[6]);
            LogInfo logEntry = new LogInfo(timeNode, "", "", "", strInformation);
            theCiCard.m_logDlg.m_logModel.addRow(logEntry);
        }
    }

    /**
     * The session count is the word at byte 3. Each session takes 78 bytes: a 4-byte index, a
     * 16-byte id, a 48-byte address, 4 status bytes, two result bytes, and 4 bytes that are read
     * and dropped.
     */
    private void handleSessionList()
    {
        
        IcardDialog theCiCard = ClientFrame.getInstance().m_icardOSD;
        Vector infoList = new Vector();
        int nPos = 3;
        int nSessionCount = 0;
        byte[] nSessionID = new byte[16];
        byte[] nAddress = new byte[48];
        byte[] nTcpStatus = new byte[4];
        byte nResFoundServer = 0;
        byte nResReconnect = 0;
        int nSessionIndex = 0;
        SessionInfor theSession = null;

        nSessionCount = CTools.getShortLittle(this.recvBuffer, nPos);
        nPos += 2;
        for (int i = 0; i < nSessionCount; i++) {
            nSessionIndex = CTools.getIntLittle(this.recvBuffer, nPos);
            nPos += 4;
            System.arraycopy(this.recvBuffer, nPos, nSessionID, 0, 16);
            nPos += 16;
            String sSeesionID = CTools.convert2String(nSessionID, 0, 16);
            System.arraycopy(this.recvBuffer, nPos, nAddress, 0, 48);
            nPos += 48;
            nTcpStatus[0] = this.recvBuffer[nPos++];
            nTcpStatus[1] = this.recvBuffer[nPos++];
            nTcpStatus[2] = this.recvBuffer[nPos++];
            nTcpStatus[3] = this.recvBuffer[nPos++];
            nResFoundServer = this.recvBuffer[nPos++];
            nResReconnect = this.recvBuffer[nPos++];
            CTools.getIntLittle(this.recvBuffer, nPos);
            nPos += 4;
            
            // add session to list
            theSession = new SessionInfor(nSessionIndex, sSeesionID, nAddress, nTcpStatus, nResFoundServer, nResReconnect);
            infoList.add(theSession);
        }
        if (theCiCard != null) {
            theCiCard.m_portAccessDlg.m_SessionTableModel.setData(infoList);
        }
    }

    /**
     * 256 bytes per station from byte 3, 16 per port, of which the first 15 form the name.
     * Stations with no ports are skipped but still take up their 256 bytes.
     */
    private void handlePortNames()
    {
        byte[] name = new byte[16];
        int k = 3;
        int j = 0;
        for(int i = 0;i < 16;i++)
        {
            if(this.m_iCard.portNo[i] > 0)
            {
                for(j = 0;j < 16; j++)
                {
                    synchronized(this.m_iCard.PortName)
                    {
                        System.arraycopy(this.recvBuffer,k+(j<<4),name,0,16);
                        this.m_iCard.PortName[i][j] =  CTools.convert2String(name,0,name.length-1);
                    }
                }
            }
            k += 256;
        }
        this.m_iCard.m_bMsg4AOk = true;
    }

     /**
      * Byte 3 is the user id. Up to 0x40, the row belongs to that user. Above it, the id becomes
      * (id & 0x7F) - 1, so 0x85 gives 4; that row also becomes currentUserAccess, and isRemoteUser
      * is set.
      */
     private int handleUserAccessList(){
        int nUserID = this.recvBuffer[3] & 0x000000FF;
        if(nUserID <= 0x40){
           CTools.arraycopy2(this.recvBuffer, 4,this.m_iCard.Access,nUserID,64);
           CTools.arraycopy2(this.recvBuffer,4,this.m_iCard.Access2, nUserID,64);
           if(this.m_iCard.userID>=0&&this.m_iCard.userID<64)
               CTools.stringcopy(this.m_iCard.Access[this.m_iCard.userID & 0x7F],0,this.m_iCard.currentUserAccess,64);
         }
         else{
           nUserID = ((nUserID & 0x7F) -1);
           CTools.arraycopy2(this.recvBuffer, 4,this.m_iCard.Access,nUserID,64);
           CTools.arraycopy2(this.recvBuffer,4,this.m_iCard.Access2, nUserID,64);
           CTools.stringcopy(this.recvBuffer,4+(nUserID<<6),this.m_iCard.currentUserAccess,64);
           isRemoteUser = true;
          }
        this.m_iCard.m_bMsg41Ok = true;
        this.initArray();
        return 0;
     }

    /**
     * Byte 3 is the station count. Each station then takes 7 bytes: a model code, five version
     * bytes shown as "%d.%d.%d%d%d" (1, 2, 0, 0, 3 gives "1.2.003"), and a port count. The card
     * user id follows. A first station with other than 8 or 16 ports only triggers a notice.
     */
    private void handleSiteConfig()
     {
         ClientFrame theFrame = ClientFrame.getInstance();
         int k = 3;
         int i = 0;
         CTools.memset(this.m_iCard.portNo, 0, 16, 0);

         int nStationCount = this.recvBuffer[k++];
         for (i = 0; i < nStationCount; i++) {
             this.m_iCard.ModelString[i] = this.recvBuffer[k++];
             this.m_iCard.strVersion[i] = String.format("%d.%d.%d%d%d", this.recvBuffer[k], this.recvBuffer[k + 1], this.recvBuffer[k + 2], this.recvBuffer[k + 3], this.recvBuffer[k + 4]);
             k += 5;
             this.m_iCard.portNo[i] = this.recvBuffer[k++];
         }
         if ((this.m_iCard.portNo[0] != 8) && (this.m_iCard.portNo[0] != 16)) {
             String debugMessage = String.format("first station's port number = %d", this.m_iCard.portNo[0]);
             JOptionPane.showMessageDialog(ClientFrame.getInstance(), debugMessage);
         }
         this.m_iCard.userID = this.recvBuffer[k];
         this.m_iCard.m_bMsg3AOk = true;
         this.initArray();
         if (theFrame.m_icardOSD != null) {
             theFrame.m_icardOSD.m_portTreeDlg.showTree();
             theFrame.m_icardOSD.m_portAccessDlg.createTableContents();
             theFrame.m_icardOSD.m_maintenanceDlg.ShowTree();
         }
     }

    /**
     * Byte 0 is the sender, bytes 3 and 4 are the station and port, and the name is 16 bytes from
     * byte 5. Station and port both 0xFF clear every name. The windows are refreshed for a full
     * clear or for a change made by another client.
     */
    private void handlePortName()
    {
        int nUserID = this.recvBuffer[0];
        byte nStation = this.recvBuffer[3];
        byte nPort = this.recvBuffer[4];
        
        if((nStation == -1) && (nPort == -1))		// Both are FF..FF
        {
            for (int i = 0; i < 16; i++)
            {
                for (int j = 0; j < 16; j++)
                {
                    this.m_iCard.PortName[i][j] = "";
                }
            }        
        }
        else
        {
            if( (nPort >= 0) && (nPort < 16) && (nStation >= 0) && (nStation < 16))
            {
                synchronized ( this.m_iCard.PortName )
                {
                    this.m_iCard.PortName[nStation][nPort] =  CTools.convert2String(this.recvBuffer,5,16);
                }
            }
        }
        IcardDialog theCiCard = ClientFrame.getInstance().m_icardOSD;
        if( theCiCard !=null) {
            if(   ( ((nPort == -1) && (nStation == -1)) || (nUserID != this.localUserId)   ))
           {
            theCiCard.m_portTreeDlg.showTree();
            theCiCard.m_portAccessDlg.createTableContents();
           }
        }
    }

    /**
     * Request 0x29 with the usual three-0xFF body.
     */
    final void sendConsoleUserRequest(){
        try{
            byte[] nData = new byte[5];
            nData[0] = (byte)0xFF;
            nData[1] = (byte)0xFF;
            nData[2] = (byte)0xFF;
            this.sendMessage(0x29, nData, 3, "");
        }catch(Exception e){
        
        }
    }
    
    /**
     * When the current port has no access the picture is cleared; otherwise a full refresh is
     * requested.
     */
    private void refreshAfterAccessChange(){
        if (getAccessLevel(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort, this.m_iCard.userID) == 2) {
            this.clearImg();
            this.videoPane.revalidate();
            this.videoPane.repaint();

            return;
        }
        writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight,false);
    }

    /**
     * In array view the image is kept, because the thumbnails are built from it.
     */
    public void clearImg(){
        if ((this.m_iCard.ISAutoScan != 3) && (this.m_iCard.ISAutoScan != 6)) {
             this.imageCenter.reset();
         }
    }

    /**
     * Scan mode -127 marks a running broadcast. Outside it, this client becomes the host and sends
     * 3; inside it, only the host may stop the broadcast, by sending 4.
     */
    final void toggleBroadcast(){
        try{
            if(this.m_iCard.ISAutoScan != -127){
                this.m_bBroadCastHost = true;
                this.sendCiCardSettings((byte)3);
            }else{
                if(!this.m_bBroadCastHost){
                    return;
                }
                this.m_bBroadCastHost = false;
                this.sendCiCardSettings((byte)4);
            }
        }catch(Exception e){
        }
    }
    
    /**
     * Also sets scan mode 1 locally without waiting for the server.
     */
    public void exitBroadcast(){
        try{
            if((this.m_iCard.ISAutoScan == - 127) && this.m_bBroadCastHost){
                this.m_iCard.ISAutoScan = 1;
                this.m_bBroadCastHost = false;
                this.sendCiCardSettings((byte)4);
            }
        }catch(Exception e){
 
        }
    }

    /**
     * Returns 1 when the press was used as a port selection in array view, which tells
     * writePointerEvent not to send it.
     */
    public int checkArrayClick( MouseEvent e)
     {
         if( (this.m_iCard.ISAutoScan == 3) || (this.m_iCard.ISAutoScan == 6) )
         {
             if(e.getID() == MouseEvent.MOUSE_PRESSED)
             {
                 handleArrayClick(e);
                 return 1;
             }
         }
         return 0;
     }
  
     /**
      * Hit-tests only the panels on the current port's page and switches with mode 1, which leaves
      * array view. Returns the panel index, or -1.
      */
     private int handleArrayClick(MouseEvent e)
     {
         CPanelDef curPanel = null;
         CPanelDef panel = null;
         byte nPage=0;
  
         int  index = findPanelIndex(this.m_iCard.m_nCurrentStation, this.m_iCard.m_nCurrentPort);
  
         if((index < 0) || (index >= this.m_panels.size()) ){
             return -1;
         }
 
         curPanel = (CPanelDef)this.m_panels.get(index);
         nPage = curPanel.page;
 
         for(int i=0;i<this.m_panels.size();i++)
         {
             panel = (CPanelDef)this.m_panels.get(i);
 
             if(panel.page == nPage)
             {
                 Point pt=e.getPoint();
                 Rectangle rect=new Rectangle(panel.x,panel.y,panel.w,panel.h);
                 if(rect.contains(pt))
                 {
                     try
                     {
                        this.sendPortSwitch( panel.stationId, panel.portId, (byte)1);   
                     }
                     catch(Exception ex)
                     {
                        ex.printStackTrace();
                     }  
                     return i;
                 }
             }
         }
         return -1;
     }

     /**
      * Takes the high nibble of OsdPidMode; values above 3 fall back to 0.
      */
     public int getOSDListMode(){
       int nMode = 0;

       nMode = (this.m_iCard.OSDProfCfg.OsdPidMode & 0xF0)>>4;
       if(( nMode < 0) || (nMode > 3))
       {
           nMode = 0;
       }
       return nMode;
     }

     /**
      * Gives a model name only when the first station reports 8 or 16 ports. The port count is
      * printed with two digits, so 8 ports appear as 08, and model 0 with no ports is shown as 16.
      */
     public String getDeviceMsg(int index){
        String str = "";

        if ((this.m_iCard.portNo[0] == 8) || (this.m_iCard.portNo[0] == 16)) {
            switch (this.m_iCard.ModelString[index]) {
                case 0: // KH15xxA
                    if (this.m_iCard.portNo[index] == 0) {
                        str = String.format("KH15%02dA", 16);
                    } else {
                        str = String.format("KH15%02dA", this.m_iCard.portNo[index]);
                    }
                    break;
                case 1: // KL15xxA
                    str = String.format("KL15%02dA", this.m_iCard.portNo[index]);
                    break;
                case 2: // KH15xxAi
                    str = String.format("KH15%02dAi", this.m_iCard.portNo[index]);
                    break;
                case 3: // KL15xxAi
                    str = String.format("KL15%02dAi", this.m_iCard.portNo[index]);
                    break;
                case 4:
                    str = String.format("KH15%02dAi_6680", this.m_iCard.portNo[index]);
                    break;
                case 5:
                    str = String.format("KH15%02dAi_AST1000", this.m_iCard.portNo[index]);
                    break;
                case 6:
                    str = String.format("KL15%02dAi_6680", this.m_iCard.portNo[index]);
                    break;
                case 7:
                    str = String.format("KL15%02dAi_AST1000", this.m_iCard.portNo[index]);
                    break;
                default:
                    str = "Unknown";
                    break;
            }
        }
        return str;
    }

    public void closeOSD(){
       this.sendCiCardSettings((byte)0);
       this.m_bHoldOSD=false;
    }

     public void openOSD(){
       this.sendCiCardSettings((byte)1);
       this.m_bHoldOSD=true;
    }

    /**
     * -1 and 255 both map to 0, because the id may arrive as a signed byte. Unknown codes give 1.
     */
    static int mapOsdCodeToIndex(int code)
    {
        int nIndex;

        switch( code )
        {
        case -1:
        case (-1 & 0xFF ):
            nIndex = 0;
            break;
        case 0:
            nIndex = 1;
            break;
        case 1:
            nIndex =4;
            break;
        case 2:
            nIndex =5;
            break;
        case 3:
            nIndex =3;
            break;
        case 4:
            nIndex =2;
            break;
        case 6:
            nIndex =6;
            break;
        case 7:
            nIndex =7;
            break;
        case 8:
            nIndex =8;
            break;
        default:
            nIndex = 1;
        }
        return nIndex;
    }

     /**
      * Inverse of mapOsdCodeToIndex for indexes 0 to 8, with index 0 giving 255. For example, code
      * 1 maps to index 4 and back to 1.
      */
     static int mapIndexToOsdCode(int index)
     {
         int code;

         switch( index )
         {
         case 0:
            code = (-1 & 0xFF );
             break;
         case 1:
            code = 0;
             break;
         case 2:
            code = 4;
             break;
         case 3:
            code = 3;
             break;
         case 4:
            code = 1;
             break;
         case 5:
            code = 2;
             break;
         case 6:
            code = 6;
             break;
         case 7:
            code = 7;
             break;
         case 8:
            code = 8;
             break;
         default:
            code = 0;
         }
         return code;
     }

    /**
     * Returns "NA" when the station or port is out of range or no dongle info has been received
     * yet.
     */
    final String getDongleTypeName(int nStation,int nPort)
     {
         String typeName = "NA";
         if( (nStation>=0)&&(nStation<16)&&(nPort>=0)&&(nPort<16) )
         {
             if(this.m_iCard.DongInfo[nStation][nPort]!=null)
             {
                 typeName = CiCardOSDProfile.dongleTypeNames[ this.m_iCard.DongInfo[nStation][nPort].typeIndex ];
             }
         }
 
         return typeName;
     }

    /**
     * The version byte holds the major number in its high nibble and the engineering number in its
     * low nibble; the status byte adds its high nibble. 0x21 with status 0 gives "2.1.200". With
     * an engineering number of 0 the third part borrows from the major number, so 0x20 with status
     * 0x30 gives "2.0.193".
     */
    final String getDongleVersion(int nStation,int nPort)
     {
         String version = "NA";
         if( (nStation>=0) && (nStation<16) && (nPort>=0) && (nPort<16) )
         {
             int engineer = this.m_iCard.DongInfo[nStation][nPort].version & 0xF;   
             int major = (this.m_iCard.DongInfo[nStation][nPort].version>>4) & 0xF;
             int status = (this.m_iCard.DongInfo[nStation][nPort].status>>4) & 0xF;

             if( engineer == 0 )
             {
                 version = String.format("%d.%d.%d%d%d", major, engineer, major-1,9,status );
             }
             else
             {
                 version = String.format("%d.%d.%d%d%d", major, engineer,major,engineer-1,status);
             }
         }
 
         return version;
     }

    /**
     * Header: 0xFF, the local id, then the selected user index and m_nUserOperator as
     * little-endian 16-bit values. Then come the user record, the user's 64 access bytes, 0xFF and
     * 0. The OSD dialog must exist to supply the index.
     */
    final void sendUserConfig()
    {
        byte[] localUser = new byte[278];
        localUser[0] = (byte)0xFF;
        localUser[1] = (byte)this.localUserId;
        int nUserIndex = ClientFrame.getInstance().m_icardOSD.m_userIndex;
        localUser[2] = (byte)nUserIndex;
        localUser[3] = (byte)(nUserIndex>>8);
        
        localUser[4] = (byte)this.m_nUserOperator;
        localUser[5] = (byte)(this.m_nUserOperator>>8);
                
        UserInfo thisUser = (UserInfo)this.config.users.get(nUserIndex);
        int size = 0;
        size = thisUser.saveData(localUser, 6);   
        CTools.copyByteArray(this.m_iCard.Access[nUserIndex], 0 ,localUser, size, 64);
        size +=64;
        localUser[size++] = (byte)0xFF;
        localUser[size++] = 0;  
        this.sendMessage(0x55, localUser, size, "");
        
        this.m_nUserOperator = -1;
    }
 
    /**
     * Sends the whole configuration image. The buffer is fixed at 30 KB; only the first size bytes
     * that saveData reports are passed on.
     */
    void sendSysConfig() {
        byte[] buffer = new byte[1024 * 30];
        int size = config.saveData(buffer);
        sendInfoBody(buffer, size);
    }

    /**
     * Sends the user accounts (inside the configuration image) and every user's access rows.
     */
    void sendUserAccounts() {
        sendSysConfig();
        sendAllUserAccess();
    }

    /**
     * Layout: 0xFF, 0xFF, the low byte of the user count, 64 bytes per user, and a closing 0xFF.
     * Three users give 64*3 + 4 = 196 bytes.
     */
    final void sendAllUserAccess()
     {
         byte[] CurUserAccess = new byte[(64*this.config.userCount)+4];
         CurUserAccess[0] = (byte)0xFF;
         CurUserAccess[1] = (byte)0xFF;
         CurUserAccess[2] = (byte)(this.config.userCount&0xFF);
         int k = 3;
         for(int i=0;i<this.config.userCount;i++)
         {
             System.arraycopy(this.m_iCard.Access[i], 0, CurUserAccess, k, 64);
             k+=64;
         }
         CurUserAccess[k] = (byte)0xFF;
         this.sendMessage(0x74, CurUserAccess, (64*this.config.userCount)+4, "");
     }
    
    
}
