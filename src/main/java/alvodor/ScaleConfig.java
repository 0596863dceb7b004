package alvodor;

/**
 * Zoom size and stretch state of the video window.
 */
public class ScaleConfig {

	// zoom size 1..4 = 100, 75, 50, 25 percent
	private static final int[] ZOOM_PERCENT = { 100, 75, 50, 25 };

	private static int zoomSize = 1;
	private static boolean stretch = false;

	private ScaleConfig() {
	}

	/** Current zoom size: 1 = 100 %, 2 = 75 %, 3 = 50 %, 4 = 25 %. */
	static int getScaleMode() {
		return zoomSize;
	}

	/** Sizes outside 1..4 are ignored. */
	static void setZoomSize(int size) {
		if (size >= 1 && size <= ZOOM_PERCENT.length) {
			zoomSize = size;
		}
	}

	static boolean isStretch() {
		return stretch;
	}

	static void setZoomStretch(boolean b) {
		stretch = b;
	}

	/** Zooming is always available. */
	static boolean supportZoom() {
		return true;
	}

	/** Width w at the current zoom. */
	static int scaleWidth(int w) {
		return w * ZOOM_PERCENT[zoomSize - 1] / 100;
	}

	/** Height h at the current zoom. */
	static int scaleHeight(int h) {
		return h * ZOOM_PERCENT[zoomSize - 1] / 100;
	}

	/** Takes the saved state from the options; a saved size outside 1..4 means 100 %. */
	static void loadConfig(COption opt) {
		int mode = opt.getScaleMode();
		zoomSize = (mode >= 1 && mode <= ZOOM_PERCENT.length) ? mode : 1;
		stretch = opt.isStretch();
	}

	/** Puts the state into the options, which then write it to the preferences. */
	static void saveConfig(COption opt) {
		opt.setScaleMode(zoomSize);
		opt.setStretch(stretch);
	}
}
