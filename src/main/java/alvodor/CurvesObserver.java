package alvodor;

/** Told when the gamma curve in the curve editor changes. */
public interface CurvesObserver {
	/**
	 * points: the edited curve as [17][2] control points (x, y), 0..255; x == -1 marks an unused
	 * point.
	 */
	void curvesChanged(int[][] points);
}
