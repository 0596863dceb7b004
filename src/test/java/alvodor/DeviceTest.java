/*
 * Integration tests of DeviceMgtPanel against the DeviceStandIn device started by TestDevice,
 * logged in once with a password for the whole class. Each test drives widgets on the event thread
 * through TestDevice.onEdt or EventQueue.invokeLater, then polls with TestDevice.waitFor, because
 * the device answers asynchronously. Results are checked in the panel and in the device's own
 * state, or in its configuration image read back through deviceConfig. All tests share one page
 * and one device, so settings one test saves remain there for the next.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kvmdevice.DeviceStandIn;

/** The device-management page against the device stand-in, after a password login. */
class DeviceTest {
	static DeviceStandIn device;
	static DeviceMgtPanel page;

	@BeforeAll
	static void login() throws Exception {
		device = TestDevice.start();
		page = TestDevice.passwordLogin().m_deviceMgtDlg;
	}

	/** The configuration image the device holds, read back through CSysConfig. */
	static CSysConfig deviceConfig() {
		CSysConfig c = new CSysConfig();
		byte[] image;
		// The copy is taken while holding the device's monitor and parsed after it is released, so
		// loadData does not run under that lock.
		synchronized (device) {
			image = device.image.clone();
		}
		assertTrue(c.loadData(image, 0));
		return c;
	}

	/** Text of the message box that is showing; the box is closed. */
	static String closeMessage() throws Exception {
		// Waits up to ten seconds for a message box and disposes its window on the event thread
		// before returning the text.
		JOptionPane message = TestDevice.message(10000);
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		return String.valueOf(message.getMessage());
	}

	@Test
	void deviceInformationShowsTheDeviceAndFollowsItsPortSettings() throws Exception {
		// Fields are read only once the port table shows 8 rows.
		TestDevice.waitFor(() -> page.portModel.getRowCount() == 8, 5000);
		assertEquals(ClientFrame.m_rfb.getDeviceMsg(0), page.modelField.getText());
		assertEquals("V1.2.003", page.versionField.getText());
		assertEquals("00-10-74-12-34-56", page.macAddressField.getText());
		assertEquals("kvm-standin", page.hostNameField.getText());
		assertEquals("1.2.003", page.stationModel.getValueAt(0, 2));
		// a change made at the device (0x39 from FF) shows without asking
		device.setPortOs(0, 2, 3);
		TestDevice.waitFor(() -> "Mac2".equals(page.portModel.getValueAt(2, 2)), 5000);
	}

	@Test
	void networkSettingsAreSavedAndTheNetworkChangeAsksForAReboot() throws Exception {
		TestDevice.onEdt(() -> {
			page.dhcpBox.setSelected(false);
			page.ipField.setText("10.0.0.5");
			page.ldapBox.setSelected(true);
			page.ldapAuthBox.setSelected(true);
			page.installerField.setText("2");
			page.usbLanguageField.setText("3");
		});
		// Queued with invokeLater, so the test thread stays free to find and close the message box
		// the save shows.
		EventQueue.invokeLater(page.saveNetworkButton::doClick);
		assertTrue(closeMessage().startsWith("The network configuration was changed."));
		assertTrue((ClientFrame.m_rfb.m_dwFlag & 0x100) != 0);
		CSysConfig saved = deviceConfig();
		assertEquals("10.0.0.5", CTools.convertIP2String(saved.ipAddress, 0));
		assertTrue(saved.isLDAPEnable() && saved.isLDAPAuthrizeEnable());
		assertEquals(2, saved.getInstallerSetting());
		assertEquals(3, saved.getUsbLanguageIndex());
	}

	@Test
	void macFilterRefusesAMalformedAddressAndSavesTheList() throws Exception {
		// Also queued, so the test thread can wait for the filter dialog with TestDevice.showing.
		EventQueue.invokeLater(page.addMacButton::doClick);
		CMacFilterDialog dlg = TestDevice.showing(CMacFilterDialog.class, 5000);
		EventQueue.invokeLater(() -> {
			// Ten hex digits are too few for a MAC address, so the default button must show an
			// error and leave the dialog open.
			dlg.macField.setText("0011223344");
			dlg.getRootPane().getDefaultButton().doClick();
		});
		assertEquals("Invalid MAC address. Please try again.", closeMessage());
		assertTrue(dlg.isShowing());
		EventQueue.invokeLater(() -> {
			// Twelve hex digits are accepted and listed in upper case with dashes between the byte
			// pairs.
			dlg.macField.setText("0011223344ab");
			dlg.getRootPane().getDefaultButton().doClick();
		});
		TestDevice.waitFor(() -> page.macListModel.contains("00-11-22-33-44-AB"), 5000);
		TestDevice.onEdt(page.saveMacButton::doClick);
		// Polls the device image until its filter count matches the page's rows, then expects the
		// new address as the last entry.
		TestDevice.waitFor(() -> deviceConfig().macFilterCount == page.macRows.size(), 5000);
		assertEquals("00-11-22-33-44-AB", CTools.convertMac2String(deviceConfig().macFilterList[page.macRows.size() - 1]));
	}

	@Test
	void theDeviceClockIsSetAndAdjusted() throws Exception {
		TestDevice.onEdt(() -> {
			page.yearField.setText("2031");
			page.monthField.setText("2");
			page.dayField.setText("3");
			page.hourField.setText("4");
			page.minuteField.setText("5");
			page.secondField.setText("6");
			page.setTimeButton.doClick();
		});
		// After Set Time the result label ends with the entered date and time; after Adjust Time
		// only up to the minutes is compared, because the seconds move.
		TestDevice.waitFor(() -> page.timeResultLabel.getText().endsWith("2031-02-03 04:05:06"), 5000);
		TestDevice.onEdt(page.adjustTimeButton::doClick);
		TestDevice.waitFor(() -> page.timeResultLabel.getText().contains(" 2031-02-03 04:05:"), 5000);
		assertEquals("2031", page.yearField.getText());
	}

	@Test
	void portSettingsReachTheDeviceAndTheNameComesBackInTheTree() throws Exception {
		// Nine rows are expected, and row 2 is taken as the second port of the first station.
		TestDevice.waitFor(() -> page.quickViewTree.getRowCount() == 9, 5000);
		TestDevice.onEdt(() -> {
			page.quickViewTree.setSelectionRow(2); // station 1, port 2
			page.portNameField.setText("Build box");
			page.osCombo.setSelectedIndex(1);
			page.quickViewBox.doClick();
			page.savePortsButton.doClick();
		});
		TestDevice.waitFor(() -> "Build box".equals(device.portNames[0][1]), 5000);
		// Combo index 1 is expected to set bits 0x0C of the first station's port settings to 0x04,
		// and the quick-view box to set bit 0x02.
		TestDevice.waitFor(() -> (device.portSetCfg[0] & 0x0C) == 0x04 && (device.quickView[0] & 0x02) != 0, 5000);
		TreePath path = page.quickViewTree.getPathForRow(2);
		// The tree text uses getPortLabel's one-based numbering: station index 0 and port index 1
		// give "01-02", followed by the new name.
		assertTrue(path.getLastPathComponent().toString().startsWith("01-02 Build box"));
		assertFalse(ClientFrame.instance.m_icardOSD.quickViewChanged);
	}

	@Test
	void certificateUploadIsAnsweredByTheDevice() throws Exception {
		// The files hold short plain text, and the device's answer is still expected to be
		// success.
		File cert = File.createTempFile("cert", ".pem");
		File key = File.createTempFile("key", ".pem");
		Files.write(cert.toPath(), "certificate".getBytes());
		Files.write(key.toPath(), "key".getBytes());
		TestDevice.onEdt(() -> {
			page.certFileField.setText(cert.getPath());
			page.keyFileField.setText(key.getPath());
			page.uploadCertButton.doClick();
		});
		assertEquals("Operation succeeded.", closeMessage());
	}
}
