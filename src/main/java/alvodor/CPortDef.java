package alvodor;

/** Geometry of one port of the array view. */
public class CPortDef {
	public byte stationId;
	public byte portId;
	public int x;
	public int y;
	public int w;
	public int h;
	public int video_w;
	public int video_h;
}
