package alvodor;

/** One user account, kept as the device's fixed 196-byte record. */
public class UserInfo {
	static final int RECORD_SIZE = 196;
	static final int MAX_NAME_LEN = 16;
	static final int MAX_PASS_LEN = 16;

	private String userName = "";
	private String pass = "";
	private String desc = "";
	private int flag;					// SYS_USER_FLAG_* bits
	private byte[] rest = new byte[64];	// [132..196) of the record, written back unchanged

	public String getUserName() {
		return userName;
	}

	public void setUserName(String s) {
		userName = s;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String s) {
		pass = s;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String s) {
		desc = s;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int f) {
		flag = f;
	}

	/** Shown by the user tree. */
	@Override
	public String toString() {
		return userName;
	}

	/**
	 * Record: [0..32) name, [32..64) password, [64..128) description (NUL-padded), [128..132) flag
	 * u32 LE, [132..196) kept as read. Returns off+196.
	 */
	public int loadData(byte[] b, int off) {
		userName = CTools.convert2String(b, off, 32);
		pass = CTools.convert2String(b, off + 32, 32);
		desc = CTools.convert2String(b, off + 64, 64);
		flag = CTools.getIntLittle(b, off + 128);
		System.arraycopy(b, off + 132, rest, 0, rest.length);
		return off + RECORD_SIZE;
	}

	public int saveData(byte[] b, int off) {
		putString(userName, b, off, 32);
		putString(pass, b, off + 32, 32);
		putString(desc, b, off + 64, 64);
		CTools.putIntLittle(b, off + 128, flag);
		System.arraycopy(rest, 0, b, off + 132, rest.length);
		return off + RECORD_SIZE;
	}

	// default charset, NUL-padded, at most n-1 bytes so the field stays terminated
	private static void putString(String s, byte[] b, int off, int n) {
		CTools.memset(b, off, n, 0);
		byte[] sb = s.getBytes();
		System.arraycopy(sb, 0, b, off, Math.min(sb.length, n - 1));
	}

	/** 0 = Administrator, 1 = User. */
	public static int getUserType(int flag) {
		return (flag & CRfbClient.SYS_USER_FLAG_ADMIN) != 0 ? 0 : 1;
	}

	/**
	 * rule: minimum name length (unsigned byte); rule2: the CSysConfig.PASSWORD_* policy byte,
	 * whose bits name password rules only, so it does not constrain the name.
	 * Returns null when acceptable, else the message to show.
	 */
	public static String checkUsername(String name, int rule, int rule2) {
		int minLen = rule & 0xFF;
		if (name == null || name.length() == 0)
			return "Please enter a username.";
		if (name.length() > MAX_NAME_LEN)
			return "The username can be at most " + MAX_NAME_LEN + " characters long.";
		if (name.length() < minLen)
			return "The username must be at least " + minLen + " characters long.";
		return null;
	}

	/**
	 * rule: minimum password length (unsigned byte); rule2: CSysConfig.PASSWORD_* policy bits.
	 * Returns null when acceptable, else the message to show.
	 */
	public static String checkPassword(String pw, int rule, int rule2) {
		int minLen = rule & 0xFF;
		if (pw == null)
			pw = "";
		if (pw.length() > MAX_PASS_LEN)
			return "The password can be at most " + MAX_PASS_LEN + " characters long.";
		if (pw.length() < minLen)
			return "The password must be at least " + minLen + " characters long.";

		boolean upper = false, lower = false, digit = false;
		for (int i = 0; i < pw.length(); i++) {
			char c = pw.charAt(i);
			if (Character.isUpperCase(c))
				upper = true;
			else if (Character.isLowerCase(c))
				lower = true;
			else if (Character.isDigit(c))
				digit = true;
		}
		if ((rule2 & CSysConfig.PASSWORD_ONEUPPERCASE) != 0 && !upper)
			return "The password must contain at least one uppercase letter.";
		if ((rule2 & CSysConfig.PASSWORD_ONELOWERCASE) != 0 && !lower)
			return "The password must contain at least one lowercase letter.";
		if ((rule2 & CSysConfig.PASSWORD_ONENUMBER) != 0 && !digit)
			return "The password must contain at least one number.";
		return null;
	}
}
