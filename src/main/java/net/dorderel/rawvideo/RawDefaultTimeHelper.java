package net.dorderel.rawvideo;

/**
 * Plays the clip once at the given speed, forward or backward; past the end it starts the next
 * period from the beginning again.
 */
public class RawDefaultTimeHelper implements RawTimeHelper {
	private final String fTitle;
	private final float fPlaySpeed;
	private final boolean fReverse;
	private final int fMediaFrameCount;
	private final long fTargetDurationMs;

	public RawDefaultTimeHelper(String pTitle, float pPlaySpeed, boolean pReverse, long pMediaDurationMs, int pMediaFrameCount) {
		fTitle = pTitle;
		fPlaySpeed = pPlaySpeed;
		fReverse = pReverse;
		fMediaFrameCount = pMediaFrameCount;
		// e.g. 3000 ms at speed 2 gives 1500 ms; at speed 1/2 it gives 6000 ms.
		fTargetDurationMs = (long) (pMediaDurationMs / pPlaySpeed);
	}

	/**
	 * The target duration itself still ends the first period, on its last frame; a reverse helper
	 * plays the forward frames in mirror order, from the last frame down to frame 0.
	 */
	@Override
	public int getFrameIndexByTime(long pTimeMs) {
		final double value = (double) pTimeMs / fTargetDurationMs;
		final double fraction = pTimeMs == fTargetDurationMs ? 1.0 : value - Math.floor(value);
		final int frameIndex = (int) Raw.clamp(Math.round(fMediaFrameCount * fraction), 0, fMediaFrameCount - 1);
		return fReverse ? fMediaFrameCount - 1 - frameIndex : frameIndex;
	}

	public String getName() {
		return "";
	}

	public float getPlaySpeed() {
		return fPlaySpeed;
	}

	public String getTitle() {
		return fTitle;
	}

	public long getTargetDuration() {
		return fTargetDurationMs;
	}
}
