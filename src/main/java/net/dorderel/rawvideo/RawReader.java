/*
 * Declares reading of stored raw frames: their size, count, duration, rotation and flip flags,
 * plus random access by index, with the timing put into a MediaCodec.BufferInfo.
 */
package net.dorderel.rawvideo;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;

public interface RawReader {
	public void close();

	public int getFrameCount();

	public int getHeight();

	public Rotation getRotation();

	public int getVideoDuration();

	public int getWidth();

	public boolean isBitmapData();

	public boolean isFlipHorizontal();

	public boolean isFlipVertical();
	
	public ByteBuffer readFrameData(final int frameIndex,
			MediaCodec.BufferInfo bufferInfo) throws IOException;

}
