package net.dorderel.rawvideo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes a video header and frames stamped with sample times in microseconds; close ends output.
 */
public interface RawWriter {
	
	void close();
	
	void writeFrame(long pSampleTimeUs, ByteBuffer pByteBuff) throws IOException;
	
	void writeFrame(long pSampleTimeUs, byte[] pData) throws IOException;

	void writeVideoHeader(int pDuration, int pWidth, int pHeight, int pFrameCount, long pMediaTime, int pFrameRate, int pExtra, int pIsMiniGram, boolean pOrientation) throws IOException;
}
