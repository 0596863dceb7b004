/*
 * Runs the maintenance, log and download pages of the OSD window against a test device after one
 * password login, in the order the Order annotations set. The order matters because later tests
 * reuse files and device state that earlier ones leave: fw.bin from test 2, export.cfg from test
 * 6, and the upgrade that test 10 relies on. Message boxes are answered by pressing one of their
 * buttons, and file choosers by setting a file. Results are read from the page's fields and from
 * the device's image and log, taken under the device's lock.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kvmdevice.DeviceStandIn;

/** Maintenance, log and download pages against the stand-in after a password login. One session, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MaintTest {
	static DeviceStandIn device;
	static IcardDialog osd;
	/**
	 * The maintenance page inside the OSD window, shared by every test.
	 */
	static MaintenancePanel page;
	/**
	 * Directory for this session's files; tests write files here by name and later tests reuse
	 * them.
	 */
	static File dir;

	@BeforeAll
	static void login() throws Exception {
		dir = Files.createTempDirectory("mainttest").toFile();
		// Set before the device starts and the login runs, so the session's temporary files and
		// preferences stay in dir.
		System.setProperty("java.io.tmpdir", dir.getPath());
		System.setProperty("java.util.prefs.userRoot", dir.getPath());
		device = TestDevice.start();
		osd = TestDevice.passwordLogin();
		page = osd.m_maintenanceDlg;
	}

	/** Waits for a message box, presses the button and returns the message. */
	static String answer(String button) throws Exception {
		JOptionPane pane = TestDevice.message(10000);
		// The text is read before the button is pressed, because pressing the button closes the
		// pane.
		String text = String.valueOf(pane.getMessage());
		TestDevice.onEdt(() -> TestDevice.button(pane, button).doClick());
		return text;
	}

	static File file(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	static boolean waitDialogClosed() {
		// True only when the wait dialog exists and is hidden, so a missing dialog counts as not
		// closed.
		CWaitDlg w = ClientFrame.instance.waitDlg;
		return w != null && !w.isShowing();
	}

	@Test
	@Order(1)
	void emptyFirmwareIsRefused() throws Exception {
		File f = file("empty.bin", new byte[0]);
		// An empty file must fail, close the wait dialog and leave bit 0x100 of m_dwFlag clear;
		// test 2 shows that a real upgrade sets that bit.
		TestDevice.onEdt(() -> page.upgradeFirmware(f));
		assertEquals("Failed to upgrade the firmware!", answer("OK"));
		assertTrue(waitDialogClosed());
		assertEquals(0, ClientFrame.m_rfb.m_dwFlag & 0x100);
	}

	@Test
	@Order(2)
	void firmwareResultReachesTheWaitDialogsHandler() throws Exception {
		// 3000 zero bytes are accepted, and the device logs the byte count together with the user
		// name.
		File f = file("fw.bin", new byte[3000]);
		TestDevice.onEdt(() -> page.upgradeFirmware(f));
		assertTrue(answer("OK").contains("has been successfully upgraded."));
		assertTrue(waitDialogClosed());
		assertTrue((ClientFrame.m_rfb.m_dwFlag & 0x100) != 0);
		assertTrue(logged("Firmware upgraded by admin (3000 bytes)"));
	}

	@Test
	@Order(3)
	void adapterUpgradeShowsTheAdaptersAndTheProgress() throws Exception {
		TestDevice.onEdt(() -> {
			// Row 2 of the adapter tree is the second adapter. Rows 1 and 2 are chosen, so the log
			// counts two adapters.
			assertEquals("01-02 PC2 (USB 1.2.110)", page.adapterTree.getPathForRow(2).getLastPathComponent().toString());
			page.adapterTree.setSelectionRows(new int[] { 1, 2 });
			page.upgradeAdapters(new File(dir, "fw.bin"));
		});
		// The status label ends on the last adapter, and the progress bar ends at 100.
		TestDevice.waitFor(() -> page.adapterStatusLabel.getText().equals("01-02 Done"), 10000);
		TestDevice.waitFor(MaintTest::waitDialogClosed, 5000);
		assertEquals(100, page.adapterProgress.getValue());
		assertTrue(logged("Adapter firmware upgraded (2 adapters) by admin"));
	}

	@Test
	@Order(4)
	void backupSavedAndRestoredRoundTripsThroughTheDevice() throws Exception {
		TestDevice.onEdt(page.backupButton::doClick);
		TestDevice.chooseFile(new File(dir, "backup"), 10000);
		assertEquals("backup configuration successfully!", answer("OK"));
		byte[] before; // as backed up, with the device clock
		synchronized (device) {
			// The device image is copied under its lock and then compared byte for byte with the
			// saved file.
			before = device.image.clone();
		}
		File saved = new File(dir, "backup.conf");
		assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
		// The page remembers the folder of the last backup.
		assertEquals(dir, page.lastBackupFile.getParentFile());

		synchronized (device) {
			device.image[16] = 'X'; // host name
		}
		TestDevice.onEdt(() -> page.restoreConfig(saved));
		assertTrue(answer("OK").startsWith("Restored the config successfully."));
		synchronized (device) {
			// The restore writes the saved image back, undoing the changed byte.
			assertArrayEquals(before, device.image);
		}
	}

	@Test
	@Order(5)
	void brokenBackupIsRefused() throws Exception {
		// fw.bin from test 2 is not a backup, so the restore is refused.
		TestDevice.onEdt(() -> page.restoreConfig(new File(dir, "fw.bin")));
		assertEquals("Failed to restore the configuration!", answer("OK"));
	}

	@Test
	@Order(6)
	void exportImportedWithTheWrongPasswordIsRefusedAndWithTheRightOneRestoresTheChosenSections() throws Exception {
		CSysConfig config = ClientFrame.m_rfb.config;
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		File f = new File(dir, "export.cfg");
		TestDevice.onEdt(() -> {
			// The host name and one quick-view byte are set before the export, so the import can
			// be seen to bring them back.
			CTools.copyStringToBytes("exported-name", config.hostName, config.hostName.length);
			card.QuickView[0] = 0x5A;
			page.passwordField.setText("pw1");
			// Queued behind this task, so the export's message box can be answered from the test
			// thread.
			EventQueue.invokeLater(() -> page.exportConfig(f));
		});
		assertEquals("Export configuration successfully!", answer("OK"));
		int zone = config.timeZone;
		Vector<?> users = config.users;
		TestDevice.onEdt(() -> {
			CTools.copyStringToBytes("other", config.hostName, config.hostName.length);
			card.QuickView[0] = 0;
			// Time zone 7 is set after the export. The later import leaves it alone because
			// Date/Time is not chosen.
			config.timeZone = 7;
			page.passwordField.setText("wrong");
			EventQueue.invokeLater(() -> page.importConfig(f));
		});
		assertTrue(answer("OK").startsWith("Failed to import the configuration!"));
		// A wrong password fails and leaves the host name as it was set.
		assertEquals("other", CTools.getStringName(config.hostName));

		TestDevice.onEdt(() -> {
			page.passwordField.setText("pw1");
			page.importBoxes[0].setSelected(false); // All
			page.importBoxes[1].setSelected(true); // User Accounts
			page.importBoxes[2].setSelected(true); // General
			EventQueue.invokeLater(() -> page.importConfig(f));
		});
		assertEquals("Import configuration successfully!", answer("OK"));
		assertEquals("exported-name", CTools.getStringName(config.hostName));
		assertEquals(0x5A, card.QuickView[0]);
		assertEquals(7, config.timeZone); // Date/Time was not chosen
		// User accounts are imported into the same Vector object, which ends up holding one user.
		assertSame(users, config.users);
		assertEquals(1, users.size());
		// The device image gets the imported name at offset 16, the byte test 4 changed.
		TestDevice.waitFor(() -> {
			synchronized (device) {
				return new String(device.image, 16, 13, StandardCharsets.US_ASCII).equals("exported-name");
			}
		}, 10000);
		// The time zone is put back for the tests that follow.
		config.timeZone = zone;
	}

	@Test
	@Order(7)
	void importWithABrokenChecksumIsRefused() throws Exception {
		byte[] enc = Files.readAllBytes(new File(dir, "export.cfg").toPath());
		byte[] plain = new byte[enc.length];
		// Decrypts with the export password, flips the lowest bit of the byte after "Data=" in the
		// GeneralInfo section and encrypts again, so only the record's own content no longer
		// matches.
		int n = CIXConfig.decrypt(enc, enc.length, plain, "pw1".getBytes());
		String text = new String(plain, 0, n, StandardCharsets.ISO_8859_1);
		plain[text.indexOf("Data=", text.indexOf("GeneralInfo")) + 5] ^= 1; // first byte of the general record
		// The output buffer is 44 bytes larger than the plain text; encrypt returns the length it
		// wrote.
		byte[] bad = new byte[n + 44];
		int m = (int) CIXConfig.encrypt(plain, n, bad, bad.length, "pw1".getBytes());
		assertTrue(m > 0);
		File f = file("broken.cfg", java.util.Arrays.copyOf(bad, m));
		EventQueue.invokeLater(() -> page.importConfig(f));
		assertTrue(answer("OK").startsWith("Failed to import the configuration!"));
	}

	@Test
	@Order(8)
	void logShowsLoginsPortSwitchesAndConfigurationChanges() throws Exception {
		// Switching to port 1 and refreshing the log must show the login, this switch and the
		// configuration change test 6 made.
		TestDevice.onEdt(() -> osd.switchPort(0, 1));
		TestDevice.waitFor(() -> device.curPort == 1, 10000);
		TestDevice.onEdt(osd.m_logDlg.refreshButton::doClick);
		LogTableModel model = osd.m_logDlg.m_logModel;
		TestDevice.waitFor(() -> hasRow(model, "User admin logged in") && hasRow(model, "switched to port 01-02")
				&& hasRow(model, "Configuration changed by admin"), 10000);
	}

	@Test
	@Order(9)
	void eachDownloadButtonSavesItsFileUnderTheNameTheCodeGives() throws Exception {
		String[] buttons = { "Download Windows Client AP", "Download Java Client AP", "Download Log Server AP",
				"Download PON AP" };
		String[] names = { "WinClient.exe", "JavaClient.jar", "LogServer.exe", "PowerMan.jar" };
		for (int i = 0; i < 4; i++) {
			JButton b = TestDevice.button(osd.m_downloadDlg, buttons[i]);
			TestDevice.onEdt(b::doClick);
			javax.swing.JFileChooser fc = TestDevice.fileChooser(10000);
			// the last one under a typed name without extension
			String name = i == 3 ? "power" : fc.getSelectedFile().getName();
			TestDevice.onEdt(() -> {
				fc.setSelectedFile(new File(dir, name));
				fc.approveSelection();
			});
			// A name typed without an extension gets ".jar", so "power" is saved as power.jar.
			File saved = new File(dir, i == 3 ? "power.jar" : names[i]);
			// The button is enabled again once the download ends, and the file holds the line the
			// device serves for that name.
			TestDevice.waitFor(() -> saved.length() > 0 && b.isEnabled(), 10000);
			assertEquals("stand-in download " + names[i] + "\n", new String(Files.readAllBytes(saved.toPath())));
		}
	}

	@Test
	@Order(10)
	void logoutAfterTheUpgradeAsksThatTheDeviceResets() throws Exception {
		// Exit is queued so its question can be answered; after the firmware upgrade of test 2,
		// exit asks about a device reset.
		EventQueue.invokeLater(ClientFrame.instance::exitApp);
		assertEquals("Server will be reset if you logout, are you sure to reset at this time?", answer("No"));
		// Answering No keeps the session: the frame stays and the user-exit flag stays false.
		assertNotNull(ClientFrame.instance);
		assertFalse(ClientFrame.m_rfb.m_bUserExit);
	}

	@Test
	@Order(11)
	void importOfTheDnsSectionAloneAndOfAllReachesTheDevice() throws Exception {
		CSysConfig config = ClientFrame.m_rfb.config;
		for (int box : new int[] { 5, 0 }) { // Network DNS alone, then All
			File f = new File(dir, "dns" + box + ".cfg");
			TestDevice.onEdt(() -> {
				// Each round exports a distinct first DNS byte (15, then 10), sets it to 1 and
				// imports only the chosen box, so the device image must show the exported byte
				// again.
				config.dnsServer1[0] = (byte) (10 + box);
				page.passwordField.setText("pw1");
				EventQueue.invokeLater(() -> page.exportConfig(f));
			});
			assertEquals("Export configuration successfully!", answer("OK"));
			TestDevice.onEdt(() -> {
				config.dnsServer1[0] = 1;
				for (int i = 0; i < page.importBoxes.length; i++)
					page.importBoxes[i].setSelected(i == box);
				EventQueue.invokeLater(() -> page.importConfig(f));
			});
			TestDevice.waitFor(() -> {
				CSysConfig c = new CSysConfig();
				synchronized (device) {
					// A fresh CSysConfig parses a copy of the image taken under the lock.
					c.loadData(device.image.clone(), 0);
				}
				return c.dnsServer1[0] == 10 + box;
			}, 10000);
			// and the device's "network configuration was changed"
			assertTrue((answer("OK") + answer("OK")).contains("Import configuration successfully!"));
		}
	}

	@Test
	@Order(12)
	void configurationLoadedTwiceExportsAFileThatImports() throws Exception {
		CSysConfig c = new CSysConfig();
		byte[] image;
		synchronized (device) {
			image = device.image.clone();
		}
		// Loading the same image a second time must still succeed.
		assertTrue(c.loadData(image, 0));
		assertTrue(c.loadData(image, 0));
		// A 64 KiB buffer for the encrypted export; n is the length written.
		byte[] out = new byte[0x10000];
		int n = (int) c.exportConfig(out, out.length, "pw1");
		long[] result = new long[1];
		// The import runs on the event thread, and its result must be positive.
		TestDevice.onEdt(() -> result[0] = c.importConfig(CSysConfig.IMPORT_TYPE_CONFIG_CUST, out, n, "pw1"));
		assertTrue(result[0] > 0);
	}

	static boolean hasRow(LogTableModel model, String text) {
		// Column 4 of the log table holds the text that is searched here.
		for (int i = 0; i < model.getRowCount(); i++)
			if (String.valueOf(model.getValueAt(i, 4)).contains(text))
				return true;
		return false;
	}

	static boolean logged(String text) {
		synchronized (device) {
			// Field 6 of a log entry must equal the text exactly.
			return device.log.stream().anyMatch(e -> e[6].equals(text));
		}
	}
}
