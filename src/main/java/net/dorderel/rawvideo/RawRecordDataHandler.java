/*
 * Reads and writes one file made of a fixed header followed by frame slots. Each slot holds
 * width*height*3/2 bytes of pixel data and then an 8-byte timestamp. Read mode: openInReadMode
 * parses the header and sizes one reusable buffer, and readFrameData seeks to a slot by its index.
 * Write mode: openInWriteMode deletes the file and positions past the header, writeFrame appends
 * slots, and writeVideoHeader fills the header in last. One of the open methods must run before
 * the other calls.
 */
package net.dorderel.rawvideo;

import android.media.MediaCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class RawRecordDataHandler implements RawReader, RawWriter {
	/**
	 * Seven ints, one long and one byte: 28 + 8 + 1 = 37 bytes, in the order that writeVideoHeader
	 * writes them.
	 */
	public static final int VIDEO_HEADER_SIZE = (Integer.SIZE + Integer.SIZE
			+ Integer.SIZE + Integer.SIZE + Long.SIZE + Integer.SIZE
			+ Integer.SIZE + Integer.SIZE + Byte.SIZE) / 8;

	private final RawRecordDatasource fAVFDatasource;
	private RandomAccessFile fVideoRAF;
	private FileChannel fVideoChannel;

	private int fWidth;
	private int fHeight;
	private int fFrameCount;
	private int fFrameRate;
	private long fFirstFrameTime;
	private int fVideoDuration;
	private int fOrientation;
	private int fRotation;
	private boolean fFrontCamera;

	private int fFrameSize;
	private ByteBuffer fFrameBuffer;

	public RawRecordDataHandler(RawRecordDatasource avfDatasource) {
		fAVFDatasource = avfDatasource;
	}

	/**
	 * Each close has its own try block, so a failure, or a field that is still null, does not stop
	 * the other close from running.
	 */
	@Override
	public void close() {
		try {
			fVideoChannel.close();
		} catch (Exception exception) {
		}

		try {
			fVideoRAF.close();
		} catch (Exception exception) {
		}
	}

	@Override
	public boolean isBitmapData() {
		return false;
	}
	
	@Override
	public int getFrameCount() {
		return fFrameCount;
	}

	@Override
	public int getHeight() {
		return fHeight;
	}

	@Override
	public Rotation getRotation() {
		return Rotation.fromInt(fRotation);
	}

	@Override
	public int getVideoDuration() {
		return fVideoDuration;
	}

	@Override
	public int getWidth() {
		return fWidth;
	}

	/**
	 * Both camera cases are true only when the orientation is 180 away from 90; for example, 270
	 * gives -180 and so true.
	 */
	@Override
	public boolean isFlipHorizontal() {
		final int subtraction = (90 - fOrientation);
		return fFrontCamera ? (subtraction != 0 && Math.abs(subtraction) == 180)
				: Math.abs(subtraction) == 180;
	}

	@Override
	public boolean isFlipVertical() {
		// With the front camera this is true only for orientation 90. With the back camera it is
		// true when the orientation is 180 away from 90.
		final int subtraction = (90 - fOrientation);
		return fFrontCamera ? subtraction == 0
				: Math.abs(subtraction) == 180;
	}

	public void openInReadMode() throws IOException {
		/*
		 * 비디오 파일을 엽니다.
		 */
		fVideoRAF = new RandomAccessFile(fAVFDatasource.getVideoFile(), "r");
		fVideoChannel = fVideoRAF.getChannel();

		/*
		 * 비디오 데이터 처리를 위한 변수를 잡아둡니다.
		 */
		final ByteBuffer headerByteBuffer = ByteBuffer
				.allocate(VIDEO_HEADER_SIZE);
		// A file shorter than 37 bytes leaves fewer bytes remaining after flip, which triggers the
		// EOF branch.
		fVideoChannel.read(headerByteBuffer);
		headerByteBuffer.flip();
		// A file shorter than its header is closed here, as no caller gets a handler to close.
		if (headerByteBuffer.remaining() < VIDEO_HEADER_SIZE) {
			close();
			throw new EOFException(fAVFDatasource.getVideoFile().getPath());
		}

		/* 비디오 프레임 정보들을 세팅합니다. */
		fWidth = headerByteBuffer.getInt();
		fHeight = headerByteBuffer.getInt();
		fFrameCount = headerByteBuffer.getInt();
		fFrameRate = headerByteBuffer.getInt();
		fFirstFrameTime = headerByteBuffer.getLong();
		fVideoDuration = headerByteBuffer.getInt();
		fOrientation = headerByteBuffer.getInt();
		fRotation = headerByteBuffer.getInt();
		// Any byte other than 0x01 reads as false.
		fFrontCamera = (headerByteBuffer.get() == (byte) 0x01) ? true : false;

		// Example: 640x480 gives 460800 pixel bytes plus 8 timestamp bytes, so 460808.
		fFrameSize = ((fWidth * fHeight * 3) / 2) + Long.SIZE / Byte.SIZE;
		// One buffer serves every read, so each call to readFrameData overwrites the buffer
		// returned by the call before it.
		fFrameBuffer = ByteBuffer.allocate(fFrameSize);

	}

	/**
	 * fVideoChannel stays null in this mode. Frames start at byte 37, and writeVideoHeader later
	 * fills bytes 0 to 36.
	 */
	public void openInWriteMode() throws IOException {
		fAVFDatasource.getVideoFile().delete();
		fVideoRAF = new RandomAccessFile(fAVFDatasource.getVideoFile(), "rw");
		fVideoRAF.seek(VIDEO_HEADER_SIZE);
	}

	/**
	 * Example: frame 2 with a 460808-byte slot starts at 2*460808 + 37 = 921653.
	 */
	@Override
	public ByteBuffer readFrameData(final int frameIndex,
			MediaCodec.BufferInfo bufferInfo) throws IOException {
		/*
		 * 현재 프레임의 인덱스와 프레임 사이즈를 이용하여 스트림상의 위치를 정하고 위치를 변경
		 */
		fVideoChannel.position((long) frameIndex * fFrameSize + VIDEO_HEADER_SIZE);

		/*
		 * frameBuffer에 Frame을 읽는다.
		 */
		fFrameBuffer.clear();
		fVideoChannel.read(fFrameBuffer);

		/*
		 * Frame안에 timestamp는 다음 프레임이 시작하기 8byte 전에 들어가 있음 => (8byte를 시간에 할당했음)
		 */
		fFrameBuffer.position(fFrameBuffer.limit() - (Long.SIZE / Byte.SIZE));
		final long time = fFrameBuffer.getLong();
		// Example: a stored 5033 with a first-frame time of 5000 gives 33000.
		bufferInfo.presentationTimeUs = (time - fFirstFrameTime) * 1000;

		/* limit을 낮추는 이유는 해당 bytebuffer가 해당 프레임의 끝을 알게 하는 것임 */
		fFrameBuffer.position(0);
		// Position 0 and a limit of frameSize-8 leave only the pixel bytes, and that count becomes
		// bufferInfo.size.
		fFrameBuffer.limit(fFrameBuffer.limit() - (Long.SIZE / Byte.SIZE));

		bufferInfo.offset = 0;
		bufferInfo.size = fFrameBuffer.remaining();
		return fFrameBuffer;
	}

	/**
	 * The channel shares the file pointer with the RandomAccessFile, so the timestamp lands right
	 * after the bytes that were written.
	 */
	@Override
	public void writeFrame(long timestamp, ByteBuffer data) throws IOException {
		/* 영상 데이터를 추가 */
		fVideoRAF.getChannel().write(data);

		/* 영상 데이터 뒤에 timestamp를 저장 */
		fVideoRAF.writeLong(timestamp);
	}

	@Override
	public void writeFrame(long timestamp, byte[] data) throws IOException {
		/* 영상 데이터를 추가 */
		fVideoRAF.write(data);

		/* 영상 데이터 뒤에 timestamp를 저장 */
		fVideoRAF.writeLong(timestamp);
	}

	/**
	 * Leaves the file pointer at byte 37, so writes that follow overwrite the first frame slot
	 * rather than appending.
	 */
	public static void writeVideoHeader(RandomAccessFile raf, int width,
			int height, int frameCount, int frameRate, long firstFrameTime,
			int videoDuration, int orientation, int rotation, boolean front)
			throws IOException {
		raf.seek(0);
		raf.writeInt(width);
		raf.writeInt(height);
		raf.writeInt(frameCount);
		raf.writeInt(frameRate);
		raf.writeLong(firstFrameTime);
		raf.writeInt(videoDuration);
		raf.writeInt(orientation);
		raf.writeInt(rotation);
		raf.write(front ? 0x01 : 0x00);
	}

	@Override
	public void writeVideoHeader(int width, int height, int frameCount,
			int frameRate, long firstFrameTime, int videoDuration,
			int orientation, int rotation, boolean front) throws IOException {
		writeVideoHeader(fVideoRAF, width, height, frameCount, frameRate,
				firstFrameTime,videoDuration, orientation, rotation, front);
	}

}
