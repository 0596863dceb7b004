package alvodor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * BIOS parameter block of a FAT16 volume, and the boot sector built from it.
 */
public class BPB {
	int bytesPerSector;
	int sectorsPerCluster;
	int reservedSectors;
	int fatCount;
	int rootEntryCount;
	int totalSectors;
	int mediaDescriptor;
	int sectorsPerFat;
	int sectorsPerTrack;
	int numberOfHeads;
	int hiddenSectors;
	int driveNumber;
	int volumeSerial;
	String volumeLabel = "NO NAME";
	// 1 FAT12, 2 FAT16, 3 FAT32
	private int fatType = 2;

	public void setFATType(int type) {
		fatType = type;
	}

	public int getFATType() {
		return fatType;
	}

	// only FAT16 is handled
	public int getFATEntrySize() {
		return 2;
	}

	public void setVolume(String label) {
		volumeLabel = label;
	}

	public void loadDefault() {
		bytesPerSector = 512;
		mediaDescriptor = 0xF8;
		sectorsPerTrack = 63;
		numberOfHeads = 255;
		hiddenSectors = 0;
		driveNumber = 0x80;
		volumeSerial = (int) System.currentTimeMillis();
	}

	/**
	 * The smallest power of two that keeps the cluster count of a FAT16 volume of this capacity
	 * at most 65524; from 2 sectors on, it stays well above 4085.
	 */
	public int calculateSecPerClus(long capacity, int sectorSize) {
		long sectors = capacity / sectorSize;
		int spc = 1;
		while (spc < 128 && sectors / spc > 65524) {
			spc <<= 1;
		}
		return spc;
	}

	/**
	 * Lays out a volume of this capacity with the current sector and cluster size: one reserved
	 * sector, two FATs, 512 root entries, and FATs large enough for every cluster.
	 */
	public void calculateBootSector(long capacity) {
		totalSectors = (int) (capacity / bytesPerSector);
		reservedSectors = 1;
		fatCount = 2;
		rootEntryCount = 512;
		int rootDirSectors = (rootEntryCount * 32 + bytesPerSector - 1) / bytesPerSector;
		int sectors = totalSectors - reservedSectors - rootDirSectors;
		int perFatSector = bytesPerSector / getFATEntrySize() * sectorsPerCluster + fatCount;
		sectorsPerFat = (sectors + perFatSector - 1) / perFatSector;
	}

	public void readBPB(byte[] b, int off) {
		bytesPerSector = CTools.getShortLittle(b, off + 11);
		sectorsPerCluster = b[off + 13] & 0xff;
		reservedSectors = CTools.getShortLittle(b, off + 14);
		fatCount = b[off + 16] & 0xff;
		rootEntryCount = CTools.getShortLittle(b, off + 17);
		totalSectors = CTools.getShortLittle(b, off + 19);
		if (totalSectors == 0) {
			totalSectors = CTools.getIntLittle(b, off + 32);
		}
		mediaDescriptor = b[off + 21] & 0xff;
		sectorsPerFat = CTools.getShortLittle(b, off + 22);
		sectorsPerTrack = CTools.getShortLittle(b, off + 24);
		numberOfHeads = CTools.getShortLittle(b, off + 26);
		hiddenSectors = CTools.getIntLittle(b, off + 28);
		// extended BPB
		if ((b[off + 38] & 0xff) == 0x29) {
			driveNumber = b[off + 36] & 0xff;
			volumeSerial = CTools.getIntLittle(b, off + 39);
			volumeLabel = new String(b, off + 43, 11, StandardCharsets.ISO_8859_1).trim();
		}
	}

	/**
	 * Writes a whole 512-byte boot sector: jump, OEM name, BPB, extended BPB, a boot code that
	 * hands back to the BIOS (int 18h), and the 55 AA signature.
	 */
	public void writeBPB(byte[] b, int off) {
		Arrays.fill(b, off, off + 512, (byte) 0);
		b[off] = (byte) 0xEB;
		b[off + 1] = 0x3C;
		b[off + 2] = (byte) 0x90;
		putText(b, off + 3, "MSWIN4.1", 8);
		CTools.putShortLittle(b, off + 11, bytesPerSector);
		b[off + 13] = (byte) sectorsPerCluster;
		CTools.putShortLittle(b, off + 14, reservedSectors);
		b[off + 16] = (byte) fatCount;
		CTools.putShortLittle(b, off + 17, rootEntryCount);
		CTools.putShortLittle(b, off + 19, totalSectors < 0x10000 ? totalSectors : 0);
		b[off + 21] = (byte) mediaDescriptor;
		CTools.putShortLittle(b, off + 22, sectorsPerFat);
		CTools.putShortLittle(b, off + 24, sectorsPerTrack);
		CTools.putShortLittle(b, off + 26, numberOfHeads);
		CTools.putIntLittle(b, off + 28, hiddenSectors);
		CTools.putIntLittle(b, off + 32, totalSectors < 0x10000 ? 0 : totalSectors);
		b[off + 36] = (byte) driveNumber;
		b[off + 38] = 0x29;
		CTools.putIntLittle(b, off + 39, volumeSerial);
		putText(b, off + 43, volumeLabel, 11);
		putText(b, off + 54, "FAT16", 8);
		b[off + 62] = (byte) 0xCD;
		b[off + 63] = 0x18;
		b[off + 510] = 0x55;
		b[off + 511] = (byte) 0xAA;
	}

	// text padded with spaces to len bytes
	private static void putText(byte[] b, int off, String text, int len) {
		byte[] t = String.format("%-" + len + "." + len + "s", text).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(t, 0, b, off, len);
	}
}
