/*
 * Wraps another GPUImageFilter so that it draws into an offscreen frame buffer instead of the
 * output, then draws that texture through a normal blend filter whose second input is the
 * watermark bitmap. Init, size changes and destroy are passed on to the wrapped filter, the blend
 * filter and the frame buffer, so all of them work at the output size. Animation positions pass
 * through only when the wrapped filter animates.
 */
package net.dorderel.rawvideo.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Runs the wrapped filter into a frame buffer, then blends the watermark bitmap over that result.
 */
public class WaterMarkFilter extends GPUImageFilter implements AnimationFilter {
	/**
	 * Full-screen quad in clip space as a triangle strip: bottom left, bottom right, top left, top
	 * right.
	 */
	private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

	private final GPUImageFilter fFilter;
	private final GPUImageNormalBlendFilter fBlendFilter;
	private final GroupFrameBuffer fFrameBuffer = new GroupFrameBuffer(1);
	private final FloatBuffer fCubeBuffer;
	private final FloatBuffer fFrameTextureBuffer;

	public WaterMarkFilter(Bitmap waterMark, GPUImageFilter filter) {
		fFilter = filter;
		fBlendFilter = new GPUImageNormalBlendFilter();
		fBlendFilter.setBitmap(waterMark);
		fCubeBuffer = floatBuffer(CUBE);
		// A frame buffer's rows run bottom up, so its texture is read flipped.
		fFrameTextureBuffer = floatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Direct buffer in native byte order at 4 bytes a float, rewound so GL reads from the
		// first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public void onInit() {
		super.onInit();
		fFilter.init();
		fBlendFilter.init();
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		fFilter.onOutputSizeChanged(width, height);
		fBlendFilter.onOutputSizeChanged(width, height);
		fFrameBuffer.onOutputSizeChanged(width, height);
	}

	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
		runPendingOnDrawTasks();
		if (!isInitialized() || !fFrameBuffer.isReady()) {
			return;
		}
		fFrameBuffer.bind();
		// Clearing to transparent keeps the previous frame out of any area the wrapped filter
		// leaves undrawn.
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		fFilter.onDraw(textureId, cubeBuffer, textureBuffer);
		int filtered = fFrameBuffer.unbind();
		// The blend uses its own full-screen quad and flipped coordinates, not the caller's
		// buffers, which describe the input texture rather than the frame buffer.
		fBlendFilter.onDraw(filtered, fCubeBuffer, fFrameTextureBuffer);
	}

	@Override
	public void onDestroy() {
		fFilter.destroy();
		fBlendFilter.destroy();
		fFrameBuffer.destroyFrameBuffers();
		super.onDestroy();
	}

	@Override
	public void setPosition(long position) {
		if (fFilter instanceof AnimationFilter) {
			((AnimationFilter) fFilter).setPosition(position);
		}
	}
}
