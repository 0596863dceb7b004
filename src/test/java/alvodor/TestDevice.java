package alvodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import kvmdevice.DeviceStandIn;

/**
 * Test helper: starts the device stand-in on a free port of 127.0.0.1 and starts the client against
 * it the way the program itself does. Each test class runs in its own JVM (surefire reuseForks=false).
 */
final class TestDevice {
	static final String CONN_ID = "1234";
	static final String USER = "admin";
	static final String PASSWORD = "secret1";

	static int port;

	private TestDevice() {
	}

	/** Starts a stand-in with the test's user, password and connection id (extra options appended). */
	static DeviceStandIn start(String... extra) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String[] args = {"--port", String.valueOf(port), "--user", USER, "--password", PASSWORD, "--conn", CONN_ID};
		String[] all = new String[args.length + extra.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		return DeviceStandIn.launch(all);
	}

	/** The launcher start (ConnID=... ServPt=...:port,...), then waits for the first picture. */
	static void launcherStart() throws Exception {
		ClientFrame.main(new String[]{"ConnID=" + CONN_ID, "ServPt=0:" + port + ",0", "x"});
		waitFor(() -> ClientFrame.m_rfb.inNormalProtocol && !ClientFrame.m_rfb.isNull(), 15000);
	}

	/**
	 * Waits until cond holds, failing after ms milliseconds. A condition that throws (a table read
	 * while the session thread rebuilds it) counts as not yet holding.
	 */
	static void waitFor(BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!holds(cond)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	private static boolean holds(BooleanSupplier cond) {
		try {
			return cond.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Runs r on the event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Opens the server dialog as ClientFrame.startServerDialog does after the serial-number check. */
	static CServerDlg serverDialog() throws Exception {
		onEdt(() -> {
			ClientFrame.m_bAP = true;
			ClientFrame.m_bAutoLogin = false;
			ClientFrame.serverdlg = new CServerDlg();
			ClientFrame.serverdlg.setVisible(true);
		});
		return ClientFrame.serverdlg;
	}

	/** Waits for a showing window of the given type. */
	static <T extends Window> T showing(Class<T> type, long ms) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		}, ms);
		return type.cast(found[0]);
	}

	/** Waits for a showing message box and returns its option pane. */
	static JOptionPane message(long ms) throws Exception {
		JOptionPane[] found = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found[0] = find(((JDialog) w).getContentPane(), JOptionPane.class);
			return found[0] != null;
		}, ms);
		return found[0];
	}

	/** The first component of the given type inside c, depth first. */
	static <T extends Component> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The button with the given text inside c. */
	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * The plain start behind the serial-number check with a password login of the test user;
	 * returns once the configuration image has opened the OSD window.
	 */
	static IcardDialog passwordLogin() throws Exception {
		System.setProperty("alvodor.discovery", "127.0.0.1");
		ClientFrame.m_opt.saveServer("127.0.0.1");
		ClientFrame.m_opt.savePort(String.valueOf(port));
		CServerDlg dlg = serverDialog();
		EventQueue.invokeLater(dlg.loginButton::doClick);
		CLoginDlg login = showing(CLoginDlg.class, 10000);
		onEdt(() -> {
			find(login.getContentPane(), javax.swing.JTextField.class).setText(USER);
			find(login.getContentPane(), javax.swing.JPasswordField.class).setText(PASSWORD);
			button(login.getContentPane(), "OK").doClick();
		});
		waitFor(() -> ClientFrame.instance != null && ClientFrame.instance.m_icardOSD != null
				&& ClientFrame.instance.m_icardOSD.isShowing(), 20000);
		return ClientFrame.instance.m_icardOSD;
	}

	/**
	 * A second client session in its own JVM (main below): the launcher start, then it takes the
	 * device OSD as its OSD hot key does. The given system properties are passed on.
	 */
	static Process secondSessionHoldingOsd(String... props) throws java.io.IOException {
		return secondSession(props);
	}

	/**
	 * A second client session in its own JVM (main below): the launcher start, then it sends say to
	 * all users on the message board and ends once a message with hear has reached it.
	 */
	static Process secondSessionChatting(String say, String hear) throws java.io.IOException {
		return secondSession(new String[]{"java.util.prefs.userRoot"}, say, hear);
	}

	/** Starts main below in its own JVM with the given system properties, the port, then args. */
	private static Process secondSession(String[] props, String... args) throws java.io.IOException {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		for (String p : props)
			cmd.add("-D" + p + "=" + System.getProperty(p));
		cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"), "alvodor.TestDevice",
				String.valueOf(port)));
		cmd.addAll(java.util.Arrays.asList(args));
		return new ProcessBuilder(cmd).inheritIO().start();
	}

	/** Entry of the second session: args[0] is the stand-in's port, then what to say and hear. */
	public static void main(String[] args) throws Exception {
		port = Integer.parseInt(args[0]);
		launcherStart();
		if (args.length == 1) {
			onEdt(() -> ClientFrame.getInstance().setOsdActive(true));
			return;
		}
		waitFor(ClientFrame.m_rfb::isChatEnable, 10000);
		javax.swing.text.Document doc = ClientFrame.getInstance().m_Msg;
		onEdt(() -> {
			find(ClientFrame.getInstance().m_chat.getContentPane(), javax.swing.JTextField.class).setText(args[1]);
			button(ClientFrame.getInstance().m_chat.getContentPane(), "Send").doClick();
		});
		waitFor(() -> new javax.swing.JTextArea(doc).getText().contains(args[2]), 20000);
		System.exit(0);
	}

	/** Waits for a showing file chooser. */
	static javax.swing.JFileChooser fileChooser(long ms) throws Exception {
		javax.swing.JFileChooser[] found = new javax.swing.JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found[0] = find(((JDialog) w).getContentPane(), javax.swing.JFileChooser.class);
			return found[0] != null;
		}, ms);
		return found[0];
	}

	/** In a showing file chooser, chooses the file as its approve button does. */
	static void chooseFile(java.io.File f, long ms) throws Exception {
		javax.swing.JFileChooser fc = fileChooser(ms);
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}
}
