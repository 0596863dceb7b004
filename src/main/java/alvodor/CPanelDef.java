package alvodor;

import java.awt.image.BufferedImage;

/** One port panel of the array/scan view. */
public class CPanelDef {
	public byte stationId;
	public byte portId;
	public byte row;
	public byte column;
	public byte page;
	public int x;
	public int y;
	public int w;
	public int h;
	public int counter;
	public BufferedImage image;
}
