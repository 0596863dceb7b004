package alvodor;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Virtual media on the wire. Integers are big-endian; every message is an extended message
 * (D6 | u32 id | u32 len | payload, CRfbClient.sendExtendProtocol, payload not encrypted).
 *
 * Mount, client -> device, id 3 (Extend_StartVM):
 *     u32 volumeId | u8 media (0 disk, 1 CD-ROM) | u8 readOnly (0 or 1) | u32 bytesPerSector | u32 totalSectors
 *   then control message 8 (C9 enc(08 00 00)), which also starts the 20-s ping. The device attaches
 *   the volume to the target's USB and sends Extend_UserConfig (7) with vm_status 1; if it refuses,
 *   it sends vm_status 0 instead. It sends vm_status 0 only when it detaches.
 * Sector requests, device -> client, id 13 (Extend_VMMode):
 *     u8 op | u32 volumeId | u32 startSector | u32 sectorCount [| data]
 *   op 1 reads sectorCount (1..128) sectors; op 2 writes them, data = sectorCount * bytesPerSector bytes.
 * Reply to each request, client -> device, id 13:
 *     u8 op | u32 volumeId | u32 startSector | u32 sectorCount | u8 status [| data]
 *   status 0 done (a read carries the data); 1 refused: unknown volume, sectors out of range, wrong
 *   data length, or a write to a read-only volume.
 * Unmount: control message 7 (VMEDIA while mounted) has the device detach the volume and send
 *   vm_status 0; the client then writes the target's changes back into the local folder. The client
 *   does the same when the session ends.
 */

/**
 * Virtual-media session: hands the mounted volume to the device and serves its sector requests.
 */
public class CVMManager {
	private static final int MAX_SECTORS = 128;
	private static CVMManager instance = null;
	private FileSystemProxy volume = null;

	public static synchronized CVMManager getInstance() {
		if (instance == null) {
			instance = new CVMManager();
		}

		return instance;
	}

	/**
	 * Announces the volume and has the device attach it; a volume still held is unmounted first.
	 */
	synchronized void mount(FileSystemProxy fsp) {
		doUnmount();
		volume = fsp;
		GenFileSys gfs = fsp.getGenFileSys();
		byte[] msg = new byte[14];
		CTools.putIntBig(msg, 0, fsp.getFileId());
		msg[4] = (byte) (gfs.imageFile.getVolumeType() == 7 ? 1 : 0);
		msg[5] = (byte) (gfs.readOnly ? 1 : 0);
		CTools.putIntBig(msg, 6, fsp.getBPB().bytesPerSector);
		CTools.putIntBig(msg, 10, fsp.getBPB().totalSectors);
		try {
			ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_StartVM, msg, 0, msg.length, false);
			ClientFrame.m_rfb.sendControlMsg(8);
		} catch (Exception ex) {
			Logger.getLogger(CVMManager.class.getName()).log(Level.SEVERE, null, ex);
			doUnmount();
		}
	}

	/**
	 * One sector request of the device (extended message 13); the buffer is only read during the
	 * call.
	 */
	synchronized void handleRequest(byte[] buffer, int size) {
		if (size < 13) {
			return;
		}

		int op = buffer[0];
		int start = CTools.getIntBig(buffer, 5);
		int count = CTools.getIntBig(buffer, 9);
		VMDataStruct read = null;
		int status = 1;
		try {
			if (volume != null && CTools.getIntBig(buffer, 1) == volume.getFileId() && count >= 1
					&& count <= MAX_SECTORS && start >= 0 && start <= volume.getBPB().totalSectors - count) {
				if (op == 1) {
					read = volume.needToRead(start, count);
					status = 0;
				} else if (op == 2 && !volume.getGenFileSys().readOnly
						&& size - 13 == count * volume.getBPB().bytesPerSector) {
					volume.needToWrite(start, count);
					volume.setWriteData(buffer, 13, size - 13);
					status = 0;
				}
			}
		} catch (RuntimeException ex) {
			Logger.getLogger(CVMManager.class.getName()).log(Level.SEVERE, null, ex);
			read = null;
			status = 1;
		}

		int length = read != null ? read.length : 0;
		byte[] reply = new byte[14 + length];
		System.arraycopy(buffer, 0, reply, 0, 13);
		reply[13] = (byte) status;
		if (read != null) {
			System.arraycopy(read.data, read.offset, reply, 14, length);
		}

		try {
			ClientFrame.m_rfb.sendExtendProtocol(CRfbClient.Extend_VMMode, reply, 0, reply.length, false);
		} catch (Exception ex) {
			Logger.getLogger(CVMManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * The device no longer has the volume (vm_status 0): the ping stops and the target's changes
	 * are written back into the local folder.
	 */
	public synchronized void doUnmount() {
		if (volume == null) {
			return;
		}

		ClientFrame.m_rfb.m_PingTimer.stop();
		FileSystemProxy fsp = volume;
		volume = null;
		fsp.unmount();
	}

	// session end
	public void close() {
		doUnmount();
	}
}
