package alvodor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Image store: decode image, received picture, and the render image after gains and gamma curve. */
public class CImageCenter implements CImageObserver {

	private BufferedImage decodeImage;
	private BufferedImage receivedImage;
	private BufferedImage renderImage;
	/** False until the first rectangle arrives: getRenderImage() answers null until then. */
	private boolean hasPicture = false;

	private int redGain, greenGain, blueGain;
	private int[] curve = identityCurve();
	/** Per channel: received value -> shown value. */
	private int[][] lut = new int[3][256];

	public CImageCenter() {
		buildLut();
	}

	/** Takes the stored gains and the selected gamma curve. */
	public synchronized void init(COption opt) {
		redGain = opt.getRedGain();
		greenGain = opt.getGreenGain();
		blueGain = opt.getBlueGain();
		int[][][] curves = opt.getCurveData();
		int index = opt.getCurveIndex();
		curve = (index >= 0 && index < curves.length) ? curveTable(curves[index]) : identityCurve();
		buildLut();
		renderAll();
	}

	/** Blanks the picture (signal lost, or no access to the port). */
	public synchronized void reset() {
		if (receivedImage != null) {
			clearImage(receivedImage);
			clearImage(renderImage);
		}
	}

	public void clearImage(BufferedImage image) {
		Graphics g = image.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/** Sized to the remote screen; null while the remote size is unknown. */
	public synchronized BufferedImage getDecodeImage() {
		fitRemoteSize();
		return decodeImage;
	}

	public synchronized BufferedImage getRenderImage() {
		if (!hasPicture)
			return null;
		fitRemoteSize();
		return renderImage;
	}

	/**
	 * Moves the decoded w x h picture to (x,y) of the picture. False when the whole picture is
	 * new (first rectangle, or a new remote size), so the caller repaints the whole pane.
	 */
	public synchronized boolean updateImageRect(int x, int y, int w, int h) {
		boolean wasNew = fitRemoteSize();
		if (decodeImage == null)
			return false;

		int imgW = receivedImage.getWidth();
		w = Math.min(w, Math.min(decodeImage.getWidth(), imgW - x));
		h = Math.min(h, Math.min(decodeImage.getHeight(), receivedImage.getHeight() - y));
		if (x >= 0 && y >= 0 && w > 0 && h > 0) {
			int[] src = pixels(decodeImage);
			int[] dst = pixels(receivedImage);
			int srcW = decodeImage.getWidth();
			for (int row = 0; row < h; row++)
				System.arraycopy(src, row * srcW, dst, (y + row) * imgW + x, w);
			render(x, y, w, h);
		}

		boolean first = !hasPicture;
		hasPicture = true;
		return !(first || wasNew);
	}

	/** Nothing is held back between rectangles: updateImageRect has already drawn each one. */
	public void finishUpdate() {
	}

	/** Preview of new gains from the video settings. */
	public void RGBGainChanged(int red, int green, int blue) {
		synchronized (this) {
			redGain = red;
			greenGain = green;
			blueGain = blue;
			buildLut();
			renderAll();
		}
		repaintVideo();
	}

	/** Preview of an edited gamma curve. */
	public void curvesChanged(int[][] points) {
		synchronized (this) {
			curve = curveTable(points);
			buildLut();
			renderAll();
		}
		repaintVideo();
	}

	private void repaintVideo() {
		CVideoPane pane = ClientFrame.m_rfb.videoPane;
		if (pane != null)
			pane.repaint();
	}

	/** (Re)allocates the images at the remote size; true when that happened. */
	private boolean fitRemoteSize() {
		int w = ClientFrame.m_rfb.getRemoteWidth();
		int h = ClientFrame.m_rfb.getRemoteHeight();
		if (w <= 0 || h <= 0)
			return false;
		if (decodeImage != null && decodeImage.getWidth() == w && decodeImage.getHeight() == h)
			return false;
		decodeImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		receivedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		renderImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		return true;
	}

	private static int[] pixels(BufferedImage image) {
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	private void renderAll() {
		if (receivedImage != null)
			render(0, 0, receivedImage.getWidth(), receivedImage.getHeight());
	}

	private void render(int x, int y, int w, int h) {
		int[] src = pixels(receivedImage);
		int[] dst = pixels(renderImage);
		int[] lr = lut[0], lg = lut[1], lb = lut[2];
		int imgW = receivedImage.getWidth();
		for (int row = y; row < y + h; row++) {
			for (int i = row * imgW + x, end = i + w; i < end; i++) {
				int p = src[i];
				dst[i] = (lr[(p >> 16) & 0xFF] << 16) | (lg[(p >> 8) & 0xFF] << 8) | lb[p & 0xFF];
			}
		}
	}

	/** Gain first (an offset), then the gamma curve. */
	private void buildLut() {
		int[] gains = { redGain, greenGain, blueGain };
		for (int c = 0; c < 3; c++)
			for (int v = 0; v < 256; v++)
				lut[c][v] = curve[clamp(v + gains[c])];
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int[] identityCurve() {
		int[] t = new int[256];
		for (int v = 0; v < 256; v++)
			t[v] = v;
		return t;
	}

	/** 256-entry table from the control points (x,y; x == -1 unused), as the curve editor draws it. */
	private static int[] curveTable(int[][] points) {
		CurvesObject c = new CurvesObject();
		c.setPointsTable(0, points);
		return c.getCurve(0).clone();
	}
}
