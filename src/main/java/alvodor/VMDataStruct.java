package alvodor;

/**
 * Sector data read for the device: data[offset..offset+length).
 */
public class VMDataStruct {
	public byte[] data;
	public int offset;
	public int length;
}
