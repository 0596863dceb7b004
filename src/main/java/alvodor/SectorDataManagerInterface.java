package alvodor;

/**
 * Sector store behind FileSys16: the data a volume had when it was mounted, and the target's
 * writes kept apart from it.
 */
public interface SectorDataManagerInterface {
	// one sector as it is now, or as it was at mount while disableRead_WritebackData(true) is on
	byte[] getSectorData(int sector);

	// stores one sector of the volume being built (data[offset..offset+bytesPerSector))
	void setSectorData(int sector, byte[] data, int offset);

	// boot, FAT and root sectors as stored in the image
	void getBootSectorData(int sector, byte[] data, int offset);

	void setBootSectorData(int sector, byte[] data, int offset);

	void getReversedFatData(byte[] data);

	void setReversedFatData(byte[] data, int length);

	int fflush();

	// true: read the data as it was at mount; false: read the target's writes too
	void disableRead_WritebackData(boolean disable);

	boolean needWriteBack();

	boolean isClusterDirty(int cluster);

	void close();
}
