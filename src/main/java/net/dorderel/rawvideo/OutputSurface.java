package net.dorderel.rawvideo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import net.dorderel.rawvideo.filter.AnimationFilter;

/**
 * Draws one source frame at a time through a renderer into the current EGL surface.
 */
public class OutputSurface {
	private GPUImageRenderer fRenderer;
	private Bitmap fBitmap;

	public OutputSurface(GPUImageRenderer renderer, int width, int height, int rotation) {
		fRenderer = renderer;
		fRenderer.onSurfaceCreated(null, null);
		fRenderer.onSurfaceChanged(null, width, height);
	}

	/**
	 * Takes a frame of NV21 bytes, or of RGBA pixels when isBitmap; an animated filter is moved to
	 * the position in ms.
	 */
	public void offerImage(ByteBuffer data, int width, int height, boolean isBitmap, long position) {
		GPUImageFilter filter = fRenderer.getFilter();
		if (filter instanceof AnimationFilter) {
			((AnimationFilter) filter).setPosition(position);
		}
		if (isBitmap) {
			if (fBitmap == null || fBitmap.getWidth() != width || fBitmap.getHeight() != height) {
				fBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			fBitmap.copyPixelsFromBuffer(data);
			fRenderer.setImageBitmap(fBitmap, false);
		} else {
			fRenderer.offerFrame(data, width, height);
		}
	}

	public void drawImage() {
		fRenderer.onDrawFrame(null);
	}

	public void release() {
		fRenderer.getFilter().destroy();
		fRenderer = null;
	}
}
