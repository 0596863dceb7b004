package kvmdevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the KVM-over-IP switch (the device this client drives), for runs and tests on this
 * machine. It listens on 127.0.0.1 only, speaks the client's protocol (shared/PROTOCOL.md) and keeps
 * its own state: users, access rows, OSD profiles, port names, configuration image, log, sessions.
 * It draws a synthetic screen from what it receives (typed text, pointer, LEDs, port, video settings,
 * messages). Not a device emulator: every reply is computed from that state.
 *
 * Start: java -cp target/classes kvmdevice.DeviceStandIn [--port 9000] [--user admin]
 *        [--password password] [--conn ID] [--size 1024x768] [--ports 8] [--vm-write NAME=TEXT]
 * Console commands (stdin): "size WxH" (0x0 = No Signal), "array on|off" (array view),
 *        "gray on|off" (grayscale forced by the device), "vm write NAME TEXT" (the target writes
 *        a file of that 8.3 name into the root of the attached volume), "vm read NAME" (prints a
 *        file of the volume's root), "vm detach", "quit".
 *
 * Contracts this stand-in fixes where the client leaves the format open:
 * - Extend 7 (user config) payload: [0] vm_mode, [1] vm_status.
 * - Virtual media (Extend 3 and 13, control 7): the framing written at the top of alvodor.CVMManager.
 *   The stand-in plays the target's USB host: once attached it reads the boot sector and the root
 *   directory of the FAT16 volume and shows the label and names on its screen.
 * - Extend 9 (time adjust): request [0] = 1 adjust now (NTP), or [0] = 2 followed by
 *   u16 LE year, month, day, hour, minute, second (set the time); reply [0] result (0 ok, 1 failed)
 *   then u16 LE year, month, day, hour, minute, second of the device clock.
 * - C9 0x73 (adapter firmware progress), 36 bytes: [0] station, [1] port, [2] percent 0..100,
 *   [3] status (0 running, 1 done, 2 failed).
 * - Extend 30 (adapter firmware) announces the image: u32 LE length, adapter count n, then n
 *   (station, port) pairs; the image follows in C9 0x73 messages (FF uid data). Each one is
 *   answered with a 0x73 progress per adapter; an empty or adapterless announcement gets Extend 30 [1].
 * - Key codes in D3 messages are USB HID keyboard usage IDs.
 * - Extend 12 (language data, the reply to Extend 11 unless the client sent the same version) is
 *   the client's ResourceManager format: [0] language index (2 = Deutsch), [1] version, UTF-8 "key=value" lines.
 * - C9 0x72/0x82 session row: the 16-byte id field carries the session's user name, the first tcp
 *   status byte the client type, with bit 0x80 set in the row of the session that asked.
 */
public class DeviceStandIn {
	static final int ADMIN_FLAGS = 0x03CC08FF;
	static final int REC = 196;
	static final int IMAGE_MIN = 11580;
	static final int LOG_MAX = (65535 - 5) / 136;	// log entries one 0x81 reply carries (u16 length)
	static final int SCAN_STEP_MS = 3000;
	static final int RES_VERSION = 1;
	/** Language data for Deutsch (see the contracts above). */
	static final String RES_DEUTSCH = "Port Access=Portzugriff\nUser Management=Benutzerverwaltung\n"
			+ "Device Management=Geräteverwaltung\nMaintenance=Wartung\nLog=Protokoll\nLanguage=Sprache\n"
			+ "Login=Anmelden\nLogout=Abmelden\nSave=Speichern\nOSD occupied by other user=OSD von anderem Benutzer belegt\n"
			+ "Upgrading firmware, please wait...=Firmware wird aktualisiert, bitte warten...\n";

	int tcpPort = 9000;
	String connId;
	int width = 1024, height = 768;
	int portCount = 8;
	String modelName = "KVM Stand-in";

	// device state, guarded by 'this' (public for the tests that check what reached the device)
	public byte[] image;                        // configuration image (C9 sub 13 / CE)
	public byte[][] access = new byte[64][64];
	public byte[][] profiles = new byte[64][10];
	public String[][] portNames = new String[16][16];
	public byte[] quickView = new byte[32];
	public byte[] portSetCfg = new byte[64];
	byte[][] dongles = new byte[256][7];
	public byte[] macroBlob = new byte[4];     // system macros (Extend 6 blob, echoed for Extend 5)
	byte[][][] macroNames = new byte[16][16][64];
	public int curStation = 0, curPort = 0;
	byte autoScan = 1, kbLang = 0, beep = 1, occupy = 0, gray = 0, adapter = 0;
	int resolution = 0;
	int scanUid;                                // the user who started the scan (ISAutoScan 2)
	public int leds = 0;
	public int powerOff = 0;                    // bit p: the computer on port p of station 1 is switched off
	int upgrading = 0;
	public int quality = 4, tolerance = 3;
	public int colorDepth;                      // colour levels of the screen, while colorDepthOn
	public boolean colorDepthOn;
	public int posX, posY;                      // screen position, moved by the video settings' arrows
	public int vmMode = 1, vmStatus = 0;
	// the attached virtual-media volume: the session serving its sectors, and what the target saw on it
	Session vmSession;
	int vmVolume, vmSectorSize;
	boolean vmReadOnly;
	public String vmLabel = "";
	public List<String> vmFiles = new ArrayList<>();
	final BlockingQueue<byte[]> vmReplies = new LinkedBlockingQueue<>();
	final Object vmLock = new Object();
	Session osdOwner;
	public StringBuilder typed = new StringBuilder();
	public String lastMessage = "";
	public int mouseX, mouseY;
	public String lastButton = "none";
	final List<Session> sessions = new ArrayList<>();
	public final List<String[]> log = new ArrayList<>();
	Duration clockOffset = Duration.ZERO;	// how far the device clock runs ahead of this machine's (Set Time)
	int nextSession = 1;

	/** Parses the command line, then starts listening; used by main and by the tests. */
	public static DeviceStandIn launch(String... args) throws IOException {
		DeviceStandIn d = new DeviceStandIn();
		String user = "admin", pass = "password";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": d.tcpPort = Integer.parseInt(args[i + 1]); break;
				case "--user": user = args[i + 1]; break;
				case "--password": pass = args[i + 1]; break;
				case "--conn": d.connId = args[i + 1]; break;
				case "--ports": d.portCount = Integer.parseInt(args[i + 1]); break;
				case "--vm-write": d.vmWriteOnAttach = args[i + 1]; break;
				case "--size": {
					String[] wh = args[i + 1].split("x");
					d.width = Integer.parseInt(wh[0]);
					d.height = Integer.parseInt(wh[1]);
					break;
				}
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		d.init(user, pass);
		d.start();
		return d;
	}

	public static void main(String[] args) throws Exception {
		DeviceStandIn d = launch(args);
		BufferedReader con = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = con.readLine()) != null) {
			if (line.startsWith("size ")) {
				String[] wh = line.substring(5).trim().split("x");
				d.resize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
			} else if (line.startsWith("array ")) {
				d.arrayMode(line.endsWith("on"));
			} else if (line.startsWith("gray ")) {
				d.forceGray(line.endsWith("on"));
			} else if (line.startsWith("vm write ")) {
				String[] a = line.substring(9).trim().split(" ", 2);
				try {
					d.vmWriteFile(a[0], a.length > 1 ? a[1] : "");
				} catch (Exception e) {
					System.out.println("vm write failed: " + e.getMessage());
				}
			} else if (line.startsWith("vm read ")) {
				try {
					System.out.println(d.vmReadFile(line.substring(8).trim()));
				} catch (Exception e) {
					System.out.println("vm read failed: " + e.getMessage());
				}
			} else if (line.equals("vm detach")) {
				d.vmDetach();
			} else if (line.equals("quit")) {
				System.exit(0);
			}
		}
	}

	void init(String user, String pass) {
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++)
				portNames[i][j] = (i == 0 && j < portCount) ? "PC" + (j + 1) : "";
		for (int i = 0; i < 256; i++) {
			dongles[i][3] = 0x12;
		}
		for (byte[] p : profiles) {
			p[3] = 3;	// ID duration, s
			p[7] = 5;	// scan duration, s (the client accepts 1..255)
		}
		image = new byte[IMAGE_MIN];
		putInt(image, 0, 1);
		putInt(image, 4, 2);
		putInt(image, 8, 3);
		image[12] = 6;
		byte[] host = "kvm-standin".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(host, 0, image, 16, host.length);
		int net = 40;
		byte[] ip = {127, 0, 0, 1}, mask = {(byte) 255, 0, 0, 0};
		System.arraycopy(ip, 0, image, net + 4, 4);
		System.arraycopy(mask, 0, image, net + 8, 4);
		byte[] mac = {0x00, 0x10, 0x74, 0x12, 0x34, 0x56};
		System.arraycopy(mac, 0, image, net + 16, 6);
		putInt(image, net + 44, 80);
		putInt(image, net + 48, 23);
		int ext = 5792;
		putInt(image, ext, 0x4559);
		putInt(image, ext + 72, 0x5037);
		putInt(image, 6476, 5100);
		putInt(image, 6480, 0x424C);
		List<byte[]> users = new ArrayList<>();
		users.add(userRecord(user, pass, "Administrator", ADMIN_FLAGS));
		setUsers(users);
	}

	static byte[] userRecord(String name, String pass, String desc, int flags) {
		byte[] r = new byte[REC];
		putStr(r, 0, name, 32);
		putStr(r, 32, pass, 32);
		putStr(r, 64, desc, 64);
		putInt(r, 128, flags);
		return r;
	}

	// ---- configuration image: users live at 40, 196 bytes each ----

	synchronized List<byte[]> users() {
		int n = getInt(image, 36);
		List<byte[]> l = new ArrayList<>();
		for (int i = 0; i < n; i++)
			l.add(Arrays.copyOfRange(image, 40 + i * REC, 40 + (i + 1) * REC));
		return l;
	}

	synchronized void setUsers(List<byte[]> users) {
		int old = getInt(image, 36);
		byte[] rest = Arrays.copyOfRange(image, 40 + old * REC, image.length);
		byte[] n = new byte[40 + users.size() * REC + rest.length];
		System.arraycopy(image, 0, n, 0, 40);
		putInt(n, 36, users.size());
		for (int i = 0; i < users.size(); i++)
			System.arraycopy(users.get(i), 0, n, 40 + i * REC, REC);
		System.arraycopy(rest, 0, n, 40 + users.size() * REC, rest.length);
		image = n;
	}

	/** True when the image passes the checks the client makes (conf version, magics). */
	static boolean validImage(byte[] b, int len) {
		if (len < IMAGE_MIN || getShort(b, 12) != 6)
			return false;
		int x = getInt(b, 36) * REC;
		if (x < 0 || len < IMAGE_MIN + x)
			return false;
		return getInt(b, 5792 + x) == 0x4559 && getInt(b, 5864 + x) == 0x5037 && getInt(b, 6480 + x) == 0x424C;
	}

	synchronized byte[] netSection() {
		int x = getInt(image, 36) * REC;
		return Arrays.copyOfRange(image, 40 + x, 172 + x);
	}

	/** The device clock: this machine's clock plus the offset the last Set Time left. */
	synchronized LocalDateTime clock() {
		return LocalDateTime.now().plus(clockOffset);
	}

	/** The image with the device clock written into its date/time block (extend section + 476). */
	synchronized byte[] imageWithClock() {
		putClock(image, 5792 + getInt(image, 36) * REC + 476, clock());
		return image.clone();
	}

	/** u16 LE year, month, day, hour, minute, second. */
	static void putClock(byte[] b, int o, LocalDateTime t) {
		putShort(b, o, t.getYear());
		b[o + 2] = (byte) t.getMonthValue();
		b[o + 3] = (byte) t.getDayOfMonth();
		b[o + 4] = (byte) t.getHour();
		b[o + 5] = (byte) t.getMinute();
		b[o + 6] = (byte) t.getSecond();
	}

	synchronized void addLog(String text) {
		LocalDateTime t = LocalDateTime.now();
		log.add(new String[]{String.valueOf(t.getYear()), String.valueOf(t.getMonthValue()), String.valueOf(t.getDayOfMonth()),
				String.valueOf(t.getHour()), String.valueOf(t.getMinute()), String.valueOf(t.getSecond()), text});
		if (log.size() > LOG_MAX)
			log.remove(0);
		System.out.println("log: " + text);
	}

	// ---- network ----

	void start() throws IOException {
		ServerSocket ss = new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					Session se = new Session(s);
					new Thread(se::run, "session").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "accept");
		t.start();
		try {
			DatagramSocket ds = new DatagramSocket(8000, InetAddress.getByName("127.0.0.1"));
			Thread u = new Thread(() -> discovery(ds), "discovery");
			u.setDaemon(true);
			u.start();
		} catch (IOException e) {
			System.out.println("discovery not available: " + e.getMessage());
		}
		Thread sc = new Thread(this::scanLoop, "scan");
		sc.setDaemon(true);
		sc.start();
		System.out.println("device stand-in listening on 127.0.0.1:" + tcpPort);
	}

	/** Enters (ISAutoScan 3) or leaves (1) the array view, as the device's own OSD does. */
	public void arrayMode(boolean on) {
		synchronized (this) {
			autoScan = (byte) (on ? 3 : 1);
		}
		broadcast(Session::sendCurrentPort);
		changed();
	}

	/** Forces grayscale on every client (1) or leaves it to them (0), as set at the device itself. */
	public void forceGray(boolean on) {
		synchronized (this) {
			gray = (byte) (on ? 1 : 0);
		}
		broadcast(Session::sendState);
		changed();
	}

	/**
	 * Array mode (3) steps to the next port every SCAN_STEP_MS; scan mode (2) waits the scanning user's
	 * Scan Duration and steps to the next port its Scan Select names (0 all, 1 quick view, 2 powered
	 * on, 3 both). In them and in the paused array (6) the picture is sent again shortly before each
	 * step, so the client can take a thumbnail.
	 */
	void scanLoop() {
		while (true) {
			try {
				Thread.sleep((scanMode() == 2 ? (profiles[scanUid][7] & 0xFF) * 1000 : SCAN_STEP_MS) - 300);
				if (scanMode() == 0)
					continue;
				changed();
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (scanMode() != 2 && scanMode() != 3)
					continue;
				curStation = 0;
				int sel = scanMode() == 2 ? profiles[scanUid][6] & 0x0F : 0, qv = (quickView[0] & 0xFF) | (quickView[1] & 0xFF) << 8;
				for (int i = 0; i < portCount; i++) {
					curPort = (curPort + 1) % portCount;
					boolean q = (qv >> curPort & 1) != 0, on = (powerOff >> curPort & 1) == 0;
					if (sel == 0 || sel == 1 && q || sel == 2 && on || sel == 3 && q && on)
						break;
				}
			}
			broadcast(Session::sendCurrentPort);
			changed();
		}
	}

	synchronized int scanMode() {
		return autoScan == 2 || autoScan == 3 || autoScan == 6 ? autoScan : 0;
	}

	void discovery(DatagramSocket ds) {
		byte[] buf = new byte[64];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				if (p.getLength() < 6 || !new String(buf, 0, 6, StandardCharsets.US_ASCII).equals("IP8000"))
					continue;
				byte[] r = new byte[88];
				putStr(r, 0, modelName, 20);
				putInt(r, 24, tcpPort);
				putStr(r, 40, hostName(), 48);
				ds.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
			} catch (IOException e) {
				return;
			}
		}
	}

	synchronized String hostName() {
		return str(image, 16, 20);
	}

	public synchronized void resize(int w, int h) {
		width = w;
		height = h;
		for (Session s : sessions)
			s.sendDesktopSize();
	}

	/** A port's OS type (0..3) set at the device itself: stored, and sent to every session as 0x39 from the device (FF). */
	public void setPortOs(int station, int port, int type) {
		byte[] b = new byte[67];
		synchronized (this) {
			int o = station * 4 + port / 4, shift = (port % 4) * 2;
			portSetCfg[o] = (byte) ((portSetCfg[o] & ~(3 << shift)) | (type << shift));
			System.arraycopy(portSetCfg, 0, b, 3, 64);
		}
		b[0] = b[1] = b[2] = (byte) 0xFF;
		broadcast(s -> s.osd(0x39, b));
	}

	void changed() {
		List<Session> l;
		synchronized (this) {
			l = new ArrayList<>(sessions);
		}
		for (Session s : l)
			s.screenChanged();
	}

	void broadcast(java.util.function.Consumer<Session> f) {
		List<Session> l;
		synchronized (this) {
			l = new ArrayList<>(sessions);
		}
		for (Session s : l)
			f.accept(s);
	}

	/** --vm-write NAME=TEXT: the file the target writes once a volume is attached. */
	String vmWriteOnAttach;

	// ---- virtual media: the target's USB host (framing at the top of alvodor.CVMManager) ----

	/** Extend 3: attaches the client's volume to the target (vm_status 1), which then lists it. */
	void vmAttach(Session s, byte[] p) {
		if (vmMode == 0 || p.length < 14) {
			s.ext(7, new byte[]{(byte) vmMode, 0});
			return;
		}
		synchronized (this) {
			vmSession = s;
			vmVolume = getIntBE(p, 0);
			vmReadOnly = p[5] != 0;
			vmSectorSize = getIntBE(p, 6);
			vmStatus = 1;
		}
		addLog("Virtual media attached by " + s.user + " (" + getIntBE(p, 10) + " sectors)");
		s.ext(7, new byte[]{(byte) vmMode, 1});
		new Thread(() -> {
			vmList();
			String w = vmWriteOnAttach;
			if (w != null && w.contains("=")) {
				try {
					vmWriteFile(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
				} catch (Exception e) {
					System.out.println("vm write failed: " + e.getMessage());
				}
			}
		}, "vm").start();
	}

	/** Detaches the volume (control 7, "vm detach"): the client is told vm_status 0. */
	public void vmDetach() {
		Session s;
		synchronized (this) {
			s = vmSession;
			vmSession = null;
			vmStatus = 0;
			vmLabel = "";
			vmFiles = new ArrayList<>();
		}
		if (s != null)
			s.ext(7, new byte[]{(byte) vmMode, 0});
		changed();
	}

	/** One Extend 13 request; returns the data of its reply, or fails when it is refused. */
	byte[] vmRequest(int op, int start, int count, byte[] data) throws IOException, InterruptedException {
		synchronized (vmLock) {
			Session s;
			byte[] m = new byte[13 + (data == null ? 0 : data.length)];
			synchronized (this) {
				s = vmSession;
				putIntBE(m, 1, vmVolume);
			}
			if (s == null)
				throw new IOException("no volume attached");
			m[0] = (byte) op;
			putIntBE(m, 5, start);
			putIntBE(m, 9, count);
			if (data != null)
				System.arraycopy(data, 0, m, 13, data.length);
			vmReplies.clear();
			s.ext(13, m);
			byte[] r;
			do {
				r = vmReplies.poll(10, TimeUnit.SECONDS);
			} while (r != null && (r.length < 14 || r[0] != op || getIntBE(r, 5) != start));
			if (r == null || r[13] != 0)
				throw new IOException((op == 1 ? "read" : "write") + " of sector " + start + " refused");
			return Arrays.copyOfRange(r, 14, r.length);
		}
	}

	/** Reads count sectors, at most 128 per request. */
	byte[] vmRead(int start, int count) throws IOException, InterruptedException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < count; i += 128)
			b.write(vmRequest(1, start + i, Math.min(128, count - i), null));
		return b.toByteArray();
	}

	/** Writes whole sectors, at most 128 per request. */
	void vmWrite(int start, byte[] data) throws IOException, InterruptedException {
		int n = data.length / vmSectorSize;
		for (int i = 0; i < n; i += 128) {
			int c = Math.min(128, n - i);
			vmRequest(2, start + i, c, Arrays.copyOfRange(data, i * vmSectorSize, (i + c) * vmSectorSize));
		}
	}

	/** The layout of a FAT16 volume, from its boot sector. */
	static class FatLayout {
		int bps, spc, fatStart, fats, fatSectors, rootStart, rootSectors, dataStart, clusters;
		String label = "";

		FatLayout(byte[] b) throws IOException {
			if (b.length < 512 || (b[510] & 0xFF) != 0x55 || (b[511] & 0xFF) != 0xAA)
				throw new IOException("no FAT volume");
			bps = getShort(b, 11);
			spc = b[13] & 0xFF;
			fatStart = getShort(b, 14);
			fats = b[16] & 0xFF;
			fatSectors = getShort(b, 22);
			int total = getShort(b, 19) != 0 ? getShort(b, 19) : getInt(b, 32);
			rootStart = fatStart + fats * fatSectors;
			rootSectors = (getShort(b, 17) * 32 + bps - 1) / Math.max(bps, 1);
			dataStart = rootStart + rootSectors;
			if (bps != b.length || spc == 0 || fatSectors == 0 || total <= dataStart)
				throw new IOException("no FAT volume");
			clusters = (total - dataStart) / spc;
			if ((b[38] & 0xFF) == 0x29)
				label = new String(b, 43, 11, StandardCharsets.ISO_8859_1).trim();
		}
	}

	/** Reads the boot sector and the root directory, and shows the label and names on the screen. */
	void vmList() {
		String label;
		List<String> names = new ArrayList<>();
		try {
			synchronized (vmLock) {
				FatLayout f = new FatLayout(vmRead(0, 1));
				byte[] root = vmRead(f.rootStart, f.rootSectors);
				label = f.label;
				for (Map.Entry<String, Integer> e : dirEntries(root).entrySet()) {
					int attr = root[e.getValue() + 11];
					if ((attr & 0x08) != 0)
						label = e.getKey();
					else
						names.add(e.getKey() + ((attr & 0x10) != 0 ? "/" : ""));
				}
			}
		} catch (IOException | InterruptedException e) {
			label = "(" + e.getMessage() + ")";
		}
		synchronized (this) {
			if (vmStatus != 1)
				return;
			vmLabel = label;
			vmFiles = names;
		}
		changed();
	}

	/** The entries of a directory by name (the long name where there is one), with their offsets. */
	static Map<String, Integer> dirEntries(byte[] dir) {
		Map<String, Integer> m = new LinkedHashMap<>();
		String lfn = "";
		for (int o = 0; o < dir.length && dir[o] != 0; o += 32) {
			if ((dir[o] & 0xFF) != 0xE5 && dir[o + 11] == 0x0F)
				lfn = longNamePart(dir, o) + lfn;
			else {
				if ((dir[o] & 0xFF) != 0xE5)
					m.put(lfn.isEmpty() ? shortName(dir, o) : lfn, o);
				lfn = "";
			}
		}
		return m;
	}

	/** Reads a file of the root directory (named in any case) through its cluster chain. */
	public String vmReadFile(String name) throws IOException, InterruptedException {
		synchronized (vmLock) {
			FatLayout f = new FatLayout(vmRead(0, 1));
			byte[] fat = vmRead(f.fatStart, f.fatSectors);
			byte[] root = vmRead(f.rootStart, f.rootSectors);
			Integer o = null;
			for (Map.Entry<String, Integer> e : dirEntries(root).entrySet())
				if (e.getKey().equalsIgnoreCase(name))
					o = e.getValue();
			if (o == null)
				throw new IOException(name + " not found");
			int size = getInt(root, o + 28);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c = getShort(root, o + 26); c >= 2 && c < 0xFFF8 && b.size() < size; c = getShort(fat, 2 * c))
				b.write(vmRead(f.dataStart + (c - 2) * f.spc, f.spc));
			return new String(Arrays.copyOf(b.toByteArray(), size), StandardCharsets.UTF_8);
		}
	}

	/** The 13 UTF-16 units of a long-name entry, up to the terminator. */
	static String longNamePart(byte[] b, int o) {
		StringBuilder s = new StringBuilder();
		for (int k : new int[]{1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30}) {
			int c = getShort(b, o + k);
			if (c == 0 || c == 0xFFFF)
				break;
			s.append((char) c);
		}
		return s.toString();
	}

	static String shortName(byte[] b, int o) {
		String base = new String(b, o, 8, StandardCharsets.ISO_8859_1).trim();
		String ext = new String(b, o + 8, 3, StandardCharsets.ISO_8859_1).trim();
		return ext.isEmpty() ? base : base + "." + ext;
	}

	/**
	 * The target writes a file into the root directory of the attached volume as a USB host does:
	 * the data into free clusters, the changed sectors of every FAT copy, then the directory entry.
	 * A file of that name (in any case, long or short) is replaced: its clusters are freed.
	 */
	public void vmWriteFile(String name, String text) throws IOException, InterruptedException {
		if (!name.toUpperCase().matches("[A-Z0-9_~!#$%&'()@^{}-]{1,8}(\\.[A-Z0-9_~!#$%&'()@^{}-]{1,3})?"))
			throw new IllegalArgumentException("not an 8.3 name: " + name);
		String[] part = name.toUpperCase().split("\\.");
		byte[] entryName = String.format("%-8s%-3s", part[0], part.length == 2 ? part[1] : "").getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		synchronized (vmLock) {
			if (vmReadOnly)
				throw new IOException("the volume is read-only");
			FatLayout f = new FatLayout(vmRead(0, 1));
			byte[] fat = vmRead(f.fatStart, f.fatSectors);
			byte[] oldFat = fat.clone();
			byte[] root = vmRead(f.rootStart, f.rootSectors);
			int slot = -1;
			for (Map.Entry<String, Integer> e : dirEntries(root).entrySet())
				if (e.getKey().equalsIgnoreCase(name))
					slot = e.getValue();
			if (slot >= 0 && (root[slot + 11] & 0x18) != 0)
				throw new IOException(name + " is not a file");
			if (slot >= 0) {
				for (int c = getShort(root, slot + 26); c >= 2 && c < 0xFFF8; ) {
					int next = getShort(fat, 2 * c);
					putShort(fat, 2 * c, 0);
					c = next;
				}
			} else {
				for (int o = 0; o < root.length && slot < 0; o += 32)
					if (root[o] == 0 || (root[o] & 0xFF) == 0xE5)
						slot = o;
				if (slot < 0)
					throw new IOException("the root directory is full");
			}
			int clusterSize = f.bps * f.spc;
			List<Integer> chain = new ArrayList<>();
			for (int c = 2; c < f.clusters + 2 && chain.size() * clusterSize < data.length; c++) {
				if (getShort(fat, 2 * c) != 0)
					continue;
				if (!chain.isEmpty())
					putShort(fat, 2 * chain.get(chain.size() - 1), c);
				putShort(fat, 2 * c, 0xFFFF);
				chain.add(c);
			}
			if (chain.size() * clusterSize < data.length)
				throw new IOException("the volume is full");
			for (int i = 0; i < chain.size(); i++)
				vmWrite(f.dataStart + (chain.get(i) - 2) * f.spc, Arrays.copyOfRange(data, i * clusterSize, (i + 1) * clusterSize));
			for (int s = 0; s < f.fatSectors; s++) {
				byte[] sec = Arrays.copyOfRange(fat, s * f.bps, (s + 1) * f.bps);
				if (!Arrays.equals(sec, Arrays.copyOfRange(oldFat, s * f.bps, (s + 1) * f.bps)))
					for (int k = 0; k < f.fats; k++)
						vmWrite(f.fatStart + k * f.fatSectors + s, sec);
			}
			if (root[slot] == 0 || (root[slot] & 0xFF) == 0xE5) {
				Arrays.fill(root, slot, slot + 32, (byte) 0);
				System.arraycopy(entryName, 0, root, slot, 11);
			}
			LocalDateTime t = LocalDateTime.now();
			int time = (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
			int date = ((t.getYear() - 1980) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
			root[slot + 11] = 0x20;
			if (getShort(root, slot + 16) == 0) {
				putShort(root, slot + 14, time);
				putShort(root, slot + 16, date);
			}
			putShort(root, slot + 18, date);
			putShort(root, slot + 22, time);
			putShort(root, slot + 24, date);
			putShort(root, slot + 26, chain.isEmpty() ? 0 : chain.get(0));
			putInt(root, slot + 28, data.length);
			int sector = slot / f.bps;
			vmWrite(f.rootStart + sector, Arrays.copyOfRange(root, sector * f.bps, (sector + 1) * f.bps));
		}
		addLog("Virtual media: the target wrote " + name);
		vmList();
	}

	/** Draws the synthetic remote screen. */
	synchronized byte[] drawJpeg() throws IOException {
		// grayscale forced at the device: the picture is sent grey
		BufferedImage img = new BufferedImage(width, height, gray != 0 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x20 + 0x18 * (curPort % 8), 0x40, 0x80 + 0x10 * curStation));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
		int y = 30;
		String[] lines = {
				String.format("Port %02d-%02d %s", curStation + 1, curPort + 1, portNames[curStation][curPort]),
				"Screen " + width + "x" + height + "  quality " + quality + "  tolerance " + tolerance + "  position " + posX + "," + posY,
				"LEDs: " + ((leds & 1) != 0 ? "NUM " : "num ") + ((leds & 2) != 0 ? "CAPS " : "caps ") + ((leds & 4) != 0 ? "SCROLL" : "scroll"),
				"Mouse " + mouseX + "," + mouseY + "  last button " + lastButton,
				"Message: " + lastMessage,
				"Virtual media: " + (vmStatus == 1 ? vmLabel + "  " + String.join("  ", vmFiles) : "none"),
				"Typed:"};
		for (String l : lines) {
			g.drawString(l, 20, y);
			y += 26;
		}
		for (String l : typed.toString().split("\n", -1)) {
			g.drawString(l, 20, y);
			y += 26;
		}
		g.setColor(Color.YELLOW);
		g.drawLine(mouseX - 6, mouseY, mouseX + 6, mouseY);
		g.drawLine(mouseX, mouseY - 6, mouseX, mouseY + 6);
		g.dispose();
		if (colorDepthOn) {
			byte[] levels = new byte[256];
			for (int c = 0; c < 256; c++)
				levels[c] = (byte) (c * colorDepth / 256 * 255 / Math.max(colorDepth - 1, 1));
			img = new java.awt.image.LookupOp(new java.awt.image.ByteLookupTable(0, levels), null).filter(img, null);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bo);
		return bo.toByteArray();
	}

	/** One client connection. */
	class Session {
		final Socket sock;
		DataInputStream in;
		OutputStream out;
		Cipher rc4c, rc4s;
		byte[] videoKey = new byte[16];
		int uid;
		int index;
		String user = "";
		boolean passwordLogin;
		boolean pendingUpdate;
		boolean dirty;	// the screen changed while no update request was pending
		int sizeChanges;	// DesktopSize messages sent: a frame drawn before the last one is stale
		boolean shift, ctrl, alt;
		boolean startupSent;
		int requestsAnswered;
		int adapterTotal, adapterReceived;	// adapter firmware announced and received so far
		byte[] adapterTargets = new byte[0];	// (station, port) pairs of that upgrade

		Session(Socket s) {
			sock = s;
		}

		void run() {
			try {
				in = new DataInputStream(sock.getInputStream());
				out = sock.getOutputStream();
				if (!handshake())
					return;
				synchronized (DeviceStandIn.this) {
					index = nextSession++;
					sessions.add(this);
				}
				addLog("User " + user + " logged in");
				loop();
			} catch (Exception e) {
				System.out.println("session ended: " + e);
			} finally {
				boolean was;
				synchronized (DeviceStandIn.this) {
					was = sessions.remove(this);
					if (osdOwner == this)
						osdOwner = null;
					if (vmSession == this) {
						vmSession = null;
						vmStatus = 0;
					}
				}
				try {
					sock.close();
				} catch (IOException e) {
				}
				if (was) {
					addLog("User " + user + " logged out");
					broadcast(Session::sendUserList);
				}
			}
		}

		boolean handshake() throws Exception {
			out.write("RFB 009.811\n".getBytes(StandardCharsets.US_ASCII));
			in.readFully(new byte[12]);
			KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
			kg.initialize(1024);
			KeyPair kp = kg.generateKeyPair();
			byte[] pub = kp.getPublic().getEncoded();
			writeInt(pub.length);
			out.write(pub);
			byte[] enc = new byte[128];
			in.readFully(enc);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			byte[] ks = rsa.doFinal(enc);
			rc4c = Cipher.getInstance("RC4");
			rc4c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ks, "RC4"));
			rc4s = Cipher.getInstance("RC4");
			rc4s.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ks, "RC4"));
			writeInt(0x34);
			byte[] challenge = new byte[16];
			new SecureRandom().nextBytes(challenge);
			out.write(challenge);
			byte[] u = new byte[in.readUnsignedShort()];
			in.readFully(u);
			byte[] pw = new byte[in.readUnsignedShort()];
			in.readFully(pw);
			pw = pw.length == 0 ? pw : rc4c.update(pw);
			in.readFully(new byte[16]);
			user = new String(u);
			String pass = new String(pw);
			int flags = -1;
			if (connId != null && user.equals(connId) && pass.isEmpty()) {
				// the connection id was issued to the first user (the launcher's web login)
				uid = 0;
				user = str(users().get(0), 0, 32);
				flags = getInt(users().get(0), 128);
			} else {
				List<byte[]> l = users();
				for (int i = 0; i < l.size(); i++) {
					if (str(l.get(i), 0, 32).equals(user) && str(l.get(i), 32, 32).equals(pass)) {
						uid = i;
						flags = getInt(l.get(i), 128);
						passwordLogin = true;
					}
				}
			}
			if (flags == -1) {
				addLog("Login failed for " + user);
				writeInt(1);
				out.flush();
				return false;
			}
			writeInt(uid << 8);
			writeInt(flags & ~0x100);
			writeInt(Integer.reverseBytes(tcpPort));
			new SecureRandom().nextBytes(videoKey);
			out.write(rc4s.update(videoKey));
			if (in.readUnsignedByte() != 0x10)
				return false;
			sendServerInit();
			return true;
		}

		void sendServerInit() throws IOException {
			byte[] b = new byte[24];
			int w, h;
			synchronized (DeviceStandIn.this) {
				w = width;
				h = height;
			}
			b[0] = (byte) (w >> 8); b[1] = (byte) w; b[2] = (byte) (h >> 8); b[3] = (byte) h;
			b[4] = 32; b[5] = 24; b[7] = 1; b[9] = (byte) 255; b[11] = (byte) 255; b[13] = (byte) 255;
			b[14] = 16; b[15] = 8; b[17] = (byte) (w == 0 ? 0 : 24);
			write(b);
		}

		void loop() throws Exception {
			while (true) {
				int type = in.readUnsignedByte();
				switch (type) {
					case 0x00: in.readFully(new byte[19]); break;
					case 0x02: {
						in.readByte();
						int n = in.readUnsignedShort();
						in.readFully(new byte[4 * n]);
						break;
					}
					case 0x03: {
						boolean inc = in.readUnsignedByte() != 0;
						in.readFully(new byte[8]);
						boolean now;
						synchronized (this) {
							pendingUpdate = true;
							now = !inc || dirty;
						}
						if (now)
							sendFrame();
						break;
					}
					case 0x05: pointer(dec(5)); break;
					case 0xD3: key(dec(3)); break;
					case 0xC9: {
						byte[] h = dec(3);
						int len = ((h[1] & 0xFF) << 8) | (h[2] & 0xFF);
						osdMessage(h[0] & 0xFF, dec(len));
						break;
					}
					case 0xCB: in.readFully(new byte[3]); break;
					case 0xCC: {
						byte[] h = dec(3);
						int len = ((h[1] & 0xFF) << 8) | (h[2] & 0xFF);
						changePassword(new String(dec(len)));
						break;
					}
					case 0xCD: dec(3); sendConfigImage(); break;
					case 0xCE: {
						byte[] h = dec(3);
						int len = ((h[0] & 0xFF) << 16) | ((h[1] & 0xFF) << 8) | (h[2] & 0xFF);
						receiveImage(dec(len));
						break;
					}
					case 0xD0: {
						byte[] b = new byte[3];
						in.readFully(b);
						videoCommand(b[0] & 0xFF, (b[1] & 0xFF) | ((b[2] & 0xFF) << 8));
						break;
					}
					case 0xD6: {
						int id = in.readInt();
						byte[] p = new byte[in.readInt()];
						in.readFully(p);
						if ((id & 0x80000000) != 0) {
							p = rc4c.update(p);
							if (p == null)
								p = new byte[0];
							id &= 0x7FFFFFFF;
						}
						extended(id, p);
						break;
					}
					case 0xFF: in.readFully(new byte[3]); return;
					default: throw new IOException("unknown message " + type);
				}
			}
		}

		byte[] dec(int n) throws IOException {
			byte[] b = new byte[n];
			in.readFully(b);
			if (n == 0)
				return b;
			return rc4c.update(b);
		}

		// ---- senders ----

		synchronized void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		void writeInt(int v) throws IOException {
			out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
		}

		/** C9 | RC4s(sub | u16 len | body) */
		synchronized void osd(int sub, byte[] body) {
			try {
				byte[] m = new byte[4 + body.length];
				m[0] = (byte) 0xC9;
				m[1] = (byte) sub;
				m[2] = (byte) (body.length >> 8);
				m[3] = (byte) body.length;
				System.arraycopy(body, 0, m, 4, body.length);
				byte[] e = rc4s.update(m, 1, m.length - 1);
				System.arraycopy(e, 0, m, 1, e.length);
				write(m);
			} catch (IOException e) {
				close();
			}
		}

		void shortMsg(int sub, int sc) {
			osd(sub, new byte[]{(byte) sc, 0});
		}

		synchronized void ext(int id, byte[] p) {
			try {
				byte[] m = new byte[9 + p.length];
				m[0] = (byte) 0xD6;
				putIntBE(m, 1, id);
				putIntBE(m, 5, p.length);
				System.arraycopy(p, 0, m, 9, p.length);
				write(m);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		void screenChanged() {
			boolean send;
			synchronized (this) {
				send = pendingUpdate;
				dirty = !send;
			}
			if (send)
				sendFrame();
		}

		void sendFrame() {
			try {
				int gen;
				synchronized (this) {
					gen = sizeChanges;
				}
				int w, h;
				synchronized (DeviceStandIn.this) {
					w = width;
					h = height;
				}
				if (w == 0 || h == 0)
					return;
				byte[] jpeg = drawJpeg();
				int p = jpeg.length;
				byte[] m = new byte[4 + 12 + 4 + 8 + p];
				m[3] = 1;
				m[8] = (byte) (w >> 8); m[9] = (byte) w; m[10] = (byte) (h >> 8); m[11] = (byte) h;
				putIntBE(m, 12, 0x15);
				putIntBE(m, 16, 8 + p);
				putIntBE(m, 20, p);
				m[26] = (byte) 0xC0;
				System.arraycopy(jpeg, 0, m, 28, p);
				int n = p & ~15;
				if (n > 0) {
					Cipher v = Cipher.getInstance("RC4");
					v.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(videoKey, "RC4"));
					byte[] e = v.doFinal(m, 28, n);
					System.arraycopy(e, 0, m, 28, n);
				}
				synchronized (this) {
					if (gen != sizeChanges)
						return;	// the request after the size change gets a new frame
					pendingUpdate = false;
					dirty = false;
					write(m);
				}
			} catch (Exception e) {
				close();
			}
		}

		void sendDesktopSize() {
			try {
				int w = width, h = height;
				byte[] m = new byte[16];
				m[3] = 1;
				m[4] = 0; m[5] = (byte) (w == 0 ? 0 : 24);
				m[8] = (byte) (w >> 8); m[9] = (byte) w; m[10] = (byte) (h >> 8); m[11] = (byte) h;
				putIntBE(m, 12, 0xFFFFFF21);
				synchronized (this) {
					pendingUpdate = false;
					dirty = true;
					sizeChanges++;
					write(m);
				}
			} catch (IOException e) {
				close();
			}
		}

		void sendUserList() {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(0xCA);
			List<Session> l;
			synchronized (DeviceStandIn.this) {
				l = new ArrayList<>(sessions);
			}
			for (Session s : l) {
				byte[] n = s.user.getBytes(StandardCharsets.UTF_8);
				b.write(s.uid);
				b.write(0);
				b.write(n.length);
				b.write(n, 0, n.length);
			}
			b.write(0xFF);
			try {
				write(b.toByteArray());
			} catch (IOException e) {
				close();
			}
		}

		byte[] state() {
			synchronized (DeviceStandIn.this) {
				byte osdEnable = (byte) (osdOwner == null || osdOwner == this ? 1 : 0);
				return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) uid, osdEnable, autoScan, (byte) upgrading, 0,
						kbLang, beep, occupy, gray, adapter};
			}
		}

		void sendState() {
			osd(0x3F, state());
		}

		void sendSite() {
			byte[] b = new byte[12];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			b[3] = 1;
			b[4] = 0;
			b[5] = 1; b[6] = 2; b[7] = 0; b[8] = 0; b[9] = 3;
			b[10] = (byte) portCount;
			b[11] = (byte) uid;
			osd(0x3A, b);
		}

		void sendPortNames() {
			byte[] b = new byte[3 + 256];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			synchronized (DeviceStandIn.this) {
				for (int j = 0; j < 16; j++)
					putStr(b, 3 + 16 * j, portNames[0][j], 16);
			}
			osd(0x4A, b);
		}

		void sendPower() {
			byte[] b = new byte[35];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			int mask = ((1 << portCount) - 1) & ~powerOff;
			b[3] = (byte) mask;
			b[4] = (byte) (mask >> 8);
			osd(0x3D, b);
		}

		void sendAccess(int sub) {
			synchronized (DeviceStandIn.this) {
				int k = Math.max(users().size(), uid + 1);
				byte[] b = new byte[4 + 64 * k];
				b[0] = b[1] = b[2] = (byte) 0xFF;
				b[3] = (byte) k;
				for (int r = 0; r < k; r++)
					System.arraycopy(access[r], 0, b, 4 + 64 * r, 64);
				osd(sub, b);
			}
		}

		void sendProfile(int sub, int forUid) {
			byte[] b = new byte[13];
			b[0] = b[1] = (byte) 0xFF;
			b[2] = (byte) forUid;
			synchronized (DeviceStandIn.this) {
				System.arraycopy(profiles[forUid & 63], 0, b, 3, 10);
			}
			osd(sub, b);
		}

		void sendDongles(int sub) {
			byte[] b = new byte[3 + 256 * 7];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			synchronized (DeviceStandIn.this) {
				for (int i = 0; i < 256; i++)
					System.arraycopy(dongles[i], 0, b, 3 + 7 * i, 7);
			}
			osd(sub, b);
		}

		void sendCurrentPort() {
			synchronized (DeviceStandIn.this) {
				osd(0x35, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) curStation, (byte) curPort, autoScan});
			}
		}

		void sendUsers(int sub) {
			List<byte[]> l = users();
			byte[] b = new byte[7 + REC * l.size()];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			putInt(b, 3, l.size());
			for (int i = 0; i < l.size(); i++)
				System.arraycopy(l.get(i), 0, b, 7 + REC * i, REC);
			osd(sub, b);
		}

		void sendConfigImage() {
			byte[] img = imageWithClock();
			byte[] b = new byte[2 + img.length];
			b[0] = b[1] = (byte) 0xFF;
			System.arraycopy(img, 0, b, 2, img.length);
			osd(13, b);
		}

		void sendSessions(int sub) {
			List<Session> l;
			synchronized (DeviceStandIn.this) {
				l = new ArrayList<>(sessions);
			}
			byte[] b = new byte[5 + 78 * l.size()];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			b[3] = (byte) l.size();
			int o = 5;
			for (Session s : l) {
				putInt(b, o, s.index);
				putStr(b, o + 4, s.user, 16);
				putStr(b, o + 20, s.sock.getInetAddress().getHostAddress() + ":" + s.sock.getPort(), 48);
				b[o + 68] = (byte) (s == this ? 0x80 : 1);
				o += 78;
			}
			osd(sub, b);
		}

		void sendLog() {
			List<String[]> l;
			synchronized (DeviceStandIn.this) {
				l = new ArrayList<>(log);
			}
			byte[] b = new byte[5 + 136 * l.size()];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			b[3] = (byte) l.size();
			b[4] = (byte) (l.size() >> 8);
			int o = 5;
			for (String[] e : l) {
				int year = Integer.parseInt(e[0]);
				b[o] = (byte) year;
				b[o + 1] = (byte) (year >> 8);
				for (int i = 1; i < 6; i++)
					b[o + 1 + i] = (byte) Integer.parseInt(e[i]);
				putStr(b, o + 8, e[6], 128);
				o += 136;
			}
			osd(0x81, b);
		}

		// ---- handlers ----

		void pointer(byte[] b) {
			int mask = b[0] & 0xFF;
			synchronized (DeviceStandIn.this) {
				mouseX = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
				mouseY = ((b[3] & 0xFF) << 8) | (b[4] & 0xFF);
				if ((mask & 7) != 0)
					lastButton = (mask & 7) == 1 ? "left" : (mask & 7) == 2 ? "middle" : (mask & 7) == 4 ? "right" : "left+right";
			}
			changed();
		}

		void key(byte[] b) {
			int st = b[0] & 0xFF;
			int k = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
			if (st == 3) {
				shift = ctrl = alt = false;
				return;
			}
			boolean press = st == 1;
			if (k == 0xE1 || k == 0xE5) {
				shift = press;
				return;
			}
			if (k == 0xE0 || k == 0xE4) {
				ctrl = press;
				return;
			}
			if (k == 0xE2 || k == 0xE6) {
				alt = press;
				return;
			}
			if (!press)
				return;
			int led = k == 0x53 ? 1 : k == 0x39 ? 2 : k == 0x47 ? 4 : 0;
			if (led != 0) {
				int v;
				synchronized (DeviceStandIn.this) {
					leds ^= led;
					v = leds;
				}
				broadcast(s -> {
					try {
						s.write(new byte[]{(byte) 0xCF, (byte) v, 0, 0});
					} catch (IOException e) {
						s.close();
					}
				});
			} else {
				String c = hidChar(k, shift);
				synchronized (DeviceStandIn.this) {
					if (k == 0x2A) {
						if (typed.length() > 0)
							typed.setLength(typed.length() - 1);
					} else if (k == 0x4C && ctrl && alt) {
						typed.append("<Ctrl+Alt+Del>");
					} else if (c != null) {
						typed.append(c);
					}
				}
			}
			changed();
		}

		String hidChar(int k, boolean sh) {
			if (k >= 0x04 && k <= 0x1D) {
				char c = (char) ('a' + k - 4);
				boolean caps = (leds & 2) != 0;
				return String.valueOf(sh ^ caps ? Character.toUpperCase(c) : c);
			}
			if (k >= 0x1E && k <= 0x27)
				return String.valueOf((sh ? "!@#$%^&*()" : "1234567890").charAt(k - 0x1E));
			if (k == 0x28 || k == 0x58)
				return "\n";
			if (k == 0x2C)
				return " ";
			if (k >= 0x2D && k <= 0x38) {
				String n = "-=[]\\#;'`,./", s = "_+{}|~:\"~<>?";
				return String.valueOf((sh ? s : n).charAt(k - 0x2D));
			}
			return null;
		}

		void videoCommand(int k, int code) throws IOException {
			if (k == 0) {
				// adjusting takes a device a moment; the client opens its progress window meanwhile
				new Thread(() -> {
					try {
						Thread.sleep(1000);
						write(new byte[]{(byte) 0xD0, 0, 0, 0});
					} catch (Exception e) {
						close();
					}
				}, "auto-adjust").start();
			} else if (k == 5) {
				synchronized (DeviceStandIn.this) {
					quality = code & 7;
					tolerance = (code >> 3) & 0x1F;
				}
				changed();
			} else if (k == 7) {
				// colour depth: the low byte, enabled when the high byte is 0xFF
				synchronized (DeviceStandIn.this) {
					colorDepth = code & 0xFF;
					colorDepthOn = (code >> 8) == 0xFF;
				}
				changed();
			} else if (k >= 1 && k <= 4) {
				// screen position: 1 up, 2 left, 3 right, 4 down
				synchronized (DeviceStandIn.this) {
					posX += k == 2 ? -1 : k == 3 ? 1 : 0;
					posY += k == 1 ? -1 : k == 4 ? 1 : 0;
				}
				changed();
			}
		}

		void changePassword(String pw) {
			List<byte[]> l = users();
			if (uid < l.size()) {
				putStr(l.get(uid), 32, pw, 32);
				setUsers(l);
				addLog("User " + user + " changed the password");
				// the clients' user lists must carry it, or their next configuration upload undoes it
				broadcast(s -> s.sendUsers(0x55));
			}
		}

		void receiveImage(byte[] b) {
			if (!validImage(b, b.length)) {
				shortMsg(10, 0);
				return;
			}
			boolean netChanged;
			synchronized (DeviceStandIn.this) {
				byte[] old = netSection();
				image = b;
				netChanged = !Arrays.equals(old, netSection());
			}
			addLog("Configuration changed by " + user);
			shortMsg(9, netChanged ? 1 : 0);
			broadcast(s -> s.sendUsers(0x55));
		}

		void osdMessage(int sub, byte[] body) {
			// client body: [0] uid, [1] 01, then the key name and data
			byte[] d = body.length > 2 ? Arrays.copyOfRange(body, 2, body.length) : new byte[0];
			switch (sub) {
				case 0x00: chat(d); break;
				case 0x07: vmDetach(); break;
				case 0x08: break;
				case 0x3A: sendSite(); sendCurrentPort(); startup(); break;
				case 0x4A: sendPortNames(); startup(); break;
				case 0x3D: sendPower(); startup(); break;
				case 0x49: {
					byte[] b = new byte[67];
					b[0] = b[1] = b[2] = (byte) 0xFF;
					synchronized (DeviceStandIn.this) {
						System.arraycopy(portSetCfg, 0, b, 3, 64);
					}
					osd(0x49, b);
					startup();
					break;
				}
				case 0x47: sendQuickView(0x47); startup(); break;
				case 0x41: sendAccess(0x41); startup(); break;
				case 0x44: sendProfile(0x44, uid); startup(); break;
				case 0x80: sendDongles(0x80); startup(); break;
				case 0x85: {
					synchronized (DeviceStandIn.this) {
						osd(0x84, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) resolution});
					}
					break;
				}
				case 0x82: sendSessions(0x82); break;
				case 0x81: sendLog(); break;
				case 0x3F: settings(d); break;
				case 0x35: switchPort(d[2] & 0xFF, d[3] & 0xFF, d[4]); break;
				case 0x34: {
					int u = d[1] & 63;
					synchronized (DeviceStandIn.this) {
						System.arraycopy(d, 2, profiles[u], 0, 10);
					}
					addLog("OSD preferences of user " + user + " changed");
					sendProfile(0x34, u);
					break;
				}
				case 0x31: {
					int u = d[1] & 63;
					synchronized (DeviceStandIn.this) {
						System.arraycopy(d, 2, access[u], 0, 64);
					}
					byte[] b = new byte[67];
					b[0] = b[1] = (byte) 0xFF;
					b[2] = (byte) u;
					System.arraycopy(d, 2, b, 3, 64);
					broadcast(s -> s.osd(0x31, b));
					break;
				}
				case 0x74: {
					int k = d[2] & 0xFF;
					synchronized (DeviceStandIn.this) {
						for (int r = 0; r < k && r < 64; r++)
							System.arraycopy(d, 3 + 64 * r, access[r], 0, 64);
					}
					addLog("Access rights changed by " + user);
					broadcast(s -> s.sendAccess(0x74));
					break;
				}
				case 0x72: {
					int n = (d[2] & 0xFF) | ((d[3] & 0xFF) << 8);
					for (int i = 0; i < n; i++) {
						int id = getInt(d, 4 + 4 * i);
						broadcast(s -> {
							if (s.index == id)
								s.close();
						});
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					sendSessions(0x72);
					break;
				}
				case 0x55: userConfig(d); break;
				case 0x36: {
					byte[] b;
					synchronized (DeviceStandIn.this) {
						if ((d[2] & 0xFF) == 0xFF) {
							for (int i = 0; i < 16; i++)
								for (int j = 0; j < 16; j++)
									portNames[i][j] = "";
							b = new byte[]{(byte) uid, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
						} else {
							portNames[d[2] & 15][d[3] & 15] = str(d, 4, 16);
							b = new byte[21];
							b[0] = (byte) uid;
							b[1] = b[2] = (byte) 0xFF;
							b[3] = d[2];
							b[4] = d[3];
							System.arraycopy(d, 4, b, 5, 16);
						}
					}
					addLog("Port names changed by " + user);
					broadcast(s -> s.osd(0x36, b));
					changed();
					break;
				}
				case 0x37: {
					synchronized (DeviceStandIn.this) {
						System.arraycopy(d, 2, quickView, 0, 32);
					}
					broadcast(s -> s.sendQuickView(0x37));
					break;
				}
				case 0x39: {
					byte[] b = new byte[67];
					synchronized (DeviceStandIn.this) {
						System.arraycopy(d, 2, portSetCfg, 0, 64);
					}
					b[0] = (byte) uid;
					b[1] = b[2] = (byte) 0xFF;
					System.arraycopy(d, 2, b, 3, 64);
					addLog("Port settings changed by " + user);
					broadcast(s -> s.osd(0x39, b));
					break;
				}
				case 0x70: {
					synchronized (DeviceStandIn.this) {
						for (int i = 0; i < 256; i++) {
							dongles[i][0] = d[2 + 3 * i];
							dongles[i][1] = d[3 + 3 * i];
							dongles[i][5] = d[4 + 3 * i];
						}
					}
					broadcast(s -> s.sendDongles(0x70));
					break;
				}
				case 0x73: adapterFirmwareChunk(d); break;
				case 0x84: {
					synchronized (DeviceStandIn.this) {
						resolution = d[2] & 0xFF;
					}
					osd(0x84, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, d[2]});
					break;
				}
				default: break;
			}
		}

		void sendQuickView(int sub) {
			byte[] b = new byte[35];
			b[0] = b[1] = b[2] = (byte) 0xFF;
			synchronized (DeviceStandIn.this) {
				System.arraycopy(quickView, 0, b, 3, 32);
			}
			osd(sub, b);
		}

		/** After the eight start-up replies a password login gets the configuration image. */
		void startup() {
			requestsAnswered++;
			if (requestsAnswered == 8 && !startupSent) {
				startupSent = true;
				sendState();
				broadcast(Session::sendUserList);
				ext(7, new byte[]{(byte) vmMode, (byte) vmStatus});
				if (passwordLogin)
					sendConfigImage();
			}
		}

		void chat(byte[] d) {
			int dest = d.length > 0 ? d[0] & 0xFF : 0xFF;
			StringBuilder t = new StringBuilder();
			for (int i = 1; i + 1 < d.length; i += 2)
				t.append((char) ((d[i] & 0xFF) | ((d[i + 1] & 0xFF) << 8)));
			synchronized (DeviceStandIn.this) {
				lastMessage = user + (dest == 0xFF ? " to all: " : " to " + dest + ": ") + t;
			}
			changed();
			byte[] b = new byte[2 + 2 * t.length()];
			b[0] = (byte) uid;
			for (int i = 0; i < t.length(); i++) {
				b[2 + 2 * i] = (byte) t.charAt(i);
				b[3 + 2 * i] = (byte) (t.charAt(i) >> 8);
			}
			// to every other session, or to the sessions of the addressed user
			broadcast(s -> {
				if (s != this && (dest == 0xFF || s.uid == dest))
					s.osd(0, b);
			});
		}

		void settings(byte[] d) {
			int val = d[2] & 0xFF;
			synchronized (DeviceStandIn.this) {
				kbLang = d[3];
				beep = d[4];
				occupy = d[5];
				adapter = d[7];
				if (val == 1 && osdOwner == null)
					osdOwner = this;
				else if (val == 0 && osdOwner == this)
					osdOwner = null;
			}
			if (val == 2)
				sendState();
			else if (val <= 1)
				broadcast(s -> {
					// the others learn whether the OSD is free for them
					if (s != this)
						s.sendState();
				});
		}

		void switchPort(int st, int pt, byte val) {
			if (st >= 16 || pt >= 16)
				return;
			synchronized (DeviceStandIn.this) {
				// bit 2p+1 of the user's access row for the station: no access to port p
				if (st != 0 || pt >= portCount || (getInt(access[uid], st * 4) & (2 << 2 * pt)) != 0)
					return;
				curStation = st;
				curPort = pt;
				// 6 in the array view pauses it or, when paused, starts it again
				if (val == 6 && (autoScan == 3 || autoScan == 6))
					autoScan = (byte) (autoScan == 6 ? 3 : 6);
				else if (val != 0)
					autoScan = val;
				if (val == 2)
					scanUid = uid & 63;
			}
			addLog(String.format("User %s switched to port %02d-%02d", user, st + 1, pt + 1));
			broadcast(Session::sendCurrentPort);
			changed();
		}

		void userConfig(byte[] d) {
			int idx = (d[2] & 0xFF) | ((d[3] & 0xFF) << 8);
			int op = (d[4] & 0xFF) | ((d[5] & 0xFF) << 8);
			byte[] rec = Arrays.copyOfRange(d, 6, 6 + REC);
			List<byte[]> l = users();
			if (op == 0 && l.size() < 64) {
				idx = l.size();
				l.add(rec);
			} else if (op == 1 && idx < l.size()) {
				l.set(idx, rec);
			} else {
				return;
			}
			synchronized (DeviceStandIn.this) {
				System.arraycopy(d, 6 + REC, access[idx], 0, 64);
			}
			setUsers(l);
			addLog("User account " + str(rec, 0, 32) + " saved by " + user);
			broadcast(s -> s.sendUsers(0x55));
		}

		/**
		 * The chunk's bytes are counted but never kept. Progress is the bytes received over the
		 * bytes announced, so 5000 of 20000 reports 25 for every announced adapter. The chunk that
		 * reaches the announced total reports status 1, and any chunk that would exceed it reports
		 * status 2.
		 */
		void adapterFirmwareChunk(byte[] d) {
			int n = d.length - 2;
			boolean ok = adapterTotal > 0 && adapterReceived + n <= adapterTotal;
			adapterReceived += n;
			int status = !ok ? 2 : adapterReceived == adapterTotal ? 1 : 0;
			for (int i = 0; i + 1 < adapterTargets.length; i += 2) {
				byte[] b = new byte[39];
				b[0] = b[1] = b[2] = (byte) 0xFF;
				b[3] = adapterTargets[i];
				b[4] = adapterTargets[i + 1];
				b[5] = (byte) (ok ? (long) adapterReceived * 100 / adapterTotal : 0);
				b[6] = (byte) status;
				osd(0x73, b);
			}
			if (status != 0) {
				addLog("Adapter firmware " + (ok ? "upgraded" : "upgrade failed") + " (" + adapterTargets.length / 2
						+ " adapters) by " + user);
				adapterTotal = 0;
				adapterTargets = new byte[0];
			}
		}

		void extended(int id, byte[] p) throws Exception {
			switch (id) {
				case 3: vmAttach(this, p); break;
				// Extend 4 echoes back the first payload byte, or 0 for an empty payload, and acts
				// on nothing.
				case 4: ext(4, new byte[]{p.length > 0 ? p[0] : 0}); break;
				case 5: {
					byte[] m;
					synchronized (DeviceStandIn.this) {
						m = macroBlob.clone();
					}
					ext(6, m);
					break;
				}
				case 6: synchronized (DeviceStandIn.this) {
					macroBlob = p.clone();
				}
					break;
				case 8: {
					// Extend 8 is answered from the request's shape alone, and nothing is stored.
					// A request with [0] = 2, or with [0] = 1, more than nine bytes and a positive
					// big-endian value at offset 1, gets 0x10. Anything else gets 0.
					boolean ok = p.length > 0 && (p[0] == 2 || (p[0] == 1 && p.length > 9 && getIntBE(p, 1) > 0));
					ext(8, new byte[]{(byte) (ok ? 0x10 : 0)});
					break;
				}
				case 9: {
					byte[] r = new byte[8];
					// Request 1 (adjust now, NTP in the contract) is reported as a success without
					// contacting any time source or changing the clock. Only request 2 moves
					// clockOffset, so after a request 1 the reply shows this machine's time plus
					// whatever offset was already set.
					r[0] = (byte) (p.length > 0 && (p[0] == 1 || p[0] == 2) ? 0 : 1);
					if (p.length >= 8 && p[0] == 2)
						synchronized (DeviceStandIn.this) {
							clockOffset = Duration.between(LocalDateTime.now(),
									LocalDateTime.of(getShort(p, 1), p[3], p[4], p[5], p[6], p[7]));
						}
					putClock(r, 1, clock());
					addLog("Date and time adjusted by " + user);
					ext(9, r);
					break;
				}
				case 10: firmware(p); break;
				case 11: {
					if (p.length == 0 || (p[0] & 0xFF) != RES_VERSION) {
						byte[] t = RES_DEUTSCH.getBytes(StandardCharsets.UTF_8);
						byte[] r = new byte[2 + t.length];
						r[0] = 2;
						r[1] = RES_VERSION;
						System.arraycopy(t, 0, r, 2, t.length);
						ext(12, r);
					}
					break;
				}
				case 13: vmReplies.offer(p); break;
				case 14: {
					byte[] r = new byte[2 + 16384];
					r[0] = r[1] = (byte) 0xFF;
					synchronized (DeviceStandIn.this) {
						for (int i = 0; i < 16; i++)
							for (int j = 0; j < 16; j++)
								System.arraycopy(macroNames[i][j], 0, r, 2 + 64 * (16 * i + j), 64);
					}
					ext(15, r);
					break;
				}
				case 16: {
					int st = p[0] & 15, pt = p[1] & 15;
					byte[] r = new byte[66];
					r[0] = p[0];
					r[1] = p[1];
					synchronized (DeviceStandIn.this) {
						Arrays.fill(macroNames[st][pt], (byte) 0);
						System.arraycopy(p, 2, macroNames[st][pt], 0, Math.min(64, p.length - 2));
						System.arraycopy(macroNames[st][pt], 0, r, 2, 64);
					}
					ext(15, r);
					break;
				}
				case 30: {
					int n = p.length >= 5 ? p[4] & 0xFF : 0;
					if (n == 0 || p.length < 5 + 2 * n || getInt(p, 0) <= 0) {
						ext(30, new byte[]{1});
						break;
					}
					adapterTotal = getInt(p, 0);
					adapterReceived = 0;
					adapterTargets = Arrays.copyOfRange(p, 5, 5 + 2 * n);
					break;
				}
				case 31: case 32: case 33: case 34: {
					String[] names = {"WinClient.exe", "JavaClient.jar", "LogServer.exe", "PowerMan.jar"};
					// Each of the four downloads returns one fixed ASCII line naming the file, not
					// any file content. The name is picked as names[id - 31], so id 33 gives
					// LogServer.exe.
					ext(id, ("stand-in download " + names[id - 31] + "\n").getBytes(StandardCharsets.US_ASCII));
					break;
				}
				case 35: {
					byte[] img = imageWithClock();
					addLog("Configuration backed up by " + user);
					ext(35, img);
					break;
				}
				case 36: {
					boolean ok = validImage(p, p.length);
					if (ok) {
						synchronized (DeviceStandIn.this) {
							image = p.clone();
						}
						addLog("Configuration restored by " + user);
					}
					ext(36, new byte[]{(byte) (ok ? 0 : 1)});
					break;
				}
				default: break;
			}
		}

		/**
		 * The firmware image is neither checked nor kept. Any non-empty payload sets upgrading for
		 * 500 ms, logs only its length, and is reported as installed with Extend 10 [0]. Only an
		 * empty payload is refused.
		 */
		void firmware(byte[] p) throws InterruptedException {
			if (p.length == 0) {
				ext(10, new byte[]{1});
				return;
			}
			synchronized (DeviceStandIn.this) {
				upgrading = 1;
			}
			broadcast(Session::sendState);
			Thread.sleep(500);
			synchronized (DeviceStandIn.this) {
				upgrading = 0;
			}
			addLog("Firmware upgraded by " + user + " (" + p.length + " bytes)");
			ext(10, new byte[]{0});
			broadcast(Session::sendState);
		}
	}

	// ---- byte helpers ----

	static void putInt(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >> 8);
		b[o + 2] = (byte) (v >> 16);
		b[o + 3] = (byte) (v >> 24);
	}

	static int getInt(byte[] b, int o) {
		return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
	}

	static int getShort(byte[] b, int o) {
		return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
	}

	static void putShort(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >> 8);
	}

	static void putIntBE(byte[] b, int o, int v) {
		b[o] = (byte) (v >> 24);
		b[o + 1] = (byte) (v >> 16);
		b[o + 2] = (byte) (v >> 8);
		b[o + 3] = (byte) v;
	}

	static int getIntBE(byte[] b, int o) {
		return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
	}

	static void putStr(byte[] b, int o, String s, int max) {
		byte[] v = s.getBytes();
		Arrays.fill(b, o, o + max, (byte) 0);
		System.arraycopy(v, 0, b, o, Math.min(v.length, max - 1));
	}

	static String str(byte[] b, int o, int max) {
		int e = o;
		while (e < o + max && e < b.length && b[e] != 0)
			e++;
		return new String(b, o, e - o);
	}
}
