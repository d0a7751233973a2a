/*
 * Opens an Android camera, draws its preview through a GPUImage renderer on a GLSurfaceView, and
 * during recording keeps one preview frame per sampling interval as a time-lapse. Kept frames pass
 * through a bounded queue to a background writer thread that appends each one, followed by its
 * 8-byte capture time, to a record file after the header area. Pausing stores segment marks, and
 * deleting a segment seeks the file back so later frames overwrite the dropped ones. Stopping
 * either writes the header into the record file and renames it to the video file, or copies
 * ring-buffered preview frames and recorded frames through a writer. setDatasource must come
 * before updateCamera, because opening the camera also opens the record file.
 */
package net.dorderel.rawvideo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.vanapp.rawvideo.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Also serves as the camera's preview callback; the callback is registered only when the view is
 * not in photo mode.
 */
public class RawRecorderWithFilter extends RelativeLayout implements Camera.PreviewCallback{
    /**
     * switchFlash cycles through this array in order, so the flash goes off, torch, off again.
     */
    public static final String[] FLASH_MODES = new String[]{
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_TORCH
    };
    /**
     * Playback rate written to the header; each kept frame also adds 1000/30 = 33 ms (integer
     * division) to the recording duration.
     */
    public static final int TARGET_FRAME_RATE = 30;
    private static final float PREVIEW_TIME_MS = 0;
    /**
     * Requested preview size; it also sets the byte size of every stored frame, so changes go
     * through setVideoSize, which reopens the camera.
     */
    private int HEIGHT = 1080;
    private int WIDTH = 1920;
    /**
     * Seconds between kept frames; the default of 3.0 keeps one preview frame every 3000 ms.
     */
    private float timeFrameInterval = 3.0f; //s


    /**
     * Time in ms of the last kept frame; onPreviewFrame measures the sampling interval from it.
     */
    private long lastShotTime = 0;
    /**
     * Zoom ramp endpoints; changeZoom interpolates between them as written frames accumulate.
     */
    private int startZoom = 0,targetZoom = 0;
    /**
     * Scale from 1 to 10 that maps onto the zoom range between startZoom and the camera's maximum.
     */
    private float targetScale = 1.0f;
    /**
     * Number of written frames over which the zoom ramp runs; zero or less turns the ramp off.
     */
    private int targetFrameCount = 0;

    private Camera fCamera;
    public interface ErrorHandler {
        public void onError(Exception e, boolean errorsOccurred);
    }

    private GLSurfaceView mGlSurfaceView;
    private GPUImageRenderer mRenderer;
    private GPUImageFilter mFilter = null;
    private SurfaceTexture mSurfaceTexture = null;


    private int fCameraId;
    private boolean fFrontCamera;
    private int fOrientation;
    /**
     * Index into FLASH_MODES, reapplied each time a camera is opened.
     */
    private int fFlashMode = 0;

    private Exception fException;
    private boolean fRecording;
    /**
     * Time-lapse duration in ms, grown by 33 per kept frame rather than by real elapsed time.
     */
    private int fRecordingDuration = 0;
    /**
     * -1 means no frame has been kept since startRecording.
     */
    private long fRecordingStartTime = -1;
    /**
     * Frames actually written to the record file; incremented by the writer thread, reset on
     * release and rolled back by deleteSegment.
     */
    private int fRecordFrameCount = 0;

    /**
     * Bytes per stored frame: 12 bits per pixel plus 8 bytes for the timestamp, e.g.
     * 1920*1080*12/8 + 8 = 3110408.
     */
    private int fFrameSize;
    /**
     * Preview ring: frames sit at fFrameSize * index with no header, fPreviewFrameSize counts the
     * filled slots up to fMaxPreviewFrame, and fNextPreviewFrameIndex is the slot written next.
     */
    private RandomAccessFile fPreviewRAF;
    private int fPreviewFrameSize;
    private int fMaxPreviewFrame;
    private int fNextPreviewFrameIndex;
    private MappedByteBuffer fRecordBuffer;

    private RandomAccessFile fRecordRAF;

    private CameraFocusLayer fOverlay;
	private RawRecordDatasource fAVFDatasource;

    /**
     * Mark taken at each pause; deleteSegment restores the counters from the mark before the
     * removed one.
     */
    class SegmentData {
        private int fLastFrameCount;
        private int fLastDuration;  //断点录制，段与段之间的  duration or frameCount

        public SegmentData(int frameCount, int duration) {
            fLastDuration = duration;
            fLastFrameCount = frameCount;
        }

        public int getfLastFrameCount() {
            return fLastFrameCount;
        }

        public int getfLastDuration() {
            return fLastDuration;
        }
    }
    /**
     * Marks in pause order; the last entry is the most recent segment end.
     */
    private List<SegmentData> fSegments;

    /**
     * When set, preview starts without the writer thread and frame callback, so nothing is queued
     * or written.
     */
    private boolean fPhotoMode = false;

    public boolean isFrontCamera() {
        return fFrontCamera;
    }
    /**
     * result is 90 minus the sensor orientation, so for 0, 90, 180 and 270 it is 90, 0, -90 and
     * -180; for either camera only an orientation of 270 returns true.
     */
    public boolean isFlipHorizontal() {
        int degree = 90;
        int result = degree - fOrientation;
        if (fFrontCamera) {
            if (result == 0) {
                return false;
            }
            return Math.abs(result) == 180;
        }

        return Math.abs(result) == 180;
    }
    /**
     * A front camera returns true only for orientation 90 (result 0); a back camera returns true
     * only for orientation 270 (result -180).
     */
    public boolean isFlipVertical() {
        int degree = 90;
        int result = degree - fOrientation;
        if (fFrontCamera) {
            if (result == 0) {
                return true;
            }
            if (Math.abs(result) == 180) {
                return false;
            }
            return false;
        } else {
            return Math.abs(result) == 180;
        }
    }

    public boolean isRecording() {
        return fRecording;
    }

    /**
     * Builds the layout and GL surface only; no camera is opened until updateCamera.
     */
    public RawRecorderWithFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        fOverlay = new CameraFocusLayer(context, attrs);
        fOverlay.setEnabled(false);
        addView(View.inflate(context, R.layout.previewwithfilter, null));
        // Added after the inflated preview, so the focus overlay lies above it; it stays disabled
        // until a camera is open.
        addView(fOverlay);
        mGlSurfaceView = (GLSurfaceView) findViewById(R.id.textureView);
        setGLSurfaceView();
        fSegments = new ArrayList<SegmentData>();
    }
    public void setMyTouchListener(OnTouchListener onTouchListener){
        mGlSurfaceView.setOnTouchListener(onTouchListener);
    }
    /**
     * Frames queued but not yet written, at most 60 because onPreviewFrame stops offering at 2 *
     * TARGET_FRAME_RATE.
     */
    public int getBufferCount() {
        return fWriteQueue.size();
    }


    /**
     * GLES 2 context with an RGBA8888 surface and 16-bit depth; render-on-demand until preview
     * switches it to continuous.
     */
    private void setGLSurfaceView(){
        mRenderer = new GPUImageRenderer(new GPUImageFilter());

        mGlSurfaceView.setEGLContextClientVersion(2);
        mGlSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGlSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        mGlSurfaceView.setRenderer(mRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGlSurfaceView.requestRender();
    }

    /**
     * Releasing resets the counters and segment marks, and reopening starts a new writer at the
     * header offset, so the next frames overwrite what was recorded.
     */
    public void cancelRecording() {
        fRecording = false;
        this.releaseCamera();
        this.updateCamera();
    }

    private void closePreviewFile() {
        if (null != fPreviewRAF) {
            try {
                fPreviewRAF.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fPreviewRAF = null;
        }
    }

    private void closeRecordFile() {
        if (null != fRecordRAF) {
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

    /**
     * Counts pause marks, not frames.
     */
    public int getRecordingSegments() {
        if (null != fSegments) {
            return fSegments.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Runs on every preview frame; every frame goes to the renderer, but only one per sampling
     * interval goes on toward the file.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (data==null)return;
        // Handed to the renderer before the throttle so the on-screen preview shows every frame.
        mRenderer.onPreviewFrame(data,camera);

        // With the default 3.0 s, a frame arriving 2900 ms after the last kept one returns here,
        // and one at 3000 ms or later is kept and restarts the interval.
        if ((System.currentTimeMillis() - lastShotTime) < timeFrameInterval*1000){
            return;
        }else {
            lastShotTime = System.currentTimeMillis();
        }

        if (data != null) {
            long captureTime = System.currentTimeMillis();
            if (fRecording) {
                // The first kept frame after startRecording fixes the recording start time.
                if (fRecordingStartTime == -1) {
                    fRecordingStartTime = captureTime;
                }
                fRecordingDuration += 1000/TARGET_FRAME_RATE;
                // Beyond 60 queued frames new ones are dropped, but the duration above still grows
                // for them.
                if (fWriteQueue.size() < 2 * TARGET_FRAME_RATE) {
                    fWriteQueue.offer(new QueueData(captureTime, data));
                }
                // The zoom step uses fRecordFrameCount, so it follows frames the writer has
                // written, not frames queued.
                changeZoom();
            }
        }

    }
    public void setFilter(GPUImageFilter filter) {
        this.mFilter = filter;
        mRenderer.setFilter(this.mFilter);
    }


    /**
     * Configures the opened camera, routes its preview to a new texture and the renderer, then
     * starts the writer thread unless in photo mode; any exception propagates to updateCamera.
     */
    private void preview(Camera camera, Camera.CameraInfo info, RawRecordDatasource dataHandler) throws Exception {
        Camera.Parameters parameters = camera.getParameters();

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash and focus modes are set only when the camera lists them, so unsupported devices
        // keep their defaults.
        if ((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // the wanted frame rate might not be supported... find nearest
        int[] expectedRange = new int[] {24000, 24000};
        int[] bestFPSRange = null;
        int diff = Integer.MAX_VALUE;
        List<int[]> supportedFPS = parameters.getSupportedPreviewFpsRange();

        for(int[] range : supportedFPS) {

            // A range scores by whichever endpoint is nearer to 24000. The winner sizes the
            // preview ring and is the range the camera is asked for.
            int newDiff = Math.min(Math.abs(range[0]- expectedRange[0]), Math.abs(range[1]- expectedRange[1]));
            if (newDiff < diff) {
                bestFPSRange = range;
                diff = newDiff;
            }
        }

        // Integer division runs before the 0.2 factor, so a best range ending at 30000 gives 30 *
        // 0.2 = 6 ring slots, about a fifth of a second.
        fMaxPreviewFrame = (int) (bestFPSRange[1] / 1000 * 0.2f);

        parameters.setPreviewSize(WIDTH, HEIGHT);
        parameters.setPreviewFpsRange(bestFPSRange[0], bestFPSRange[1]);

        int cameraOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's display rotation is mirrored: sensor orientation 270 gives (360 -
            // 270) % 360 = 90, while a back camera uses its orientation unchanged.
            cameraOrientation = (360 - info.orientation % 360) % 360;
            fOrientation = info.orientation;
            fFrontCamera = true;
        }
        else {
            cameraOrientation = (info.orientation + 360) % 360;
            fOrientation = info.orientation;
            fFrontCamera = false;
        }
        camera.setDisplayOrientation(cameraOrientation);

        camera.setParameters(parameters);


        // The camera needs a preview target before startPreview; frames reach the screen through
        // the renderer fed by onPreviewFrame.
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        try {
            fCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        Rotation rotation = Rotation.NORMAL;
        switch (fOrientation) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
        }
        // Front-camera frames are mirrored horizontally by the renderer.
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mRenderer.setRotation(Rotation.NORMAL,flipHorizontal,false);


        camera.startPreview();
        fRecordFrameCount = 0;
        // startWriteThread opens the datasource's record file, so a datasource must be set by this
        // point.
        if (!fPhotoMode) {
            startWriteThread(dataHandler);
            fCamera.setPreviewCallback(this);
        }
        if (mFilter == null){
            mFilter = new GPUImageFilter();
        }
        mRenderer.setFilter(mFilter);
        // Continuous rendering begins only once the camera is streaming; release paths set it back
        // to on-demand.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }


    /**
     * The writer is stopped and joined before the files close so it never writes to a closed file;
     * counters and segment marks are then reset for a fresh session.
     */
    public void releaseCamera() {
        stopWriteThread();
        closePreviewFile();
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
     * Picks the first front-facing camera and leaves fCameraId unchanged if there is none; it
     * takes effect at the next updateCamera.
     */
    public void selectFrontCameraId() {
        for(int i=0; i<Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                fCameraId = i;
                break;
            }
        }
    }

    public void setDatasource(RawRecordDatasource dataHandler) {
        fAVFDatasource = dataHandler;
    }

    /**
     * No effect without an open camera or when the mode is not in the supported list.
     */
    public void setFlashMode(String flashMode) {
        if (fCamera != null) {
            Camera.Parameters parameters = fCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if ((flashModes != null) && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                fCamera.setParameters(parameters);
            }
        }
    }

    /**
     * on locks auto white balance; nothing changes if the camera lacks lock support.
     */
    public void setWhiteBalanceMode(boolean on) {
        if(fCamera!=null){
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(on);
                fCamera.setParameters(parameters);
            }
        }
    }
    /**
     * on locks auto exposure; nothing changes if the camera lacks lock support.
     */
    public void setExposureMode(boolean on) {
        if(fCamera!=null){
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(on);
                fCamera.setParameters(parameters);
            }
        }

    }
    /**
     * lock chooses fixed focus when available and otherwise leaves the mode as it is; unlocking
     * prefers continuous-picture focus and falls back to auto; runtime errors from the camera are
     * ignored.
     */
    public void setFocusMode(boolean lock){
        if(fCamera!=null){
            try {
                Camera.Parameters parameters = fCamera.getParameters();
                if(lock) {
                    List<String> modes = parameters.getSupportedFocusModes();
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    }
                } else {
                    List<String> modes = parameters.getSupportedFocusModes();
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                fCamera.setParameters(parameters);
            } catch (RuntimeException e){
            }
        }
    }

    public void setExposureAdjust(float exposure){
        if(fCamera!=null){
            Camera.Parameters parameters = fCamera.getParameters();
            Log.e("setExposureAdjust",""+parameters.getMinExposureCompensation()+"-"+parameters.getMaxExposureCompensation());
            if(exposure<0){
                // Maps exposure from -3..3 linearly onto the camera's compensation range: with min
                // -12, -1.5 gives -12 / 3 * -1.5 * -1 = -6, and with max 12, +1.5 gives 6.
                parameters.setExposureCompensation((int) (parameters.getMinExposureCompensation()/3.0f*exposure*-1));
                fCamera.setParameters(parameters);
            } else {
                parameters.setExposureCompensation((int) (parameters.getMaxExposureCompensation()/3.0f*exposure));
                fCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Sets the current zoom, makes it the ramp start, and recomputes the ramp target from
     * targetScale.
     */
    public void setZoom(float value){

        if(fCamera!=null){
            try{
                Camera.Parameters parameters = fCamera.getParameters();
                if (parameters.isZoomSupported()) {
                    parameters.setZoom((int) value);
                    startZoom = (int) value;
                    // Scale 1 targets the start and scale 10 the maximum: start 0, max 60 and
                    // scale 4 give 0 + (3 / 9) * 60 = 20.
                    targetZoom = startZoom + (int) (((targetScale-1.0f)/9.0f) * (getMaxZoom() - startZoom));
                    if(targetZoom>getMaxZoom()){
                        targetZoom = getMaxZoom();
                    }

                    try {
                        fCamera.setParameters(parameters);
                    } catch (Exception e) {
                    }

                }
            } catch (RuntimeException e){
            }

        }
    }

    private void changeZoom(){
        if(targetFrameCount<=0) return;
        // Linear ramp: start 0, target 30, 100 target frames and 50 written frames give 0 + 0.5 *
        // 30 = 15.
        float value = startZoom + ((float)fRecordFrameCount / (float)targetFrameCount) * (targetZoom-startZoom);
        if(fCamera!=null){
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isZoomSupported()) {
                parameters.setZoom((int) value);
                fCamera.setParameters(parameters);
            }
        }
        Log.e("Recorder","targetframe:"+targetFrameCount
                +",curFrame="
                +fRecordFrameCount
                +",curzoom="+ value);
    }

    /**
     * A scale of 0 sends the target to zoom 0; any other scale uses the same mapping as setZoom,
     * capped at the maximum.
     */
    public void setTargetScale(float scale){
        targetScale = scale;
        if(scale==0.0f) {
            targetZoom = 0;
        }else {
            targetZoom = startZoom + (int) (((targetScale-1.0f)/9.0f) * (getMaxZoom() - startZoom));
            if(targetZoom>getMaxZoom()){
                targetZoom = getMaxZoom();
            }
        }
        Log.e("Recorder","targetZoom="+targetZoom);

    }
    /**
     * Length of the zoom ramp in written frames; the ramp runs only while this is positive.
     */
    public void setTargetFrameCount(int frameCount){
        targetFrameCount = frameCount;
    }

    public int getZoom(){
        if(fCamera!=null){
            Camera.Parameters parameters = fCamera.getParameters();
            if (parameters.isZoomSupported()) {
                return parameters.getZoom();
            } else {
                return 0;
            }
        }
        return 0;
    }

    public int getMaxZoom(){
        if(fCamera!=null){
            try{
                Camera.Parameters parameters = fCamera.getParameters();
                if (parameters.isZoomSupported()) {
                    return parameters.getMaxZoom();
                } else {
                    return 0;
                }
            }catch (RuntimeException e){
                return 0;
            }

        }
        return 0;

    }


    /**
     * Read only when preview starts, so a change applies after the camera is reopened.
     */
    public void setPhotoMode(boolean photoMode){
        fPhotoMode = photoMode;
    }
    /**
     * The camera is released and reopened so preview and the frame size use the new dimensions;
     * the renderer's last image is dropped meanwhile.
     */
    public void setVideoSize(int width,int height){
        WIDTH = width;
        HEIGHT = height;
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        releaseCamera();
        mGlSurfaceView.requestLayout();
        mRenderer.deleteImage();
        updateCamera();
    }
    /**
     * Seconds between kept frames; read on every preview callback, so it applies at once.
     */
    public void setFrameInterval(float interval){
        timeFrameInterval = interval;
    }

    public void startRecording() throws Exception {
        fRecordingStartTime = -1L;  // this is fixed up on first frame
        fRecording = true;
        // Counting from now, the first frame is kept one full interval after recording starts,
        // e.g. 3 s later by default.
        lastShotTime = System.currentTimeMillis();
    }

    /**
     * Sizes frames from the current WIDTH and HEIGHT, opens the record file positioned after the
     * header, and starts the single thread that drains the queue into it.
     */
    private void startWriteThread(final RawRecordDatasource dataHandler) throws IOException {
        fFrameSize = (WIDTH * HEIGHT * 12) / 8 + 8;
        fNextPreviewFrameIndex = 0;
        fPreviewFrameSize = 0;

        fRecordRAF = new RandomAccessFile(dataHandler.getRecordFile(), "rw");
        // frames start after the 37-byte file header
        fRecordRAF.seek(RawRecordDataHandler.VIDEO_HEADER_SIZE);

        // Cleared by stopWriteThread; the loop checks it only when a poll comes back empty.
        fRunWriteThread = true;
        fException = null;
        fWriteThread = new Thread() {
            @Override
            public void run() {

                try {
                    byte[] data;
                    long timeStamp;
                    while (true) {
                        // The 100 ms timeout lets the thread notice the stop flag while the queue
                        // is empty.
                        QueueData queueData = fWriteQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (queueData != null) {
                            // Frames dequeued while not recording are discarded, so those still
                            // queued at a pause never reach the file.
                            if(fRecording){
                                data = queueData.getfData();
                                timeStamp = queueData.getfTimestamp();
                                // Pixel bytes then the 8-byte timestamp, matching fFrameSize so
                                // frame p starts at the header plus fFrameSize * p.
                                fRecordRAF.write(data);
                                fRecordRAF.writeLong(timeStamp);
                            fRecordFrameCount++;
                            }
                        }
                        else if (!fRunWriteThread) {
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    fException = ex;
                }
            }
        };
        fWriteThread.start();
    }

    /**
     * Stops keeping frames and marks the segment end with the current frame count and duration.
     */
    public void pauseRecording() {
        fRecording = false;

        SegmentData segmentData = new SegmentData(fRecordFrameCount, fRecordingDuration);
        fSegments.add(segmentData);
    }


    /**
     * At least one mark must exist, since removing index -1 throws; with two marks at 10 and 25
     * frames, deleting resets to 10 and seeks to the header plus 10 * fFrameSize.
     */
    public void deleteSegment() {
        fSegments.remove(fSegments.size()-1);
        if (fSegments.size() > 0) {
            SegmentData seg = fSegments.get(fSegments.size()-1);
            fRecordingDuration = seg.getfLastDuration();
            fRecordFrameCount = seg.getfLastFrameCount();
            try {
                // Later writes start at the restored frame, overwriting the deleted segment's
                // frames in place.
                fRecordRAF.seek(RawRecordDataHandler.VIDEO_HEADER_SIZE + (long) fFrameSize * fRecordFrameCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fRecordingDuration = 0;
            fRecordFrameCount = 0;
            try {
                fRecordRAF.seek(RawRecordDataHandler.VIDEO_HEADER_SIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops the frame flow and writer on the calling thread, then finishes the file on a pool
     * thread and reports to the listener on the UI thread.
     */
    public void stopRecording(final boolean addPreview, final long delay, final AsyncListener completionListener) {
        if (null != fCamera) {
            // Clearing the callback first means no new frames are queued while the writer is shut
            // down.
            fCamera.setPreviewCallback(null);
        }
        stopWriteThread();
        // The writer is already joined here, so the background task can read and rewrite the
        // record file by itself.
        fWriteQueue.clear();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Preview path: preview-ring frames followed by recorded frames are written to
                    // a fresh writer, then its header.
                    if (addPreview) {
                        RawWriter rawWriter = fAVFDatasource.openWriter();
                        // Holds pixel bytes only; each timestamp is read separately with readLong.
                        byte[] data = new byte[fFrameSize - 8];
                        // iterate ring buffer
                        int n = 0;
                        // A full ring starts at its oldest slot: with 6 slots and next index 4 the
                        // order is 4, 5, 0, 1, 2, 3; a partial ring starts at 0.
                        int i = (fPreviewFrameSize == fMaxPreviewFrame) ? fNextPreviewFrameIndex : 0;
                        long captureTime = 0;
                        long firstCaptureTime = -1;
                        for(int c=0; c<fPreviewFrameSize; c++, i++) {
                            if (i >= fMaxPreviewFrame) {
                                i = 0;
                            }
                            fPreviewRAF.seek(fFrameSize * i);
                            fPreviewRAF.read(data);
                            captureTime = fPreviewRAF.readLong();
                            if (firstCaptureTime == -1) {
                                firstCaptureTime = captureTime;
                            }
                            rawWriter.writeFrame(captureTime, data);
                            n ++;
                        }

                        // Recorded frames follow the ring, in file order after the header.
                        for (int p=0; p<fRecordFrameCount; p++) {
                            fRecordRAF.seek(RawRecordDataHandler.VIDEO_HEADER_SIZE + (long) fFrameSize * p);
                            fRecordRAF.read(data);
                            captureTime = fRecordRAF.readLong();
                            if (firstCaptureTime == -1) {
                                firstCaptureTime = captureTime;
                            }
                            rawWriter.writeFrame(captureTime, data);
                            n ++;
                        }

                        // Duration is the span between the first and last capture times among all
                        // copied frames.
                        rawWriter.writeVideoHeader(WIDTH, HEIGHT, n, TARGET_FRAME_RATE, firstCaptureTime, (int) (captureTime - firstCaptureTime),
                                fOrientation, 0, fFrontCamera);
                        rawWriter.close();
                    } else {
                        // Direct path: the header goes into the record file, which then becomes
                        // the video file.
                        RandomAccessFile raf = new RandomAccessFile(fAVFDatasource.getRecordFile(), "rw");
                        RawRecordDataHandler.writeVideoHeader(raf, WIDTH, HEIGHT, fRecordFrameCount, TARGET_FRAME_RATE, fRecordingStartTime, fRecordingDuration, fOrientation, 0, fFrontCamera);
                        raf.close();
                        // The old video file is deleted so the rename can take its name.
                        fAVFDatasource.getVideoFile().delete();
                        fAVFDatasource.getRecordFile().renameTo(fAVFDatasource.getVideoFile());
                    }
                    fRecording = false;
                } catch (Exception e) {
                    fException = e;
                    e.printStackTrace();
                    fRecording = false;
                }

                // Pads completion to at least delay ms after recording started: delay 2000 with a
                // start 500 ms ago sleeps 1500 ms; with a start time of -1 the result is negative
                // and nothing sleeps.
                long toSleep = delay - (System.currentTimeMillis() - fRecordingStartTime);
                if (delay > 0 && toSleep > 0) {
                    try {
                        Thread.sleep(toSleep);
                    } catch (Exception e1) {
                        // did not sleep - do not care?
                    }
                }
                return null;
            }

            // Runs on the UI thread after the background work, so files close only once writing is
            // done.
            protected void onPostExecute(Void void1) {
                super.onPostExecute(null);
                closePreviewFile();
                closeRecordFile();
                if (completionListener != null) {
                    completionListener.onResult(null);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private boolean fRunWriteThread;
    private Thread fWriteThread;


    /**
     * Hands frames from the camera callback thread to the writer thread; bounded to 60 by
     * onPreviewFrame, not by capacity.
     */
    private LinkedBlockingQueue<QueueData> fWriteQueue = new LinkedBlockingQueue<QueueData>();
    /**
     * Frames not taken yet are dropped; the writer finishes the one it holds and is joined, so it
     * is done with the record file before the file is read, closed or reopened.
     */
    private void stopWriteThread() {
        fRunWriteThread = false;
        if(null != fWriteThread) {
            fWriteQueue.clear();
            try {
                fWriteThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With the thread reference cleared, a later call such as from releaseCamera skips the
            // join.
            fWriteThread = null;
        }
    }

    /**
     * Cycles camera ids: with two cameras, id 1 becomes 0.
     */
    public void switchCamera(){
        fCameraId = (fCameraId + 1) % Camera.getNumberOfCameras();


        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        releaseCamera();
        mGlSurfaceView.requestLayout();
        mRenderer.deleteImage();
        // The new camera starts with a plain filter because preview installs one when mFilter is
        // null; the saved filter is reapplied 500 ms later.
        final GPUImageFilter savedFilter = mFilter;
        mFilter = null;
        updateCamera();
        Raw.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFilter(savedFilter);
            }
        },500);


    }
    /**
     * Advances to the next flash mode, wrapping at the end of FLASH_MODES, and returns the new
     * index.
     */
    public int switchFlash(){
        fFlashMode = (fFlashMode + 1) % FLASH_MODES.length;
        setFlashMode(FLASH_MODES[fFlashMode]);
        return fFlashMode;
	}
    /**
     * Opens and previews a camera only if none is open; failures are stored in fException rather
     * than thrown.
     */
    public void updateCamera(){
        if(fCamera==null){
            try {
                fCamera = Camera.open(fCameraId % Camera.getNumberOfCameras());
                fCameraInfo = new Camera.CameraInfo();
                // The overlay receives the same info object that getCameraInfo fills on the next
                // line.
                fOverlay.setCamera(fCamera, fCameraInfo);
                Camera.getCameraInfo(fCameraId % Camera.getNumberOfCameras(), fCameraInfo);
                this.preview(fCamera, fCameraInfo, fAVFDatasource);
                setFlashMode(FLASH_MODES[fFlashMode]);
                fOverlay.setEnabled(true);
            } catch (Exception e1) {
                fException = e1;
                e1.printStackTrace();
            }
        }

    }


    /**
     * One queued frame: the preview array as handed over, stored without a copy, and its capture
     * time in ms.
     */
    class QueueData {
        private final long fTimestamp;
        private byte[] fData;

        public QueueData(long timeStamp, byte[] data) {
            fTimestamp = timeStamp;
            fData = data;
        }

        public byte[] getfData() {
            return fData;
        }

        public long getfTimestamp() {
            return fTimestamp;
        }
    }
    /**
     * Filled when a camera opens and shared with the focus overlay.
     */
    private Camera.CameraInfo fCameraInfo;


}
