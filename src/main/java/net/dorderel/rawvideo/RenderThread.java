/*
 * Runs a GPUImageRenderer on its own thread, which owns the EGL display, context and window
 * surface built on the given SurfaceTexture. Other threads reach it only through the synchronized
 * methods: they queue tasks, request a frame, switch play mode or ask it to finish, and each call
 * wakes the loop. Each pass runs the queued tasks on the GL thread, draws one frame and swaps
 * buffers; in play mode it keeps drawing without waiting for requests. The EGL objects are
 * released on the same thread once the loop ends.
 */
package net.dorderel.rawvideo;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a renderer into a TextureView's surface on its own EGL context: continuously in play
 * mode, otherwise once per request.
 */
public class RenderThread extends Thread {
	/**
	 * Pause between frames in play mode; 1000 / 30 truncates to 33 ms and drawing time adds to it,
	 * so play runs a little under 30 frames a second.
	 */
	private static final long FRAME_INTERVAL_MS = 1000 / 30;

	private final SurfaceTexture fSurfaceTexture;
	private final GPUImageRenderer fRenderer;
	private final int fWidth;
	private final int fHeight;
	private final List<Runnable> fTasks = new ArrayList<Runnable>();
	private boolean fRunning = true;
	private boolean fPlayMode;
	/**
	 * Starts true so the first pass draws a frame as soon as the context is ready.
	 */
	private boolean fRenderRequested = true;

	public RenderThread(SurfaceTexture surfaceTexture, GPUImageRenderer renderer, int width, int height) {
		super("RenderThread");
		fSurfaceTexture = surfaceTexture;
		fRenderer = renderer;
		fWidth = width;
		fHeight = height;
	}

	@Override
	public void run() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
		EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], fSurfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
		EGL14.eglMakeCurrent(display, surface, surface, context);

		// Runs after eglMakeCurrent so the renderer's GL setup lands on this thread's context.
		fRenderer.onSurfaceCreated(null, null);
		fRenderer.onSurfaceChanged(null, fWidth, fHeight);

		try {
			while (true) {
				List<Runnable> tasks;
				synchronized (this) {
					// A loop rather than a single wait, so a wakeup with none of the four
					// conditions changed goes back to sleep.
					while (fRunning && !fPlayMode && !fRenderRequested && fTasks.isEmpty()) {
						wait();
					}
					if (!fRunning) {
						break;
					}
					fRenderRequested = false;
					// The queue is copied and cleared under the lock, and the tasks run outside
					// it, so callers are not blocked while GL work runs.
					tasks = new ArrayList<Runnable>(fTasks);
					fTasks.clear();
				}
				for (Runnable task : tasks) {
					task.run();
				}
				fRenderer.onDrawFrame(null);
				EGL14.eglSwapBuffers(display, surface);
				if (fPlayMode) {
					Thread.sleep(FRAME_INTERVAL_MS);
				}
			}
		} catch (InterruptedException e) {
			// finishing
		}

		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);
		EGL14.eglTerminate(display);
	}

	/**
	 * Ends the loop only at its next check; the thread itself then tears down EGL.
	 */
	public synchronized void finish() {
		fRunning = false;
		notifyAll();
	}

	public synchronized void requestRender() {
		fRenderRequested = true;
		notifyAll();
	}

	public synchronized void requestRender(Runnable runnable) {
		fTasks.add(runnable);
		requestRender();
	}

	public synchronized void setPlayMode(boolean playMode) {
		fPlayMode = playMode;
		notifyAll();
	}
}
