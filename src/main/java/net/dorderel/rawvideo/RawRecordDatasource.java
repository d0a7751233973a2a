/*
 * Holds the raw video file, a picture directory, the frame size and optional background music. It
 * opens RawRecordDataHandler in read or write mode and hands out numbered picture file names.
 */
package net.dorderel.rawvideo;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

public class RawRecordDatasource implements RawDataSource {
	private static final long serialVersionUID = -2048252435977961692L;

	/**
	 * Starts at 1, so the first name that getNextPictureFile returns equals getFirstPictureFile.
	 */
	private int counter;

	private File fVideoFile;
	private File fRecordFile;
	private AssetFileDescriptor fBackgroundMusic;

	private int fVideoWidth;
	private int fVideoHeight;

	public RawRecordDatasource(File videoFile, File recordFile, int videoWidth,
			int videoHeight) {
		fVideoFile = videoFile;
		fRecordFile = recordFile;
		fBackgroundMusic = null;

		fVideoWidth = videoWidth;
		fVideoHeight = videoHeight;

		counter = 1;
	}

	public void delete() {
		if (fVideoFile != null) {
			fVideoFile.delete();
		}
		if (fRecordFile != null) {
			fRecordFile.delete();
		}
	}

	public File getRecordFile() {
		return fRecordFile;
	}

	public File getVideoFile() {
		return fVideoFile;
	}

	public int getVideoWidth() {
		return fVideoWidth;
	}

	public int getVideoHeight() {
		return fVideoHeight;
	}

	public void setVideoSize(int width, int height) {
		fVideoWidth = width;
		fVideoHeight = height;
	}

	/**
	 * Names are padded to six digits, so counter 12 gives 000012.jpg; past 999999 the substring
	 * call throws.
	 */
	public File getNextPictureFile() {
		if (!fRecordFile.exists()) {
			fRecordFile.mkdirs();
		}

		String count = "" + counter;
		String zero = "000000".substring(0, 6 - count.length());
		File next = new File(fRecordFile, zero + count + ".jpg");
		counter++;
		return next;
	}

	public File getFirstPictureFile() {
		return new File(fRecordFile, "000001.jpg");
	}

	public AssetFileDescriptor getBackgroundMusic() {
		return fBackgroundMusic;
	}

	public void setBackgroundMusic(AssetFileDescriptor backgroundMusic) {
		fBackgroundMusic = backgroundMusic;
	}

	@Override
	public RawReader openReader() throws IOException {
		RawRecordDataHandler rawAVFHandler = new RawRecordDataHandler(this);
		rawAVFHandler.openInReadMode();
		return rawAVFHandler;
	}

	@Override
	public RawWriter openWriter() throws IOException {
		RawRecordDataHandler rawAVFHandler = new RawRecordDataHandler(this);
		rawAVFHandler.openInWriteMode();
		return rawAVFHandler;
	}

}
