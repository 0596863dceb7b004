package alvodor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** Maintenance page of the OSD window: firmware and adapter upgrades, configuration backup/restore and export/import. */
public class MaintenancePanel extends JPanel {
	/** Bytes of adapter firmware per 0x73 message. */
	private static final int CHUNK_SIZE = 4096;
	/** The import check boxes, in order, and the sections they choose. */
	private static final String[] IMPORT_NAMES = { "All", "User Accounts", "General", "Network Port", "Network IP",
			"Network DNS", "Security", "ANMS", "Customization", "Serial Port", "Date/Time" };
	private static final int[] IMPORT_TYPES = { CSysConfig.IMPORT_TYPE_ALL, CSysConfig.IMPORT_TYPE_ACCOUNT,
			CSysConfig.IMPORT_TYPE_CONFIG_GENERAL, CSysConfig.IMPORT_TYPE_CONFIG_NET_PORT,
			CSysConfig.IMPORT_TYPE_CONFIG_NET_IP, CSysConfig.IMPORT_TYPE_CONFIG_NET_DNS,
			CSysConfig.IMPORT_TYPE_CONFIG_SECURITY, CSysConfig.IMPORT_TYPE_CONFIG_ANMS,
			CSysConfig.IMPORT_TYPE_CONFIG_CUST, CSysConfig.IMPORT_TYPE_CONFIG_SERIAL,
			CSysConfig.IMPORT_TYPE_CONFIG_DATETIME };

	IcardDialog m_icardOSD;
	/** Last backup file chosen; the backup save dialog starts in its folder (null: default folder). */
	public File lastBackupFile;

	JButton firmwareButton, adapterButton, backupButton, restoreButton, exportButton, importButton;
	JTree adapterTree;
	JProgressBar adapterProgress;
	JLabel adapterStatusLabel;
	JPasswordField passwordField;
	JCheckBox[] importBoxes = new JCheckBox[IMPORT_NAMES.length];
	/** Adapters of the running adapter upgrade, and how many of them have finished. */
	private int adapterTargets, adaptersFinished;

	public MaintenancePanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setPreferredSize(new Dimension(700, 590));
		setLayout(null);

		JPanel firmwareGroup = addGroup("Firmware Upgrade", 10, 10, 680, 60);
		firmwareButton = addButton(firmwareGroup, "Upgrade Firmware...", 15, 22, 220, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile(false);
				if (f != null)
					upgradeFirmware(f);
			}
		});

		JPanel adapterGroup = addGroup("Adapter Firmware Upgrade", 10, 75, 680, 190);
		adapterTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(new iCardTreeNode("", 0xff, 0xff))));
		adapterTree.setRootVisible(false);
		adapterTree.setShowsRootHandles(true);
		adapterTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		JScrollPane treeScroll = new JScrollPane(adapterTree);
		adapterGroup.add(treeScroll);
		treeScroll.setBounds(15, 20, 300, 160);
		adapterButton = addButton(adapterGroup, "Upgrade Adapter Firmware...", 330, 20, 250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile(false);
				if (f != null)
					upgradeAdapters(f);
			}
		});
		adapterProgress = new JProgressBar(0, 100);
		adapterProgress.setStringPainted(true);
		adapterGroup.add(adapterProgress);
		adapterProgress.setBounds(330, 60, 330, 20);
		adapterStatusLabel = new JLabel("");
		adapterGroup.add(adapterStatusLabel);
		adapterStatusLabel.setBounds(330, 90, 330, 22);

		JPanel backupGroup = addGroup("Backup/Restore", 10, 270, 680, 60);
		// The device answers with the configuration (extended 35), saved by ClientFrame.DownloadBackupFile.
		backupButton = addButton(backupGroup, "Backup", 15, 22, 150, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					ClientFrame.m_rfb.sendExtendProtocol(35, new byte[1], 0, 1, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		restoreButton = addButton(backupGroup, "Restore...", 180, 22, 150, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile(false);
				if (f != null)
					restoreConfig(f);
			}
		});

		JPanel exportGroup = addGroup("Export/Import", 10, 335, 680, 215);
		JLabel passwordLabel = new JLabel("Password");
		exportGroup.add(passwordLabel);
		passwordLabel.setBounds(15, 25, 100, 22);
		passwordField = new JPasswordField();
		exportGroup.add(passwordField);
		passwordField.setBounds(120, 25, 200, 22);
		exportButton = addButton(exportGroup, "Export...", 340, 24, 150, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile(true);
				if (f != null)
					exportConfig(f);
			}
		});
		for (int i = 0; i < importBoxes.length; i++) {
			importBoxes[i] = new JCheckBox(IMPORT_NAMES[i]);
			exportGroup.add(importBoxes[i]);
			importBoxes[i].setBounds(15 + 215 * (i % 3), 60 + 25 * (i / 3), 210, 22);
		}
		importBoxes[0].setSelected(true);
		importButton = addButton(exportGroup, "Import...", 15, 170, 150, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = chooseFile(false);
				if (f != null)
					importConfig(f);
			}
		});
	}

	private JPanel addGroup(String title, int x, int y, int w, int h) {
		JPanel group = new JPanel(null);
		group.setBorder(BorderFactory.createTitledBorder(title));
		add(group);
		group.setBounds(x, y, w, h);
		return group;
	}

	private static JButton addButton(JPanel group, String text, int x, int y, int w, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		group.add(b);
		b.setBounds(x, y, w, 25);
		return b;
	}

	/** Open or save dialog over the OSD window; null when cancelled. */
	private File chooseFile(boolean save) {
		JFileChooser fc = new JFileChooser();
		int ret = save ? fc.showSaveDialog(m_icardOSD) : fc.showOpenDialog(m_icardOSD);
		return ret == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** The whole file, or null after telling the user it could not be read. */
	private byte[] readFile(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			CTools.showMessageDialog(m_icardOSD, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
	}

	/**
	 * Sends the firmware image (extended 10) off the event thread; the wait dialog stays until the
	 * device's result (ClientFrame.dealUploadFirmwareResult).
	 */
	void upgradeFirmware(File f) {
		final byte[] data = readFile(f);
		if (data == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					ClientFrame.getInstance().dealUploadFirmware(data, data.length);
				} catch (Exception e) {
					ClientFrame.getInstance().dealUploadFirmwareResult(1);
				}
			}
		}, "firmware upload").start();
	}

	/**
	 * Upgrades the adapters selected in the tree (a station stands for all its ports): extended 30
	 * announces the image (u32 LE length, adapter count, then station and port of each), then the
	 * image follows in 0x73 messages. The device reports each adapter's progress in 0x73.
	 */
	void upgradeAdapters(File f) {
		ArrayList<iCardTreeNode> targets = new ArrayList<iCardTreeNode>();
		TreePath[] paths = adapterTree.getSelectionPaths();
		for (int i = 0; paths != null && i < paths.length; i++) {
			Enumeration<?> nodes = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).depthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				iCardTreeNode port = (iCardTreeNode) ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
				if (port.port != 0xff && !targets.contains(port))
					targets.add(port);
			}
		}
		if (targets.isEmpty()) {
			CTools.showMessageDialog(m_icardOSD, "Please select the adapters to upgrade.", "Message",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final byte[] data = readFile(f);
		if (data == null)
			return;
		final byte[] head = new byte[5 + 2 * targets.size()];
		CTools.putIntLittle(head, 0, data.length);
		head[4] = (byte) targets.size();
		for (int i = 0; i < targets.size(); i++) {
			head[5 + 2 * i] = (byte) targets.get(i).station;
			head[6 + 2 * i] = (byte) targets.get(i).port;
		}
		adapterTargets = targets.size();
		adaptersFinished = 0;
		adapterProgress.setValue(0);
		adapterStatusLabel.setText("");
		new Thread(new Runnable() {
			public void run() {
				try {
					ClientFrame.getInstance().dealUploadDongleFirmware(head, head.length);
					for (int off = 0; off < data.length; off += CHUNK_SIZE) {
						int n = Math.min(CHUNK_SIZE, data.length - off);
						byte[] chunk = new byte[n];
						System.arraycopy(data, off, chunk, 0, n);
						ClientFrame.m_rfb.sendFirmwareData(chunk, n);
					}
				} catch (Exception e) {
					ClientFrame.getInstance().dealSendingUpgradeDongleFileResult(1);
				}
			}
		}, "adapter firmware upload").start();
	}

	/** Sends a saved backup (extended 36); the device's answer goes to ClientFrame.dealRestoreResult. */
	void restoreConfig(File f) {
		byte[] data = readFile(f);
		if (data == null)
			return;
		try {
			ClientFrame.m_rfb.sendExtendProtocol(36, data, 0, data.length, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Writes the configuration, encrypted under the typed password, to the file. */
	void exportConfig(File f) {
		// room for every section of 64 users, plus what the encryption adds
		byte[] out = new byte[0x10000];
		long len = ClientFrame.m_rfb.config.exportConfig(out, out.length, new String(passwordField.getPassword()));
		if (len < 0) {
			CTools.showMessageDialog(m_icardOSD, "Failed to export the configuration!", "Message",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(out, 0, (int) len);
			fo.close();
			CTools.showMessageDialog(m_icardOSD, "Export configuration successfully!", "Message",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			CTools.showMessageDialog(m_icardOSD, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Reads an exported file with the typed password, takes the checked sections and sends the
	 * configuration to the device (importConfig already does so for the accounts and the general
	 * settings, and for All). A wrong password or a damaged file changes nothing.
	 */
	void importConfig(File f) {
		byte[] data = readFile(f);
		if (data == null)
			return;
		int type = 0;
		for (int i = 0; i < importBoxes.length; i++)
			if (importBoxes[i].isSelected())
				type |= IMPORT_TYPES[i];
		long result;
		try {
			result = ClientFrame.m_rfb.config.importConfig(type, data, data.length,
					new String(passwordField.getPassword()));
		} catch (NumberFormatException e) {
			// a damaged length or checksum tag
			result = -1;
		}
		if (result > 0 && (type & (CSysConfig.IMPORT_TYPE_ALL | CSysConfig.IMPORT_TYPE_ACCOUNT
				| CSysConfig.IMPORT_TYPE_CONFIG_GENERAL)) == 0)
			ClientFrame.m_rfb.sendSysConfig();
		CTools.showMessageDialog(m_icardOSD, result > 0 ? "Import configuration successfully!"
				: "Failed to import the configuration! (wrong password or damaged file)", "Message",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Adapter-firmware progress (message 0x73): [0] station, [1] port, [2] percent, [3] status (0
	 * running, 1 done, 2 failed). When every adapter has finished, the wait dialog closes.
	 */
	public void onUpgradeDongleStatus(final byte[] status) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onUpgradeDongleStatus(status);
				}
			});
			return;
		}
		ResourceManager res = ResourceManager.getInstance();
		String port = String.format("%02d-%02d ", (status[0] & 0xFF) + 1, (status[1] & 0xFF) + 1);
		adapterProgress.setValue(status[2] & 0xFF);
		if (status[3] == 0) {
			adapterStatusLabel.setText(port + (status[2] & 0xFF) + "%");
			return;
		}
		adapterStatusLabel.setText(port + res.getString(status[3] == 1 ? "Done" : "Failed"));
		adaptersFinished++;
		if (adaptersFinished >= adapterTargets) {
			CWaitDlg waitDlg = ClientFrame.getInstance().waitDlg;
			if (waitDlg != null)
				waitDlg.dispose();
		}
	}

	/** Rebuilds the adapter tree: each station and its ports with their adapter type and version. */
	public void ShowTree() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ShowTree();
				}
			});
			return;
		}
		CRfbClient rfb = ClientFrame.m_rfb;
		portTreePanel.showPorts(adapterTree, (i, j) -> {
			String label = portTreePanel.getPortLabel(i, j);
			if (rfb.m_iCard.DongInfo[i][j] != null)
				label += " (" + rfb.getDongleTypeName(i, j) + " " + rfb.getDongleVersion(i, j) + ")";
			return label;
		});
	}
}
