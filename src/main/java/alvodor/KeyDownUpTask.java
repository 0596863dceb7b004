package alvodor;

import java.util.TimerTask;

/** Sends a parked key press once its slot's delay has run out, then frees the slot. */
public class KeyDownUpTask extends TimerTask {
	private int slot;
	private CRfbClient rfb;

	public KeyDownUpTask(int slot, CRfbClient rfb) {
		this.slot = slot;
		this.rfb = rfb;
	}

	@Override
	public void run() {
		KeyStruct key = rfb.keySlots[slot];
		if (key.inUse == 0)	// already sent and freed by findAndPostKey
			return;
		// the slot's Timer exists for this one task: end its thread too
		key.timer.cancel();
		rfb.writeKeyEventNew(0, key.keyCode);
		rfb.resetKey(slot);
	}
}
