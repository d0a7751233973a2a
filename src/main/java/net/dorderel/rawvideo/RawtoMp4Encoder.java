/*
 * Holds the job's settings, which are set through setters before transcode, and the cancel flag
 * that the subclass's encode loop polls. transcode runs doTranscode on the calling thread. On an
 * exception it calls release, ignoring any failure there, and passes the exception to the
 * listener's onError; onComplete is never called here.
 */
package net.dorderel.rawvideo;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import java.io.File;

public abstract class RawtoMp4Encoder {
	protected static final int AUDIO = 1;
	protected static final int BITRATE = 3500000;
	protected static final int VIDEO = 2;
	private static String sEncoderName;
	protected Bitmap bmpWaterMark;
	protected AssetFileDescriptor fBackgroudMusic;
	protected boolean fCancel;
	protected Class fFilterClass;
	protected RawDataSource fInputDatasource;
	protected File fOutputFile;
	protected RawTimeHelper fPTSProvider;
	/**
	 * The no-op default lets progress and error calls go out without a null check until another
	 * listener is set.
	 */
	protected AsyncProgressListener fProgressListener = new AsyncProgressListener<Void>() {
		@Override
		public void onComplete(Void result) {
		}

		@Override
		public void onError(Throwable th) {
		}

		@Override
		public void onProgressUpdate(float progress) {
		}
	};

	public abstract void doTranscode() throws Exception;

	public abstract int getFPS();

	protected abstract void release();

	/**
	 * Takes effect at the next pass of the encode loop, which then throws CancellationException.
	 */
	public void cancel() {
		fCancel = true;
	}

	/**
	 * Always returns the surface-based MP4 encoder.
	 */
	public static RawtoMp4Encoder createTranscoder() {
		return new RawtoMp4DefaultEncoder();
	}

	public void setFilterClass(Class pFilterClass) {
		this.fFilterClass = pFilterClass;
	}

	public void setInputDatasource(RawDataSource pInputDatasource) {
		this.fInputDatasource = pInputDatasource;
	}

	public void setOnProgressUpdateListener(AsyncProgressListener pOnProgressListener) {
		this.fProgressListener = pOnProgressListener;
	}

	public void setOutputFile(File pOutputFile) {
		this.fOutputFile = pOutputFile;
	}

	public void setPTSProvider(RawTimeHelper pTimeProvider) {
		this.fPTSProvider = pTimeProvider;
	}

	public void setBmpWaterMark(Bitmap pBmpWaterMark) {
		this.bmpWaterMark = pBmpWaterMark;
	}

	public void setBackgroundMusic(AssetFileDescriptor pBackgroudMusic) {
		this.fBackgroudMusic = pBackgroudMusic;
	}

	public void transcode() {
		try {
			doTranscode();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The exception from cleanup is dropped, so onError always receives the original
				// failure.
				release();
			} catch (Exception e2) {
			}
			fProgressListener.onError(e);
		}
	}
}
