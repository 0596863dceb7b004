/*
 * Reads and writes a device's binary system configuration image. loadData walks the general, user,
 * network, security, ANMS, cust and extend sections, a 24-byte serial buffer and a length-prefixed
 * big-data section in that fixed order; each loader takes an offset and returns the next one, and
 * saveData writes the same fields back in the same order. The loaders also record each section's
 * byte size. exportConfig turns the sections, the card's per-user Access rows and its OSD profile
 * into text-tagged, checksummed records and hands them to CIXConfig to encrypt. importConfig
 * decrypts such a file, parses its records into a separate CSysConfig, copies only the field
 * groups its type mask selects into this object, and then pushes the result through ClientFrame.
 * Export depends on an earlier load, because only the loaders set the record lengths and the user
 * record size.
 */
package alvodor;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSysConfig {

    //...system macros
    //***************************************************SYSTEM CONFIGURATION STRUCTURE******************************************
    public static final int SYS_VER_CONF = 6;
    /**
     * importConfig caps the number of user entries it reads from a file at this value, and also at
     * the length of the live Access table.
     */
    public static final int SYS_USER_MAX_NUM = 64;//Max number of local user accounts
    /**
     * hostName is sized DEFAULT_PAGE_LEN - 16, so 20 bytes, while defaultPage takes the full 36.
     * Changing this constant therefore moves every field that follows either array in the image.
     */
    public static final int DEFAULT_PAGE_LEN = 36;
    //Security settings
    public static final int SYS_IP_LIST_LEN = 100;//Number of IPs in allowed or blocked IP list
    /**
     * Only the loops over macRules use this count, while the constructor sizes macRules with
     * SYS_IP_LIST_LEN. Both must stay equal (both are 100) for the rows the loops touch to exist.
     */
    public static final int SYS_MAC_LIST_LEN = 100;//Number of MACs in allowed or blocked MAC list
    public static final int SYS_ADMIN_LIST_LEN = 32;//Number of administrator accounts in list
    //RADIUS LDAP Settings
    public static final int RADIUS_SECRET_LEN = 68;//Length of the RADIUS server secret.
    public static final int LDAP_BASEDN_LEN = 260;
    public static final int LDAP_USER_LEN = 20;
    //System settings
    public static final int SYS_EXTEND_CONFIG_FLAG = 0x4559;
    public static final int SYS_EXTEND_CONFIG_FLAG2 = 0x5037;
    public static final int CERT_FILE_FLAG = 0x5669;
    /**
     * loadBigData compares the section's first int against it.
     */
    public static final int BIG_DATA_FLAG = 0x424C;
    /**
     * loadBigData and saveBigData always walk all ten macro slots, whatever bigDataCount says.
     * Each slot therefore takes a fixed 64 + 4 + 256 + 8 = 332 bytes, and the ten slots together
     * take 3320.
     */
    public static final int MAX_SYSTEM_MACRO_COUNT = 10;
    public static final int MAX_SYSTEM_MACRO_NAMELEN = 64;
    public static final int MAX_SYSTEM_MACRO_DATALEN = 256;
    //SMTP
    public static final int SMTP_REPORT_IP = 0x00000001; //Send email when IP is changed.
    public static final int SMTP_REPORT_REBOOT = 0x00000002; //Send email when the device is turned on or rebooted.
    public static final int SMTP_REPORT_LOGIN = 0x00000004; //Send email when a user logs in to Video.
    public static final int SMTP_REPORT_LOGOUT = 0x00000008; //Send email when a user logs out from Video.
    //password policy
    public static final int PASSWORD_ONEUPPERCASE = 0x0001;//Password must contain one uppercase letter.-大写字母
    public static final int PASSWORD_ONELOWERCASE = 0x0002;//Password must contain one lowercase letter.-小写字母
    public static final int PASSWORD_ONENUMBER = 0x0004;//Password must contain one number.-数字
    //encryption
    public static final int ENCRYPT_DES = 0x00000001;
    public static final int ENCRYPT_3DES = 0x00000002;
    public static final int ENCRYPT_AES = 0x00000004;
    public static final int ENCRYPT_RC4 = 0x00000008;
    public static final int ENCRYPT_RANDOM = 0x00000080;//random between DES, 3DES,　AES and RC4
    //...HD settings
    public static final int FORCE_ALL_TO_GRAYSCALE = 0x00000001;
    public static final int PPP_CALLBACK = 0x00000002;
    //...PPP mode 
    public static final int MODE_CONSOLE = 0;
    public static final int MODE_MODEM = 1;
//--Configuration Import／Export macros 
    public static final int IMPORT_TYPE_CONFIG = 0x00000001;
    public static final int IMPORT_TYPE_ACCOUNT = 0x00000002;
    /**
     * importConfig replaces any type that has this bit with IMPORT_TYPE_ALL_CONFIG |
     * IMPORT_TYPE_ACCOUNT, so other bits passed alongside it have no effect.
     */
    public static final int IMPORT_TYPE_ALL = 0x00000004;
    public static final int IMPORT_TYPE_CONFIG_GENERAL = 0x00000100;//General Info
    public static final int IMPORT_TYPE_CONFIG_NET_PORT = 0x00000200;//Network->Port
    public static final int IMPORT_TYPE_CONFIG_NET_IP = 0x00000400;//Network->IP
    public static final int IMPORT_TYPE_CONFIG_NET_DNS = 0x00000800;//Network->DNS
    public static final int IMPORT_TYPE_CONFIG_SECURITY = 0x00001000;//Security
    public static final int IMPORT_TYPE_CONFIG_ANMS = 0x00002000;//ANMS
    public static final int IMPORT_TYPE_CONFIG_CUST = 0x00004000;//Cust Info
    public static final int IMPORT_TYPE_CONFIG_SERIAL = 0x00008000;//Serial Port
    public static final int IMPORT_TYPE_CONFIG_DATETIME = 0x00010000;//DateTime
    /**
     * Union of GENERAL, NET_PORT, NET_IP, NET_DNS, SECURITY, ANMS, CUST, SERIAL and DATETIME:
     * 0x100|0x200|0x400|0x800|0xF000|0x10000 = 0x1FF00.
     */
    public static final int IMPORT_TYPE_ALL_CONFIG = 0x0001FF00;
    //dail out type
    public static final int PPP_DIALOUT_SCHEDULE_EVERY = 0;
    public static final int PPP_DIALOUT_SCHEDULE_DAILY = 1;
    public static final int PPP_DIALOUT_EMERGENCY_KEEP_ONLINE = 0;
    public static final int PPP_DIALOUT_EMERGENCY_ONLINE_TIME = 1;
    public static final int SET_CONF_FLAG_REBOOT = 0x00000001;
    public static final int SET_CONF_FLAG_UPGRADE = 0x00000002;
    private int versionMajor;
    private int versionMinor;
    private int versionBuild;
    /**
     * Must equal SYS_VER_CONF (6) for loadGeneralInfo to accept the section; saveGeneralInfo
     * writes it back without checking.
     */
    private short confVersion;
    private short confSubVersion;
    byte hostName[] = new byte[DEFAULT_PAGE_LEN - 16];
    int userCount;
    /**
     * Holds UserInfo objects. loadUsers refills it and saveUsers writes its size as the count, so
     * the vector, not the userCount field, decides how many records are saved.
     */
    Vector users = new Vector();
    /**
     * Bit 0 is the DHCP switch (isDHCPEnable, setDHCPEnable) and bits 1-2 hold the installer
     * setting (getInstallerSetting). importConfig merges these bits separately for its NET_IP and
     * NET_PORT groups.
     */
    private int networkFlags;
    byte ipAddress[] = new byte[4];  //IP address table
    byte netMask[] = new byte[4];  //NetMask
    byte gateway[] = new byte[4];   //gateway
    private byte macAddress[] = new byte[8];      //Mac Address
    int dhcpOption;
    byte dnsServer1[] = new byte[4];
    byte dnsServer2[] = new byte[4];
    int httpPort;
    private int telnetPort;
    int timeoutSec;
    int idleTimeout;
    private int netMode;
    int maxSessions;
    int[] ipAccessStart = new int[4];
    int ipAccessCount;
    int[] ipAccessEnd = new int[4];
    int macAccessCount;
    int macAccessStart[] = new int[4];
    int macAccessEnd[] = new int[4];
    int securityMode;
    int ipRuleType;
    int ipRuleCount;
    /**
     * Holds 100 rows of five ints each, allocated in the constructor. loadSecurityInfo and
     * saveSecurityInfo copy every row whatever ipRuleCount holds.
     */
    int ipRules[][];
    int macRules[][];
    int maxLoginFailures;
    int lockoutTime;
    int macFilterCount;
    byte[][] macFilterList;
    /**
     * These 36 bytes close the security section in both loadSecurityInfo and saveSecurityInfo.
     */
    byte defaultPage[] = new byte[DEFAULT_PAGE_LEN];             //Default website
    int radiusAuthType;
    byte radiusServerIp[] = new byte[48];
    int radiusAuthPort;
    byte radiusAccountIp[] = new byte[48];
    int radiusAcctPort;
    int radiusRetries;
    int radiusTimeoutSec;
    byte radiusSecret[] = new byte[RADIUS_SECRET_LEN];
    int radiusFlags;
    byte ldapServerIp[] = new byte[48];    //LDAP server IP／domain name
    int ldapPortNum;
    /**
     * Bit 0 is the LDAP enable switch and bit 7 (0x80) the authorize switch, as read by
     * isLDAPEnable and isLDAPAuthrizeEnable.
     */
    private int ldapFlags;
    byte ldapUserDn[] = new byte[48];
    int ldapUserCount;
    byte ldapBaseDn[] = new byte[LDAP_BASEDN_LEN];
    byte ldapSearchDn[] = new byte[LDAP_BASEDN_LEN];
    byte ldapDomain[] = new byte[LDAP_USER_LEN + 16];
    byte ldapPassword[] = new byte[LDAP_USER_LEN + 12];
    int ldapTimeout;
    int ldapRetries;
    private int systemFlags;
    int smtpPort;
    int smtpServerIp;
    int smtpReportFlags;
    private int emailFlags;
    int logFlags;
    int logLevel;
    /**
     * importConfig sets this to 1 at the end of every import that parses all records, after any
     * CUST merge, so the value copied from the file does not survive.
     */
    private int customFlags;
    byte customKey[] = new byte[8];
    int customTimeout;
    private int customFlags2;
    private byte usbOsIndex;
    /**
     * Holds a stored language code, not a list position; getUsbLanguageIndex and
     * setUsbLanguageIndex translate between the two.
     */
    private byte usbLanguage;
    private int usbFlags;
    byte passwordPolicy;
    private byte encryptType;
    byte screenBrightness;
    byte rebootMode;
    private byte[] customDeviceId = new byte[12];
    private int extendFlag;
    private byte[] extendKeyA = new byte[8];
    private byte[] extendKeyB = new byte[8];
    private byte[] extendData = new byte[48];
    private int extendCount;
    private int extendFlag2;
    private int extendTimeout;
    private byte extendOptionA;
    private byte extendOptionB;
    private byte extendOptionC;
    private byte extendOptionD;
    byte extendOptionE;
    private byte extendOptionF;
    private byte[] extendPrefix = new byte[2];
    private byte[] extendName = new byte[48];
    private byte[] extendPath = new byte[36];
    private byte[] extendPassword = new byte[32];
    private byte[] extendToken = new byte[64];
    private byte[] extendSecret = new byte[64];
    private int extendLimit;
    private int extendMode;
    private byte[] extendHost = new byte[48];
    private byte[] extendAltHost = new byte[48];
    private int extendPort;
    byte minUserNameLength;
    byte minPasswordLength;
    private byte extendFlagC;
    byte passwordCharRules;
    byte extendFlagE;
    byte extendFlagF;
    private byte extendFlagG;
    private byte extendFlagH;
    private byte extendFlagI;
    private byte extendFlagJ;
    private byte extendFlagK;
    private byte extendFlagL;
    private int extendValueA;
    private int extendValueB;
    private byte extendOptionG;
    private byte extendOptionH;
    private byte extendOptionI;
    private byte extendOptionJ;
    private byte extendOptionK;
    private byte extendOptionL;
    private byte extendOptionM;
    private byte extendOptionN;
    private byte extendOptionO;
    private byte extendOptionP;
    private byte extendOptionQ;
    private byte extendOptionR;
    private byte extendOptionS;
    private byte extendOptionT;
    private byte extendOptionU;
    private byte extendOptionV;
    byte dateYearLow;
    byte dateYearHigh;
    byte dateMonth;
    byte dateDay;
    byte timeHour;
    byte timeMinute;
    byte timeSecond;
    byte dateTimeH;
    byte ntpServer[] = new byte[48];
    byte ntpAltServer[] = new byte[48];
    int timeZone;
    private byte serialOptionA;
    private byte serialOptionB;
    private byte serialName[] = new byte[20];
    private byte serialOptionC;
    private byte[] serialParity = new byte[3];
    private byte[] serialSettings = new byte[52];
    /**
     * These 24 bytes sit between the extend section and the big-data length int; loadData and
     * saveData copy them as one block.
     */
    byte[] serialBuffer = new byte[24];
    // Name of the system macro chosen for the selected port (saveCurrentSystemMacroName).
    byte[] currentMacroName = new byte[64];
    /**
     * The int stored just before the big-data section. loadData copies it into bigDataLength, and
     * saveBigData writes it first and pads the section out to this many bytes when the fields take
     * fewer.
     */
    private int bigDataTotal;
    /**
     * Compared with BIG_DATA_FLAG by loadBigData and written back unchanged by saveBigData.
     */
    private int bigDataFlag;
    byte[] bigDataHeader = new byte[64];
    int bigDataCount;
    byte[][] bigDataNames;
    private int[] bigDataSizes = new int[MAX_SYSTEM_MACRO_COUNT];
    private byte[][] bigDataValues;
    private byte[][] bigDataExtra;
    private byte[] bigDataKey = new byte[8];
    private byte[][] bigDataBlocks;
    private int bigDataBlockSize;
    private byte[] bigDataSalt = new byte[32];
    private byte[] bigDataIv = new byte[32];
    private byte[][] bigDataCerts;
    private int certCount;
    private int certFlags;
    private byte[] certName = new byte[32];
    private byte certOptionA;
    private byte certOptionB;
    private byte certOptionC;
    private byte certOptionD;
    private byte certOptionE;
    private byte[] certExtra = new byte[3];
    private byte[] certPath = new byte[20];
    private byte[] certKey = new byte[32];
    private byte[] certPassword = new byte[32];
    private byte[] certSerial = new byte[8];
    private int certValidFrom;
    private int certValidTo;
    private byte[] certSubject = new byte[48];
    private byte[] certIssuer = new byte[66];
    private byte[] certBody = new byte[258];
    private byte[] certHash = new byte[32];
    private byte[] certSignature = new byte[32];
    private byte[] certPublicKey = new byte[32];
    private byte certOptionF;
    private byte[] certTail = new byte[3];
    private byte[] certAltName = new byte[32];
    private byte[] certAltPath = new byte[32];
    private byte[] certAltKey = new byte[32];
    private byte[] certAltPassword = new byte[32];
    byte[] bigDataTrailer = new byte[48];
    private byte[] bigDataTail = new byte[258];
    private byte[] bigDataEnd = new byte[2];
    /**
     * Each of these lengths is set by its loader to the bytes that loader consumed, for example 36
     * for the general section (16 bytes of versions plus the 20-byte hostName). exportConfig
     * writes them as the records' Len values, so they stay 0 until a load has run.
     */
    private int generalInfoLength = 0;
    private int netInfoLength = 0;
    private int securityInfoLength = 0;
    private int anmsInfoLength = 0;
    /**
     * Stays 0 until loadUsers runs. exportConfig and the Users branch of importConfig both use
     * userRecordSize + 64 as the size of one user entry.
     */
    private int userRecordSize = 0;
    private int custInfoLength = 0;
    private int extendInfoLength = 0;
    private int bigDataLength = 0;

    /**
     * Pre-allocates every row of the two-dimensional tables, because the loaders copy into
     * existing rows and the savers write each row at its full length. The row sizes set here (5
     * ints, 6, 32, 64, 256 and 8 bytes) are part of the binary layout, so changing one shifts
     * every later field.
     */
    public CSysConfig() {
        ipRules = new int[SYS_IP_LIST_LEN][];
        for (int i = 0; i < SYS_IP_LIST_LEN; i++) {
            ipRules[i] = new int[4 + 1];
        }
        macRules = new int[SYS_IP_LIST_LEN][];
        for (int i = 0; i < SYS_IP_LIST_LEN; i++) {
            macRules[i] = new int[4 + 1];
        }
        macFilterList = new byte[SYS_IP_LIST_LEN][];
        for (int i = 0; i < SYS_IP_LIST_LEN; i++) {
            macFilterList[i] = new byte[6];
        }
        // bigDataBlocks and bigDataCerts are copied with arraycopy2 using the length of row 0 as
        // the width, so all rows of each table must keep one length.
        bigDataBlocks = new byte[MAX_SYSTEM_MACRO_COUNT][];
        for (int i = 0; i < bigDataBlocks.length; i++) {
            bigDataBlocks[i] = new byte[32];
        }
        bigDataCerts = new byte[4][];
        for (int i = 0; i < bigDataCerts.length; i++) {
            bigDataCerts[i] = new byte[64];
        }
        bigDataNames = new byte[MAX_SYSTEM_MACRO_COUNT][];
        for (int i = 0; i < MAX_SYSTEM_MACRO_COUNT; i++) {
            bigDataNames[i] = new byte[MAX_SYSTEM_MACRO_NAMELEN];
        }
        bigDataValues = new byte[MAX_SYSTEM_MACRO_COUNT][];
        for (int i = 0; i < MAX_SYSTEM_MACRO_COUNT; i++) {
            bigDataValues[i] = new byte[MAX_SYSTEM_MACRO_DATALEN];
        }
        bigDataExtra = new byte[MAX_SYSTEM_MACRO_COUNT][];
        for (int i = 0; i < MAX_SYSTEM_MACRO_COUNT; i++) {
            bigDataExtra[i] = new byte[8];
        }
    }

    /**
     * Reads 16 bytes of version fields and then the 20-byte hostName, returning the offset after
     * them. It returns -1 when confVersion is not SYS_VER_CONF, by which time the three version
     * ints and both config version shorts have already been overwritten. Example: base_offs 0
     * gives a return value of 36 and a generalInfoLength of 36.
     */
    private int loadGeneralInfo(byte buf[], int base_offs) {
        int offs = base_offs;
        // generalInfoLength first holds the start offset, so subtracting it from the final offset
        // gives the section size; the other loaders use the same pattern. On the -1 path it is
        // left holding the start offset.
        generalInfoLength = base_offs;
        versionMajor = CTools.getIntLittle(buf, offs);
        offs += 4;
        versionMinor = CTools.getIntLittle(buf, offs);
        offs += 4;
        versionBuild = CTools.getIntLittle(buf, offs);
        offs += 4;
        confVersion = (short) (0x0000ffff & CTools.getShortLittle(buf, offs));
        offs += 2;
        confSubVersion = (short) (0x0000ffff & CTools.getShortLittle(buf, offs));
        offs += 2;

        if (confVersion != SYS_VER_CONF) {
            return -1;
        }

        System.arraycopy(buf, offs, hostName, 0, hostName.length);
        offs += hostName.length;
        generalInfoLength = offs - generalInfoLength;
        return offs;
    }

    /**
     * Replaces the user list with count records read one after another, each UserInfo.loadData
     * returning the next offset; a count of zero or less leaves the list empty. It also records
     * UserInfo.RECORD_SIZE as userRecordSize for the size arithmetic in export and import.
     */
    final int loadUsers(byte buf[], int offs, int count) {
        UserInfo user;
        int i;

        userRecordSize = UserInfo.RECORD_SIZE;
        users.clear();
        for (i = 0; i < count; i++) {
            user = new UserInfo();
            offs = user.loadData(buf, offs);
            users.add(user);
        }
        return offs;
    }

    /**
     * Reads the network section, whose size the offsets fix at 132 bytes: 60 bytes of flags,
     * addresses and ports, then 72 bytes of the four-int access tables and their two counts.
     * ipAccessCount sits between ipAccessStart and ipAccessEnd, and macAccessCount comes before
     * both MAC tables; saveNetInfo keeps the same order.
     */
    private int loadNetInfo(byte buf[], int base_offs) {
        int offset = base_offs;
        int i;
        netInfoLength = base_offs;
        networkFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, ipAddress, 0, 4);
        offset += 4;
        System.arraycopy(buf, offset, netMask, 0, 4);
        offset += 4;
        System.arraycopy(buf, offset, gateway, 0, 4);
        offset += 4;
        System.arraycopy(buf, offset, macAddress, 0, 8);
        offset += 8;
        dhcpOption = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, dnsServer1, 0, 4);
        offset += 4;
        System.arraycopy(buf, offset, dnsServer2, 0, 4);
        offset += 4;
        httpPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        telnetPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        timeoutSec = CTools.getIntLittle(buf, offset);
        offset += 4;
        idleTimeout = CTools.getIntLittle(buf, offset);
        offset += 4;
        netMode = CTools.getIntLittle(buf, offset);
        offset += 4;
        maxSessions = CTools.getIntLittle(buf, offset);
        offset += 4;
        for (i = 0; i < 4; i++) {
            ipAccessStart[i] = CTools.getIntLittle(buf, offset);
            offset += 4;
        }
        ipAccessCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        for (i = 0; i < 4; i++) {
            ipAccessEnd[i] = CTools.getIntLittle(buf, offset);
            offset += 4;
        }
        macAccessCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        for (i = 0; i < 4; i++) {
            macAccessStart[i] = CTools.getIntLittle(buf, offset);
            offset += 4;
        }
        for (i = 0; i < 4; i++) {
            macAccessEnd[i] = CTools.getIntLittle(buf, offset);
            offset += 4;
        }

        netInfoLength = offset - netInfoLength;

        return offset;
    }

    /**
     * Reads three header ints, then all 100 IP rule rows and all 100 MAC rule rows of five ints
     * each regardless of ipRuleCount. The login limits, the MAC filter table and the 36-byte
     * default page follow. Each row goes through CTools.getIntArrayLittle, which returns the
     * offset after that row.
     */
    private int loadSecurityInfo(byte buf[], int base_offs) {
        int offset = base_offs;
        int i;
        securityInfoLength = base_offs;
        securityMode = CTools.getIntLittle(buf, offset);
        offset += 4;
        ipRuleType = CTools.getIntLittle(buf, offset);
        offset += 4;
        ipRuleCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        for (i = 0; i < SYS_IP_LIST_LEN; i++) {
            offset = CTools.getIntArrayLittle(buf, offset, ipRules[i], 0, ipRules[i].length);
        }
        for (i = 0; i < SYS_MAC_LIST_LEN; i++) {
            offset = CTools.getIntArrayLittle(buf, offset, macRules[i], 0, macRules[i].length);
        }
        maxLoginFailures = CTools.getIntLittle(buf, offset);
        offset += 4;
        lockoutTime = CTools.getIntLittle(buf, offset);
        offset += 4;
        macFilterCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        // The row count is passed as a literal 100, the number of rows the constructor allocates
        // (SYS_IP_LIST_LEN); a larger value would run past macFilterList.
        offset = CTools.arraycopy2(buf, offset, macFilterList, 100, 6);
        System.arraycopy(buf, offset, defaultPage, 0, DEFAULT_PAGE_LEN);
        offset += DEFAULT_PAGE_LEN;
        securityInfoLength = offset - securityInfoLength;
        return offset;
    }

    /**
     * Reads the RADIUS settings followed by the LDAP settings; by the offsets advanced here the
     * section takes 892 bytes. For example, the 68-byte radiusSecret starts at section offset 116
     * and ends at 184.
     */
    private int loadAnmsInfo(byte buf[], int base_offs) {
        int offset = base_offs;
        anmsInfoLength = base_offs;
        radiusAuthType = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, radiusServerIp, 0, radiusServerIp.length);
        offset += radiusServerIp.length;
        radiusAuthPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, radiusAccountIp, 0, radiusAccountIp.length);
        offset += radiusAccountIp.length;
        radiusAcctPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        radiusRetries = CTools.getIntLittle(buf, offset);
        offset += 4;
        radiusTimeoutSec = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, radiusSecret, 0, radiusSecret.length);
        offset += radiusSecret.length;
        radiusFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, ldapServerIp, 0, ldapServerIp.length);
        offset += ldapServerIp.length;
        ldapPortNum = CTools.getIntLittle(buf, offset);
        offset += 4;
        ldapFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, ldapUserDn, 0, ldapUserDn.length);
        offset += ldapUserDn.length;
        ldapUserCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, ldapBaseDn, 0, ldapBaseDn.length);
        offset += ldapBaseDn.length;
        System.arraycopy(buf, offset, ldapSearchDn, 0, ldapSearchDn.length);
        offset += ldapSearchDn.length;
        System.arraycopy(buf, offset, ldapDomain, 0, ldapDomain.length);
        offset += ldapDomain.length;
        System.arraycopy(buf, offset, ldapPassword, 0, ldapPassword.length);
        offset += ldapPassword.length;
        ldapTimeout = CTools.getIntLittle(buf, offset);
        offset += 4;
        ldapRetries = CTools.getIntLittle(buf, offset);
        offset += 4;
        anmsInfoLength = offset - anmsInfoLength;
        return offset;
    }

    /**
     * Reads 68 bytes: eight ints, the 8-byte customKey, two more ints, two single bytes, a 2-byte
     * usbFlags, four more single bytes and the 12-byte customDeviceId.
     */
    private int loadCustInfo(byte buf[], int base_offs) {
        int offset = base_offs;
        custInfoLength = base_offs;
        systemFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        smtpPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        smtpServerIp = CTools.getIntLittle(buf, offset);
        offset += 4;
        smtpReportFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        emailFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        logFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        logLevel = CTools.getIntLittle(buf, offset);
        offset += 4;
        customFlags = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, customKey, 0, customKey.length);
        offset += customKey.length;
        customTimeout = CTools.getIntLittle(buf, offset);
        offset += 4;
        customFlags2 = CTools.getIntLittle(buf, offset);
        offset += 4;
        usbOsIndex = buf[offset];
        offset += 1;
        usbLanguage = buf[offset];
        offset += 1;
        usbFlags = CTools.getShortLittle(buf, offset);
        offset += 2;
        passwordPolicy = buf[offset];
        offset += 1;
        encryptType = buf[offset];
        offset += 1;
        screenBrightness = buf[offset];
        offset += 1;
        rebootMode = buf[offset];
        offset += 1;
        System.arraycopy(buf, offset, customDeviceId, 0, customDeviceId.length);
        offset += customDeviceId.length;
        custInfoLength = offset - custInfoLength;
        return offset;
    }

    /**
     * Reads the extend section, which carries two flag checks: the first int must be
     * SYS_EXTEND_CONFIG_FLAG, and the int at section offset 72 is checked against
     * SYS_EXTEND_CONFIG_FLAG2. A full read takes 660 bytes. The date-time block starts at section
     * offset 476 and takes 106 bytes, and the serial fields fill the last 78.
     */
    private int loadExtendInfo(byte buf[], int base_offs) {
        int offset = base_offs;
        extendInfoLength = base_offs;
        extendFlag = CTools.getIntLittle(buf, offset);
        offset += 4;
        // On this mismatch only extendFlag has been replaced, and extendInfoLength is left holding
        // the start offset.
        if (SYS_EXTEND_CONFIG_FLAG != extendFlag) {
            return -1;
        }
        System.arraycopy(buf, offset, extendKeyA, 0, extendKeyA.length);
        offset += extendKeyA.length;
        System.arraycopy(buf, offset, extendKeyB, 0, extendKeyB.length);
        offset += extendKeyB.length;
        System.arraycopy(buf, offset, extendData, 0, extendData.length);
        offset += extendData.length;
        extendCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        extendFlag2 = CTools.getIntLittle(buf, offset);
        offset += 4;
        // extendFlag2, at section offset 72, must equal SYS_EXTEND_CONFIG_FLAG2 (0x5037); on
        // mismatch the keys, data and count read before it keep their new values.
        if (SYS_EXTEND_CONFIG_FLAG2 != extendFlag2) {
            return -1;
        }
        extendTimeout = CTools.getIntLittle(buf, offset);
        offset += 4;
        extendOptionA = buf[offset++];
        extendOptionB = buf[offset++];
        extendOptionC = buf[offset++];
        extendOptionD = buf[offset++];
        extendOptionE = buf[offset++];
        extendOptionF = buf[offset++];
        System.arraycopy(buf, offset, extendPrefix, 0, extendPrefix.length);
        offset += extendPrefix.length;
        System.arraycopy(buf, offset, extendName, 0, extendName.length);
        offset += extendName.length;
        System.arraycopy(buf, offset, extendPath, 0, extendPath.length);
        offset += extendPath.length;
        System.arraycopy(buf, offset, extendPassword, 0, extendPassword.length);
        offset += extendPassword.length;
        System.arraycopy(buf, offset, extendToken, 0, extendToken.length);
        offset += extendToken.length;
        System.arraycopy(buf, offset, extendSecret, 0, extendSecret.length);
        offset += extendSecret.length;
        extendLimit = CTools.getIntLittle(buf, offset);
        offset += 4;
        extendMode = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, extendHost, 0, extendHost.length);
        offset += extendHost.length;
        System.arraycopy(buf, offset, extendAltHost, 0, extendAltHost.length);
        offset += extendAltHost.length;
        extendPort = CTools.getIntLittle(buf, offset);
        offset += 4;
        minUserNameLength = buf[offset++];
        minPasswordLength = buf[offset++];
        extendFlagC = buf[offset++];
        passwordCharRules = buf[offset++];
        extendFlagE = buf[offset++];
        extendFlagF = buf[offset++];
        extendFlagG = buf[offset++];
        extendFlagH = buf[offset++];
        extendFlagI = buf[offset++];
        extendFlagJ = buf[offset++];
        extendFlagK = buf[offset++];
        extendFlagL = buf[offset++];
        extendValueA = CTools.getIntLittle(buf, offset);
        offset += 4;
        extendValueB = CTools.getIntLittle(buf, offset);
        offset += 4;
        extendOptionG = buf[offset++];
        extendOptionH = buf[offset++];
        extendOptionI = buf[offset++];
        extendOptionJ = buf[offset++];
        extendOptionK = buf[offset++];
        extendOptionL = buf[offset++];
        extendOptionM = buf[offset++];
        extendOptionN = buf[offset++];
        extendOptionO = buf[offset++];
        extendOptionP = buf[offset++];
        extendOptionQ = buf[offset++];
        extendOptionR = buf[offset++];
        extendOptionS = buf[offset++];
        extendOptionT = buf[offset++];
        extendOptionU = buf[offset++];
        extendOptionV = buf[offset++];
        // dateYearLow through timeZone form the block that saveDateTimeData writes; the two must
        // stay in step.
        dateYearLow = buf[offset++];
        dateYearHigh = buf[offset++];
        dateMonth = buf[offset++];
        dateDay = buf[offset++];
        timeHour = buf[offset++];
        timeMinute = buf[offset++];
        timeSecond = buf[offset++];
        dateTimeH = buf[offset++];
        System.arraycopy(buf, offset, ntpServer, 0, ntpServer.length);
        offset += ntpServer.length;
        System.arraycopy(buf, offset, ntpAltServer, 0, ntpAltServer.length);
        offset += ntpAltServer.length;
        timeZone = CTools.getShortLittle(buf, offset);
        offset += 2;
        serialOptionA = buf[offset++];
        serialOptionB = buf[offset++];
        System.arraycopy(buf, offset, serialName, 0, serialName.length);
        offset += serialName.length;
        serialOptionC = buf[offset++];
        System.arraycopy(buf, offset, serialParity, 0, serialParity.length);
        offset += serialParity.length;
        System.arraycopy(buf, offset, serialSettings, 0, serialSettings.length);
        offset += serialSettings.length;
        extendInfoLength = offset - extendInfoLength;
        return offset;
    }

    /**
     * Reads the big-data section: a flag int that must equal BIG_DATA_FLAG, the 64-byte header,
     * bigDataCount and all ten macro slots. Key material, the block and cert tables, the
     * certificate fields and three trailing arrays follow. It records no section length; loadData
     * takes bigDataLength from the int stored before this section instead. When the flag check
     * fails, only bigDataFlag has changed.
     */
    private int loadBigData(byte buf[], int base_offs) {
        int offset = base_offs;
        int i;

        bigDataFlag = CTools.getIntLittle(buf, offset);
        offset += 4;
        if (BIG_DATA_FLAG != bigDataFlag) {
            return -1;
        }
        System.arraycopy(buf, offset, bigDataHeader, 0, bigDataHeader.length);
        offset += bigDataHeader.length;
        bigDataCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        // Each slot is laid out as name (64), size int (4), value (256) and extra (8). Slot i
        // starts 72 + 332 * i bytes into the section, so slot 2 starts at 736.
        for (i = 0; i < MAX_SYSTEM_MACRO_COUNT; i++) {
            System.arraycopy(buf, offset, bigDataNames[i], 0, bigDataNames[i].length);
            offset += bigDataNames[i].length;
            bigDataSizes[i] = CTools.getIntLittle(buf, offset);
            offset += 4;
            System.arraycopy(buf, offset, bigDataValues[i], 0, bigDataValues[i].length);
            offset += bigDataValues[i].length;
            System.arraycopy(buf, offset, bigDataExtra[i], 0, bigDataExtra[i].length);
            offset += bigDataExtra[i].length;
        }
        System.arraycopy(buf, offset, bigDataKey, 0, bigDataKey.length);
        offset += bigDataKey.length;
        // arraycopy2 is given all ten rows at the width of row 0 and returns the offset after
        // them; its row count comes from the array itself, unlike the literal 100 in
        // loadSecurityInfo.
        offset = CTools.arraycopy2(buf, offset, bigDataBlocks, bigDataBlocks.length, bigDataBlocks[0].length);
        bigDataBlockSize = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, bigDataSalt, 0, bigDataSalt.length);
        offset += bigDataSalt.length;
        System.arraycopy(buf, offset, bigDataIv, 0, bigDataIv.length);
        offset += bigDataIv.length;
        offset = CTools.arraycopy2(buf, offset, bigDataCerts, bigDataCerts.length, bigDataCerts[0].length);
        certCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        certFlags = CTools.getIntLittle(buf, offset);
        offset += 4;

        System.arraycopy(buf, offset, certName, 0, certName.length);
        offset += certName.length;
        certOptionA = buf[offset++];
        certOptionB = buf[offset++];
        certOptionC = buf[offset++];
        certOptionD = buf[offset++];
        certOptionE = buf[offset++];
        System.arraycopy(buf, offset, certExtra, 0, certExtra.length);
        offset += certExtra.length;
        System.arraycopy(buf, offset, certPath, 0, certPath.length);
        offset += certPath.length;
        System.arraycopy(buf, offset, certKey, 0, certKey.length);
        offset += certKey.length;
        System.arraycopy(buf, offset, certPassword, 0, certPassword.length);
        offset += certPassword.length;
        System.arraycopy(buf, offset, certSerial, 0, certSerial.length);
        offset += certSerial.length;
        certValidFrom = CTools.getIntLittle(buf, offset);
        offset += 4;
        certValidTo = CTools.getIntLittle(buf, offset);
        offset += 4;
        System.arraycopy(buf, offset, certSubject, 0, certSubject.length);
        offset += certSubject.length;
        System.arraycopy(buf, offset, certIssuer, 0, certIssuer.length);
        offset += certIssuer.length;
        System.arraycopy(buf, offset, certBody, 0, certBody.length);
        offset += certBody.length;
        System.arraycopy(buf, offset, certHash, 0, certHash.length);
        offset += certHash.length;
        System.arraycopy(buf, offset, certSignature, 0, certSignature.length);
        offset += certSignature.length;
        System.arraycopy(buf, offset, certPublicKey, 0, certPublicKey.length);
        offset += certPublicKey.length;
        certOptionF = buf[offset++];
        System.arraycopy(buf, offset, certTail, 0, certTail.length);
        offset += certTail.length;
        System.arraycopy(buf, offset, certAltName, 0, certAltName.length);
        offset += certAltName.length;
        System.arraycopy(buf, offset, certAltPath, 0, certAltPath.length);
        offset += certAltPath.length;
        System.arraycopy(buf, offset, certAltKey, 0, certAltKey.length);
        offset += certAltKey.length;
        System.arraycopy(buf, offset, certAltPassword, 0, certAltPassword.length);
        offset += certAltPassword.length;
        System.arraycopy(buf, offset, bigDataTrailer, 0, bigDataTrailer.length);
        offset += bigDataTrailer.length;
        System.arraycopy(buf, offset, bigDataTail, 0, bigDataTail.length);
        offset += bigDataTail.length;
        System.arraycopy(buf, offset, bigDataEnd, 0, bigDataEnd.length);
        offset += bigDataEnd.length;
        return offset;
    }

    /**
     * Runs the section loaders in file order, chaining each returned offset into the next, and
     * returns false as soon as the general, extend or big-data section fails its check. Sections
     * parsed before a failure keep their new values, so a false result can leave this object
     * partly updated.
     */
    public boolean loadData(byte buf[], int base_offs) {
        int offset = 0;
        offset = loadGeneralInfo(buf, offset);
        if (offset < 0) {
            return false;
        }
        // The user count occupies the 4 bytes right after the general section and is passed to
        // loadUsers as stored.
        userCount = CTools.getIntLittle(buf, offset);
        offset += 4;
        offset = loadUsers(buf, offset, userCount);
        // loadNetInfo, loadSecurityInfo, loadAnmsInfo and loadCustInfo have no failure return, so
        // each result is used directly as the next offset.
        offset = loadNetInfo(buf, offset);
        offset = loadSecurityInfo(buf, offset);
        offset = loadAnmsInfo(buf, offset);
        offset = loadCustInfo(buf, offset);
        offset = loadExtendInfo(buf, offset);
        if (offset < 0) {
            return false;
        }
        System.arraycopy(buf, offset, serialBuffer, 0, serialBuffer.length);
        offset += serialBuffer.length;
        bigDataTotal = CTools.getIntLittle(buf, offset);
        // exportConfig writes bigDataLength as the BigData record length, and saveBigData pads its
        // output to bigDataTotal, so both come from this one stored int.
        bigDataLength = bigDataTotal;
        offset += 4;
        offset = loadBigData(buf, offset);
        if (offset < 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes the 106-byte date-time block (eight single bytes, the two 48-byte NTP server names
     * and a 2-byte timeZone) and returns offs + 106. saveExtendInfo calls it at extend offset 476.
     */
    public int saveDateTimeData(byte[] buf, int offs) {
        buf[(offs++)] = dateYearLow;
        buf[(offs++)] = dateYearHigh;
        buf[(offs++)] = dateMonth;
        buf[(offs++)] = dateDay;
        buf[(offs++)] = timeHour;
        buf[(offs++)] = timeMinute;
        buf[(offs++)] = timeSecond;
        buf[(offs++)] = dateTimeH;
        System.arraycopy(ntpServer, 0, buf, offs, ntpServer.length);
        offs += ntpServer.length;
        System.arraycopy(ntpAltServer, 0, buf, offs, ntpAltServer.length);
        offs += ntpAltServer.length;
        CTools.putShortLittle(buf, offs, timeZone);
        offs += 2;
        return offs;
    }

    /**
     * Mirrors loadGeneralInfo without the version check: it writes whatever confVersion currently
     * holds, 36 bytes in all.
     */
    private int saveGeneralInfo(byte buf[], int offs) {
        CTools.putIntLittle(buf, offs, versionMajor);
        offs += 4;
        CTools.putIntLittle(buf, offs, versionMinor);
        offs += 4;
        CTools.putIntLittle(buf, offs, versionBuild);
        offs += 4;
        CTools.putShortLittle(buf, offs, confVersion);
        offs += 2;
        CTools.putShortLittle(buf, offs, confSubVersion);
        offs += 2;
        System.arraycopy(hostName, 0, buf, offs, hostName.length);
        offs += hostName.length;
        return offs;
    }

    /**
     * Writes users.size() as the count and refreshes userCount from it; each UserInfo then writes
     * its own record and returns the next offset. exportConfig relies on the count taking exactly
     * 4 bytes in front of the records, since it shifts the records down by 4 to drop it.
     */
    private int saveUsers(byte buf[], int offs) {
        UserInfo user;
        int i;

        userCount = users.size();
        CTools.putIntLittle(buf, offs, userCount);
        offs += 4;
        for (i = 0; i < userCount; i++) {
            user = (UserInfo) users.get(i);
            offs = user.saveData(buf, offs);
        }
        return offs;
    }

    /**
     * Writes the 132 bytes that loadNetInfo reads, in the same order, including the counts between
     * the access tables.
     */
    private int saveNetInfo(byte buf[], int offs) {
        int i;
        CTools.putIntLittle(buf, offs, networkFlags);
        offs += 4;
        System.arraycopy(ipAddress, 0, buf, offs, 4);
        offs += 4;
        System.arraycopy(netMask, 0, buf, offs, 4);
        offs += 4;
        System.arraycopy(gateway, 0, buf, offs, 4);
        offs += 4;
        System.arraycopy(macAddress, 0, buf, offs, 8);
        offs += 8;
        CTools.putIntLittle(buf, offs, dhcpOption);
        offs += 4;
        System.arraycopy(dnsServer1, 0, buf, offs, 4);
        offs += 4;
        System.arraycopy(dnsServer2, 0, buf, offs, 4);
        offs += 4;
        CTools.putIntLittle(buf, offs, httpPort);
        offs += 4;
        CTools.putIntLittle(buf, offs, telnetPort);
        offs += 4;
        CTools.putIntLittle(buf, offs, timeoutSec);
        offs += 4;
        CTools.putIntLittle(buf, offs, idleTimeout);
        offs += 4;
        CTools.putIntLittle(buf, offs, netMode);
        offs += 4;
        CTools.putIntLittle(buf, offs, maxSessions);
        offs += 4;
        for (i = 0; i < 4; i++) {
            CTools.putIntLittle(buf, offs, ipAccessStart[i]);
            offs += 4;
        }
        CTools.putIntLittle(buf, offs, ipAccessCount);
        offs += 4;
        for (i = 0; i < 4; i++) {
            CTools.putIntLittle(buf, offs, ipAccessEnd[i]);
            offs += 4;
        }
        CTools.putIntLittle(buf, offs, macAccessCount);
        offs += 4;
        for (i = 0; i < 4; i++) {
            CTools.putIntLittle(buf, offs, macAccessStart[i]);
            offs += 4;
        }
        for (i = 0; i < 4; i++) {
            CTools.putIntLittle(buf, offs, macAccessEnd[i]);
            offs += 4;
        }

        return offs;
    }

    /**
     * Writes all 100 rows of each rule table and all 100 MAC filter rows, whatever ipRuleCount and
     * macFilterCount hold, so the section size never depends on the counts.
     */
    private int saveSecurityInfo(byte buf[], int offs) {
        int i;
        CTools.putIntLittle(buf, offs, securityMode);
        offs += 4;
        CTools.putIntLittle(buf, offs, ipRuleType);
        offs += 4;
        CTools.putIntLittle(buf, offs, ipRuleCount);
        offs += 4;
        for (i = 0; i < SYS_IP_LIST_LEN; i++) {
            offs = CTools.putIntArrayLittle(buf, offs, ipRules[i], 0, ipRules[i].length);
        }
        for (i = 0; i < SYS_MAC_LIST_LEN; i++) {
            offs = CTools.putIntArrayLittle(buf, offs, macRules[i], 0, macRules[i].length);
        }
        CTools.putIntLittle(buf, offs, maxLoginFailures);
        offs += 4;
        CTools.putIntLittle(buf, offs, lockoutTime);
        offs += 4;
        CTools.putIntLittle(buf, offs, macFilterCount);
        offs += 4;
        // This arraycopy2 overload takes the rows first and the destination buffer last. Its
        // literal 100 rows of 6 bytes match the read in loadSecurityInfo.
        offs = CTools.arraycopy2(macFilterList, 100, 6, buf, offs);
        System.arraycopy(defaultPage, 0, buf, offs, DEFAULT_PAGE_LEN);
        offs += DEFAULT_PAGE_LEN;
        return offs;
    }

    /**
     * Writes the 892-byte ANMS section in loadAnmsInfo's order.
     */
    private int saveAnmsInfo(byte buf[], int offs) {
        CTools.putIntLittle(buf, offs, radiusAuthType);
        offs += 4;
        System.arraycopy(radiusServerIp, 0, buf, offs, radiusServerIp.length);
        offs += radiusServerIp.length;
        CTools.putIntLittle(buf, offs, radiusAuthPort);
        offs += 4;
        System.arraycopy(radiusAccountIp, 0, buf, offs, radiusAccountIp.length);
        offs += radiusAccountIp.length;
        CTools.putIntLittle(buf, offs, radiusAcctPort);
        offs += 4;
        CTools.putIntLittle(buf, offs, radiusRetries);
        offs += 4;
        CTools.putIntLittle(buf, offs, radiusTimeoutSec);
        offs += 4;
        System.arraycopy(radiusSecret, 0, buf, offs, radiusSecret.length);
        offs += radiusSecret.length;
        CTools.putIntLittle(buf, offs, radiusFlags);
        offs += 4;
        System.arraycopy(ldapServerIp, 0, buf, offs, ldapServerIp.length);
        offs += ldapServerIp.length;
        CTools.putIntLittle(buf, offs, ldapPortNum);
        offs += 4;
        CTools.putIntLittle(buf, offs, ldapFlags);
        offs += 4;
        System.arraycopy(ldapUserDn, 0, buf, offs, ldapUserDn.length);
        offs += ldapUserDn.length;
        CTools.putIntLittle(buf, offs, ldapUserCount);
        offs += 4;
        System.arraycopy(ldapBaseDn, 0, buf, offs, ldapBaseDn.length);
        offs += ldapBaseDn.length;
        System.arraycopy(ldapSearchDn, 0, buf, offs, ldapSearchDn.length);
        offs += ldapSearchDn.length;
        System.arraycopy(ldapDomain, 0, buf, offs, ldapDomain.length);
        offs += ldapDomain.length;
        System.arraycopy(ldapPassword, 0, buf, offs, ldapPassword.length);
        offs += ldapPassword.length;
        CTools.putIntLittle(buf, offs, ldapTimeout);
        offs += 4;
        CTools.putIntLittle(buf, offs, ldapRetries);
        offs += 4;
        return offs;
    }

    /**
     * Writes the 68-byte cust section in loadCustInfo's order, with usbFlags as 2 bytes between
     * usbLanguage and passwordPolicy.
     */
    private int saveCustInfo(byte buf[], int offs) {
        CTools.putIntLittle(buf, offs, systemFlags);
        offs += 4;
        CTools.putIntLittle(buf, offs, smtpPort);
        offs += 4;
        CTools.putIntLittle(buf, offs, smtpServerIp);
        offs += 4;
        CTools.putIntLittle(buf, offs, smtpReportFlags);
        offs += 4;
        CTools.putIntLittle(buf, offs, emailFlags);
        offs += 4;
        CTools.putIntLittle(buf, offs, logFlags);
        offs += 4;
        CTools.putIntLittle(buf, offs, logLevel);
        offs += 4;
        CTools.putIntLittle(buf, offs, customFlags);
        offs += 4;
        System.arraycopy(customKey, 0, buf, offs, customKey.length);
        offs += customKey.length;
        CTools.putIntLittle(buf, offs, customTimeout);
        offs += 4;
        CTools.putIntLittle(buf, offs, customFlags2);
        offs += 4;
        buf[(offs++)] = usbOsIndex;
        buf[(offs++)] = usbLanguage;
        CTools.putShortLittle(buf, offs, usbFlags);
        offs += 2;
        buf[(offs++)] = passwordPolicy;
        buf[(offs++)] = encryptType;
        buf[(offs++)] = screenBrightness;
        buf[(offs++)] = rebootMode;
        System.arraycopy(customDeviceId, 0, buf, offs, customDeviceId.length);
        offs += customDeviceId.length;
        return offs;
    }

    /**
     * Writes the extend section in loadExtendInfo's order, including both flag ints as stored, so
     * an object loaded with valid flags produces a section that loads again. The date-time block
     * is written by saveDateTimeData rather than inline.
     */
    private int saveExtendInfo(byte buf[], int offs) {

        CTools.putIntLittle(buf, offs, extendFlag);
        offs += 4;
        System.arraycopy(extendKeyA, 0, buf, offs, extendKeyA.length);
        offs += extendKeyA.length;
        System.arraycopy(extendKeyB, 0, buf, offs, extendKeyB.length);
        offs += extendKeyB.length;
        System.arraycopy(extendData, 0, buf, offs, extendData.length);
        offs += extendData.length;
        CTools.putIntLittle(buf, offs, extendCount);
        offs += 4;
        CTools.putIntLittle(buf, offs, extendFlag2);
        offs += 4;
        CTools.putIntLittle(buf, offs, extendTimeout);
        offs += 4;
        buf[(offs++)] = extendOptionA;
        buf[(offs++)] = extendOptionB;
        buf[(offs++)] = extendOptionC;
        buf[(offs++)] = extendOptionD;
        buf[(offs++)] = extendOptionE;
        buf[(offs++)] = extendOptionF;
        System.arraycopy(extendPrefix, 0, buf, offs, extendPrefix.length);
        offs += extendPrefix.length;
        System.arraycopy(extendName, 0, buf, offs, extendName.length);
        offs += extendName.length;
        System.arraycopy(extendPath, 0, buf, offs, extendPath.length);
        offs += extendPath.length;
        System.arraycopy(extendPassword, 0, buf, offs, extendPassword.length);
        offs += extendPassword.length;
        System.arraycopy(extendToken, 0, buf, offs, extendToken.length);
        offs += extendToken.length;
        System.arraycopy(extendSecret, 0, buf, offs, extendSecret.length);
        offs += extendSecret.length;
        CTools.putIntLittle(buf, offs, extendLimit);
        offs += 4;
        CTools.putIntLittle(buf, offs, extendMode);
        offs += 4;
        System.arraycopy(extendHost, 0, buf, offs, extendHost.length);
        offs += extendHost.length;
        System.arraycopy(extendAltHost, 0, buf, offs, extendAltHost.length);
        offs += extendAltHost.length;
        CTools.putIntLittle(buf, offs, extendPort);
        offs += 4;
        buf[(offs++)] = minUserNameLength;
        buf[(offs++)] = minPasswordLength;
        buf[(offs++)] = extendFlagC;
        buf[(offs++)] = passwordCharRules;
        buf[(offs++)] = extendFlagE;
        buf[(offs++)] = extendFlagF;
        buf[(offs++)] = extendFlagG;
        buf[(offs++)] = extendFlagH;
        buf[(offs++)] = extendFlagI;
        buf[(offs++)] = extendFlagJ;
        buf[(offs++)] = extendFlagK;
        buf[(offs++)] = extendFlagL;
        CTools.putIntLittle(buf, offs, extendValueA);
        offs += 4;
        CTools.putIntLittle(buf, offs, extendValueB);
        offs += 4;
        buf[(offs++)] = extendOptionG;
        buf[(offs++)] = extendOptionH;
        buf[(offs++)] = extendOptionI;
        buf[(offs++)] = extendOptionJ;
        buf[(offs++)] = extendOptionK;
        buf[(offs++)] = extendOptionL;
        buf[(offs++)] = extendOptionM;
        buf[(offs++)] = extendOptionN;
        buf[(offs++)] = extendOptionO;
        buf[(offs++)] = extendOptionP;
        buf[(offs++)] = extendOptionQ;
        buf[(offs++)] = extendOptionR;
        buf[(offs++)] = extendOptionS;
        buf[(offs++)] = extendOptionT;
        buf[(offs++)] = extendOptionU;
        buf[(offs++)] = extendOptionV;
        // saveDateTimeData returns offs + 106, which lands on serialOptionA, the same place
        // loadExtendInfo reaches after timeZone.
        offs = saveDateTimeData(buf, offs);
        buf[(offs++)] = serialOptionA;
        buf[(offs++)] = serialOptionB;
        System.arraycopy(serialName, 0, buf, offs, serialName.length);
        offs += serialName.length;
        buf[(offs++)] = serialOptionC;
        System.arraycopy(serialParity, 0, buf, offs, serialParity.length);
        offs += serialParity.length;
        System.arraycopy(serialSettings, 0, buf, offs, serialSettings.length);
        offs += serialSettings.length;
        return offs;
    }

    /**
     * Writes bigDataTotal first and then the big-data fields, while len counts every byte after
     * bigDataTotal. When bigDataTotal exceeds len, the returned offset jumps ahead by the
     * difference without writing, so those bytes keep whatever the buffer held. For example, a
     * bigDataTotal of 5000 and a len of 4900 move the end 100 bytes further.
     */
    private int saveBigData(byte buf[], int offs) {
        // len counts the bytes after bigDataTotal
        int len = 0;
        CTools.putIntLittle(buf, offs, bigDataTotal);
        offs += 4;
        CTools.putIntLittle(buf, offs, bigDataFlag);
        offs += 4;
        len += 4;
        System.arraycopy(bigDataHeader, 0, buf, offs, bigDataHeader.length);
        offs += bigDataHeader.length;
        len += bigDataHeader.length;
        CTools.putIntLittle(buf, offs, bigDataCount);
        offs += 4;
        len += 4;
        for (int i = 0; i < MAX_SYSTEM_MACRO_COUNT; i++) {
            System.arraycopy(bigDataNames[i], 0, buf, offs, bigDataNames[i].length);
            offs += bigDataNames[i].length;
            len += bigDataNames[i].length;
            CTools.putIntLittle(buf, offs, bigDataSizes[i]);
            offs += 4;
            len += 4;
            System.arraycopy(bigDataValues[i], 0, buf, offs, bigDataValues[i].length);
            offs += bigDataValues[i].length;
            len += bigDataValues[i].length;
            System.arraycopy(bigDataExtra[i], 0, buf, offs, bigDataExtra[i].length);
            offs += bigDataExtra[i].length;
            len += bigDataExtra[i].length;
        }
        System.arraycopy(bigDataKey, 0, buf, offs, bigDataKey.length);
        offs += bigDataKey.length;
        len += bigDataKey.length;
        // The end offset that arraycopy2 returns is used to count the table's bytes into len, so
        // len stays right whatever width the rows have.
        int blocksEnd = CTools.arraycopy2(bigDataBlocks, bigDataBlocks.length, bigDataBlocks[0].length, buf, offs);
        len += blocksEnd - offs;
        offs = blocksEnd;
        CTools.putIntLittle(buf, offs, bigDataBlockSize);
        offs += 4;
        len += 4;
        System.arraycopy(bigDataSalt, 0, buf, offs, bigDataSalt.length);
        offs += bigDataSalt.length;
        len += bigDataSalt.length;
        System.arraycopy(bigDataIv, 0, buf, offs, bigDataIv.length);
        offs += bigDataIv.length;
        len += bigDataIv.length;
        int certsEnd = CTools.arraycopy2(bigDataCerts, bigDataCerts.length, bigDataCerts[0].length, buf, offs);
        len += certsEnd - offs;
        offs = certsEnd;
        CTools.putIntLittle(buf, offs, certCount);
        offs += 4;
        len += 4;
        CTools.putIntLittle(buf, offs, certFlags);
        offs += 4;
        len += 4;
        System.arraycopy(certName, 0, buf, offs, certName.length);
        offs += certName.length;
        len += certName.length;
        buf[offs] = certOptionA;
        offs++;
        len++;
        buf[offs] = certOptionB;
        offs++;
        len++;
        buf[offs] = certOptionC;
        offs++;
        len++;
        buf[offs] = certOptionD;
        offs++;
        len++;
        buf[offs] = certOptionE;
        offs++;
        len++;
        System.arraycopy(certExtra, 0, buf, offs, certExtra.length);
        offs += certExtra.length;
        len += certExtra.length;
        System.arraycopy(certPath, 0, buf, offs, certPath.length);
        offs += certPath.length;
        len += certPath.length;
        System.arraycopy(certKey, 0, buf, offs, certKey.length);
        offs += certKey.length;
        len += certKey.length;
        System.arraycopy(certPassword, 0, buf, offs, certPassword.length);
        offs += certPassword.length;
        len += certPassword.length;
        System.arraycopy(certSerial, 0, buf, offs, certSerial.length);
        offs += certSerial.length;
        len += certSerial.length;
        CTools.putIntLittle(buf, offs, certValidFrom);
        offs += 4;
        len += 4;
        CTools.putIntLittle(buf, offs, certValidTo);
        offs += 4;
        len += 4;
        System.arraycopy(certSubject, 0, buf, offs, certSubject.length);
        offs += certSubject.length;
        len += certSubject.length;
        System.arraycopy(certIssuer, 0, buf, offs, certIssuer.length);
        offs += certIssuer.length;
        len += certIssuer.length;
        System.arraycopy(certBody, 0, buf, offs, certBody.length);
        offs += certBody.length;
        len += certBody.length;
        System.arraycopy(certHash, 0, buf, offs, certHash.length);
        offs += certHash.length;
        len += certHash.length;
        System.arraycopy(certSignature, 0, buf, offs, certSignature.length);
        offs += certSignature.length;
        len += certSignature.length;
        System.arraycopy(certPublicKey, 0, buf, offs, certPublicKey.length);
        offs += certPublicKey.length;
        len += certPublicKey.length;
        buf[offs] = certOptionF;
        offs++;
        len++;
        System.arraycopy(certTail, 0, buf, offs, certTail.length);
        offs += certTail.length;
        len += certTail.length;
        System.arraycopy(certAltName, 0, buf, offs, certAltName.length);
        offs += certAltName.length;
        len += certAltName.length;
        System.arraycopy(certAltPath, 0, buf, offs, certAltPath.length);
        offs += certAltPath.length;
        len += certAltPath.length;
        System.arraycopy(certAltKey, 0, buf, offs, certAltKey.length);
        offs += certAltKey.length;
        len += certAltKey.length;
        System.arraycopy(certAltPassword, 0, buf, offs, certAltPassword.length);
        offs += certAltPassword.length;
        len += certAltPassword.length;
        System.arraycopy(bigDataTrailer, 0, buf, offs, bigDataTrailer.length);
        offs += bigDataTrailer.length;
        len += bigDataTrailer.length;
        System.arraycopy(bigDataTail, 0, buf, offs, bigDataTail.length);
        offs += bigDataTail.length;
        len += bigDataTail.length;
        System.arraycopy(bigDataEnd, 0, buf, offs, bigDataEnd.length);
        offs += bigDataEnd.length;
        len += bigDataEnd.length;
        // Padding only ever grows the output; a len larger than bigDataTotal is not trimmed.
        if (bigDataTotal > len) {
            offs += bigDataTotal - len;
        }
        return offs;
    }

    /**
     * Writes the general, users (with its count), net, security, ANMS, cust, extend, serialBuffer and
     * big-data sections from offset 0 and returns the end offset; buf must hold all of them.
     */
    public int saveData(byte buf[]) {
        int offs = 0;
        offs = saveGeneralInfo(buf, offs);
        offs = saveUsers(buf, offs);
        offs = saveNetInfo(buf, offs);
        offs = saveSecurityInfo(buf, offs);
        offs = saveAnmsInfo(buf, offs);
        offs = saveCustInfo(buf, offs);
        offs = saveExtendInfo(buf, offs);
        // The literal 24 equals serialBuffer.length and loadData's copy size; the three must
        // change together.
        System.arraycopy(serialBuffer, 0, buf, offs, 24);
        offs += 24;
        offs = saveBigData(buf, offs);
        return offs;
    }
//------------------------------------ FILE IMPORT/EXPORT ----------------------------------------------------------

    private static int writeTagStrings(byte buf[], int offs, String s[]) {
        int i, len;
        for (i = 0; i < s.length; i++) {
            len = s[i].length();
            CTools.copyStringToBytes(s[i], buf, offs, len);
            offs += len;

            if ((i % 2) == 1) {
                buf[offs++] = 0;
            }
        }

        return offs;
    }

    /**
     * Appends Checksum=, the checksum in decimal and a 0 byte; checksum 1234 gives 14 bytes and a
     * return of offs + 14. verifyChecksum reads this layout back.
     */
    private static int writeChecksum(byte[] buf, int offs, long checksum) {
        String checksumTag = "Checksum=";
        int len = checksumTag.length();

        CTools.copyStringToBytes(checksumTag, buf, offs, len);
        offs += len;
        checksumTag = checksum + "";
        len = checksumTag.length();
        CTools.copyStringToBytes(checksumTag, buf, offs, len);
        offs += len;
        buf[offs++] = 0;
        return offs;
    }

    /**
     * Builds every record in a scratch buffer the size of outbuf and hands the used part to
     * CIXConfig.encrypt, returning its result. Each record is the tag header from writeTagStrings,
     * the section bytes, a 0 byte and a checksum line. The records appear in the order Users,
     * GeneralInfo, NetInfo, SecurityInfo, ANMS, Cust, Extend, BigData and OsdProfile.
     */
    public long exportConfig(byte outbuf[], int outlen, String pwdStr) {
        byte inbuf[];
        int offs, end;
        long checksum;
        // The tag names sit at the even indices. Each record replaces only s[1], the record name,
        // and s[7], the length text, and Data= is the one entry written without a 0 byte.
        String s[] = {"Name=", "Users", "Ver=", "V200", "Type=", "Binary", "Len=", "", "Data="};
        inbuf = new byte[outbuf.length];

        //User Information Record
        s[7] = "" + ((userRecordSize + 64) * users.size());
        offs = 0;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveUsers(inbuf, offs);
        int i;
        for (i = 0; i < users.size(); i++) {
            System.arraycopy(ClientFrame.m_rfb.m_iCard.Access[i], 0, inbuf, end, 64);
            end += 64;
        }
        // drop the user count in front of the records
        System.arraycopy(inbuf, offs + 4, inbuf, offs, end - offs - 4);
        // The checksum covers exactly the Len bytes starting at offs, that is, the records and
        // Access rows once the count has been removed.
        checksum = CIXConfig.calcChecksum(inbuf, offs, (userRecordSize + 64) * users.size());
        // Moving back 4 bytes puts end on the first byte past the shifted data, where the 0
        // separator goes before the checksum line.
        end -= 4;
        inbuf[end++] = 0;

        end = writeChecksum(inbuf, end, checksum);

        //General Information Record
        s[1] = "GeneralInfo";
        s[7] = "" + generalInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveGeneralInfo(inbuf, offs);
        // For the fixed-size sections, the checksum spans the length recorded at load time;
        // because loader and saver share one layout, that length equals the bytes the saver just
        // wrote.
        checksum = CIXConfig.calcChecksum(inbuf, offs, generalInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Net Information Record 
        s[1] = "NetInfo";
        s[7] = "" + netInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveNetInfo(inbuf, offs);
        checksum = CIXConfig.calcChecksum(inbuf, offs, netInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Security Information Record 
        s[1] = "SecurityInfo";
        s[7] = "" + securityInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveSecurityInfo(inbuf, offs);
        checksum = CIXConfig.calcChecksum(inbuf, offs, securityInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //ANMS Information Record 
        s[1] = "ANMS";
        s[7] = "" + anmsInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveAnmsInfo(inbuf, offs);
        checksum = CIXConfig.calcChecksum(inbuf, offs, anmsInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Cust Information Record 
        s[1] = "Cust";
        s[7] = "" + custInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveCustInfo(inbuf, offs);
        checksum = CIXConfig.calcChecksum(inbuf, offs, custInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Extend Information Record 
        s[1] = "Extend";
        s[7] = "" + extendInfoLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        // After a successful load the Extend record's Len is 660, which also covers the date-time
        // block and the serial fields.
        end = saveExtendInfo(inbuf, offs);
        checksum = CIXConfig.calcChecksum(inbuf, offs, extendInfoLength);
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Big Data Information Record 
        s[1] = "BigData";
        s[7] = "" + bigDataLength;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        end = saveBigData(inbuf, offs);
        // saveBigData puts bigDataTotal in the first 4 bytes; shifting bigDataLength bytes down by
        // 4 drops it, as with the user count, and the checksum then spans that many bytes.
        System.arraycopy(inbuf, offs + 4, inbuf, offs, bigDataLength);
        checksum = CIXConfig.calcChecksum(inbuf, offs, bigDataLength);
        end -= 4;
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Card OSD Record 
        byte[] buffer = new byte[40];
        // saveOSDProfile writes into the 40-byte buffer, and its return value becomes the record's
        // Len; importConfig keeps at most 37 of those bytes.
        int osdlen = ClientFrame.m_rfb.m_iCard.saveOSDProfile(buffer, 0);
        s[1] = "OsdProfile";
        s[7] = "" + osdlen;
        offs = end;
        offs = writeTagStrings(inbuf, offs, s);
        System.arraycopy(buffer, 0, inbuf, offs, osdlen);
        checksum = CIXConfig.calcChecksum(inbuf, offs, osdlen);
        end = offs + osdlen;
        inbuf[end++] = 0;
        end = writeChecksum(inbuf, end, checksum);

        //Finished get all packets with encryption
        return CIXConfig.encrypt(inbuf, end, outbuf, outlen, pwdStr.getBytes());
    }

    /**
     * Checks that Checksum= starts at offs, reads the decimal text after it through
     * CTools.convert2String and compares it with checksum. It returns -1 on a mismatch, otherwise
     * the offset past the text and its 0 terminator; for example, Checksum=1234 plus its 0 at
     * offset 500 gives 514. Integer.parseInt throws NumberFormatException on non-numeric text, and
     * importConfig does not catch it.
     */
    static private int verifyChecksum(byte buf[], int offs, long checksum) {

        String checksumTag = "Checksum=";
        int len = checksumTag.length();
        if (!CTools.memcmp("Checksum=".getBytes(), 0, buf, offs, len)) {
            return -1;
        }
        offs += len;
        checksumTag = CTools.convert2String(buf, offs, buf.length);
        offs += checksumTag.length();
        if (checksum != Integer.parseInt(checksumTag)) {
            return -1;
        }
        offs++;
        return offs;
    }

    // reads the tag/value pairs of a record header into s, returns the offset after them or -1
    private static int readTagStrings(String[] s, byte[] buf, int offs) {
        int i, len;
        // Only even entries are matched as literals. Each odd entry is overwritten with the value
        // text, and the offset moves past its bytes plus one for the 0 after them. With
        // importConfig's 8-entry array this reads Name, Ver, Type and Len, leaving Data= for the
        // caller to skip.
        for (i = 0; i < s.length; i += 2) {
            len = s[i].length();
            if (!CTools.memcmp(s[i].getBytes(), 0, buf, offs, len)) {
                return -1;
            }
            offs += len;
            s[i + 1] = CTools.convert2String(buf, offs, buf.length);
            offs += s[i + 1].getBytes().length + 1;
        }
        return offs;
    }

    /**
     * Copies all of src into the front of dst, so dst must be at least as long. In importConfig
     * both sides are the same field of two CSysConfig objects and so share a length.
     */
    private static void copyBytes(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /**
     * Decrypts an exported file with pwdStr, parses every record into a fresh CSysConfig and then
     * merges only the sections selected by type into this object. A selected section missing from
     * the file is still merged, with the constructor's zero values. Returns -1 on any header,
     * version, checksum or flag mismatch, and when sending the imported accounts or general
     * settings fails.
     */
    public long importConfig(int type, byte inbuf[], int inlen, String pwdStr) {
        byte outbuf[];
        int offs, end, len;
        int result;
        outbuf = new byte[inlen];
        // A decrypt result of zero or below is returned unchanged as the import result. Otherwise
        // it is the plain-text length, and the rest of the parse works on the decrypted copy.
        if (0 >= (result = CIXConfig.decrypt(inbuf, inlen, outbuf, pwdStr.getBytes()))) {
            return result;
        }
        inlen = result;
        inbuf = outbuf;

        if ((type & CSysConfig.IMPORT_TYPE_ALL) != 0) {
            type = IMPORT_TYPE_ALL_CONFIG | IMPORT_TYPE_ACCOUNT;
        }

        // The eight entries form four tag-value pairs: s[1] receives the record name, s[3] the
        // version, s[5] the type and s[7] the length text, all refreshed for each record.
        String[] s = {"Name=", "Users", "Ver=", "V200", "Type=", "Binary", "Len=", " "};
        offs = 0;
        //holds the imported configuration
        CSysConfig cfgdata = new CSysConfig();

        // Stays zero-filled until an OsdProfile record is read; the GENERAL merge reads all 37
        // bytes from it either way.
        byte[] osdbuf = new byte[37];

        // Each pass consumes one record and moves offs to the byte after its checksum line; the
        // loop ends once offs reaches the decrypted length.
        while (offs < inlen) {
            if (-1 == (end = readTagStrings(s, inbuf, offs))) {
                return -1;
            }
            if (!s[3].equals("V200")) {
                return -1;
            }
            if (end == 3768) {
                end = end;
            }
            // The Data= tag is skipped by its length alone, without comparing its bytes.
            offs = end + "Data=".length();
            if (s[1].equals("OsdProfile")) {
                // Integer.parseInt throws NumberFormatException if the Len text is not a number; a
                // negative length returns -1.
                if (0 > (len = Integer.parseInt(s[7]))) {
                    return -1;
                }
                // The checksum line sits after the Len data bytes and the single 0 separator,
                // matching exportConfig's layout, so both are skipped before verifying.
                if ((end = verifyChecksum(inbuf, offs + len + 1, (int) CIXConfig.calcChecksum(inbuf, offs, len))) < 0) {
                    return -1;
                }
                if (s[1].equals("OsdProfile")) {
                    int i, j;
                    // The payload (up to 37 bytes) is kept, applied under GENERAL to OccupyTimeout,
                    // KbLangID, beepEnb, Grayscale, AdapterId in that order, then QuickView.
                    for (i = offs, j = 0; j < Math.min(len, 37); j++) {
                        osdbuf[j] = inbuf[i++];
                    }
                }
            } else {
                if (0 > (len = Integer.parseInt(s[7]))) {
                    return -1;
                }

                if ((end = verifyChecksum(inbuf, offs + len + 1, (int) CIXConfig.calcChecksum(inbuf, offs, len))) < 0) {
                    return -1;
                }

                // The count is min(Len / (userRecordSize + 64), 64, Access.length). Example:
                // userRecordSize R, a Len of 3 * (R + 64) and an Access table of 64 rows give 3.
                // userRecordSize is this object's own value, set by its last loadUsers.
                if (s[1].equals("Users")) {
                    cfgdata.userCount = Math.min(len / (userRecordSize + 64),
                            Math.min(SYS_USER_MAX_NUM, ClientFrame.m_rfb.m_iCard.Access.length));
                    cfgdata.loadUsers(inbuf, offs, cfgdata.userCount);
                    // The Access rows follow all user records, so offs skips count *
                    // userRecordSize bytes rather than using the offset loadUsers returns. The
                    // rows are copied straight into the live Access table.
                    offs += cfgdata.userCount * userRecordSize;
                    for (int i = 0; i < cfgdata.userCount; i++) {
                        System.arraycopy(inbuf, offs, ClientFrame.m_rfb.m_iCard.Access[i], 0, 64);
                        offs += 64;
                    }
                } else if (s[1].equals("GeneralInfo")) {
                    // A GeneralInfo record with a wrong config version aborts the whole import
                    // with -1 before any merge.
                    if (0 > cfgdata.loadGeneralInfo(inbuf, offs)) {
                        return -1;
                    }
                } else if (s[1].equals("NetInfo")) {
                    cfgdata.loadNetInfo(inbuf, offs);
                } else if (s[1].equals("SecurityInfo")) {
                    cfgdata.loadSecurityInfo(inbuf, offs);
                } else if (s[1].equals("ANMS")) {
                    cfgdata.loadAnmsInfo(inbuf, offs);
                } else if (s[1].equals("Cust")) {
                    cfgdata.loadCustInfo(inbuf, offs);
                } else if (s[1].equals("Extend")) {
                    // Extend and BigData records abort the import when their flag checks fail;
                    // records with unknown names pass the checksum check and are otherwise
                    // ignored.
                    if (0 > cfgdata.loadExtendInfo(inbuf, offs)) {
                        return -1;
                    }
                } else if (s[1].equals("BigData")) {
                    if (0 > cfgdata.loadBigData(inbuf, offs)) {
                        return -1;
                    }
                }
            }
            // end here is the result of verifyChecksum, the first byte of the next record.
            offs = end;
        }
        // Access rows were already overwritten while a Users record was parsed; Access2 keeps the
        // last accepted copy. Importing accounts refreshes Access2 from Access; otherwise every
        // row the file or the current users reach is put back from Access2.
        if ((type & CSysConfig.IMPORT_TYPE_ACCOUNT) != 0) {
            // When the file had no Users record, cfgdata still has an empty list and a userCount
            // of 0, so an account import then clears all users.
            userCount = cfgdata.userCount;
            users.clear();
            users.addAll(cfgdata.users);
            for (int i = 0; i < userCount; i++) {
                System.arraycopy(ClientFrame.m_rfb.m_iCard.Access[i], 0, ClientFrame.m_rfb.m_iCard.Access2[i], 0, 64);
            }
        } else {
            for (int i = 0; i < Math.max(userCount, cfgdata.userCount); i++) {
                System.arraycopy(ClientFrame.m_rfb.m_iCard.Access2[i], 0, ClientFrame.m_rfb.m_iCard.Access[i], 0, 64);
            }
        }

        // GENERAL copies the three version ints, confVersion and hostName (but not confSubVersion)
        // and applies the OSD bytes: osdbuf[0..4] go to five single settings and osdbuf[5..36] to
        // the 32-byte QuickView.
        if ((type & IMPORT_TYPE_CONFIG_GENERAL) != 0) {
            versionMajor = cfgdata.versionMajor;
            versionMinor = cfgdata.versionMinor;
            versionBuild = cfgdata.versionBuild;
            confVersion = cfgdata.confVersion;
            copyBytes(cfgdata.hostName, hostName);

            ClientFrame.m_rfb.m_iCard.OccupyTimeout = osdbuf[0];
            ClientFrame.m_rfb.m_iCard.KbLangID = osdbuf[1];
            ClientFrame.m_rfb.m_iCard.beepEnb = osdbuf[2];
            ClientFrame.m_rfb.m_iCard.Grayscale = osdbuf[3];
            ClientFrame.m_rfb.m_iCard.AdapterId = osdbuf[4];
            System.arraycopy(osdbuf, 5, ClientFrame.m_rfb.m_iCard.QuickView, 0, 32);
        }

        if ((type & IMPORT_TYPE_CONFIG_NET_PORT) != 0) {
            // The mask 0xf9 clears bits 1-2, the installer setting, along with every bit above bit
            // 7, and the imported bits 1-2 are then ORed in. Example: a current value of 0x0F and
            // an imported 0x04 give 0x0F & 0xF9 = 0x09, then 0x09 | 0x04 = 0x0D.
            networkFlags &= 0xf9;
            networkFlags |= (cfgdata.networkFlags & 0x6);
            timeoutSec = cfgdata.timeoutSec;
            httpPort = cfgdata.httpPort;
            telnetPort = cfgdata.telnetPort;
            idleTimeout = cfgdata.idleTimeout;
            // NET_PORT also takes extendValueA and extendValueB from the Extend record. The import
            // groups cut across records, so each group reads fields parsed from several of them.
            extendValueA = cfgdata.extendValueA;
            extendValueB = cfgdata.extendValueB;
        }

        if ((type & IMPORT_TYPE_CONFIG_NET_IP) != 0) {
            // The same merge is applied to bit 0, the DHCP switch: 0xfe clears it together with
            // the bits above bit 7, and the imported bit 0 is ORed in.
            networkFlags &= 0xfe;
            networkFlags |= (cfgdata.networkFlags & 1);

            copyBytes(cfgdata.ipAddress, ipAddress);
            copyBytes(cfgdata.netMask, netMask);
            copyBytes(cfgdata.gateway, gateway);
            // NET_IP also takes certOptionF and the certAlt fields, which were parsed from the
            // BigData record.
            certOptionF = cfgdata.certOptionF;
            copyBytes(cfgdata.certAltName, certAltName);
            copyBytes(cfgdata.certAltPath, certAltPath);
            copyBytes(cfgdata.certAltKey, certAltKey);
        }

        if ((type & IMPORT_TYPE_CONFIG_NET_DNS) != 0) {
            dhcpOption = cfgdata.dhcpOption;
            copyBytes(cfgdata.dnsServer1, dnsServer1);
            copyBytes(cfgdata.dnsServer2, dnsServer2);
        }

        // Runs whatever type holds: when DHCP is off in the merged flags, dhcpOption is forced to
        // 0, overriding a NET_DNS copy.
        if ((networkFlags & 1) == 0) {
            dhcpOption = 0;
        }

        if ((type & IMPORT_TYPE_CONFIG_SECURITY) != 0) {
            securityMode = cfgdata.securityMode;
            ipRuleType = cfgdata.ipRuleType;
            ipRuleCount = cfgdata.ipRuleCount;

            // Only the first ipRuleCount rows of both tables are copied, capped at 100; the
            // remaining rows keep their current values, and a negative count copies none. Example:
            // an ipRuleCount of 3 copies rows 0-2 of ipRules and macRules.
            int ruleLimit = Math.min(cfgdata.ipRuleCount, Math.min(ipRules.length, macRules.length));
            for (int i = 0; i < ruleLimit; i++) {
                System.arraycopy(cfgdata.ipRules[i], 0, ipRules[i], 0, ipRules[i].length);
                System.arraycopy(cfgdata.macRules[i], 0, macRules[i], 0, macRules[i].length);
            }

            maxLoginFailures = cfgdata.maxLoginFailures;
            lockoutTime = cfgdata.lockoutTime;

            macFilterCount = cfgdata.macFilterCount;
            // macFilterCount is taken as is, but no more rows are copied than macFilterList holds.
            int macFilterLimit = Math.min(cfgdata.macFilterCount, macFilterList.length);
            for (int i = 0; i < macFilterLimit; i++) {
                copyBytes(cfgdata.macFilterList[i], macFilterList[i]);
            }
            copyBytes(cfgdata.defaultPage, defaultPage);
            // SECURITY also takes the password length and character rules and several flags from
            // the Extend record, and the encryption, reboot, brightness, SMTP and log settings
            // from the Cust record.
            minUserNameLength = cfgdata.minUserNameLength;
            minPasswordLength = cfgdata.minPasswordLength;
            passwordCharRules = cfgdata.passwordCharRules;
            extendFlagC = cfgdata.extendFlagC;
            encryptType = cfgdata.encryptType;
            rebootMode = cfgdata.rebootMode;
            screenBrightness = cfgdata.screenBrightness;
            smtpPort = cfgdata.smtpPort;
            smtpServerIp = cfgdata.smtpServerIp;
            extendFlagE = cfgdata.extendFlagE;
            extendFlagF = cfgdata.extendFlagF;
            extendFlagG = cfgdata.extendFlagG;
            extendFlagH = cfgdata.extendFlagH;
            extendFlagI = cfgdata.extendFlagI;
            extendFlagK = cfgdata.extendFlagK;
            extendFlagJ = cfgdata.extendFlagJ;
            extendFlagL = cfgdata.extendFlagL;
            smtpReportFlags = cfgdata.smtpReportFlags;
            logLevel = cfgdata.logLevel;
            logFlags = cfgdata.logFlags;
        }

        if ((type & IMPORT_TYPE_CONFIG_ANMS) != 0) {
            // ANMS replaces networkFlags whole. It runs after the NET_PORT and NET_IP bit merges
            // and the DHCP step, so when it is selected the imported value wins over them.
            networkFlags = cfgdata.networkFlags;
            copyBytes(cfgdata.extendName, extendName);
            copyBytes(cfgdata.extendPath, extendPath);
            copyBytes(cfgdata.extendPassword, extendPassword);
            copyBytes(cfgdata.extendToken, extendToken);
            copyBytes(cfgdata.extendSecret, extendSecret);
            extendOptionA = cfgdata.extendOptionA;
            extendOptionD = cfgdata.extendOptionD;
            extendLimit = cfgdata.extendLimit;
            passwordPolicy = cfgdata.passwordPolicy;
            copyBytes(cfgdata.customKey, customKey);
            customTimeout = cfgdata.customTimeout;
            extendOptionB = cfgdata.extendOptionB;
            copyBytes(cfgdata.extendHost, extendHost);
            extendMode = cfgdata.extendMode;
            extendOptionC = cfgdata.extendOptionC;
            copyBytes(cfgdata.extendAltHost, extendAltHost);
            extendPort = cfgdata.extendPort;
            extendOptionE = cfgdata.extendOptionE;
            copyBytes(cfgdata.radiusServerIp, radiusServerIp);
            radiusAuthType = cfgdata.radiusAuthType;
            radiusAuthPort = cfgdata.radiusAuthPort;
            copyBytes(cfgdata.radiusAccountIp, radiusAccountIp);
            radiusAcctPort = cfgdata.radiusAcctPort;
            radiusRetries = cfgdata.radiusRetries;
            radiusTimeoutSec = cfgdata.radiusTimeoutSec;
            copyBytes(cfgdata.radiusSecret, radiusSecret);
            radiusFlags = cfgdata.radiusFlags;
            copyBytes(cfgdata.ldapServerIp, ldapServerIp);
            ldapPortNum = cfgdata.ldapPortNum;
            ldapFlags = cfgdata.ldapFlags;
            copyBytes(cfgdata.ldapUserDn, ldapUserDn);
            ldapUserCount = cfgdata.ldapUserCount;
            copyBytes(cfgdata.ldapBaseDn, ldapBaseDn);
            copyBytes(cfgdata.ldapSearchDn, ldapSearchDn);
            copyBytes(cfgdata.ldapDomain, ldapDomain);
            copyBytes(cfgdata.ldapPassword, ldapPassword);
            ldapRetries = cfgdata.ldapRetries;
            ldapTimeout = cfgdata.ldapTimeout;
            // ANMS also takes key material, certName, all four bigDataCerts rows, certCount and
            // certFlags from the BigData record.
            bigDataBlockSize = cfgdata.bigDataBlockSize;
            copyBytes(cfgdata.bigDataSalt, bigDataSalt);
            copyBytes(cfgdata.bigDataIv, bigDataIv);
            copyBytes(cfgdata.certName, certName);
            for (int i = 0; i < bigDataCerts.length; i++) {
                copyBytes(cfgdata.bigDataCerts[i], bigDataCerts[i]);
            }
            certCount = cfgdata.certCount;
            certFlags = cfgdata.certFlags;
        }

        if ((type & IMPORT_TYPE_CONFIG_CUST) != 0) {
            systemFlags = cfgdata.systemFlags;
            // SECURITY copies smtpReportFlags and logFlags as well; both groups copy the same
            // parsed value, so selecting both gives one result.
            smtpReportFlags = cfgdata.smtpReportFlags;
            emailFlags = cfgdata.emailFlags;
            logFlags = cfgdata.logFlags;
            usbFlags = cfgdata.usbFlags;
            usbOsIndex = cfgdata.usbOsIndex;
            usbLanguage = cfgdata.usbLanguage;
            extendOptionF = cfgdata.extendOptionF;
            customFlags = cfgdata.customFlags;
            // CUST also takes the big-data header, the count, all ten macro names and values and
            // the slot size table, but not the bigDataExtra rows.
            copyBytes(cfgdata.bigDataHeader, bigDataHeader);
            bigDataCount = cfgdata.bigDataCount;
            for (int i = 0; i < bigDataNames.length; i++) {
                copyBytes(cfgdata.bigDataNames[i], bigDataNames[i]);
                copyBytes(cfgdata.bigDataValues[i], bigDataValues[i]);
            }
            CTools.arraycopy(cfgdata.bigDataSizes, 0, bigDataSizes, 0, bigDataSizes.length);
        }
        if ((type & IMPORT_TYPE_CONFIG_SERIAL) != 0) {
            extendOptionK = cfgdata.extendOptionK;
            extendOptionL = cfgdata.extendOptionL;
            extendOptionM = cfgdata.extendOptionM;
            extendOptionO = cfgdata.extendOptionO;
            extendOptionN = cfgdata.extendOptionN;
            extendOptionP = cfgdata.extendOptionP;
            extendOptionT = cfgdata.extendOptionT;
            extendOptionU = cfgdata.extendOptionU;
            extendOptionV = cfgdata.extendOptionV;
            extendOptionS = cfgdata.extendOptionS;

            // SERIAL also copies the ten bigDataBlocks rows and most certificate fields from the
            // BigData record, in addition to the serial options.
            for (int i = 0; i < cfgdata.bigDataBlocks.length; i++) {
                copyBytes(cfgdata.bigDataBlocks[i], bigDataBlocks[i]);
            }
            serialOptionA = cfgdata.serialOptionA;
            serialOptionB = cfgdata.serialOptionB;
            serialOptionC = cfgdata.serialOptionC;
            copyBytes(cfgdata.serialName, serialName);
            certOptionA = cfgdata.certOptionA;
            certOptionB = cfgdata.certOptionB;
            certOptionC = cfgdata.certOptionC;
            certOptionD = cfgdata.certOptionD;
            certOptionE = cfgdata.certOptionE;
            copyBytes(cfgdata.certExtra, certExtra);
            copyBytes(cfgdata.certPath, certPath);
            copyBytes(cfgdata.certKey, certKey);
            copyBytes(cfgdata.certPassword, certPassword);
            copyBytes(cfgdata.certSerial, certSerial);
            certValidFrom = cfgdata.certValidFrom;
            certValidTo = cfgdata.certValidTo;
            copyBytes(cfgdata.certSubject, certSubject);
            copyBytes(cfgdata.certIssuer, certIssuer);
            copyBytes(cfgdata.certBody, certBody);
            copyBytes(cfgdata.certHash, certHash);
            copyBytes(cfgdata.certSignature, certSignature);
            copyBytes(cfgdata.certPublicKey, certPublicKey);
        }

        // DATETIME copies the whole date-time block that saveDateTimeData writes.
        if ((type & IMPORT_TYPE_CONFIG_DATETIME) != 0) {
            dateYearLow = cfgdata.dateYearLow;
            dateYearHigh = cfgdata.dateYearHigh;
            dateMonth = cfgdata.dateMonth;
            dateDay = cfgdata.dateDay;
            timeHour = cfgdata.timeHour;
            timeMinute = cfgdata.timeMinute;
            timeSecond = cfgdata.timeSecond;
            dateTimeH = cfgdata.dateTimeH;
            copyBytes(cfgdata.ntpServer, ntpServer);
            copyBytes(cfgdata.ntpAltServer, ntpAltServer);
            timeZone = cfgdata.timeZone;
        }
        // Set after every merge, so the customFlags value a CUST import copied is replaced by 1.
        customFlags = 1;
        // updateOptions runs before anything is sent to the device.
        ClientFrame.getInstance().m_icardOSD.updateOptions();
        // An account import sends the new accounts; an exception turns the result into -1, but the
        // merged values stay in this object.
        if ((type & IMPORT_TYPE_ACCOUNT) != 0) {
            try {
                ClientFrame.m_rfb.sendUserAccounts();
            } catch (Exception ie) {
                // the accounts were not sent: the import reports failure
                result = -1;
            }
        }
        // A GENERAL import sends the card settings with argument 5 and then the system
        // configuration; only a failure of sendSysConfig is logged and changes the result.
        if ((type & IMPORT_TYPE_CONFIG_GENERAL) != 0) {
            ClientFrame.m_rfb.sendCiCardSettings((byte) 5);
            try {
                ClientFrame.m_rfb.sendSysConfig();
            } catch (Exception ex) {
                Logger.getLogger(CSysConfig.class.getName()).log(Level.SEVERE, null, ex);
                result = -1;
            }
        }
        // On success, returns the decrypted length, or -1 when the accounts or the general
        // settings could not be sent.
        return result;
    }

//------------------------------------------------------------------------------------------
    public String getMacAddress() {
        // Passes the 8-byte macAddress array to CTools.convertMac2String for formatting.
        return CTools.convertMac2String(macAddress);
    }

    /**
     * Pads the build number to at least three digits: major 1, minor 2 and build 7 give V1.2.007,
     * build 45 gives V1.2.045, and build 1234 stays V1.2.1234.
     */
    public String getVersion() {
        String versionBuildStr = "" + versionBuild;
        if (versionBuildStr.length() == 1) {
            versionBuildStr = "00" + versionBuildStr;
        } else if (versionBuildStr.length() == 2) {
            versionBuildStr = "0" + versionBuildStr;
        }

        return "V" + versionMajor + "." + versionMinor + "." + versionBuildStr;
    }

    /**
     * Tests bit 0 of networkFlags; setDHCPEnable changes only that bit and leaves the installer
     * bits alone.
     */
    public boolean isDHCPEnable() {
        if ((networkFlags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setDHCPEnable(boolean set) {
        if (set) {
            networkFlags |= 1;
        } else {
            networkFlags &= ~1;
        }
    }

    boolean isLDAPEnable() {
        if ((ldapFlags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    boolean isLDAPAuthrizeEnable() {
        if ((ldapFlags & 0x80) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enabling assigns 1 to ldapFlags, which clears every other bit including the authorize bit
     * 0x80, so setLDAPEnable(true) must come before setLDAPAuthrizeEnable(true). Disabling clears
     * bit 0 along with all bits above bit 7.
     */
    void setLDAPEnable(boolean set) {
        if (set) {
            ldapFlags = 1;
        } else {
            ldapFlags &= 0xfe;
        }
    }

    /**
     * Enabling ORs in 0x80; disabling masks with 0x7f, which also clears every bit above bit 7.
     */
    void setLDAPAuthrizeEnable(boolean set) {
        if (set) {
            ldapFlags |= 0x80;
        } else {
            ldapFlags &= 0x7f;
        }
    }

    /**
     * Returns bits 1-2 of networkFlags as a value from 0 to 3; for example, networkFlags 0x05
     * gives (0x05 >> 1) & 3 = 2.
     */
    public int getInstallerSetting() {
        return ((networkFlags >> 1) & 3);
    }

    /**
     * Keeps only the low two bits of value and places them in bits 1-2, leaving the other bits
     * alone. For example, value 6 becomes 2 and then 4, so networkFlags 0x01 becomes 0x05.
     */
    public void setInstallerSetting(int value) {
        value = value & 3;
        value <<= 1;
        networkFlags &= ~(3 << 1);
        networkFlags |= value;
    }

    /**
     * Returns the stored byte widened to int, so stored values of 0x80 and above come back
     * negative.
     */
    public int getUsbOsIndex() {
        return usbOsIndex;
    }

    public void setUsbOsIndex(int index) {
        usbOsIndex = (byte) index;
    }

    /**
     * Maps the stored code to a list position: codes 0, 6, 3, 2, 1, 4, 5 and 7 give positions 0 to
     * 7 in that order, and any other code is returned as is. Example: a stored 3 gives 2.
     */
    public int getUsbLanguageIndex() {
        if (usbLanguage == 0) {
            return 0;
        } else if (usbLanguage == 6) {
            return 1;
        } else if (usbLanguage == 3) {
            return 2;
        } else if (usbLanguage == 2) {
            return 3;
        } else if (usbLanguage == 1) {
            return 4;
        } else if (usbLanguage == 4) {
            return 5;
        } else if (usbLanguage == 5) {
            return 6;
        } else if (usbLanguage == 7) {
            return 7;
        } else {
            return usbLanguage;
        }
    }

    /**
     * Inverse of getUsbLanguageIndex for positions 0-7 (position 2 stores 3); any other index
     * leaves usbLanguage unchanged.
     */
    public void setUsbLanguageIndex(int index) {
        if (index == 0) {
            usbLanguage = 0;
        } else if (index == 1) {
            usbLanguage = 6;
        } else if (index == 2) {
            usbLanguage = 3;
        } else if (index == 3) {
            usbLanguage = 2;
        } else if (index == 4) {
            usbLanguage = 1;
        } else if (index == 5) {
            usbLanguage = 4;
        } else if (index == 6) {
            usbLanguage = 5;
        } else if (index == 7) {
            usbLanguage = 7;
        }
    }
}
