package alvodor;

/** User object of a port-tree node: station, port (0xff for the root and station nodes) and its text. */
public class iCardTreeNode {
	public String label;
	public int station;
	public int port;
	public boolean isStation;

	public iCardTreeNode(String label, int station, int port) {
		this(label, station, port, false);
	}

	public iCardTreeNode(String label, int station, int port, boolean isStation) {
		this.label = label;
		this.station = station;
		this.port = port;
		this.isStation = isStation;
	}

	@Override
	public String toString() {
		return label;
	}
}
