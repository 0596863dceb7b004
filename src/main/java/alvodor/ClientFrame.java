/*
 * Runs the main window and startup path of a remote framebuffer viewer. main prepares the
 * configuration and the optional native key hook, then, on the event thread, either logs in from
 * command-line parameters or opens the server dialog. getInstance builds the single frame lazily,
 * and init lays out a scroll pane holding the video pane beneath a layered OSD bar and panels. The
 * connection, options, key hook and frame are static and shared, and the exit paths null the frame
 * so the next getInstance builds a new one. Commands arrive as action strings through
 * actionPerformed, and incoming data through the on and deal handlers; the sizing methods keep
 * frame, scroll pane and video pane matched to framebuffer, zoom and full-screen state.
 */
package alvodor;

import com.aten.javaclient.jni.JniInterfaceClass;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.ShortBufferException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Handles its own command strings in actionPerformed, including those of the macro menu items
 * built in createMacroPopup.
 */
public class ClientFrame extends JFrame implements ActionListener {

	/**
	 * True while the native hook is switched on for this frame. windowActivated turns it on, and
	 * windowDeactivated turns it off unless focus moves to the soft keyboard or back to this
	 * frame.
	 */
	boolean keyHookActive;

	private boolean osdBarDisabled = false;

	/**
	 * Default save names for downloaded applications, indexed by the appid passed to
	 * DownloadAppFile (0 to 3).
	 */
	private String[] appFileNames = { "WinClient.exe", "JavaClient.jar", "LogServer.exe", "PowerMan.jar" };

	/**
	 * Popup last built by createMacroPopup; playMacro2 hides it before playing a macro.
	 */
	private BasicComboPopup macroPopup = null;

	/**
	 * Starting folder for chooseFile2, shared by all callers and updated after each approved
	 * choice.
	 */
	private static String lastDirectory = ".";
	
	/**
	 * Set up once by initKeyHook. It is null when the library does not load or the probe fails,
	 * and it is cleared for the rest of the run if activation returns bit 0x80.
	 */
	static JniInterfaceClass keyHook = null;

	// Define Component Frame
	private JLayeredPane layeredPane;
	JScrollPane scrollPane;
	public UserConfig userconfig;
	CWaitDlg waitDlg;

	public MacroModFrame macroframe;
	private Cursor blankCursor;

	public COsdPanel m_osdbar;
	/**
	 * Recorded by showFullMode on entering full screen and read by SetFrameSize when deciding
	 * whether to restore or re-maximize.
	 */
	private boolean wasMaximized;
	public CChatFrame m_chat; // message center dialog
	public CVideoPane m_Video;
	public KeyProcessor m_keyboard;
	public DefaultListModel m_Users;
	public Document m_Msg;

	public boolean m_bFullMode;
	public boolean m_bShowCursor;
	public boolean m_bShowOSD;
	public Dimension screenSize;
	/**
	 * Options and connection are created when the class loads and are shared by every frame
	 * instance; m_rfb receives m_opt at construction.
	 */
	public static COption m_opt = new COption();
	public static CRfbClient m_rfb = new CRfbClient(m_opt);
	public static CServerDlg serverdlg = null;
	public static TranslateManager translater = new TranslateManager();
	/**
	 * Single frame returned by getInstance; exit paths set it to null so the next getInstance
	 * builds a fresh frame.
	 */
	static ClientFrame instance = null;
	public static JDialog theAutoSync = null;

	public static boolean m_bAP = false;
	/**
	 * Set by connectAndLogin and cleared by startServerDialog; when true, closing the frame also
	 * ends the JVM through dealExitJnlp.
	 */
	public static boolean m_bAutoLogin = false;
	/**
	 * Held true while SetFrameSize or the window-state listener resize the frame.
	 */
	public static boolean m_settingShow = false;
	public IcardDialog m_icardOSD;
	public COSDCtrlPanel m_OSDPanel;
	public CArrayCtrlPanel m_ArrayPanel;
	public static boolean m_bDongleUpgradeLauncher = false;
	/**
	 * Set by dealExitFrame; nothing in this class clears it.
	 */
	public static boolean hasCalledDealExitFrame = false;

	/**
	 * Builds the frame's contents; getInstance calls it once right after construction. Order
	 * matters: the video and scroll panes exist before the listeners that use them, the layered
	 * pane becomes the content pane before the panels are added, and the hook is aimed at the
	 * video pane before the keyboard is set up.
	 */
	public void init() {
		keyHookActive = false;
		m_bFullMode = false;
		m_bShowCursor = true;
		m_bShowOSD = true;

		m_Users = new DefaultListModel();
		m_Msg = new PlainDocument();
		// Seeds the user list with an "All Users" entry ahead of the users added during the
		// session.
		m_Users.addElement(new CUserInfo(255, "All Users", 0));
		userconfig = new UserConfig();

		m_Video = new CVideoPane();
		final JFrame frame = this;

		// A 1x1 fully transparent image gives an invisible cursor, used by setLocalCursor mode 2.
		blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
				new java.awt.image.BufferedImage(1, 1,
						java.awt.image.BufferedImage.TYPE_INT_ARGB),
				new Point(0, 0), "");

		// Clears connection state in the shared client before this frame starts using it.
		m_rfb.resetState();

		scrollPane = new JScrollPane(m_Video);

		layeredPane = new JLayeredPane();

		scrollPane.setBorder(null);
		scrollPane.setPreferredSize(new Dimension(320, 240));

		scrollPane.setRequestFocusEnabled(false);

		// Swing does nothing on close; windowClosing below tears the session down instead.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setForeground(Color.white);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				"/res/aten.gif"));

		this.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				// Installs the hook once per activation. If the native call returns bit 0x80,
				// keyHook is cleared, and because it is static, every later activation skips the
				// hook.
				if (keyHook != null && !keyHookActive) {
					keyHook.setHookComponent(m_Video);
					int ret = keyHook.setKeyHook(true);
					keyHookActive = true;
					if ((ret & 0x80) != 0) {
						keyHookActive = false;
						keyHook = null;
						return;
					}

				}
			}

			public void windowClosing(WindowEvent e) {
				dealExitFrame(false);
				if (m_bAutoLogin)
					dealExitJnlp();
			}

			public void windowDeactivated(WindowEvent e) {
				// keep the key hook while focus moves to the soft keyboard or this frame
				if (keyHook != null) {
					Window w = e.getOppositeWindow();
					boolean bKeepHookOn = (w == m_keyboard.getSoftKeyboard()) ? true
							: false;

					bKeepHookOn = (w == frame) ? true : bKeepHookOn;
					if (!bKeepHookOn) {
						keyHook.setKeyHook(false);
						keyHookActive = false;
					}
				}

				// Both keyboard handlers are told of every deactivation, whether or not a hook
				// exists.
				m_keyboard.dealWindowDeactive();
				HotkeyManager.getInstance().dealWindowDeactive();
			}
		});

		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (m_osdbar != null) {
					m_osdbar.rePositionOSD();
				}

				// In auto-scan states 0x03 and 0x06 the port views are resized and the array panel
				// kept at the bottom right. Otherwise the scroll pane fills the content area; e.g.
				// a 1040x807 frame with insets top 31 and 8 elsewhere gives 1024x768.
				if ((m_rfb.m_iCard.ISAutoScan == 0x03)
						|| (m_rfb.m_iCard.ISAutoScan == 0x06)) {
					m_rfb.resizePorts();
					m_rfb.videoPane.repaint();
					positionArrayPanel();
				} else {
					Insets d = getInsets();
					int width = getWidth() - (d.left + d.right);
					int height = getHeight() - (d.top + d.bottom);

					scrollPane.setSize(width, height);
					scrollPane.validate();
				}
			}
		});

		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Passes focus on to the scroll pane whenever the frame itself gains it.
				frame.requestFocus();
				scrollPane.requestFocusInWindow();

				if (!m_settingShow) {
					m_settingShow = true;
					m_settingShow = false;
				}
			}

			public void focusLost(FocusEvent e) {

			}
		});

		this.addWindowStateListener(new WindowStateListener() {
			public void windowStateChanged(WindowEvent e) {
				m_settingShow = true;

				// Only a change out of the maximized state, with neither old nor new state
				// iconified, refits the frame to the framebuffer and reapplies stretch.
				// ReSetFrameSize is used because it leaves the extended state alone.
				if ((e.getOldState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
					int new_state = e.getNewState();
					boolean isIconified = false;
					if (isIconified == false
							&& (e.getOldState() & JFrame.ICONIFIED) != JFrame.ICONIFIED
							&& (e.getNewState() & JFrame.ICONIFIED) != JFrame.ICONIFIED) {

						ReSetFrameSize(m_rfb.framebufferWidth,
								m_rfb.framebufferHeight);

						doStretchAction();
					}

				}
				m_settingShow = false;
			}
		});

		this.getContentPane().setLayout(null);
		this.getAccessibleContext().setAccessibleParent(frame);

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Starts as a 443x402 window centred on the screen; e.g. on 1920x1080 it sits at (738,
		// 339).
		this.setBounds((d.width - 443) / 2, (d.height - 402) / 2, 443, 402);

		// The layered pane replaces the content pane. It has no layout manager, so every child is
		// placed by explicit bounds, which is why the resize handlers size the scroll pane
		// themselves.
		setContentPane(layeredPane);

		if (m_rfb.m_sHost != "")
			this.setTitle(m_rfb.m_sHost + " - " + "JavaClient");
		else
			this.setTitle("JavaClient");

		m_osdbar = new COsdPanel(this);

		scrollPane.setSize(1024, 768);
		// Layer order, bottom to top: scroll pane and OSD control panel in the default layer, the
		// OSD bar in the palette layer, and the array panel two above the palette layer.
		layeredPane.add(scrollPane, JLayeredPane.DEFAULT_LAYER);

		layeredPane.add(m_osdbar, JLayeredPane.PALETTE_LAYER);
		m_osdbar.initWnd();
		m_osdbar.setLocation(0, 0);
		m_osdbar.setVisible(true);
		// assure osd can not get focus
		m_osdbar.setFocusable(false);
		m_OSDPanel = new COSDCtrlPanel(m_rfb);
		layeredPane.add(m_OSDPanel, JLayeredPane.DEFAULT_LAYER);
		m_OSDPanel.setBounds(0, 0, 20, 20);

		m_ArrayPanel = new CArrayCtrlPanel(m_rfb);
		layeredPane.add(m_ArrayPanel,
				JLayeredPane.PALETTE_LAYER.intValue() + 2);
		m_ArrayPanel.setLocation(0, 0);
		m_ArrayPanel.setSize(new Dimension(280, 42));

		SetFrameSize(640, 480);
		// Empty traversal key sets stop Tab and Shift+Tab from moving focus, so they reach the key
		// listeners as ordinary key events.
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);

		this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
				Collections.EMPTY_SET);

		if (m_osdbar != null)
			this.m_osdbar.setCursorMode(m_opt.getCursorMode());

		if (keyHook != null) {
			// The hook is aimed at the video pane and told to catch system keys as well.
			keyHook.setHookComponent(m_Video);
			keyHook.setCatchSystemKey(true);
		}

		initKeyboard();
		m_Video.requestFocusInWindow();
		if (m_osdbar != null)
			m_osdbar.showTextOnIPPane(m_rfb.m_sHost);
		m_chat = new CChatFrame(m_Users, m_Msg, m_rfb);

		setIconImage(Toolkit.getDefaultToolkit().getImage(
				this.getClass().getResource("/res/aten.PNG")));
	}

	public void initApplet()
	{
	}

	public void initKeyboard() {
		m_keyboard = new KeyProcessor(this, isKeyHookEnabled());
		m_keyboard.getSoftKeyboard().init();
	}

	public void requestInputFocus() {
		if (m_chat != null && m_chat.isActive())
			return;

		if (m_keyboard != null && m_keyboard.getSoftKeyboard() != null
				&& m_keyboard.getSoftKeyboard().isActive()) {
			requestFocus();
			m_Video.requestFocusInWindow();
			return;
		}

		if (macroframe != null && macroframe.isActive()) {
			requestFocus();
			m_Video.requestFocusInWindow();
			return;
		}
	}

	/**
	 * Reapplies the zoom mode from ScaleConfig. Stretch sets the video pane's preferred size to
	 * 0x0, so the scroll pane never needs scroll bars. Otherwise the preferred size is the
	 * framebuffer size, which is left alone in full mode, so larger images scroll. Either way a
	 * non-incremental update is requested so the whole picture is redrawn at the new size, and a
	 * failed request is only printed.
	 */
	public void doStretchAction() {

		if (ScaleConfig.isStretch()) {
			m_rfb.m_bStretch = true;
			m_Video.setPreferredSize(new Dimension(0, 0));
			m_Video.revalidate();

			try {
				m_rfb.writeFramebufferUpdateRequest(
						0,
						0,
						getInstance().m_rfb.framebufferWidth,
						getInstance().m_rfb.framebufferHeight,
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			m_Video.revalidate();
			m_Video.repaint();
		} else {
			m_rfb.m_bStretch = false;
			if (!m_bFullMode) {
				m_Video.setPreferredSize(new Dimension(
						m_rfb.framebufferWidth, m_rfb.framebufferHeight));
			}
			m_Video.revalidate();
			try {
				m_rfb.writeFramebufferUpdateRequest(
						0,
						0,
						m_rfb.framebufferWidth,
						getInstance().m_rfb.framebufferHeight,
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			m_Video.revalidate();
			m_Video.repaint();
		}
	}

	/**
	 * Switches between borderless full screen (flag true) and the decorated window. The frame is
	 * disposed before setUndecorated, because Swing allows that call only while the frame is not
	 * displayable, and is then shown again. Entering records in wasMaximized whether the frame was
	 * maximized. Leaving reapplies scale and stretch, while entering sizes the frame and video
	 * pane to the display mode.
	 */
	public void showFullMode(boolean flag) {
		m_Video.requestFocusInWindow();

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();

		GraphicsDevice gs = ge.getDefaultScreenDevice();

		Insets insets = getInsets();

		screenSize = MyGetScreenDimension();

		m_Video.setPreferredSize(new Dimension(screenSize.width,
				screenSize.height));

		if (flag) {
			int state;
			state = getExtendedState();

			if (m_rfb.framebufferWidth <= screenSize.width
					&& m_rfb.framebufferHeight <= screenSize.height) {
				if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
					wasMaximized = true;
					setExtendedState(JFrame.NORMAL);
				} else
					wasMaximized = false;

				dispose();

				setUndecorated(true);

				setVisible(true);
			} else {
				if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
					wasMaximized = true;
					setExtendedState(JFrame.NORMAL);
				} else
					wasMaximized = false;

				dispose();

				setUndecorated(true);
				setVisible(true);

			}
		} else {
			dispose();
			setUndecorated(false);
			setVisible(true);
		}

		m_bFullMode = flag;

		if (!m_bFullMode) {
			applyScale();
			this.doStretchAction();
		} else {
			SetFrameSize(screenSize.width, screenSize.height);
			m_Video.setPreferredSize(new Dimension(screenSize.width,
					screenSize.height));
		}
		// assure osd can not get focus
		m_osdbar.setFocusable(false);
		m_Video.requestFocusInWindow();

		this.setState(JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * Mode 0 gives the default arrow, 1 a crosshair and 2 an invisible cursor; any other value
	 * leaves the cursor unchanged.
	 */
	public void setLocalCursor(int pos) {

		switch (pos) {
		case 0:
			m_Video.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			break;
		case 1:
			m_Video.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			break;
		case 2:
			m_Video.setCursor(blankCursor);
			break;
		}
	}

	public void startRfb() {
		// A failed login attempt's disconnect set m_bUserExit; the keepalive would end this session.
		m_rfb.m_bUserExit = false;
		m_rfb.startRfb(m_Video, m_osdbar, m_Users, m_Msg);
	}

	/**
	 * Ends the session in a fixed order. Pending keys are flushed and the broadcast and any held
	 * OSD are closed while the connection is still up. Timers are stopped and scan flags cleared
	 * before disconnecting, and then local state is saved. The soft keyboard index is stored
	 * before saveOptions so that it persists. Expects init to have run, since m_keyboard and
	 * m_osdbar are used without checks.
	 */
	public void exitRfb() {
		if (m_rfb != null) {
			m_rfb.flushKeyEvent();
			m_rfb.exitBroadcast();
			if (m_rfb.m_bHoldOSD)
				m_rfb.closeOSD();
			if (m_rfb.keepaliveTimer != null)
				m_rfb.keepaliveTimer.stop();
			if (m_rfb.settleTimer != null) {
				m_rfb.scanPending = false;
				m_rfb.scanActive = false;

				m_rfb.settleTimer.stop();
			}
			m_rfb.disconnect();
		}

		if (m_keyboard.getSoftKeyboard().hasInited()) {
			int index = m_keyboard.getSoftKeyboard().imgkeyboard
					.getCurrentKeyboardIndex();
			m_opt.setSoftkeyIndex(index);
		}

		m_keyboard.close();

		CVMManager.getInstance().close();

		m_opt.saveOptions();

		m_osdbar.close();

		if (keyHook != null) {
			//stop key hook 
			keyHook.setHookComponent(null);
		}
	}

	/**
	 * Resolution of the default screen's current display mode, taskbars included; e.g. 1920x1080.
	 */
	public Dimension MyGetScreenDimension() {
		Dimension ret = new Dimension(0, 0);

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();

		GraphicsDevice gs = ge.getDefaultScreenDevice();
		gs.getDefaultConfiguration();
		
		DisplayMode dm = gs.getDisplayMode();
		ret.setSize(dm.getWidth(), dm.getHeight());

		return ret;
	}
	
	/**
	 * Largest area a window can use on the local screen, with taskbars and docks left out, so
	 * usually smaller than MyGetScreenDimension.
	 */
	public Dimension MygetMaximumWindowBounds() {
		Dimension ret = new Dimension(0, 0);

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		Rectangle mWindowBound = ge.getMaximumWindowBounds();
		ret.setSize(mWindowBound.width, mWindowBound.height);

		return ret;
	}

	/**
	 * Sizes the window so its content area is w x h, centred on the screen; non-positive sizes
	 * fall back to a centred 640x480 content area. In window mode, a size that would spill past
	 * the screen edge pins the corner to 0 and maximizes. In full-screen or maximized mode the
	 * frame covers the whole screen.
	 */
	public void SetFrameSize(int w, int h) {

		m_settingShow = true;
		int otherwid = 0;
		int otherheight = 0;

		if (w > 0 && h > 0) {
			Insets d = getInsets();
			otherwid = d.left + d.right;
			otherheight = d.top + d.bottom;

			if (otherwid < 0) {
				otherwid = 0;
			}
			if (otherheight < 0) {
				otherheight = 0;
			}

			screenSize = MyGetScreenDimension();
			
			// If the frame is maximized while wasMaximized is false and the request fits the
			// screen, the frame is first restored to normal. The call then repeats on the event
			// queue, followed by a stretch, so the new bounds apply to a normal frame. This call
			// returns at once and leaves m_settingShow true until the queued call clears it.
			if (!wasMaximized && w < screenSize.width && h <  screenSize.height)
				if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
					setExtendedState(JFrame.NORMAL);
					final int frameWidth = w;
					final int frameheight = h;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							SetFrameSize(frameWidth, frameheight);
							doStretchAction();
							return;
						}
					});
					return;
				}

			int S_w = screenSize.width;
			int S_h = screenSize.height;

			// Centring: e.g. screen 1920x1080, request 1024x768 and insets adding 16 and 39 give x
			// = (1920-1024-16)/2 = 440 and y = (1080-768-39)/2 = 136. A width of 1920 gives x =
			// -8, which is clamped to 0 with isAssignedFrameSize set.
			int frameleftup_pos_x = (S_w - w - otherwid) / 2;
			int frameleftup_pos_y = (S_h - h - otherheight) / 2;

			boolean isAssignedFrameSize = false;

			if (frameleftup_pos_x < 0) {
				isAssignedFrameSize = true;
				frameleftup_pos_x = 0;
			}
			if (frameleftup_pos_y < 0) {
				isAssignedFrameSize = true;
				frameleftup_pos_y = 0;
			}
			boolean wasMaximizedOld = false;
			if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
				wasMaximizedOld = true;
			}
			// Whether the frame is maximized now or was before full mode, wasMaximizedOld puts it
			// back to maximized after the screen-sized bounds are set.
			if (wasMaximized) {
				wasMaximizedOld = true;
			}

			if (!m_bFullMode && getExtendedState() != JFrame.MAXIMIZED_BOTH) {
				// In both cases the video keeps its framebuffer preferred size so the scroll pane
				// scrolls it; the large case also sizes the scroll pane to the frame.
				if (S_w <= m_rfb.framebufferWidth
						&& S_h <= m_rfb.framebufferHeight) {
					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));

					setBounds(frameleftup_pos_x, frameleftup_pos_y, w
							+ otherwid, h + otherheight);

					scrollPane.setBounds(0, 0, w + otherwid, h + otherheight);
				} else {

					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));

					setBounds(frameleftup_pos_x, frameleftup_pos_y, w
							+ otherwid, h + otherheight);
				}

				if (isAssignedFrameSize == true)
					setExtendedState(JFrame.MAXIMIZED_BOTH);
			} else {
				// In full-screen or maximized mode, a framebuffer at least as large as the screen
				// in both directions is shown at screen size; otherwise it keeps its own size
				// inside a screen-sized frame.
				if (S_w <= m_rfb.framebufferWidth
						&& S_h <= m_rfb.framebufferHeight) {
					m_Video.setPreferredSize(new Dimension(S_w, S_h));

					setBounds(0, 0, S_w, S_h);
					scrollPane.setBounds(0, 0, S_w, S_h);
				}

				else {
					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));
					setBounds(0, 0, S_w, S_h);
				}
				if (wasMaximizedOld == true)
					setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		} else {
			Insets d = getInsets();
			otherwid = d.left + d.right;
			otherheight = d.top + d.bottom;
			if (otherwid < 0) {
				otherwid = 0;
			}
			if (otherheight < 0) {
				otherheight = 0;
			}

			screenSize = MyGetScreenDimension();
			int S_w = screenSize.width;
			int S_h = screenSize.height;

			int frameleftup_pos_x = (S_w - 640 - otherwid) / 2;
			int frameleftup_pos_y = (S_h - 480 - otherheight) / 2;
			setBounds(frameleftup_pos_x, frameleftup_pos_y, 640 + otherwid,
					480 + otherheight);
		}
		m_settingShow = false;
	}

	/**
	 * Works like SetFrameSize but never changes the extended state or m_settingShow, so the
	 * window-state listener can call it during a state change. In window mode, a framebuffer at
	 * least screen-sized in both directions makes the frame as large as MygetMaximumWindowBounds.
	 */
	public void ReSetFrameSize(int w, int h) {

		int otherwid = 0;
		int otherheight = 0;

		if (w > 0 && h > 0) {
			Insets d = getInsets();
			otherwid = d.left + d.right;
			otherheight = d.top + d.bottom;

			if (otherwid < 0) {
				otherwid = 0;
			}
			if (otherheight < 0) {
				otherheight = 0;
			}

			screenSize = MyGetScreenDimension();
			
			int S_w = screenSize.width;
			int S_h = screenSize.height;

			int frameleftup_pos_x = (S_w - w - otherwid) / 2;
			int frameleftup_pos_y = (S_h - h - otherheight) / 2;

			if (frameleftup_pos_x < 0) {
				frameleftup_pos_x = 0;
			}
			if (frameleftup_pos_y < 0) {
				frameleftup_pos_y = 0;
			}

			int state = getExtendedState();

			if (!m_bFullMode && getExtendedState() != JFrame.MAXIMIZED_BOTH) {
				if (S_w <= m_rfb.framebufferWidth
						&& S_h <= m_rfb.framebufferHeight) {
					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));
					setBounds(frameleftup_pos_x, frameleftup_pos_y,
							MygetMaximumWindowBounds().width,
							MygetMaximumWindowBounds().height);

					scrollPane.setBounds(0, 0, S_w, S_h);
				} else {

					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));

					setBounds(frameleftup_pos_x, frameleftup_pos_y, w
							+ otherwid, h + otherheight);
				}

			} else {
				if (S_w <= m_rfb.framebufferWidth
						&& S_h <= m_rfb.framebufferHeight) {
					m_Video.setPreferredSize(new Dimension(S_w, S_h));

					setBounds(0, 0, S_w, S_h);
					scrollPane.setBounds(0, 0, S_w, S_h);
				}

				else {
					m_Video.setPreferredSize(new Dimension(
							m_rfb.framebufferWidth, m_rfb.framebufferHeight));
					setBounds(0, 0, S_w, S_h);
				}
			}
		} else {
			Insets d = getInsets();
			otherwid = d.left + d.right;
			otherheight = d.top + d.bottom;
			if (otherwid < 0) {
				otherwid = 0;
			}
			if (otherheight < 0) {
				otherheight = 0;
			}

			screenSize = MyGetScreenDimension();
			int S_w = screenSize.width;
			int S_h = screenSize.height;

			int frameleftup_pos_x = (S_w - 640 - otherwid) / 2;
			int frameleftup_pos_y = (S_h - 480 - otherheight) / 2;
			setBounds(frameleftup_pos_x, frameleftup_pos_y, 640 + otherwid,
					480 + otherheight);
		}

	}

	/**
	 * Hides the chat window and then disposes the frame; the session itself is not closed here.
	 */
	public void closeWindow() {

		if (m_chat != null) {
			m_chat.setVisible(false);
		}
		dispose();
	}

	public void initFrame() {
		m_Video.requestFocusInWindow();
	}

	/**
	 * Bit 1 is Num Lock, 2 Caps Lock and 4 Scroll Lock; e.g. flag 5 turns Num and Scroll on and
	 * Caps off. The state goes to the OSD bar, the soft keyboard and, when present, the native
	 * hook.
	 */
	void setLED(int flag) {
		boolean NumLock = ((flag & 1) == 1) ? true : false;
		boolean CapsLock = ((flag & 2) == 2) ? true : false;
		boolean ScrlLock = ((flag & 4) == 4) ? true : false;

		m_osdbar.setLedStatus(NumLock, CapsLock, ScrlLock);

		m_keyboard.getSoftKeyboard().setLedStatus(NumLock, CapsLock, ScrlLock);

		if (keyHook != null)
			keyHook.setKeyLed(NumLock, CapsLock, ScrlLock);
	}

	/**
	 * Clears the singleton and ends the JVM; used in command-line mode, where there is no server
	 * dialog to return to.
	 */
	public void dealExitJnlp() {
		instance = null;
		System.exit(0);
	}

	/**
	 * Leaves the session view after first closing any chat window, held OSD and skip mode. In
	 * command-line mode the session is ended and the frame disposed. Otherwise the frame is only
	 * hidden, the OSD dialog is dropped after its broadcast ends, and the server dialog is shown
	 * again. With resetServerDialog, the server dialog's buttons are reset and the singleton
	 * dropped so the next getInstance builds a new frame.
	 */
	public void dealExitFrame(boolean resetServerDialog) {
		hasCalledDealExitFrame = true;
		if (m_chat != null)
			m_chat.setVisible(false);

		if (m_rfb.m_bHoldOSD)
			m_rfb.closeOSD();
		if (m_rfb.m_iCard.ISSkipMode == 1) {
			m_rfb.m_iCard.ISSkipMode = 0;
			showOsdPanel(false);
		}

		if (m_bAutoLogin) {
			exitRfb();
			if (instance != null) {
				instance.dispose();
				instance = null;
			}
		} else {
			setVisible(false);
			if (m_icardOSD != null) {
				m_rfb.exitBroadcast();
				m_icardOSD.setVisible(false);
				m_icardOSD.dispose();
				m_icardOSD = null;
			}
			if (serverdlg != null) {
				serverdlg.setVisible(true);
			}
		}
		if (resetServerDialog && serverdlg != null) {

			serverdlg.switchButtonStatus(false);
			instance = null;
		}

	}

	public boolean isOsdBarDisabled() {
		return osdBarDisabled;
	}

	public void setOsdBarDisable(boolean osdBarDisable) {
		this.osdBarDisabled = osdBarDisable;
		// moveToBack and moveToFront only reorder within the OSD bar's own layer; the visibility
		// change is what actually hides or shows it.
		if (osdBarDisabled) {
			layeredPane.moveToBack(m_osdbar);
			m_osdbar.setVisible(false);
		} else {
			layeredPane.moveToFront(m_osdbar);
			m_osdbar.setVisible(true);
		}
	}

	/**
	 * Dispatches on the action command. Most comparisons ignore case, but "Exit" and "About" must
	 * match exactly. Any command not listed falls to the last branch and does nothing unless it
	 * contains PlaySpecialMacro.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btnSrc = null;
		if (e.getSource() instanceof JButton) {
			btnSrc = (JButton) e.getSource();
		}

		if (e.getActionCommand().equalsIgnoreCase("Settings")) {
			new COptionVideo(this, m_rfb.imageCenter).setVisible(true);
			m_rfb.applyOptions();
			// the whole picture again, decoded in the grayscale mode just applied
			m_rfb.writeFramebufferUpdateRequest(0, 0, m_rfb.framebufferWidth, m_rfb.framebufferHeight, false);

		} else if (e.getActionCommand().equals("Exit")) {
			dealExitFrame(false);
			if (m_bAutoLogin)
				dealExitJnlp();
		} else if (e.getActionCommand().equals("About")) {
			new CAboutDialog(this, true).setVisible(true);
		} else if (e.getActionCommand().equalsIgnoreCase("MessageCenter")) {
			if (m_chat == null) {
				// Built only when init's chat window is gone; the new window loads the user list
				// immediately.
				m_chat = new CChatFrame(m_Users, m_Msg, m_rfb);
				m_chat.updateUserList();
			}
			m_chat.setButtonStyle();
			m_chat.setVisible(true);
			m_rfb.updateVideoSettingState();
		} else if (e.getActionCommand().equalsIgnoreCase("scale")) {
			if (this.m_bFullMode)
				showFullMode(false);
			else
				showFullMode(true);
		} else if (e.getActionCommand().equalsIgnoreCase("CadCmd")) {
			m_keyboard.dealMacroKey(KeyProcessor.MACRO_CTRL_ALT_DEL);
		} else if (e.getActionCommand().equalsIgnoreCase("SoftkeyCmd")) {
			SoftKeyboard keyboard = m_keyboard.getSoftKeyboard();
			if (!keyboard.isVisible())
				keyboard.setVisible(true);
		} else if (e.getActionCommand().equalsIgnoreCase("Gray")) {
			// Flips grayscale decoding, requests the whole picture again so it is redrawn in the
			// new mode, and stores the choice in the options.
			m_rfb.m_jpeg.m_bGrayScale = !m_rfb.m_jpeg.m_bGrayScale;

			try {
				getInstance().m_rfb.writeFramebufferUpdateRequest(
						0,
						0,
						getInstance().m_rfb.framebufferWidth,
						getInstance().m_rfb.framebufferHeight,
						false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			m_opt.setGrayMode(getInstance().m_rfb.m_jpeg.m_bGrayScale);
		}
		else if(e.getActionCommand().equalsIgnoreCase("Snapshot")) {
			
			try{
				String snapFormatString=m_opt.getSnapFormatString();
				String filename = CTools.generateSnapshotFilename(m_opt.getSnapPath(), snapFormatString);
				
		        File snapFile = new File(filename);
		        // The snapshot is cut from the top-left corner of the render image at the remote
		        // screen size; nothing is saved when either remote dimension is zero.
		        BufferedImage img = m_rfb.imageCenter.getRenderImage();
		        
		        if (m_rfb.getRemoteWidth() == 0 || m_rfb.getRemoteHeight() == 0) {
		        	return;
				}
		        
		        BufferedImage subImg = img.getSubimage(0, 0, m_rfb.getRemoteWidth(), m_rfb.getRemoteHeight());
		        
		
		        // Format 0 writes JPEG with explicit quality taken from a percentage, e.g. 85
		        // gives 0.85. Format 1 uses the default writer for the format name, and other
		        // formats write nothing. Only IOException is caught, and it is printed.
		        if (m_opt.getSnapFormat() == 0) {
		            float quality = m_opt.getSnapQuality()/100.0f;

		            JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(Locale.getDefault());
		            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		            jpegParams.setCompressionQuality(quality);
		            
		            ImageWriter writer = ImageIO.getImageWritersByFormatName(snapFormatString).next();
		            //flush and close file, also when the write fails
		            try (ImageOutputStream ios = ImageIO.createImageOutputStream(snapFile)) {
		                writer.setOutput(ios);
		                writer.write(null, new IIOImage(subImg, null, null), jpegParams);
		            } finally {
		                writer.dispose();
		            }
		        } else if (m_opt.getSnapFormat() == 1) {
		            ImageIO.write(subImg, snapFormatString, snapFile);
		        }
			} catch (IOException exp){
				exp.printStackTrace();
			}
		}
		else if (e.getActionCommand().equalsIgnoreCase("PlayMacro")) {
			// From a non-button source the popup is anchored to the OSD bar's play button. It
			// opens at the button's right edge and vertical middle, in OSD bar coordinates; with
			// no macros nothing opens.
			if (btnSrc == null)
				btnSrc = m_osdbar.playMacroButton;
			int locx = btnSrc.getX() + btnSrc.getWidth();
			int locy = btnSrc.getY() + btnSrc.getHeight() / 2;
			BasicComboPopup macroMenu = createMacroPopup();
			
			if(macroMenu!=null) {
				macroMenu.show(m_osdbar, locx, locy);
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Configuration")) {
			CGraphicOption goption = new CGraphicOption(this, true, m_opt);
			goption.setVisible(true);
			if (goption.isConfigChanged())
				m_osdbar.dealOsdConfigChanged();
		} else if (e.getActionCommand().equalsIgnoreCase("Zoom100")) {
			// Each zoom command stores its index in ScaleConfig, resizes the frame to the scaled
			// framebuffer and reapplies stretch.
			ScaleConfig.setZoomSize(1);
			applyScale();
			this.doStretchAction();
		} else if (e.getActionCommand().equalsIgnoreCase("Zoom75")) {
			ScaleConfig.setZoomSize(2);
			applyScale();
			this.doStretchAction();
		} else if (e.getActionCommand().equalsIgnoreCase("Zoom50")) {
			ScaleConfig.setZoomSize(3);
			applyScale();
			this.doStretchAction();
		} else if (e.getActionCommand().equalsIgnoreCase("Zoom25")) {
			ScaleConfig.setZoomSize(4);
			applyScale();
			this.doStretchAction();
		} else if (e.getActionCommand().equalsIgnoreCase("Zoomfix")) {
			boolean stretch = ScaleConfig.isStretch();
			ScaleConfig.setZoomStretch(!stretch);
			this.doStretchAction();
		} else if (e.getActionCommand().equalsIgnoreCase("AUTO_SYNC")) {
			// A second request while a scan is pending is ignored; exitRfb clears both flags
			// again.
			if (m_rfb.scanPending == true)
				return;
			m_rfb.sendVideoCommand(0, 0);
			m_rfb.settleTimer.start();
			m_rfb.scanPending = true;
			m_rfb.scanActive = true;
		} else if (e.getActionCommand().equalsIgnoreCase("ToggleOsd")) {
			setOsdBarDisable(!isOsdBarDisabled());
		} else if (e.getActionCommand().equalsIgnoreCase("CaliMouse")) {
			m_rfb.sendPing();
		} else if (e.getActionCommand().equalsIgnoreCase("Macro")) {
			if (macroframe == null) {
				macroframe = new MacroModFrame(this);
			}
			macroframe.setVisible(true);
		} else if (e.getActionCommand().equalsIgnoreCase("VMEDIA")) {
			 // Mode 0 disables the command, status 0 opens the media dialog and status 1 sends the
			 // USB stop message; other statuses do nothing.
			 if (userconfig.vm_mode == 0)
	                return;
	            else if (userconfig.vm_status == 0){
	            	CVMDialog dlg = new CVMDialog(this, true);
	            	dlg.setVisible(true);
	            }
	            else if (userconfig.vm_status == 1){
	            	try {
						m_rfb.sendControlMsg(CRfbClient.rfbMsgUSBStop);
					} catch (Exception ex) {
						Logger.getLogger(ClientFrame.class.getName()).log(Level.SEVERE, null, ex);
					}
	            }
		} else if (e.getActionCommand().equalsIgnoreCase("NumLock")) {
			// The lock key code is sent twice, first with argument 0 and then with 1, 50 ms apart.
			m_keyboard.sendKeyCode(0, KeyEvent.VK_NUM_LOCK);
			CTools.sleep(50);
			m_keyboard.sendKeyCode(1, KeyEvent.VK_NUM_LOCK);
		} else if (e.getActionCommand().equalsIgnoreCase("CapsLock")) {
			m_keyboard.sendKeyCode(0, KeyEvent.VK_CAPS_LOCK);
			CTools.sleep(50);
			m_keyboard.sendKeyCode(1, KeyEvent.VK_CAPS_LOCK);
		} else if (e.getActionCommand().equalsIgnoreCase("ScrlLock")) {
			m_keyboard.sendKeyCode(0, KeyEvent.VK_SCROLL_LOCK);
			CTools.sleep(50);
			m_keyboard.sendKeyCode(1, KeyEvent.VK_SCROLL_LOCK);
		}
		// macro menu items carry "<index>PlaySpecialMacro" as action command
		else {
			// E.g. "3PlaySpecialMacro" plays macro 3; a non-numeric prefix throws
			// NumberFormatException.
			int index = e.getActionCommand().indexOf("PlaySpecialMacro");
			if(index>=0)
			{
				String name = e.getActionCommand().substring(0, index);
				int selectMacroIndex = Integer.parseInt(name);
				playMacro2(selectMacroIndex);
			}
		}
	}

	/**
	 * Replaces waitDlg with a new dialog, centred on the OSD dialog when it is showing and on the
	 * frame otherwise.
	 */
	private void showWaitDialog(String msg) {
		waitDlg = new CWaitDlg(this, msg, true);
		if (m_icardOSD == null || (!m_icardOSD.isVisible())) {
			waitDlg.setLocationRelativeTo(this);
		} else {
			waitDlg.setLocationRelativeTo(m_icardOSD);
		}

		// opened from the event queue, so that a result handler's dispose(), queued after it, closes it
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				waitDlg.setVisible(true);
			}
		});
	}

	/**
	 * Stores the configuration, then blocks the calling thread, polling every 50 ms, until another
	 * thread marks all initial messages as received; only then does invokeOSD choose between the
	 * OSD dialog and the video frame.
	 */
	private void applySysConfig(final CSysConfig config)
	{
		m_rfb.config = config;
		// wait until the client has received all its initial messages
		while(!m_rfb.allMessagesOk)
		{
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		invokeOSD();	
	}
	
	/**
	 * Parses the configuration image; if it fails to load, a version message is shown and nothing
	 * changes. The apply step always runs on the event thread, directly when already on it.
	 */
	final void onSysConfigData(byte[] data, int count) {
		final CSysConfig config = new CSysConfig();
		if (!config.loadData(data, count)) {
			CTools.showMessageDialog(
					this,
					"The Client version does not match the device firmware version, please download the matched client.",
					"Message", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			applySysConfig(config);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					applySysConfig(config);
				}
			});
		}
	}

	final void showFirmwareUpgradeResult(int result) {
		// Closes the wait dialog first; result codes other than 0, 1 and 2 show nothing.
		if (waitDlg != null)
			waitDlg.dispose();
		ResourceManager res = ResourceManager.getInstance();

		// 0 and 2 report success, 1 reports failure
		if (result == 0 || result == 2) {
			String name = m_rfb.getDeviceMsg(0);
			CTools.showMessageDialog(this, name	+ " " + res.getString("has been successfully upgraded.") + "\n"
					+ res.getString("Please log out for reboot, and then log in again!"),
					"Message", JOptionPane.INFORMATION_MESSAGE);
		} else if (result == 1)
			CTools.showMessageDialog(this, res
					.getString("Failed to upgrade the firmware!"),
					"Message", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Sends the image as extended message 10, and as 30 for the dongle below. The wait dialog is
	 * closed by the result handlers; it is set up before sending, so a quick result finds it.
	 */
	public void dealUploadFirmware(byte[] data, int size) throws IOException,
			ShortBufferException {
		// wait dialog
		showWaitDialog(ResourceManager.getInstance().getString(
				"Upgrading firmware, please wait..."));
		m_rfb.sendExtendProtocol(CRfbClient.Extend_UploadFirmware, data, 0, size,
				false);

	}

	// --------- for update dongle firmware START------------------------------------
	public void dealUploadDongleFirmware(byte[] data, int size)
			throws IOException, ShortBufferException {
		// wait dialog
		showWaitDialog(ResourceManager.getInstance().getString(
				"Upgrading firmware, please wait..."));
		// The wait dialog opened above stays up until a result handler disposes it.
		m_rfb.sendExtendProtocol(CRfbClient.Extend_UpgradeDongleFirmware, data, 0,
				size, false);

	}

	/**
	 * Acts only on result 1, closing the wait dialog and reporting failure; any other result
	 * leaves the dialog as it is.
	 */
	public void dealSendingUpgradeDongleFileResult(int result) {
		if (result == 1)//Failed
		{
			if (waitDlg != null)
				waitDlg.dispose();
			CTools.showMessageDialog(this, "Failed to upgrade the firmware!", "Message",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// --------- for update dongle firmware END---------------------------------
	public void DownloadAppFile(byte[] data, int size, int appid) {
		// Asks where to save an application image received from the device. appid 1 and 3 get a
		// .jar filter and all others .exe. Ids 0 to 3 take their default name from appFileNames,
		// and any other id gets Application.exe.
		JFileChooser fd = new JFileChooser();
		MyFileFilter ff = null;

		if (appid == 1 || appid == 3){
			ff = new MyFileFilter(".jar", "Application file(*.jar)");
		}else{
			ff = new MyFileFilter(".exe", "Application file(*.exe)");
		}

		fd.addChoosableFileFilter(ff);
		String defaultname = "Application.exe";
		if(appid < 4 && appid >= 0){
			defaultname = appFileNames[appid];
		}
		
		File f = new File(defaultname);
		fd.setSelectedFile(f);
		int result = fd.showSaveDialog(this);

		if (result == JFileChooser.APPROVE_OPTION) {
			f = fd.getSelectedFile();

			String filename = f.getPath();

			if (filename != null) {
				//add suffix
				if (!filename.endsWith(".exe") && (appid==0 || appid==2)) {
					filename+=".exe";
				}else if (!filename.endsWith(".jar") && (appid==1 || appid==3)) {
					filename+=".jar";
				}
				f = new File(filename);
				// ret starts at 0, equal to JOptionPane.YES_OPTION, so a new file is written
				// without asking; for an existing file, No or closing the question cancels.
				int ret = 0;

				if (f.exists()) {
					Object options[] = { "Yes", "No" };
					ret = JOptionPane.showOptionDialog(this, f.toString() + " " + ResourceManager
									.getInstance().getString("already exits") + "," + "\n"
									+ ResourceManager.getInstance()
									.getString("Do you want to replace it?"),
									"Confirm", JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options,
									options[1]);
				}

				if (ret != JOptionPane.YES_OPTION) {
					return;
				}

				// Writes the first size bytes; on failure the stack trace is printed and a message
				// shown.
				try (FileOutputStream out = new FileOutputStream(filename)) {
					out.write(data, 0, size);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					CTools.showMessageDialog(this, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	public void DownloadBackupFile(byte[] data, int size) {
		// Saves a configuration backup named device name plus "BKUP.conf" by default, starting in
		// the folder of the last backup. Requires the OSD dialog, since the remembered file lives
		// in its maintenance dialog. Cancelling leaves filename null, so nothing is written.
		ResourceManager res = ResourceManager.getInstance();
		JFileChooser fd = null;
		MyFileFilter ff = null;
		ff = new MyFileFilter(".conf", "Backup File(*.conf)");
		fd = new JFileChooser();
		fd.addChoosableFileFilter(ff);
		String defaultname = m_rfb.getDeviceMsg(0) + "BKUP" + ".conf";
		fd.setSelectedFile(new File(defaultname));
		fd.setCurrentDirectory(getInstance().m_icardOSD.m_maintenanceDlg.lastBackupFile);
		String filename = null;
		int result = fd.showSaveDialog(this);

		if (result == JFileChooser.APPROVE_OPTION) {
			filename = fd.getSelectedFile().getPath();
			getInstance().m_icardOSD.m_maintenanceDlg.lastBackupFile = fd
					.getSelectedFile();
		}

		if (filename != null) {
			if (!filename.endsWith(".conf"))
				filename += ".conf";
			File f = new File(filename);
			// As in DownloadAppFile, ret 0 means write, and the question is asked only when the
			// file exists.
			int ret = 0;

			if (f.exists()) {
				Object options[] = { "Yes", "No" };
				ret = JOptionPane.showOptionDialog(getInstance().m_icardOSD,
								f.toString() + " " + "already exists" + ","
										+ "\n" + "Do you want to replace it?",
								"Save As", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options,
								options[1]);
			}
			if (ret != JOptionPane.YES_OPTION)
				return;

			try (FileOutputStream out = new FileOutputStream(filename)) {
				out.write(data, 0, size);
				out.close();

				CTools.showMessageDialog(
						m_icardOSD,
						res.getString("backup configuration successfully!"),
						"Message", JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				CTools.showMessageDialog(m_icardOSD,
						res.getString("file open failed!"), "Message",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	public void dealAdjustTimeResult(byte[] data, int size) {
		// Forwarded to the device management dialog; dropped when no OSD dialog exists.
		if (m_icardOSD != null)
			m_icardOSD.m_deviceMgtDlg.dealAdjustTimeResult(data, size);
	}

	public void dealUploadFirmwareResult(int result) {
		// Restarts the keepalive timer and closes the wait dialog. Success sets bit 0x100 in
		// m_dwFlag, which makes exitApp ask for confirmation before logging out. Result 1 reports
		// failure over the OSD dialog, and other results show nothing more.
		m_rfb.keepaliveTimer.start();

		if (waitDlg != null)
			waitDlg.dispose();
		ResourceManager res = ResourceManager.getInstance();
		if (result == 0) {
			m_rfb.m_dwFlag = m_rfb.m_dwFlag | 0x100;
			String name = m_rfb.getDeviceMsg(0);
			CTools.showMessageDialog(
					this,
					name
							+ " "
							+ res.getString("has been successfully upgraded.")
							+ "\n"
							+ res.getString(
									"Please log out for reboot, and then log in again!"),
					"Message", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if (result == 1) { // Failed
			CTools.showMessageDialog(m_icardOSD,
					res.getString("Failed to upgrade the firmware!"),
					"Message", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void dealRestoreResult(int result) {
		// Success sets the same 0x100 flag as a firmware upgrade and shows the message with a line
		// break after each period-separated piece; every non-zero result reports failure.
		ResourceManager res = ResourceManager.getInstance();
		if (result == 0) {
			m_rfb.m_dwFlag = m_rfb.m_dwFlag | 0x100;

			String parts[] = null;
			String tmpstr = "";
			parts = res
					.getString(
							"Restored the config successfully. Please log out for reboot, and then log in again!")
					.split("\\.");
			for (int i = 0; i < parts.length; i++) {
				tmpstr += parts[i] + "." + "\n";
			}
			CTools.showMessageDialog(m_icardOSD, tmpstr,
					"Message", JOptionPane.INFORMATION_MESSAGE);

			return;
		}

		CTools.showMessageDialog(m_icardOSD,
				res.getString("Failed to restore the configuration!"),
				"Message", JOptionPane.INFORMATION_MESSAGE);
	}

	final void applyScale() {
		// Sizes the frame to the framebuffer scaled by the current zoom.
		SetFrameSize(ScaleConfig.scaleWidth(m_rfb.framebufferWidth),
				ScaleConfig.scaleHeight(m_rfb.framebufferHeight));
	}

	final void onUserConfigData(byte[] data, int size_in, int size_out) {
		// Loads size_out bytes from the start of data, passes the new settings to the OSD bar, and
		// unmounts virtual media when vm_status is 0.
		userconfig.loadUserConfig(data, 0, size_out);
		m_osdbar.dealUserConfigChange(userconfig);
		if (userconfig.vm_status == 0)
		    CVMManager.getInstance().doUnmount();

		int osd_lang = ResourceManager.getInstance().getCurrentLangId();
	}

	final void playMacro2(int macro_index) {
			// Expects the popup from createMacroPopup to exist; it is hidden, and then the macro
			// at the given index is played through HotkeyManager.
			macroPopup.hide();
			HotkeyManager.getInstance().playMacro(m_osdbar, 100, macro_index);
	}

	private BasicComboPopup createMacroPopup() {
		// Builds a combo popup listing every macro name in HotkeyManager order; choosing an entry
		// plays the macro with that list index through playMacro2. The popup is always stored in
		// macroPopup, but null is returned when there are no macros, so the caller shows nothing.
		JComboBox combo = new JComboBox();
		combo.removeAllItems();
		HotkeyManager hkm = HotkeyManager.getInstance();
		Vector v = hkm.getMacroDataList();

		int size = v.size();
		for (int w = 0; w < size; w++) {

			MacroData item;
			item = (MacroData) v.get(w);
			JMenuItem mi = new JMenuItem(item.getName());
			mi.setActionCommand(w + "PlaySpecialMacro");
			mi.addActionListener(this);
			combo.addItem(mi.getText());
		}
		// No entry starts selected, so picking any entry, the first included, fires the listener.
		combo.setSelectedIndex(-1);
		macroPopup = new BasicComboPopup(combo);
		// Listen to events from the combo box
		combo.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent actionEvent) {
		        JComboBox cb = (JComboBox)actionEvent.getSource();
		        int index = cb.getSelectedIndex();
		        playMacro2(index);
		    }
		});
			
		if (size > 0)//if no macro data, return null
			return macroPopup;
		return null;
	}

	/*
	 * choose file
	 */

	public static String chooseFile2(Component parent, int status, int mtype) {

		// Shows an open dialog and returns the chosen path, or null on cancel. Status 2 with mtype
		// 2 allows directories only, and with mtype 1 adds a CD image filter; otherwise files and
		// directories are both accepted. lastDirectory becomes the chosen folder or the chosen
		// file's parent.
		String FileName = null;
		JFileChooser fd = new JFileChooser();
		fd.setCurrentDirectory(new File(lastDirectory));
		String note_str = "Choose file: ";

		fd.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fd.resetChoosableFileFilters();
		if (status == 2) {
			if (mtype == 2) {
				note_str = "Choose directory:";
				fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else if (mtype == 1) {
				fd.setFileFilter(new CDImageFileFilter());
			}
		}
		int ret;

		ret = fd.showDialog(parent, note_str);
		if (ret != JFileChooser.APPROVE_OPTION)
			return null;

		if (fd.getSelectedFile().isDirectory()) {
			lastDirectory = fd.getSelectedFile().getPath();
		} else {
			lastDirectory = fd.getSelectedFile().getParent();
		}
		FileName = fd.getSelectedFile().getPath();
		return FileName;
	}

	final void onSystemMacroData(byte[] data, int size_in, int size_out) {

		// Loads the system macros and refreshes the macro editor table if that editor has been
		// opened.
		HotkeyManager.getInstance().loadSystemMacro(data, 0, size_out);
		if (macroframe != null)
			macroframe.reloadTableData();
	}

	/**
	 * data[0] holds the station and data[1] the port. The pair 0xff,0xff means the
	 * whole 16 x 16 table follows as 64-byte entries, 16384 bytes in all. Any other pair updates
	 * one 64-byte entry read from offset 2, and only when both indexes are in range.
	 */
	final void onMacroNameData(byte[] data, int size_in) {
		int curindex = 0;
		// Macro index
		int station = (int) data[0] & 0xff;
		curindex++;
		int port = (int) data[1] & 0xff;
		curindex++;

		if (station == 0xff && port == 0xff) {
			// Entries are read row by row: station i, port j starts at 2 + (i*16 + j)*64, e.g.
			// station 1, port 2 at 1154.
			for (int i = 0; i < 16; i++)
				for (int j = 0; j < 16; j++) {
					System.arraycopy(data, curindex,
							m_rfb.m_iCard.MacroNameList[i][j], 0, 64);
					curindex += 64;
				}
		} else {
			// Out-of-range single entries are ignored; an in-range update also refreshes the
			// device management dialog when it exists.
			if (station >= m_rfb.m_iCard.MacroNameList.length
					|| port >= m_rfb.m_iCard.MacroNameList[station].length)
				return;
			System.arraycopy(data, 2,
					m_rfb.m_iCard.MacroNameList[station][port], 0, 64);

			if (m_icardOSD != null)
				m_icardOSD.m_deviceMgtDlg.refreshMacroName(station, port);
		}
	}

	static boolean startServerDialog() {
		// Starts interactive mode. A serial number that fails CheckSN opens the serial dialog, and
		// cancelling it ends the program; the server dialog is then shown and true returned.
		m_bAP = true;
		m_bAutoLogin = false;
		String sn = m_opt.getSN();
		if (!CSNDlg.CheckSN(sn)) {
			CSNDlg dlgsn = new CSNDlg(null);
			dlgsn.setVisible(true);
			if (dlgsn.m_bCancel == true)
				System.exit(0);
		}
		serverdlg = new CServerDlg();
		serverdlg.setVisible(true);
		return true;
	}

	static boolean connectAndLogin(CommandParams params) {
		// Command-line mode: connects and logs in with the connection id, and only then builds and
		// shows the frame and starts the session. A failed login disconnects first; either failure
		// returns false, which makes main exit.
		m_bAP = true;
		m_bAutoLogin = true;
		if (!m_rfb.connect(params.host, params.port))
			return false;

		if (!m_rfb.login(params.connId, "")) {
			if(m_rfb!=null) {
				m_rfb.disconnect();
			}
			return false;
		}

		getInstance().setVisible(true);
		getInstance().startRfb();
		return true;
	}

	public static void setUIFont(javax.swing.plaf.FontUIResource f) {
		// Replaces every font default that is a FontUIResource with f; components created
		// afterwards use it.
		java.util.Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof javax.swing.plaf.FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}

	/* main entry */

	public static void main(String[] args) {

		// Default params have a null connId, so without exactly three arguments, or when parsing
		// finds nothing, the server dialog opens. The key hook is set up before any frame exists
		// because init reads it. Startup then runs on the event thread and exits when it returns
		// false.
		CommandParams params = new CommandParams();

		SystemConfig.init();

		CTools.init();
		initKeyHook();

		if (args.length == 3) {
			params = ParseCommandLine(args);
		}

		final CommandParams startParams = params;
		EventQueue.invokeLater(new Runnable() {
			public final void run() {
				boolean result = (startParams.connId != null) ? connectAndLogin(startParams)
						: startServerDialog();
				if (result == false)
					System.exit(0);
			}
		});

	}

	public static ClientFrame getInstance() {
		// Builds the frame on first use and calls init once. If init throws, the exception is
		// dropped and the partly built frame is still returned and kept.
		if (instance == null) {
			instance = new ClientFrame();
			try {
				instance.init();
			} catch (Exception ex) {

			}
		}
		return instance;

	}

	public static void releaseInstance()
	{
		// Drops the singleton reference without disposing the frame.
		instance = null;
	}

	public static CRfbClient getRFBClient() {
		return m_rfb;
	}

	public void invokeOSD() {
		// Chooses between the OSD dialog and the video frame. Scan states 0x02, 0x05, 0x03 and
		// 0x06, as well as a broadcast from another host, give the frame. The dialog opens when
		// the device has OSD enabled or this client holds it, and its trees and tables are
		// rebuilt. Otherwise the panel shows "occupied" when neither is true, or the port label.
		CiCardOSDProfile m_iCard = m_rfb.m_iCard;

		// no OSD while another host drives a broadcast
		boolean blockedByBroadcast = ((m_iCard.ISAutoScan == (byte) 0x81) || (m_iCard.ISAutoScan == (byte) 0x86))
				&& (m_rfb.m_bBroadCastHost == false);

		boolean scanMode = (m_iCard.ISAutoScan == 0x02)
				|| (m_iCard.ISAutoScan == 0x05)
				|| (m_iCard.ISAutoScan == 0x03)
				|| (m_iCard.ISAutoScan == 0x06);

		if (!blockedByBroadcast && !scanMode
				&& ((m_iCard.ISOSDEnable != 0) || (m_rfb.m_bHoldOSD))) {
			showOSDDialog(true);
			m_rfb.openOSD();
			if (m_icardOSD != null) {
				m_icardOSD.m_portTreeDlg.showTree();
				m_icardOSD.m_portAccessDlg.createTableContents();
				m_icardOSD.m_maintenanceDlg.ShowTree();

				m_icardOSD.m_deviceMgtDlg.ShowQuickViewTree();
			}
		} else {
			showOSDDialog(false);
			if ((m_iCard.ISOSDEnable == 0)&&(m_rfb.m_bHoldOSD==false))
				m_OSDPanel.showText("OSD occupied by other user");
			else
				m_OSDPanel.showText(m_rfb.getOSDPortLabel());
			showOsdPanel(true);
		}
	}

	public void showOSDDialog(boolean flag) {
		// Creates the OSD dialog on first call, naming the product from device message 0. Showing
		// it also shows the server dialog, so serverdlg must exist, and hides this frame and its
		// panel. Hiding it first reloads port and quick-view data when not yet loaded or changed,
		// then returns to the video frame.
		if (m_icardOSD == null) {

			m_icardOSD = new IcardDialog(this, false);
			SystemConfig.ProductName = m_rfb.getDeviceMsg(0);
			setFrameTitle();
			m_icardOSD.setTitle(getTitle());
		}
		if (flag) {
			serverdlg.setVisible(true);
			if (isVisible()) {
				if (m_OSDPanel.isVisible()) {
					m_OSDPanel.repaint();
					showOsdPanel(false);
				}
				setVisible(false);
			}

			m_icardOSD.prepareDisplay();

			m_icardOSD.setVisible(true);
			m_icardOSD.requestFocusInWindow();
		} else {
			if (!(m_icardOSD.portDataLoaded) || (m_icardOSD.portDataChanged)) {
				IcardDialog.refreshPortData();
				m_icardOSD.portDataLoaded = true;
			}

			if (!(m_icardOSD.quickViewLoaded) || (m_icardOSD.quickViewChanged)) {
				IcardDialog.refreshQuickView();
				m_icardOSD.quickViewLoaded = true;

				m_icardOSD.m_deviceMgtDlg.ShowQuickViewTree();
			}

			serverdlg.setVisible(false);
			m_icardOSD.setVisible(false);
			ShowClientFrame();
		}
	}

	public void ShowClientFrame() {

		// Shows the frame, places the OSD bar and starts video.
		setVisible(true);
		m_osdbar.rePositionOSD();
		m_rfb.startVideo();

	}

	final void setOsdActive(boolean bActive) {
		// Activating is ignored during a broadcast from another host (state 0x81) and in the scan
		// states. Otherwise, with OSD enabled and no upgrade running, skip mode is set, the OSD is
		// opened and, when a server dialog exists, device information is requested. If not, and
		// this client does not hold the OSD, the panel explains why. Deactivating clears skip
		// mode, closes the OSD and hides the panel.
		CiCardOSDProfile m_iCard = m_rfb.m_iCard;

		if (bActive) {
			if ((m_iCard.ISAutoScan == (byte) 0x81)
					&& (m_rfb.m_bBroadCastHost == false)) {
				return;
			}

			if ((m_iCard.ISAutoScan == (byte) 0x03)
					|| (m_iCard.ISAutoScan == (byte) 0x06)) {
			} else if ((m_iCard.ISAutoScan == (byte) 0x02)
					|| (m_iCard.ISAutoScan == (byte) 0x05)) {
			} else {
				if ((m_rfb.m_iCard.ISOSDEnable != 0)
						&& (m_iCard.ISUpgrading != 1)) {
					m_rfb.m_iCard.ISSkipMode = 1;
					m_OSDPanel.showText(m_rfb.getOSDPortLabel());
					m_rfb.openOSD();
					// the device answers with the configuration image, which opens the OSD window
					if (serverdlg != null)
						m_rfb.sendInfoRequest();
				} else
				{
					if(m_rfb.m_bHoldOSD==false){
						m_rfb.m_iCard.ISSkipMode = 0;
						if (m_iCard.ISUpgrading == 1)
							m_OSDPanel
							.showText("Upgrading firmware, please wait...");
						else							
							m_OSDPanel.showText("OSD occupied by other user");
					}
				}
				showOsdPanel(true);		
			}
		} else {
			m_rfb.m_iCard.ISSkipMode = 0;
			m_rfb.closeOSD();
			showOsdPanel(false);		
		}
	}

	final void showOsdPanel(boolean bisShow) {
		// Visibility follows the panel's own showPanel result, not bisShow directly; nothing
		// happens before init has created the panel and the layered pane.
		if ((m_OSDPanel == null) || (layeredPane == null))
			return;

		if (m_OSDPanel.showPanel(bisShow)) {
			layeredPane.moveToFront(m_OSDPanel);
			m_OSDPanel.setVisible(true);
		} else {
			layeredPane.moveToBack(m_OSDPanel);
			m_OSDPanel.setVisible(false);
			m_OSDPanel.repaint();
		}
	}

	final void showArrayPanel(boolean bisShow) {
		if (bisShow) {
			// Showing repositions the panel first, so it appears at the bottom right for the
			// current size.
			layeredPane.moveToFront(m_ArrayPanel);
			positionArrayPanel();
			m_ArrayPanel.setVisible(true);
		} else {
			layeredPane.moveToBack(m_ArrayPanel);
			m_ArrayPanel.setVisible(false);
		}
	}

	final void positionArrayPanel() {
		// reset the array panel position
		Insets d = getInsets();
		int width = getWidth() - (d.left + d.right);
		int height = getHeight() - (d.top + d.bottom);

		// E.g. content 1024x768 and the 280x42 panel give (744, 726); a window smaller than the
		// panel pins it to 0.
		int loc_x = (width - m_ArrayPanel.getWidth());
		int loc_y = (height - m_ArrayPanel.getHeight());
		if (loc_x < 0)
			loc_x = 0;
		if (loc_y < 0)
			loc_y = 0;

		m_ArrayPanel.setLocation(loc_x, loc_y);
	}

	public void resetVideoPane() {
		// Fits the video pane and scroll pane to the content area; in scan states 0x03 and 0x06
		// their preferred sizes follow as well.
		Dimension area = getSize();
		Insets d = getInsets();
		area.setSize(area.width - (d.left + d.right), area.height
				- (d.top + d.bottom));

		// for video pane
		m_rfb.videoPane.setSize(area);
		scrollPane.setSize(area);

		if ((m_rfb.m_iCard.ISAutoScan == 0x03)
				|| (m_rfb.m_iCard.ISAutoScan == 0x06)) {
			m_rfb.videoPane.setPreferredSize(area);
			scrollPane.setPreferredSize(area);
		}
	}

	public void setVideoPane() {
		// for video pane
		Dimension area = getSize();
		// Sizes the video pane to the framebuffer; getSize only supplies a Dimension to fill.
		area.setSize(m_rfb.framebufferWidth, m_rfb.framebufferHeight);
		m_rfb.videoPane.setSize(area);
		m_rfb.videoPane.repaint();

	}

	public void setFrameTitle() {
		// With a host, the title is set only when m_bAP is true; otherwise it is left unchanged.
		if (m_rfb.m_sHost != "") {
			if (m_bAP)
				setTitle(m_rfb.m_sHost + " - " + "JavaClient");
		} else {
			setTitle("JavaClient");
		}
	}

	public void exitApp() {
		// Logs out, stopping the keepalive first. After a successful upgrade or restore (bit
		// 0x100), the user must confirm the reset; declining returns with the session open and the
		// keepalive stopped. Confirming marks the exit as the user's and clears the bit. A held
		// OSD is released with a 500 ms pause, then the OSD dialog is disposed, the session ended
		// and the server dialog buttons reset.
		if (m_rfb.keepaliveTimer != null)
			m_rfb.keepaliveTimer.stop();

		if ((m_rfb.m_dwFlag & 0x100) != 0) {
			int ret = JOptionPane.showConfirmDialog(this, ResourceManager
							.getInstance()
							.getString(
									"Server will be reset if you logout, are you sure to reset at this time?"),
							m_rfb.getDeviceMsg(0), JOptionPane.YES_NO_OPTION);

			if (ret != JOptionPane.YES_OPTION)
				return;

			m_rfb.m_bUserExit = true;
			m_rfb.m_dwFlag &= ~0x100;
		}

		if (m_rfb.m_bHoldOSD) {
			m_rfb.closeOSD();
			m_rfb.m_iCard.ISSkipMode = 0;
			showOsdPanel(false);
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				Logger.getLogger(ClientFrame.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}

		if (m_icardOSD != null) {
			m_icardOSD.setVisible(false);
			m_icardOSD.dispose();
		}

		exitRfb();

		if (serverdlg != null) {
			serverdlg.switchButtonStatus(false);
		}
		instance = null;
	}
	
	
	public static void initKeyHook() {
		
		// Loads the native hook library and probes it. keyHook stays null when loading fails, when
		// the probe returns bit 0x80, or when the OS version carries an fc number above 10.
		String osname = "";
		String osver = "";
		double linux_main_version = 0.0;

		try {
				osname = System.getProperty("os.name");
				osname = osname.toLowerCase();
				osver = System.getProperty("os.version");
				osver = osver.toLowerCase();

		} catch (Exception e) { }
		
		int fcindex = -1;

		if (osname.contains("linux")) {
			if ((fcindex = osver.indexOf("fc")) != -1) {
				int i = fcindex + "fc".length();
				char ch;
				do {
					ch = osver.charAt(i++);
				} while ((i < osver.length()) && Character.isDigit(ch));

				if (fcindex + "fc".length() < (i)) {
					String ver_str = osver.substring(fcindex + "fc".length(), i);
					try {
						linux_main_version = Double.parseDouble(ver_str);
					} catch (Exception e) {	}
				}
			}
		}
		
		if( JniInterfaceClass.initLibrary2(m_opt.getClass()) && linux_main_version <= 10){
			keyHook = new JniInterfaceClass();
			CTools.sleep(500);
			
			int ret = keyHook.setKeyHook(false);
			if ((ret & 0x80) != 0) {
				keyHook = null;
				JniInterfaceClass.closeLibrary();
			}
		}else{
			keyHook = null;
		}
		
	}
	

	
	public boolean isKeyHookEnabled() {
		// Reports whether a hook exists now; KeyProcessor receives this value once, in
		// initKeyboard.
		if(keyHook != null ){
			return true;
		}
		return false;
	}
	
	public static JniInterfaceClass getKeyHook(){
		return keyHook;
	}
	
	/**
	 * Startup values; connId stays null unless ParseCommandLine finds both arguments.
	 */
	static class CommandParams {
		String connId;
		String host;
		int port;
	}

	/**
	 * Expects "ConnID=<id>" in args[0] and "ServPt=...:<port>,..." in args[1]. For example,
	 * "ServPt=a:5900,b" gives port 5900. args[2] is not read. The host is always 127.0.0.1. A
	 * non-numeric port throws NumberFormatException.
	 */
	static CommandParams ParseCommandLine(String args[]) {
		CommandParams ret = new CommandParams();
		if (args.length < 3) {
			return ret;
		}

		String s = "ConnID=";
		int i = args[0].indexOf(s);

		if (i < 0) {
			return ret;
		}
		
		String connId = args[0].substring(i + s.length());
		String s2 = "ServPt=";
		int k = args[1].indexOf(s2);
		if (k < 0) {
			return ret;
		}
		String serviceport = args[1].substring(k + s2.length());
		k = serviceport.indexOf(":");
		int l;
		// Port text runs from after the first ':' up to the first ',' when that comma is not the
		// first character. Without a ':' it starts at index 0, so "ServPt=5900" gives 5900.
		if ((l = serviceport.indexOf(",")) > 0) {
			serviceport = serviceport.substring(k + 1, l);
		} else
			serviceport = serviceport.substring(k + 1);

		int pos = -1;
		pos = args[1].indexOf(s2);
		if (pos < 0)
			return ret;
		else {
			ret.connId = connId;
			ret.port = Integer.parseInt(serviceport);
			ret.host = "127.0.0.1";
		}

		return ret;
	}
}
