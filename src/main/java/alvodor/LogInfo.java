/*
 * Holds one device log row as five public strings, which LogTableModel shows as columns 0 to 4 in
 * field order.
 */
package alvodor;

/** One row of the device log. */
public class LogInfo {
	public String time;
	public String user;
	public String host;
	public String category;
	public String information;

	public LogInfo(String time, String user, String host, String category, String information) {
		this.time = time;
		this.user = user;
		this.host = host;
		this.category = category;
		this.information = information;
	}
}
