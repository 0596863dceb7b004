package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kvmdevice.DeviceStandIn;

/** Port access and user management from the OSD window, after a password login. */
class UsersTest {
	static DeviceStandIn device;
	static IcardDialog osd;
	static PortAccessDlg pad;

	@BeforeAll
	static void login() throws Exception {
		device = TestDevice.start();
		// connectionTabListsThePortsWithPowerState relies on this bit: it expects row 2 Offline
		// and row 3 Online.
		device.powerOff = 1 << 2;				// the computer on port 01-03 is off
		int ext = 5792 + 196;					// extend section after one user record
		device.image[ext + 441] = 6;			// minimum password length
		// With this rule and the 6-character minimum, a password without a digit is refused, which
		// is why "abcdefgh" and "bobpass" fail below and "Newpass9" passes.
		device.image[ext + 443] = CSysConfig.PASSWORD_ONENUMBER;
		osd = TestDevice.passwordLogin();
		// Most tests switch this dialog's tabs by index: 1 holds preferences and the password
		// change, 2 the sessions, 3 the access rights.
		pad = osd.m_portAccessDlg;
	}

	/** Another login as the program makes it (connect, login dialog); true when the device accepts it. */
	static boolean canLogIn(String user, String pass) throws Exception {
		CRfbClient rfb = new CRfbClient(ClientFrame.m_opt);
		// Once queued, the task runs connect and then login on the event thread; login is only
		// tried when connect succeeds.
		FutureTask<Boolean> login = new FutureTask<>(() -> rfb.connect("127.0.0.1", TestDevice.port) && rfb.login());
		EventQueue.invokeLater(login);
		// Waits up to 10 s for the login dialog before filling it on the event thread.
		CLoginDlg dlg = TestDevice.showing(CLoginDlg.class, 10000);
		TestDevice.onEdt(() -> {
			TestDevice.find(dlg.getContentPane(), JTextField.class).setText(user);
			TestDevice.find(dlg.getContentPane(), JPasswordField.class).setText(pass);
			TestDevice.button(dlg.getContentPane(), "OK").doClick();
		});
		// Blocks at most 10 s; a refused login completes the task with false.
		boolean ok = login.get(10, TimeUnit.SECONDS);
		rfb.disconnect();
		return ok;
	}

	/** Presses the button and returns the text of the message box it brings up, closing the box. */
	static String pressForMessage(AbstractButton b) throws Exception {
		// Queued rather than run through onEdt, so the test thread does not wait for the click
		// handler, which may still be running while its message box is open.
		EventQueue.invokeLater(b::doClick);
		// Takes the box that appears within 5 s; its window is disposed before the text is
		// returned, so the next call finds a new box.
		JOptionPane message = TestDevice.message(5000);
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		// The message is cast to String, so a box whose message is not a string fails here.
		return (String) message.getMessage();
	}

	/** The Save button of the panel that holds c (the panel may hold other buttons named Save). */
	static JButton saveBeside(JComponent c) {
		// Searches only c's direct siblings; excluding c lets passwordSaveButton find the other
		// Save in its panel, the preferences one.
		for (Component k : c.getParent().getComponents())
			if (k instanceof JButton && "Save".equals(((JButton) k).getText()) && k != c)
				return (JButton) k;
		// With no other Save in the panel the result is null, and a caller's doClick then throws
		// NullPointerException.
		return null;
	}

	/** A mouse click on a table cell, as the user makes it (select, then click). */
	static void click(JTable table, int row, int column) {
		// Selects the cell first, as a real press would, so handlers that read the selection see
		// this cell.
		table.changeSelection(row, column, false, false);
		Rectangle r = table.getCellRect(row, column, true);
		// The point lies 2 pixels inside the cell's top-left corner. Only MOUSE_CLICKED is
		// dispatched, with no press or release, so only mouseClicked listeners react.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false,
				MouseEvent.BUTTON1));
	}

	/**
	 * Clicks a tree row without selecting it; getRowBounds gives null for a row that is not shown,
	 * and this method then throws.
	 */
	static void click(JTree tree, int row) {
		Rectangle r = tree.getRowBounds(row);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false,
				MouseEvent.BUTTON1));
	}

	/** Adds a user through the form with its defaults (User, both clients); returns its index, left selected. */
	static int addUser(String name) throws Exception {
		// Selecting row 0 of the window's user tree, its root, makes the shared form add a new
		// account instead of editing one.
		AddUserPanel form = osd.m_userMgtDlg.m_addUserPanel;
		TestDevice.onEdt(() -> {
			osd.m_userTreeDlg.userTree.setSelectionRow(0);
			form.usernameField.setText(name);
			// The password is the name plus "pass1": it has a digit and is at least 6 long for the
			// names used here, so the rules set in login() accept it.
			setAll(form, name + "pass1");
		});
		assertEquals("Operation succeeded.", pressForMessage(TestDevice.button(form, "Save")));
		// Read after the success message; the tests use this index both as the account's row in
		// the access table and as its record number in the image.
		return osd.m_userIndex;
	}

	static void setAll(Container c, String text) {
		for (Component k : c.getComponents()) {
			// JPasswordField is itself a Container, so it must be tested first; otherwise the
			// recursion would step into it and never set its text.
			if (k instanceof JPasswordField)
				((JPasswordField) k).setText(text);
			else if (k instanceof Container)
				setAll((Container) k, text);
		}
	}

	@Test
	void connectionTabListsThePortsWithPowerState() throws Exception {
		ConnectionTableModel rows = pad.m_tableModel;
		// Rows come from the device's answers, so the count of 8, one per port, is awaited before
		// any cell is read.
		TestDevice.waitFor(() -> rows.getRowCount() == 8, 5000);
		// Column 0 is the device's host name; column 1 joins the port's station-port number and
		// its name.
		assertEquals("kvm-standin", rows.getValueAt(2, 0));
		assertEquals("01-03 PC3", rows.getValueAt(2, 1));
		// Row index 2 is port 01-03, the port marked off in login().
		assertEquals("Offline", rows.getValueAt(2, 2));
		assertEquals("Online", rows.getValueAt(3, 2));
	}

	@Test
	void preferencesAreSavedAndTheDeviceAnswersWithTheNewProfile() throws Exception {
		TestDevice.onEdt(() -> {
			pad.setTabbedPaneSelectedPage(1);
			pad.idDurationField.setText("7");
			pad.idDisplayCombo.setSelectedIndex(2);
			// saveBeside passes over passwordSaveButton, so this presses the preferences Save on
			// the same tab.
			saveBeside(pad.passwordSaveButton).doClick();
		});
		TestDevice.waitFor(() -> device.profiles[0][3] == 7, 5000);
		// The display choice lands in the low 4 bits of byte 2, matching combo index 2.
		assertEquals(2, device.profiles[0][2] & 0x0F);
		// OSDProfCfg2 only follows the device's answer
		TestDevice.waitFor(() -> ClientFrame.m_rfb.m_iCard.OSDProfCfg2.PtIDispDuration == 7, 5000);
	}

	@Test
	void passwordChangeChecksOldPasswordAndRulesAndTheDeviceTakesIt() throws Exception {
		TestDevice.onEdt(() -> {
			pad.setTabbedPaneSelectedPage(1);
			// The old password is checked first: with a wrong one, the message names it even
			// though the new password also breaks the digit rule.
			pad.oldPasswordField.setText("wrong");
			pad.newPasswordField.setText("abcdefgh");
			pad.confirmPasswordField.setText("abcdefgh");
		});
		assertEquals("Old password does not match", pressForMessage(pad.passwordSaveButton));
		// With the right old password, the new one meets the rules from login(): "abcdefgh" is 8
		// long but has no digit.
		TestDevice.onEdt(() -> pad.oldPasswordField.setText(TestDevice.PASSWORD));
		assertEquals("The password must contain at least one number.", pressForMessage(pad.passwordSaveButton));
		TestDevice.onEdt(() -> {
			pad.newPasswordField.setText("Newpass9");
			pad.confirmPasswordField.setText("Newpass9");
		});
		assertEquals("Password changed successfully", pressForMessage(pad.passwordSaveButton));
		// canLogIn makes a separate connection, so it is the device that accepts the new password,
		// not the client.
		assertTrue(canLogIn(TestDevice.USER, "Newpass9"));
		// the device sends the accounts back, so a later configuration upload keeps the new password
		TestDevice.waitFor(() -> "Newpass9".equals(((UserInfo) ClientFrame.m_rfb.config.users.get(0)).getPass()), 5000);
	}

	@Test
	void sessionsAreListedAndAnotherSessionCanBeEnded() throws Exception {
		// Another client process that holds a session on the same device; the list must show both
		// sessions.
		Process other = TestDevice.secondSessionHoldingOsd();
		try {
			SessionTableModel rows = pad.m_SessionTableModel;
			JButton refresh = TestDevice.button(pad, "Refresh");
			TestDevice.onEdt(() -> pad.setTabbedPaneSelectedPage(2));
			TestDevice.waitFor(() -> {
				// Each poll presses Refresh and gives the answer 300 ms to arrive before the rows
				// are counted. The other process may need several polls to log in, hence the 20 s
				// limit.
				EventQueue.invokeLater(refresh::doClick);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				return rows.getRowCount() == 2;
			}, 20000);
			int own = (rows.getClientTypeId(0) & 0x80) != 0 ? 0 : 1;
			TestDevice.onEdt(() -> pad.sessionTable.setRowSelectionInterval(own, own));
			assertEquals("The current session can't be end!", pressForMessage(pad.endSessionButton));
			TestDevice.onEdt(() -> {
				pad.sessionTable.setRowSelectionInterval(1 - own, 1 - own);
				// No message box is expected here, so the click can run within onEdt.
				pad.endSessionButton.doClick();
			});
			TestDevice.waitFor(() -> rows.getRowCount() == 1, 5000);
			assertEquals(TestDevice.USER, rows.getValueAt(0, 0));
		} finally {
			// Runs even when an assertion fails, so the other process never outlives the test.
			other.destroy();
		}
	}

	@Test
	void accessRightsAreSavedAndNoAccessShowsABlackScreen() throws Exception {
		JTable table = pad.accessTable;
		// The access table's Save sits beside its scroll pane rather than beside the table, hence
		// the ancestor lookup.
		JButton save = saveBeside((JComponent) SwingUtilities.getAncestorOfClass(JScrollPane.class, table));
		byte[] access = device.access[0];
		// No port selected: the config and view-log layout. Clear the admin's view-log right.
		TestDevice.onEdt(() -> {
			pad.setTabbedPaneSelectedPage(3);
			// With no port selected, column 2 of row 0 is the admin's view-log right; one click
			// toggles it off.
			click(table, 0, 2);
			save.doClick();
		});
		// The right sits in the flags word of the first user record, at image offset 40 + 128; the
		// wait ends once bit 0x10 is clear.
		TestDevice.waitFor(() -> (CTools.getIntLittle(device.image, 40 + 128) & 0x10) == 0, 5000);

		// Port 01-01, the current one: the admin's level cycles full, view only, none.
		TestDevice.onEdt(() -> osd.m_portTreeDlg.portTree.setSelectionRow(1));
		// Selecting port row 1 switches the table to the port layout, where each click on column 1
		// steps the level once.
		TestDevice.onEdt(() -> click(table, 0, 1));
		assertEquals("View Only", table.getValueAt(0, 1));
		TestDevice.onEdt(() -> {
			click(table, 0, 1);
			save.doClick();
		});
		assertEquals("No Access Right", table.getValueAt(0, 1));
		TestDevice.waitFor(() -> (access[0] & 3) == 2, 5000);
		// The client's own copy changes only when the device sends the rows back; the screen check
		// below depends on it.
		TestDevice.waitFor(() -> (ClientFrame.m_rfb.m_iCard.Access2[0][0] & 3) == 2, 5000);
		// The image is filled white first, so a black centre pixel can only come from drawImage.
		BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 48);
		ClientFrame.m_rfb.drawImage(g, new Dimension(64, 48));
		assertEquals(0, screen.getRGB(32, 24) & 0xFFFFFF);

		TestDevice.onEdt(() -> {
			click(table, 0, 1);
			save.doClick();
		});
		// A third click wraps the level round to full access.
		assertEquals("Full Access", table.getValueAt(0, 1));
		// Full access for every port in byte 0 leaves the whole byte 0.
		TestDevice.waitFor(() -> access[0] == 0, 5000);
	}

	@Test
	void addedUserIsStoredByTheDeviceAndCanLogIn() throws Exception {
		AddUserPanel form = osd.m_userMgtDlg.m_addUserPanel;
		JButton save = TestDevice.button(form, "Save");
		TestDevice.onEdt(() -> {
			osd.m_userTreeDlg.userTree.setSelectionRow(0);	// the root: a new user
			form.usernameField.setText("ADMIN");
			setAll(form, "bobpass");
		});
		// "ADMIN" is refused as an existing name before any password rule is checked; "bobpass"
		// would also fail the digit rule.
		assertEquals("The Username already exists, please enter another one.", pressForMessage(save));
		TestDevice.onEdt(() -> form.usernameField.setText("bob"));
		assertEquals("The password must contain at least one number.", pressForMessage(save));
		TestDevice.onEdt(() -> {
			setAll(form, "bobpass1");
			// Tab 1 of the form holds its port tree; row 1 is port 01-01, and each click steps its
			// level.
			form.setTabbedPaneSelectedPage(1);
			click(form.portTree, 1);	// 01-01: view only
			click(form.portTree, 1);	// no access
		});
		assertEquals("Operation succeeded.", pressForMessage(save));
		// A user count of 2 at image offset 36 shows the device appended the record after the
		// first one.
		TestDevice.waitFor(() -> CTools.getIntLittle(device.image, 36) == 2, 5000);
		// Record 1 starts at 40 + 196: the name fills its first 32 bytes and the flags word sits
		// at +128.
		assertEquals("bob", CTools.convert2String(device.image, 40 + 196, 32));
		assertEquals(0xC3, CTools.getIntLittle(device.image, 40 + 196 + 128));
		// Row 1 of the device's access rows belongs to the new user; 2 in port 01-01's bits is the
		// No Access the two clicks set.
		TestDevice.waitFor(() -> (device.access[1][0] & 3) == 2, 5000);
		assertTrue(canLogIn("bob", "bobpass1"));
	}

	@Test
	void accessTableFollowsTheUsersAfterAUserSave() throws Exception {
		JTable table = pad.accessTable;
		// The access tab is showing while the user is added, which is the case this test checks.
		TestDevice.onEdt(() -> pad.setTabbedPaneSelectedPage(3));
		// The returned index is also the new user's row in the access table.
		int row = addUser("carol");
		// all rows laid out, and the new user's row holds its own rights (no View Log)
		TestDevice.waitFor(() -> table.getHeight() == (row + 1) * table.getRowHeight()
				&& Boolean.FALSE.equals(table.getValueAt(row, 2)), 5000);
	}

	@Test
	void userEditAfterAnAccessSaveReachesTheDevice() throws Exception {
		AddUserPanel form = osd.m_userMgtDlg.m_addUserPanel;
		int row = addUser("dave");
		TestDevice.onEdt(() -> {
			pad.setTabbedPaneSelectedPage(3);
			// An access save comes first; the user form's next save must still reach the device
			// after it.
			saveBeside((JComponent) SwingUtilities.getAncestorOfClass(JScrollPane.class, pad.accessTable)).doClick();
			// The form still shows dave, left selected by addUser, so this save edits that account
			// instead of adding one.
			form.usernameField.setText("dave2");
		});
		assertEquals("Operation succeeded.", pressForMessage(TestDevice.button(form, "Save")));
		// Record row starts at 40 + 196 * row in the image, with the name in its first 32 bytes.
		TestDevice.waitFor(() -> "dave2".equals(CTools.convert2String(device.image, 40 + 196 * row, 32)), 5000);
	}

	@Test
	void usernameRules() {
		// An empty name is reported before any length rule.
		assertEquals("Please enter a username.", UserInfo.checkUsername("", 0, 0));
		// 18 characters exceed the fixed maximum of 16.
		assertEquals("The username can be at most 16 characters long.", UserInfo.checkUsername("a23456789012345678", 0, 0));
		// The second argument is the minimum length: "bob" (3 characters) fails against 4 and
		// passes against 3.
		assertEquals("The username must be at least 4 characters long.", UserInfo.checkUsername("bob", 4, 0));
		assertNull(UserInfo.checkUsername("bob", 3, 0));
	}

	@Test
	void passwordRules() {
		int all = CSysConfig.PASSWORD_ONEUPPERCASE | CSysConfig.PASSWORD_ONELOWERCASE | CSysConfig.PASSWORD_ONENUMBER;
		// The 16-character maximum applies even with no minimum and no rules.
		assertEquals("The password can be at most 16 characters long.", UserInfo.checkPassword("a23456789012345678", 0, 0));
		// Length is reported before the character rules, though "Abc1" meets all three.
		assertEquals("The password must be at least 8 characters long.", UserInfo.checkPassword("Abc1", 8, all));
		// Each of this and the next two strings misses exactly one kind of character, and its
		// message names that kind.
		assertEquals("The password must contain at least one uppercase letter.", UserInfo.checkPassword("abc1", 0, all));
		assertEquals("The password must contain at least one lowercase letter.", UserInfo.checkPassword("ABC1", 0, all));
		assertEquals("The password must contain at least one number.", UserInfo.checkPassword("Abcd", 0, all));
		// "Abc1" meets every rule and hits the minimum of 4 exactly, so the result is null.
		assertNull(UserInfo.checkPassword("Abc1", 4, all));
	}
}
