package alvodor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/** The device OSD / administration window: ports, users, device, maintenance, log and download pages. */
public class IcardDialog extends JDialog {
	/** Station and port selected in the port tree; -1 while none is. */
	public static int m_currentStation = -1;
	public static int m_currentPort = -1;

	public portTreePanel m_portTreeDlg;
	public PortAccessDlg m_portAccessDlg;
	public UserTreePanel m_userTreeDlg;
	public UserMgtPanel m_userMgtDlg;
	public DeviceMgtPanel m_deviceMgtDlg;
	public MaintenancePanel m_maintenanceDlg;
	public LogPanel m_logDlg;
	public DownloadPanel m_downloadDlg;

	/** Index in config.users of the user being edited. */
	public int m_userIndex = 0;
	/** false while the Access Right tab holds edits that were not saved. */
	public boolean accessSaved = true;
	public boolean accessTabActive = false;

	public boolean portDataLoaded = false;
	public boolean portDataChanged = false;
	public boolean quickViewLoaded = false;
	public boolean quickViewChanged = false;

	JTabbedPane tabbedPane;
	/** Untranslated title of each tab, in tab order. */
	private Vector<String> tabTitles = new Vector<String>();

	public IcardDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initComponents();
	}

	private void initComponents() {
		tabbedPane = new JTabbedPane();
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		// The user tree exists before the user-management page, which places it and listens to it.
		m_portTreeDlg = new portTreePanel(this);
		m_portAccessDlg = new PortAccessDlg(this);
		m_userTreeDlg = new UserTreePanel(this);
		m_userMgtDlg = new UserMgtPanel(this);
		m_deviceMgtDlg = new DeviceMgtPanel(this);
		m_maintenanceDlg = new MaintenancePanel(this);
		m_logDlg = new LogPanel();
		m_downloadDlg = new DownloadPanel(this);

		JSplitPane portAccessPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_portTreeDlg, m_portAccessDlg);
		portAccessPane.setDividerLocation(220);
		addPage("Port Access", portAccessPane);

		// Every page exists (the reader thread reaches them), but a tab is shown only with its right.
		int flag = ClientFrame.m_rfb.m_dwFlag;
		if ((flag & CRfbClient.SYS_USER_FLAG_USER_MGT) != 0)
			addPage("User Management", m_userMgtDlg);
		if ((flag & CRfbClient.SYS_USER_FLAG_DEVICE_MGT) != 0)
			addPage("Device Management", m_deviceMgtDlg);
		if ((flag & CRfbClient.SYS_USER_FLAG_MAINTENANCE) != 0)
			addPage("Maintenance", m_maintenanceDlg);
		if ((flag & CRfbClient.SYS_USER_FLAG_LOG) != 0)
			addPage("Log", m_logDlg);
		addPage("Download", m_downloadDlg);

		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		setSize(960, 700);

		// Closing the window leaves the OSD, as a port switch from the connection list does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ClientFrame.m_rfb.closeOSD();
				ClientFrame.getInstance().showOSDDialog(false);
			}
		});

		updateTooltipText();
		// the pages follow the OSD language: a language change runs translateAll
		ClientFrame.translater.addContainer(getContentPane());
		ClientFrame.translater.translateContainer(getContentPane());
	}

	@Override
	public void dispose() {
		ClientFrame.translater.removeContainer(getContentPane());
		super.dispose();
	}

	private void addPage(String title, Component page) {
		tabTitles.add(title);
		tabbedPane.addTab(title, page);
	}

	/** Re-translates the tab titles and their tool tips after a language change. */
	public void updateTooltipText() {
		ResourceManager res = ResourceManager.getInstance();
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			String text = res.getString(tabTitles.get(i));
			tabbedPane.setTitleAt(i, text);
			tabbedPane.setToolTipTextAt(i, text);
		}
	}

	/** Refreshes the pages before the window is shown. */
	public void prepareDisplay() {
		updateOptions();
		if (!isVisible())
			setLocationRelativeTo(getOwner());
	}

	/** Reloads every page from the configuration and the OSD state (after an import, before a show). */
	public void updateOptions() {
		CRfbClient rfb = ClientFrame.m_rfb;
		m_portTreeDlg.showTree();
		m_portAccessDlg.createTableContents();
		m_portAccessDlg.showOsdProfile(rfb.m_iCard);
		m_portAccessDlg.initializeUserConfigLog();
		m_userTreeDlg.ShowTree(false);
		m_userMgtDlg.m_userTableDlg.m_userListTableModel.fireTableDataChanged();
		m_deviceMgtDlg.loadSettings(rfb.config, rfb.m_iCard);
		m_deviceMgtDlg.ShowQuickViewTree();
		m_maintenanceDlg.ShowTree();
	}

	/** Switches the console to the port; the OSD is left in normal (non-scan) mode, as an array click does. */
	public void switchPort(int station, int port) {
		ClientFrame.m_rfb.sendPortSwitch((byte) station, (byte) port, (byte) 1);
	}

	/** True when the field holds an integer within min..max (inclusive). */
	public boolean isInRange(JTextField field, int min, int max) {
		int value;
		try {
			value = Integer.parseInt(field.getText());
		} catch (NumberFormatException e) {
			return false;
		}
		return value >= min && value <= max;
	}

	/** Shows the message over the component that caused it, then gives that component the focus. */
	public static void showMessage(Component field, String msg) {
		CTools.showMessageDialog(field, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
		field.requestFocusInWindow();
	}

	/** Drops unsaved access edits: every Access row is restored from Access2. */
	public static void discardAccessChanges() {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		for (int i = 0; i < card.Access.length; i++)
			System.arraycopy(card.Access2[i], 0, card.Access[i], 0, card.Access[i].length);
		// setAccessLevel mirrors edits of the own row into currentUserAccess; undo that too.
		if (card.userID >= 0 && card.userID < card.Access.length)
			CTools.copyByteArray(card.Access[card.userID], card.currentUserAccess, card.currentUserAccess.length);
	}

	/** Sends every user record, carrying the config and view-log flags set on the Access Right tab. */
	public void saveUserAccess() {
		CRfbClient rfb = ClientFrame.m_rfb;
		int editedIndex = m_userIndex;
		int editedOperator = rfb.m_nUserOperator;
		// sendUserConfig sends the user at m_userIndex with the operation in m_nUserOperator (1 = edit).
		// The device answers each with its user list, which the session thread loads into users only
		// once every user is sent.
		synchronized (rfb.config.users) {
			for (int i = 0; i < rfb.config.users.size(); i++) {
				m_userIndex = i;
				rfb.m_nUserOperator = 1;
				rfb.sendUserConfig();
			}
		}
		m_userIndex = editedIndex;
		rfb.m_nUserOperator = editedOperator;
	}

	/** Leaving the OSD drops unsaved port configuration edits (PortSetCfg back to the device copy). */
	public static void refreshPortData() {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		System.arraycopy(card.PortSetCfg2, 0, card.PortSetCfg, 0, card.PortSetCfg.length);
	}

	/** Leaving the OSD drops unsaved quick-view edits (QuickView back to the device copy). */
	public static void refreshQuickView() {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		System.arraycopy(card.QuickView2, 0, card.QuickView, 0, card.QuickView.length);
	}
}
