/*
 * Shows raw recorded frames in a TextureView that sits inside this layout, drawing them through a
 * GPUImage renderer that runs on a RenderThread. init opens a RawReader from a data source and
 * sizes the TextureView to the frame, swapping width and height for 90 and 270 degree rotations.
 * When the surface becomes available, the renderer and thread are created. On each draw the
 * elapsed wall-clock time is turned into a frame index by the RawTimeHelper, and that frame is
 * read and handed to the renderer. update() starts playback only once the thread, time helper and
 * reader all exist. fLock is held both while drawing and in release, so the reader is never closed
 * during a read.
 */
package net.dorderel.rawvideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class RawPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
	/**
	 * onFit runs at the end of every fit that completes. onLoop runs from onDrawFrame once play
	 * time reaches the target duration, and the time it returns is the one that gets sampled.
	 */
	public static interface Listener {
		void onFit(RawPlayer av);

		long onLoop(RawPlayer av, long currentTime, long targetDuration);
	}

	private RawReader fAVFReader;

	private final TextureView fTextureView;

	/**
	 * Instantiated with newInstance in updateFilter, so the class needs an accessible no-arg
	 * constructor and must be a GPUImageFilter.
	 */
	private Class fFilterClass;

	private GPUImageRenderer fRenderer;
	private RenderThread fRenderThread;

	private boolean fPlayWhenReady;
	/**
	 * Wall-clock start in milliseconds; a value of 0 or less counts as unset, and update() then
	 * replaces it with the current time.
	 */
	private long fStartTime;

	private RawTimeHelper fPTSProvider;
	private Listener fListener;

	/**
	 * Written under fLock by every draw that reads a frame.
	 */
	private int fRawCurrentFrameIndex;

	private Object fLock = new Object();

	public RawPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		fTextureView = new TextureView(context, attrs);
		fTextureView.setSurfaceTextureListener(this);
		addView(fTextureView);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

	/**
	 * The TextureView keeps the frame's pixel size, is centred by translation and is scaled to
	 * fill the layout's height for a wide frame or its width otherwise. Example: a 640x480 frame
	 * in a 1080x1920 layout gets translation (220, 720) and scale 1920/480 = 4.
	 */
	public void fit() {
		int w = fTextureView.getWidth();
		int h = fTextureView.getHeight();
		// Sizes are 0 before layout, and in that case the listener is not called.
		if (w == 0 || h == 0) {
			Log.e("RawPlayer.fit", "fTextureView.width or height is 0.");
			return;
		}

		final float s = (w > h) ? (((float) getHeight()) / h)
				: ((float) getWidth()) / w;

		fTextureView.setTranslationX((getWidth() - w) / 2f);
		fTextureView.setTranslationY((getHeight() - h) / 2f);
		fTextureView.setScaleX(s);
		fTextureView.setScaleY(s);

		if (fListener == null) {
			return;
		}

		fListener.onFit(this);
	}

	public void setMyTouchListener(View.OnTouchListener touchListener) {
		fTextureView.setOnTouchListener(touchListener);
	}

	public int getCurrentRawFrameIndex() {
		return fRawCurrentFrameIndex;
	}

	public GPUImageFilter getFilter() {
		return fRenderer.getFilter();
	}

	public RawTimeHelper getPTSProvider() {
		return fPTSProvider;
	}

	/**
	 * 현재 재생시간을 확인한다.
	 */
	public long getPlayTime() {
		return System.currentTimeMillis() - fStartTime;
	}

	public int getRawFrameCount() {
		return fAVFReader.getFrameCount();
	}

	public long getStartTime() {
		return fStartTime;
	}

	public TextureView getTextureView() {
		return fTextureView;
	}

	/**
	 * If opening fails, the exception is printed and the reader stays null because release()
	 * already cleared it. init never calls update(), so drawing waits for the surface or for a
	 * play-state change.
	 */
	public void init(RawDataSource source, RawTimeHelper ptsProvider) {
		try {
			release();

			fAVFReader = source.openReader();

			// Example: a 1920x1080 reader with ROTATION_90 sizes the view to 1080x1920.
			if (fAVFReader.getRotation() == Rotation.ROTATION_90
					|| fAVFReader.getRotation() == Rotation.ROTATION_270) {
				setFrameSize(fAVFReader.getHeight(), fAVFReader.getWidth());
			} else {
				setFrameSize(fAVFReader.getWidth(), fAVFReader.getHeight());
			}

			fPTSProvider = ptsProvider;

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The renderer and thread must exist before updateFilter() and update(), because both return
	 * early when those are null.
	 */
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Object filter = null;

		if (fFilterClass != null) {
			try {
				filter = fFilterClass.newInstance();
			} catch (IllegalAccessException exception) {
				exception.printStackTrace();
			} catch (InstantiationException exception) {
				exception.printStackTrace();
			}
		}
		if (filter == null) {
			filter = new GPUImageFilter();
		}

		fRenderer = new GPUImageRenderer() {
			// Reused on every draw; readFrameData fills its offset, size and presentation time.
			private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();

			@Override
			public void onDrawFrame(GL10 gl) {
				synchronized (fLock) {
					try {
						// Draws can run before init or after release, so each missing piece skips
						// the frame read.
						if (fRenderer != null && fAVFReader != null
								&& fPTSProvider != null) {
							long nextSampleTime = getPlayTime();
							// Without a listener the elapsed time is passed on unchanged even past
							// the target duration.
							if (fPTSProvider.getTargetDuration() <= nextSampleTime
									&& fListener != null) {
								nextSampleTime = fListener.onLoop(RawPlayer.this,
										nextSampleTime,
										fPTSProvider.getTargetDuration());
							}

							final int frameIndex = fPTSProvider
									.getFrameIndexByTime(nextSampleTime);
							fRawCurrentFrameIndex = frameIndex;

							fRenderer.onPreviewFrame(fAVFReader.readFrameData(
									frameIndex, fBufferInfo), fAVFReader,
									nextSampleTime);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				// Runs outside the lock on every draw, including draws where no frame was read.
				super.onDrawFrame(gl);
			}
		};

		fRenderThread = new RenderThread(surface, fRenderer, width, height);
		fRenderThread.start();

		updateFilter();
		update();
	}

	/**
	 * Returning true lets the TextureView release the SurfaceTexture; any later draw finds the
	 * renderer null.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (fRenderThread != null) {
			fRenderThread.finish();
			fRenderThread = null;
		}

		if (fRenderer != null) {
			fRenderer = null;
		}

		return true;
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Locked so a draw that is in the middle of readFrameData finishes before the reader is
	 * closed.
	 */
	public void release() {
		synchronized (fLock) {
			if (fAVFReader != null) {
				fAVFReader.close();
				fAVFReader = null;
			}
		}
	}

	/**
	 * 렌더 스레드에 렌더링 요청을 한다.
	 * @see RenderThread.requestRender()
	 */
	public void requestRender() {
		// Does nothing until the surface has been available.
		if (fRenderThread != null) {
			fRenderThread.requestRender();
		}
	}

	/**
	 * 렌더 스레드에 렌더링 요청과 렌더링 작업에 사용될 Runnable을 실행 한다.
	 * @see RenderThread.requestRender(Runnable)
	 */
	public void requestRender(Runnable runnable) {
		if (fRenderThread != null) {
			fRenderThread.requestRender(runnable);
		}
	}

	/**
	 * 영상을 다시 시작하고 {@link #getPlayTime} 이 정확한 값을 받을 수 있도록 플레이 타임을 리셋 한다.
	 */
	public void resetStartTime() {
		fStartTime = System.currentTimeMillis();
	}

	/**
	 * If there is no renderer yet, the class is applied later when the surface becomes available.
	 */
	public void setFilterClass(Class filterClass) {
		fFilterClass = filterClass;
		updateFilter();
	}

	/**
	 * Pixel size from the reader; fit() scales the view afterwards.
	 */
	private void setFrameSize(int width, int height) {
		fTextureView
				.setLayoutParams(new LayoutParams(width, height));

	}

	public void setListener(Listener listener) {
		fListener = listener;
	}

	public void setPTSProvider(RawTimeHelper source) {
		fPTSProvider = source;
	}

	/**
	 * 재생여부를 변경 한다.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		// Only a real change reaches update().
		if (fPlayWhenReady == playWhenReady) {
			return;
		}

		fPlayWhenReady = playWhenReady;
		update();
	}
	
	public boolean  getPlayWhenReady(){
		return fPlayWhenReady;
	}

	/**
	 * getPlayTime 이 정확한 값을 받을 수 있도록 플레이 타임을 리셋 한다.
	 */
	public void setStartTime(long startTime) {
		// A value of 0 or less makes the next update() in play mode restart timing from now.
		fStartTime = startTime;
	}

	/**
	 * 렌더쓰레드, PTS 제공자, 리더가 모두 준비되었을 때만 뷰와 재생 상태를 갱신한다.
	 * 
	 * @see #onSurfaceTextureAvailable
	 */
	private void update() {
		// Called from onSurfaceTextureAvailable and setPlayWhenReady, so whichever of the two
		// happens last starts playback.
		if (fRenderThread == null || fPTSProvider == null
				|| fAVFReader == null) {
			return;
		}

		/* 먼저 뷰를 맞추고, 렌더러를 설정한다. */
		fit();
		fRenderer.setRotation(fAVFReader.getRotation(),
				fAVFReader.isFlipHorizontal(), fAVFReader.isFlipVertical());

		/* 플레이모드면 startTime을 지정 한다. */
		if (fPlayWhenReady) {
			// An existing start time is kept, so play time does not jump back when play mode is
			// re-entered.
			if (fStartTime <= 0) {
				fStartTime = System.currentTimeMillis();
			}
		}

		/* 쓰레드를 갱신한다. */
		fRenderThread.setPlayMode(fPlayWhenReady);
	}

	/**
	 * 렌더러와 필터 클래스가 있을 때만 필터를 갱신한다.
	 * 
	 * @see #onSurfaceTextureAvailable
	 */
	private void updateFilter() {
		if (fRenderer == null || fFilterClass == null) {
			return;
		}

		try {
			/* 필터를 갱신하고 rendThread에 갱신요청을 한다. */
			fRenderer.setFilter((GPUImageFilter) fFilterClass.newInstance());
			fRenderThread.requestRender();

		} catch (IllegalAccessException exception) {
			exception.printStackTrace();
		} catch (InstantiationException exception) {
			exception.printStackTrace();
		}

	}
}
