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

	@Override
	public int getFrameIndexByTime(long pTimeMs) {
		final double value = (double) pTimeMs / fTargetDurationMs;
		final double fraction = value - Math.floor(value);
		return (int) Raw.clamp(Math.round(fMediaFrameCount * (fReverse ? 1.0 - fraction : fraction)), 0, fMediaFrameCount - 1);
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
