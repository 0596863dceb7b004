/*
 * Models a FAT16 volume that keeps its boot sector, one FAT copy and its fixed root directory in
 * memory arrays, while data-area sectors go through a SectorDataManagerInterface. getSectorData
 * and writeSector send any absolute sector number to the right place, so the directory and file
 * code works only in sector numbers. Besides the FAT, it keeps a reversed table of back links, so
 * getFileFromCluster can walk from a cluster to the head of its chain and then rebuild a path
 * through the parent's entries and their .. links. A new volume needs loadDefaultBPB or setBPB,
 * then format, then an attached sector manager before mkdir or createFile run; an existing image
 * needs the manager attached and initialised before loadBPBFromImage. Metadata changes stay in
 * memory until writeFATToSector or writeFATToFile stores the boot sector, the FAT copies, the root
 * directory and the reversed table.
 */
package alvodor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class FileSys16 {
    /**
     * Boot parameters from which every layout field below is derived; setBPB replaces them, and
     * loadDefaultBPB and loadBPBFromImage fill them in place.
     */
    private BPB bpb = new BPB();
    /**
     * Open-file handles: status 0 marks a free slot and 1 an open one; createFile(path) takes the
     * first free slot and closeFile releases it.
     */
    private MyFile[] files = new MyFile[16];
    /**
     * In-memory image of one FAT, with 2-byte little-endian entries indexed by cluster number;
     * every FAT copy on the volume maps onto this single array.
     */
    byte[] fat;
    // FAT-shaped table that links each cluster back to its predecessor
    private byte[] reversedFat;
    /**
     * Root directory region, rootDirSectors sectors long and fixed in size, unlike subdirectories,
     * which grow along their cluster chain.
     */
    byte[] rootDir;
    /**
     * Boot sector buffer, created by getBootBytes as 512 bytes and refilled from bpb on each call.
     */
    private byte[] bootBytes = null;
    int rootDirSectors;
    private int dataSectors;
    private int clusterCount;
    private int reservedSectors;
    /**
     * First root-directory sector, just after the reserved sectors and all FAT copies; resolvePath
     * starts every lookup here.
     */
    int rootDirStart;
    /**
     * First sector of cluster 2; clusterToSector and clusterOfSector convert around it.
     */
    private int dataStart;
    int clusterSize;
    /**
     * bootSectorCount, fatEndSector and rootEndSector are the region limits used by
     * judgeSectorType; only format and loadBPBFromImage set them, and until then all three are 0,
     * so every sector counts as data.
     */
    int bootSectorCount;
    int fatEndSector;
    private int rootEndSector;
    private long volumeSize = 0;
    private SectorDataManagerInterface sectorManager;
    /**
     * Next-fit cursor for allocateCluster, left on the last cluster it handed out; 0 means nothing
     * has been allocated yet.
     */
    private int scanStartNum = 0;
    /**
     * One-entry cache for createEntryWithTimes: the last parent path resolved and its sector, so
     * consecutive entries in one directory skip resolvePath.
     */
    private String parentName;
    private int parentSector;
    /**
     * Cache for getFileFromCluster: the parent directory cluster last resolved and its path; the
     * start value -100 matches no cluster, so the first lookup always builds a full path.
     */
    private String currentName = null;
    private int currentCluster = -100;
    /**
     * Time kinds passed to DIRStruct.setTime; a handle's accessType holds one of them, and
     * closeFile stamps it.
     */
    public static final int FILE_READ = DIRStruct.READ_TIME;
    public static final int FILE_WRITE = DIRStruct.WRITE_TIME;
    public static final int FILE_CREATE = DIRStruct.CREATE_TIME;
    /**
     * Region codes returned by judgeSectorType and switched on by getCache and getCacheOffset.
     */
    public static final int BOOTDATA = 1;
    public static final int FATDATA = 2;
    public static final int ROOTDATA = 3;
    public static final int NORMALDATA = 4;
    /**
     * Return code of createFile and closeFile when an entry, slot, cluster or sector cannot be
     * obtained.
     */
    public static final int NOROOM = -2;

    /**
     * Fills every handle slot, so createFile can test status without null checks.
     */
    FileSys16() {
        for (int index = 0; index < files.length; index++) {
            files[index] = new MyFile();
        }
    }

    /**
     * Recomputes the layout at once, but the fat and rootDir arrays keep their old sizes until
     * format, or initFATTable and initRootDirectory, run.
     */
    public void setBPB(BPB b) {
        bpb = b;
        updateLayout();
    }

    public void setSectorManagerInstance(SectorDataManagerInterface m) {
        sectorManager = m;
    }

    public void setVolumeSize(long v) {
        volumeSize = v;
    }

    public long getVolumeSize() {
        return volumeSize;
    }

    public BPB getBPB() {
        return bpb;
    }

    /**
     * Fills the BPB for a volume of capacity bytes with 512-byte sectors; BPB's own capacity
     * calculations give sectors per cluster and the boot fields, and updateLayout then sets the
     * FAT type again from the resulting cluster count.
     */
    public BPB loadDefaultBPB(int fatType, long capacity) {
        bpb.setFATType(2);
        bpb.loadDefault();
        bpb.setVolume("NO NAME");
        bpb.bytesPerSector = 512;
        bpb.sectorsPerCluster = bpb.calculateSecPerClus(capacity, bpb.bytesPerSector);
        bpb.calculateBootSector(capacity);
        updateLayout();
        volumeSize = capacity;
        return bpb;
    }

    /**
     * Mounts an existing image. The first sector goes into a 1024-byte buffer so readBPB can parse
     * it before the real sector size is known; the fields are range-checked, and then the FAT and
     * root directory are read in sector order, all through the sector manager.
     */
    public BPB loadBPBFromImage(boolean readReversedFAT) {
        int sector = 0;
        bpb.bytesPerSector = 1024;
        byte[] tempBoot = new byte[bpb.bytesPerSector];
        sectorManager.getBootSectorData(sector, tempBoot, 0);
        sector++;
        bpb.readBPB(tempBoot, 0);
        // Accepts only a power-of-two sector size from 512 to 4096, a power-of-two cluster of 1 to
        // 128 sectors, and exactly one reserved sector, because the FAT reads below start at
        // sector 1.
        if (bpb.bytesPerSector < 512 || bpb.bytesPerSector > 4096
                || (bpb.bytesPerSector & (bpb.bytesPerSector - 1)) != 0
                || bpb.sectorsPerCluster < 1 || bpb.sectorsPerCluster > 128
                || (bpb.sectorsPerCluster & (bpb.sectorsPerCluster - 1)) != 0
                || bpb.reservedSectors != 1 || bpb.fatCount < 1
                || bpb.sectorsPerFat < 1 || bpb.rootEntryCount < 0
                || bpb.totalSectors < 1) {
            throw new IllegalArgumentException("invalid BPB in image");
        }

        // The boot buffer is rebuilt from the parsed BPB, not copied byte for byte from the image.
        bootBytes = getBootBytes();
        volumeSize = (long) bpb.totalSectors * bpb.bytesPerSector;
        updateLayout();
        // A negative data area means the metadata regions claim more sectors than the volume has.
        if (dataSectors < 0) {
            throw new IllegalArgumentException("invalid BPB in image");
        }

        // Allocates fat and reversedFat, both zeroed, sized sectorsPerFat × bytesPerSector, before
        // the loop fills fat.
        initFATTable();

        // Only the first FAT copy is read into fat.
        for (int i = 0; i < bpb.sectorsPerFat; i++) {
            sectorManager.getBootSectorData(sector, fat, i * bpb.bytesPerSector);
            sector++;
        }

        // skip the extra FAT copies
        sector += bpb.sectorsPerFat * (bpb.fatCount - 1);
        // initRootDirectory also writes the default marks into FAT entries 0 and 1, replacing the
        // values just read from the image.
        initRootDirectory();

        for (int i = 0; i < rootDirSectors; i++) {
            sectorManager.getBootSectorData(sector, rootDir, i * bpb.bytesPerSector);
            sector++;
        }

        // Without this read, reversedFat stays zero apart from the entries initRootDirectory
        // marks, so getPreClusterNum returns 0 for data clusters.
        if (readReversedFAT) {
            sectorManager.getReversedFatData(reversedFat);
        }

        // Region limits for judgeSectorType, computed the same way as in format.
        bootSectorCount = bootBytes.length / bpb.bytesPerSector;
        fatEndSector = bootSectorCount + fat.length / bpb.bytesPerSector * bpb.fatCount;
        rootEndSector = fatEndSector + rootDir.length / bpb.bytesPerSector;
        return bpb;
    }

    /**
     * Writes the current BPB into the boot buffer on every call and returns that buffer itself, so
     * getSectorData(0) and getCache hand out the live array.
     */
    public byte[] getBootBytes() {
        if (bootBytes == null) {
            bootBytes = new byte[512];
        }

        bpb.writeBPB(bootBytes, 0);
        return bootBytes;
    }

    // derives the volume layout and FAT type from the current BPB
    private void updateLayout() {
        // Root size rounds up to whole sectors, with each entry 32 bytes (shift by 5): 512 entries
        // give 16384 bytes, 32 sectors of 512; 500 entries give (16000 + 511) / 512 = 32 as well.
        rootDirSectors = ((bpb.rootEntryCount << 5) + (bpb.bytesPerSector - 1)) / bpb.bytesPerSector;
        dataSectors = bpb.totalSectors - (bpb.reservedSectors + bpb.fatCount * bpb.sectorsPerFat + rootDirSectors);
        clusterCount = dataSectors / bpb.sectorsPerCluster;
        // The cluster count chooses FAT type 1, 2 or 3. For example, 10240 sectors with 1
        // reserved, two 20-sector FATs and 32 root sectors leave 10167 data sectors; at 4 sectors
        // per cluster that is 2541 clusters, below 4085, so type 1.
        if (clusterCount < 4085) {
            bpb.setFATType(1);
        } else if (clusterCount >= 65525) {
            bpb.setFATType(3);
        } else {
            bpb.setFATType(2);
        }

        reservedSectors = bpb.reservedSectors;
        // The on-volume order is reserved sectors, all FAT copies, the root region, then data;
        // with the figures above, root starts at 41 and data at 73.
        rootDirStart = bpb.reservedSectors + bpb.fatCount * bpb.sectorsPerFat;
        dataStart = rootDirStart + rootDirSectors;
        clusterSize = bpb.bytesPerSector * bpb.sectorsPerCluster;
    }

    /**
     * Maps an absolute sector to its cluster. Any sector before the data area, the root included,
     * gives 0, and callers treat 0 as the root. With dataStart 73 and 4 sectors per cluster,
     * sector 81 gives (81 − 73) / 4 + 2 = cluster 4.
     */
    final int clusterOfSector(long sector) {
        if (sector < dataStart) {
            return 0;
        }

        int cluster = (int) ((sector - dataStart) / bpb.sectorsPerCluster + 2);
        // Guards against a negative value after the narrowing cast from long.
        if (cluster < 0) {
            cluster = 0;
        }

        return cluster;
    }

    /**
     * Inverse of clusterOfSector for clusters 2 and up: with the same figures, cluster 4 starts at
     * 73 + 2 × 4 = 81. There is no range check, so cluster -1 gives a sector before the data area.
     */
    final int clusterToSector(int cluster) {
        return dataStart + (cluster - 2) * bpb.sectorsPerCluster;
    }

    /**
     * Position of a data sector inside its cluster, 0 for the first; meaningful only for sectors
     * at or after dataStart.
     */
    final int offsetInCluster(int i) {
        return (i - dataStart) % bpb.sectorsPerCluster;
    }

    /**
     * Returns one sector's bytes from wherever they live: sector 0 from the boot buffer, FAT and
     * root sectors as fresh copies of the in-memory tables, and data sectors from the sector
     * manager. Callers edit the result and pass it to writeSector.
     */
    byte[] getSectorData(int sector) {
        if (sector == 0) {
            return getBootBytes();
        } else if (sector < rootDirStart) {
            byte[] tempFat = new byte[bpb.bytesPerSector];
            int offsetSect = sector - reservedSectors;
            // The modulo folds every FAT copy onto the single array: with 20 sectors per FAT,
            // sectors 1 and 21 both read table sector 0.
            int fatOffset = offsetSect % bpb.sectorsPerFat;
            int offset = fatOffset * bpb.bytesPerSector;
            System.arraycopy(fat, offset, tempFat, 0, bpb.bytesPerSector);
            return tempFat;
        } else if (sector < dataStart) {
            byte[] tempRootDir = new byte[bpb.bytesPerSector];
            int rootDirOffset = sector - rootDirStart;
            int offset = rootDirOffset * bpb.bytesPerSector;
            System.arraycopy(rootDir, offset, tempRootDir, 0, bpb.bytesPerSector);
            return tempRootDir;
        } else {
            return sectorManager.getSectorData(sector);
        }
    }


    /**
     * Counterpart of getSectorData. FAT and root sectors go into the in-memory tables and reach
     * the image only through writeFATToSector, while data sectors go straight to the manager.
     * Sector 0 is refused with -1, since the boot sector changes only through the BPB.
     */
    private int writeSector(int sector, byte[] sectorData) {
        if (sector == 0) {
            return -1;
        } else if (sector < rootDirStart) {
            int offsetSect = sector - reservedSectors;
            int fatOffset = offsetSect % bpb.sectorsPerFat;
            int offset = fatOffset * bpb.bytesPerSector;
            System.arraycopy(sectorData, 0, fat, offset, bpb.bytesPerSector);
            return 0;
        } else if (sector < dataStart) {
            int rootDirOffset = sector - rootDirStart;
            int offset = rootDirOffset * bpb.bytesPerSector;
            System.arraycopy(sectorData, 0, rootDir, offset, bpb.bytesPerSector);
            return 0;
        } else {
            sectorManager.setSectorData(sector, sectorData, 0);
            return 0;
        }
    }

    /**
     * Follows the FAT: reads the 16-bit little-endian entry for clusterNum and returns -1 for a
     * cluster outside the table or an end-of-chain value from 0xFFF8 to 0xFFFF. A free entry comes
     * back as 0.
     */
    int getNextClusterNum(int clusterNum) {
        int fatEntrySize = bpb.getFATEntrySize();
        // The long product stops a very large clusterNum from wrapping around the length check.
        if (clusterNum < 0 || (long) clusterNum * fatEntrySize + 2 > fat.length) {
            return -1;
        }

        short s = (short) CTools.getShortLittle(fat, clusterNum * fatEntrySize);
        int u = s & 65535;
        return u >= 65528 && u <= 65535 ? -1 : u;
    }

    /**
     * The same lookup on reversedFat gives the cluster that links to clusterNum. A chain head from
     * allocateCluster(0) stores 0xFFFF and so gives -1, while createFile points a file's first
     * cluster at its parent directory's cluster.
     */
    int getPreClusterNum(int clusterNum) {
        int fatEntrySize = bpb.getFATEntrySize();
        if (clusterNum < 0 || (long) clusterNum * fatEntrySize + 2 > reversedFat.length) {
            return -1;
        }

        short s = (short) CTools.getShortLittle(reversedFat, clusterNum * fatEntrySize);
        int u = s & 65535;
        return u >= 65528 && u <= 65535 ? -1 : u;
    }

    /**
     * Next-fit allocation: scans from scanStartNum for a zero FAT entry, marks it 0xFFFF, links it
     * after pre in both tables and returns its number. It returns -1 when clusters 2 to
     * clusterCount + 1 are all taken; pre 0 starts a new chain, whose reversed entry is 0xFFFF.
     */
    private int allocateCluster(int pre) {
        // The first allocation seeds the cursor from pre; with pre 0 the scan starts at entry 0,
        // and the marks initRootDirectory put in entries 0 and 1 make it move on to cluster 2.
        if (scanStartNum == 0) {
            scanStartNum = pre;
        }

        int i;
        for (i = scanStartNum; i < clusterCount + 2; ++i) {
            // A zero entry is free; cluster i's entry is at byte i × 2.
            if (CTools.getShortLittle(fat, i << 1) == 0) {
                CTools.putShortLittle(fat, i * bpb.getFATEntrySize(), 65535);
                // The cursor stays on the cluster just taken, so the next scan tests it first and
                // steps past it.
                scanStartNum = i;
                if (pre != 0) {
                    // Linking pre to the new cluster extends the chain; createFile, writeFile and
                    // createEntryWithTimes each pass the chain's current last cluster.
                    CTools.putShortLittle(fat, pre * bpb.getFATEntrySize(), scanStartNum);
                }

                if (pre != 0) {
                    CTools.putShortLittle(reversedFat, i * bpb.getFATEntrySize(), pre);
                } else {
                    CTools.putShortLittle(reversedFat, i * bpb.getFATEntrySize(), 65535);
                }

                return scanStartNum;
            }
        }

        // nothing free after the last position: scan again from the first data cluster
        for (i = bpb.getFATEntrySize(); i < clusterCount + 2; ++i) {
            if (CTools.getShortLittle(fat, i << 1) == 0) {
                CTools.putShortLittle(fat, i * bpb.getFATEntrySize(), 65535);
                scanStartNum = i;
                if (pre != 0) {
                    CTools.putShortLittle(fat, pre * bpb.getFATEntrySize(), scanStartNum);
                }

                CTools.putShortLittle(reversedFat, i * bpb.getFATEntrySize(), pre != 0 ? pre : 65535);
                return scanStartNum;
            }
        }

        return -1;
    }

    /**
     * Allocates fat and an equal-sized reversedFat, both zeroed, so every cluster is free. It must
     * run before initRootDirectory, which writes into both.
     */
    public int initFATTable() {
        if (bpb == null) {
            return -1;
        } else {
            fat = new byte[bpb.sectorsPerFat * bpb.bytesPerSector];
            reversedFat = new byte[fat.length];

            for (int index = 0; index < bpb.sectorsPerFat; ++index) {
                CTools.memset(fat, index * bpb.bytesPerSector, bpb.bytesPerSector, 0);
            }

            return 0;
        }
    }

    /**
     * Allocates the zeroed root region from rootDirSectors, so updateLayout must have run first.
     * It also marks FAT entries 0 and 1 with 0xFFF8 and 0xFFFF, and their reversed entries with
     * 0xFFFF, so chain walks stop there.
     */
    public int initRootDirectory() {
        if (bpb == null) {
            return -1;
        } else {
            rootDir = new byte[rootDirSectors * bpb.bytesPerSector];
            CTools.memset(rootDir, 0, rootDir.length, 0);
            CTools.putShortLittle(fat, 0, 65528);
            CTools.putShortLittle(fat, 2, 65535);
            CTools.putShortLittle(reversedFat, 0, 65535);
            CTools.putShortLittle(reversedFat, 2, 65535);
            return 0;
        }
    }

    // returns the first sector of the matching entry, -2 at the end of the directory, -1 if not in this sector
    private int findEntry(int sector, String name, MyFile entry, DIRStruct dir) {
        // readDIR reports FINISHEREAD only when a whole entry, with any long-name slots before it,
        // has been collected; when resolvePath passes the same dir for the next sector, that
        // partial state carries over.
        byte[] data = getSectorData(sector);
        int result = dir.readDIR(data, 0);
        // The result is -2 only when the sector's first slot is empty; an empty slot later in the
        // sector ends the loop and gives -1.
        if (dir.nameBytes[0] == 0) {
            return -2;
        } else {
            int index = 1;

            while (true) {
                while (dir.nameBytes[0] != 0 && index < bpb.bytesPerSector / DIRStruct.getMySize()) {
                    if (result == DIRStruct.FINISHEREAD) {
                        if (dir.isSame(name)) {
                            if (entry != null) {
                                entry.dirSector = sector;
                                // index has already moved past the slot just read, so index − 1 is
                                // the slot holding the entry's final record.
                                entry.dirIndex = index - 1;
                                entry.dir = dir;
                            }

                            // Returns the first sector of the entry's starting cluster, the form
                            // resolvePath needs for the next lookup.
                            return this.clusterToSector(dir.clusterLow);
                        }

                        dir.reset();
                    }

                    result = dir.readDIR(data, index * DIRStruct.getMySize());
                    ++index;
                }

                // The slot read last in the loop is checked here, because the loop condition exits
                // before testing it.
                if (result == DIRStruct.FINISHEREAD) {
                    if (dir.isSame(name)) {
                        if (entry != null) {
                            entry.dirSector = sector;
                            entry.dirIndex = index - 1;
                            entry.dir = dir;
                        }

                        return this.clusterToSector(dir.clusterLow);
                    }

                    dir.reset();
                }

                return -1;
            }
        }
    }

    /**
     * Walks a backslash-separated absolute path from the root: \test\a finds test in the root
     * region, then a in test's cluster chain. It returns the start sector of the last component's
     * first cluster, or -1 if any component is missing; \ alone returns rootDirStart. A given
     * entry ends up describing the last component's slot.
     */
    private int resolvePath(String fullPath, MyFile entry) {
        int result = rootDirStart;
        // Index 1 skips the leading backslash; the character at index 0 is never read.
        int index = 1;

        while (index < fullPath.length()) {
            int offset;
            String name;
            if ((offset = fullPath.indexOf('\\', index)) > 0) {
                name = fullPath.substring(index, offset);
                index = offset + 1;
            } else {
                name = fullPath.substring(index);
                index = fullPath.length();
            }

            DIRStruct dir = new DIRStruct();
            int sector = result;
            result = -1;
            search:
            if (sector == rootDirStart) {
                for (int i = 0; i < bpb.rootEntryCount * DIRStruct.getMySize() / bpb.bytesPerSector; i++) {
                    int found = findEntry(sector++, name, entry, dir);
                    // End of the root directory: the component is not there.
                    if (found == -2) {
                        break;
                    }

                    if (found != -1) {
                        result = found;
                        break search;
                    }
                }
            } else {
                int cluster = clusterOfSector(sector);
                while (cluster != -1) {
                    for (int i = 0; i < bpb.sectorsPerCluster; i++) {
                        int found = findEntry(sector++, name, entry, dir);
                        // Here -2 only leaves this cluster; the walk still goes on to the next
                        // cluster in the chain.
                        if (found == -2) {
                            break;
                        }

                        if (found != -1) {
                            result = found;
                            break search;
                        }
                    }

                    cluster = getNextClusterNum(cluster);
                    // When the chain ends, cluster is -1 and this sector value is never used,
                    // because the loop test exits first.
                    sector = clusterToSector(cluster);
                }
            }

            if (result == -1) {
                return -1;
            }
        }

        return result;
    }

    /**
     * Creates an entry with creation time 0 and size 0.
     */
    private MyFile createEntry(String fullPath, byte attr) {
        return createEntryWithTimes(fullPath, attr, DIRStruct.CREATE_TIME, 0, 0L);
    }

    /**
     * Adds a directory entry for fullPath with a newly allocated first cluster of its own. It
     * resolves the parent, finds enough free or deleted slots in a row, and writes the entry
     * there. It returns a MyFile with the entry's sector and slot, or null if the parent is
     * missing or no slot or cluster can be had.
     */
    private MyFile createEntryWithTimes(String fullPath, byte attr, int timeType, int fileSize, long timeValue) {
        MyFile entry = new MyFile();
        String name = fullPath;
        String parent = DIRStruct.getParentPathName(fullPath);
        int currentDirSector;
        if (parentName != null && parentName.equals(parent)) {
            currentDirSector = parentSector;
        } else {
            currentDirSector = resolvePath(parent, null);
            if (currentDirSector == -1) {
                return null;
            }

            parentName = parent;
            parentSector = currentDirSector;
        }

        // look for enough free or deleted slots in a row for the entry (a long name also takes one
        // slot per 13 characters), or the free end of the parent directory
        boolean found = false;
        // Short names need 1 slot; for other names, testing1234567 (14 characters) needs (14 + 12)
        // / 13 + 1 = 3.
        int run = 0, need = DIRStruct.isShortName(name) ? 1 : (DIRStruct.getBasePathName(name).length() + 12) / 13 + 1;
        search:
        if (currentDirSector == rootDirStart) {
            int sector = currentDirSector;
            DIRStruct tempDir = new DIRStruct();

            for (int i = 0; i < bpb.rootEntryCount * DIRStruct.getMySize() / bpb.bytesPerSector; ++i) {
                int start = i * bpb.bytesPerSector;
                for (int offset = start; offset < start + bpb.bytesPerSector; offset += DIRStruct.getMySize()) {
                    int state = tempDir.readDIR(rootDir, offset);
                    // A zero first byte ends the directory, so every later slot is free and the
                    // search stops even before run reaches need.
                    if (tempDir.nameBytes[0] == 0 || tempDir.nameBytes[0] == DIRStruct.ERCHAR) {
                        // The first slot of a run becomes the write position; a used slot resets
                        // run, so the next free slot starts a new run.
                        if (run++ == 0 && entry != null) {
                            entry.dirSector = sector;
                            entry.dirIndex = (offset - start) / DIRStruct.getMySize();
                            entry.dir = tempDir;
                        }

                        if (tempDir.nameBytes[0] == 0 || run == need) {
                            found = true;
                            break search;
                        }
                    } else {
                        run = 0;
                    }

                    if (state == DIRStruct.FINISHEREAD) {
                        tempDir.reset();
                    }
                }

                ++sector;
            }
        } else {
            int dataSector = currentDirSector;
            DIRStruct tempDir = new DIRStruct();
            int cluster = clusterOfSector(currentDirSector);
            int preCluster = 0;

            while (cluster != -1) {
                for (int i = 0; i < bpb.sectorsPerCluster; ++i) {
                    byte[] sectorData = getSectorData(dataSector);

                    for (int entryOffset = 0; entryOffset < 0 + bpb.bytesPerSector; entryOffset += DIRStruct.getMySize()) {
                        int state = tempDir.readDIR(sectorData, entryOffset);
                        if (tempDir.nameBytes[0] != 0 && tempDir.nameBytes[0] != DIRStruct.ERCHAR) {
                            run = 0;
                            if (state == DIRStruct.FINISHEREAD) {
                                tempDir.reset();
                            }
                        } else {
                            if (run++ == 0 && entry != null) {
                                entry.dirSector = dataSector;
                                entry.dirIndex = entryOffset / DIRStruct.getMySize();
                                entry.dir = tempDir;
                            }

                            if (tempDir.nameBytes[0] == 0 || run == need) {
                                found = true;
                                break search;
                            }
                        }
                    }

                    ++dataSector;
                }

                preCluster = cluster;
                cluster = getNextClusterNum(cluster);
                dataSector = clusterToSector(cluster);
            }

            // the directory is full: extend it by one cluster
            int newCluster = allocateCluster(preCluster);
            if (newCluster != -1) {
                dataSector = clusterToSector(newCluster);
                if (entry != null) {
                    entry.dirSector = dataSector;
                    entry.dirIndex = 0;
                    entry.dir = tempDir;
                }

                found = true;
            }
        }

        if (!found) {
            return null;
        } else {
            // The entry's own first cluster, allocated as a new chain head for directories and
            // files alike.
            int firstCluster = allocateCluster(0);
            if (firstCluster == -1) {
                return null;
            } else {
                DIRStruct newDir;
                if (entry.dir == null) {
                    newDir = entry.dir = new DIRStruct();
                } else {
                    newDir = entry.dir;
                }

                newDir.setName(DIRStruct.getBasePathName(name));
                newDir.attributes = attr;
                // The creation time is always stamped; the timeType stamp then sets the write time
                // as well when createFile asks for it.
                newDir.setTime(DIRStruct.CREATE_TIME, timeValue);
                newDir.setTime(timeType, timeValue);
                newDir.fileSize = fileSize;
                int dataSector = entry.dirSector;
                int offset = entry.dirIndex;

                // a long entry may span several slots and continue in the next sector
                while (true) {
                    byte[] sectorData = getSectorData(dataSector);
                    newDir.clusterLow = firstCluster;
                    // spare holds the parent directory's cluster, 0 for the root; mkdir writes it
                    // into .., and createFile stores it as the file's back link.
                    newDir.spare = clusterOfSector(currentDirSector);
                    int state = newDir.writeDIR(sectorData, offset * DIRStruct.getMySize());
                    writeSector(dataSector, sectorData);
                    // writeDIR returns NEEDWRITE when a long entry's slots run past this sector;
                    // the rest go into the next sector, starting at slot 0.
                    if (state != DIRStruct.NEEDWRITE) {
                        return entry;
                    }

                    int preCluster = clusterOfSector(dataSector);
                    int currentCluster = clusterOfSector(dataSector + 1);
                    if (preCluster == 0 && dataSector + 1 >= dataStart) {
                        return null; // the root directory cannot grow
                    }
                    // Crossing a cluster boundary follows the directory's chain and extends it
                    // when the chain ends.
                    if (preCluster != currentCluster) {
                        int newCluster = getNextClusterNum(preCluster);
                        if (newCluster == -1 && (newCluster = allocateCluster(preCluster)) == -1) {
                            return null;
                        }
                        dataSector = clusterToSector(newCluster);
                    } else {
                        ++dataSector;
                    }

                    offset = 0;
                }
            }
        }
    }

    /**
     * Creates a directory entry, then writes . and .. into the first sector of its new cluster: .
     * points at the new cluster and .. at the parent's (0 for the root). getDIRFromParent later
     * relies on these .. entries. Returns the entry, or null.
     */
    public DIRStruct mkdir(String path) {
        MyFile tempEntry;
        if ((tempEntry = createEntry(path, DIRStruct.ATTR_DIRECTORY)) != null && tempEntry.dir != null) {
            DIRStruct tempDir = tempEntry.dir;
            int sector = clusterToSector(tempDir.clusterLow);

            byte[] sectorData;
            DIRStruct self;
            DIRStruct parent;
            if ((sectorData = getSectorData(sector)) == null) {
                return null;
            } else {
                self = DIRStruct.getDotDir();
                parent = DIRStruct.getDotDotDir();
                self.clusterLow = tempDir.clusterLow;
                parent.clusterLow = tempDir.spare;
                self.writeDIR(sectorData, 0);
                parent.writeDIR(sectorData, DIRStruct.getMySize());
                writeSector(sector, sectorData);
                fflush();
                return tempDir;
            }
        } else {
            return null;
        }
    }

    /**
     * Creates a file entry with the given size and write time and reserves its whole cluster chain
     * without writing data. For example, 5000 bytes with 2048-byte clusters is 2 clusters with 904
     * bytes left over, so 3 clusters in all. A size of 0 still gets the one cluster from the
     * entry.
     */
    public int createFile(String path, int fileSize, long timeValue) {
        int clusters = fileSize / clusterSize;
        if (fileSize % clusterSize > 0) {
            ++clusters;
        }

        MyFile tempEntry;
        if ((tempEntry = createEntryWithTimes(path, DIRStruct.ATTR_ARCHIVE, FILE_WRITE, fileSize, timeValue)) != null && tempEntry.dir != null) {
            DIRStruct tempDir = tempEntry.dir;
            // Links the file's first cluster back to its parent directory's cluster;
            // getFileFromCluster needs this to find the directory holding the entry.
            CTools.putShortLittle(reversedFat, tempDir.clusterLow * bpb.getFATEntrySize(), tempDir.spare);
            int cluster = tempDir.clusterLow;
            // Starts at 1 because the entry already owns one cluster; each allocation appends to
            // the last one.
            for (int i = 1; i < clusters; ++i) {
                if ((cluster = allocateCluster(cluster)) < 0) {
                    return NOROOM;
                }
            }

            fflush();
            return 0;
        } else {
            return NOROOM;
        }
    }

    /**
     * Creates an empty file and opens it for writing: after the entry is written, resolvePath
     * finds it again and fills a free handle with the entry's location and its data start sector.
     * Returns the handle index, -1 when all sixteen handles are in use, or NOROOM.
     */
    public int createFile(String path) {
        MyFile tempEntry;
        if ((tempEntry = createEntry(path, DIRStruct.ATTR_ARCHIVE)) != null && tempEntry.dir != null) {
            DIRStruct tempDir = tempEntry.dir;
            CTools.putShortLittle(reversedFat, tempDir.clusterLow * bpb.getFATEntrySize(), tempDir.spare);
            fflush();
            int tempType = FILE_WRITE;
            MyFile tempFile = null;

            int index;
            for (index = 0; index < 16; ++index) {
                if (files[index].status == 0) {
                    tempFile = files[index];
                    break;
                }
            }

            if (tempFile == null) {
                return -1;
            } else {
                int startSector;
                if ((startSector = resolvePath(path, tempFile)) == -1) {
                    return NOROOM;
                } else {
                    tempFile.startSector = startSector;
                    tempFile.currentSector = tempFile.startSector;
                    tempFile.sectorOffset = 0;
                    tempFile.position = 0L;
                    tempFile.status = 1;
                    tempFile.accessType = tempType;
                    return index;
                }
            }
        } else {
            return NOROOM;
        }
    }

    /**
     * Stamps the handle's access time, rewrites its directory slot from the handle's DIRStruct
     * (including the size writeFile increased), flushes and marks the handle free.
     */
    final int closeFile(int fileNum) {
        if (fileNum >= 0 && fileNum < files.length) {
            MyFile tempFile = files[fileNum];
            DIRStruct tempDir = tempFile.dir;
            tempDir.setTime(tempFile.accessType, 0L);
            byte[] tempSectorData = getSectorData(tempFile.dirSector);
            if (tempSectorData == null) {
                return NOROOM;
            } else {
                tempFile.dir.updateDIR(tempSectorData, tempFile.dirIndex * DIRStruct.getMySize());
                writeSector(tempFile.dirSector, tempSectorData);
                fflush();
                files[fileNum].status = 0;
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Writes byteCount bytes from arr, starting at offset, at the handle's current sector and
     * offset, one sector at a time, following or extending the cluster chain. Returns byteCount
     * when done, or 0 if a sector or cluster cannot be had, even after part of the data was
     * written.
     */
    final int writeFile(int fileNum, byte[] arr, int offset, int byteCount) {
        int count = 0;
        if (fileNum >= 0 && fileNum < files.length) {
            MyFile tempFile = files[fileNum];
            int currentCluster = clusterOfSector(tempFile.currentSector);
            // index is the current sector's place in its cluster; when it is not 0, the first loop
            // finishes this cluster, so the main loop always starts on a cluster boundary.
            int index = (tempFile.currentSector - dataStart) % bpb.sectorsPerCluster;
            int source = offset;
            int p;
            byte[] data;
            int write;
            // finish the partly used cluster first
            if (index != 0) {
                while (index < bpb.sectorsPerCluster) {
                    if ((data = getSectorData(tempFile.currentSector)) == null) {
                        return 0;
                    }

                    p = tempFile.sectorOffset;
                    // Each chunk is the smaller of the room left in the sector and the bytes left
                    // to write: with 512-byte sectors, sectorOffset 500 and 100 bytes to write, 12
                    // go here and 88 into the next sector.
                    write = bpb.bytesPerSector - tempFile.sectorOffset > byteCount - count ? byteCount - count : bpb.bytesPerSector - tempFile.sectorOffset;
                    System.arraycopy(arr, source, data, p, write);
                    writeSector(tempFile.currentSector, data);
                    fflush();
                    count += write;
                    tempFile.sectorOffset += write;
                    tempFile.position += write;
                    source += write;
                    // The entry's size grows by each chunk; closeFile writes it to the directory.
                    tempFile.dir.fileSize += write;
                    // A full sector moves on to the next sector, or, from the cluster's last
                    // sector, to the next cluster, allocating one after the current cluster when
                    // the chain ends.
                    if (tempFile.sectorOffset == bpb.bytesPerSector) {
                        if (index == bpb.sectorsPerCluster - 1) {
                            p = currentCluster;
                            currentCluster = getNextClusterNum(currentCluster);
                            if (currentCluster != -1) {
                                tempFile.currentSector = clusterToSector(currentCluster);
                            } else {
                                if ((currentCluster = allocateCluster(p)) == -1) {
                                    return 0;
                                }

                                tempFile.currentSector = clusterToSector(currentCluster);
                            }
                        } else {
                            ++tempFile.currentSector;
                        }

                        tempFile.sectorOffset = 0;
                    }

                    if (count == byteCount) {
                        return byteCount;
                    }

                    ++index;
                }
            }

            // Each pass covers one whole cluster; the loop ends only through a return.
            while (true) {
                for (index = 0; index < bpb.sectorsPerCluster; ++index) {
                    if ((data = getSectorData(tempFile.currentSector)) == null) {
                        return 0;
                    }

                    p = tempFile.sectorOffset;
                    write = bpb.bytesPerSector - tempFile.sectorOffset > byteCount - count ? byteCount - count : bpb.bytesPerSector - tempFile.sectorOffset;
                    System.arraycopy(arr, source, data, p, write);
                    writeSector(tempFile.currentSector, data);
                    fflush();
                    count += write;
                    tempFile.sectorOffset += write;
                    tempFile.position += write;
                    source += write;
                    tempFile.dir.fileSize += write;
                    if (tempFile.sectorOffset == bpb.bytesPerSector) {
                        if (index == bpb.sectorsPerCluster - 1) {
                            p = currentCluster;
                            if ((currentCluster = getNextClusterNum(currentCluster)) != -1) {
                                tempFile.currentSector = clusterToSector(currentCluster);
                            } else {
                                if ((currentCluster = allocateCluster(p)) == -1) {
                                    return 0;
                                }

                                tempFile.currentSector = clusterToSector(currentCluster);
                            }
                        } else {
                            ++tempFile.currentSector;
                        }

                        tempFile.sectorOffset = 0;
                    }

                    if (count == byteCount) {
                        return byteCount;
                    }
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Every write path ends here; writeFile flushes after each sector.
     */
    public int fflush() {
        return sectorManager.fflush();
    }

    /**
     * Builds empty in-memory metadata for the current BPB: a zeroed FAT, a root region for FAT
     * types 1 and 2, a fresh boot buffer and the region limits. Nothing reaches the image until
     * writeFATToSector.
     */
    public int format() {
        if (bpb == null) {
            return -1;
        } else {
            initFATTable();
            if (bpb.getFATType() == 1 || bpb.getFATType() == 2) {
                initRootDirectory();
            }

            getBootBytes();
            // The limits use the 512-byte boot buffer length, so with 512-byte sectors the boot
            // region is one sector.
            bootSectorCount = bootBytes.length / bpb.bytesPerSector;
            fatEndSector = bootSectorCount + fat.length / bpb.bytesPerSector * bpb.fatCount;
            rootEndSector = fatEndSector + rootDir.length / bpb.bytesPerSector;
            return 0;
        }
    }

    /**
     * Writes all metadata to a plain file: the boot sector, the FAT repeated fatCount times, the
     * root region, and then the reversed table. Returns -1 on any I/O error.
     */
    public int writeFATToFile(String filePath) {
        File fatFile = new File(filePath);

        try (FileOutputStream fatOutput = new FileOutputStream(fatFile)) {
            fatOutput.write(getBootBytes());

            for (int index = 0; index < bpb.fatCount; ++index) {
                fatOutput.write(fat);
            }

            fatOutput.write(rootDir);
            fatOutput.write(reversedFat);
            fatOutput.close();
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * Writes the metadata to consecutive sectors from 0 (boot sector, each FAT copy, root
     * directory), the order loadBPBFromImage reads them in, then gives the reversed table to the
     * manager separately.
     */
    public int writeFATToSector() {
        int sector = 0;
        byte[] bootArr = getBootBytes();

        int rdLen;
        for (rdLen = 0; rdLen < bootArr.length; rdLen += bpb.bytesPerSector) {
            sectorManager.setBootSectorData(sector, bootArr, rdLen);
            ++sector;
        }

        for (rdLen = 0; rdLen < bpb.fatCount; ++rdLen) {
            for (int offset = 0; offset < fat.length; offset += bpb.bytesPerSector) {
                sectorManager.setBootSectorData(sector, fat, offset);
                ++sector;
            }
        }

        for (rdLen = 0; rdLen < rootDir.length; rdLen += bpb.bytesPerSector) {
            sectorManager.setBootSectorData(sector, rootDir, rdLen);
            ++sector;
        }

        fflush();
        sectorManager.setReversedFatData(reversedFat, reversedFat.length);
        fflush();
        return 0;
    }

    public int getWholeFATSize() {
        // Byte length of the boot, FAT and root regions together, the same span that
        // writeFATToSector writes sector by sector.
        return bootBytes.length + fat.length * bpb.fatCount + rootDir.length;
    }

    /**
     * Returns the in-memory array behind a metadata sector, or null for a data sector, so a sector
     * manager can serve such sectors from memory; pair it with getCacheOffset.
     */
    public byte[] getCache(int sector) {
        switch (judgeSectorType(sector)) {
            case BOOTDATA:
                return bootBytes;
            case FATDATA:
                return fat;
            case ROOTDATA:
                return rootDir;
            case NORMALDATA:
            default:
                return null;
        }
    }

    public int getCacheOffset(int sector) {
        switch (judgeSectorType(sector)) {
            case BOOTDATA:
                return sector * bpb.bytesPerSector;
            case FATDATA:
                // Sectors of the second FAT copy wrap back by one table length. With one reserved
                // sector and a 20-sector FAT of 512-byte sectors (10240 bytes), sector 25 gives 24
                // × 512 = 12288, minus 10240 = 2048, which is table sector 4.
                int offsetSect = sector - reservedSectors;
                int offset = offsetSect * bpb.bytesPerSector;
                if (offset >= fat.length) {
                    offset -= fat.length;
                }

                return offset;
            case ROOTDATA:
                int rootDirOffset = sector - rootDirStart;
                return rootDirOffset * bpb.bytesPerSector;
            case NORMALDATA:
            default:
                return 0;
        }
    }

    /**
     * Classifies a sector by the limits from format or loadBPBFromImage: boot below
     * bootSectorCount, FAT below fatEndSector, root below rootEndSector, data from there on.
     */
    public int judgeSectorType(int sector) {
        if (sector < bootSectorCount) {
            return BOOTDATA;
        } else if (sector < fatEndSector) {
            return FATDATA;
        } else {
            return sector < rootEndSector ? ROOTDATA : NORMALDATA;
        }
    }

    /**
     * Dumps fat and reversedFat to FAT.img and RFAT.img in the working directory; I/O errors are
     * only printed.
     */
    public void testWriteFATToFile() {
        try {
            RandomAccessFile fatFile = new RandomAccessFile("FAT.img", "rw");
            fatFile.write(fat, 0, fat.length);
            fatFile.close();
            RandomAccessFile reversedFatFile = new RandomAccessFile("RFAT.img", "rw");
            reversedFatFile.write(reversedFat, 0, reversedFat.length);
            reversedFatFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds which entry a data cluster belongs to and that cluster's byte offset within it. The
     * walk along reversedFat goes past the entry's first cluster to its parent directory's
     * cluster, because createFile links the head there. Returns null for a cluster outside the
     * data range or with no such link.
     */
    public MyFile getFileFromCluster(int cluster) {
        if (cluster < 2 || cluster >= clusterCount + 2) {
            return null;
        } else {
            MyFile file = new MyFile();
            int currentCluster = cluster;
            int offset = 0;
            int preCluster = 0;

            // walk back to the first cluster of the chain, counting its length
            int clusterPos;
            // When the walk stops, clusterPos is the last cluster reached (for a file, its parent
            // directory's cluster) and preCluster is the one visited just before it (the file's
            // first cluster).
            for (clusterPos = 0; currentCluster != -1; offset += clusterSize) {
                preCluster = clusterPos;
                clusterPos = currentCluster;
                currentCluster = getPreClusterNum(currentCluster);
            }

            // offset counted every cluster visited, the parent's included, so two clusters come
            // off. A root-level file with chain 5→6→7, queried at 7, visits 7, 6, 5 and 0: 4 − 2 =
            // 2 clusters, the offset of its third cluster. A head without a back link visits one
            // cluster and gives a negative offset, hence null.
            offset -= clusterSize << 1;
            if (offset < 0) {
                return null;
            } else {
                // With the same parent as last time, only the entry's own name is looked up and
                // joined to the cached path; otherwise the full path is built and the cache keeps
                // its directory part.
                if (this.currentCluster == clusterPos) {
                    file.fullName = searchParentToGetFullName(clusterPos, preCluster, false);
                    if (file.fullName == null) {
                        return null;
                    }

                    // A name found in the root comes back with its leading backslash, and the
                    // cached path is then empty.
                    if (file.fullName.startsWith("\\")) {
                        file.fullName = currentName + file.fullName;
                    } else {
                        file.fullName = currentName + "\\" + file.fullName;
                    }
                } else {
                    file.fullName = searchParentToGetFullName(clusterPos, preCluster, true);
                    if (file.fullName == null) {
                        return null;
                    }

                    this.currentCluster = clusterPos;
                    int lastIndex = file.fullName.lastIndexOf("\\");
                    currentName = file.fullName.substring(0, lastIndex);
                }

                file.position = offset;
                return file;
            }
        }
    }

    /**
     * Searches the directory whose chain starts at cluster for the entry pointing at childCluster
     * and returns its name, or null if no entry matches. With fullPath it recurses through each
     * parent found via .. until an entry with no .. link gives the leading backslash.
     */
    protected String searchParentToGetFullName(int cluster, int childCluster, boolean fullPath) {
        DIRStruct tempDir = new DIRStruct();
        int previous;
        int dirCluster = cluster;
        previous = -1;

        do {
            tempDir = this.getDIRFromParent(dirCluster, childCluster, tempDir);
            if (tempDir.clusterLow > 0) {
                // .. sits in a directory's first cluster, so when the match turns up in a later
                // cluster, the .. value remembered from an earlier cluster serves as the parent.
                if (previous != -1) {
                    tempDir.spare = previous;
                }
                break;
            }

            if (tempDir.spare != -1) {
                previous = tempDir.spare;
            }
        } while ((dirCluster = this.getNextClusterNum(dirCluster)) != -1);

        if (tempDir.clusterLow < 0) {
            return null;
        } else {
            String tempName = tempDir.getName();
            // spare is -1 when no .. entry was seen, as in the root, so the name sits at the top
            // of the path.
            if (tempDir.spare == -1) {
                return "\\" + tempName;
            } else if (!fullPath) {
                return tempName;
            } else {
                String parentName = this.searchParentToGetFullName(tempDir.spare, cluster, true);
                return parentName + "\\" + tempName;
            }
        }
    }

    /**
     * Scans one cluster, or the whole root region for cluster 0, for a complete entry whose first
     * cluster is childCluster. A match is returned with spare set to the .. cluster seen so far,
     * or -1. With no match, clusterLow becomes -1 and spare still reports any .. cluster found.
     */
    protected DIRStruct getDIRFromParent(int cluster, int childCluster, DIRStruct dir) {
        int startSector;
        int sectorCount;
        if (cluster == 0) {
            startSector = this.rootDirStart;
            sectorCount = this.rootDirSectors;
        } else {
            startSector = this.clusterToSector(cluster);
            sectorCount = this.bpb.sectorsPerCluster;
        }

        int dotDotCluster = -1;

        for (int i = 0; i < sectorCount; ++i) {
            byte[] data = this.getSectorData(startSector + i);
            int state = dir.readDIR(data, 0);
            // An empty first slot ends the directory, and the scan stops.
            if (dir.nameBytes[0] == 0) {
                break;
            }

            int entriesPerSector = this.bpb.bytesPerSector / DIRStruct.getMySize();

            for (int j = 1; dir.nameBytes[0] != 0 && j <= entriesPerSector; ++j) {
                if (state == DIRStruct.FINISHEREAD) {
                    if (dir.clusterLow == childCluster) {
                        dir.spare = dotDotCluster;
                        return dir;
                    }

                    if (dir.isSame("..")) {
                        dotDotCluster = dir.clusterLow;
                    } else {
                        dir.reset();
                    }
                }

                // Stops after the sector's last slot instead of reading past it.
                if (j == entriesPerSector) {
                    break;
                }

                state = dir.readDIR(data, j * DIRStruct.getMySize());
            }
        }

        dir.clusterLow = -1;
        dir.spare = dotDotCluster;
        return dir;
    }

    /**
     * Encodes a sample string as UTF-16, which in Java starts with a 2-byte byte-order mark, then
     * drops that mark. It prints the text decoded from the full bytes, from the mark-less bytes
     * (read as big-endian by Java's UTF-16 decoder) and from a UTF-8 round trip, for comparison.
     */
    public void unicodeTest() {
        String testStr = "\\abc sdfasefasdfas def";

        try {
            byte[] testBytes = testStr.getBytes("UTF-16");
            byte[] tempBytes = new byte[testBytes.length - 2];
            System.arraycopy(testBytes, 2, tempBytes, 0, tempBytes.length);
            byte[] testU8Bytes = testStr.getBytes("UTF-8");
            String u16String = new String(testBytes, "UTF-16");
            String compactU16String = new String(tempBytes, "UTF-16");
            String u8String = new String(testU8Bytes, "UTF-8");
            System.out.println(u8String + compactU16String + u16String);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a sample tree, with each parent created before its children, because
     * createEntryWithTimes returns null for a missing parent. The many entries under \test, most
     * with long names, can outgrow one directory cluster and so run the code that extends a
     * directory's chain.
     */
    public static void testCreateDir(FileSys16 dev) {
        dev.mkdir("\\test");
        dev.mkdir("\\testing1234567");
        dev.mkdir("\\test\\1.1111");
        dev.mkdir("\\test\\2.1111");
        dev.mkdir("\\test\\3.1111");
        dev.mkdir("\\test\\4.1111");
        dev.mkdir("\\test\\5.1111");
        dev.mkdir("\\test\\6.1111");
        dev.mkdir("\\test\\62");
        dev.mkdir("\\test\\7.1111");
        dev.mkdir("\\test\\8.1111");
        dev.mkdir("\\test\\9.1111");
        dev.mkdir("\\test\\a.1111");
        dev.mkdir("\\test\\b.1111");
        dev.mkdir("\\test\\c.1111");
        dev.mkdir("\\test\\d.1111");
        dev.mkdir("\\test\\e.1111");
        dev.mkdir("\\test\\f.1111");
        dev.mkdir("\\test\\g.1111");
        dev.mkdir("\\test\\h.1111");
        dev.mkdir("\\test\\i.1111");
        dev.mkdir("\\test\\j.1111");
        dev.mkdir("\\test\\k.1111");
        dev.mkdir("\\test\\l.1111");
        dev.mkdir("\\test\\m.1111");
        dev.mkdir("\\test\\n.1111");
        dev.mkdir("\\test\\o.1111");
        dev.mkdir("\\test\\p.1111");
        dev.mkdir("\\test\\q.1111");
        dev.mkdir("\\test\\r.1111");
        dev.mkdir("\\test\\s.1111");
        dev.mkdir("\\test\\t.1111");
        dev.mkdir("\\test\\u.1111");
        dev.mkdir("\\test\\v.1111");
        dev.mkdir("\\test\\w.1111");
        dev.mkdir("\\test\\x.1111");
        dev.mkdir("\\test\\y.1111");
        dev.mkdir("\\test\\z.1111");
        dev.mkdir("\\test\\g1.1111");
        dev.mkdir("\\test\\h1.1111");
        dev.mkdir("\\test\\i1.1111");
        dev.mkdir("\\test\\j1.1111");
        dev.mkdir("\\test2");
        dev.mkdir("\\test2\\k1.1111");
        dev.mkdir("\\test2\\l1.1111");
        dev.mkdir("\\test2\\m1.1111");
        dev.mkdir("\\test2\\n1.1111");
    }

    /**
     * Creates a new 5 MiB image: the BPB and format set up the in-memory metadata, then the
     * manager is attached and initialised before mkdir reads and flushes through it, and
     * writeFATToSector finally stores the metadata.
     */
    public static FileSys16 testCreate(String imagePath) {
        FileSys16 fsDevice = new FileSys16();
        fsDevice.loadDefaultBPB(2, 5242880L);
        fsDevice.format();
        ImageSectorDataManager sdManager = new ImageSectorDataManager();
        fsDevice.setSectorManagerInstance(sdManager);
        sdManager.init(fsDevice, imagePath, ImageSectorDataManager.NEW_IMAGE);
        testCreateDir(fsDevice);
        fsDevice.writeFATToSector();
        return fsDevice;
    }

    /**
     * Opens an existing image; the manager is initialised before loadBPBFromImage reads sectors
     * through it. The reversed table is not loaded, so on this instance getFileFromCluster sees 0
     * as every data cluster's back link.
     */
    public static FileSys16 testMount(String imagePath) {
        FileSys16 fsDevice = new FileSys16();
        ImageSectorDataManager sdManager = new ImageSectorDataManager();
        fsDevice.setSectorManagerInstance(sdManager);
        sdManager.init(fsDevice, imagePath, ImageSectorDataManager.OPEN_IMAGE);
        fsDevice.loadBPBFromImage(false);
        return fsDevice;
    }
}
