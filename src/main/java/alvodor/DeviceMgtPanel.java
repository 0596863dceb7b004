/*
 * Device-management page of the OSD window, built from six tabs whose controls sit at fixed
 * positions in null layouts. loadSettings fills the controls from CSysConfig and the OSD state.
 * The Save buttons write the edits back into ClientFrame.m_rfb.config or m_iCard and send them
 * through CRfbClient. The selected port lives in the static
 * IcardDialog.m_currentStation/m_currentPort; the quick-view tree sets it, and showPort and
 * showPortData read it. Public refresh methods may be called from any thread and re-post
 * themselves to the event thread. The loading flag keeps programmatic combo changes from counting
 * as edits.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** Device-management page of the OSD window: device information, settings, MAC filter, date and time, ports, certificate. */
public class DeviceMgtPanel extends JPanel {
	/** Port OS types 0..3 by the names getPortOsName gives them. */
	private static final String[] OS_NAMES = { "Win", "Mac1", "Sun", "Mac2" };

	/**
	 * Owning dialog: it is the parent of the MAC and file dialogs, checks number ranges, and holds
	 * the portDataChanged/quickViewChanged flags that this page sets and clears.
	 */
	IcardDialog m_icardOSD;
	JTabbedPane tabbedPane;

	// Device Information
	JTextField modelField, versionField, macAddressField, hostNameField;
	/**
	 * Read-only views that fillTables clears and rebuilds from the device data each time.
	 */
	DefaultTableModel stationModel, portModel;

	// Network and Security
	JCheckBox dhcpBox, ldapBox, ldapAuthBox;
	JTextField ipField, maskField, gatewayField, dns1Field, dns2Field;
	JTextField installerField, usbOsField, usbLanguageField;
	JButton saveNetworkButton;

	// MAC Filter: the rows being edited, saved into CSysConfig.macFilterList
	ArrayList<byte[]> macRows = new ArrayList<byte[]>();
	/**
	 * Parallel to macRows: index i in both is the same rule. Add, edit, delete and loadSettings
	 * change the two together so the indexes stay aligned.
	 */
	DefaultListModel macListModel = new DefaultListModel();
	JList macList;
	JButton addMacButton, editMacButton, deleteMacButton, saveMacButton;

	// Date/Time
	JTextField yearField, monthField, dayField, hourField, minuteField, secondField;
	JTextField ntpServerField, ntpAltServerField, timeZoneField;
	JLabel timeResultLabel;
	JButton setTimeButton, adjustTimeButton, saveTimeButton;

	// Ports (the selected port is IcardDialog.m_currentStation/m_currentPort)
	JTree quickViewTree;
	JTextField portNameField, macroNameField, adapterField0, adapterField1, adapterField5, resolutionField;
	JComboBox osCombo, allOsCombo;
	JCheckBox quickViewBox;
	JButton resetNamesButton, setAllOsButton, allQuickViewButton, noQuickViewButton, savePortsButton;
	/** Set while the port controls are filled, so their listeners do not take it as an edit. */
	private boolean loading;

	// Certificate
	JTextField certFileField, keyFileField;
	JButton certBrowseButton, keyBrowseButton, uploadCertButton, resetCertButton;

	public DeviceMgtPanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		// Every page uses absolute bounds, so this size is chosen to fit the widest and tallest
		// controls.
		setPreferredSize(new Dimension(700, 590));
		setLayout(new BorderLayout());
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Device Information", createInfoPage());
		tabbedPane.addTab("Network and Security", createNetworkPage());
		tabbedPane.addTab("MAC Filter", createMacPage());
		tabbedPane.addTab("Date/Time", createTimePage());
		tabbedPane.addTab("Ports", createPortsPage());
		tabbedPane.addTab("Certificate", createCertPage());
		add(tabbedPane, BorderLayout.CENTER);
		// Runs after all six pages are added, so the container handed over already holds every
		// label and button created above.
		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);
	}

	/** Label at (x, y) and a field after it; read-only fields show values only. */
	private static JTextField addField(JPanel page, String label, int x, int y, int fieldWidth, boolean editable) {
		// Every row has the same shape: a 220-px label, then the field 230 px to its right, 22 px
		// high.
		JLabel l = new JLabel(label);
		page.add(l);
		l.setBounds(x, y, 220, 22);
		JTextField f = new JTextField();
		f.setEditable(editable);
		page.add(f);
		f.setBounds(x + 230, y, fieldWidth, 22);
		return f;
	}

	private static JButton addButton(JPanel page, String text, int x, int y, int w, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		page.add(b);
		b.setBounds(x, y, w, 25);
		return b;
	}

	private static JScrollPane addTable(JPanel page, DefaultTableModel model, int y, int h) {
		JTable table = new JTable(model);
		// Disabled so rows can be neither edited nor selected; only fillTables changes their
		// contents.
		table.setEnabled(false);
		JScrollPane scroll = new JScrollPane(table);
		page.add(scroll);
		scroll.setBounds(20, y, 650, h);
		return scroll;
	}

	private JPanel createInfoPage() {
		JPanel page = new JPanel(null);
		modelField = addField(page, "Model", 20, 20, 300, false);
		versionField = addField(page, "Firmware Version", 20, 50, 300, false);
		macAddressField = addField(page, "MAC Address", 20, 80, 300, false);
		hostNameField = addField(page, "Host Name", 20, 110, 300, false);
		stationModel = new DefaultTableModel(new Object[] { "Station", "Model", "Firmware Version", "Ports" }, 0);
		addTable(page, stationModel, 150, 110);
		portModel = new DefaultTableModel(new Object[] { "Port", "Port Name", "OS", "Adapter", "Adapter Version" }, 0);
		addTable(page, portModel, 270, 270);
		return page;
	}

	private JPanel createNetworkPage() {
		JPanel page = new JPanel(null);
		// Ticking DHCP disables the five address fields. They are still parsed and saved by
		// saveNetwork.
		dhcpBox = new JCheckBox("Obtain IP address automatically (DHCP)");
		page.add(dhcpBox);
		dhcpBox.setBounds(20, 20, 400, 22);
		dhcpBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableAddressFields();
			}
		});
		ipField = addField(page, "IP Address", 20, 50, 200, true);
		maskField = addField(page, "Subnet Mask", 20, 80, 200, true);
		gatewayField = addField(page, "Default Gateway", 20, 110, 200, true);
		dns1Field = addField(page, "Preferred DNS Server", 20, 140, 200, true);
		dns2Field = addField(page, "Alternate DNS Server", 20, 170, 200, true);
		installerField = addField(page, "Installer Setting (0-3)", 20, 210, 60, true);
		ldapBox = new JCheckBox("LDAP");
		page.add(ldapBox);
		ldapBox.setBounds(20, 250, 400, 22);
		ldapAuthBox = new JCheckBox("LDAP Authorization");
		page.add(ldapAuthBox);
		ldapAuthBox.setBounds(20, 280, 400, 22);
		usbOsField = addField(page, "USB OS (0-127)", 20, 320, 60, true);
		usbLanguageField = addField(page, "USB Keyboard Language (0-7)", 20, 350, 60, true);
		saveNetworkButton = addButton(page, "Save", 20, 400, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveNetwork();
			}
		});
		return page;
	}

	private JPanel createMacPage() {
		JPanel page = new JPanel(null);
		macList = new JList(macListModel);
		// Edit and Delete act on one index, so only one rule can be selected.
		macList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroll = new JScrollPane(macList);
		scroll.setBorder(BorderFactory.createTitledBorder("MAC Filter"));
		page.add(scroll);
		scroll.setBounds(20, 20, 300, 420);
		addMacButton = addButton(page, "Add", 340, 30, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// -1 means a new rule; editMac appends it.
				editMac(-1);
			}
		});
		editMacButton = addButton(page, "Edit", 340, 65, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (macList.getSelectedIndex() >= 0)
					editMac(macList.getSelectedIndex());
			}
		});
		deleteMacButton = addButton(page, "Delete", 340, 100, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = macList.getSelectedIndex();
				if (i >= 0) {
					// The same index is removed from both lists, which keeps them aligned.
					macRows.remove(i);
					macListModel.remove(i);
				}
			}
		});
		saveMacButton = addButton(page, "Save", 20, 455, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMacFilter();
			}
		});
		return page;
	}

	private JPanel createTimePage() {
		JPanel page = new JPanel(null);
		yearField = addField(page, "Year", 20, 20, 60, true);
		monthField = addField(page, "Month", 20, 50, 60, true);
		dayField = addField(page, "Day", 20, 80, 60, true);
		hourField = addField(page, "Hour", 20, 110, 60, true);
		minuteField = addField(page, "Minute", 20, 140, 60, true);
		secondField = addField(page, "Second", 20, 170, 60, true);
		setTimeButton = addButton(page, "Set Time", 20, 205, 140, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTime();
			}
		});
		ntpServerField = addField(page, "NTP Server", 20, 260, 280, true);
		ntpAltServerField = addField(page, "Alternate NTP Server", 20, 290, 280, true);
		timeZoneField = addField(page, "Time Zone", 20, 320, 60, true);
		adjustTimeButton = addButton(page, "Adjust Now", 20, 355, 140, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The NTP servers and time zone are stored first; an invalid time zone cancels the
				// request.
				if (storeNtpFields())
					sendTimeRequest(1);
			}
		});
		timeResultLabel = new JLabel();
		page.add(timeResultLabel);
		timeResultLabel.setBounds(20, 395, 600, 22);
		saveTimeButton = addButton(page, "Save", 20, 435, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (storeNtpFields())
					ClientFrame.m_rfb.sendSysConfig();
			}
		});
		return page;
	}

	private JPanel createPortsPage() {
		JPanel page = new JPanel(null);
		// Starts with a hidden placeholder root (0xff, 0xff) until ShowQuickViewTree fills in the
		// stations and ports.
		quickViewTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(new iCardTreeNode("", 0xff, 0xff))));
		quickViewTree.setRootVisible(false);
		quickViewTree.setShowsRootHandles(true);
		quickViewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		quickViewTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// A rebuild clears the selection first; ShowQuickViewTree selects the port again.
				TreePath path = e.getNewLeadSelectionPath();
				if (path == null)
					return;
				iCardTreeNode node = (iCardTreeNode) ((DefaultMutableTreeNode) path.getLastPathComponent())
						.getUserObject();
				// Rows with port 0xff are not ports, so selecting one clears the selection to
				// -1/-1 and showPort disables the port controls.
				IcardDialog.m_currentStation = node.port != 0xff ? node.station : -1;
				IcardDialog.m_currentPort = node.port != 0xff ? node.port : -1;
				showPort();
			}
		});
		JScrollPane scroll = new JScrollPane(quickViewTree);
		page.add(scroll);
		scroll.setBounds(10, 10, 300, 510);

		portNameField = addField(page, "Port Name", 320, 10, 130, true);
		// The port-name list (0x4A) carries 15 bytes of name.
		portNameField.setDocument(new DocumentSizeFilter(15, 0));
		osCombo = new JComboBox(OS_NAMES);
		JLabel osLabel = new JLabel("OS");
		page.add(osLabel);
		osLabel.setBounds(320, 40, 220, 22);
		page.add(osCombo);
		osCombo.setBounds(550, 40, 130, 22);
		osCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// JComboBox fires an ActionEvent on setSelectedIndex too; without this guard,
				// showPortData would write the OS back and mark the port data changed.
				if (loading)
					return;
				// Only the local port setting changes here; it is sent later by savePorts, and the
				// flag records that it is not yet saved.
				ClientFrame.m_rfb.setPortOsType(IcardDialog.m_currentStation, IcardDialog.m_currentPort,
						osCombo.getSelectedIndex());
				m_icardOSD.portDataChanged = true;
				fillTables();
			}
		});
		quickViewBox = new JCheckBox("Quick View");
		page.add(quickViewBox);
		quickViewBox.setBounds(320, 70, 200, 22);
		quickViewBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The check box fires this only on a user click (setSelected fires no
				// ActionEvent), so it needs no loading guard.
				ClientFrame.m_rfb.setQuickView(IcardDialog.m_currentStation, IcardDialog.m_currentPort,
						quickViewBox.isSelected() ? 1 : 0);
				m_icardOSD.quickViewChanged = true;
				relabelSelectedPort();
			}
		});
		macroNameField = addField(page, "System Macro", 320, 100, 130, true);
		adapterField0 = addField(page, "Adapter Byte 0", 320, 130, 60, true);
		adapterField1 = addField(page, "Adapter Byte 1", 320, 160, 60, true);
		adapterField5 = addField(page, "Adapter Byte 5", 320, 190, 60, true);

		allOsCombo = new JComboBox(OS_NAMES);
		page.add(allOsCombo);
		allOsCombo.setBounds(320, 240, 170, 25);
		setAllOsButton = addButton(page, "Set All Ports", 500, 240, 170, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Applies one OS to every port locally; showPortData then shows the new value in
				// the selected port's combo.
				ClientFrame.m_rfb.setAllPortOS(allOsCombo.getSelectedIndex());
				m_icardOSD.portDataChanged = true;
				fillTables();
				showPortData();
			}
		});
		allQuickViewButton = addButton(page, "Quick View All", 320, 275, 170, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAllQuickView(1);
			}
		});
		noQuickViewButton = addButton(page, "Quick View None", 500, 275, 170, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAllQuickView(0);
			}
		});
		resetNamesButton = addButton(page, "Reset Port Names", 320, 310, 170, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetPortNames();
			}
		});
		resolutionField = addField(page, "Resolution", 320, 360, 60, true);
		savePortsButton = addButton(page, "Save", 320, 410, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				savePorts();
			}
		});
		return page;
	}

	private JPanel createCertPage() {
		JPanel page = new JPanel(null);
		certFileField = addField(page, "Certificate", 20, 20, 290, true);
		certBrowseButton = addButton(page, "Browse...", 550, 20, 110, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile(certFileField);
			}
		});
		keyFileField = addField(page, "Private Key", 20, 55, 290, true);
		keyBrowseButton = addButton(page, "Browse...", 550, 55, 110, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile(keyFileField);
			}
		});
		uploadCertButton = addButton(page, "Upload", 20, 100, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				uploadCertificate();
			}
		});
		// The device answers both (extended message 8) with "Operation succeeded." or "Operation failed.".
		resetCertButton = addButton(page, "Reset", 130, 100, 100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A reset sends no files, so both arguments are null.
				ClientFrame.m_rfb.sendCertAndKey(CRfbClient.Certificate_Reset, null, null);
			}
		});
		return page;
	}

	/** Fills the controls from the configuration and the OSD state. */
	public void loadSettings(final CSysConfig config, final CiCardOSDProfile profile) {
		// Re-posted so that all Swing changes below happen on the event thread, whoever calls.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadSettings(config, profile);
				}
			});
			return;
		}
		versionField.setText(config.getVersion());
		macAddressField.setText(config.getMacAddress());
		hostNameField.setText(CTools.getStringName(config.hostName));

		dhcpBox.setSelected(config.isDHCPEnable());
		ipField.setText(CTools.convertIP2String(config.ipAddress, 0));
		maskField.setText(CTools.convertIP2String(config.netMask, 0));
		gatewayField.setText(CTools.convertIP2String(config.gateway, 0));
		dns1Field.setText(CTools.convertIP2String(config.dnsServer1, 0));
		dns2Field.setText(CTools.convertIP2String(config.dnsServer2, 0));
		enableAddressFields();
		installerField.setText(String.valueOf(config.getInstallerSetting()));
		ldapBox.setSelected(config.isLDAPEnable());
		ldapAuthBox.setSelected(config.isLDAPAuthrizeEnable());
		usbOsField.setText(String.valueOf(config.getUsbOsIndex()));
		usbLanguageField.setText(String.valueOf(config.getUsbLanguageIndex()));

		macRows.clear();
		macListModel.clear();
		// Bounded by both the count and the array length, so a count larger than the list cannot
		// index past it. Rows are cloned, so edits stay local until Save.
		for (int i = 0; i < config.macFilterCount && i < config.macFilterList.length; i++) {
			byte[] mac = config.macFilterList[i].clone();
			macRows.add(mac);
			macListModel.addElement(CTools.convertMac2String(mac));
		}

		showDateTime(config.dateYearLow, config.dateYearHigh, config.dateMonth, config.dateDay, config.timeHour,
				config.timeMinute, config.timeSecond);
		ntpServerField.setText(CTools.getStringName(config.ntpServer));
		ntpAltServerField.setText(CTools.getStringName(config.ntpAltServer));
		timeZoneField.setText(String.valueOf(config.timeZone));

		// Masked so the byte shows unsigned: a stored -1 shows as 255.
		resolutionField.setText(String.valueOf(profile.m_resolution & 0xFF));
		// The tables come first; showPort then fills the port controls for the port already
		// selected.
		fillTables();
		showPort();
	}

	/** Shows the power and dongle data again after the device sent it. */
	public void refreshDeviceInfo() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshDeviceInfo();
				}
			});
			return;
		}
		fillTables();
		showPortData();
	}

	/** Model, stations and ports as the device reported them (OS settings as edited). */
	private void fillTables() {
		CRfbClient rfb = ClientFrame.m_rfb;
		CiCardOSDProfile card = rfb.m_iCard;
		modelField.setText(rfb.getDeviceMsg(0));
		stationModel.setRowCount(0);
		portModel.setRowCount(0);
		// Same scan as the port tree: stop at the first station without ports.
		for (int i = 0; i < 16 && card.portNo[i] != 0; i++) {
			if (card.portNo[i] < 0 || card.portNo[i] > 16)
				continue;
			stationModel.addRow(new Object[] { String.format("%02d", i + 1), rfb.getDeviceMsg(i), rfb.getMainVersion(i),
					String.valueOf(card.portNo[i]) });
			for (int j = 0; j < card.portNo[i]; j++) {
				String name = card.PortName[i][j];
				// A port with no adapter record yet shows "NA" as its version.
				portModel.addRow(new Object[] { String.format("%02d-%02d", i + 1, j + 1), name == null ? "" : name,
						rfb.getPortOsName(i, j), rfb.getDongleTypeName(i, j),
						card.DongInfo[i][j] == null ? "NA" : rfb.getDongleVersion(i, j) });
			}
		}
	}

	/** Rebuilds the quick-view tree. */
	public void ShowQuickViewTree() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ShowQuickViewTree();
				}
			});
			return;
		}
		// Ports are labelled through getQuickViewLabel, so quick-view ports carry the marker.
		portTreePanel.showPorts(quickViewTree, DeviceMgtPanel::getQuickViewLabel);
		// Re-selecting runs the tree listener, which refills the port controls for the same port.
		portTreePanel.selectCurrentPort(quickViewTree);
	}

	/** One macro name changed (0xff, 0xff: all of them). */
	public void refreshMacroName(final int position, final int argid) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshMacroName(position, argid);
				}
			});
			return;
		}
		// Only the selected port's macro is shown, so a change to another port is ignored unless
		// it is the all-ports signal.
		if ((position == 0xff && argid == 0xff)
				|| (position == IcardDialog.m_currentStation && argid == IcardDialog.m_currentPort))
			macroNameField.setText(isPortSelected()
					? CTools.convert2String(ClientFrame.m_rfb.m_iCard.MacroNameList[IcardDialog.m_currentStation][IcardDialog.m_currentPort], 0, 64) : "");
	}

	/**
	 * Result of a time request (extended message 9), read from data[size]: the result (0 = done),
	 * then the device clock as u16 LE year, month, day, hour, minute, second.
	 */
	public void dealAdjustTimeResult(byte[] data, int size) {
		// data is the reader's shared buffer: copy it before the event thread gets to it.
		final byte[] r = Arrays.copyOfRange(data, size, size + 8);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ResourceManager res = ResourceManager.getInstance();
				// A nonzero result leaves config and the date fields unchanged and only reports
				// the failure.
				if (r[0] != 0) {
					timeResultLabel.setText(res.getString("Failed to adjust the time."));
					return;
				}
				CSysConfig config = ClientFrame.m_rfb.config;
				// Stored in config, so a later Set Time or Save starts from the device clock.
				config.dateYearLow = r[1];
				config.dateYearHigh = r[2];
				config.dateMonth = r[3];
				config.dateDay = r[4];
				config.timeHour = r[5];
				config.timeMinute = r[6];
				config.timeSecond = r[7];
				showDateTime(r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
				// Year = low | high<<8: low 0x34 and high 0x12 give 0x1234 = 4660. Each byte is
				// masked so that values above 127 print unsigned.
				timeResultLabel.setText(res.getString("Device time:") + " " + String.format("%04d-%02d-%02d %02d:%02d:%02d",
						(r[1] & 0xFF) | ((r[2] & 0xFF) << 8), r[3] & 0xFF, r[4] & 0xFF, r[5] & 0xFF, r[6] & 0xFF, r[7] & 0xFF));
			}
		});
	}

	// ---- Device Information / Network and Security ----

	private void enableAddressFields() {
		// The address fields are editable only when DHCP is off.
		boolean manual = !dhcpBox.isSelected();
		ipField.setEnabled(manual);
		maskField.setEnabled(manual);
		gatewayField.setEnabled(manual);
		dns1Field.setEnabled(manual);
		dns2Field.setEnabled(manual);
	}

	/** The four bytes of a dotted address, or null when the text is not one. */
	static byte[] parseIP(String text) {
		// The -1 limit keeps trailing empty parts: "1.2.3." gives four parts with an empty last
		// one, which parseInt rejects, and "1.2.3" gives three and fails. Values above 127 are
		// stored as negative bytes: 255 becomes -1.
		String[] parts = text.trim().split("\\.", -1);
		if (parts.length != 4)
			return null;
		byte[] ip = new byte[4];
		for (int i = 0; i < 4; i++) {
			int v;
			try {
				v = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			if (v < 0 || v > 255)
				return null;
			ip[i] = (byte) v;
		}
		return ip;
	}

	/** Checks the field against min..max and tells the user when it is out of range. */
	private boolean checkRange(JTextField field, int min, int max) {
		if (m_icardOSD.isInRange(field, min, max))
			return true;
		IcardDialog.showMessage(field, ResourceManager.getInstance().getString("Please enter a number from") + " " + min
				+ " - " + max);
		return false;
	}

	/** Writes the network and security settings into the configuration and sends it. */
	void saveNetwork() {
		// All five fields are parsed even with DHCP on, so disabled fields must still hold valid
		// addresses. The first bad one is reported and nothing is written.
		JTextField[] fields = { ipField, maskField, gatewayField, dns1Field, dns2Field };
		byte[][] addresses = new byte[fields.length][];
		for (int i = 0; i < fields.length; i++) {
			addresses[i] = parseIP(fields[i].getText());
			if (addresses[i] == null) {
				IcardDialog.showMessage(fields[i], "Invalid IP address.");
				return;
			}
		}
		// All checks run before any write into config, so a rejected save leaves the configuration
		// as it was.
		if (!checkRange(installerField, 0, 3) || !checkRange(usbOsField, 0, 127) || !checkRange(usbLanguageField, 0, 7))
			return;
		CSysConfig config = ClientFrame.m_rfb.config;
		config.setDHCPEnable(dhcpBox.isSelected());
		// Exactly four bytes are copied into each existing config array, in field order.
		System.arraycopy(addresses[0], 0, config.ipAddress, 0, 4);
		System.arraycopy(addresses[1], 0, config.netMask, 0, 4);
		System.arraycopy(addresses[2], 0, config.gateway, 0, 4);
		System.arraycopy(addresses[3], 0, config.dnsServer1, 0, 4);
		System.arraycopy(addresses[4], 0, config.dnsServer2, 0, 4);
		config.setInstallerSetting(Integer.parseInt(installerField.getText()));
		// setLDAPEnable(true) clears the authorization bit, so it goes first.
		config.setLDAPEnable(ldapBox.isSelected());
		config.setLDAPAuthrizeEnable(ldapAuthBox.isSelected());
		config.setUsbOsIndex(Integer.parseInt(usbOsField.getText()));
		config.setUsbLanguageIndex(Integer.parseInt(usbLanguageField.getText()));
		// The device answers with C9 sub 9, which tells of a reboot when the network changed.
		ClientFrame.m_rfb.sendSysConfig();
	}

	// ---- MAC Filter ----

	/** Adds a rule (index -1) or edits rule index through CMacFilterDialog. */
	void editMac(int index) {
		// Adding is ignored when every slot of macFilterList is already used; editing an existing
		// rule is always allowed.
		if (index < 0 && macRows.size() >= ClientFrame.m_rfb.config.macFilterList.length)
			return;
		// The dialog is modal, so showDialog returns only after the user confirms or cancels.
		CMacFilterDialog dlg = new CMacFilterDialog(m_icardOSD, true);
		if (index >= 0)
			dlg.setEditMac(macRows.get(index));
		if (!dlg.showDialog())
			return;
		// A new array is filled each time, so the row never shares storage with the dialog or with
		// config.
		byte[] mac = new byte[6];
		dlg.readMac(mac);
		if (index < 0) {
			macRows.add(mac);
			macListModel.addElement(CTools.convertMac2String(mac));
		} else {
			macRows.set(index, mac);
			macListModel.set(index, CTools.convertMac2String(mac));
		}
	}

	/** Writes the list into CSysConfig.macFilterList (unused rows zeroed) and sends the configuration. */
	void saveMacFilter() {
		CSysConfig config = ClientFrame.m_rfb.config;
		// Unused slots are zeroed: with three rules, slot 3 onward are cleared, so no rule deleted
		// earlier survives in config.
		for (int i = 0; i < config.macFilterList.length; i++) {
			if (i < macRows.size())
				System.arraycopy(macRows.get(i), 0, config.macFilterList[i], 0, 6);
			else
				Arrays.fill(config.macFilterList[i], (byte) 0);
		}
		// The count is taken from the edited list; rows past it are the zeroed slots.
		config.macFilterCount = macRows.size();
		ClientFrame.m_rfb.sendSysConfig();
	}

	// ---- Date/Time ----

	/** Shows the date/time block's clock: year low and high byte, month, day, hour, minute, second. */
	private void showDateTime(byte yearLow, byte yearHigh, byte month, byte day, byte hour, byte minute, byte second) {
		// The year is built from the low and high bytes as an unsigned 16-bit value; the other
		// parts are masked to 0..255.
		yearField.setText(String.valueOf((yearLow & 0xFF) | ((yearHigh & 0xFF) << 8)));
		monthField.setText(String.valueOf(month & 0xFF));
		dayField.setText(String.valueOf(day & 0xFF));
		hourField.setText(String.valueOf(hour & 0xFF));
		minuteField.setText(String.valueOf(minute & 0xFF));
		secondField.setText(String.valueOf(second & 0xFF));
	}

	/** Writes the NTP servers and the time zone into the configuration; false when the zone is invalid. */
	boolean storeNtpFields() {
		// The zone must be a number in 0..65535 before it is parsed and stored.
		if (!checkRange(timeZoneField, 0, 0xFFFF))
			return false;
		CSysConfig config = ClientFrame.m_rfb.config;
		// The text is copied into the config's fixed array, bounded by that array's length.
		CTools.copyStringToBytes(ntpServerField.getText(), config.ntpServer, config.ntpServer.length);
		CTools.copyStringToBytes(ntpAltServerField.getText(), config.ntpAltServer, config.ntpAltServer.length);
		config.timeZone = Integer.parseInt(timeZoneField.getText());
		return true;
	}

	/** Sets the device clock to the date and time entered. */
	void setTime() {
		// The year is checked against 0..65535 to fit two bytes; LocalDateTime.of then rejects
		// impossible dates such as February 30 or hour 24.
		if (!checkRange(yearField, 0, 0xFFFF))
			return;
		LocalDateTime t;
		try {
			t = LocalDateTime.of(Integer.parseInt(yearField.getText().trim()), Integer.parseInt(monthField.getText().trim()),
					Integer.parseInt(dayField.getText().trim()), Integer.parseInt(hourField.getText().trim()),
					Integer.parseInt(minuteField.getText().trim()), Integer.parseInt(secondField.getText().trim()));
		} catch (NumberFormatException | DateTimeException e) {
			IcardDialog.showMessage(yearField, "Invalid date or time.");
			return;
		}
		// The request carries the date/time block built from config, so the NTP fields are stored
		// as well; an invalid zone stops the request.
		if (!storeNtpFields())
			return;
		CSysConfig config = ClientFrame.m_rfb.config;
		// Split into low and high byte: year 4660 (0x1234) gives low 0x34 and high 0x12.
		config.dateYearLow = (byte) t.getYear();
		config.dateYearHigh = (byte) (t.getYear() >> 8);
		config.dateMonth = (byte) t.getMonthValue();
		config.dateDay = (byte) t.getDayOfMonth();
		config.timeHour = (byte) t.getHour();
		config.timeMinute = (byte) t.getMinute();
		config.timeSecond = (byte) t.getSecond();
		sendTimeRequest(2);
	}

	/**
	 * Extended message 9: [0] 1 = adjust now by NTP, 2 = set the clock, then the date/time block
	 * (saveDateTimeData) that starts with the clock to set. The answer goes to dealAdjustTimeResult.
	 */
	void sendTimeRequest(int mode) {
		byte[] buf = new byte[200];
		buf[0] = (byte) mode;
		int len = ClientFrame.m_rfb.config.saveDateTimeData(buf, 1);
		// Cleared so that an earlier result is not shown while the new request is pending.
		timeResultLabel.setText("");
		try {
			ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_NtpService, buf, 0, len, false);
		} catch (Exception ex) {
			Logger.getLogger(DeviceMgtPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	// ---- Ports ----

	/** Port label in the quick-view tree: "01-02 name", marked when the port is in the quick view. */
	private static String getQuickViewLabel(int station, int port) {
		// The "01-02 name" label comes from portTreePanel; here only the quick-view marker is
		// added.
		String label = portTreePanel.getPortLabel(station, port);
		if (ClientFrame.m_rfb.isQuickView(station, port) == 1)
			label += "  [" + ResourceManager.getInstance().getString("Quick View") + "]";
		return label;
	}

	private boolean isPortSelected() {
		// Both indexes must lie in 0..15, the size of the per-port arrays; -1 means no port is
		// selected.
		return IcardDialog.m_currentStation >= 0 && IcardDialog.m_currentStation < 16 && IcardDialog.m_currentPort >= 0
				&& IcardDialog.m_currentPort < 16;
	}

	/** Fills the port controls for the selected port (empty and disabled when none is). */
	private void showPort() {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		int st = IcardDialog.m_currentStation;
		int pt = IcardDialog.m_currentPort;
		boolean valid = isPortSelected();
		// A name not received yet (null) shows as empty.
		portNameField.setText(valid && card.PortName[st][pt] != null ? card.PortName[st][pt] : "");
		quickViewBox.setSelected(valid && ClientFrame.m_rfb.isQuickView(st, pt) == 1);
		macroNameField.setText(valid ? CTools.convert2String(card.MacroNameList[st][pt], 0, 64) : "");
		portNameField.setEnabled(valid);
		quickViewBox.setEnabled(valid);
		macroNameField.setEnabled(valid);
		showPortData();
	}

	/** OS setting and adapter record of the selected port, the data the device reports (0x39, 0x70/0x80). */
	private void showPortData() {
		CRfbClient rfb = ClientFrame.m_rfb;
		boolean valid = isPortSelected();
		DONGLE_INFO adapter = valid ? rfb.m_iCard.DongInfo[IcardDialog.m_currentStation][IcardDialog.m_currentPort] : null;
		// The guard is set only around the programmatic selection, so that user changes afterwards
		// still reach the listener.
		loading = true;
		osCombo.setSelectedIndex(valid ? rfb.getPortOsType(IcardDialog.m_currentStation, IcardDialog.m_currentPort) : 0);
		loading = false;
		osCombo.setEnabled(valid);
		// Adapter bytes are shown unsigned; the fields stay empty and disabled while the port has
		// no adapter record.
		adapterField0.setText(adapter == null ? "" : String.valueOf(adapter.byte0 & 0xFF));
		adapterField1.setText(adapter == null ? "" : String.valueOf(adapter.byte1 & 0xFF));
		adapterField5.setText(adapter == null ? "" : String.valueOf(adapter.byte5 & 0xFF));
		adapterField0.setEnabled(adapter != null);
		adapterField1.setEnabled(adapter != null);
		adapterField5.setEnabled(adapter != null);
	}

	/** Updates the selected tree row after its quick-view state changed. */
	private void relabelSelectedPort() {
		TreePath path = quickViewTree.getSelectionPath();
		if (path == null)
			return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		iCardTreeNode port = (iCardTreeNode) node.getUserObject();
		// Only this node's label is rebuilt; nodeChanged makes the tree repaint that one row.
		port.label = getQuickViewLabel(port.station, port.port);
		((DefaultTreeModel) quickViewTree.getModel()).nodeChanged(node);
	}

	private void setAllQuickView(int status) {
		ClientFrame.m_rfb.setAllQuickViewStatus(status);
		m_icardOSD.quickViewChanged = true;
		// Every port's marker may have changed, so the whole tree is rebuilt rather than one row.
		ShowQuickViewTree();
	}

	/** Clears every port name (message 0x36 with FF FF). */
	private void resetPortNames() {
		ClientFrame.m_rfb.sendResetPortNames();
		// The device's echo clears the names and refreshes the port tree; this page shows them too.
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		// Locks the same array that savePorts locks while writing a name.
		synchronized (card.PortName) {
			for (int i = 0; i < 16; i++)
				Arrays.fill(card.PortName[i], "");
		}
		ShowQuickViewTree();
		fillTables();
		showPort();
	}

	/**
	 * Sends what changed: the selected port's name, system macro name and adapter record, the quick
	 * view, the port OS settings and the resolution.
	 */
	void savePorts() {
		CRfbClient rfb = ClientFrame.m_rfb;
		CiCardOSDProfile card = rfb.m_iCard;
		int st = IcardDialog.m_currentStation;
		int pt = IcardDialog.m_currentPort;
		boolean valid = isPortSelected();
		DONGLE_INFO adapter = valid ? card.DongInfo[st][pt] : null;
		// Adapter fields are checked only when the port has an adapter record, and the resolution
		// always; nothing is sent if any check fails.
		if (adapter != null && (!checkRange(adapterField0, 0, 255) || !checkRange(adapterField1, 0, 255)
				|| !checkRange(adapterField5, 0, 255)))
			return;
		if (!checkRange(resolutionField, 0, 255))
			return;
		// Read every field first: the refreshes below fill them again.
		String name = portNameField.getText();
		byte[] macro = new byte[64];
		CTools.copyStringToBytes(macroNameField.getText(), macro, macro.length);
		// The cast keeps the low byte: 200 becomes -56, the same signed form that m_resolution
		// holds, so the comparison below is byte to byte.
		byte resolution = (byte) Integer.parseInt(resolutionField.getText());

		if (adapter != null) {
			byte b0 = (byte) Integer.parseInt(adapterField0.getText());
			byte b1 = (byte) Integer.parseInt(adapterField1.getText());
			byte b5 = (byte) Integer.parseInt(adapterField5.getText());
			// Adapter info is sent only when one of the three bytes differs from the stored
			// record.
			if (b0 != adapter.byte0 || b1 != adapter.byte1 || b5 != adapter.byte5) {
				adapter.byte0 = b0;
				adapter.byte1 = b1;
				adapter.byte5 = b5;
				rfb.sendDongleInfo();
			}
		}
		// Compared as whole 64-byte arrays, so only a real change to the macro name is sent.
		if (valid && !Arrays.equals(macro, card.MacroNameList[st][pt]))
			rfb.saveCurrentSystemMacroName(macro, 0, macro.length);
		// Quick view and port OS settings are always sent. Their "2" copies and dirty flags are
		// then updated to show they are saved.
		rfb.sendQuickView();
		// IcardDialog.refreshQuickView/refreshPortData copy the "2" copies back when the OSD closes.
		System.arraycopy(card.QuickView, 0, card.QuickView2, 0, card.QuickView.length);
		m_icardOSD.quickViewChanged = false;
		rfb.sendPortConfig();
		System.arraycopy(card.PortSetCfg, 0, card.PortSetCfg2, 0, card.PortSetCfg.length);
		m_icardOSD.portDataChanged = false;
		if (resolution != card.m_resolution)
			rfb.sendResolution(resolution);
		// Skipped when the name is unchanged, which saves the send and the four view refreshes
		// below.
		if (valid && !name.equals(card.PortName[st][pt])) {
			rfb.sendPortName((byte) st, (byte) pt, name);
			// The device's echo (0x36) refreshes only the other clients' views: update our own.
			synchronized (card.PortName) {
				card.PortName[st][pt] = CTools.convert2String(name.getBytes(), 0, 16);
			}
			// Refreshes the other views in the OSD window that show port names.
			m_icardOSD.m_portTreeDlg.showTree();
			m_icardOSD.m_portAccessDlg.createTableContents();
			ShowQuickViewTree();
			fillTables();
		}
	}

	// ---- Certificate ----

	private void chooseFile(JTextField field) {
		// The chooser opens at the path already typed in the field.
		JFileChooser fc = new JFileChooser(field.getText());
		if (fc.showOpenDialog(m_icardOSD) == JFileChooser.APPROVE_OPTION)
			field.setText(fc.getSelectedFile().getPath());
	}

	/** Sends the certificate and key files (extended message 8, encrypted). */
	void uploadCertificate() {
		byte[] cert, key;
		try {
			// Both files are read completely first; a missing file or a malformed path aborts with
			// a message before anything is sent.
			cert = Files.readAllBytes(Paths.get(certFileField.getText()));
			key = Files.readAllBytes(Paths.get(keyFileField.getText()));
		} catch (IOException | java.nio.file.InvalidPathException e) {
			CTools.showMessageDialog(m_icardOSD, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		ClientFrame.m_rfb.sendCertAndKey(CRfbClient.Certificate_Upload, cert, key);
	}
}
