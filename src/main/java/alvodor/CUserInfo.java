package alvodor;

/** One entry of the chat user list: user id, name and state flags. */
public class CUserInfo {
	public int id;
	public String name;
	public int flags;	// 0x01 chat disabled, 0x02 KVM occupied, 0x04 KM occupied

	public CUserInfo(int id, String name, int flags) {
		this.id = id;
		this.name = name;
		this.flags = flags;
	}

	@Override
	public String toString() {
		return name;
	}
}
