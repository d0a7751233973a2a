/*
 * Stand-in for the phone's camera device, for the start and the tests (Robolectric's own camera
 * gives no preview frames and empty pictures). Install it as a shadow of android.hardware.Camera
 * and call install() before the app opens the camera: it registers one back camera; while a
 * preview with a preview callback runs it delivers NV21 frames of the preview size at the preview
 * rate, and it answers takePicture with a real JPEG of the picture size, a plain scene that
 * changes from shot to shot.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback previewCallback;
    private boolean frameScheduled;
    private int frameNumber;
    private static int shotNumber;
    private static CameraDevice openCamera;

    /** Registers the device's back camera, sensor turned 90 degrees as on most phones. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shotNumber = 0;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
            parameters.set("picture-size-values", "4000x3000,2048x1536,1280x960,640x480");
            parameters.setPictureSize(2048, 1536);
            parameters.set("preview-fps-range-values", "(15000,15000),(15000,30000),(30000,30000)");
            parameters.set("focus-mode-values", "auto,continuous-video,continuous-picture,fixed");
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "60");
            parameters.set("zoom", "0");
            parameters.set("auto-exposure-lock-supported", "true");
            parameters.set("auto-whitebalance-lock-supported", "true");
        }
        return parameters;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        openCamera = Shadow.extract(camera);
        return camera;
    }

    /** The parameters of the camera that an app holds open, or null. */
    public static Camera.Parameters openCameraParameters() {
        return openCamera == null ? null : openCamera.getParameters();
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (openCamera == this) {
            openCamera = null;
        }
    }

    /** The state of the camera that an app holds open, or null. */
    public static String describeOpenCamera() {
        Camera.Parameters p = openCameraParameters();
        if (p == null) {
            return null;
        }
        return "camera: preview " + p.getPreviewSize().width + "x" + p.getPreviewSize().height
                + (openCamera.isPreviewing() ? " running" : " stopped") + ", picture " + p.getPictureSize().width + "x" + p.getPictureSize().height
                + ", zoom " + p.getZoom() + "/" + p.getMaxZoom() + ", exposure " + p.getExposureCompensation()
                + ", white balance " + (p.getAutoWhiteBalanceLock() ? "locked" : "auto") + ", exposure " + (p.getAutoExposureLock() ? "locked" : "auto")
                + ", focus " + p.getFocusMode() + (p.getFocusAreas() == null ? "" : " on area " + p.getFocusAreas().get(0).rect.toShortString())
                + (openCamera.hasRequestedAutoFocus() ? ", autofocus started" : "");
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        scheduleFrame();
    }

    private void scheduleFrame() {
        if (frameScheduled || previewCallback == null || !isPreviewing() || isReleased()) {
            return;
        }
        int[] range = new int[2];
        getParameters().getPreviewFpsRange(range);
        frameScheduled = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameScheduled = false;
                if (previewCallback != null && isPreviewing() && !isReleased()) {
                    previewCallback.onPreviewFrame(nextFrame(), camera);
                    scheduleFrame();
                }
            }
        }, 1000000L / Math.max(range[1], 1000));
    }

    /** An NV21 frame of the preview size: grey bands that drift from frame to frame. */
    private byte[] nextFrame() {
        Camera.Size size = getParameters().getPreviewSize();
        int lumaSize = size.width * size.height;
        byte[] frame = new byte[lumaSize * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            Arrays.fill(frame, y * size.width, (y + 1) * size.width, (byte) (16 + ((y + frameNumber * 4) & 0x7f)));
        }
        Arrays.fill(frame, lumaSize, frame.length, (byte) 128);
        frameNumber++;
        return frame;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // Like a real camera, taking a picture stops the preview until the app starts it again.
        super.stopPreview();
        final byte[] picture = takeJpeg();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(picture, camera);
                }
            }
        });
    }

    /** A sky whose light changes with each shot, and a sun that moves across it. */
    private byte[] takeJpeg() {
        Camera.Size size = getParameters().getPictureSize();
        int shot = shotNumber++;
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40 + (shot * 10) % 120, 90 + (shot * 6) % 100, 200 - (shot * 8) % 120));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 200, 40));
        canvas.drawCircle((shot * size.width / 20f) % size.width, size.height / 3f, size.height / 10f, paint);
        paint.setColor(Color.rgb(40, 110, 50));
        canvas.drawRect(0, size.height * 0.7f, size.width, size.height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
