/*
 * Starts the device once for the whole class and launches the client against it the way the
 * launcher does. The tests then drive the client's Swing parts directly, dispatching key and mouse
 * events and clicking bar buttons. They check both sides: what the device records (typed text,
 * mouse position, LEDs) and the client's state (render image, bar labels, LED icon, flags).
 * Answers arrive on the session thread, so checks poll with TestDevice.waitFor. All tests share
 * one live session, so each leaves the screen size and LEDs as it found them.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kvmdevice.DeviceStandIn;

/** The launcher start against the device stand-in: video, keys, mouse, LEDs, size changes. */
class SessionTest {
	static DeviceStandIn device;

	/**
	 * Runs once: start() picks the free port that launcherStart() then hands to ClientFrame.main,
	 * so the order matters.
	 */
	@BeforeAll
	static void launcherStart() throws Exception {
		device = TestDevice.start();
		TestDevice.launcherStart();
	}

	/** Presses and releases each key in the video pane, as the keyboard would. */
	static void type(int... keys) throws Exception {
		CVideoPane pane = ClientFrame.instance.m_Video;
		// invokeAndWait returns once the pane has handled every event, but the device may not have
		// them yet, so callers poll. With no modifiers, letters reach the device lowercase.
		TestDevice.onEdt(() -> {
			for (int vk : keys) {
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	/** The resource the bar's Caps Lock LED icon was loaded from. */
	static String capsIcon() {
		// The icon's description holds the resource it was loaded from, which the caps test
		// matches by suffix; with no "CapsLock" button the wait times out rather than throwing.
		for (CPanelButtonInfo b : ClientFrame.instance.m_osdbar.buttonInfos)
			if ("CapsLock".equals(b.command))
				return ((ImageIcon) b.button.getIcon()).getDescription();
		return "";
	}

	/** True when the bar's mode or IP pane shows the text. */
	static boolean barShows(String text) {
		// Only direct JLabel children of the bar's second component are checked; a cast failure
		// here counts as not yet holding inside waitFor.
		for (Component c : ((Container) ClientFrame.instance.m_osdbar.getComponent(1)).getComponents())
			if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
				return true;
		return false;
	}

	@Test
	void launcherStartShowsTheRemoteScreen() throws Exception {
		// No poll is needed, since launcherStart already waited for the first picture.
		assertEquals(1024, ClientFrame.m_rfb.imageCenter.getRenderImage().getWidth());
		// the device fills its screen with (0x20,0x40,0x80) on port 1; JPEG keeps it close
		TestDevice.waitFor(() -> {
			Color c = new Color(ClientFrame.m_rfb.imageCenter.getRenderImage().getRGB(1000, 700));
			// Each channel may differ by at most 7 from the colour the device paints.
			return Math.abs(c.getRed() - 0x20) < 8 && Math.abs(c.getGreen() - 0x40) < 8 && Math.abs(c.getBlue() - 0x80) < 8;
		}, 5000);
		TestDevice.waitFor(() -> barShows("1024x768@24"), 5000);
		// every start-up request has had its answer
		TestDevice.waitFor(() -> ClientFrame.m_rfb.allMessagesOk, 5000);
	}

	@Test
	void typedKeysReachTheDevice() throws Exception {
		type(KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_1);
		// endsWith, because the device's typed text keeps growing across tests in this shared
		// session.
		TestDevice.waitFor(() -> device.typed.toString().endsWith("hi1"), 5000);
	}

	@Test
	void mouseClickReachesTheDevice() throws Exception {
		CVideoPane pane = ClientFrame.instance.m_Video;
		TestDevice.onEdt(() -> {
			long now = System.currentTimeMillis();
			// Only the press carries BUTTON3_DOWN_MASK. The asserts below expect (123,45) to reach
			// the device unscaled.
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, 123, 45, 1, true, MouseEvent.BUTTON3));
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, now, 0, 123, 45, 1, true, MouseEvent.BUTTON3));
		});
		TestDevice.waitFor(() -> device.lastButton.equals("right"), 5000);
		assertEquals(123, device.mouseX);
		assertEquals(45, device.mouseY);
	}

	@Test
	void capsLockTogglesTheDeviceLedAndTheBarFollows() throws Exception {
		type(KeyEvent.VK_CAPS_LOCK);
		// The client's LED value is awaited first, then the device's own is compared. 2 is the
		// value both hold with Caps Lock on; the second press brings it back to 0 for the other
		// tests.
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_nLed == 2, 5000);
		assertEquals(2, device.leds);
		TestDevice.waitFor(() -> capsIcon().endsWith("tb_led_cap_on.gif"), 5000);
		type(KeyEvent.VK_CAPS_LOCK);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_nLed == 0 && capsIcon().endsWith("tb_led_cap_off.gif"), 5000);
	}

	@Test
	void ctrlAltDelReachesTheDevice() throws Exception {
		// Index 7 is the bar button whose click the device records as "<Ctrl+Alt+Del>".
		TestDevice.onEdt(() -> ClientFrame.instance.m_osdbar.buttonInfos[7].button.doClick());
		TestDevice.waitFor(() -> device.typed.toString().endsWith("<Ctrl+Alt+Del>"), 5000);
	}

	@Test
	void autoAdjustIsAnsweredAndClosesTheProgressWindow() throws Exception {
		TestDevice.onEdt(() -> {
			ClientFrame.m_rfb.sendVideoCommand(0, 0);
			// The dialog is set in the same event-thread task as the request, so the answer,
			// handled later on that thread, finds it and clears the field.
			ClientFrame.theAutoSync = new JDialog();
		});
		TestDevice.waitFor(() -> ClientFrame.theAutoSync == null, 5000);
	}

	@Test
	void userListHoldsTheLoggedInUser() throws Exception {
		TestDevice.waitFor(() -> ClientFrame.m_rfb.userList.stream().anyMatch(u -> ((CUserInfo) u).name.equals(TestDevice.USER)), 5000);
	}

	@Test
	void mouseSyncButtonSwitchesTheModeAndTheBusyFlagClears() throws Exception {
		TestDevice.onEdt(() -> ClientFrame.instance.m_osdbar.buttonInfos[12].button.doClick());
		// manual (1) toggles to automatic (0); the device's reply or the 3 s timer clears the flag
		TestDevice.waitFor(() -> !ClientFrame.m_rfb.mouseSyncBusy, 5000);
		assertEquals(0, ClientFrame.m_rfb.mouseMode);
	}

	@Test
	void wrongConnectionIdIsRefused() throws Exception {
		// a second connection, logged in as ClientFrame.connectAndLogin does
		CRfbClient other = new CRfbClient(ClientFrame.m_opt);
		// Uses a fresh client on the same port; only the connection id "9999" differs from the
		// launcher's.
		assertTrue(other.connect("127.0.0.1", TestDevice.port));
		assertFalse(other.login("9999", ""));
		JOptionPane message = TestDevice.message(5000);
		assertEquals("Login Fail. Please try again.", message.getMessage());
		// Closes the message box so no leftover dialog is found by later window searches.
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
	}

	@Test
	void desktopSizeChangeResizesThePictureAndNoSignalShows() throws Exception {
		device.resize(0, 0);
		TestDevice.waitFor(() -> barShows("No Signal"), 5000);
		device.resize(800, 600);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.imageCenter.getRenderImage().getWidth() == 800 && barShows("800x600@24"), 5000);
		assertEquals(600, ClientFrame.instance.m_Video.getPreferredSize().height);
		// Restores 1024x768, which the other tests' pixel positions, such as (1000,700), depend
		// on.
		device.resize(1024, 768);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.imageCenter.getRenderImage().getWidth() == 1024, 5000);
	}
}
