/*
 * Manages a ring of OpenGL ES framebuffers, each with an RGBA texture as its colour attachment, so
 * successive render passes can alternate targets. onOutputSizeChanged must run on the GL thread
 * before bind, since it allocates the buffers at the given size. bind advances to the next buffer
 * and makes it the render target. unbind restores the default framebuffer and returns that
 * buffer's texture for a later pass to sample. destroyFrameBuffers frees the GL objects and resets
 * the size so a later resize reallocates.
 */
package net.dorderel.rawvideo.filter;

import android.opengl.GLES20;
import android.util.Log;

public class GroupFrameBuffer {

	private static final int FRAME_BUFFER_NUM = 2;

	private int frameBufferCount = FRAME_BUFFER_NUM;
	private int[] mFrameBuffers = null;
	private int[] mFrameBufferTextures = null;
	private int mFrameBufferWidth = -1;
	private int mFrameBufferHeight = -1;
	/**
	 * Index of the buffer last bound; starting at -1 makes the first bind select buffer 0.
	 */
	private int frameBufferId = -1;

	public GroupFrameBuffer() {
		this(FRAME_BUFFER_NUM);
	}

	public GroupFrameBuffer(int frameBufferCount) {
		this.frameBufferCount = frameBufferCount;
	}

	public int bind() {
		// Cycles through the ring: with the default count of 2, successive calls yield 0, 1, 0, 1.
		frameBufferId = (frameBufferId + 1) % frameBufferCount;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[frameBufferId]);
		return frameBufferId;
	}

	public void clearFrameBufferId() {
		// After this the next bind selects buffer 1 when the count is 2, not buffer 0.
		frameBufferId = 0;
	}

	public void destroyFrameBuffers() {
		synchronized (this) {
			if (mFrameBuffers != null) {
				for (int i = 0; i < frameBufferCount; i++) {
					GLES20.glDeleteTextures(1, new int[]{mFrameBufferTextures[i]}, 0);
					mFrameBufferTextures[i] = -1;
					GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffers[i]}, 0);
					mFrameBuffers[i] = -1;
				}
				mFrameBufferTextures = null;
				mFrameBuffers = null;
			}
			// Resetting the size to -1 makes isReady false and forces the next onOutputSizeChanged
			// to reallocate, even for the same dimensions.
			mFrameBufferWidth = -1;
			mFrameBufferHeight = -1;
		}
	}

	public int getFilterFrameBufferByFilterIndex(int filterIndex) {
		// Returns -1 when nothing is allocated or the index is past the end; for example, index 2
		// with two textures fails the length check.
		if (mFrameBufferTextures == null || mFrameBufferTextures.length < filterIndex + 1) {
			return -1;
		}
		return mFrameBufferTextures[filterIndex];
	}

	public int getFilterFrameBufferByTextureId(int textureId) {
		// Reverse lookup from a colour texture to the framebuffer at the same array position, or
		// -1 if none matches.
		for (int i = 0; i < mFrameBufferTextures.length; i++) {
			if (mFrameBufferTextures[i] == textureId) {
				return mFrameBuffers[i];
			}
		}
		return -1;
	}

	public int getFrameBufferHeight() {
		return mFrameBufferHeight;
	}

	public int getFrameBufferWidth() {
		return mFrameBufferWidth;
	}

	public boolean isReady() {
		return (mFrameBuffers != null && mFrameBufferTextures != null && mFrameBufferWidth > 0 && mFrameBufferHeight > 0);
	}

	public void onOutputSizeChanged(int width, int height) {
		// Reallocates only when the size changes; repeated calls with the same size keep the
		// existing buffers and textures.
		if (mFrameBufferWidth != width || mFrameBufferHeight != height) {
			if (mFrameBuffers != null) {
				destroyFrameBuffers();
			}
			mFrameBuffers = new int[frameBufferCount];
			mFrameBufferTextures = new int[frameBufferCount];
			for (int i = 0; i < frameBufferCount; i++) {
				GLES20.glGenFramebuffers(1, mFrameBuffers, i);
				GLES20.glGenTextures(1, mFrameBufferTextures, i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
				// Passing null data allocates uninitialised width-by-height RGBA storage to render
				// into.
				GLES20.glTexImage2D(
						GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
						0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
						);
				GLES20.glTexParameterf(
						GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR
						);
				GLES20.glTexParameterf(
						GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_LINEAR
						);
				GLES20.glTexParameterf(
						GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
						GLES20.GL_CLAMP_TO_EDGE
						);
				GLES20.glTexParameterf(
						GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
						GLES20.GL_CLAMP_TO_EDGE
						);

				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
				// Attaching the texture to colour attachment 0 makes drawing into this framebuffer
				// write into that texture.
				GLES20.glFramebufferTexture2D(
						GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
						GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0
						);

				int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				// An incomplete framebuffer is only logged; allocation continues and the size is
				// still recorded.
				if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
					Log.e("GroupFrameBuffer", "Error creating frame buffer " + mFrameBuffers[i] + " " + mFrameBufferTextures[i]);
				}

				// Unbinding both leaves the texture and framebuffer bindings at their defaults, so
				// later GL calls do not touch these objects by accident.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			mFrameBufferWidth = width;
			mFrameBufferHeight = height;
		}
	}

	public int unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// Returns the texture of the buffer chosen by the last bind, which now holds what was
		// drawn since then.
		return mFrameBufferTextures[frameBufferId];
	}

}
