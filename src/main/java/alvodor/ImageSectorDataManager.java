package alvodor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Sector store of one volume: the image file (or memory, when there is none), the local folder
 * whose files hold the file data of partial and image-less volumes, and the target's writes, kept
 * in a temporary file apart from the data the volume had at mount.
 */
public class ImageSectorDataManager implements SectorDataManagerInterface {
	// modes of init
	static final int NO_IMAGE = 0;
	static final int OPEN_IMAGE = 1;
	static final int NEW_IMAGE = 2;

	private FileSys16 fs;
	// the image, or null: then what is stored while building is kept in memory
	RandomAccessFile image;
	private HashMap<Integer, byte[]> built = new HashMap<Integer, byte[]>();
	// folder whose files hold the data of file clusters; null when the data is in the store
	String folder;

	// the target's writes: writeSlots[sector] is the sector's slot in writeStore plus one
	private int[] writeSlots;
	private int writeCount = 0;
	private File writeFile;
	private RandomAccessFile writeStore;
	private BitSet dirtyClusters = new BitSet();
	private boolean mountTimeView = false;
	// true while FileSys16 looks up the file that owns a cluster: it then reads the directories
	// as they were at mount
	private boolean inLookup = false;

	// the local file that holds the data cluster read last, and the cluster's position in it
	private int lastCluster = -1;
	private long lastPosition;
	private RandomAccessFile lastFile;

	/**
	 * NO_IMAGE keeps what is stored in memory, OPEN_IMAGE opens an existing image read-only,
	 * NEW_IMAGE creates an empty image of fs.getVolumeSize() bytes.
	 */
	public void init(FileSys16 fs, String path, int mode) {
		this.fs = fs;
		try {
			if (mode == NEW_IMAGE) {
				image = new RandomAccessFile(path, "rw");
				image.setLength(0);
				image.setLength(fs.getVolumeSize());
			} else if (mode == OPEN_IMAGE) {
				image = new RandomAccessFile(path, "r");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] getSectorData(int sector) {
		try {
			byte[] data = new byte[fs.getBPB().bytesPerSector];
			if (!mountTimeView && !inLookup && writeSlots != null && writeSlots[sector] != 0) {
				readAt(writeStore, (long) (writeSlots[sector] - 1) * data.length, data, 0, data.length);
				return data;
			}

			byte[] cache = fs.getCache(sector);
			if (cache != null) {
				// boot, FAT and root sectors are the ones FileSys16 holds
				System.arraycopy(cache, fs.getCacheOffset(sector), data, 0, data.length);
			} else if (folder == null || inLookup || !readFromFolder(sector, data)) {
				readStored(sector, data, 0);
			}

			return data;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setSectorData(int sector, byte[] data, int offset) {
		try {
			int size = fs.getBPB().bytesPerSector;
			if (image != null) {
				image.seek((long) sector * size);
				image.write(data, offset, size);
			} else {
				built.put(sector, Arrays.copyOfRange(data, offset, offset + size));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void getBootSectorData(int sector, byte[] data, int offset) {
		try {
			readStored(sector, data, offset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setBootSectorData(int sector, byte[] data, int offset) {
		setSectorData(sector, data, offset);
	}

	// the reversed FAT is kept in the image after the volume's last sector
	public void getReversedFatData(byte[] data) {
		try {
			readAt(image, reversedFatPosition(), data, 0, data.length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setReversedFatData(byte[] data, int length) {
		if (image == null) {
			return;
		}

		try {
			image.seek(reversedFatPosition());
			image.write(data, 0, length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private long reversedFatPosition() {
		return (long) fs.getBPB().totalSectors * fs.getBPB().bytesPerSector;
	}

	// writes go straight to the files
	public int fflush() {
		return 0;
	}

	/**
	 * Keeps one sector written by the target; the data the volume had at mount stays as it was.
	 */
	void setWriteBackData(int sector, byte[] data, int offset) {
		int size = fs.getBPB().bytesPerSector;
		try {
			if (writeStore == null) {
				writeFile = File.createTempFile("vmedia", ".tmp");
				writeFile.deleteOnExit();
				writeStore = new RandomAccessFile(writeFile, "rw");
				writeSlots = new int[fs.getBPB().totalSectors];
			}

			if (writeSlots[sector] == 0) {
				writeSlots[sector] = ++writeCount;
			}

			writeStore.seek((long) (writeSlots[sector] - 1) * size);
			writeStore.write(data, offset, size);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		if (fs.getCache(sector) == null) {
			dirtyClusters.set(fs.clusterOfSector(sector));
		}
	}

	public void disableRead_WritebackData(boolean disable) {
		mountTimeView = disable;
	}

	public boolean needWriteBack() {
		return writeCount > 0;
	}

	public boolean isClusterDirty(int cluster) {
		return cluster >= 0 && dirtyClusters.get(cluster);
	}

	public void close() {
		try {
			closeLastFile();
			if (image != null) {
				image.close();
			}

			if (writeStore != null) {
				writeStore.close();
				writeFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		built.clear();
	}

	// one sector as stored while building (zeros if it never was)
	private void readStored(int sector, byte[] data, int offset) throws IOException {
		int size = fs.getBPB().bytesPerSector;
		if (image != null) {
			readAt(image, (long) sector * size, data, offset, size);
		} else {
			byte[] stored = built.get(sector);
			if (stored != null) {
				System.arraycopy(stored, 0, data, offset, size);
			} else {
				Arrays.fill(data, offset, offset + size, (byte) 0);
			}
		}
	}

	/**
	 * Reads a data sector from the local file that owned its cluster at mount; false when no
	 * file did (directories, free clusters).
	 */
	private boolean readFromFolder(int sector, byte[] data) throws IOException {
		int cluster = fs.clusterOfSector(sector);
		if (cluster != lastCluster) {
			if (lastCluster >= 0 && fs.getPreClusterNum(cluster) == lastCluster) {
				// the next cluster of the same file
				lastPosition += fs.clusterSize;
			} else {
				closeLastFile();
				MyFile owner;
				inLookup = true;
				try {
					owner = fs.getFileFromCluster(cluster);
				} finally {
					inLookup = false;
				}

				File local = owner == null ? null : findLocal(owner.fullName);
				if (local == null || !local.isFile()) {
					return false;
				}

				lastFile = new RandomAccessFile(local, "r");
				lastPosition = owner.position;
			}

			lastCluster = cluster;
		}

		readAt(lastFile, lastPosition + (long) fs.offsetInCluster(sector) * data.length, data, 0, data.length);
		return true;
	}

	private void closeLastFile() throws IOException {
		if (lastFile != null) {
			lastFile.close();
			lastFile = null;
		}

		lastCluster = -1;
	}

	/**
	 * The local file for a volume path such as "\DIR\README.TXT"; names are matched without case,
	 * since short names are stored in capitals.
	 */
	private File findLocal(String fullName) {
		File file = new File(folder);
		for (String part : fullName.split("\\\\")) {
			if (part.isEmpty()) {
				continue;
			}

			if (part.equals("..")) {
				return null;
			}

			File next = new File(file, part);
			if (!next.exists()) {
				next = null;
				File[] list = file.listFiles();
				for (int i = 0; list != null && i < list.length && next == null; i++) {
					if (list[i].getName().equalsIgnoreCase(part)) {
						next = list[i];
					}
				}

				if (next == null) {
					return null;
				}
			}

			file = next;
		}

		return file;
	}

	// len bytes at pos; what lies past the end of the file reads as zeros
	private static void readAt(RandomAccessFile f, long pos, byte[] buf, int off, int len) throws IOException {
		int done = 0;
		int n;
		f.seek(pos);
		while (done < len && (n = f.read(buf, off + done, len - done)) > 0) {
			done += n;
		}

		Arrays.fill(buf, off + done, off + len, (byte) 0);
	}
}
