package alvodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kvmdevice.DeviceStandIn;

/** Virtual media against the device stand-in, and the FAT16 rules of the volume it serves. */
class VmediaTest {
	static DeviceStandIn device;
	@TempDir
	static Path tmp;

	@BeforeAll
	static void launcherStart() throws Exception {
		device = TestDevice.start();
		TestDevice.launcherStart();
	}

	/** A new folder holding the given files (name, content, name, content...). */
	static File folder(String... files) throws Exception {
		// Each call makes a new directory, so tests never see each other's files. Arguments come
		// in name-content pairs, and an odd count fails on the missing content.
		File dir = Files.createTempDirectory(tmp, "vmedia").toFile();
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** Clicks the bar's VMEDIA button. */
	static void clickVmedia() {
		// Clicks every bar button whose command is VMEDIA; mount and unmount both use this same
		// button.
		for (CPanelButtonInfo b : ClientFrame.instance.m_osdbar.buttonInfos)
			if ("VMEDIA".equals(b.command))
				EventQueue.invokeLater(b.button::doClick);
	}

	/** Mounts the folder as a writable volume of mb MB through the bar's button and CVMDialog. */
	static void mount(File dir, int mb) throws Exception {
		clickVmedia();
		CVMDialog dlg = TestDevice.showing(CVMDialog.class, 5000);
		TestDevice.onEdt(() -> {
			// The writable folder mode is needed by the tests in which the target writes a file.
			TestDevice.find(dlg.getContentPane(), JComboBox.class).setSelectedItem("Folder, writable");
			TestDevice.find(dlg.getContentPane(), JTextField.class).setText(dir.getPath());
			TestDevice.find(dlg.getContentPane(), JSpinner.class).setValue(mb);
			TestDevice.button(dlg.getContentPane(), "Mount").doClick();
		});
	}

	/** Unmounts from the bar (control message 7); the client then writes back on its session thread. */
	static void unmount() throws Exception {
		// Waits until the client reports the volume mounted, so that the next VMEDIA click means
		// unmount and not a second mount.
		TestDevice.waitFor(() -> ClientFrame.instance.userconfig.vm_status == 1, 5000);
		clickVmedia();
		// Done once the device has detached, the client's status is back to 0 and its ping timer
		// has stopped; the folder write-back may still be running then.
		TestDevice.waitFor(() -> device.vmStatus == 0 && ClientFrame.instance.userconfig.vm_status == 0
				&& !ClientFrame.m_rfb.m_PingTimer.isRunning(), 10000);
	}

	/** A FAT16 volume of 4 MB in memory, as GenFileSys sets one up. */
	static FileSys16 volume() {
		FileSys16 fs = new FileSys16();
		// Default boot parameters for a 4 MB volume; the volume is formatted before a sector
		// manager is attached.
		fs.loadDefaultBPB(2, 4 << 20);
		fs.format();
		ImageSectorDataManager m = new ImageSectorDataManager();
		fs.setSectorManagerInstance(m);
		m.init(fs, null, ImageSectorDataManager.NO_IMAGE);
		return fs;
	}

	/** Data clusters of the volume (one sector each at 4 MB). */
	static int clusters(BPB b) {
		// Subtracts the reserved sectors, every FAT copy and a further 32 sectors from the total,
		// then divides by sectors per cluster. The tests multiply by 512 to get the bytes the data
		// area holds.
		return (b.totalSectors - b.reservedSectors - b.fatCount * b.sectorsPerFat - 32) / b.sectorsPerCluster;
	}

	@Test
	void mountedFolderIsReadByTheTarget() throws Exception {
		// Big.txt at 5000 bytes spans ten 512-byte clusters, so reading it follows a cluster
		// chain; its mixed-case name must reach the target as written.
		mount(folder("readme.txt", "hello from the folder", "Big.txt", "x".repeat(5000)), 8);
		TestDevice.waitFor(() -> new HashSet<>(device.vmFiles).equals(Set.of("readme.txt", "Big.txt")), 10000);
		assertEquals("hello from the folder", device.vmReadFile("readme.txt"));
		// vmReadFile matches names in any case, so "big.txt" finds Big.txt.
		assertEquals("x".repeat(5000), device.vmReadFile("big.txt"));
		assertTrue(ClientFrame.m_rfb.m_PingTimer.isRunning());
		unmount();
	}

	@Test
	void fileTheTargetWroteIsInTheFolderAfterUnmount() throws Exception {
		File dir = folder("readme.txt", "hello");
		mount(dir, 8);
		TestDevice.waitFor(() -> device.vmFiles.contains("readme.txt"), 10000);
		device.vmWriteFile("NOTE.TXT", "written by the target");
		unmount();
		TestDevice.waitFor(() -> new File(dir, "NOTE.TXT").exists(), 10000);
		// Entering the manager's monitor waits until the unmount's write-back, which holds it, has
		// finished; only then is the content read.
		synchronized (CVMManager.getInstance()) {
			// held by doUnmount until the write-back is done
		}
		assertEquals("written by the target", Files.readString(new File(dir, "NOTE.TXT").toPath()));
		// the unchanged lower-case name is neither rewritten nor doubled in capitals
		String[] names = dir.list();
		// Sorted in String order, where capitals come before lower case.
		Arrays.sort(names);
		assertArrayEquals(new String[]{"NOTE.TXT", "readme.txt"}, names);
		assertEquals("hello", Files.readString(new File(dir, "readme.txt").toPath()));
	}

	@Test
	void writeBackThatFailsIsReported() throws Exception {
		File dir = folder("readme.txt", "hello");
		mount(dir, 8);
		TestDevice.waitFor(() -> device.vmFiles.contains("readme.txt"), 10000);
		device.vmWriteFile("NOTE.TXT", "written by the target");
		// Moving the folder away before unmount makes the write-back of NOTE.TXT fail, which the
		// client must report.
		assertTrue(dir.renameTo(new File(dir.getPath() + ".moved")));
		unmount();
		JOptionPane message = TestDevice.message(10000);
		assertEquals("Some changes could not be written back to the folder.", message.getMessage());
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
	}

	@Test
	void folderLargerThanTheVolumeIsRefused() throws Exception {
		// The data area of a 4 MB volume in bytes, at one 512-byte sector per cluster.
		int room = clusters(new FileSys16().loadDefaultBPB(2, 4 << 20)) * 512;
		File dir = folder();
		// One byte more than the data area, so the folder cannot fit whatever the directory
		// layout.
		Files.write(new File(dir, "big.bin").toPath(), new byte[room + 1]);
		mount(dir, 4);
		JOptionPane message = TestDevice.message(10000);
		assertEquals("The folder does not fit in a volume of this size.", message.getMessage());
		TestDevice.onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		// The mount dialog stays open after the refusal, so it is closed here; otherwise the next
		// mount would find this dialog.
		TestDevice.onEdt(TestDevice.showing(CVMDialog.class, 1000)::dispose);
		// Nothing was attached: the device's vm status stays 0.
		assertEquals(0, device.vmStatus);
	}

	@Test
	void fileFillingTheVolumeIsServedToItsLastCluster() throws Exception {
		VolumeInformation info = new VolumeInformation();
		info.setVolumeType(5);
		info.setVolumeSize(4 << 20);
		int room = clusters(new FileSys16().loadDefaultBPB(2, 4 << 20)) * 512;
		// The file fills the data area exactly. Only its last 512 bytes are 'z', so the read below
		// shows that the final cluster carries the file's end.
		byte[] data = new byte[room];
		Arrays.fill(data, room - 512, room, (byte) 'z');
		info.setPath(folder().getPath());
		Files.write(new File(info.getPath(), "full.bin").toPath(), data);
		// Builds the volume straight from the folder, with no device or session; result 0 is
		// success.
		FileSystemProxy fsp = FileSystemProxy.createFS(info, null);
		assertEquals(0, fsp.getResult());
		FileSys16 fs = fsp.getGenFileSys().fileSys16;
		// Clusters are numbered from 2, so with n data clusters the last is n + 1.
		int last = fs.clusterToSector(clusters(fsp.getBPB()) + 1);
		assertArrayEquals(Arrays.copyOfRange(data, room - 512, room), fsp.needToRead(last, 1).data);
	}

	@Test
	void secondFatCopyIsServedLikeTheFirst() throws Exception {
		VolumeInformation info = new VolumeInformation();
		info.setVolumeType(6);
		info.setVolumeSize(4 << 20);
		info.setPath(folder("a.txt", "a").getPath());
		FileSystemProxy fsp = FileSystemProxy.createFS(info, null);
		// Sector 1 and the sector sectorsPerFat further on are the same place in the first and the
		// second FAT, so both reads must give the same bytes.
		assertArrayEquals(fsp.needToRead(1, 1).data, fsp.needToRead(1 + fsp.getBPB().sectorsPerFat, 1).data);
	}

	@Test
	void sectorTheTargetWroteIsWrittenBackBesideTheUnchangedOnes() throws Exception {
		VolumeInformation info = new VolumeInformation();
		info.setVolumeType(5);
		info.setVolumeSize(4 << 20);
		info.setPath(folder("data.txt", "a".repeat(1024)).getPath());
		FileSystemProxy fsp = FileSystemProxy.createFS(info, null);
		// one sector per cluster: the file's first sector is the first data cluster
		byte[] b = "b".repeat(512).getBytes(StandardCharsets.US_ASCII);
		// A write is announced as a sector range with needToWrite, and the bytes follow with
		// setWriteData.
		fsp.needToWrite(fsp.getGenFileSys().fileSys16.clusterToSector(2), 1);
		fsp.setWriteData(b, 0, 512);
		// The write-back changes only data.txt's first 512 bytes; its second sector keeps its a's.
		fsp.unmount();
		assertEquals("b".repeat(512) + "a".repeat(512), Files.readString(new File(info.getPath(), "data.txt").toPath()));
	}

	@Test
	void volumeLabelTheTargetWroteIsNoFileAfterUnmount() throws Exception {
		VolumeInformation info = new VolumeInformation();
		info.setVolumeType(5);
		info.setVolumeSize(4 << 20);
		info.setPath(folder().getPath());
		FileSystemProxy fsp = FileSystemProxy.createFS(info, null);
		// The 11-byte name is followed by attribute byte 8, the FAT volume-label attribute; the
		// rest of the sector is zero, so the root holds only this label.
		byte[] root = Arrays.copyOf("BACKUP     \b".getBytes(StandardCharsets.US_ASCII), 512);
		fsp.needToWrite(fsp.getGenFileSys().fileSys16.rootDirStart, 1);
		fsp.setWriteData(root, 0, 512);
		fsp.unmount();
		// The label entry is not written back as a file, so the folder stays empty.
		assertEquals(0, new File(info.getPath()).list().length);
	}

	@Test
	void writeFileCopiesFromTheGivenOffset() {
		FileSys16 fs = volume();
		// The first file of a fresh volume gets cluster 2, the first data cluster, which the check
		// below reads.
		int f = fs.createFile("\\A.TXT");
		// Offset 2 skips the two dashes and length 5 takes "hello"; the result is the count of
		// bytes written.
		assertEquals(5, fs.writeFile(f, "--hello".getBytes(StandardCharsets.US_ASCII), 2, 5));
		fs.closeFile(f);
		assertEquals("hello", new String(fs.getSectorData(fs.clusterToSector(2)), 0, 5, StandardCharsets.US_ASCII));
	}

	@Test
	void longNameThatDoesNotFitInTheRootIsRefused() {
		FileSys16 fs = volume();
		// Each short name takes a single root entry and is accepted (0).
		for (int i = 0; i < 511; i++)
			assertEquals(0, fs.createFile("\\F" + i, 1, 0));
		// A long name needs its long-name entries plus a short alias, more than the root has left,
		// so it is refused with NOROOM.
		assertEquals(FileSys16.NOROOM, fs.createFile("\\a long name.txt", 1, 0));
	}

	@Test
	void longNameInDeletedSlotsLeavesTheEntriesAfterThem() {
		FileSys16 fs = volume();
		ImageSectorDataManager m = new ImageSectorDataManager();
		fs.setSectorManagerInstance(m);
		m.init(fs, null, ImageSectorDataManager.NO_IMAGE);
		// the one deleted slot before B.TXT is too short for a long name
		fs.createFile("\\A.TXT", 1, 0);
		fs.createFile("\\B.TXT", 1, 0);
		// Marking byte 0 with 0xE5 deletes A.TXT's entry, leaving one free slot ahead of B.TXT.
		fs.rootDir[0] = (byte) 0xE5;
		// "a long.txt" needs a long-name entry and an alias, two slots, so the single deleted slot
		// cannot take it and B.TXT must stay where it is.
		assertEquals(0, fs.createFile("\\a long.txt", 1, 0));
		assertEquals("B       TXT", new String(fs.rootDir, 32, 11, StandardCharsets.US_ASCII));
		// a directory of two clusters: ., .., F0-F13 in the first, F14 and F15 in the second
		int first = fs.mkdir("\\D").clusterLow;
		for (int i = 0; i < 16; i++)
			fs.createFile("\\D\\F" + i, 1, 0);
		int second = fs.getNextClusterNum(first);
		// F13 and F14 deleted: a long name fits across the two clusters
		byte[] a = fs.getSectorData(fs.clusterToSector(first));
		// Entry 15 of the first cluster is F13.
		a[15 * 32] = (byte) 0xE5;
		// Written back through the manager so that the file system sees the deletion.
		m.setSectorData(fs.clusterToSector(first), a, 0);
		byte[] b = fs.getSectorData(fs.clusterToSector(second));
		// Entry 0 of the second cluster is F14.
		b[0] = (byte) 0xE5;
		m.setSectorData(fs.clusterToSector(second), b, 0);
		assertEquals(0, fs.createFile("\\D\\a long.txt", 1, 0));
		// The two deleted slots, the last of one cluster and the first of the next, take the new
		// name, so no third cluster is chained on.
		assertEquals(second, fs.getNextClusterNum(first));
		assertEquals("F15", new String(fs.getSectorData(fs.clusterToSector(second)), 32, 3, StandardCharsets.US_ASCII));
	}

	@Test
	void aliasStoredWith05MatchesItsLongNameAndStaysLive() {
		DIRStruct d = new DIRStruct();
		d.setName("long name.txt");
		d.setNumericTail(1);
		d.nameBytes[0] = (byte) 0xE5; // an alias whose first character encodes to 0xE5
		byte[] buf = new byte[512];
		// writeDIR puts the long-name entry at offset 0 and the 8.3 alias after it, at 32.
		d.writeDIR(buf, 0);
		// In FAT a first name byte of 0xE5 marks a free entry, so that character is stored as
		// 0x05.
		assertEquals(0x05, buf[32]);
		// FAT's long-name checksum over the 11 stored alias bytes: rotate the 8-bit sum right by
		// one bit, then add the next byte; it takes the 0x05 as stored.
		int sum = 0;
		for (int i = 0; i < 11; i++)
			sum = (((sum & 1) << 7) + (sum >> 1) + (buf[32 + i] & 0xFF)) & 0xFF;
		// Byte 13 of the long-name entry holds the checksum, which must match the alias as stored.
		assertEquals((byte) sum, buf[13]);
		DIRStruct r = new DIRStruct();
		r.readDIR(buf, 0);
		// The first read takes in the long-name part; FINISHEREAD from the alias that follows
		// means the entry is complete.
		assertEquals(DIRStruct.FINISHEREAD, r.readDIR(buf, 32));
		// An alias starting with 0x05 counts as a live name, not a deleted slot.
		assertTrue(r.isValidName(r.nameBytes));
		assertEquals("long name.txt", r.getName());
	}
}
