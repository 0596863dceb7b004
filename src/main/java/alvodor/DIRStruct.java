/*
 * Models one FAT directory entry in memory and converts it to and from 32-byte on-disk slots.
 * setName picks an 8.3 short name or, for names that fail isShortName, a generated alias plus a
 * UTF-16 long name kept in longNameBuffer. writeDIR then emits the long-name slots followed by the
 * short slot. readDIR parses one slot per call and returns NEEDREAD for long-name slots, so the
 * caller keeps feeding the following slots to the same object until the short slot yields
 * FINISHEREAD. Call reset between entries, since read state builds up in longNameLength,
 * longNameBuffer and isShort.
 */
package alvodor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DIRStruct {

    // file attribute
    public static final byte ATTR_READ_ONLY = (byte) 0x01;
    public static final byte ATTR_HIDDEN = (byte) 0x02;
    public static final byte ATTR_SYSTEM = (byte) 0x04;
    public static final byte ATTR_VOLUME_ID = (byte) 0x08;
    public static final byte ATTR_DIRECTORY = (byte) 0x10;
    public static final byte ATTR_ARCHIVE = (byte) 0x20;
    public static final byte ATTR_LONG_NAME =
            (ATTR_READ_ONLY | ATTR_HIDDEN | ATTR_SYSTEM | ATTR_VOLUME_ID);
    public static final byte ATTR_LONG_NAME_MASK =
            (ATTR_LONG_NAME | ATTR_DIRECTORY | ATTR_ARCHIVE);
    /**
     * ORed into the sequence byte of the long-name slot written first, which holds the end of the
     * name.
     */
    public static final byte LAST_LONG_ENTRY = (byte) 0x40;

    public static final byte ERCHAR = (byte) 0xE5;// file is erased
    /**
     * Bytes of name text per long-name slot: 13 UTF-16 units, spread over fields of 5, 6 and 2
     * units.
     */
    public static final int LONG_NAME_LEN = 26;
    /**
     * Short name as stored: 8 base bytes then 3 extension bytes, space padded, with no dot.
     */
    byte[] nameBytes = new byte[11];
    /**
     * Long name as big-endian UTF-16 without a byte-order mark; setName follows it with a zero
     * unit and 0xFF padding, and the on-disk slots hold it byte-swapped.
     */
    private byte[] longNameBuffer = new byte[1024];
    /**
     * Byte count of the long name without the terminator; readLongDIR adds to it for each slot, so
     * it must start at zero for each entry.
     */
    private int longNameLength = 0;
    /**
     * Bytes writeLongDIR has still to place; it drops by 26 per slot and is not restored
     * afterwards.
     */
    private int remainingNameLength = 0;
    private byte type;
    byte attributes;
    private byte ntReserved;
    private byte createTimeTenths;
    private int createTime;
    private int createDate;
    private int accessDate; // last access date
    private int clusterHigh;
    private int writeTime;
    private int writeDate;
    int clusterLow; //first cluster
    int fileSize;
    int spare;

    /**
     * Last number used for the ~n alias tail. readDIR seeds it from an existing alias, and
     * writeDIR increments it before each long write; tailSet lets only the first setNumericTail
     * after reset change the alias.
     */
    private int tailCounter = 0;
    private boolean tailSet = false;
    private String normalName;
    private String shortName;
    private String longName;
    private boolean isShort;
    /**
     * Offset of the short slot written by the last successful writeDIR.
     */
    private int lastPosition = 0;
    /**
     * Shared entries, built on first use by getDotDir and getDotDotDir.
     */
    public static DIRStruct dot = null;
    public static DIRStruct dotdot = null;

    /**
     * Characters allowed in long names but not in short ones; any of them makes isShortName false,
     * and filteName drops them.
     */
    public static char[] longlist = new char[]{
        ' ', '+', ',', ';', '=', '[', ']'
    };
    // return value
    public static int NEEDREAD = 0x01;
    public static int NEEDREAD_LAST = 0x02;
    public static int FINISHEREAD = 0x04;

    /**
     * Return codes of writeDIR, writeLongDIR (NEEDWRITE only) and updateDIR; the values repeat the
     * read codes.
     */
    public static int NEEDWRITE = 0x01;
    public static int NEEDWRITE_LAST = 0x02;
    public static int FINISHWRITE = 0x04;

    /**
     * Selectors for setTime; READ_TIME updates only the access date.
     */
    public static int CREATE_TIME = 0x01;
    public static int WRITE_TIME = 0x02;
    public static int READ_TIME = 0x03;

    DIRStruct() {
        reset();
    }

    /**
     * Clears per-entry state before reuse. createDate, writeDate, nameBytes, attributes,
     * remainingNameLength, tailCounter and the name strings are left as they were.
     */
    public void reset() {
        ntReserved = 0;
        createTimeTenths = 0;
        createTime = 0;
        accessDate = 0;
        clusterHigh = 0;
        writeTime = 0;
        clusterLow = 0;
        fileSize = 0;
        longNameLength = 0;
        isShort = true;
        tailSet = false;
        CTools.memset(longNameBuffer, 0, longNameBuffer.length, 0);
    }

    /**
     * Stores the name in the form writeDIR needs; a path is reduced to its part after the last
     * backslash.
     */
    public void setName(String name) {
        normalName = name;
        isShort = isShortName(name);
        if (isShort) {
            shortName = getValidShortName(getBasePathName(name));

        } else {
            // Alias example: "my report.final.txt" gives "myreport.txt" from genShortName, then
            // "MYREPORTTXT" here; setNumericTail later turns it into "MYREPO~1TXT".
            shortName = getValidShortName(genShortName(name));
            longName = getBasePathName(name);

            byte[] bytes = null;

            try {
                // Java's UTF-16 encoder puts a 2-byte byte-order mark first, which is skipped. For
                // "ab", bytes has 6 entries, so the length is 4, bytes 4 and 5 become the zero
                // terminator, and 0xFF fills from index 6. The encoded name plus terminator must
                // fit the 1024-byte buffer, or arraycopy throws.
                bytes = longName.getBytes("UTF-16");
                longNameLength = remainingNameLength = bytes.length - 2;
                System.arraycopy(bytes, 2, longNameBuffer, 0, bytes.length - 2);
                longNameBuffer[bytes.length - 2] = 0;
                longNameBuffer[bytes.length - 1] = 0;
                for (int i = bytes.length; i < longNameBuffer.length; i++) {
                    longNameBuffer[i] = (byte) 0xff;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        CTools.copyStringToBytes(shortName, nameBytes, nameBytes.length);
    }

    /**
     * Returns the long name for long entries, otherwise the short name with its dot restored.
     */
    public String getName() {
        if (!isShortName()) {
            return getLongName();
        } else {
            return getFileformatShortName();
        }
    }

    boolean isShortName() {
        return isShort;
    }

    String getShortName() {
        return shortName;
    }

    /**
     * Turns the 11-byte stored form into display form: "README  TXT" gives "README.TXT", and a
     * blank extension drops the dot. shortName must be at least 11 bytes in the default charset.
     */
    String getFileformatShortName() {
        String str = getShortName();

        byte[] bytes = str.getBytes();
        String name = new String(bytes, 0, 8).trim();
        String ext = new String(bytes, 8, 3).trim();
        if (!ext.equals("")) {
            str = name + "." + ext;
        } else {
            str = name;
        }
        return str;
    }

    String getLongName() {
        return longName;
    }

    String getNormalName() {
        return normalName;
    }

    /**
     * Replaces the end of the alias base with ~tail so that base and tail fit in 8 bytes, keeping
     * the extension. Tail 1 on "MYREPORTTXT" gives len 2, baseLen 6 and "MYREPO~1TXT", while "AB
     * TXT" becomes "AB~1    TXT". Only the first call after reset takes effect.
     */
    void setNumericTail(int tail) {
        if (tailSet) {
            return;
        } else {
            tailSet = true;
        }
        String alias = getShortName();
        String tail_str;

        tail_str = "~" + Integer.toString(tail);

        int len = tail_str.length();
        int baseLen;
        String str = new String(alias.getBytes(), 0, 8).trim();
        String ext = new String(alias.getBytes(), 8, 3);
        int sysLen = str.getBytes().length;
        if ((8 - len) < sysLen) {
            baseLen = 8 - len;
        } else {
            baseLen = sysLen;
        }
        str = new String(alias.getBytes(), 0, baseLen);
        str += tail_str;
        str = fillStringWithSpace(str, 8);
        alias = str + ext;
        shortName = alias;
        CTools.copyStringToBytes(shortName, nameBytes, nameBytes.length);
    }

    /**
     * Splits a cluster number into the two 16-bit halves stored at bytes 26 (low) and 20 (high) of
     * the short slot; the (short) casts sign-extend, and getFirstCluster masks that off.
     */
    public void setFirstCluster(int cluster) {
        clusterLow = (short) cluster;
        clusterHigh = (short) (cluster >> 16);
    }

    /**
     * Example: cluster 0x18000 stores clusterLow -32768 and clusterHigh 1; masking gives 0x8000 |
     * 0x10000 = 0x18000.
     */
    public int getFirstCluster() {
        return clusterLow & 0xffff | clusterHigh << 16 & 0xffff0000;
    }

    /**
     * Serializes the short slot little-endian in this order: name, attribute, reserved, creation
     * tenths, creation time and date, access date, high cluster, write time and date, low cluster
     * and size. The return expression always evaluates to 32.
     */
    public int writeShortDIR(byte[] buffer, int offset) {
        int nm0 = nameBytes[0] & 0xff;
        // A leading 0xE5 would mark the entry as erased, so it is stored as 0x05; readShortDIR
        // maps it back in shortName. nameBytes keeps 0x05 afterwards.
        if (nm0 == 0xE5) {
            nameBytes[0] = 0x05;

        }
        System.arraycopy(nameBytes, 0, buffer, offset, nameBytes.length);
        offset += nameBytes.length;
        buffer[offset] = attributes;
        offset += 1;
        buffer[offset] = ntReserved;
        offset += 1;
        buffer[offset] = createTimeTenths;
        offset += 1;
        CTools.putShortLittle(buffer, offset, createTime);
        offset += 2;
        CTools.putShortLittle(buffer, offset, createDate);
        offset += 2;
        CTools.putShortLittle(buffer, offset, accessDate);
        offset += 2;
        CTools.putShortLittle(buffer, offset, clusterHigh);
        offset += 2;
        CTools.putShortLittle(buffer, offset, writeTime);
        offset += 2;
        CTools.putShortLittle(buffer, offset, writeDate);
        offset += 2;
        CTools.putShortLittle(buffer, offset, clusterLow);
        offset += 2;
        CTools.putIntLittle(buffer, offset, fileSize);
        offset += 4;

        return offset - (offset - 32);
    }

    /**
     * Writes the directory entry (long name entries followed by the short entry).
     *
     * @param buffer
     * @param offset
     * @return FINISHWRITE when written, NEEDWRITE when the buffer is too small
     */
    public int writeDIR(byte[] buffer, int offset) {

        if (this.isShortName() == true) {
            if (offset + getMySize() > buffer.length) {
                return NEEDWRITE;
            }
            lastPosition = offset;
            this.writeShortDIR(buffer, offset);
            return FINISHWRITE;

        } else {

            if (tailCounter > 1000) {
                System.out.println("E");
            }
            // Every long write increments tailCounter, but setNumericTail applies only the first
            // value until reset, so a retried write keeps the same alias. The tail is applied
            // before writeLongDIR because each long slot carries a checksum of the final alias.
            this.setNumericTail(++tailCounter);
            int pos = writeLongDIR(buffer, offset);
            if (pos == NEEDWRITE) {
                return NEEDWRITE;
            }
            // pos is now just past the last long slot, and the short slot must follow it directly.
            if (pos + this.getMySize() <= buffer.length) {
                lastPosition = pos;
                this.writeShortDIR(buffer, pos);
                return FINISHWRITE;

            } else {
                return NEEDWRITE;
            }
        }
    }

    public int getLastPosition() {
        return lastPosition;
    }

    /**
     * Rewrites only the short slot at offset, for instance at getLastPosition(), leaving any long
     * slots untouched; it does not check the buffer size.
     */
    public int updateDIR(byte[] buffer, int offset) {
        this.writeShortDIR(buffer, offset);
        return FINISHWRITE;
    }

    /**
     * Writes the long-name slots recursively, highest sequence first. Each call places the last
     * unwritten 26-byte slice, then recurses with remainingNameLength reduced by 26, and returns
     * the offset after the last slot once nothing remains. Example: a 30-byte name gives 2 slots.
     * The first has sequence 0x42 and holds bytes 26 onward (2 characters, the terminator, then
     * 0xFF padding); the second has sequence 0x01 and holds bytes 0 to 25. Each call needs 32 free
     * bytes, otherwise it returns NEEDWRITE.
     */
    public int writeLongDIR(byte[] buffer, int offset) {
        int pos = offset;
        int totalDirs = remainingNameLength / LONG_NAME_LEN;
        if (remainingNameLength % LONG_NAME_LEN > 0) {
            totalDirs++;
        }
        if (offset + getMySize() > buffer.length) {
            return NEEDWRITE;
        }
        if (remainingNameLength <= 0) {
            return offset;
        }
        // Only the first call, before any slice is written, sets the last-entry flag.
        if (remainingNameLength == longNameLength) {
            buffer[offset] = (byte) (LAST_LONG_ENTRY | totalDirs);
        } else {
            buffer[offset] = (byte) (totalDirs);

        }

        pos++;
        // Byte offset in longNameBuffer of the slice this slot holds.
        int base = (totalDirs - 1) * LONG_NAME_LEN;

        // Swaps each big-endian unit into the little-endian order used on disk; this first field
        // holds 5 units.
        for (int i = 0; i < 5; i++) {
            buffer[pos + (i << 1)] = longNameBuffer[(i << 1) + base + 1];
            buffer[pos + (i << 1) + 1] = longNameBuffer[(i << 1) + base];
        }
        pos += 10;

        buffer[pos] = ATTR_LONG_NAME;
        pos++;

        type = 0;
        buffer[pos] = type;
        pos++;

        // Short-name checksum: rotate the running byte right by one and add the next name byte. It
        // must see nameBytes as stored, after setNumericTail and the 0x05 for a leading 0xE5, or
        // the long entries will not match their short entry.
        int cksum_pos = pos;
        byte[] ptr = nameBytes;
        if (ptr[0] == ERCHAR) {
            ptr[0] = 0x05;
        }
        int index = 0;
        int sum = 0;
        for (int j = 11; j != 0; j--) {
            sum = ((sum & 1) > 0 ? 0x80 : 0) + (sum >> 1) + ptr[index + 0];
            sum &= 0xff;
            index++;
        }
        buffer[cksum_pos] = (byte) sum;
        pos++;


        // Units 6 to 11 of the slice go after the checksum.
        for (int i = 0; i < 6; i++) {
            buffer[pos + (i << 1)] = longNameBuffer[(i << 1) + base + 10 + 1];
            buffer[pos + (i << 1) + 1] = longNameBuffer[(i << 1) + base + 10];
        }
        pos += 12;

        // The cluster field of a long slot is always zero.
        CTools.putShortLittle(buffer, pos, 0);
        pos += 2;

        // The last 2 units of the slice end the 32-byte slot.
        for (int i = 0; i < 2; i++) {
            buffer[pos + (i << 1)] = longNameBuffer[(i << 1) + base + 12 + 10 + 1];
            buffer[pos + (i << 1) + 1] = longNameBuffer[(i << 1) + base + 12 + 10];
        }
        pos += 4;

        remainingNameLength -= LONG_NAME_LEN;
        return writeLongDIR(buffer, pos);
    }

    /**
     * Mirror of writeShortDIR; returns the slot size, 32.
     */
    public int readShortDIR(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset, nameBytes, 0, nameBytes.length);
        offset += nameBytes.length;

        attributes = buffer[offset];
        offset += 1;
        ntReserved = buffer[offset];
        offset += 1;
        createTimeTenths = buffer[offset];
        offset += 1;
        createTime = CTools.getShortLittle(buffer, offset);
        offset += 2;
        createDate = CTools.getShortLittle(buffer, offset);
        offset += 2;
        accessDate = CTools.getShortLittle(buffer, offset);
        offset += 2;
        clusterHigh = CTools.getShortLittle(buffer, offset);
        offset += 2;
        writeTime = CTools.getShortLittle(buffer, offset);
        offset += 2;
        writeDate = CTools.getShortLittle(buffer, offset);
        offset += 2;
        clusterLow = CTools.getShortLittle(buffer, offset);
        offset += 2;
        fileSize = CTools.getIntLittle(buffer, offset);
        offset += 4;
        // nameBytes keeps the stored 0x05 so the entry is not taken for an erased one
        byte[] shortBytes = nameBytes.clone();
        if (shortBytes[0] == 0x05) {
            shortBytes[0] = (byte) 0xE5;
        }
        shortName = new String(shortBytes);
        return offset - (offset - 32);

    }

    /**
     * Parses one long slot into its slice of longNameBuffer, swapping units back to big-endian.
     * The sequence byte without the 0x40 flag, minus 1, picks the slice: sequence 2 fills bytes 26
     * to 51. Each field stops at a 0x0000 terminator or a 0xFFFF padding unit, and longNameLength
     * grows by 2 for each unit kept.
     */
    public int readLongDIR(byte[] buffer, int offset) {
        int pos = offset;
        byte order = buffer[offset];
        pos++;
        if ((order & LAST_LONG_ENTRY) > 0) { //last long entry
            order &= ~LAST_LONG_ENTRY;
        }
        order -= 1;
        int base = order * LONG_NAME_LEN;
        int filled = 0;

        int unit;
        for (int i = 0; i < 5; i++) {
            unit = CTools.getShortLittle(buffer, pos + (i << 1));
            if (unit == 0 || unit == -1 || unit == 65535) {
                break;
            }
            longNameBuffer[base + (i << 1)] = buffer[pos + (i << 1) + 1];
            longNameBuffer[base + (i << 1) + 1] = buffer[pos + (i << 1)];
            longNameLength += 2;
            filled += 2;
        }
        pos += 10;

        attributes = buffer[pos];
        pos++;

        type = buffer[pos];
        pos++;

        // Skips the checksum byte; it is not checked against the short slot.
        pos++;
        int i = 0;
        for (i = 0; i < 6; i++) {
            unit = CTools.getShortLittle(buffer, pos + (i << 1));
            if (unit == 0 || unit == -1 || unit == 65535) {
                break;
            }
            // filled counts bytes already placed in this slice, so this field continues after
            // them.
            longNameBuffer[base + (i << 1) + filled] = buffer[pos + (i << 1) + 1];
            longNameBuffer[base + (i << 1) + filled + 1] = buffer[pos + (i << 1)];
            longNameLength += 2;
        }

        // After the second field, filled is the offset in the slice where the third field
        // continues.
        filled += i << 1;
        pos += 12;
        // Overwritten again by the short slot that follows.
        clusterLow = CTools.getShortLittle(buffer, pos);
        pos += 2;

        for (i = 0; i < 2; i++) {
            unit = CTools.getShortLittle(buffer, pos + (i << 1));
            if (unit == 0 || unit == -1 || unit == 65535) {
                break;
            }
            longNameBuffer[base + (i << 1) + filled] = buffer[pos + (i << 1) + 1];
            longNameBuffer[base + (i << 1) + filled + 1] = buffer[pos + (i << 1)];
            longNameLength += 2;
        }
        // Leaves nameBytes[0] at 0x20, which is neither 0x00 nor 0xE5, so isValidName(nameBytes)
        // holds until the short slot is read.
        nameBytes[0] = ATTR_ARCHIVE;//mark

        try {
            // Sequence 1 is stored last, so all slices are in place by then; the decode takes
            // longNameLength bytes from index 0, which assumes every slice but the final one was
            // full.
            if (order == 0) {
                // only need to get long name for first structure;
                longName = new String(longNameBuffer, 0, longNameLength,
                        "UTF-16");
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return NEEDREAD;

    }

    /**
     * 0x00 marks an unused slot and 0xE5 an erased one; any other first byte is a live name.
     */
    public boolean isValidName(byte[] ptr) {

        return ptr[0] == 0x00 || ptr[0] == ERCHAR ? false : true;

    }

    /**
     * Dispatches on the attribute byte: a live slot with exactly 0x0F is a long-name slot.
     * Anything else, including erased or unused slots, is parsed as a short slot and ends the
     * entry with FINISHEREAD, so the caller must check the name to tell an empty slot from a real
     * one. Returns -1 when rawData is null.
     */
    public int readDIR(byte[] rawData, int offset) {
        if (rawData == null) {
            return -1;
        }
        System.arraycopy(rawData, offset, nameBytes, 0, nameBytes.length);
        attributes = rawData[offset + nameBytes.length];
        if (isValidName(nameBytes) && attributes == ATTR_LONG_NAME) {
            isShort = false;
            return readLongDIR(rawData, offset);
        } else {
            readShortDIR(rawData, offset);
            if (nameBytes[0] == 0x00 || nameBytes[0] == ERCHAR) {
                return FINISHEREAD;
            }

            // isShort is false only when long slots were read into this object first, so the alias
            // belongs to a long name; its ~n tail seeds tailCounter, and -1 (no tail) leaves it
            // unchanged.
            if (!isShort) {
                int n;
                String s = this.shortName;

                n = getCurrentNumberTail(s);
                if (n > 1000) {
                    n = getCurrentNumberTail(s);
                }
                if (n > 0) {
                    tailCounter = n;
                }
            }

            return FINISHEREAD;
        }

    }

    /**
     * Reads the digits after the last '~' up to index 7, the end of the base: "MYRE~12 TXT" gives
     * 12. Returns -1 when there is no '~' after index 0 or no digit follows it.
     */
    protected int getCurrentNumberTail(String s) {
        int start;
        int n = -1;
        if ((start = s.lastIndexOf('~')) > 0) {
            String numberTail = "";
            int i = start + 1;
            while (i < 8) {
                char c = s.charAt(i++);
                if (c >= '0' && c <= '9') {
                    numberTail += c;
                } else {
                    break;
                }
            }
            if (!numberTail.equals("")) {
                try {
                    n = Integer.parseInt(numberTail);
                } catch (NumberFormatException e) {
                }
            }
        }
        return n;
    }

    /**
     * Volume labels never match. A short entry matches only a name that passes isShortName,
     * compared in its 11-byte stored form, so "A.TXT" is compared as "A       TXT". A long entry
     * compares the big-endian UTF-16 bytes of name with longNameBuffer, exact and case-sensitive.
     * The whole argument is converted, so pass the name without its path.
     */
    public boolean isSame(String name) {
        if (attributes == ATTR_VOLUME_ID) {
            return false;
        }
        byte[] name1 = name.getBytes();
        byte[] name2;
        int len;

        if (isShortName()) {
            name2 = nameBytes;
            len = nameBytes.length;
            if (!isShortName(name)) {
                return false;
            } else {
                name1 = (getValidName(name)).getBytes();
            }
        } else {
            name2 = longNameBuffer;
            len = longNameLength;
            try {
                byte[] b = name.getBytes("UTF-16");
                name1 = new byte[b.length - 2];
                System.arraycopy(b, 2, name1, 0, b.length - 2);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        if (name1.length != len) {
            return false;
        }

        len = Math.min(name1.length, len);
        for (int i = 0; i < len; i++) {
            byte b1 = name1[i];
            byte b2 = name2[i];
            if (b1 != b2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the day in bits 0-4, the month in bits 5-8 (Calendar months start at 0, hence +1) and
     * the years since 1980 in bits 9-15.
     */
    private static int toFatDate(Calendar fc) {
        int fatDate = (fc.get(Calendar.DATE) & 0x1f)
                | ((fc.get(Calendar.MONTH) + 1 & 0x0f) << 5)
                | (((fc.get(Calendar.YEAR) - 1980) & 0x7f) << 9);
        return fatDate & 0xffff;
    }

    /**
     * Packs seconds divided by 2 in bits 0-4, minutes in bits 5-10 and hours in bits 11-15;
     * 13:45:31 gives 15 | 45<<5 | 13<<11 = 28079. Odd seconds round down.
     */
    private static int toFatTime(Calendar fc) {
        int fatTime = ((fc.get(Calendar.SECOND)) / 2 & 0x1f)
                | (((fc.get(Calendar.MINUTE)) & 0x3f) << 5)
                | (((fc.get(Calendar.HOUR_OF_DAY)) & 0x1f) << 11);
        return fatTime & 0xffff;
    }

    /**
     * Converts a millisecond timestamp to local FAT date and time and compares it with the stored
     * write stamp; times in the same 2-second step count as equal.
     */
    final boolean differsFromWriteTime(long lastModif) {
        Calendar fc = Calendar.getInstance();

        fc.setTime(new java.util.Date(lastModif));
        int mydate, mytime;
        mydate = toFatDate(fc);
        mytime = toFatTime(fc);
        if (mydate != writeDate || mytime != writeTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A timeValue of 0 means the current time, since Calendar.getInstance starts at now. The
     * access date is set for every type; CREATE_TIME also sets the write stamp and zeroes the
     * tenths.
     */
    public void setTime(int type, long timeValue) {
        Calendar fc = Calendar.getInstance();

        if (timeValue != 0) {
            fc.setTime(new java.util.Date(timeValue));
        }
        accessDate = toFatDate(fc);
        int time = toFatTime(fc);
        if (type == DIRStruct.CREATE_TIME) {
            createDate = accessDate;
            createTime = time;
            createTimeTenths = 0;

            writeDate = accessDate;
            writeTime = time;
        }
        if (type == DIRStruct.WRITE_TIME) {
            writeDate = accessDate;
            writeTime = time;
        }
    }

    /**
     * Size in bytes of every directory slot, short or long.
     */
    public static int getMySize() {
        return 32;
    }

    /**
     * Drops spaces, dots and longlist characters, then cuts the result to len bytes in the default
     * charset; "my report" with len 8 gives "myreport".
     */
    public static String filteName(String str, int len) {
        String str_dest = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ' || c == '.') {
                continue;
            }
            int j;
            for (j = 0; j < longlist.length; j++) {
                if (c == longlist[j]) {
                    break;
                }

            }
            if (j == longlist.length) {
                str_dest += c;
            }
        }

        if (str_dest.getBytes().length > len) {
            str_dest = new String(str_dest.getBytes(), 0, len);
        }
        return str_dest;
    }

    /**
     * Builds an alias from the base name: the part before the last dot is filtered to 8 bytes and
     * the part after it to 3. A dot at index 0 is not taken as a separator, so ".profile" gives
     * "profile". An empty base becomes "a", and a single backslash is returned unchanged.
     */
    public static String genShortName(String longNamefilename) {
        if (longNamefilename.equals("\\")) {
            return longNamefilename;
        }
        String basePath = getBasePathName(longNamefilename);
        String ext = "";
        int i;
        String str;
        if ((i = basePath.lastIndexOf('.')) > 0) {
            str = filteName(basePath.substring(0, i), 8);
            ext = filteName(basePath.substring(i + 1), 3);
        } else {
            str = filteName(basePath, 8);
        }
        if (str.equals("")) {
            str = "a";
        }
        if(!ext.equals("")){
            str +=".";
            str +=ext;
        }
        return str;
    }

    /**
     * Short means the base after the last backslash is at most 12 bytes, has only chars up to 255,
     * at most one dot at index 8 or less, no longlist char, an extension of at most 3, and without
     * a dot at most 8 bytes, and no lower case (get8_3Name uppercases, so a lower-case name keeps
     * its case in long entries).
     */
    public static boolean isShortName(String name) {
        String basePathName = getBasePathName(name);
        if (basePathName.equals(".") || basePathName.equals("..")) {
            return true;
        }
        int i;
        // len is measured before trim, so surrounding spaces count toward the 12-byte and 8-byte
        // limits.
        int len = basePathName.getBytes().length;
        basePathName = basePathName.trim();
        if (len > 12 || !basePathName.equals(basePathName.toUpperCase())) {
            return false;
        }
        char[] charArray = basePathName.toCharArray();
        for (i = 0; i < charArray.length; i++) {
            if (charArray[i] > 255 || charArray[i] < 0) {
                return false;
            }
        }
        int firstIndex, lastIndex;
        firstIndex = basePathName.indexOf('.');
        lastIndex = basePathName.lastIndexOf('.');
        if (firstIndex != lastIndex) {
            return false;
        }

        firstIndex = basePathName.indexOf('.');

        if (firstIndex > 8) {
            return false;
        }
        for (i = 0; i < longlist.length; i++) {
            if (basePathName.indexOf(longlist[i]) >= 0) {
                return false;
            }
        }
        if (lastIndex >= 0) {
            if ((len - (lastIndex + 1)) > 3) {
                return false;
            }
        } else {
            if (len > 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name without backslashes becomes one 11-character 8.3 form. A path keeps a leading
     * backslash and converts each part after the first backslash, joined by backslashes; anything
     * before the first backslash is dropped.
     */
    public static String getValidShortName(String longName) {
        String validName = "\\";
        if (longName.equals("\\")) {
            return longName;
        }
        String[] name = longName.split("\\\\");
        if (name == null) {
            return null;
        }
        if (name.length == 1) {
            validName = get8_3Name(name[0]);
        } else {
            int i = 1;
            for (i = 1; i < name.length - 1; i++) {
                validName += get8_3Name(name[i]);
                validName += '\\';
            }
            validName += get8_3Name(name[i]);
        }
        return validName;
    }

    /**
     * Returns the 8.3 stored form for a short name, otherwise the unpadded alias from genShortName
     * with its dot.
     */
    public static String getValidName(String longName) {
        if (longName.equals("\\")) {
            return longName;
        }
        if (isShortName(longName)) {
            return getValidShortName(longName);
        } else {
            return genShortName(longName);
        }
    }

    /**
     * strarr[1] is null when there is no dot; fillStringWithSpace turns that into blanks.
     */
    public static void seprateBaseExtName(String str, String[] strarr) {
        int idx;
        if ((idx = str.lastIndexOf('.')) < 0) {
            strarr[0] = str;
            strarr[1] = null;
        } else {
            strarr[0] = str.substring(0, idx);
            strarr[1] = str.substring(idx + 1, str.length());
        }
    }

    /**
     * Pads with spaces up to len bytes in the default charset and never shortens; null or empty
     * input gives len spaces.
     */
    public static String fillStringWithSpace(String str, int len) {
        String str_dest = str;
        int sysLen = 0;
        if (str_dest == null || str_dest.equals("")) {
            str_dest = "";
        } else {
            sysLen = str_dest.getBytes().length;
        }

        for (int i = sysLen; i < len; i++) {
            str_dest += " ";
        }
        return str_dest;
    }

    /**
     * Uppercases, then pads the base to 8 and the extension to 3 without truncating, so a base
     * longer than 8 yields more than 11 characters. "." and ".." are padded as a whole, because
     * the split would otherwise take their dots as separators.
     */
    public static String get8_3Name(String longName) {
        String validName = longName.toUpperCase();

        String[] strarr = new String[2];

        if (longName.equals(".") || longName.equals("..")) {
            int i = validName.length();
            for (; i < 11; i++) {
                validName += ' ';
            }
            return validName;
        }
        seprateBaseExtName(validName, strarr);
        validName = fillStringWithSpace(strarr[0], 8);
        String ext;
        ext = fillStringWithSpace(strarr[1], 3);
        validName += ext;
        return validName;
    }

    /**
     * Returns null when there is no backslash, the single backslash for a root-level path, and
     * otherwise everything before the last backslash.
     */
    public static String getParentPathName(String filePath) {
        int sep = filePath.lastIndexOf('\\');
        if (sep < 0) {
            return null;
        }
        if (sep == 0) {
            return filePath.substring(0, 1);
        }
        return filePath.substring(0, sep);
    }

    /**
     * With no backslash, lastIndexOf gives -1, so the whole string is returned.
     */
    public static String getBasePathName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('\\') + 1,
                filePath.length());
    }

    /**
     * Built once, with the current time and the directory attribute; all callers share this
     * object, so changes such as setFirstCluster affect every later use.
     */
    public static DIRStruct getDotDir() {
        if (dot == null) {
            dot = new DIRStruct();
            dot.setName(".");
            dot.setTime(DIRStruct.CREATE_TIME, 0);
            dot.attributes = DIRStruct.ATTR_DIRECTORY;
        }
        return dot;
    }

    public static DIRStruct getDotDotDir() {
        if (dotdot == null) {
            dotdot = new DIRStruct();
            dotdot.setName("..");
            dotdot.setTime(DIRStruct.CREATE_TIME, 0);
            dotdot.attributes = DIRStruct.ATTR_DIRECTORY;

        }
        return dotdot;
    }

    /**
     * Collects paths depth first, each directory before its contents; listFiles returns null for a
     * non-directory or on an I/O error, which ends that branch.
     */
    public static void genTestFileName(Vector v, String rootPath) {

        File root = new File(rootPath);
        File[] files;
        if ((files = root.listFiles()) == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String f = files[i].getPath();
            v.add(f);
            if (files[i].isDirectory()) {
                genTestFileName(v, f);
            }
        }

    }
}
