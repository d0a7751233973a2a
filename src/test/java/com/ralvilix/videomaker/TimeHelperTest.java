/*
 * Checks how the raw time helpers turn a playback time in milliseconds into a frame index of a
 * 90-frame clip, and what target duration each reports: wrap-around past the end, reversed
 * playback, a forward-then-back loop, and a wrapper that only replaces the length.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertEquals;

import net.dorderel.rawvideo.RawCustomTimeHelper;
import net.dorderel.rawvideo.RawDefaultTimeHelper;
import net.dorderel.rawvideo.RawReverseTimeHelper;

import org.junit.Test;

public class TimeHelperTest {

    @Test
    public void defaultHelperPlaysOnceAtItsSpeedAndStartsOverPastTheEnd() {
        RawDefaultTimeHelper twice = new RawDefaultTimeHelper("X2", 2f, false, 3000, 90);
        assertEquals(1500, twice.getTargetDuration());
        assertEquals(0, twice.getFrameIndexByTime(0));
        // At speed 2, 750 ms covers 1500 of the 3000 ms source, which is half of 90 frames, so the
        // index is frame 45.
        assertEquals(45, twice.getFrameIndexByTime(750));
        assertEquals(89, twice.getFrameIndexByTime(1499));
        // The target time itself still maps to the last frame; only later times wrap, as 2250
        // wraps to 750.
        assertEquals(89, twice.getFrameIndexByTime(1500));
        assertEquals(45, twice.getFrameIndexByTime(2250));
    }

    @Test
    public void reverseDefaultHelperShowsEachFrameOnceFromTheLastDownToTheFirst() {
        // 90 frames of 33 ms at speed 1: positions 0, 33, ... 2970 ms, and the target itself.
        RawDefaultTimeHelper backwards = new RawDefaultTimeHelper("1X", 1f, true, 2970, 90);
        for (int position = 0; position < 90; position++) {
            assertEquals(89 - position, backwards.getFrameIndexByTime(position * 33));
        }
        assertEquals(0, backwards.getFrameIndexByTime(2970));
        assertEquals(backwards.getFrameIndexByTime(33), backwards.getFrameIndexByTime(2970 + 33));
    }

    @Test
    public void reverseHelperGoesForwardThenBack() {
        RawReverseTimeHelper loop = new RawReverseTimeHelper("X1", 1f, 3000, 90);
        assertEquals(6000, loop.getTargetDuration());
        assertEquals(45, loop.getFrameIndexByTime(1500));
        // 4500 ms is 1500 ms before the end of the 6000 ms loop, so the backward leg repeats frame
        // 45.
        assertEquals(45, loop.getFrameIndexByTime(4500));
    }

    @Test
    public void customHelperKeepsItsOwnLengthAndTheWrappedMapping() {
        RawDefaultTimeHelper once = new RawDefaultTimeHelper("X1", 1f, false, 3000, 90);
        RawCustomTimeHelper custom = new RawCustomTimeHelper(once, 40000);
        assertEquals(40000, custom.getTargetDuration());
        assertEquals("X1", custom.getTitle());
        assertEquals(once.getFrameIndexByTime(31500), custom.getFrameIndexByTime(31500));
    }
}
