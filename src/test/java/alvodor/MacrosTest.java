/*
 * Drives the Macros window with button clicks and synthetic key events on the Swing event thread,
 * against a test device started once for the whole class. It checks what reaches the device, the
 * macro list and the saved options. session starts the device, the launcher and the frame, opens
 * the window and keeps it in mmf. userMacros then resets every test to the User Macros view with
 * the shared HotkeyManager list emptied. The helpers find buttons by their visible text in the
 * window or its toolbar, type keys into a component, build KbMsData steps and render a step list
 * as text such as "+A -A" for comparison. Clicks that open a modal window go through clickLater,
 * so the test thread stays free to answer that window.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kvmdevice.DeviceStandIn;

/** The Macros window's jobs in a session with the device stand-in, and the macro rules. */
class MacrosTest {
	/**
	 * Short names for the two step types, used when building steps and by steps() to choose + or
	 * -.
	 */
	static final int PRESS = KbMsData.KEY_PRESS, RELEASE = KbMsData.KEY_RELEASE;

	/**
	 * One temporary directory for the whole class, so the static fields and the properties set in
	 * session point into it for every test.
	 */
	@TempDir
	static Path dir;
	static DeviceStandIn device;
	static ClientFrame frame;
	static MacroModFrame mmf;
	/**
	 * The manager's user-macro list, read once when the class loads. Tests change it in place and
	 * then call reloadTableData on the event thread so the table shows the change.
	 */
	static Vector macros = HotkeyManager.getInstance().getMacroDataList();

	@BeforeAll
	static void session() throws Exception {
		// These properties are set before the device and frame start, so the code they run reads
		// preferences and temporary files from the test directory.
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		System.setProperty("java.io.tmpdir", dir.toString());
		device = TestDevice.start();
		TestDevice.launcherStart();
		frame = ClientFrame.getInstance();
		// The window is opened first and only then read from the frame, so mmf is the window that
		// open showed.
		open();
		mmf = frame.macroframe;
	}

	/** Opens the Macros window as the bar's Macro button does. */
	static void open() throws Exception {
		TestDevice.onEdt(() -> frame.actionPerformed(new ActionEvent(frame.m_osdbar, ActionEvent.ACTION_PERFORMED, "Macro")));
	}

	/** Each job starts in the User Macros view with no macros. */
	@BeforeEach
	void userMacros() throws Exception {
		// The view is switched before the list is cleared, so reloadTableData redraws the User
		// Macros table with no rows.
		click("User Macros");
		TestDevice.onEdt(() -> {
			macros.clear();
			mmf.reloadTableData();
		});
	}

	static void click(String text) throws Exception {
		// Used for buttons whose click returns without opening a modal window.
		TestDevice.onEdt(() -> button(text).doClick());
	}

	/** A button that opens a modal window: clicked later, so the test can answer the window. */
	static void clickLater(String text) {
		// invokeLater returns at once and leaves the click queued, so the caller can go on to wait
		// for the window the click opens.
		EventQueue.invokeLater(() -> button(text).doClick());
	}

	static AbstractButton button(String text) {
		// Searches the Macros window first and then its toolbar window, skipping either one when
		// it is null or not showing. Returns the first showing button whose text equals the given
		// text exactly, so a hidden button with the same text is passed over.
		for (Window w : new Window[]{mmf, mmf.toolbar})
			if (w != null && w.isShowing())
				for (AbstractButton b : all(w, AbstractButton.class))
					if (text.equals(b.getText()) && b.isShowing())
						return b;
		// A missing button fails the test instead of returning null.
		throw new AssertionError("no button " + text);
	}

	/**
	 * Walks the component tree depth-first: c itself, then each child's subtree in container
	 * order. A leaf of another type gives an empty list.
	 */
	static <T extends Component> Vector<T> all(Component c, Class<T> type) {
		Vector<T> v = new Vector<T>();
		if (type.isInstance(c))
			v.add(type.cast(c));
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents())
				v.addAll(all(k, type));
		return v;
	}

	static void select(int row) throws Exception {
		TestDevice.onEdt(() -> {
			// A negative row means "no row chosen" and clears the selection; any other value
			// selects exactly that one row.
			if (row < 0)
				mmf.macroTable.clearSelection();
			else
				mmf.macroTable.setRowSelectionInterval(row, row);
		});
	}

	/** Presses the keys in order, then releases them in reverse, with the modifier masks held. */
	static void keys(Component c, int... vks) throws Exception {
		TestDevice.onEdt(() -> {
			// mods collects masks as each key goes down. For Ctrl, Shift, J, the J press carries
			// both masks. On the way back up, each key is released with its own mask still set,
			// and the mask is removed only afterwards: J goes up with Ctrl and Shift, Shift with
			// Ctrl and Shift, and Ctrl with Ctrl alone.
			int mods = 0;
			for (int vk : vks) {
				mods |= mask(vk);
				c.dispatchEvent(event(c, KeyEvent.KEY_PRESSED, vk, mods));
			}
			for (int i = vks.length - 1; i >= 0; i--) {
				c.dispatchEvent(event(c, KeyEvent.KEY_RELEASED, vks[i], mods));
				mods &= ~mask(vks[i]);
			}
		});
	}

	/** Types each key in the video pane. */
	static void type(int... vks) throws Exception {
		// Each key is pressed and released before the next one, so type(A, B) sends A down, A up,
		// B down, B up.
		for (int vk : vks)
			keys(frame.m_Video, vk);
	}

	/**
	 * Only Ctrl, Shift and Alt map to a mask. Any other key gives 0, which keys() ORs in with no
	 * effect and event() uses to choose the standard location.
	 */
	static int mask(int vk) {
		return vk == KeyEvent.VK_CONTROL ? InputEvent.CTRL_DOWN_MASK : vk == KeyEvent.VK_SHIFT ? InputEvent.SHIFT_DOWN_MASK
				: vk == KeyEvent.VK_ALT ? InputEvent.ALT_DOWN_MASK : 0;
	}

	static KeyEvent event(Component c, int id, int vk, int mods) {
		// Modifier keys are reported at the left location and all other keys at the standard one.
		int loc = mask(vk) != 0 ? KeyEvent.KEY_LOCATION_LEFT : KeyEvent.KEY_LOCATION_STANDARD;
		// No key character is given, only the virtual key code.
		return new KeyEvent(c, id, System.currentTimeMillis(), mods, vk, KeyEvent.CHAR_UNDEFINED, loc);
	}

	/**
	 * Sets only the type, key code and location; every other field keeps the value a new KbMsData
	 * has.
	 */
	static KbMsData step(int type, int vk, int loc) {
		KbMsData kd = new KbMsData();
		kd.type = type;
		kd.keyCode = vk;
		kd.keyLocation = loc;
		return kd;
	}

	/**
	 * Prints + for a press and - for any other type, followed by the key's AWT name, so a press
	 * and release of A gives "+A -A". The trailing space is trimmed, and an empty list gives an
	 * empty string.
	 */
	static String steps(Vector v) {
		StringBuilder sb = new StringBuilder();
		for (Object o : v) {
			KbMsData kd = (KbMsData) o;
			sb.append(kd.type == PRESS ? "+" : "-").append(KeyEvent.getKeyText(kd.keyCode)).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Each key becomes a press followed by a release at the standard location, so macro("ab", A,
	 * B) holds +A -A +B -B. With no keys, the macro has no steps and no hotkey.
	 */
	static MacroData macro(String name, int... vks) {
		MacroData md = new MacroData(name);
		for (int vk : vks) {
			md.getMacrokey().add(step(PRESS, vk, KeyEvent.KEY_LOCATION_STANDARD));
			md.getMacrokey().add(step(RELEASE, vk, KeyEvent.KEY_LOCATION_STANDARD));
		}
		return md;
	}

	/** Lists the macro "ab" with the hotkey Alt+H, as the only row. */
	static MacroData listedAbWithAltH() throws Exception {
		MacroData md = macro("ab", KeyEvent.VK_A, KeyEvent.VK_B);
		// The hotkey is two press steps, Alt at the left location then H. The tests check that its
		// size stays 2 after a capture is cancelled.
		md.getHotkey().add(step(PRESS, KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT));
		md.getHotkey().add(step(PRESS, KeyEvent.VK_H, KeyEvent.KEY_LOCATION_STANDARD));
		TestDevice.onEdt(() -> {
			macros.add(md);
			mmf.reloadTableData();
		});
		return md;
	}

	/** Length of the device's blob holding the one empty system macro "X". */
	static final int SYSTEM_MACRO_X_LENGTH = 4 + 4 + 128 + 6;

	/** Stores one empty macro named "X" on the device, in HotkeyManager's blob format, and lists it. */
	static Vector listedSystemMacroX() throws Exception {
		// Only bytes 0, 4 and 8 are set, the last one to the name's letter; every other byte stays
		// zero.
		byte[] blob = new byte[SYSTEM_MACRO_X_LENGTH];
		blob[0] = 1;
		blob[4] = 1;
		blob[8] = 'X';
		// Written under the device's lock, the same lock systemMacrosRoundTripThroughTheDevice
		// takes when it reads the blob.
		synchronized (device) {
			device.macroBlob = blob;
		}
		// Taken before the click, so the wait below polls this same Vector until it holds exactly
		// one macro.
		Vector server = HotkeyManager.getInstance().getServerMacroDataList();
		click("System Macros");	// asks the device (Extend 5)
		TestDevice.waitFor(() -> server.size() == 1, 5000);
		return server;
	}

	/** Answers the file chooser the Export or Import button opened. */
	static void choose(File f) throws Exception {
		// A one-element array lets the polling lambda hand back the chooser it found.
		JFileChooser[] fc = new JFileChooser[1];
		TestDevice.waitFor(() -> {
			// Scans every showing window; if more than one window holds a chooser, the last one
			// found wins.
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, JFileChooser.class).isEmpty())
					fc[0] = all(w, JFileChooser.class).get(0);
			return fc[0] != null;
		}, 5000);
		TestDevice.onEdt(() -> {
			// Setting the file and approving it has the same effect as typing the name and
			// pressing the chooser's approve button.
			fc[0].setSelectedFile(f);
			fc[0].approveSelection();
		});
	}

	static void closeMessage() throws Exception {
		JOptionPane message = TestDevice.message(5000);
		// The dialog is disposed rather than answered, so none of its options is chosen.
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
	}

	static File export(String name) throws Exception {
		clickLater("Export");
		choose(new File(dir.toFile(), name));
		// An empty task on the event thread. Once it has run, every event queued before it has run
		// too.
		TestDevice.onEdt(() -> {
		});
		// The returned path has ".mcr" appended to the chosen name.
		return new File(dir.toFile(), name + ".mcr");
	}

	@Test
	void recordedMacroPlaysTheSameKeysToTheDevice() throws Exception {
		select(-1);
		click("Record");	// no row selected: a new macro is recorded into
		type(KeyEvent.VK_A);
		// Keys typed while paused still reach the device but are not recorded. That is why B
		// appears in the device's typed text but not in the steps.
		click("Pause");
		type(KeyEvent.VK_B);
		click("Record");
		type(KeyEvent.VK_C);
		click("Done");
		TestDevice.waitFor(() -> device.typed.toString().endsWith("abc"), 5000);
		// Only A and C were captured. The new macro is at index 0 because each test starts with an
		// empty list.
		assertEquals("+A -A +C -C", steps(((MacroData) macros.get(0)).getMacrokey()));

		select(0);
		click("Play");
		// Each way of playing adds the macro's keys, so the typed text grows by "ac" after the
		// Play button, after the time-control menu item and after the bar's list.
		TestDevice.waitFor(() -> device.typed.toString().endsWith("abcac"), 5000);
		TestDevice.onEdt(() -> ((JMenuItem) mmf.PlayMenu.getComponent(1)).doClick());	// > Play With Time Control
		TestDevice.waitFor(() -> device.typed.toString().endsWith("abcacac"), 5000);
		// the bar's Macro List plays it too
		TestDevice.onEdt(() -> frame.actionPerformed(new ActionEvent(frame.m_osdbar, ActionEvent.ACTION_PERFORMED, "PlayMacro")));
		TestDevice.onEdt(() -> {
			// Every showing combo popup gets its first model entry selected; here only the bar's
			// macro list is expected to be showing.
			for (Window w : Window.getWindows())
				for (BasicComboPopup p : all(w, BasicComboPopup.class))
					if (p.isShowing()) {
						ComboBoxModel m = (ComboBoxModel) p.getList().getModel();
						m.setSelectedItem(m.getElementAt(0));	// as a click on the first entry
					}
		});
		TestDevice.waitFor(() -> device.typed.toString().endsWith("abcacacac"), 5000);
	}

	@Test
	void stepEditorMovesRecordsSavesAndCancels() throws Exception {
		TestDevice.onEdt(() -> {
			macros.add(macro("ab", KeyEvent.VK_A, KeyEvent.VK_B));
			mmf.reloadTableData();
		});
		// Saving to a discarded stream clears the changed flag, so the later isChanged check shows
		// that the edits alone set it again.
		HotkeyManager.getInstance().saveMacroList(new ObjectOutputStream(new ByteArrayOutputStream()));	// as at exit
		assertFalse(HotkeyManager.getInstance().isChanged());
		select(0);
		click("Edit");
		select(1);
		click("Move Up");	// -A before +A is refused
		select(2);
		click("Move Up");	// +B before -A is kept
		select(-1);
		click("Move Down");	// nothing selected: nothing moves
		// Recording inside the editor appends to the steps. D, typed while paused, is left out,
		// and Stop keeps what was recorded.
		click("Record");
		type(KeyEvent.VK_C);
		click("Pause");
		type(KeyEvent.VK_D);
		click("Stop");
		MacroData md = (MacroData) macros.get(0);
		// One move was accepted (+B ahead of -A), one was refused, and C was appended at the end.
		assertEquals("+A +B -A -B +C -C", steps(md.getMacrokey()));
		assertTrue(HotkeyManager.getInstance().isChanged());

		select(0);
		click("Edit");
		select(0);
		click("Move Down");
		// Cancel drops the move made in this edit, so the steps are the ones kept before it.
		click("Cancel");
		assertEquals("+A +B -A -B +C -C", steps(md.getMacrokey()));

		select(0);
		// Record with a row selected replaces that macro's steps. After E and the pause, F is
		// ignored and Stop keeps only +E -E.
		click("Record");
		type(KeyEvent.VK_E);
		click("Pause");
		click("Show");	// the editor opens paused
		type(KeyEvent.VK_F);
		click("Stop");
		assertEquals("+E -E", steps(md.getMacrokey()));
	}

	@Test
	void escapeOrCloseCancelsOnlyTheCaptureOrEditUnderWay() throws Exception {
		MacroData md = listedAbWithAltH();
		select(0);
		click("Set Hotkey");
		keys(mmf.macroTable, KeyEvent.VK_ESCAPE);	// cancels the capture and closes
		assertFalse(mmf.isShowing());
		// The cancelled capture leaves the two hotkey steps unchanged.
		assertEquals(2, md.getHotkey().size());

		open();
		select(0);
		click("Edit");
		select(2);
		click("Move Up");
		keys(mmf.macroTable, KeyEvent.VK_ESCAPE);
		assertEquals("+A -A +B -B", steps(md.getMacrokey()));
		// After the cancel, the table shows the window's m_data model again.
		assertEquals(mmf.m_data, mmf.macroTable.getModel());

		open();
		select(0);
		click("Edit");
		select(2);
		click("Move Up");
		click("Stop");
		select(-1);
		click("Edit");	// nothing selected: nothing to edit or cancel
		// Closing the window with nothing under way keeps the moved steps that Stop saved.
		TestDevice.onEdt(() -> mmf.dispatchEvent(new WindowEvent(mmf, WindowEvent.WINDOW_CLOSING)));
		assertEquals("+A +B -A -B", steps(md.getMacrokey()));
		// Reopened so the next test finds the window showing, which button() needs.
		open();
	}

	@Test
	void switchingViewCancelsTheRecordingOrCaptureUnderWay() throws Exception {
		MacroData md = listedAbWithAltH();
		select(0);
		click("Edit");
		click("Record");
		type(KeyEvent.VK_C);
		click("System Macros");
		// Switching view during a recording leaves both the steps and the hotkey unchanged.
		assertEquals("+A -A +B -B", steps(md.getMacrokey()));
		assertEquals(2, md.getHotkey().size());

		click("User Macros");
		select(0);
		click("Set Hotkey");
		// Switching to Hotkeys ends the capture, so J typed afterwards does not become the macro's
		// hotkey.
		click("Hotkeys");
		assertEquals(2, md.getHotkey().size());
		keys(mmf.macroTable, KeyEvent.VK_J);
		assertEquals(2, md.getHotkey().size());

		// a system macro's recording is cancelled before the list goes back to the device
		Vector server = listedSystemMacroX();
		select(0);
		click("Edit");
		click("Record");
		type(KeyEvent.VK_A);
		// Leaving System Macros cancels the recording before the list goes back to the device.
		// Asking again then shows X still with no steps.
		click("User Macros");
		click("System Macros");
		TestDevice.waitFor(() -> server.size() == 1, 5000);
		assertTrue(((MacroData) server.get(0)).getMacrokey().isEmpty());
	}

	@Test
	void hotkeySetByTypingIsSavedAndFiresInTheVideo() throws Exception {
		click("Hotkeys");
		// Reset puts back the default hotkeys, so the row index and the Alt+F conflict below hold.
		click("Reset");
		select(2);	// Hide/Show Control Panel
		click("Set Hotkey");
		keys(mmf.macroTable, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_J);
		// Clear empties the capture, so the next combination starts fresh.
		click("Clear");
		keys(mmf.macroTable, KeyEvent.VK_ALT, KeyEvent.VK_F);	// Full Screen Mode has it
		// Save with a conflicting combination shows a message, which is closed here; a free
		// combination is then typed and saved.
		clickLater("Save");
		closeMessage();
		keys(mmf.macroTable, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_K);
		click("Save");
		int[] saved = new int[8];
		ClientFrame.m_opt.loadHotkey(saved);
		// Slot 2 of the eight saved hotkeys holds the key code of K OR'd with 0x03000000.
		assertEquals(0x03000000 | KeyEvent.VK_K, saved[2]);

		boolean hidden = frame.isOsdBarDisabled();
		keys(frame.m_Video, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_K);
		assertNotEquals(hidden, frame.isOsdBarDisabled());
		// The hotkey toggles the bar, so a second press brings it back to its earlier state.
		keys(frame.m_Video, KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_K);
		assertEquals(hidden, frame.isOsdBarDisabled());

		// Reset also writes the defaults, so slot 2 loads its default value again.
		click("Reset");
		ClientFrame.m_opt.loadHotkey(saved);
		assertEquals(0x0400004f, saved[2]);
	}

	@Test
	void enableHeaderBoxFollowsTheRowsAndTicksThemAll() throws Exception {
		click("Hotkeys");
		click("Reset");
		JTable t = mmf.macroTable;
		TestDevice.onEdt(() -> {
			// After Reset the header box is ticked. Setting row 0's column 1 to false unticks it,
			// and a click in the header ticks every row again, row 0 included.
			assertTrue(headerBox(t).isSelected());
			t.getModel().setValueAt(Boolean.FALSE, 0, 1);
			assertFalse(headerBox(t).isSelected());
			Component h = t.getTableHeader();
			// A click at 5,5 lands in the first header column, where the box is drawn.
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertEquals(Boolean.TRUE, t.getModel().getValueAt(0, 1));
			assertTrue(headerBox(t).isSelected());
		});
		// Reset again so later tests see the default enable values.
		click("Reset");
	}

	/**
	 * Asks column 0's header renderer for the component it would draw; the assertions read that
	 * box's ticked state.
	 */
	static JCheckBox headerBox(JTable t) {
		TableCellRenderer r = t.getColumnModel().getColumn(0).getHeaderRenderer();
		return (JCheckBox) r.getTableCellRendererComponent(t, "Enable", false, false, -1, 0);
	}

	@Test
	void exportedMacrosImportBackEqualWithNameAndHotkeyConflictsSettled() throws Exception {
		MacroData md = macro("m", KeyEvent.VK_A, KeyEvent.VK_DELETE);
		((KbMsData) md.getMacrokey().get(2)).delay = 300;
		md.flags |= MacroData.FLAG_TIME_CONTROL;
		md.getHotkey().add(step(PRESS, KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT));
		md.getHotkey().add(step(PRESS, KeyEvent.VK_H, KeyEvent.KEY_LOCATION_STANDARD));
		TestDevice.onEdt(() -> {
			macros.add(md);
			mmf.reloadTableData();
		});
		File f = export("x");	// ".mcr" is appended
		assertTrue(f.exists());
		export("x");	// x.mcr is there: replaced only when confirmed
		closeMessage();

		clickLater("Import");
		// Importing the same file brings "m" in a second time, so the dialog has to settle both a
		// duplicate name and a duplicate hotkey.
		choose(f);
		MacroImportDialog dlg = TestDevice.showing(MacroImportDialog.class, 5000);
		EventQueue.invokeLater(() -> TestDevice.button(dlg.getContentPane(), "Import").doClick());
		closeMessage();	// Alt+H is the hot key of "m" already
		TestDevice.waitFor(() -> !dlg.isShowing(), 5000);

		assertEquals(2, macros.size());
		MacroData in = (MacroData) macros.get(1);
		// The copy is renamed with "(1)" and loses its hotkey, while its flags, steps and delay
		// match the exported macro.
		assertEquals("m(1)", in.getName());
		assertEquals(md.flags, in.flags);
		assertEquals(steps(md.getMacrokey()), steps(in.getMacrokey()));
		assertEquals(300, ((KbMsData) in.getMacrokey().get(2)).delay);
		assertTrue(in.getHotkey().isEmpty());
	}

	@Test
	void macroFileWithAWrongChecksumIsRefused() throws Exception {
		TestDevice.onEdt(() -> macros.add(macro("t", KeyEvent.VK_T)));
		File f = export("y");
		// Changing one byte near the end makes the stored checksum disagree, so the import reports
		// a format error.
		byte[] b = Files.readAllBytes(f.toPath());
		b[b.length - 5]++;	// last step delay
		Files.write(f.toPath(), b);

		clickLater("Import");
		choose(f);
		assertEquals("File format error!", TestDevice.message(5000).getMessage());
		closeMessage();
		// An empty task on the event thread, so the refused import has finished before the list is
		// counted.
		TestDevice.onEdt(() -> {
		});
		assertEquals(1, macros.size());
	}

	@Test
	void systemMacrosRoundTripThroughTheDevice() throws Exception {
		Vector server = listedSystemMacroX();
		assertEquals("X", ((MacroData) server.get(0)).getName());

		// With no row selected, Record adds a new system macro. Switching to User Macros sends the
		// list back, and the blob growing past the one-macro length shows that it arrived.
		select(-1);
		click("Record");
		type(KeyEvent.VK_A);
		click("Done");
		click("User Macros");	// sends the list back (Extend 6)
		TestDevice.waitFor(() -> {
			synchronized (device) {
				return device.macroBlob.length > SYSTEM_MACRO_X_LENGTH;
			}
		}, 5000);

		// Asking the device again returns both macros, the new one second with its recorded keys.
		click("System Macros");
		TestDevice.waitFor(() -> server.size() == 2, 5000);
		assertEquals("+A -A", steps(((MacroData) server.get(1)).getMacrokey()));
	}

	@Test
	void ps2EncodingDecodesBackToTheSameKeys() {
		Vector v = new Vector();
		v.add(step(PRESS, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT));
		v.add(step(PRESS, KeyEvent.VK_DELETE, KeyEvent.KEY_LOCATION_STANDARD));
		v.add(step(RELEASE, KeyEvent.VK_DELETE, KeyEvent.KEY_LOCATION_STANDARD));
		v.add(step(PRESS, KeyEvent.VK_PAUSE, KeyEvent.KEY_LOCATION_STANDARD));
		v.add(step(RELEASE, KeyEvent.VK_NUMPAD5, KeyEvent.KEY_LOCATION_NUMPAD));
		v.add(step(RELEASE, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD));
		// Five bytes per step leaves room to spare; the longest sequence in this list takes three.
		byte[] b = new byte[v.size() * 5];
		int n = HotkeyManager.convertKbMsDataToPS2(v, b, 0);
		// set-2 codes: E0 14 | E0 71 | E0 F0 71 | E1 14 77 | F0 73 | F0 1C
		byte[] want = {(byte) 0xE0, 0x14, (byte) 0xE0, 0x71, (byte) 0xE0, (byte) 0xF0, 0x71, (byte) 0xE1, 0x14, 0x77,
				(byte) 0xF0, 0x73, (byte) 0xF0, 0x1C};
		// n is the number of bytes written: 14 for these six steps.
		assertEquals(want.length, n);
		assertEquals(java.util.Arrays.toString(want), java.util.Arrays.toString(java.util.Arrays.copyOf(b, n)));

		Vector back = new Vector();
		// Decoding must give back each step's type, key code and location, including right Ctrl
		// and numpad 5.
		HotkeyManager.convertPS2ToKbMsData(back, b, 0, n);
		assertEquals(v.size(), back.size());
		for (int i = 0; i < v.size(); i++) {
			KbMsData x = (KbMsData) v.get(i), y = (KbMsData) back.get(i);
			assertEquals(x.type + " " + x.keyCode + " " + x.keyLocation, y.type + " " + y.keyCode + " " + y.keyLocation);
		}
	}

	@Test
	void namesAndHotkeysConflictOnlyWhenTheyMatch() {
		HotkeyManager hkm = HotkeyManager.getInstance();
		MacroData a = macro("a"), b = macro("b");
		a.getHotkey().add(step(PRESS, KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT));	// either Alt is Alt
		a.getHotkey().add(step(PRESS, KeyEvent.VK_F, KeyEvent.KEY_LOCATION_STANDARD));
		b.getHotkey().add(step(PRESS, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT));
		b.getHotkey().add(step(PRESS, KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT));
		b.getHotkey().add(step(PRESS, KeyEvent.VK_F, KeyEvent.KEY_LOCATION_STANDARD));
		assertTrue(hkm.checkHotkeyConflict(a));	// Full Screen Mode is Alt+F
		// Shift+Alt+F is not Alt+F, so the extra modifier avoids the conflict.
		assertFalse(hkm.checkHotkeyConflict(b));

		Vector list = new Vector();
		list.add(a);
		list.add(b);
		// Renaming b to "a" clashes with a, but a keeping its own name "a" does not, because the
		// macro being renamed is left out of the check.
		assertTrue(hkm.checkNameDup(list, b, "a"));
		assertFalse(hkm.checkNameDup(list, a, "a"));
	}
}
