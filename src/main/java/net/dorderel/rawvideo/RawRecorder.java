/*
 * Shows a live camera preview in a layout with a focus overlay and, while recording, captures one
 * still picture every few seconds to build a time-lapse. Preview frames only measure the frame
 * rate and pace the captures. Each picture's JPEG bytes go into a bounded queue, and a background
 * writer thread takes them out. The writer decodes each picture, crops and scales it to the
 * configured video size, saves it as a JPEG file and hands it to an MP4 encoder. The camera is
 * opened through updateCamera once the preview surface exists, and releaseCamera stops the writer
 * before the camera is released.
 */
package net.dorderel.rawvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.vanapp.rawvideo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RawRecorder extends RelativeLayout implements
        Camera.PreviewCallback,
        TextureView.SurfaceTextureListener, Camera.PictureCallback {

    /**
     * Indexed by fFlashMode; updateCamera applies the entry at that index after opening the
     * camera, so the default 0 selects flash off.
     */
    public static final String[] FLASH_MODES = new String[]{Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
    public static final int TARGET_FRAME_RATE = 30;
    /**
     * Number of recent preview frame gaps that getFps averages over.
     */
    static final int window = 10;
    /**
     * WIDTH and HEIGHT are static, so setVideoSize on one instance changes the output size for
     * every instance; they set the preview, picture, crop and encoder sizes.
     */
    private static int WIDTH = 1920;
    private static int HEIGHT = 1080;
    private CameraFocusLayer fOverlay;
    private Camera.CameraInfo fCameraInfo;
    private Camera fCamera;
    private SurfaceTexture fSurfaceTexture;
    private int fCameraId;
    private int fFlashMode;
    private List<SegmentData> fSegments;
    private int fRecordFrameCount;
    private boolean fRecording;
    private RandomAccessFile fRecordRAF;
    private RawRecordDatasource fAVFDatasource;
    private Context context;
    private TextureView fTextureView;
    private int fOrientation;
    /**
     * Filled by onPictureTaken on the camera callback thread and drained by the writer thread; it
     * is capped at 60 pictures.
     */
    private LinkedBlockingQueue<QueueData> fWriteQueue;
    private Thread fWriteThread;
    /**
     * The writer loop ends only once this is false and a 100 ms poll finds the queue empty.
     */
    private boolean fRunWriteThread;
    /**
     * Grows by 33 for each picture captured, whatever the real capture interval is.
     */
    private int fRecordingDuration;
    private long fRecordingStartTime;
    private boolean fFrontCamera;
    private Exception fException;
    private long lastFrameNanos;
    private OnTouchListener listener;
    // Seconds between two captured pictures
    private float timeFrameInterval = 3;
    /**
     * Wall-clock time of the last capture; a new picture is taken only once timeFrameInterval
     * seconds have passed since it.
     */
    private long lastShotTime = 0;
    private int targetFrameCount = 0;
    ImageToMp4Encoder mEncoder;

    /**
     * Starts on the first back-facing camera, or -1 if there is none. Inflates the preview layout,
     * then adds the focus overlay on top of it, disabled until a camera is open. Registers as the
     * TextureView listener so the camera is opened once the surface texture arrives.
     */
    public RawRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        fCameraId = findBackCameraID();
        fFlashMode = 0;
        fRecordFrameCount = 0;
        fWriteQueue = new LinkedBlockingQueue<QueueData>();
        fRecordingDuration = 0;
        fRecordingStartTime = -1;
        fOverlay = new CameraFocusLayer(this.context, attrs);
        fOverlay.setEnabled(false);

        addView(inflate(this.context, R.layout.preview, null));
        addView(fOverlay);

        fTextureView = (TextureView) findViewById(R.id.textureView);
        fTextureView.setSurfaceTextureListener(this);

        fSegments = new ArrayList<SegmentData>();

    }

    /**
     * The listener is attached to the overlay rather than to this layout, since the overlay is the
     * view added on top.
     */
    public void setMyTouchListener(OnTouchListener listener) {
        this.listener = listener;
        fOverlay.setOnTouchListener(this.listener);
    }

    ArrayList<Long> frameGaps = new ArrayList<Long>();
    private long nanosPerFrame = 1;

    /**
     * Averages the last window frame gaps recorded by onPreviewFrame: for example, 10 gaps summing
     * 333,333,330 ns give 10 * 1e9 / 333,333,330 = 30.0 fps. Locks this object because
     * onPreviewFrame edits the list on the camera callback thread.
     */
    public double getFps() {
        synchronized (this) {
            long sum = 0;
            for (Long nanos : frameGaps) {
                sum += nanos;
            }
            int n=frameGaps.size();
            try {
                return (double) n*1E9 / sum;
            } catch (Throwable t) {
                throw new IllegalMonitorStateException();
            }
        }
    }

    /**
     * Number of captured pictures still waiting for the writer thread.
     */
    public int getBufferCount() {
        return fWriteQueue.size();
    }

    /**
     * Reopens the camera from scratch, which also stops the writer thread and clears the segments
     * and counters in releaseCamera.
     */
    public void cancelRecording() {
        this.fRecording = false;
        releaseCamera();
        updateCamera();
    }

    private void closeRecordFile() {
        if (fRecordRAF != null) {
            try {
                fRecordRAF.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fRecordRAF = null;
        }
    }

    public Exception getException() {
        return fException;
    }

    public long getRecordingDuration() {
        return fRecordingDuration;
    }

    public long getRecordingStartTime() {
        return fRecordingStartTime;
    }

    public int getRecordingSegments() {
        return fSegments.size();
    }

    /**
     * degrees is 90 minus the sensor orientation, so a sensor at 270 gives -180 and a sensor at 90
     * gives 0. For both front and back cameras the result is true only when the magnitude is 180,
     * that is, a sensor at 270.
     */
    public boolean isFlipHorizontal() {
        int degrees = 90 - fOrientation;
        if (fFrontCamera) {
            if (degrees != 0 && Math.abs(degrees) == 180) {
                return true;
            } else {
                return false;
            }
        } else {
            return Math.abs(degrees) == 180;
        }
    }

    /**
     * A front camera gives true only when its sensor orientation is 90; a back camera gives true
     * only for a sensor at 270, where the magnitude is 180.
     */
    public boolean isFlipVertical() {
        int degrees = 90 - fOrientation;
        if (fFrontCamera) {
            if (degrees == 0) {
                return true;
            }
            if (Math.abs(degrees) == 180) {
                return false;
            } else {
                return false;
            }
        } else {
            return Math.abs(degrees) == 180;
        }
    }

    public boolean isRecording() {
        return fRecording;
    }

    /**
     * Runs for every preview frame, but only frames at least timeFrameInterval seconds apart
     * trigger a still capture. With the default of 3 s, a 30 fps preview leads to about one
     * capture every 90 frames.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        long currentNanos = System.nanoTime();
        // Gap since the previous preview frame, kept for getFps.
        nanosPerFrame = currentNanos - lastFrameNanos;
        lastFrameNanos = currentNanos;
        synchronized (this) {
            frameGaps.add(nanosPerFrame);
            // Drops the oldest gap so the list never holds more than window entries.
            if (frameGaps.size() > window) {
                frameGaps.remove(0);
            }
        }

        if ((System.currentTimeMillis() - lastShotTime) < timeFrameInterval * 1000) {
            return;
        }
        // Updated even when not recording, so pacing carries on between recordings.
        lastShotTime = System.currentTimeMillis();

        if (data != null) {
            final long ts = System.currentTimeMillis();
            if (fRecording) {
                // The first picture taken after startRecording marks the recording start time.
                if (fRecordingStartTime == -1) {
                    fRecordingStartTime = ts;
                }

                fRecordingDuration += 33;

                // takePicture stops the preview; onPictureTaken restarts it.
                fCamera.takePicture(null, null, this);
            }
        }
    }

    /**
     * Receives the JPEG bytes of a still capture. If the queue already holds 60 pictures, the new
     * one is dropped. Either way the preview is restarted on Raw.HANDLER, since preview frames
     * stop after a capture and they drive the next capture.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        final long ts = System.currentTimeMillis();
        if (fWriteQueue.size() < 60) {
            fWriteQueue.offer(new QueueData(ts, data));
        }
        Raw.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (fCamera != null) {
                    fCamera.startPreview();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any camera already open is released before the new surface is stored, and updateCamera
        // is posted rather than called directly.
        releaseCamera();
        fSurfaceTexture = surface;
        Raw.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                updateCamera();
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Configures flash, focus, sizes, frame rate and display rotation, then starts the preview and
     * the writer thread and registers for preview frames. setParameters must come before
     * startPreview for the sizes to take effect.
     */
    private void preview(Camera camera, Camera.CameraInfo cameraInfo, RawRecordDatasource datasource) throws Exception {
        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Picks the preview size whose width is closest to WIDTH capped at 1920; ties keep the
        // earlier entry. With widths 1280, 1920 and 2560 and WIDTH 1920, it picks 1920.
        Camera.Size sbest = params.getSupportedPreviewSizes().get(0);
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Preview width is capped at 1920
            int width = WIDTH > 1920 ? 1920 : WIDTH;
            int diffNew = Math.abs(size.width - width);
            int diffOld = Math.abs(sbest.width - width);

            if (diffNew < diffOld) {
                sbest = size;
            }
        }

        if (sbest != null) {
            params.setPreviewSize(sbest.width, sbest.height);
        }

        // The picture size uses the uncapped WIDTH, so captures can be larger than the preview;
        // cropBitmap later scales them to WIDTH by HEIGHT.
        sbest = params.getSupportedPictureSizes().get(0);
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            int diffNew = Math.abs(size.width - WIDTH);
            int diffOld = Math.abs(sbest.width - WIDTH);

            if (diffNew < diffOld) {
                sbest = size;
            }
        }

        if (sbest != null) {
            params.setPictureSize(sbest.width, sbest.height);
        }

        // Pick the preview fps range closest to 24 fps
        int[] obest = null;
        int loss = Integer.MAX_VALUE;
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            // Ranges are in thousandths of a frame per second, so 24000 means 24 fps. A range
            // scores by whichever end is nearer: [15000, 30000] scores 6000, and [24000, 30000]
            // scores 0 and wins.
            int delta = Math.min(Math.abs(fpsRange[0] - 24000), Math.abs(fpsRange[1] - 24000));
            if (delta < loss) {
                obest = fpsRange;
                loss = delta;
            }
        }
        params.setPreviewFpsRange(obest[0], obest[1]);

        // Get the current on-screen orientation
        int degrees = 0;
        switch (((Activity) this.context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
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

        // Set up the frame rotation to be used in the recorded media file.
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 on a display at 0 degrees gives 270, then (360 - 270) %
            // 360 = 90.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror

            fOrientation = cameraInfo.orientation;
            fFrontCamera = true;
        } else {
            // Back example: sensor 90 on a display at 90 degrees gives (90 - 90 + 360) % 360 = 0;
            // at 0 degrees it gives 90.
            result = (cameraInfo.orientation - degrees + 360) % 360;

            fOrientation = cameraInfo.orientation;
            fFrontCamera = false;
        }

        camera.setDisplayOrientation(result);

        camera.setParameters(params);
        camera.setPreviewTexture(fSurfaceTexture);
        camera.startPreview();

        fRecordFrameCount = 0;
        // The writer thread starts before the preview callback is set, so it is already polling
        // when the first capture can arrive.
        startWriteThread(datasource);
        fCamera.setPreviewCallback(this);


    }

    /**
     * Stops and joins the writer thread first, so no picture is being written while the camera and
     * file are released. Also resets the duration, frame count and segments, so any recorded
     * segment state is lost.
     */
    public void releaseCamera() {
        stopWriteThread();
        closeRecordFile();
        fOverlay.setEnabled(false);
        if (fCamera != null) {
            fCamera.stopPreview();
            fCamera.setPreviewCallback(null);
            fCamera.release();
            fCamera = null;
        }

        fRecordingDuration = 0;
        fRecordFrameCount = 0;
        fSegments.clear();
    }

    /**
     * Chooses the first front-facing camera; if there is none, fCameraId stays as it was. The
     * choice takes effect only when updateCamera next opens a camera.
     */
    public void selectFrontCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                fCameraId = id;
                return;
            }
        }
    }

    public void setWhiteBalanceMode(boolean lock) {
        if (fCamera != null) {
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(lock);
                fCamera.setParameters(parameters);
            }
        }
    }

    public void setExposureMode(boolean lock) {
        if (fCamera != null) {
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(lock);
                fCamera.setParameters(parameters);
            }
        }
    }

    /**
     * When locking, the focus mode changes only if fixed focus is supported. When unlocking, it
     * uses continuous-picture focus, or auto focus if that is unavailable. A RuntimeException from
     * the camera is ignored, leaving the previous mode in place.
     */
    public void setFocusMode(boolean lock) {

        if (fCamera != null) {

            try {
                Camera.Parameters parameters = fCamera.getParameters();
                if (lock) {
                    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    }
                } else {
                    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                fCamera.setParameters(parameters);
            } catch (RuntimeException e) {

            }
        }
    }

    /**
     * Maps progress from -3 to 3 onto the device's compensation range. For example, with a max of
     * 12, progress 1.5 gives 12 / 3 * 1.5 = 6; with a min of -12, progress -1.5 gives -12 / 3 *
     * -1.5 * -1 = -6.
     */
    public void setExposureAdjust(float progress) {
        if (fCamera != null) {
            Camera.Parameters mParameters = fCamera.getParameters();

            float count3 = 3;

            if (progress < 0) {
                float percent = progress;
                mParameters.setExposureCompensation((int) (mParameters.getMinExposureCompensation() / count3 * percent * -1));
                fCamera.setParameters(mParameters);
            } else {
                float percent = progress;
                mParameters.setExposureCompensation((int) (mParameters.getMaxExposureCompensation() / count3 * percent));
                fCamera.setParameters(mParameters);
            }
        }
    }

    public void setZoom(float progress) {
        if (fCamera != null) {
            try {

                Camera.Parameters mParameters = fCamera.getParameters();
                if (mParameters.isZoomSupported()) {

                    // progress is truncated to a zoom step, so 2.7 becomes 2; getMaxZoom gives the
                    // upper bound.
                    mParameters.setZoom((int) progress);

                    try {
                        fCamera.setParameters(mParameters);
                    } catch (Exception e) {

                    }
                }
            } catch (RuntimeException e) {

            }
        }
    }

    /**
     * Returns 0 when there is no camera, when zoom is unsupported, or when reading the parameters
     * fails.
     */
    public int getMaxZoom() {
        if (fCamera != null) {
            try {

                Camera.Parameters mParameters = fCamera.getParameters();
                if (mParameters.isZoomSupported()) {
                    return mParameters.getMaxZoom();
                }
            } catch (RuntimeException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Reopens the camera so the new sizes drive the preview and picture size choice.
     */
    public void setVideoSize(int width, int height) {
        WIDTH = width;
        HEIGHT = height;

        releaseCamera();
        updateCamera();
    }

    public void setFrameInterval(float timeFrameInterval) {
        this.timeFrameInterval = timeFrameInterval;
    }

    public void setTargetFrameCount(int targetFrameCount) {
        this.targetFrameCount = targetFrameCount;
    }

    /**
     * Must be called before startRecording; otherwise mEncoder is null and pictures are saved
     * without being encoded. Creates the parent folder of the video file if needed.
     */
    public void setDatasource(RawRecordDatasource datasource) {
        fAVFDatasource = datasource;
        File dir = fAVFDatasource.getVideoFile().getParentFile();

        if (!dir.exists()) {
            dir.mkdirs();
        }

        fRecordingDuration = 0;
        fRecordFrameCount = 0;

        mEncoder = new ImageToMp4Encoder(fAVFDatasource.getVideoFile());
    }

    public void setFlashMode(String flashMode) {
        if (fCamera != null) {
            Camera.Parameters params = fCamera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                params.setFlashMode(flashMode);
                fCamera.setParameters(params);
            }
        }
    }

    /**
     * Resetting lastShotTime makes the first picture come one full interval after the start. If
     * the encoder fails to begin, recording is turned off again and the error is rethrown.
     */
    public void startRecording() throws Exception {
        fRecordingStartTime = -1;
        fRecording = true;
        lastShotTime = System.currentTimeMillis();
        try {
            if (mEncoder != null) {
                // Encodes at 3,500,000 bits per second and TARGET_FRAME_RATE, so pictures taken
                // seconds apart play back 30 per second.
                mEncoder.beginEncode(WIDTH, HEIGHT, 3500000, TARGET_FRAME_RATE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            fRecording = false;
            throw t;
        }
    }

    /**
     * Center-crops to the WIDTH:HEIGHT aspect ratio, then scales to exactly WIDTH by HEIGHT. For a
     * 4000 by 3000 picture at 1920 by 1080, 4000 * 0.5625 = 2250 is not above 3000, so the height
     * is cropped to 2250 starting at y = 375, and both scales are 1920 / 4000 = 0.48.
     */
    private Bitmap cropBitmap(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();

        float aspRatioTarget = (float) HEIGHT / WIDTH;
        float aspRatioSrc = (float) WIDTH / HEIGHT;

        int newW = w;
        int newH = h;

        int startX = 0;
        int startY = 0;

        if (w * aspRatioTarget > h) {
            newW = (int) (h * aspRatioSrc);
            startX = (w - newW) / 2;
        } else {
            newH = (int) (w * aspRatioTarget);
            startY = (h - newH) / 2;
        }

        float xScale = (float) WIDTH / newW;
        float yScale = (float) HEIGHT / newH;

        Matrix matrix = new Matrix();
        matrix.postScale(xScale, yScale);

        // May return the source bitmap itself when nothing changes, which is why the caller
        // recycles the source only when a new bitmap was made.
        return Bitmap.createBitmap(b, startX, startY, newW, newH, matrix, false);
    }

    /**
     * The loop polls every 100 ms so it can notice that fRunWriteThread was cleared. Pictures
     * dequeued while fRecording is false are discarded. An interrupt ends the thread and leaves
     * the exception in fException for getException.
     */
    private void startWriteThread(final RawRecordDatasource datasource) throws IOException {
        fRunWriteThread = true;
        fException = null;
        fWriteThread = new Thread() {
            @Override
            public void run() {
                QueueData frame = null;
                while (true) {
                    try {
                        frame = fWriteQueue.poll(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        fException = e;
                        return;
                    }

                    if (frame != null) {
                        if (fRecording) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;
                                // inSampleSize 1 decodes at full size, so the crop and scale work
                                // on full picture resolution.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getfData(), 0, frame.getfData().length, options);
                                Bitmap src = bitmap;
                                bitmap = cropBitmap(bitmap);
                                if (bitmap != src) {
                                    src.recycle();
                                }

                                // Write the jpg
                                FileOutputStream fos = new FileOutputStream(fAVFDatasource.getNextPictureFile());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (mEncoder != null && fRecording) {
                                    mEncoder.encodeFrame(bitmap);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            fRecordFrameCount++;
                        }
                    } else {
                        if (!fRunWriteThread) {
                            break;
                        }
                    }
                }

            }

        };
        fWriteThread.start();
    }

    /**
     * Stops capturing and records a segment holding the frame count and duration so far; the
     * camera and writer keep running.
     */
    public void pauseRecording() {
        fRecording = false;
        SegmentData segmentData = new SegmentData(fRecordFrameCount, fRecordingDuration);
        fSegments.add(segmentData);

    }

    /**
     * Detaches the preview callback and waits for the writer thread to finish before clearing the
     * queue. Then fRecording is cleared on a pool thread, and the encoder is stopped and the
     * listener is called with null on the main thread once that finishes.
     */
    public void stopRecording(boolean discard, final long duration, final AsyncListener listener) {

        if (fCamera != null) {
            fCamera.setPreviewCallback(null);
        }
        stopWriteThread();
        fWriteQueue.clear();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    fRecording = false;
                } catch (Exception e) {
                    fException = e;
                    e.printStackTrace();
                    fRecording = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (mEncoder != null) {
                    mEncoder.stopEncode();
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopWriteThread() {
        fRunWriteThread = false;
        if (fWriteThread != null) {
            // Pictures not taken yet are dropped; the writer finishes the one it holds and ends
            // before the camera is reopened or the recording is stopped.
            fWriteQueue.clear();
            try {
                // Blocks the caller until the writer finishes its current picture and a poll comes
                // back empty, which can take up to about 100 ms after that.
                fWriteThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fWriteThread = null;
        }
    }

    public void switchCamera() {
        // Cycles through the camera ids: with two cameras, id 1 goes back to 0.
        fCameraId = (fCameraId + 1) % Camera.getNumberOfCameras();
        releaseCamera();
        updateCamera();
    }

    /**
     * Returns the first back-facing camera id, or -1 if there is none.
     */
    private int findBackCameraID() {
        int backCameraId = -1;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = id;
                break;
            }
        }
        return backCameraId;
    }

    /**
     * Does nothing until the surface texture exists or while a camera is already open. Failures
     * while opening or configuring are stored in fException rather than thrown, and the overlay
     * stays disabled in that case.
     */
    public void updateCamera() {
        if (fSurfaceTexture == null) {
            return;
        }

        if (fCamera == null) {
            try {
                // The modulo keeps a stored id in range if the number of cameras is smaller than
                // expected.
                int cameraId = fCameraId % Camera.getNumberOfCameras();

                fCamera = Camera.open(cameraId);

                // Set up the overlay.

                fCameraInfo = new Camera.CameraInfo();
                fOverlay.setCamera(fCamera, fCameraInfo);

                Camera.getCameraInfo(cameraId, fCameraInfo);
                preview(fCamera, fCameraInfo, fAVFDatasource);
                setFlashMode(FLASH_MODES[fFlashMode]);

                fOverlay.setEnabled(true);

            } catch (Exception e) {
                fException = e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Snapshot taken by pauseRecording of the cumulative frame count and duration at a pause.
     */
    class SegmentData {

        private int fLastDuration;
        private int fLastFrameCount;

        public SegmentData(int fLastFrameCount, int fLastDuration) {
            super();
            this.fLastDuration = fLastDuration;
            this.fLastFrameCount = fLastFrameCount;
        }

        public int getfLastFrameCount() {
            return fLastFrameCount;
        }

        public int getfLastDuration() {
            return fLastDuration;
        }
    }

    /**
     * One captured JPEG and the wall-clock time when onPictureTaken queued it.
     */
    class QueueData {

        private final long fTimestamp;
        private byte[] fData;

        public QueueData(long timestamp, byte[] data) {
            super();
            this.fTimestamp = timestamp;
            this.fData = data;
        }

        public byte[] getfData() {
            return fData;
        }

        public long getfTimestamp() {
            return fTimestamp;
        }


    }

    public interface ErrorHandler {
        void onError(Exception exception, boolean isWarning);
    }
}
