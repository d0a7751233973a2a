/*
 * The constructor does all the EGL setup on the given Surface. The drawing thread then calls
 * makeCurrent, draws with OpenGL ES 2, stamps the frame with setPresentationTime and calls
 * swapBuffers to hand it on, and finally calls release.
 */
package net.dorderel.rawvideo;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL context and window surface on an encoder's input surface, so that GL drawing becomes
 * encoder input frames.
 */
public class InputSurface {
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private Surface fSurface;
	private EGLDisplay fDisplay;
	private EGLContext fContext;
	private EGLSurface fEGLSurface;

	public InputSurface(Surface surface) {
		fSurface = surface;
		fDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(fDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		// An RGB 8-8-8 config for OpenGL ES 2 that is also marked recordable, so that its window
		// surface can feed a video encoder.
		int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(fDisplay, attributes, 0, configs, 0, 1, count, 0);
		// Client version 2 matches the ES 2 renderable bit requested above.
		fContext = EGL14.eglCreateContext(fDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		fEGLSurface = EGL14.eglCreateWindowSurface(fDisplay, configs[0], fSurface, new int[]{EGL14.EGL_NONE}, 0);
	}

	public void makeCurrent() {
		EGL14.eglMakeCurrent(fDisplay, fEGLSurface, fEGLSurface, fContext);
	}

	/**
	 * Stamps the next swapped frame, in nanoseconds.
	 */
	public void setPresentationTime(long nsecs) {
		EGLExt.eglPresentationTimeANDROID(fDisplay, fEGLSurface, nsecs);
	}

	public boolean swapBuffers() {
		// Returns false when EGL fails to post the frame.
		return EGL14.eglSwapBuffers(fDisplay, fEGLSurface);
	}

	public void release() {
		// Unbinding first lets the surface and context be destroyed now, and the Surface itself is
		// released last, once EGL no longer uses it.
		EGL14.eglMakeCurrent(fDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(fDisplay, fEGLSurface);
		EGL14.eglDestroyContext(fDisplay, fContext);
		EGL14.eglTerminate(fDisplay);
		fSurface.release();
		fSurface = null;
	}
}
