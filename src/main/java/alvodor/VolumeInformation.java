package alvodor;

import lombok.Getter;
import lombok.Setter;

/**
 * What to mount: the volume type (1-7, see FileSystemProxy.createFS), its size, the image file and
 * the local folder that changes are written back to.
 */
@Getter
@Setter
public class VolumeInformation {
	private static int lastFileId = 0;

	private int volumeType;
	private long volumeSize;
	private String imgName;
	private String path;
	// identifies this volume to the device
	private final int fileId = ++lastFileId;
}
