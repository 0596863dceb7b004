package alvodor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * One virtual-media volume: a FAT16 file system built from a local folder or read from an image
 * (or a CD image served as it is), with its sector store.
 */
public class GenFileSys {
	FileSys16 fileSys16 = new FileSys16();
	BPB bpb = fileSys16.getBPB();
	// what was mounted; getPath() is the folder that changes are written back to
	VolumeInformation imageFile;
	RandomAccessFile imageStream;
	// types 6 and 7: the target may not write
	boolean readOnly = false;
	private ImageSectorDataManager sectorManager;
	private ProgressObserver observer;
	private long totalBytes;
	private long doneBytes;
	private int percent;

	public void setObserver(ProgressObserver observer) {
		this.observer = observer;
	}

	public BPB getBPB() {
		return bpb;
	}

	public FileSys16 getFileSys() {
		return fileSys16;
	}

	// null when the volume could not be set up
	public SectorDataManagerInterface getSectorDataManagerInterface() {
		return sectorManager;
	}

	// type 1: the folder's files are copied into a new image
	public int generateFullImageFileSystem(VolumeInformation info) {
		return build(info, ImageSectorDataManager.NEW_IMAGE, true);
	}

	// type 3: the image gets the FAT and the directories; file data is read from the folder
	public int generatePartlyImageFileSystem(VolumeInformation info) {
		return build(info, ImageSectorDataManager.NEW_IMAGE, false);
	}

	// types 5 and 6: FAT and directories in memory; file data is read from the folder
	public int createNoImageReadOnlyFromFileSystem(VolumeInformation info, boolean readOnly) {
		this.readOnly = readOnly;
		return build(info, ImageSectorDataManager.NO_IMAGE, false);
	}

	// type 2: an image made by type 1
	public int mountFullImageFromFileSystem(VolumeInformation info) {
		return mountImage(info, false);
	}

	// type 4: an image made by type 3, with the folder it was made from
	public int mountPartlyImageFromFileSystem(VolumeInformation info) {
		return mountImage(info, true);
	}

	// type 7: the image's 2048-byte sectors are served as they are
	public int mountCDImage(VolumeInformation info) {
		imageFile = info;
		readOnly = true;
		int result = newSectorManager(info.getImgName(), ImageSectorDataManager.OPEN_IMAGE);
		bpb.bytesPerSector = 2048;
		bpb.totalSectors = (int) (new File(info.getImgName()).length() / bpb.bytesPerSector);
		return finish(bpb.totalSectors > 0 ? result : -1);
	}

	public byte[] getSectorDataForUSB(int sector) {
		return sectorManager.getSectorData(sector);
	}

	public void setSectorDataForUSB(int sector, byte[] data, int offset) {
		sectorManager.setWriteBackData(sector, data, offset);
	}

	/**
	 * Builds a FAT16 volume of info's size from info's folder; with copyData the files' data is
	 * written into the volume, otherwise it is read from the folder while mounted. Returns 0,
	 * FileSys16.NOROOM when the folder does not fit, or -1.
	 */
	private int build(VolumeInformation info, int mode, boolean copyData) {
		imageFile = info;
		File folder = new File(info.getPath());
		fileSys16.loadDefaultBPB(2, info.getVolumeSize());
		if (!folder.isDirectory() || bpb.getFATType() != 2) {
			return -1;
		}

		fileSys16.format();
		String imagePath = mode == ImageSectorDataManager.NO_IMAGE ? null : info.getImgName();
		int result = newSectorManager(imagePath, mode);
		try {
			if (result == 0) {
				totalBytes = folderSize(folder);
				result = addFolder(folder, "", copyData);
			}

			if (result == 0 && imagePath != null) {
				fileSys16.writeFATToSector();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = -1;
		}

		if (!copyData) {
			sectorManager.folder = info.getPath();
		}

		if (finish(result) != 0 && imagePath != null) {
			new File(imagePath).delete();
		}

		return result;
	}

	private int mountImage(VolumeInformation info, boolean partly) {
		imageFile = info;
		int result = newSectorManager(info.getImgName(), ImageSectorDataManager.OPEN_IMAGE);
		try {
			if (result == 0) {
				fileSys16.loadBPBFromImage(partly);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			result = -1;
		}

		if (bpb.getFATType() != 2 || bpb.bytesPerSector != 512 || !new File(info.getPath()).isDirectory()) {
			result = -1;
		}

		if (partly) {
			sectorManager.folder = info.getPath();
		}

		return finish(result);
	}

	// a sector store on the image at path (in memory for NO_IMAGE); -1 if it cannot be opened
	private int newSectorManager(String path, int mode) {
		sectorManager = new ImageSectorDataManager();
		fileSys16.setSectorManagerInstance(sectorManager);
		try {
			sectorManager.init(fileSys16, path, mode);
			return 0;
		} catch (UncheckedIOException e) {
			return -1;
		}
	}

	// keeps the sector store when result is 0, otherwise closes it
	private int finish(int result) {
		if (result == 0) {
			imageStream = sectorManager.image;
		} else {
			sectorManager.close();
			sectorManager = null;
		}

		return result;
	}

	private int addFolder(File dir, String path, boolean copyData) throws IOException {
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			String name = path + "\\" + list[i].getName();
			int result = 0;
			if (list[i].isDirectory()) {
				result = fileSys16.mkdir(name) == null ? FileSys16.NOROOM : addFolder(list[i], name, copyData);
			} else if (!list[i].isFile()) {
				continue;
			} else if (list[i].length() > Integer.MAX_VALUE) {
				result = FileSys16.NOROOM;
			} else if (copyData) {
				result = copyFile(list[i], name);
			} else {
				result = fileSys16.createFile(name, (int) list[i].length(), list[i].lastModified());
				progress(list[i].length());
			}

			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	private int copyFile(File file, String name) throws IOException {
		int fileNum = fileSys16.createFile(name);
		if (fileNum < 0) {
			return FileSys16.NOROOM;
		}

		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (fileSys16.writeFile(fileNum, buffer, 0, n) != n) {
					return FileSys16.NOROOM;
				}

				progress(n);
			}
		}

		return fileSys16.closeFile(fileNum);
	}

	private static long folderSize(File dir) {
		long size = 0;
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			size += list[i].isDirectory() ? folderSize(list[i]) : list[i].length();
		}

		return size;
	}

	private void progress(long bytes) {
		doneBytes += bytes;
		int now = totalBytes == 0 ? 100 : (int) (doneBytes * 100 / totalBytes);
		if (observer != null && now != percent) {
			percent = now;
			observer.setProgress(now);
		}
	}
}
