/*
 * Declares a sink for raw frames: a header write with size, frame count, rate, timing and
 * orientation values, per-frame writes from a buffer or array keyed by sample time, and close.
 */
package net.dorderel.rawvideo;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface RawWriter {
	
	void close();
	
	void writeFrame(long pSampleTimeUs, ByteBuffer pByteBuff) throws IOException;
	
	void writeFrame(long pSampleTimeUs, byte[] pData) throws IOException;

	void writeVideoHeader(int pWidth, int pHeight, int pFrameCount, int pFrameRate, long pFirstFrameTime, int pVideoDuration, int pOrientation, int pRotation, boolean pFrontCamera) throws IOException;
}
