/*
 * Unit tests for the configuration image, the password stored through COption and the
 * serial-number check. image writes a little-endian buffer with fields at fixed offsets; loadData
 * must parse it, and saveData must reproduce it byte for byte, so any change to the layout breaks
 * the round trip.
 */
package alvodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration image, the stored password and the serial-number check. */
class BuildTest {
	/** Keeps COption's preferences out of the user's own. */
	@BeforeAll
	static void privatePreferences(@TempDir Path dir) {
		// Set before any test creates a COption, so the java.util.prefs user root points into the
		// temporary folder for the whole class.
		System.setProperty("java.util.prefs.userRoot", dir.toString());
	}

	/** A configuration image with one user, laid out as PROTOCOL.md §4.6. */
	private static byte[] image(int confVersion) {
		// Offsets from the IP address on are shifted by x, so with x = 196 the buffer is 11580 +
		// 196 = 11776 bytes; every byte not written stays zero.
		int x = 196;
		ByteBuffer b = ByteBuffer.allocate(11580 + x).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(12, (short) confVersion);
		b.put(16, "kvm-host".getBytes());
		b.putInt(36, 1);
		b.put(40, "admin".getBytes());
		b.putInt(40 + 128, 0x2000000);
		b.put(40 + x + 4, new byte[]{(byte) 192, (byte) 168, 0, 7});
		b.putInt(5792 + x, 0x4559);
		b.putInt(5792 + x + 72, 0x5037);
		b.put(6452 + x, "serial block".getBytes());
		b.putInt(6476 + x, 5100);
		b.putInt(6480 + x, 0x424C);
		return b.array();
	}

	@Test
	void loadDataReadsTheImageAndSaveDataWritesItBack() {
		byte[] image = image(CSysConfig.SYS_VER_CONF);
		CSysConfig config = new CSysConfig();
		assertTrue(config.loadData(image, 0));
		assertEquals(1, config.userCount);
		assertEquals("admin", ((UserInfo) config.users.get(0)).getUserName());
		assertEquals("kvm-host", CTools.getStringName(config.hostName));
		assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 0, 7}, config.ipAddress);

		byte[] saved = new byte[image.length];
		// saveData must report the full image length, and the second assertion compares every byte
		// with the input.
		assertEquals(image.length, config.saveData(saved));
		assertArrayEquals(image, saved);
	}

	@Test
	void loadDataRefusesAnotherConfigurationVersion() {
		// Only the version field differs from the image the first test accepts, so the refusal
		// comes from the version check.
		assertFalse(new CSysConfig().loadData(image(CSysConfig.SYS_VER_CONF + 1), 0));
	}

	@Test
	void storedPasswordReadsBack() {
		COption opt = new COption();
		opt.putPassword("pa55-word");
		assertEquals("pa55-word", opt.getPassword());
	}

	@Test
	void checkSNRefusesEmptyAndMalformedNumbers() {
		assertFalse(CSNDlg.CheckSN(""));
		assertFalse(CSNDlg.CheckSN("ABCDE-FGHJK-LMNPQ/RSTUV"));
	}
}
