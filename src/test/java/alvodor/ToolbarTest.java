/*
 * Exercises the OSD bar's commands in one session with the device. Preferences go to a temp dir.
 * Most tests call ClientFrame.actionPerformed with the bar as source, as a bar click would, then
 * fill in the dialog it opens. They check the values the device received, the stored options, or
 * the rendered pixels. The order annotation runs the exit test last, because it ends the session.
 * The two final tests need no session, and the rest share it, so toggles such as grayscale or zoom
 * are set back before each test ends.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import kvmdevice.DeviceStandIn;

/** The OSD bar's jobs, each started by the bar's command in a session with the device stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolbarTest {
	@TempDir
	static Path dir;
	static DeviceStandIn device;
	static ClientFrame frame;

	@BeforeAll
	static void session() throws Exception {
		// Set before the client starts, so the user preference root points into the temp dir; the
		// chatting second session is passed the same property.
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		device = TestDevice.start();
		TestDevice.launcherStart();
		frame = ClientFrame.getInstance();
	}

	/** Runs the bar's command, then what it left queued on the event thread. */
	static void bar(String command) throws Exception {
		TestDevice.onEdt(() -> frame.actionPerformed(new ActionEvent(frame.m_osdbar, ActionEvent.ACTION_PERFORMED, command)));
		// This empty task runs only after everything the command queued ahead of it, so callers
		// see its effects.
		TestDevice.onEdt(() -> {
		});
	}

	/** A command that opens a modal dialog: returns the dialog once it shows. */
	static <T extends Window> T open(String command, Class<T> type) throws Exception {
		// invokeLater rather than onEdt, because showing a modal dialog blocks its caller until
		// the dialog closes, which would hang invokeAndWait.
		EventQueue.invokeLater(() -> frame.actionPerformed(new ActionEvent(frame.m_osdbar, ActionEvent.ACTION_PERFORMED, command)));
		TestDevice.waitFor(() -> showing(type) != null, 5000);
		return showing(type);
	}

	/**
	 * The first showing window of the type in Window.getWindows order, or null.
	 */
	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/**
	 * Depth first; a component of the right type that fails the predicate is still searched into.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static Predicate<AbstractButton> text(String s) {
		return b -> s.equals(b.getText());
	}

	static void press(Container c, String button) throws Exception {
		TestDevice.onEdt(() -> find(c, AbstractButton.class, text(button)).doClick());
	}

	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void click(Component c, int x, int y) throws Exception {
		TestDevice.onEdt(() -> {
			mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
			mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
		});
	}

	/** A pixel of the remote screen's plain background, as shown. */
	static int pixel() {
		return ClientFrame.m_rfb.imageCenter.getRenderImage().getRGB(900, 700);
	}

	static String messages() {
		try {
			return frame.m_Msg.getText(0, frame.m_Msg.getLength());
		} catch (javax.swing.text.BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean isGray(int rgb) {
		// Compares blue with green and with red and ignores alpha: 0xFF808080 is gray, 0xFF204080
		// is not.
		return (rgb & 0xFF) == ((rgb >> 8) & 0xFF) && (rgb & 0xFF) == ((rgb >> 16) & 0xFF);
	}

	@Test
	void settingsOkStoresTheSettingsAndSendsQualityAndToleranceToTheDevice() throws Exception {
		COptionVideo dlg = open("Settings", COptionVideo.class);
		TestDevice.onEdt(() -> {
			// The interval text "5" is expected as a 5000 ms timer delay, i.e. seconds times 1000.
			dlg.videoQualitySlider.setValue(6);
			dlg.toleranceSlider.setValue(20);
			dlg.refreshCheckBox.setSelected(true);
			dlg.timeIntervalField.setText("5");
		});
		press(dlg, "OK");
		TestDevice.waitFor(() -> device.quality == 6 && device.tolerance == 20, 5000);
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_Timer != null, 5000);
		assertEquals(5000, ClientFrame.m_rfb.m_Timer.getDelay());
		assertEquals(20, ClientFrame.m_opt.getVideoTolerance());
	}

	@Test
	void settingsWithRefreshOffStopsTheRefreshTimer() throws Exception {
		// Switching on first guarantees there is a timer to stop, whatever earlier tests left.
		for (boolean refresh : new boolean[]{true, false}) {
			COptionVideo dlg = open("Settings", COptionVideo.class);
			TestDevice.onEdt(() -> dlg.refreshCheckBox.setSelected(refresh));
			press(dlg, "OK");
			TestDevice.waitFor(() -> (ClientFrame.m_rfb.m_Timer != null) == refresh, 5000);
		}
	}

	@Test
	void positionArrowsAndAutoSyncReachTheDeviceWhichClosesTheAutoSyncWindow() throws Exception {
		COptionVideo dlg = open("Settings", COptionVideo.class);
		// Read before the click, since one right-arrow click should move the device's position by
		// exactly 1.
		int x = device.posX;
		boolean[] shown = new boolean[1];
		TestDevice.onEdt(() -> {
			// The arrow button has no text, so it is found by the resource its icon was loaded
			// from.
			find(dlg, JButton.class, b -> b.getIcon() != null
					&& ((ImageIcon) b.getIcon()).getDescription().endsWith("RightArrow.jpg")).doClick();
			find(dlg, JButton.class, text("Auto Sync")::test).doClick();
			// the device's answer closes it on the event thread, so not before this block ends
			shown[0] = ClientFrame.theAutoSync.isShowing();
		});
		assertTrue(shown[0]);
		TestDevice.waitFor(() -> ClientFrame.theAutoSync == null, 5000);
		assertEquals(x + 1, device.posX);
		press(dlg, "Cancel");
	}

	@Test
	void gainsAndTheGammaCurveChangeThePictureAndCancelRevertsThem() throws Exception {
		int before = pixel();
		COptionVideo dlg = open("Settings", COptionVideo.class);
		TestDevice.onEdt(() -> {
			dlg.redGainSlider.setValue(100);
			// A release event follows setValue, as at the end of a drag.
			mouse(dlg.redGainSlider, MouseEvent.MOUSE_RELEASED, 0, 0);
		});
		int red = pixel();
		// Expects the red channel to rise by exactly the gain, so the background's red plus 100
		// must stay at or below 255.
		assertEquals(((before >> 16) & 0xFF) + 100, (red >> 16) & 0xFF);
		TestDevice.onEdt(() -> {
			// Drags the curve point at (128,128) up to y 40. The red gain leaves blue alone, so a
			// higher blue shows the curve's effect.
			mouse(dlg.curvesGui, MouseEvent.MOUSE_PRESSED, 128, 128);
			mouse(dlg.curvesGui, MouseEvent.MOUSE_DRAGGED, 128, 40);
			mouse(dlg.curvesGui, MouseEvent.MOUSE_RELEASED, 128, 40);
		});
		assertTrue((pixel() & 0xFF) > (red & 0xFF));
		press(dlg, "Cancel");
		// Cancel must restore the exact pixel from before the dialog, gain and curve alike.
		assertEquals(before, pixel());
	}

	@Test
	void gainSetFromTheKeyboardChangesThePictureOnOk() throws Exception {
		// The slider's action names for Page Up and Page Down; each round opens a fresh dialog.
		for (String key : new String[]{"positiveBlockIncrement", "negativeBlockIncrement"}) {
			COptionVideo dlg = open("Settings", COptionVideo.class);
			int gain = ClientFrame.m_opt.getRedGain();
			// what the slider's Page Up / Page Down key runs
			TestDevice.onEdt(() -> dlg.redGainSlider.getActionMap().get(key).actionPerformed(new ActionEvent(dlg.redGainSlider, 0, key)));
			int red = (pixel() >> 16) & 0xFF;
			press(dlg, "OK");
			// The red value is read before OK. After OK it must move by the stored gain's change;
			// a gain going from 10 to 30 adds 20.
			assertEquals(red + ClientFrame.m_opt.getRedGain() - gain, (pixel() >> 16) & 0xFF);
		}
	}

	@Test
	void fullScreenOnAndOffAndZoom() throws Exception {
		bar("scale");
		assertTrue(frame.m_bFullMode && frame.isUndecorated());
		assertEquals(frame.MyGetScreenDimension(), frame.getSize());
		bar("scale");
		// A second "scale" undoes full screen, restoring decoration.
		assertFalse(frame.m_bFullMode || frame.isUndecorated());
		bar("Zoom50");
		// Width inside the insets: half of the 1024-pixel remote screen.
		assertEquals(512, frame.getWidth() - frame.getInsets().left - frame.getInsets().right);
		bar("Zoomfix");
		assertTrue(ClientFrame.m_rfb.m_bStretch);
		// Zoomfix toggles stretching, so a second call turns it off before Zoom100.
		bar("Zoomfix");
		bar("Zoom100");
		assertEquals(1024, frame.getWidth() - frame.getInsets().left - frame.getInsets().right);
	}

	@Test
	void snapshotWritesTheRemoteScreenAsPngOrJpeg() throws Exception {
		File snaps = dir.resolve("snap").toFile();
		snaps.mkdir();
		ClientFrame.m_opt.setSnapPath(snaps.getPath());
		ClientFrame.m_opt.setSnapFormat(COption.SNAP_PNG);
		bar("Snapshot");
		ClientFrame.m_opt.setSnapFormat(COption.SNAP_JPG);
		bar("Snapshot");
		// The PNG is lossless, so it must match the shown pixel exactly; the lossy JPG is checked
		// only by its height.
		BufferedImage png = ImageIO.read(snaps.listFiles((d, n) -> n.endsWith(".png"))[0]);
		assertEquals(pixel(), png.getRGB(900, 700));
		assertEquals(768, ImageIO.read(snaps.listFiles((d, n) -> n.endsWith(".jpg"))[0]).getHeight());
	}

	@Test
	void grayscaleTogglesThePictureAndIsStored() throws Exception {
		bar("Gray");
		TestDevice.waitFor(() -> isGray(pixel()), 5000);
		assertTrue(ClientFrame.m_opt.getGrayMode());
		bar("Gray");
		// Turning it off again needs the background not to be gray already.
		TestDevice.waitFor(() -> !isGray(pixel()), 5000);
	}

	@Test
	void grayscaleButtonIsDisabledWhileTheDeviceForcesGrayscale() throws Exception {
		// Index 8 is the grayscale button.
		JButton gray = frame.m_osdbar.buttonInfos[8].button;
		device.forceGray(true);
		TestDevice.waitFor(() -> !gray.isEnabled(), 5000);
		device.forceGray(false);
		TestDevice.waitFor(gray::isEnabled, 5000);
	}

	@Test
	void softKeyboardSendsClickedKeysAndShowsTheDeviceLeds() throws Exception {
		bar("SoftkeyCmd");
		SoftKeyboard kb = frame.m_keyboard.getSoftKeyboard();
		assertTrue(kb.isVisible());
		// key centres from the layout: Shift (0, 4.5), Q (1.5, 2.5), Num Lock (19, 1.5), 30 px a unit
		click(kb.imgkeyboard, 30, 153);
		click(kb.imgkeyboard, 63, 93);
		click(kb.imgkeyboard, 63, 93);
		// Shift is clicked once before two Q clicks, and the device must get "Qq".
		TestDevice.waitFor(() -> device.typed.toString().endsWith("Qq"), 5000);
		int leds = device.leds;
		click(kb.imgkeyboard, 588, 63);
		// Num Lock is expected to flip bit 0 of the device's LEDs relative to their value before
		// the click.
		TestDevice.waitFor(() -> device.leds == (leds ^ 1), 5000);
		Color lit = Color.GREEN.darker();
		BufferedImage[] shot = new BufferedImage[1];
		// On each poll the keyboard is painted offscreen on the event thread. (596,53) must be
		// dark green exactly when bit 0 is set. A failure in onEdt is rethrown unchecked, so it
		// counts as not yet holding.
		TestDevice.waitFor(() -> {
			try {
				TestDevice.onEdt(() -> {
					shot[0] = new BufferedImage(kb.imgkeyboard.getWidth(), kb.imgkeyboard.getHeight(), BufferedImage.TYPE_INT_RGB);
					kb.imgkeyboard.paint(shot[0].getGraphics());
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return (shot[0].getRGB(596, 53) == lit.getRGB()) == ((device.leds & 1) != 0);
		}, 5000);
	}

	@Test
	void messageBoardExchangesMessagesWithAnotherSessionToAllOrOneUser() throws Exception {
		bar("MessageCenter");
		CChatFrame chat = frame.m_chat;
		assertTrue(chat.isVisible());
		JTextField input = find(chat, JTextField.class, f -> true);
		JList users = find(chat, JList.class, l -> true);
		// The other JVM logs in as the same user, says "hi all" to everyone and exits 0 once
		// "hello you" reaches it.
		Process other = TestDevice.secondSessionChatting("hi all", "hello you");
		try {
			TestDevice.waitFor(() -> messages().contains(TestDevice.USER + ":\r\nhi all"), 30000);
			TestDevice.onEdt(() -> {
				// Selects the last entry of the user list, so the message goes to one user; the
				// device logs it as " to 0".
				users.setSelectedIndex(frame.m_Users.size() - 1);
				input.setText("hello you");
			});
			press(chat, "Send");
			TestDevice.waitFor(() -> device.lastMessage.contains(" to 0: hello you"), 5000);
			assertTrue(other.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(0, other.exitValue());
			// The private message must appear exactly once on this session's own board.
			assertEquals(1, messages().split("hello you").length - 1);
		} finally {
			// In finally, so a failed assertion does not leave the second JVM running.
			other.destroy();
		}
	}

	@Test
	void customizeHidesAButtonAndStoresTheSnapshotFormat() throws Exception {
		CGraphicOption dlg = open("Configuration", CGraphicOption.class);
		TestDevice.onEdt(() -> {
			find(dlg, JCheckBox.class, text("Macro")::test).doClick();
			// Picks whichever of PNG and JPG is not current, so the format must change whatever
			// earlier tests stored.
			find(dlg, JRadioButton.class, text(ClientFrame.m_opt.getSnapFormat() == COption.SNAP_PNG ? "JPG" : "PNG")::test).doClick();
		});
		int format = ClientFrame.m_opt.getSnapFormat();
		press(dlg, "OK");
		// Hiding a bar button removes it from its parent; its stored visibility becomes 0.
		TestDevice.waitFor(() -> frame.m_osdbar.buttonInfos[1].button.getParent() == null, 5000);
		assertEquals(0, ClientFrame.m_opt.getOsdPanelVisibles()[1]);
		assertNotEquals(format, ClientFrame.m_opt.getSnapFormat());
	}

	@Test
	void cursorMenuSetsTheLocalCursor() throws Exception {
		// Calls the bar's handler directly with "cursor2".
		TestDevice.onEdt(() -> frame.m_osdbar.dealButtonClicked(new ActionEvent(frame.m_osdbar, 0, "cursor2")));
		assertEquals(Cursor.CROSSHAIR_CURSOR, frame.m_Video.getCursor().getType());
		assertEquals(1, ClientFrame.m_opt.getCursorMode());
	}

	@Test
	void aboutOpensAndClosesWithOk() throws Exception {
		CAboutDialog about = open("About", CAboutDialog.class);
		press(about, "OK");
		assertFalse(about.isShowing());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitEndsTheSessionAndStoresTheKeyboardForTheNextStart() throws Exception {
		SoftKeyboard kb = frame.m_keyboard.getSoftKeyboard();
		TestDevice.onEdt(() -> {
			kb.setVisible(true);
			// Selects the keyboard's third layout and shows it, so both are stored on exit.
			find(kb.getContentPane(), JComboBox.class, c -> true).setSelectedIndex(2);
			// what "Exit" runs in a launcher session, before the process ends
			frame.dealExitFrame(false);
		});
		TestDevice.waitFor(() -> {
			// Locked on the device object while reading its log; the logout message is in column
			// 6.
			synchronized (device) {
				return device.log.stream().anyMatch(l -> l[6].endsWith("logged out"));
			}
		}, 5000);
		// A fresh COption reads back what exit stored.
		COption next = new COption();
		assertEquals(2, next.getSoftkeyIndex());
		assertTrue(next.isShowKBD());
	}

	@Test
	void zoomSizesScaleTheFrameAndASavedSizeOutOfRangeMeansFullSize() {
		ScaleConfig.setZoomSize(2);
		// Zoom size 2 scales by three quarters: 1024 becomes 768 and 768 becomes 576.
		assertEquals(768, ScaleConfig.scaleWidth(1024));
		assertEquals(576, ScaleConfig.scaleHeight(768));
		ScaleConfig.setZoomSize(5);
		assertEquals(2, ScaleConfig.getScaleMode());
		COption opt = new COption();
		opt.setScaleMode(0);
		// Loading options saved with scale mode 0 gives full size again: 1024 stays 1024.
		ScaleConfig.loadConfig(opt);
		assertEquals(1024, ScaleConfig.scaleWidth(1024));
	}

	@Test
	void gammaCurvePassesThroughItsPointsAndIsFlatBeyondTheEnds() {
		// 17 points per channel, with -1,-1 marking an unused slot. Only slots 0, 8 and 16 are
		// set.
		int[][] t = new int[17][2];
		for (int[] p : t)
			p[0] = p[1] = -1;
		t[0] = new int[]{32, 16};
		t[8] = new int[]{128, 200};
		t[16] = new int[]{224, 240};
		CurvesObject c = new CurvesObject();
		c.setPointsTable(0, t);
		int[] curve = c.getCurve(0);
		// Flat before the first point, so x 0 takes its 16. Likewise x 255 takes the last point's
		// 240.
		assertEquals(16, curve[0]);
		assertEquals(200, curve[128]);
		assertEquals(240, curve[255]);
		for (int x = 33; x <= 128; x++)
			assertTrue(curve[x] >= curve[x - 1]);
		c.reset(0);
		// After reset the curve is the identity, so 100 maps to 100.
		assertEquals(100, c.getCurve(0)[100]);
	}
}
