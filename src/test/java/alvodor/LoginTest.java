/*
 * Integration tests of the server dialog's start path against the test device: discovery list,
 * port validation, login, the OSD window, Remote View and logout. openServerDialog points
 * discovery and the saved server and port at the local device before opening the CServerDlg that
 * all tests share. After each test, logout closes the client frame and logs out if needed, so
 * every test begins logged out. login only fills and submits the dialog; each test then waits for
 * the state it expects.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plain start behind the serial-number check: server list, login dialog, Remote View, logout. */
class LoginTest {
	static CServerDlg dlg;

	@BeforeAll
	static void openServerDialog() throws Exception {
		TestDevice.start();
		System.setProperty("alvodor.discovery", "127.0.0.1");
		ClientFrame.m_opt.saveServer("127.0.0.1");
		ClientFrame.m_opt.savePort(String.valueOf(TestDevice.port));
		dlg = TestDevice.serverDialog();
	}

	/** Clicks Login and answers the login dialog with the test user and the given password. */
	static void login(String password) throws Exception {
		// Queued with invokeLater, so the test thread is free to wait for the login dialog with
		// TestDevice.showing.
		EventQueue.invokeLater(dlg.loginButton::doClick);
		CLoginDlg login = TestDevice.showing(CLoginDlg.class, 10000);
		TestDevice.onEdt(() -> {
			TestDevice.find(login.getContentPane(), JTextField.class).setText(TestDevice.USER);
			TestDevice.find(login.getContentPane(), JPasswordField.class).setText(password);
			TestDevice.button(login.getContentPane(), "OK").doClick();
		});
	}

	/**
	 * The Logout button is enabled only while a session is up, so its state stands for being
	 * logged in.
	 */
	static boolean loggedIn() {
		return TestDevice.button(dlg.getContentPane(), "Logout").isEnabled();
	}

	/** The session is up and the configuration image has opened the OSD window. */
	static boolean osdOpened() {
		return loggedIn() && ClientFrame.instance != null && ClientFrame.instance.m_icardOSD != null;
	}

	@AfterEach
	void logout() throws Exception {
		TestDevice.onEdt(() -> {
			// Closed through a WINDOW_CLOSING event, as the window's close button would be, so the
			// frame's own closing handling runs.
			if (ClientFrame.instance != null && ClientFrame.instance.isShowing())
				ClientFrame.instance.dispatchEvent(new WindowEvent(ClientFrame.instance, WindowEvent.WINDOW_CLOSING));
			if (loggedIn())
				TestDevice.button(dlg.getContentPane(), "Logout").doClick();
		});
	}

	@Test
	void discoveryListsTheStandInAndSelectingFillsHostAndPort() throws Exception {
		// The host field is emptied first, so the check shows that selecting the first discovered
		// row fills host and port.
		TestDevice.waitFor(() -> dlg.tableModel.getRowCount() > 0, 10000);
		TestDevice.onEdt(() -> {
			dlg.ipField.setText("");
			TestDevice.find(dlg.getContentPane(), JTable.class).setRowSelectionInterval(0, 0);
		});
		assertEquals("KVM Stand-in", dlg.tableModel.getValueAt(0, 0));
		assertEquals("127.0.0.1", dlg.ipField.getText());
		assertEquals(String.valueOf(TestDevice.port), dlg.portField.getText());
	}

	@Test
	void aBadPortEmptiesTheServerListAndTheGoodOneFillsItAgainOnTheEventThread() throws Exception {
		List<String> offEdt = new CopyOnWriteArrayList<>();
		// Records the thread name of any table-model change made off the event thread; the list
		// must stay empty by the end.
		dlg.tableModel.addTableModelListener(e -> {
			if (!EventQueue.isDispatchThread())
				offEdt.add(Thread.currentThread().getName());
		});
		// shown again, the list is the active window, which the ping's timeout asks for
		Runnable activate = () -> {
			dlg.setVisible(false);
			dlg.setVisible(true);
		};
		try {
			TestDevice.onEdt(() -> {
				activate.run();
				// Above the highest TCP port, 65535, so the dialog must report an invalid port and
				// empty the server list.
				dlg.portField.setText("70000");
			});
			JOptionPane message = TestDevice.message(15000);
			assertTrue(String.valueOf(message.getMessage()).startsWith("Invalid service port number."));
			TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
			TestDevice.waitFor(() -> dlg.tableModel.getRowCount() == 0, 5000);
		} finally {
			TestDevice.onEdt(() -> {
				dlg.portField.setText(String.valueOf(TestDevice.port));
				activate.run();
			});
		}
		TestDevice.waitFor(() -> dlg.tableModel.getRowCount() > 0, 15000);
		assertEquals(List.of(), offEdt);
	}

	@Test
	void wrongPasswordIsRefusedAndTheNextLoginKeepsItsSession() throws Exception {
		TestDevice.onEdt(ClientFrame::getInstance); // the frame exists, as after the dialog's windowActivated
		login("wrong");
		JOptionPane message = TestDevice.message(10000);
		assertEquals("Login Fail. Please try again.", message.getMessage());
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		// The Login button must come back after a refused password, and the second login then
		// shows the failure left nothing blocking a new session.
		TestDevice.waitFor(() -> dlg.loginButton.isEnabled(), 5000);
		assertFalse(loggedIn());

		login(TestDevice.PASSWORD);
		TestDevice.waitFor(LoginTest::osdOpened, 15000);
		Thread.sleep(3500); // one keepalive tick
		// Still logged in after the keepalive tick, so the session survives it.
		assertTrue(loggedIn());
	}

	@Test
	void loginStartsTheSessionAndTheConfigurationImageReachesCSysConfig() throws Exception {
		// config is cleared first, so the host name checked below can only come from the image
		// received in this login.
		ClientFrame.m_rfb.config = null;
		login(TestDevice.PASSWORD);
		TestDevice.waitFor(LoginTest::osdOpened, 15000);
		assertFalse(dlg.loginButton.isEnabled());
		assertEquals("kvm-standin", CTools.convert2String(ClientFrame.m_rfb.config.hostName, 0, 20));
	}

	@Test
	void remoteViewShowsTheVideoFrame() throws Exception {
		login(TestDevice.PASSWORD);
		TestDevice.waitFor(LoginTest::osdOpened, 15000);
		TestDevice.onEdt(() -> TestDevice.button(dlg.getContentPane(), "Remote View").doClick());
		// Remote View must then leave the client frame showing and the server dialog hidden.
		TestDevice.waitFor(() -> !ClientFrame.m_rfb.isNull(), 15000);
		assertTrue(ClientFrame.instance.isShowing());
		assertFalse(dlg.isShowing());
	}

	@Test
	void logoutBringsTheButtonsBack() throws Exception {
		login(TestDevice.PASSWORD);
		TestDevice.waitFor(LoginTest::loggedIn, 15000);
		TestDevice.onEdt(() -> TestDevice.button(dlg.getContentPane(), "Logout").doClick());
		assertTrue(dlg.loginButton.isEnabled());
		assertFalse(loggedIn());
	}
}
