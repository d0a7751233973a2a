package net.dorderel.rawvideo;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import net.dorderel.rawvideo.filter.AnimationFilter;

/**
 * GPUImage's renderer fed with NV21 frames, from the camera or from a raw recording. The frames
 * are turned into RGBA in Java (GPUImage's native converter is not used) and uploaded as the
 * texture that the filter draws. Only the newest frame is kept until the next draw.
 */
public class GPUImageRenderer extends jp.co.cyberagent.android.gpuimage.GPUImageRenderer {
	private GPUImageFilter fFilter;
	private ByteBuffer fPendingFrame;
	private int fPendingWidth;
	private int fPendingHeight;
	private Bitmap fFrameBitmap;
	private int[] fPixels;

	public GPUImageRenderer() {
		this(new GPUImageFilter());
	}

	public GPUImageRenderer(GPUImageFilter filter) {
		super(filter);
		fFilter = filter;
	}

	@Override
	public void setFilter(GPUImageFilter filter) {
		fFilter = filter;
		super.setFilter(filter);
	}

	public GPUImageFilter getFilter() {
		return fFilter;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		offerFrame(ByteBuffer.wrap(data), size.width, size.height);
	}

	/**
	 * Takes one frame of a raw recording; an animated filter is moved to the frame's time.
	 */
	public void onPreviewFrame(ByteBuffer data, RawReader reader, long time) {
		if (fFilter instanceof AnimationFilter) {
			((AnimationFilter) fFilter).setPosition(time);
		}
		offerFrame(data, reader.getWidth(), reader.getHeight());
	}

	synchronized void offerFrame(ByteBuffer data, int width, int height) {
		fPendingFrame = data;
		fPendingWidth = width;
		fPendingHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (fPendingFrame != null) {
				if (fFrameBitmap == null || fFrameBitmap.getWidth() != fPendingWidth || fFrameBitmap.getHeight() != fPendingHeight) {
					fFrameBitmap = Bitmap.createBitmap(fPendingWidth, fPendingHeight, Bitmap.Config.ARGB_8888);
					fPixels = new int[fPendingWidth * fPendingHeight];
				}
				nv21ToArgb(fPendingFrame, fPendingWidth, fPendingHeight, fPixels);
				fFrameBitmap.setPixels(fPixels, 0, fPendingWidth, 0, 0, fPendingWidth, fPendingHeight);
				fPendingFrame = null;
				setImageBitmap(fFrameBitmap, false);
			}
		}
		super.onDrawFrame(gl);
	}

	/**
	 * BT.601 conversion of an NV21 frame (Y plane, then interleaved V and U at half resolution).
	 */
	static void nv21ToArgb(ByteBuffer data, int width, int height, int[] out) {
		final int base = data.position();
		final int frameSize = width * height;
		for (int y = 0; y < height; y++) {
			final int uvRow = base + frameSize + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int luma = (data.get(base + y * width + x) & 0xff) - 16;
				int v = (data.get(uvRow + (x & ~1)) & 0xff) - 128;
				int u = (data.get(uvRow + (x & ~1) + 1) & 0xff) - 128;
				int c = 1192 * (luma < 0 ? 0 : luma);
				int r = clampColor((c + 1634 * v) >> 10);
				int g = clampColor((c - 833 * v - 400 * u) >> 10);
				int b = clampColor((c + 2066 * u) >> 10);
				out[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	private static int clampColor(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
