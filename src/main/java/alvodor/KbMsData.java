package alvodor;

/** One recorded key event of a macro or hot key. */
public class KbMsData implements Cloneable {

	/** type of a key press; bit 0x8000 marks a keyboard event */
	public static final int KEY_PRESS = 0x8001;
	/** type of a key release */
	public static final int KEY_RELEASE = 0x8002;

	public int type;
	/** Java virtual key code */
	public int keyCode;
	/** KeyEvent.KEY_LOCATION_* of the key */
	public int keyLocation;
	/** milliseconds to wait before this event */
	public int delay;

	public KbMsData() {
	}

	KbMsData(int type, int keyCode, int keyLocation) {
		this.type = type;
		this.keyCode = keyCode;
		this.keyLocation = keyLocation;
	}

	public KbMsData clone() {
		try {
			return (KbMsData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
