package alvodor;

/** One row of the session list. */
public class SessionInfor {
	public int index;
	public String sessionId;
	public byte[] address;
	public byte[] tcpStatus;
	public byte resFoundServer;
	public byte resReconnect;

	public SessionInfor(int index, String sessionId, byte[] address, byte[] tcpStatus, byte resFoundServer,
			byte resReconnect) {
		this.index = index;
		this.sessionId = sessionId;
		// the caller reuses both arrays for every row
		this.address = address.clone();
		this.tcpStatus = tcpStatus.clone();
		this.resFoundServer = resFoundServer;
		this.resReconnect = resReconnect;
	}
}
