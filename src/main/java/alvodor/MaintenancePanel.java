package alvodor;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JPanel;

/** Maintenance page of the OSD window: firmware upgrade and configuration backup/restore. */
public class MaintenancePanel extends JPanel {
	IcardDialog m_icardOSD;
	/** Last backup file chosen; the backup save dialog starts in its folder (null: default folder). */
	public File lastBackupFile;

	public MaintenancePanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setPreferredSize(new Dimension(700, 590));
		setLayout(null);
	}

	/** Dongle-firmware progress: 36 bytes of message 0x73. */
	public void onUpgradeDongleStatus(byte[] status) {
	}

	/** Rebuilds the port tree of this page. */
	public void ShowTree() {
	}
}
