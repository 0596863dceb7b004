package alvodor;

import java.util.Timer;

/** One parked key event in CRfbClient.keySlots. */
public class KeyStruct {
	public int index;
	public int inUse;
	public int keyCode;
	public int state;
	public Timer timer;
	public long timestamp;
}
