/*
 * Supplies the frame index for each output time, plus the speed, labels and target duration.
 */
package net.dorderel.rawvideo;

import java.io.Serializable;

public interface RawTimeHelper extends Serializable {
	
	int getFrameIndexByTime(long pTimeMs);
	
	String getName();
	
	float getPlaySpeed();
	
	String getTitle();
	
	long getTargetDuration();
}
