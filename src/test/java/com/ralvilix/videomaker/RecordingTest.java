/*
 * Robolectric tests of recording through the app's camera screen and the share screen that follows
 * it. Setup launches the app with permissions granted, hides the tips and selects 1080P with one
 * frame every 0.5 s. A tap on btnRecord starts recording and a second tap stops it, after which
 * the share screen holds the RawRecordDatasource as its datasource extra. Tests compare the
 * numbered pictures in the record folder with the video samples and check the media library entry,
 * sharing, reshooting, pausing, discarding, a failed start and the power-save masks.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.ralvilix.videomaker.activity.ActivityCamera;
import com.ralvilix.videomaker.activity.ActivityShare;
import com.ralvilix.videomaker.util.FileUtils;

import java.io.File;
import java.util.Arrays;

import net.dorderel.rawvideo.RawRecordDatasource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * One 1920x1080 frame at 1.5 bytes per pixel: 1920 × 1080 × 3 / 2 = 3,110,400 bytes.
     */
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;

    private Phone phone;

    /** 1080P, every 0.5 s. */
    @Before
    public void startAtHalfSecondInterval() throws Exception {
        phone = Phone.boot();
        phone.launchApp();
        phone.answerPermissions(true);
        phone.settle(500);
        phone.tap("layerTips");
        phone.tap("menuDim");
        // Dim row 1 is 1080P, and time rows 0 then 0 set the 0.5 s interval.
        phone.row("pullDownMenu", 1);
        phone.tap("menuTime");
        phone.row("pullDownMenu", 0);
        phone.row("pullDownMenu", 0);
    }

    @After
    public void shutdown() {
        phone.shutdown();
    }

    private String timeText() {
        return ((TextView) phone.find("txtTimeDuration")).getText().toString();
    }

    private RawRecordDatasource recordAndStop(long ms) {
        phone.tap("btnRecord");
        phone.settle(ms);
        return stopAndOpenShare();
    }

    private RawRecordDatasource stopAndOpenShare() {
        phone.tap("btnRecord");
        // Polls until the share screen is on top, at most 50 rounds of settle(100), then takes its
        // datasource; if it never comes, the extra is read from whatever screen is on top.
        for (int i = 0; i < 50 && !(phone.top() instanceof ActivityShare); i++) {
            phone.settle(100);
        }
        return (RawRecordDatasource) phone.top().getIntent().getSerializableExtra("datasource");
    }

    /**
     * The write thread saves a picture, then encodes it only if still recording: a picture taken
     * as the recording pauses or stops may be saved without its sample.
     */
    private static void assertOneSamplePerPicture(RawRecordDatasource datasource, int pictures, int cutShort) {
        // The video file must hold a whole number of frames, and at most cutShort pictures may
        // lack their sample; with 5 pictures and cutShort 1 that allows 4 or 5 samples.
        long samples = datasource.getVideoFile().length() / FRAME_BYTES;
        assertEquals(0, datasource.getVideoFile().length() % FRAME_BYTES);
        assertTrue(samples + " samples, " + pictures + " pictures", samples <= pictures && samples >= pictures - cutShort);
    }

    private static String[] pictures(RawRecordDatasource datasource) {
        // The record file is a folder of pictures; names are sorted so the first and last can be
        // compared with the numbering.
        String[] names = datasource.getRecordFile().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void recordingSavesNumberedPicturesAndOneVideoSamplePerPicture() {
        phone.tap("btnRecord");
        phone.settle(1200);
        // The time text and the record button's progress ring must both have moved on between 1200
        // ms and 2700 ms.
        String early = timeText();
        float earlyRing = ((CircularProgressBar) phone.find("btnRecord")).getProgress();
        phone.settle(1500);
        assertNotEquals(early, timeText());
        assertTrue(((CircularProgressBar) phone.find("btnRecord")).getProgress() > earlyRing);

        RawRecordDatasource datasource = stopAndOpenShare();
        String[] pictures = pictures(datasource);
        assertTrue(pictures.length >= 3);
        // Names are six-digit numbers from 000001 up to the count of pictures.
        assertEquals("000001.jpg", pictures[0]);
        assertEquals(String.format("%06d.jpg", pictures.length), pictures[pictures.length - 1]);
        assertOneSamplePerPicture(datasource, pictures.length, 1);
    }

    @Test
    public void shareScreenShowsTheFirstPictureAndRegistersTheVideo() {
        RawRecordDatasource datasource = recordAndStop(1500);
        phone.settle(300);
        assertNotNull(((ImageView) phone.find("firstFrame")).getDrawable());
        ContentValues entry = phone.mediaLibrary().rows().get(0);
        // The media library entry points at the raw datasource's video file, with type video/mp4.
        assertEquals(datasource.getVideoFile().getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("video/mp4", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void shareButtonsUseTheInstalledAppOrSayItIsMissing() {
        RawRecordDatasource datasource = recordAndStop(1000);
        phone.settle(2000);
        // shareToFacebook, with its app not installed, shows a dialog.
        phone.tap("shareToFacebook");
        assertNotNull(Phone.showingDialog());
        phone.pressDialogButton("OK");

        // Once this package is installed, its button targets it with a content URI from the app's
        // file provider; shareToSnapchat sends the same stream with no package set.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(phone.app().getPackageManager()).installPackage(instagram);
        phone.tap("shareToInstagram");
        phone.tap("shareToSnapchat");
        Intent toInstagram = phone.systemIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Intent toAny = phone.systemIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", toInstagram.getPackage());
        Uri stream = toInstagram.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ralvilix.videomaker.fileprovider/superlapse/" + datasource.getVideoFile().getName(), stream.toString());
        assertNull(toAny.getPackage());
        assertEquals(stream, toAny.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reshootReturnsToTheCameraWhichRecordsIntoNewFiles() {
        RawRecordDatasource first = recordAndStop(1000);
        // Reshooting returns to the camera, and the next recording uses new video and record files
        // that hold data.
        phone.tap("shareToReshot");
        assertTrue(phone.top() instanceof ActivityCamera);
        RawRecordDatasource second = recordAndStop(1000);
        assertNotEquals(first.getVideoFile(), second.getVideoFile());
        assertNotEquals(first.getRecordFile(), second.getRecordFile());
        assertTrue(second.getVideoFile().length() > 0);
    }

    @Test
    public void pausingWhileRecordingGoesOnRecordingIntoTheSameVideoOnResume() {
        phone.tap("btnRecord");
        phone.settle(1200);
        // Leaving mid-recording and coming back ends in one datasource; the pause and the stop may
        // each leave one picture without a sample, hence the allowance of 2.
        phone.leave();
        phone.settle(300);
        phone.comeBack();
        phone.settle(1500);
        RawRecordDatasource datasource = stopAndOpenShare();
        String[] pictures = pictures(datasource);
        assertTrue(pictures.length >= 4);
        assertOneSamplePerPicture(datasource, pictures.length, 2);
    }

    @Test
    public void backWhileRecordingAsksBeforeDiscarding() {
        phone.tap("btnRecord");
        phone.settle(600);
        TextView time = (TextView) phone.find("txtTimeDuration");
        // Back while recording asks first; after Discard no screen is left, and the time text must
        // stay frozen over the next 1200 ms.
        phone.back();
        assertNotNull(Phone.showingDialog());
        phone.pressDialogButton("Discard");
        assertEquals(0, phone.screens());
        String shown = time.getText().toString();
        phone.settle(1200);
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void aRecordingThatCannotStartLeavesTheScreenAsItWas() throws Exception {
        // The storage is gone: the SuperLapse folder's path is taken by a file.
        File folder = FileUtils.getWorkspace();
        // With the folder's path taken by a file, recording cannot start and the screen must stay
        // as it was: keep-screen-on cleared, toolbar visible and timer not visible.
        FileUtils.deleteFile(folder);
        assertTrue(folder.createNewFile());
        phone.tap("btnRecord");
        phone.settle(1200);
        assertEquals(0, phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, phone.find("toolbarTop").getVisibility());
        assertNotEquals(View.VISIBLE, phone.find("txtTimeDuration").getVisibility());
    }

    @Test
    public void powerSaveMasksCoverTheScreenAndOpenAgain() {
        phone.tap("btnRecord");
        phone.settle(300);
        phone.tap("btnPowerSave");
        phone.settle(600);
        // Power save closes the two masks to half the screen height each, covering it, and a
        // second tap opens them back to 0.
        int half = phone.top().getResources().getDisplayMetrics().heightPixels / 2;
        assertEquals(half, phone.find("maskTop").getHeight());
        assertEquals(half, phone.find("maskBottom").getHeight());
        phone.tap("btnPowerSave");
        phone.settle(600);
        assertEquals(0, phone.find("maskTop").getHeight());
    }
}
