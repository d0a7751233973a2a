/*
 * Renders frames from a raw source through a GPUImage filter, wrapped in a watermark filter when a
 * bitmap is set, onto an AVC encoder's input surface, and muxes the result into a temporary MP4
 * beside the output file. doTranscode opens the reader, sizes and configures the encoder, and
 * probes the background music's audio format. It then calls Pipeline.process until the encoder
 * reports end of stream. Pipeline steps time in fixed millisecond increments, asks the time helper
 * which frame to draw, and drains encoder output into writeData. Samples that arrive before
 * setOutputFormat adds the tracks and starts the muxer are cached and flushed afterwards. Music
 * samples are appended after the video ends, and only then is the muxer stopped and the temp file
 * renamed onto the output.
 */
package net.dorderel.rawvideo;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

import net.dorderel.rawvideo.filter.WaterMarkFilter;

@TargetApi(18)
public class RawtoMp4DefaultEncoder extends RawtoMp4Encoder {
	/**
	 * Format of the first audio track in the music; it stays null without music or an audio track.
	 * It is added to the muxer together with the video track.
	 */
	private MediaFormat audioFormat;
	protected RawReader fAVFReader;
	private int fFrameRate;
	private int fHeight;
	private MediaMuxer fMuxer;
	private boolean fMuxerStarted;
	private GPUImageRenderer fRenderer;
	private File fTempFile;
	private Pipeline fVideoPipeline;
	private int fWidth;
	/**
	 * Both stay -1 until MediaMuxer.addTrack returns their indexes.
	 */
	private int fVideoTrackIndex = -1;
	private int fAudioTrackIndex = -1;
	/**
	 * Encoded video samples that arrive while the muxer is not yet started.
	 */
	private List<SampleDataCache> fSampleCaches = new ArrayList<SampleDataCache>();

	public RawtoMp4DefaultEncoder() {
		bmpWaterMark = null;
	}

	/**
	 * Runs on the calling thread and returns once the output file is in place; a set cancel flag
	 * ends the loop with CancellationException and leaves cleanup to release().
	 */
	public void doTranscode() throws Exception {
		fProgressListener.onProgressUpdate(0.0f);
		fAVFReader = this.fInputDatasource.openReader();
		// A 90 or 270 degree rotation turns the image, so the output frame takes the source's
		// height as width and its width as height.
		if (fAVFReader.getRotation() == Rotation.ROTATION_90 || fAVFReader.getRotation() == Rotation.ROTATION_270) {
			fWidth = fAVFReader.getHeight();
			fHeight = fAVFReader.getWidth();
		} else {
			fWidth = fAVFReader.getWidth();
			fHeight = fAVFReader.getHeight();
		}
		// AVC encoders with 4:2:0 chroma need even sizes, so an odd width or height grows by one,
		// e.g. 481 becomes 482.
		if (fWidth % 2 != 0) {
			fWidth++;
		}
		if (fHeight % 2 != 0) {
			fHeight++;
		}
		// Fixed rate; Pipeline also uses it as its time step, 1000 / 30 = 33 ms.
		fFrameRate = 30;
		// The filter class needs an accessible no-argument constructor and must be a
		// GPUImageFilter, or this throws.
		GPUImageFilter filter = (GPUImageFilter) this.fFilterClass.newInstance();
		if (bmpWaterMark == null) {
			fRenderer = new GPUImageRenderer(filter);
		} else {
			fRenderer = new GPUImageRenderer(new WaterMarkFilter(bmpWaterMark, filter));
		}
		fRenderer.setRotation(fAVFReader.getRotation(), fAVFReader.isFlipHorizontal(), fAVFReader.isFlipVertical());
		MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", fWidth, fHeight);
		videoFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
		videoFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fFrameRate);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// Frames come from the encoder's input surface, not byte buffers.
		videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		// The encoder writes to this file, and it is renamed onto the output only after the muxer
		// has stopped.
		fTempFile = new File(fOutputFile.getParent(), "temp.mp4");
		// This pass only reads the audio format, because every muxer track must be added before
		// MediaMuxer.start, which happens at the first video format change.
		if (fBackgroudMusic != null) {
			MediaExtractor mediaExtractor = new MediaExtractor();
			try {
				mediaExtractor.setDataSource(fBackgroudMusic.getFileDescriptor(), fBackgroudMusic.getStartOffset(), fBackgroudMusic.getLength());
			} catch (IOException e) {
				e.printStackTrace();
				mediaExtractor.release();
				throw e;
			}
			MediaFormat mediaFormat = null;
			for (int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
				if (mediaExtractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
					mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
					break;
				}
			}
			audioFormat = mediaFormat;
			mediaExtractor.release();
		}
		fMuxer = new MediaMuxer(fTempFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// Creates the encoder and makes its input surface current on this thread, so all later
		// drawing must stay on this thread.
		fVideoPipeline = new Pipeline(0, videoFormat, fFrameRate);
		// Each pass drains the encoder and feeds at most one frame; once the encoder reports end
		// of stream, the next pass finishes the file.
		while (!fCancel) {
			boolean processed;
			if (!fVideoPipeline.hasEnded()) {
				fVideoPipeline.process();
				processed = true;
			} else {
				processed = false;
			}
			if (!processed) {
				// Order matters: the encoder stops, music is appended while the muxer is still
				// running, and stopping the muxer completes the file before it is renamed.
				fVideoPipeline.stop();
				fVideoPipeline.release();
				if (fBackgroudMusic != null) {
					encodeBackgroundMusic();
				}
				fMuxer.stop();
				fMuxer.release();
				filter.destroy();
				fProgressListener.onProgressUpdate(1.0f);
				fAVFReader.close();
				if (fOutputFile.exists()) {
					fOutputFile.delete();
				}
				fTempFile.renameTo(fOutputFile);
				return;
			}
		}
		throw new CancellationException();
	}

	/**
	 * Copies compressed audio samples into the muxer without re-encoding, restarting the track
	 * from its beginning until the video's target duration is filled. If the file can't be opened
	 * or has no audio track, the output stays video-only.
	 */
	private void encodeBackgroundMusic() {
		MediaExtractor mediaExtractor = new MediaExtractor();
		try {
			mediaExtractor.setDataSource(fBackgroudMusic.getFileDescriptor(), fBackgroudMusic.getStartOffset(), fBackgroudMusic.getLength());
		} catch (IOException e) {
			e.printStackTrace();
			mediaExtractor.release();
			return;
		}
		int sampleRate = 44100;
		int audioTrackIndex = -1;
		for (int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
			MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
			if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
				audioTrackIndex = trackIndex;
				sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				break;
			}
		}
		if (audioTrackIndex == -1) {
			mediaExtractor.release();
			return;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// Each sample is read at offset 100, so it must fit in the 512000 bytes after that offset.
		ByteBuffer sampleBuffer = ByteBuffer.allocate(512000);
		// At 44100 Hz, 1000000 / 44100 = 22.67 truncates to 22, so each sample advances time by 22
		// and is stamped 22000 µs later than the one before.
		long sampleInterval = (long) (1000000.0f / ((float) sampleRate));
		long targetDuration = fPTSProvider.getTargetDuration();
		long time = 0;
		// Loop the music from its start until the video duration is filled
		while (time < targetDuration) {
			mediaExtractor.selectTrack(audioTrackIndex);
			// Each pass starts at the first sync sample.
			mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			while (true) {
				// Time advances before a sample is written, so the first sample is stamped one
				// interval in. A pass ends at the target duration or at the track's end, and the
				// outer loop then starts over from the beginning.
				time += sampleInterval;
				if (time > targetDuration) {
					break;
				}
				int sampleSize = mediaExtractor.readSampleData(sampleBuffer, 100);
				if (sampleSize < 0) {
					break;
				}
				bufferInfo.size = sampleSize;
				bufferInfo.presentationTimeUs = time * 1000;
				// Matches the offset given to readSampleData.
				bufferInfo.offset = 100;
				// Only the sync flag carries over: the extractor's 2 (encrypted) and 4 (partial
				// frame) are not the muxer's codec-config and end-of-stream flags.
				bufferInfo.flags = 0;
				if ((mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
					bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
				}
				// fAudioTrackIndex was set in setOutputFormat from the same file's format, probed
				// in doTranscode.
				fMuxer.writeSampleData(fAudioTrackIndex, sampleBuffer, bufferInfo);
				mediaExtractor.advance();
			}
			// Unselecting lets the next pass select the track and seek to its start again.
			mediaExtractor.unselectTrack(audioTrackIndex);
		}
		mediaExtractor.release();
	}

	public int getFPS() {
		return fFrameRate;
	}

	private void onProgressUpdate() {
		fProgressListener.onProgressUpdate(fVideoPipeline.getProgress());
	}

	/**
	 * Cleanup after a failure or cancellation. The muxer is stopped only when it was started,
	 * because MediaMuxer.stop throws on a muxer that never started.
	 */
	protected void release() {
		if (fVideoPipeline != null) {
			fVideoPipeline.stop();
			fVideoPipeline.release();
		}
		if (fMuxer != null) {
			if (fMuxerStarted) {
				fMuxer.stop();
			}
			fMuxer.release();
		}
		if (fAVFReader != null) {
			fAVFReader.close();
		}
	}

	/**
	 * Called when the encoder reports its output format. For the video track it adds video and
	 * then any audio, starts the muxer, and writes the cached video samples in arrival order
	 * before clearing them.
	 */
	private void setOutputFormat(int pTrackIndex, MediaFormat pFormat) {
		if (pTrackIndex == 0) {
			this.fVideoTrackIndex = this.fMuxer.addTrack(pFormat);
			if (this.audioFormat != null) {
				this.fAudioTrackIndex = this.fMuxer.addTrack(this.audioFormat);
			}
		}
		if (this.fVideoTrackIndex != -1) {
			this.fMuxerStarted = true;
			this.fMuxer.start();
			for (SampleDataCache sampleDataCache : this.fSampleCaches) {
				if (sampleDataCache.fTrackIndex == 0) {
					this.fMuxer.writeSampleData(this.fVideoTrackIndex, sampleDataCache.fData, sampleDataCache.fBufferInfo);
				}
			}
			this.fSampleCaches.clear();
		}
	}

	/**
	 * Before the muxer starts, the bytes are copied, because the encoder buffer is released right
	 * after this call. clear() rewinds the copy to position 0, so the later flush reads it from
	 * the start.
	 */
	private void writeData(int pTrackIndex, ByteBuffer pData, MediaCodec.BufferInfo pBufferInfo) {
		if (!this.fMuxerStarted) {
			ByteBuffer copy = ByteBuffer.allocate(pBufferInfo.size);
			copy.put(pData);
			copy.clear();
			this.fSampleCaches.add(new SampleDataCache(pTrackIndex, copy, pBufferInfo));
			return;
		}
		// Only the video track is written here; audio goes straight to the muxer in
		// encodeBackgroundMusic.
		if (pTrackIndex == 0) {
			this.fMuxer.writeSampleData(this.fVideoTrackIndex, pData, pBufferInfo);
		}
	}

	class SampleDataCache {
		public MediaCodec.BufferInfo fBufferInfo;
		public ByteBuffer fData;
		public int fTrackIndex;

		public SampleDataCache(int pTrackIndex, ByteBuffer pByteBuffer, MediaCodec.BufferInfo pBufferInfo) {
			fTrackIndex = pTrackIndex;
			fData = pByteBuffer;
			// A fresh BufferInfo is needed because the pipeline reuses one instance, and the next
			// dequeue overwrites it.
			fBufferInfo = new MediaCodec.BufferInfo();
			this.fBufferInfo.offset = pBufferInfo.offset;
			this.fBufferInfo.presentationTimeUs = pBufferInfo.presentationTimeUs;
			this.fBufferInfo.size = pBufferInfo.size;
			this.fBufferInfo.flags = pBufferInfo.flags;
		}
	}

	/**
	 * Owns one encoder with its input surface and the off-screen renderer. fPosition is the output
	 * time in ms and advances by fMinIntervalMs per frame until it passes fDuration.
	 */
	class Pipeline {
		private final int fKeyFrameRate;
		private long fMinIntervalMs;
		private long fDuration;
		private MediaCodec fEncoder;
		private boolean fIsEncoderEOS;
		private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();
		private InputSurface fInputSurface;
		private OutputSurface fOutputSurface;
		private long fPosition = 0;
		private long fPresentationTimeUs = 0;
		private final int fTrackIndex;
		private int fWriteCount;
		private long fWrittenTimeUs = 0;

		public Pipeline(int pTrackIndex, MediaFormat pFormat, int pFrameRate) throws IOException {
			fTrackIndex = pTrackIndex;
			fKeyFrameRate = pFrameRate;
			fDuration = fPTSProvider.getTargetDuration();
			// For 30 fps: 1000 / 30 = 33.3, truncated to 33 ms.
			fMinIntervalMs = (long) (1000.0 / fKeyFrameRate);
			fEncoder = MediaCodec.createEncoderByType(pFormat.getString(MediaFormat.KEY_MIME));
			fEncoder.configure(pFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			fInputSurface = new InputSurface(fEncoder.createInputSurface());
			fInputSurface.makeCurrent();
			fOutputSurface = new OutputSurface(fRenderer, fWidth, fHeight, 0);
			fEncoder.start();
		}

		/**
		 * Polls with zero timeout, so it returns as soon as the encoder has nothing ready, and the
		 * next process call drains again.
		 */
		private void drainEncoder() {
			ByteBuffer outputBuffer;
			while (!fIsEncoderEOS) {
				int index = fEncoder.dequeueOutputBuffer(fBufferInfo, 0);
				switch (index) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					return;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					setOutputFormat(fTrackIndex, fEncoder.getOutputFormat());
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					break;
				default:
					if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						fIsEncoderEOS = true;
						// The end-of-stream buffer is passed on with zero size, so only its flags
						// reach the muxer.
						fBufferInfo.set(0, 0, 0, fBufferInfo.flags);
					}
					// Codec-config output is not written as a sample; the muxer takes it from the
					// output format passed to setOutputFormat.
					if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						fEncoder.releaseOutputBuffer(index, false);
					} else {
						try {
							// getOutputBuffer(int) exists from API 21; older releases index the
							// output buffer array instead.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								outputBuffer = fEncoder.getOutputBuffer(index);
							} else {
								outputBuffer = fEncoder.getOutputBuffers()[index];
							}
							// Keeps timestamps non-decreasing for the muxer: a sample older than
							// the last written one ends this drain without being written.
							if (fWrittenTimeUs > fBufferInfo.presentationTimeUs) {
								return;
							}
							fWrittenTimeUs = fBufferInfo.presentationTimeUs;
							writeData(fTrackIndex, outputBuffer, fBufferInfo);
							fEncoder.releaseOutputBuffer(index, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * E.g. 1650 of 3300 ms gives 0.5. With fDuration 0, the division yields infinity or NaN,
		 * and both clamp to 1.
		 */
		public float getProgress() {
			return (float) clamp((float) fPosition / fDuration, 0, 1);
		}

		public boolean hasEnded() {
			return fIsEncoderEOS;
		}

		/**
		 * Feeds at most one frame per call. With a 100 ms duration, frames go in at 0, 33, 66 and
		 * 99 ms; the position then reaches 132, end of input is signalled, and later calls only
		 * drain.
		 */
		public void process() throws IOException {
			drainEncoder();

			if (fPosition <= fDuration) {
				int frameIndex = fPTSProvider.getFrameIndexByTime(fPosition);
				// readFrameData receives the same BufferInfo that drainEncoder fills, so its
				// fields don't survive the next dequeue.
				ByteBuffer frameData = fAVFReader.readFrameData(frameIndex, fBufferInfo);
				fPresentationTimeUs = fPosition * 1000;

				if (fKeyFrameRate > 0) { 
					// Every fKeyFrameRate-th frame, every 30th here, gets the key-frame flag in
					// the shared BufferInfo.
					fBufferInfo.flags = (fWriteCount % fKeyFrameRate == 0) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
				}

				fOutputSurface.offerImage(frameData, fAVFReader.getWidth(), fAVFReader.getHeight(), fAVFReader.isBitmapData(), fPosition);
				fOutputSurface.drawImage();
				// Position in ms became µs at 427 and is scaled by another 1000 here, e.g. 33 ms →
				// 33000 µs → 33000000.
				fInputSurface.setPresentationTime(fPresentationTimeUs * 1000);
				fInputSurface.swapBuffers();
				fWriteCount++;
				fPosition += fMinIntervalMs;

				if (fPosition > fDuration) {
					fEncoder.signalEndOfInputStream();
				}
				onProgressUpdate();
			}
		}

		/**
		 * The surfaces are nulled after release so that a second call skips them.
		 */
		public void release() {
			fEncoder.release();
			if (fOutputSurface != null) {
				fOutputSurface.release();
				fOutputSurface = null;
			}
			if (fInputSurface != null) {
				fInputSurface.release();
				fInputSurface = null;
			}
		}

		public void stop() {
			fEncoder.stop();
		}

		private double clamp(double pValue, double pMinimum, double pMaximum) {
			return pValue <= pMaximum ? (pValue < pMinimum ? pMinimum : pValue) : pMaximum;
		}
	}
}
