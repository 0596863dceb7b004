package alvodor;

/**
 * Told how far the building of a volume has got.
 */
public interface ProgressObserver {
	void setProgress(int percent);
}
