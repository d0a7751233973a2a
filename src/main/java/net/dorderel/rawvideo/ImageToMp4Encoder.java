/*
 * beginEncode sets up an H.264 encoder and an MP4 muxer. encodeFrame turns each bitmap into NV12
 * bytes, queues them with a timestamp taken from the frame count and writes out whatever output is
 * ready. stopEncode sends end of stream, drains the rest and releases both. All public methods are
 * synchronized on the instance, so the codec is never released in the middle of a frame.
 */
package net.dorderel.rawvideo;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps, one H.264 frame each, into an MP4 file. beginEncode and stopEncode come from
 * the UI thread, encodeFrame from the recorder's write thread. A beginEncode while an encoding
 * runs (a resumed recording) goes on with it in the same file.
 */
public class ImageToMp4Encoder {
	private static final String MIME_TYPE = "video/avc";
	/**
	 * Ten milliseconds, the longest each dequeue waits for a buffer.
	 */
	private static final long TIMEOUT_US = 10000;

	private final File fOutputFile;
	private MediaCodec fEncoder;
	private MediaMuxer fMuxer;
	private int fTrackIndex = -1;
	private boolean fMuxerStarted;
	private int fWidth;
	private int fHeight;
	private int fFrameRate;
	private long fFrameIndex;
	private int[] fPixels;
	private byte[] fYuv;
	private final MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();

	public ImageToMp4Encoder(File outputFile) {
		fOutputFile = outputFile;
	}

	public synchronized void beginEncode(int width, int height, int bitRate, int frameRate) throws IOException {
		// A running encoding keeps its size, frame rate and frame count, and the new arguments are
		// ignored.
		if (fEncoder != null) {
			return;
		}
		fWidth = width;
		fHeight = height;
		fFrameRate = frameRate;
		fFrameIndex = 0;
		fPixels = new int[width * height];
		// NV12 takes a full Y plane plus half as much again for U and V, so 640x480 needs 460800
		// bytes.
		fYuv = new byte[width * height * 3 / 2];

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		// Semi-planar YUV 4:2:0 matches the interleaved layout that argbToNv12 writes.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// The encoder is kept only once all is set up, so a failed begin can be tried again.
		fMuxer = new MediaMuxer(fOutputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
		fEncoder = encoder;
		fTrackIndex = -1;
		fMuxerStarted = false;
	}

	/**
	 * Queues the bitmap, scaled to the size given to beginEncode, as the next frame.
	 */
	public synchronized void encodeFrame(Bitmap bitmap) {
		if (fEncoder == null) {
			return;
		}
		if (bitmap.getWidth() != fWidth || bitmap.getHeight() != fHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, fWidth, fHeight, true);
		}
		bitmap.getPixels(fPixels, 0, fWidth, 0, 0, fWidth, fHeight);
		argbToNv12(fPixels, fWidth, fHeight, fYuv);
		int index = fEncoder.dequeueInputBuffer(TIMEOUT_US);
		// When no input buffer comes within the timeout, the frame is skipped and the frame count
		// does not advance.
		if (index >= 0) {
			ByteBuffer input;
			if (Build.VERSION.SDK_INT >= 21) {
				input = fEncoder.getInputBuffer(index);
			} else {
				input = fEncoder.getInputBuffers()[index];
			}
			input.clear();
			input.put(fYuv);
			// Timestamps are in microseconds from the frame index: frame 45 at 30 fps gives 45 *
			// 1000000 / 30 = 1500000, multiplied before dividing.
			fEncoder.queueInputBuffer(index, 0, fYuv.length, fFrameIndex * 1000000L / fFrameRate, 0);
			fFrameIndex++;
		}
		drain(false);
	}

	public synchronized void stopEncode() {
		if (fEncoder == null) {
			return;
		}
		int index = fEncoder.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			fEncoder.queueInputBuffer(index, 0, 0, fFrameIndex * 1000000L / fFrameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
		// drain waits for end of stream only when the flag was queued; otherwise it takes what is
		// ready and returns.
		drain(index >= 0);
		fEncoder.stop();
		fEncoder.release();
		fEncoder = null;
		// MediaMuxer.stop throws on a muxer that was never started, which is the case when no
		// output format arrived.
		if (fMuxerStarted) {
			fMuxer.stop();
		}
		fMuxer.release();
		fMuxer = null;
	}

	private void drain(boolean endOfStream) {
		while (true) {
			int index = fEncoder.dequeueOutputBuffer(fBufferInfo, TIMEOUT_US);
			// Without end of stream, an empty poll ends the drain; at end of stream the loop keeps
			// polling until the flagged buffer appears.
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					return;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The track can be added and the muxer started only once the encoder's actual
				// output format is known, so samples are written only after this.
				fTrackIndex = fMuxer.addTrack(fEncoder.getOutputFormat());
				fMuxer.start();
				fMuxerStarted = true;
			} else if (index >= 0) {
				ByteBuffer output;
				if (Build.VERSION.SDK_INT >= 21) {
					output = fEncoder.getOutputBuffer(index);
				} else {
					output = fEncoder.getOutputBuffers()[index];
				}
				// Codec config data reaches the muxer through the output format.
				if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					fBufferInfo.size = 0;
				}
				if (fBufferInfo.size > 0 && fMuxerStarted) {
					output.position(fBufferInfo.offset);
					output.limit(fBufferInfo.offset + fBufferInfo.size);
					fMuxer.writeSampleData(fTrackIndex, output, fBufferInfo);
				}
				fEncoder.releaseOutputBuffer(index, false);
				if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}
	}

	/**
	 * BT.601 conversion to NV12: the Y plane, then interleaved U and V at half resolution.
	 */
	static void argbToNv12(int[] argb, int width, int height, byte[] out) {
		final int frameSize = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = argb[y * width + x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// BT.601 limited range: white (255,255,255) gives Y 235 and U and V 128, and black
				// gives Y 16.
				out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// One U,V pair per 2x2 block, taken from its top-left pixel; uv points into row
				// y/2 of the chroma plane, whose rows hold width bytes of pairs.
				if ((y & 1) == 0 && (x & 1) == 0) {
					int uv = frameSize + (y >> 1) * width + x;
					out[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					out[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}
}
