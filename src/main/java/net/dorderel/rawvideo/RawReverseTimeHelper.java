/*
 * Maps a playback time in milliseconds to a source frame index so that the clip plays forward,
 * then backward, and repeats, at a chosen play speed.
 */
package net.dorderel.rawvideo;

public class RawReverseTimeHelper implements RawTimeHelper {
	private final float fPlaySpeed;
	private int fMediaFrameCount;
	private final String fName;
	private final String fTitle;
	private long fTargetDurationMs;
	
	public RawReverseTimeHelper(String pTitle, float pPlaySpeed, long pMediaDurationMs, int pMediaFrameCount) {
		this(pTitle, "", pPlaySpeed, pMediaDurationMs, pMediaFrameCount);
	}
	
	public RawReverseTimeHelper(String pTitle, String pName, float pPlaySpeed, long pMediaDurationMs, int pMediaFrameCount) {
		fTitle = pTitle;
		fName = pName;
		fPlaySpeed = pPlaySpeed;
		fMediaFrameCount = pMediaFrameCount;
		// One forward pass plus one backward pass, divided by the speed: 1000 ms of media at speed
		// 2 gives 1000 ms.
		fTargetDurationMs = (long) (pMediaDurationMs * 2 / fPlaySpeed);
	}
	
	@Override
	public int getFrameIndexByTime(long pTimeMs) {
		// Each half of the target duration is one period, and even periods run forward while odd
		// periods run backward. With 30 frames and a 1000 ms half, 1500 ms gives period 1 and
		// fraction 0.5, so frame 15; 1000 ms gives 1.0 × 30 = 30, clamped to 29.
		final double value = (double) pTimeMs / (fTargetDurationMs / 2.0);
		final int periodIndex = (int) Math.floor(value);
		final double fraction = clamp(value - periodIndex, 0, 1);

		return (int) clamp(Math.round(fMediaFrameCount * (periodIndex % 2 == 1 ? 1.0 - fraction : fraction)), 0, fMediaFrameCount - 1);
	}

	public String getName() {
		return fName;
	}

	public float getPlaySpeed() {
		return fPlaySpeed;
	}

	public long getTargetDuration() {
		return fTargetDurationMs;
	}

	public String getTitle() {
		return fTitle;
	}

	private double clamp(double pValue, double pMinimum, double pMaximum) {
		return pValue <= pMaximum ? (pValue < pMinimum ? pMinimum : pValue) : pMaximum;
	}
}
