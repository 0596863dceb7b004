package alvodor;

/**
 * An open-file slot of FileSys16, or the result of a cluster look-up (fullName and position).
 */
public class MyFile {
	// 0 free, 1 open
	public int status = 0;
	public int accessType;
	public DIRStruct dir;
	// sector and index of the file's short entry in its directory
	public int dirSector;
	public int dirIndex;
	public int startSector;
	public int currentSector;
	public int sectorOffset;
	public long position;
	public String fullName;
}
