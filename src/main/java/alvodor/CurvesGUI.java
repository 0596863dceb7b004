/*
 * Edits channel 0 of a CurvesObject with the mouse. A press picks the used point nearest in x
 * within PICK_RANGE: a right click removes it, and a left press starts dragging it or places a
 * point in the slot for that x. Every change recalculates the curve, repaints, and gives the
 * observer a deep copy of the points. init sets the pixel size, and drawInterface must run after
 * it to build the grid image at that size.
 */
package alvodor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Editor of the gamma curve: drag, add (click) and remove (right-click) control points. */
public class CurvesGUI extends JComponent {

	/** a press this close (in curve units) to a point picks it */
	private static final int PICK_RANGE = 8;
	/**
	 * Both CurvesObject arrays hold a single channel, so every call here uses index 0.
	 */
	private static final int CHANNEL = 0;

	private CurvesObject curves = new CurvesObject();
	private CurvesObserver observer = null;
	private int width = 256;
	private int height = 256;
	/**
	 * Values other than 0, 1 and 2 (255 by default) draw the curve in black.
	 */
	private int colorMode = 255;
	/**
	 * Stays null until drawInterface runs; until then paintComponent draws the curve without a
	 * background.
	 */
	private BufferedImage grid = null;
	/** index of the point being dragged, -1 none */
	private int dragPoint = -1;

	public CurvesGUI() {
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pointPressed(e);
			}

			public void mouseDragged(MouseEvent e) {
				pointDragged(e);
			}

			public void mouseReleased(MouseEvent e) {
				dragPoint = -1;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setObserver(CurvesObserver observer) {
		this.observer = observer;
	}

	/**
	 * Size of the editing area in pixels.
	 */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
	}

	/**
	 * Draws the background: frame and quarter grid.
	 */
	public void drawInterface() {
		grid = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = grid.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 1; i < 4; i++) {
			g.drawLine(i * width / 4, 0, i * width / 4, height);
			g.drawLine(0, i * height / 4, width, i * height / 4);
		}
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, width - 1, height - 1);
		g.dispose();
		repaint();
	}

	public void drawCurves() {
		repaint();
	}

	/**
	 * Channel the curve is drawn for: 0 red, 1 green, 2 blue, anything else (255) all.
	 */
	public void setColorMode(int mode) {
		colorMode = mode;
		repaint();
	}

	public CurvesObject getCurvesObject() {
		return curves;
	}

	/**
	 * Shows a copy of table as the curve of channel ch.
	 */
	public void setCurvesPointTable(int ch, int[][] table) {
		curves.setPointsTable(ch, table);
		curvesChanged();
	}

	public void resetCurves() {
		curves.reset(CHANNEL);
		curvesChanged();
	}

	private void curvesChanged() {
		repaint();
		if (observer != null) {
			int[][] p = curves.getPointsTable(CHANNEL);
			int[][] copy = new int[p.length][];
			// Each row is cloned, so the observer can keep or change its arrays without touching
			// the editor's table.
			for (int i = 0; i < p.length; i++) {
				copy[i] = (int[]) p[i].clone();
			}
			observer.curvesChanged(copy);
		}
	}

	/**
	 * Maps a pixel to 0..255. Math.max(1, …) avoids a division by zero when the width is 1 or
	 * less. With width 256, px 128 gives 128*255/255 = 128.
	 */
	private int toCurveX(int px) {
		return Math.max(0, Math.min(255, px * 255 / Math.max(1, width - 1)));
	}

	/**
	 * The y axis is flipped so that 255 is at the top: with height 256, py 0 gives 255 and py 255
	 * gives 0.
	 */
	private int toCurveY(int py) {
		return Math.max(0, Math.min(255, 255 - py * 255 / Math.max(1, height - 1)));
	}

	/**
	 * This is the inverse of toCurveX and is not clamped; callers pass values already in 0..255.
	 */
	private int toPixelX(int x) {
		return x * (width - 1) / 255;
	}

	private int toPixelY(int y) {
		return (255 - y) * (height - 1) / 255;
	}

	private void pointPressed(MouseEvent e) {
		int[][] p = curves.getPointsTable(CHANNEL);
		int x = toCurveX(e.getX());
		int y = toCurveY(e.getY());
		int closest = -1;
		// Only the x distance counts, and unused slots (x -1) are skipped. When two points are
		// equally near, the lower index wins.
		for (int i = 0; i < p.length; i++) {
			if (p[i][0] >= 0 && Math.abs(p[i][0] - x) <= PICK_RANGE
					&& (closest < 0 || Math.abs(p[i][0] - x) < Math.abs(p[closest][0] - x))) {
				closest = i;
			}
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			// At least one used point always remains, so the curve never loses every point.
			if (closest >= 0 && activeCount() > 1) {
				p[closest][0] = -1;
				p[closest][1] = -1;
				curves.calculate(CHANNEL);
				curvesChanged();
			}
			return;
		}
		if (closest < 0) {
			// the slot for this x; a used slot moves its point here
			closest = (x + 8) / 16;
		}
		dragPoint = closest;
		// The point moves at once, so a click without any drag still places it.
		movePoint(x, y);
	}

	private void pointDragged(MouseEvent e) {
		if (dragPoint >= 0) {
			movePoint(toCurveX(e.getX()), toCurveY(e.getY()));
		}
	}

	/**
	 * Moves the dragged point, keeping it between its used neighbours.
	 */
	private void movePoint(int x, int y) {
		int[][] p = curves.getPointsTable(CHANNEL);
		int lo = 0;
		int hi = 255;
		// The point's x is kept between its used neighbours, which keeps the points in order. With
		// neighbours at 64 and 128, x is clamped to 65..127.
		for (int i = dragPoint - 1; i >= 0; i--) {
			if (p[i][0] >= 0) {
				lo = p[i][0] + 1;
				break;
			}
		}
		for (int i = dragPoint + 1; i < p.length; i++) {
			if (p[i][0] >= 0) {
				hi = p[i][0] - 1;
				break;
			}
		}
		// The neighbours sit at adjacent x values (for example 64 and 65), so there is no room;
		// the point stays where it was.
		if (lo > hi) {
			return;
		}
		p[dragPoint][0] = Math.max(lo, Math.min(hi, x));
		// y needs no clamp here because toCurveY already returned a value in 0..255.
		p[dragPoint][1] = y;
		curves.calculate(CHANNEL);
		curvesChanged();
	}

	private int activeCount() {
		int[][] p = curves.getPointsTable(CHANNEL);
		int n = 0;
		for (int i = 0; i < p.length; i++) {
			if (p[i][0] >= 0) {
				n++;
			}
		}
		return n;
	}

	protected void paintComponent(Graphics g) {
		if (grid != null) {
			g.drawImage(grid, 0, 0, null);
		}
		switch (colorMode) {
		case 0:
			g.setColor(Color.RED);
			break;
		case 1:
			g.setColor(Color.GREEN.darker());
			break;
		case 2:
			g.setColor(Color.BLUE);
			break;
		default:
			g.setColor(Color.BLACK);
		}
		int[] c = curves.getCurve(CHANNEL);
		// Draws 255 segments, each joining the outputs of neighbouring inputs.
		for (int x = 1; x < 256; x++) {
			g.drawLine(toPixelX(x - 1), toPixelY(c[x - 1]), toPixelX(x), toPixelY(c[x]));
		}
		int[][] p = curves.getPointsTable(CHANNEL);
		for (int i = 0; i < p.length; i++) {
			if (p[i][0] >= 0) {
				// Each used point is marked with a 7×7 square centred on it; the y value is
				// clamped the same way calculate clamps it.
				int px = toPixelX(Math.min(255, p[i][0]));
				int py = toPixelY(Math.max(0, Math.min(255, p[i][1])));
				g.fillRect(px - 3, py - 3, 7, 7);
			}
		}
	}
}
