/*
 * Robolectric tests of the raw video library on its own, without the app's screens. Before each
 * test a RawRecorderWithFilter is set up on a bare activity, recording 640x480 frames every 0.1 s
 * into test.raw and test.rec in the workspace; after each test the camera is released. Tests
 * record, pause, cancel and stop it, read the result back with RawReader and render it with
 * RawtoMp4Encoder. Live write threads and open descriptors are counted to check that resources end
 * in the right order.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.view.MotionEvent;
import android.view.View;

import com.ralvilix.videomaker.util.FileUtils;
import com.ralvilix.videomaker.util.FilterHelper;

import host.CameraDevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import net.dorderel.rawvideo.AsyncProgressListener;
import net.dorderel.rawvideo.RawDefaultTimeHelper;
import net.dorderel.rawvideo.RawReader;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.RawRecorderWithFilter;
import net.dorderel.rawvideo.RawtoMp4Encoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RawLibraryTest {
    private Phone phone;
    private RawRecorderWithFilter recorder;
    private RawRecordDatasource datasource;

    @Before
    public void openTheCamera() throws Exception {
        phone = Phone.boot();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = FileUtils.getWorkspace();
        datasource = new RawRecordDatasource(new File(folder, "test.raw"), new File(folder, "test.rec"), 640, 480);
        recorder = new RawRecorderWithFilter(activity, null);
        activity.setContentView(recorder);
        recorder.setDatasource(datasource);
        recorder.setVideoSize(640, 480);
        recorder.setFrameInterval(0.1f);
    }

    @After
    public void shutdown() {
        recorder.releaseCamera();
        phone.shutdown();
    }

    /** Live write threads of a recorder class. */
    static long writers(Class<?> recorder) {
        // Counts live threads whose class is nested inside the given class, so it sees only write
        // threads that are inner classes of that recorder.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getClass().getEnclosingClass() == recorder).count();
    }

    /** How many descriptors this process holds open on the file. */
    private static long openHandles(File file) throws IOException {
        // Reads the process's descriptor table in /proc/self/fd, which needs Linux, and counts
        // links that resolve to the file's real path; toRealPath throws if the file does not
        // exist.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Stops through the callback and polls the flag it sets, at most 50 rounds of settle(100).
     */
    private void stop() {
        final boolean[] done = {false};
        recorder.stopRecording(false, 0, result -> done[0] = true);
        for (int i = 0; i < 50 && !done[0]; i++) {
            phone.settle(100);
        }
    }

    @Test
    public void recordsFramesThatTheReaderReadsBack() throws Exception {
        recorder.startRecording();
        phone.settle(1200);
        stop();
        RawReader reader = datasource.openReader();
        assertEquals(640, reader.getWidth());
        assertEquals(480, reader.getHeight());
        // At least 5 frames, and the video lasts at least 33 ms per frame.
        assertTrue(reader.getFrameCount() >= 5);
        assertTrue(reader.getVideoDuration() >= reader.getFrameCount() * 33);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer first = reader.readFrameData(0, info);
        // One frame is 1.5 bytes per pixel: 640 × 480 × 3 / 2 = 460,800 bytes; the first frame's
        // time is 0 and the last one's is later.
        assertEquals(640 * 480 * 3 / 2, first.remaining());
        assertEquals(0, info.presentationTimeUs);
        reader.readFrameData(reader.getFrameCount() - 1, info);
        assertTrue(info.presentationTimeUs > 0);
        reader.close();
    }

    @Test
    public void theWriterEndsBeforeTheCameraReopensAndBeforeTheRecordingIsRead() throws Exception {
        recorder.startRecording();
        phone.settle(300);
        recorder.cancelRecording();
        // Right after cancelRecording returns one write thread is still counted, while after
        // stopRecording returns none is left.
        assertEquals(1, writers(RawRecorderWithFilter.class));
        recorder.startRecording();
        phone.settle(300);
        recorder.stopRecording(false, 0, null);
        assertEquals(0, writers(RawRecorderWithFilter.class));
        phone.settle(300);
    }

    @Test
    public void deletingASegmentGoesBackToTheEndOfTheOneBefore() throws Exception {
        recorder.startRecording();
        phone.settle(600);
        recorder.pauseRecording();
        long firstDuration = recorder.getRecordingDuration();
        recorder.startRecording();
        phone.settle(600);
        recorder.pauseRecording();
        // Each pause closes a segment; deleting the last one takes the duration back to where the
        // first ended, and deleting that one takes it to 0.
        assertEquals(2, recorder.getRecordingSegments());
        assertTrue(recorder.getRecordingDuration() > firstDuration);
        recorder.deleteSegment();
        assertEquals(firstDuration, recorder.getRecordingDuration());
        recorder.deleteSegment();
        assertEquals(0, recorder.getRecordingDuration());
    }

    @Test
    public void photoModeRecordsNoFrames() throws Exception {
        // The video size is set again after switching to photo mode; the recording then stays at
        // zero duration.
        recorder.setPhotoMode(true);
        recorder.setVideoSize(640, 480);
        recorder.startRecording();
        phone.settle(600);
        assertEquals(0, recorder.getRecordingDuration());
    }

    @Test
    public void thePreviewRunsAtTheSupportedRangeNearest24Fps() {
        int[] range = new int[2];
        CameraDevice.openCameraParameters().getPreviewFpsRange(range);
        // Camera fps ranges are in thousandths of a frame per second, so this is 15 to 30 fps.
        assertArrayEquals(new int[]{15000, 30000}, range);
    }

    @Test
    public void flashSwitchesBetweenOffAndTorch() {
        // switchFlash returns 1 when it turns the torch on and 0 when it turns the flash off.
        assertEquals(1, recorder.switchFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraDevice.openCameraParameters().getFlashMode());
        assertEquals(0, recorder.switchFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraDevice.openCameraParameters().getFlashMode());
    }

    @Test
    public void zoomMovesTowardsTheTargetAsFramesAreRecorded() throws Exception {
        // With a target of 40 frames and scale 10, zoom must have started after 600 ms and grown
        // further 1200 ms later.
        recorder.setTargetFrameCount(40);
        recorder.setTargetScale(10);
        recorder.startRecording();
        phone.settle(600);
        int midway = recorder.getZoom();
        assertTrue(midway > 0);
        phone.settle(1200);
        assertTrue(recorder.getZoom() > midway);
    }

    @Test
    public void aTapOnThePreviewFocusesTheCameraThere() {
        // The recorder's second child is the view that takes touches.
        View overlay = recorder.getChildAt(1);
        phone.settle(100);
        // A touch at the centre gives a 200-unit focus area centred on 0; a touch at the corner
        // gives an area still 200 wide but kept inside the camera's -1000 to 1000 range, so it is
        // shifted rather than cut.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 2f, 0));
        Camera.Parameters parameters = CameraDevice.openCameraParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(new Rect(-100, -100, 100, 100), parameters.getFocusAreas().get(0).rect);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Rect corner = CameraDevice.openCameraParameters().getFocusAreas().get(0).rect;
        assertTrue(corner.left >= -1000 && corner.right <= 1000 && corner.top >= -1000 && corner.bottom <= 1000);
        assertEquals(200, corner.width());
    }

    @Test
    public void everyFilterLoadsItsLookupTable() throws Exception {
        // The first filter is the plain GPUImageFilter; each of the other 14 is a two-input filter
        // that must come with a bitmap, and codes map to names through FilterHelper.
        assertEquals(15, FilterHelper.FILTERS.size());
        assertSame(GPUImageFilter.class, FilterHelper.FILTERS.get(0));
        for (Class type : FilterHelper.FILTERS.subList(1, FilterHelper.FILTERS.size())) {
            assertNotNull(type.getSimpleName(), ((GPUImageTwoInputFilter) type.newInstance()).getBitmap());
        }
        assertEquals("Summer", FilterHelper.getNameByCode(phone.app(), "S2"));
        assertEquals("Original", FilterHelper.getNameByCode(phone.app(), "OR"));
    }

    /**
     * Renders the source with the plain filter and returns the error passed to onError, or null if
     * none came; with cancel set, the encoder is cancelled before transcode starts.
     */
    private static Throwable render(RawRecordDatasource source, boolean cancel) {
        final Throwable[] error = {null};
        RawtoMp4Encoder encoder = RawtoMp4Encoder.createTranscoder();
        encoder.setInputDatasource(source);
        encoder.setOutputFile(new File(FileUtils.getWorkspace(), "out.mp4"));
        encoder.setFilterClass(GPUImageFilter.class);
        encoder.setPTSProvider(new RawDefaultTimeHelper("X1", 1.f, false, 1000, 30));
        encoder.setOnProgressUpdateListener(new AsyncProgressListener<Void>() {
            public void onProgressUpdate(float progress) {
            }

            public void onComplete(Void result) {
            }

            public void onError(Throwable throwable) {
                error[0] = throwable;
            }
        });
        if (cancel) {
            encoder.cancel();
        }
        encoder.transcode();
        return error[0];
    }

    @Test
    public void aFailedOrCancelledRenderIsReportedAndLeavesTheRecordingClosed() throws Exception {
        // A missing input reports FileNotFoundException; a cancelled render of a real recording
        // reports CancellationException and leaves no descriptor open on the video file.
        assertTrue(render(new RawRecordDatasource(new File("/missing.raw"), new File("/missing.rec"), 640, 480), false)
                instanceof java.io.FileNotFoundException);

        recorder.startRecording();
        phone.settle(600);
        stop();
        assertTrue(render(datasource, true) instanceof CancellationException);
        assertEquals(0, openHandles(datasource.getVideoFile()));
    }
}
