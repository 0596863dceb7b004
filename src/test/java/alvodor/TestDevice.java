package alvodor;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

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

	/** Waits until cond holds, failing after ms milliseconds. */
	static void waitFor(BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** Runs r on the event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}
}
