/*
 * Wraps a GenFileSys that builds or mounts a FAT16 volume from a host folder or image and serves
 * it sector by sector. Reads go through needToRead. Writes need needToWrite first, then one or
 * more setWriteData chunks that are flushed once the announced length is reached. On unmount, when
 * the sector manager reports data to write back, the directory tree is read twice: once through
 * the pre-write data and original FAT, once through the current sectors and a FAT re-read from
 * them. New or changed files are then copied into the folder, and entries that vanished are
 * deleted at the end.
 */
package alvodor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.swing.JOptionPane;

public class FileSystemProxy {  
	/**
	 * Folder paths (Strings) of entries missing from the current tree, consumed in insertion order
	 * by unmount.
	 */
	private Vector pendingDeletePaths = new Vector();
	GenFileSys fs;
	private SectorDataManagerInterface sectorManager;
	private int result = 0;
	
	/**
	 * State of the pending write, set by needToWrite and consumed by setWriteData.
	 */
	private int writeStartSector, writeSectorCount;
	private int writeLength=0;
	private int writeOffset=0;
	private byte[] writeBuffer = new byte[1];
	/**
	 * fatOriginal is the FAT array fs16 held at unmount; fatCopy is the FAT as currently stored in
	 * the image sectors.
	 */
	private byte[] fatOriginal, fatCopy;
	// set when a part of the target's changes could not be written back
	private boolean writeBackFailed = false;
	
	/**
	 * Types 1, 3, 5, 6 and 7 store a status in result, while types 2 and 4 leave it at 0. Any
	 * other type builds nothing, but getAllInstance still runs.
	 */
	public static FileSystemProxy createFS(VolumeInformation info, ProgressObserver observer){
		FileSystemProxy f = new FileSystemProxy();
		//I have to set the genfile sys's observer.
		f.getGenFileSys().setObserver(observer);
		
		switch(info.getVolumeType()){
		case 1:			
			f.result = f.getGenFileSys().generateFullImageFileSystem(info);
			break;
			
		case 2:
			f.getGenFileSys().mountFullImageFromFileSystem(info);
			break;
			
		case 4:
			f.getGenFileSys().mountPartlyImageFromFileSystem(info);
			break;
			
		case 5:
			f.result = f.getGenFileSys().createNoImageReadOnlyFromFileSystem(info, false);
			break;
			
		case 6:
			f.result = f.getGenFileSys().createNoImageReadOnlyFromFileSystem(info, true);
			break;
		
		case 3:
			f.result = f.getGenFileSys().generatePartlyImageFileSystem(info);
			break;
			
		case 7:
			f.result = f.getGenFileSys().mountCDImage(info);
			break;
			
		default:
			;		
		}
		
		// Must follow the mount step so that the sector manager it caches belongs to the volume
		// just built.
		f.getAllInstance();
		return f;
	}
	
	private FileSystemProxy(){
		fs = new GenFileSys();
	}
	
	public static VolumeInformation getDefaultVolumeInformation(){
		VolumeInformation info = new VolumeInformation();
		
		// 7*1024*1024 = 7340032 bytes.
		info.setVolumeSize(7*1024*1024);
		info.setImgName("test.img");
		info.setPath("D:\\temp\\Picture\\adv");
		info.setVolumeType(1);
		return info;
	}

	public BPB getBPB(){
		return fs.getBPB();
	}
	
	public GenFileSys getGenFileSys(){
		return fs;
	}
	
	private void getAllInstance(){
		sectorManager = fs.getSectorDataManagerInterface();		
		fs.getFileSys();
	}
	
	/**
	 * Integer division floors: with 512 bytes per sector, address 1023 maps to sector 1 and 1024
	 * to sector 2.
	 */
	protected long convertAddrToSector(long addr){
		return addr/getBPB().bytesPerSector;
	}
	
	final void unmount() {
		if (sectorManager.needWriteBack()) {
			WaitWin w = new WaitWin(ClientFrame.getInstance(), false, false);
			w.setWaitText("Unmounting...");
			w.show();
			FileSys16 fs16 = this.fs.fileSys16;
			// Sized from the in-memory FAT; readSectors copies sectorsPerFat whole sectors into
			// it, so a shorter array makes arraycopy throw and marks the write-back failed.
			fatCopy = new byte[fs16.fat.length];
			fatOriginal = fs16.fat;

			// The FAT begins right after the boot sectors, so this reads it as the target left it,
			// including its chain changes.
			readSectors(fs16.bootSectorCount, this.fs.bpb.sectorsPerFat, fatCopy);

			// Cluster 0 is the root directory. Without the whole FAT nothing is written back.
			if (!writeBackFailed)
				extractDirectory(0, this.fs.imageFile.getPath());
			w.dispose();
			if (writeBackFailed)
				CTools.showMessageDialog(ClientFrame.getInstance(), "Some changes could not be written back to the folder.",
						"Virtual Media", JOptionPane.ERROR_MESSAGE);
		}	
		
		// Runs whether or not write-back happened, because extraction above still reads sectors
		// through the open image.
		if (this.fs.imageStream != null) {
			try {
				this.fs.imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Deletions come after the whole tree walk, so a removed entry is deleted only once every
		// new or changed file has been written.
		int size = pendingDeletePaths.size();

		for (int i = 0; i < size; i++) {
			String path = (String) pendingDeletePaths.get(i);
			deleteRecursive(new File(path));
		}
		
		// Fields are cleared, so this proxy cannot be used again after unmount.
		sectorManager.close();
		sectorManager = null;
		fs = null;
	}

	/**
	 * Copies whole sectors into data in order. Any exception ends the copy and marks the write-back
	 * failed.
	 */
	private void readSectors(int start, int secCount, byte[] data) {
		try {
			int pos = 0;
			byte[] sectorData = null;
			for (int i = start; i < start + secCount; i++) {
				sectorData = fs.getSectorDataForUSB(i);
				System.arraycopy(sectorData, 0, data, pos, fs.bpb.bytesPerSector);
				pos += fs.bpb.bytesPerSector;
			}

		} catch (Exception e) {
			e.printStackTrace();
			writeBackFailed = true;
		}
	}
	
	public int getFileId(){
		return fs.imageFile.getFileId();
	}	
	
    /**
     * Copies count sectors into a fresh buffer: start 100, count 4 and 512 bytes per sector give
     * 2048 bytes holding sectors 100 to 103.
     */
    public VMDataStruct needToRead(int startSector, int count){
    	VMDataStruct tmp = new VMDataStruct();
    	int bps = getBPB().bytesPerSector;
    	tmp.length = bps * count;
    	tmp.data = new byte[tmp.length];
    	tmp.offset = 0;
    	    	
    	byte[] sectorData;
    	
    	int pos=0;
    	sectorData =null;

		for (int i = 0; i < count; i++) {
			sectorData = fs.getSectorDataForUSB(i+startSector);
			System.arraycopy(sectorData, 0, tmp.data, pos, bps);
			pos += bps;
		}
		
		return tmp;	
	}
    
    /**
     * Resets writeOffset, so a write left incomplete by an earlier call is discarded; the buffer
     * only grows, with 10 spare bytes, and is never shrunk.
     */
    public void needToWrite(int sector, int count){
        writeStartSector = sector;
        writeSectorCount = count;
        
        writeLength = writeSectorCount * getBPB().bytesPerSector;
        writeOffset = 0;
        
        if(writeBuffer.length < writeLength){
        	writeBuffer = new byte[writeLength+10];
        }
    }
    
    public void setWriteData(byte[] data, int offs, int len){

    	System.arraycopy(data, offs, writeBuffer, writeOffset, len);
    	writeOffset += len;
    	
    	// Flushes only when the chunks sum to exactly writeLength: for 2 sectors of 512, chunks
    	// totalling 1024 write sector s from offset 0 and s+1 from offset 512.
    	if(writeOffset == writeLength){
    		int sCount = writeSectorCount;
    		int sLocation = writeStartSector;
    		
    		int sectorLength = getBPB().bytesPerSector;
    		int bufOffset=0;
    		
    		for(int i=0; i<sCount; i++){
    			int tmpSector=sLocation+i;
    			bufOffset=sectorLength*i;
    			fs.setSectorDataForUSB(tmpSector, writeBuffer, bufOffset);    
    		}    		
    	}
    }
    
    public int getResult(){
    	return result;
    }
    
    /**
     * Swaps the array fs16 uses for cluster lookups, so getNextClusterNum follows either the
     * pre-write chains or the ones now stored in the image.
     */
    private void selectFat(boolean copy) {
    	if (copy) {
    		fs.fileSys16.fat = fatCopy;
    	} else {
    		fs.fileSys16.fat = fatOriginal;
    	}
    }

    /**
     * Collects complete, validly named entries from a directory's sectors.
     */
    private void collectEntries(int startCluster, Vector results) {
		DIRStruct dir = new DIRStruct();

		BPB bpb = fs.bpb;
		FileSys16 fs16 = fs.fileSys16; 
		int currentSector = 0;

		int curClusterNum;
		int sectorCount = bpb.sectorsPerCluster;
		
		// The root directory has a fixed region outside the cluster area, so its start sector and
		// length come from fs16 rather than from the chain.
		if (startCluster == 0) {
			// If startCluster is zero, this is the root folder.
			currentSector = fs16.rootDirStart;
			sectorCount = fs16.rootDirSectors;
		}

	
		for(curClusterNum=startCluster;curClusterNum !=-1;curClusterNum= fs16.getNextClusterNum(curClusterNum))
		{
			if (startCluster != 0)
				currentSector = fs16.clusterToSector(curClusterNum);

			for (int s = 0; s < sectorCount; s++) {
				int pos;
				byte[] tmpData = fs.getSectorDataForUSB(s + currentSector);

				int status;
				pos = 0;

				// pos must land exactly on bytesPerSector to leave this loop, so the sector size
				// must be a multiple of DIRStruct.getMySize().
				while (true){
					status = dir.readDIR(tmpData, pos);
					pos += DIRStruct.getMySize();
					
					// readDIR reports FINISHEREAD once an entry is complete; other statuses keep
					// the same dir accumulating across slots. A new object is allocated only when
					// one is kept, so stored entries are never reset.
					if (status == DIRStruct.FINISHEREAD) {
						if (dir.isValidName(dir.nameBytes)) {
							results.add(dir);
							
							dir = new DIRStruct();
						}
						dir.reset();
					}
												
					if (pos == bpb.bytesPerSector) {
						break;
					}					
				}
			}
		}
	}

    /**
     * Recursively brings pathToFolder in line with the directory at startCluster.
     */
    private void extractDirectory(int startCluster, String pathToFolder) {
    	Vector entries1 = new Vector();
		Vector entries2 = new Vector();
		
		// The order matters: the first pass sees the data before write-back with the original FAT,
		// the second sees current data with the re-read FAT. The FAT copy is left selected, so
		// isFileChanged, extractFile and nested calls follow the target's chains.
		sectorManager.disableRead_WritebackData(true);
		selectFat(false);
		collectEntries(startCluster, entries1);
		
		sectorManager.disableRead_WritebackData(false);
		selectFat(true);
		collectEntries(startCluster, entries2);
	
		DIRStruct dir1, dir2;
		
		int size = entries2.size();
		
		for (int i = 0; i < size; i++) {
			dir2 = (DIRStruct) entries2.get(i);
			
			// 0x08 is the volume label attribute. A label entry is no file.
			if (!isPlainName(dir2.getName()) || (dir2.attributes & DIRStruct.ATTR_VOLUME_ID) != 0)
				continue;
			
			// A file of the same name blocks the directory, so it is deleted first; the directory
			// is then created if absent and filled by recursion.
			if ((dir2.attributes & DIRStruct.ATTR_DIRECTORY) != 0) {
				String dirPath = pathToFolder + File.separator + dir2.getName();
				File dir = new File(dirPath);

				if (dir.isDirectory() == false) {
					dir.delete();
				}
				
				if (dir.exists() == false) {
					dir.mkdir();
				}	

				if (!dir2.getName().equals(".") && !dir2.getName().equals("..")) 
					extractDirectory(dir2.getFirstCluster(), dirPath);				
			} 
			else {
				if (isFileChanged(dir2, pathToFolder)) {
					extractFile(dir2, pathToFolder);
				}
			}
		}

		// Old entries with no same-named current entry were removed by the target. A match is
		// taken out of entries2, so each current entry matches at most one old one.
		size = entries1.size();

		for (int i = 0; i < size; i++) {
			dir1 = (DIRStruct) entries1.get(i);
			boolean found = false;

			if (!isPlainName(dir1.getName()) || (dir1.attributes & DIRStruct.ATTR_VOLUME_ID) != 0)
				continue;
					
			int size2 = entries2.size();
			
			for (int k = 0; k < size2; k++) {
				dir2 = (DIRStruct) entries2.get(k);
	
				if (dir1.getName().equals(dir2.getName())) {
					found = true;
					entries2.remove(k);
					break;
				}
			}

			if (found == false) {
				// removed entries are deleted in unmount(), after the whole tree has been extracted
				String dirPath = pathToFolder + File.separator + dir1.getName();
				
				pendingDeletePaths.add(dirPath);
			}
		}
	}

    /**
     * Rejects null, empty, dot names and any name holding a separator or NUL, so the joined path
     * stays one level below pathToFolder.
     */
    private static boolean isPlainName(String name) {
    	return name != null && name.length() > 0
    			&& !name.equals(".") && !name.equals("..")
    			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
    			&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Depth first: File.delete fails on a non-empty directory, so the children are removed before
     * startFile.
     */
    private void deleteRecursive(File startFile){
    	File [] files;
        if ( !startFile.exists() ) { 
        	return;
         }
        
        if ( startFile.isDirectory() ) {
            files = startFile.listFiles();
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursive(files[i]);
                } else files[i].delete();
            }
        }
        startFile.delete();
    }

	/**
	 * Checks run from cheap to costly: absent, a directory in the way (deleted here), size
	 * mismatch, write time, then any dirty cluster in the chain. It returns false only when all of
	 * them pass.
	 */
	private boolean isFileChanged(DIRStruct dir2, String pathToFolder) {
		String extractFile = pathToFolder + File.separator + dir2.getName();
		FileSys16 fs16 = fs.fileSys16;
		File file = new File(extractFile);
		int cluster;
		
		if (file.exists() == false) {
			return true;
		}
		
		if(file.isDirectory()){
			deleteRecursive(new File(extractFile));
			return true;
		}
		
		if(file.length() != dir2.fileSize){
			return true;
		}		
					
		if (dir2.differsFromWriteTime(file.lastModified())) {
			return true;
		}
			
		cluster = dir2.getFirstCluster();
			
		while (cluster != -1) {
            if(sectorManager.isClusterDirty(cluster)){
            	return true;
            }

            cluster = fs16.getNextClusterNum(cluster);
		}
		return false;
	}

	/**
	 * Streams the file's cluster chain into a temp file in the same folder, then moves it over the
	 * target path.
	 */
	private void extractFile(DIRStruct dir2, String pathToFolder) {
		BufferedOutputStream output = null;
		File tmp = null;
		try{
		BPB bpb;

		FileSys16 fs16 = fs.fileSys16;
		bpb = fs.bpb;
		int clusterNum, sNum;
		byte[] sectorData;
		String extractFile;		
		
		extractFile = pathToFolder + File.separator + dir2.getName();
		
		File f = new File(extractFile);
		// sectors the target left unchanged may be read from f itself, so f is replaced at the end
		tmp = File.createTempFile("vmedia", ".tmp", f.getParentFile());
		output = new BufferedOutputStream(new FileOutputStream(tmp), 4096);
		
		int pos, toWrite;
		
		clusterNum = dir2.getFirstCluster();
		pos = 0;
		int len = dir2.fileSize;
		
		while (clusterNum != -1) {
			// Convert the cluster number to sector number
			sNum = fs16.clusterToSector(clusterNum);
			int count = bpb.sectorsPerCluster;

			for (int i = 0; i < count; i++) {
				// Input- Sector Number
				sectorData = fs.getSectorDataForUSB(i + sNum);
				
				// A null sector writes nothing and does not advance pos.
				if (sectorData != null) {
					toWrite = bpb.bytesPerSector;
					/*
					 * if we exceeded the total size of the file 
					 * limit to the diff.
					 */
					if ((pos + toWrite) > len) {
						// Trims the last sector: a 1300-byte file with 512-byte sectors writes
						// 512, 512 and 276 bytes, and pos then equals len.
						toWrite = len - pos;
					}
					
					output.write(sectorData, 0, toWrite);
					pos += toWrite;

					if (pos == len) {
						output.close();
						break;
					}
				}
			}
			clusterNum = fs16.getNextClusterNum(clusterNum);
		}
		output.close();
		// REPLACE_EXISTING overwrites the old copy only after the new one is fully written.
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}catch(Exception e)
	{
		// f keeps what it had; the partial copy is dropped
		e.printStackTrace();
		writeBackFailed = true;
		try {
			if (output != null)
				output.close();
		} catch (IOException x) {
		}
		if (tmp != null)
			tmp.delete();
	}
}

}
