package alvodor;

import java.awt.Dimension;

import javax.swing.JPanel;

/** Device-management page of the OSD window: device settings, port configuration and quick view. */
public class DeviceMgtPanel extends JPanel {
	IcardDialog m_icardOSD;

	public DeviceMgtPanel(IcardDialog icardOSD) {
		m_icardOSD = icardOSD;
		setPreferredSize(new Dimension(700, 590));
		setLayout(null);
	}

	/** Fills the controls from the configuration and the OSD state. */
	public void loadSettings(CSysConfig config, CiCardOSDProfile profile) {
	}

	/** Shows the power and dongle data again after the device sent it. */
	public void refreshDeviceInfo() {
	}

	/** Rebuilds the quick-view tree. */
	public void ShowQuickViewTree() {
	}

	/** One macro name changed (0xff, 0xff: all of them). */
	public void refreshMacroName(int position, int argid) {
	}

	/** Result of a time adjustment (extended message 9). */
	public void dealAdjustTimeResult(byte[] data, int size) {
	}
}
