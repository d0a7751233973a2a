/*
 * Robolectric tests of the camera screen, each run against a fresh Phone booted before it and shut
 * down after it. Most tests launch the app with permissions granted through start(), then drive it
 * by view id names (tap, row, touch, gesture). They check the HUD texts, view visibility, menu row
 * icons and the camera parameters the host CameraDevice reports. Settings made in one launch are
 * checked again after phone.closeAll() and a second start(), so those tests rely on the app
 * keeping them between launches.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilix.videomaker.view.RateDialog;

import host.CameraDevice;

import java.io.File;

import net.dorderel.rawvideo.RawRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = Phone.boot();
    }

    @After
    public void shutdown() {
        phone.shutdown();
    }

    /**
     * Launches the app and grants every permission request; the test about refused permissions
     * calls launchApp itself instead.
     */
    private void start() {
        phone.launchApp();
        phone.answerPermissions(true);
        phone.settle(500);
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * Returns null when no dialog is showing, otherwise every text in the dialog joined by
     * texts(), so callers can look for a phrase without knowing the dialog's layout.
     */
    private String dialogText() {
        Dialog dialog = Phone.showingDialog();
        return dialog == null ? null : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and gives each TextView's text followed by a newline; Button
     * extends TextView, so button labels are included, and views that are neither text nor groups
     * add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Reads the parameters from the host camera afresh on each call, so a test sees settings
     * applied since its previous read.
     */
    private Camera.Parameters camera() {
        return CameraDevice.openCameraParameters();
    }

    /**
     * Builds the row's view anew from the menu's adapter, with no view to recycle, and returns the
     * drawable resource the row's imgView was created from, so the icon reflects the adapter's
     * current state.
     */
    private int rowIcon(int row) {
        ListView list = (ListView) phone.find("pullDownMenu");
        View view = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) view.findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithItsLayoutAndHud() {
        start();
        // The defaults fit together: 30 min of shooting is 1800 s, which at one frame every 3 s is
        // 600 frames, and 600 frames give 20 s of video at 30 frames a second.
        assertEquals("Interval: 3.00 s", text("hud_frameInterval"));
        assertEquals("Shooting: 30min 0s", text("hud_shotDuration"));
        assertEquals("Video: 20.00 s", text("hud_videoDuration"));
        assertEquals(View.VISIBLE, phone.find("btnRecord").getVisibility());
        assertEquals(View.VISIBLE, phone.find("layerTips").getVisibility());
    }

    @Test
    public void menusApplyTheirRowsAndKeepIntervalAndExposureForTheNextStart() {
        start();
        // Each time menu choice takes two row picks; here rows 1 then 3 set the shooting time, and
        // rows 0 then 0 below set the 0.5 s interval checked after the restart.
        phone.tap("menuTime");
        phone.row("pullDownMenu", 1);
        phone.row("pullDownMenu", 3);
        assertEquals("Shooting: 1h 0min 0s", text("hud_shotDuration"));
        phone.tap("menuTime");
        phone.row("pullDownMenu", 0);
        phone.row("pullDownMenu", 0);
        // Same rule as the defaults: 3600 s of shooting at one frame every 0.5 s is 7200 frames,
        // and 7200 frames at 30 a second is 240 s.
        assertEquals("Video: 240.00 s", text("hud_videoDuration"));
        phone.tap("menuExp");
        phone.row("pullDownMenu", 2);
        assertEquals(2, camera().getExposureCompensation());

        // After a restart the interval and the exposure compensation come back, and the exposure
        // menu checks row 2 while row 5 stays blank.
        phone.closeAll();
        start();
        assertEquals("Interval: 0.50 s", text("hud_frameInterval"));
        assertEquals(2, camera().getExposureCompensation());
        phone.tap("menuExp");
        assertEquals(R.drawable.checked, rowIcon(2));
        assertEquals(R.drawable.blank, rowIcon(5));
    }

    @Test
    public void lockMenuLocksTheCameraAndMarksTheRow() {
        start();
        phone.tap("menuLock");
        // Row 0 starts with the unlock icon; picking it flips it to the lock icon, which is
        // checked after row 1 has locked white balance and exposure.
        assertEquals(R.drawable.ic_unlock, rowIcon(0));
        phone.row("pullDownMenu", 0);
        phone.tap("menuLock");
        phone.row("pullDownMenu", 1);
        assertTrue(camera().getAutoWhiteBalanceLock());
        assertTrue(camera().getAutoExposureLock());
        phone.tap("menuLock");
        assertEquals(R.drawable.ic_lock, rowIcon(0));
        phone.row("pullDownMenu", 2);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera().getFocusMode());
    }

    @Test
    public void aTapOnThePreviewFocusesThereClosesAnOpenMenuAndLeavesALockedFocus() {
        start();
        // Tapping the tips layer first hides it (see firstRunTipHidesForGood), so the later touch
        // reaches the preview.
        phone.tap("layerTips");
        phone.tap("menuTime");
        View preview = phone.find("cameraPreview");
        // A touch at the preview's centre gives a focus area centred on 0 in the camera's -1000 to
        // 1000 area coordinates, 200 units on each side, and closes the menu opened just before.
        phone.touch(preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getFocusMode());
        assertEquals(new Rect(-100, -100, 100, 100), camera().getFocusAreas().get(0).rect);
        assertEquals(View.INVISIBLE, phone.find("pullDownMenu").getVisibility());

        phone.tap("menuLock");
        // Row 2 of the lock menu fixes focus; a later touch must then leave the focus mode fixed
        // instead of switching it to auto.
        phone.row("pullDownMenu", 2);
        phone.touch(preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera().getFocusMode());
    }

    @Test
    public void pinchZoomsTheCamera() {
        start();
        phone.tap("layerTips");
        phone.gesture(1, true);
        assertTrue(camera().getZoom() > 0);
    }

    @Test
    public void leavingAndComingBackKeepsOneOrientationListener() {
        start();
        // Two leave and come-back rounds; the sensor manager must then hold exactly one listener,
        // so returning does not pile up listeners.
        for (int i = 0; i < 2; i++) {
            phone.leave();
            phone.comeBack();
            phone.settle(200);
        }
        SensorManager sensors = (SensorManager) phone.app().getSystemService(Context.SENSOR_SERVICE);
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void eachSizeChangeLeavesOneWriterForTheReopenedCamera() {
        start();
        // Two size changes in a row; after them only one RawRecorder write thread may be alive.
        phone.tap("menuDim");
        phone.row("pullDownMenu", 2);
        phone.tap("menuDim");
        phone.row("pullDownMenu", 1);
        assertEquals(1, RawLibraryTest.writers(RawRecorder.class));
    }

    @Test
    public void ratePromptShowsOnTheThirdStartOnly() {
        // Four launches with the app closed between them; only the third shows a RateDialog, and
        // any dialog shown is dismissed with Later so the next launch starts clean.
        for (int launch = 1; launch <= 4; launch++) {
            start();
            Dialog dialog = Phone.showingDialog();
            assertEquals("launch " + launch, launch == 3, dialog instanceof RateDialog);
            if (dialog != null) {
                phone.pressDialogButton("Later");
            }
            phone.closeAll();
        }
    }

    @Test
    public void refusedPermissionsAreExplainedAndOpenTheAppSettings() {
        // With permissions refused, the storage explanation comes first and the camera one follows
        // once its Open settings button is pressed.
        phone.launchApp();
        phone.answerPermissions(false);
        phone.settle(100);
        assertTrue(dialogText().contains("storage permission"));
        phone.pressDialogButton("Open settings");
        assertTrue(dialogText().contains("camera permission"));
        phone.pressDialogButton("Open settings");
        // The second recorded system intent comes from the camera dialog's Open settings and opens
        // the details page for the app's own package.
        Intent settings = phone.systemIntents().get(1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ralvilix.videomaker", settings.getDataString());
    }

    @Test
    public void firstRunTipHidesForGood() {
        start();
        phone.tap("layerTips");
        assertEquals(View.INVISIBLE, phone.find("layerTips").getVisibility());
        phone.closeAll();
        start();
        assertEquals(View.INVISIBLE, phone.find("layerTips").getVisibility());
    }

    @Test
    public void lapseTipToggles() {
        start();
        phone.tap("btnLapseTip");
        assertEquals(View.VISIBLE, phone.find("layerTips2").getVisibility());
        phone.tap("btnLapseTip");
        assertEquals(View.INVISIBLE, phone.find("layerTips2").getVisibility());
    }

    @Test
    public void storageNoticeShowsWhenSizeAndTimeNeedMoreThanIsFree() {
        // No notice at the default settings; dim row 0 together with time rows 1 and 5 and a 0.5 s
        // interval needs more space than is free.
        start();
        assertNull(Phone.showingDialog());
        phone.tap("menuDim");
        phone.row("pullDownMenu", 0);
        phone.tap("menuTime");
        phone.row("pullDownMenu", 1);
        phone.row("pullDownMenu", 5);
        phone.tap("menuTime");
        phone.row("pullDownMenu", 0);
        phone.row("pullDownMenu", 0);
        assertTrue(dialogText().contains("not enough free storage"));
    }

    @Test
    public void settingsPanelItemsAct() {
        start();
        phone.tap("menuMenu");
        phone.tap("itemRate");
        phone.pressDialogButton("Sure");
        // Rating goes through a dialog whose Sure button sends an intent to com.android.vending;
        // the intents from the three items are recorded in order at indices 0, 1 and 2.
        assertEquals("com.android.vending", phone.systemIntents().get(0).getComponent().getPackageName());
        phone.tap("menuMenu");
        phone.tap("itemFeedback");
        assertTrue(phone.systemIntents().get(1).getDataString().startsWith("mailto:"));
        phone.tap("menuMenu");
        phone.tap("itemShare");
        Intent chooser = phone.systemIntents().get(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A picture in SuperLapse/pictures/old on external storage; clearing the cache must remove
        // its whole folder.
        File picture = new File(Environment.getExternalStorageDirectory(), "SuperLapse/pictures/old/000001.jpg");
        picture.getParentFile().mkdirs();
        assertTrue(new File(picture.getPath()).getParentFile().exists());
        phone.tap("menuMenu");
        phone.tap("itemClearCache");
        assertFalse(picture.getParentFile().exists());
    }
}
