package alvodor;

/** Told when the video settings preview new colour gains or a new gamma curve. */
public interface CImageObserver extends CurvesObserver {
	/** Gains are offsets added to each channel, -128..128. */
	void RGBGainChanged(int red, int green, int blue);
}
