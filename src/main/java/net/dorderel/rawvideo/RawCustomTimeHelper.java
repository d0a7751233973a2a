package net.dorderel.rawvideo;

/**
 * Plays a wrapped helper over a custom output length in milliseconds: the wrapped helper maps
 * the time, repeating its clip until that length is filled.
 */
public class RawCustomTimeHelper implements RawTimeHelper {
	private final RawTimeHelper fHelper;
	private final long fTargetDurationMs;

	public RawCustomTimeHelper(RawTimeHelper pHelper, long pTargetDurationMs) {
		fHelper = pHelper;
		fTargetDurationMs = pTargetDurationMs;
	}

	@Override
	public int getFrameIndexByTime(long pTimeMs) {
		return fHelper.getFrameIndexByTime(pTimeMs);
	}

	public String getName() {
		return fHelper.getName();
	}

	public float getPlaySpeed() {
		return fHelper.getPlaySpeed();
	}

	public String getTitle() {
		return fHelper.getTitle();
	}

	public long getTargetDuration() {
		return fTargetDurationMs;
	}
}
