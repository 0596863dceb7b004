package alvodor;

/** A gamma curve: 17 control points per channel and the table interpolated through them. */
public class CurvesObject {

	public static final int POINTS = 17;

	private int[][][] points = new int[1][POINTS][2];
	private int[][] curve = new int[1][256];

	public CurvesObject() {
		reset(0);
	}

	/**
	 * The control points of channel ch, [17][2]; the table itself, not a copy.
	 */
	public int[][] getPointsTable(int ch) {
		return points[ch];
	}

	/**
	 * Copies table into the control points of channel ch.
	 */
	void setPointsTable(int ch, int[][] table) {
		for (int i = 0; i < POINTS; i++) {
			for (int j = 0; j < 2; j++) {
				points[ch][i][j] = (i < table.length && j < table[i].length) ? table[i][j] : -1;
			}
		}
		calculate(ch);
	}

	/**
	 * Back to the identity curve: only (0,0) and (255,255).
	 */
	void reset(int ch) {
		for (int i = 0; i < POINTS; i++) {
			points[ch][i][0] = -1;
			points[ch][i][1] = -1;
		}
		points[ch][0][0] = 0;
		points[ch][0][1] = 0;
		points[ch][POINTS - 1][0] = 255;
		points[ch][POINTS - 1][1] = 255;
		calculate(ch);
	}

	/**
	 * Output value 0..255 of each input value of channel ch.
	 */
	int[] getCurve(int ch) {
		return curve[ch];
	}

	/**
	 * Interpolates the curve through the used points (cubic Hermite with Catmull-Rom tangents),
	 * level before the first and after the last point.
	 */
	void calculate(int ch) {
		int[][] p = points[ch];
		int[] xs = new int[POINTS];
		int[] ys = new int[POINTS];
		int n = 0;
		for (int i = 0; i < POINTS; i++) {
			if (p[i][0] < 0) {
				continue;
			}
			// keep the points sorted by x; a second point on the same x replaces the first
			int x = Math.min(255, p[i][0]);
			int y = Math.max(0, Math.min(255, p[i][1]));
			int k = n;
			while (k > 0 && xs[k - 1] > x) {
				k--;
			}
			if (k > 0 && xs[k - 1] == x) {
				ys[k - 1] = y;
				continue;
			}
			System.arraycopy(xs, k, xs, k + 1, n - k);
			System.arraycopy(ys, k, ys, k + 1, n - k);
			xs[k] = x;
			ys[k] = y;
			n++;
		}
		int[] c = curve[ch];
		if (n == 0) {
			for (int x = 0; x < 256; x++) {
				c[x] = x;
			}
			return;
		}
		for (int x = 0; x <= xs[0]; x++) {
			c[x] = ys[0];
		}
		for (int x = xs[n - 1]; x < 256; x++) {
			c[x] = ys[n - 1];
		}
		for (int i = 0; i + 1 < n; i++) {
			int i0 = Math.max(0, i - 1);
			int i3 = Math.min(n - 1, i + 2);
			double dx = xs[i + 1] - xs[i];
			double m1 = (double) (ys[i + 1] - ys[i0]) / (xs[i + 1] - xs[i0]) * dx;
			double m2 = (double) (ys[i3] - ys[i]) / (xs[i3] - xs[i]) * dx;
			for (int x = xs[i]; x <= xs[i + 1]; x++) {
				double t = (x - xs[i]) / dx;
				double t2 = t * t;
				double t3 = t2 * t;
				double y = (2 * t3 - 3 * t2 + 1) * ys[i] + (t3 - 2 * t2 + t) * m1
						+ (-2 * t3 + 3 * t2) * ys[i + 1] + (t3 - t2) * m2;
				c[x] = (int) Math.max(0, Math.min(255, Math.round(y)));
			}
		}
	}
}
