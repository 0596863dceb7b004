/*
 * Plain holder for one connection-table row: the station and port numbers, with the port name,
 * station name, status and action texts.
 */
package alvodor;

/** One row of the connection table. */
public class PortInformation {
	public int station;
	public int port;
	public String portName;
	public String stationName;
	public String status;
	public String action;

	public PortInformation(int station, int port, String portName, String stationName, String status,
			String action) {
		this.station = station;
		this.port = port;
		this.portName = portName;
		this.stationName = stationName;
		this.status = status;
		this.action = action;
	}
}
