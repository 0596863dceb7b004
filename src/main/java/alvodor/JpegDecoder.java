package alvodor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Decodes one video rectangle (encoding 0x15) into the decode image. */
public class JpegDecoder {

	/** Grey output instead of colour. */
	public boolean m_bGrayScale = false;

	public JpegDecoder() {
	}

	/**
	 * buf holds the 8-byte header and the payload: [0..4) payload length P (big endian), [4]
	 * format (0 = baseline JPEG), [5] 0, [6] bits per pixel << 3, [7] 0, then the JPEG data in
	 * [8..8+P). buf is the reused frame buffer and may run past the rectangle. The decoded w x h
	 * pixels are written at (0,0) of raster. clip is not used (the caller passes an empty one).
	 */
	public boolean decode(byte[] buf, int w, int h, WritableRaster raster, Rectangle clip) {
		int size = CTools.getIntBig(buf, 0);
		if (buf[4] != 0 || size <= 0 || size > buf.length - 8)
			return false;

		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(buf, 8, size));
		} catch (IOException e) {
			return false;
		}
		if (img == null)
			return false;

		w = Math.min(w, Math.min(img.getWidth(), raster.getWidth()));
		h = Math.min(h, Math.min(img.getHeight(), raster.getHeight()));
		if (w <= 0 || h <= 0)
			return false;

		// the decode image is 3-band RGB
		int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
		int[] samples = new int[w * h * 3];
		for (int i = 0, s = 0; i < rgb.length; i++) {
			int r = (rgb[i] >> 16) & 0xFF;
			int g = (rgb[i] >> 8) & 0xFF;
			int b = rgb[i] & 0xFF;
			if (m_bGrayScale) {
				r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
			}
			samples[s++] = r;
			samples[s++] = g;
			samples[s++] = b;
		}
		raster.setPixels(0, 0, w, h, samples);
		return true;
	}
}
