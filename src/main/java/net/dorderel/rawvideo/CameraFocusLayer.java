package net.dorderel.rawvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;

/**
 * Overlay of a camera preview: while enabled, a tap focuses the camera on that point and shows a
 * focus mark there for a moment. The layer focuses before its touch listener gets the event, so
 * a listener that consumes every touch still leaves the focus to the layer. A focus locked to
 * FOCUS_MODE_FIXED stays locked.
 */
public class CameraFocusLayer extends View {
	private static final int AREA_SIZE = 200;
	private static final long MARK_MS = 1000;

	private Camera fCamera;
	private Camera.CameraInfo fCameraInfo;
	private final Paint fPaint = new Paint();
	private float fMarkX;
	private float fMarkY;
	private boolean fMarkVisible;
	private final Runnable fHideMark = new Runnable() {
		@Override
		public void run() {
			fMarkVisible = false;
			invalidate();
		}
	};

	public CameraFocusLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		fPaint.setColor(Color.YELLOW);
		fPaint.setStyle(Paint.Style.STROKE);
		fPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setCamera(Camera camera, Camera.CameraInfo cameraInfo) {
		fCamera = camera;
		fCameraInfo = cameraInfo;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isEnabled() && fCamera != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			focusAt(event.getX(), event.getY());
		}
		return super.dispatchTouchEvent(event);
	}

	private void focusAt(float x, float y) {
		boolean front = fCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The preview is turned by the display orientation that the recorders set, so the tap is
		// turned back into the sensor's -1000..1000 space.
		Matrix matrix = new Matrix();
		matrix.setScale(front ? -1 : 1, 1);
		matrix.postRotate(displayOrientation(front));
		matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = {x, y};
		inverse.mapPoints(point);
		int left = (int) Raw.clamp(point[0] - AREA_SIZE / 2, -1000, 1000 - AREA_SIZE);
		int top = (int) Raw.clamp(point[1] - AREA_SIZE / 2, -1000, 1000 - AREA_SIZE);
		Rect area = new Rect(left, top, left + AREA_SIZE, top + AREA_SIZE);
		try {
			Camera.Parameters parameters = fCamera.getParameters();
			if (Camera.Parameters.FOCUS_MODE_FIXED.equals(parameters.getFocusMode())) {
				return;
			}
			if (parameters.getMaxNumFocusAreas() > 0) {
				parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			}
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			fCamera.setParameters(parameters);
			fCamera.autoFocus(null);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		fMarkX = x;
		fMarkY = y;
		fMarkVisible = true;
		removeCallbacks(fHideMark);
		postDelayed(fHideMark, MARK_MS);
		invalidate();
	}

	private int displayOrientation(boolean front) {
		int degrees = 0;
		switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		if (front) {
			return (360 - (fCameraInfo.orientation + degrees) % 360) % 360;
		}
		return (fCameraInfo.orientation - degrees + 360) % 360;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fMarkVisible) {
			float half = 30 * getResources().getDisplayMetrics().density;
			canvas.drawRect(fMarkX - half, fMarkY - half, fMarkX + half, fMarkY + half, fPaint);
		}
	}
}
