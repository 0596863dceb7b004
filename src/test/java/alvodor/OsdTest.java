package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kvmdevice.DeviceStandIn;

/** The OSD window after a password login, port switching, the device OSD, language, array view. One session, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OsdTest {
	static DeviceStandIn device;
	static IcardDialog osd;
	static File dir;

	@BeforeAll
	static void login() throws Exception {
		// language cache file and saved options of this run stay in a directory of their own
		dir = Files.createTempDirectory("osdtest").toFile();
		System.setProperty("java.io.tmpdir", dir.getPath());
		System.setProperty("java.util.prefs.userRoot", dir.getPath());
		device = TestDevice.start();
		osd = TestDevice.passwordLogin();
	}

	static String statusText() {
		return TestDevice.find(ClientFrame.instance.m_OSDPanel, JLabel.class).getText();
	}

	static long logCount(String text) {
		synchronized (device) {
			return device.log.stream().filter(e -> e[6].contains(text)).count();
		}
	}

	@Test
	@Order(1)
	void osdWindowOpensWithTheDeviceInItsTitleAndItsPortsInTheTree() {
		assertTrue(osd.getTitle().startsWith("127.0.0.1"));
		TreeNode station = ((TreeNode) osd.m_portTreeDlg.portTree.getModel().getRoot()).getChildAt(0);
		assertEquals(8, station.getChildCount());
		assertEquals("01-03 PC3", station.getChildAt(2).toString());
	}

	@Test
	@Order(2)
	void doubleClickInThePortTreeSwitchesThePort() throws Exception {
		TestDevice.onEdt(() -> {
			JTree tree = osd.m_portTreeDlg.portTree;
			Rectangle r = tree.getRowBounds(3); // station, PC1, PC2, PC3
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false,
					MouseEvent.BUTTON1));
		});
		TestDevice.waitFor(() -> device.curPort == 2 && ClientFrame.m_rfb.m_iCard.m_nCurrentPort == 2, 10000);
		TestDevice.waitFor(() -> "[01-03] PC3".equals(statusText()), 5000);
		assertFalse(osd.isVisible());
		assertFalse(ClientFrame.m_rfb.m_bHoldOSD);
		// the stand-in paints port p with red 0x20 + 0x18 * p
		TestDevice.waitFor(() -> {
			BufferedImage screen = ClientFrame.m_rfb.imageCenter.getRenderImage();
			return screen != null && Math.abs((screen.getRGB(500, 700) >> 16 & 0xFF) - 0x50) < 12;
		}, 10000);
	}

	@Test
	@Order(3)
	void osdHotKeyOpensTheOsdWindowAgainAndClosingItReleasesTheOsd() throws Exception {
		CVideoPane video = ClientFrame.instance.m_Video;
		for (int i = 0; i < 2; i++) { // the hot key's release goes to the OSD window
			TestDevice.onEdt(() -> video.dispatchEvent(new KeyEvent(video, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12,
					KeyEvent.CHAR_UNDEFINED)));
			TestDevice.waitFor(() -> osd.isShowing() && ClientFrame.m_rfb.m_bHoldOSD, 10000);
			TestDevice.onEdt(() -> osd.dispatchEvent(new WindowEvent(osd, WindowEvent.WINDOW_CLOSING)));
			assertFalse(ClientFrame.m_rfb.m_bHoldOSD);
			assertFalse(osd.isVisible());
		}
	}

	@Test
	@Order(4)
	void osdHeldByASecondSessionIsReportedAsOccupied() throws Exception {
		Process second = TestDevice.secondSessionHoldingOsd("java.io.tmpdir", "java.util.prefs.userRoot");
		try {
			TestDevice.waitFor(() -> ClientFrame.m_rfb.m_iCard.ISOSDEnable == 0, 30000);
			TestDevice.onEdt(() -> ClientFrame.instance.setOsdActive(true));
			assertEquals("OSD occupied by other user", statusText());
			assertFalse(ClientFrame.m_rfb.m_bHoldOSD);
		} finally {
			second.destroy();
		}
	}

	@Test
	@Order(5)
	void languageChangeFromTheDeviceTranslatesTheRegisteredWindows() throws Exception {
		OSDProfCfg cfg = ClientFrame.m_rfb.m_iCard.OSDProfCfg;
		cfg.OSDLangId = 4; // Deutsch, whose data the stand-in sent at registration
		cfg.ptIDHVposit = 0x12;
		ClientFrame.m_rfb.sendOsdConfig();
		// each registered window is translated in its own turn on the event thread
		TestDevice.waitFor(() -> "Anmelden".equals(ClientFrame.serverdlg.loginButton.getText())
				&& "Portzugriff".equals(osd.tabbedPane.getTitleAt(0)), 10000);
		// the device's answer carries the ID position that was sent, not the language
		assertEquals(0x12, ClientFrame.m_rfb.m_iCard.OSDProfCfg2.ptIDHVposit);
	}

	@Test
	@Order(6)
	void cacheFileKeepsTheLanguageData() throws Exception {
		ClientFrame.m_opt.saveOptions();
		assertTrue(new File(dir, COption.configFileName).exists());
		byte[] other = "\u0002\u0001Port Access=X".getBytes(StandardCharsets.UTF_8);
		ResourceManager.getInstance().loadResourceData(other, 0, other.length);
		assertEquals("X", ResourceManager.getInstance().getString("Port Access"));
		ClientFrame.m_opt.loadOptions();
		assertEquals("Portzugriff", ResourceManager.getInstance().getString("Port Access"));
	}

	@Test
	@Order(7)
	void portSettingsAreSentOnlyWhenChanged() throws Exception {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		ClientFrame.m_rfb.sendPortConfig();
		ClientFrame.m_rfb.sendPortSwitch((byte) 0, (byte) 0, (byte) 1);
		TestDevice.waitFor(() -> logCount("switched to port 01-01") > 0, 5000);
		assertEquals(0, logCount("Port settings changed"));
		card.PortSetCfg[0] ^= 1;
		ClientFrame.m_rfb.sendPortConfig();
		TestDevice.waitFor(() -> logCount("Port settings changed") == 1, 5000);
	}

	@Test
	@Order(8)
	void arrayViewHasAPanelPerPortAndAClickSwitchesPort() throws Exception {
		device.arrayMode(true);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_iCard.ISAutoScan == 3 && ClientFrame.instance.m_ArrayPanel.isVisible(), 10000);
		assertEquals(8, ClientFrame.m_rfb.m_panels.size());
		CPanelDef panel = (CPanelDef) ClientFrame.m_rfb.m_panels.get(5);
		TestDevice.onEdt(() -> {
			CVideoPane pane = ClientFrame.m_rfb.videoPane;
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
					panel.x + panel.w / 2, panel.y + panel.h / 2, 1, false, MouseEvent.BUTTON1));
		});
		TestDevice.waitFor(() -> device.curPort == 5 && ClientFrame.m_rfb.m_iCard.ISAutoScan == 1
				&& !ClientFrame.instance.m_ArrayPanel.isVisible(), 10000);
	}

	@Test
	@Order(9)
	void scanOnAndOffFromTheArrayViewEndsInTheVideoWithTheBar() throws Exception {
		device.arrayMode(true);
		TestDevice.waitFor(() -> ClientFrame.instance.m_ArrayPanel.isVisible(), 10000);
		javax.swing.JButton scan = TestDevice.button(ClientFrame.instance.m_ArrayPanel, "Scan");
		TestDevice.onEdt(scan::doClick);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_iCard.ISAutoScan == 2, 10000);
		TestDevice.onEdt(scan::doClick);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_iCard.ISAutoScan == 1, 10000);
		TestDevice.waitFor(() -> !ClientFrame.instance.m_ArrayPanel.isVisible() && ClientFrame.instance.m_osdbar.isVisible(),
				5000);
	}
}
