/*
 * Robolectric tests of the privacy screen, the licence screen and CustomDialog. The screen tests
 * launch an activity and wait for its text to load before comparing it. The dialog test builds a
 * CustomDialog over the launched app and checks which parts it shows and how its buttons behave.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilix.videomaker.activity.LicenseActivity;
import com.ralvilix.videomaker.activity.PrivacyActivity;
import com.ralvilix.videomaker.view.CustomDialog;

import host.PrivacyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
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
     * Polls until the text is non-empty, at most 50 rounds of settle(100), and returns whatever is
     * there then, possibly empty.
     */
    private String textOnceLoaded(String id) {
        TextView view = (TextView) phone.find(id);
        for (int i = 0; i < 50 && view.getText().length() == 0; i++) {
            phone.settle(100);
        }
        return view.getText().toString();
    }

    @Test
    public void privacyScreenShowsTheDownloadedDocument() {
        phone.launch(new Intent(phone.app(), PrivacyActivity.class));
        // The text must match PrivacyServer's document exactly, and the back button must close the
        // only screen.
        assertEquals(PrivacyServer.DOCUMENT, textOnceLoaded("privacy_text"));
        phone.tap("btnBack");
        assertEquals(0, phone.screens());
    }

    @Test
    public void licenceScreenShowsTheLicenceAsset() {
        phone.launch(new Intent(phone.app(), LicenseActivity.class));
        String text = textOnceLoaded("open_source_license_text");
        assertTrue(text.contains("GPUImage for Android"));
        assertTrue(text.contains("Apache License, Version 2.0"));
    }

    @Test
    public void dialogShowsOnlyItsTitleAndNamedButtons() {
        phone.launchApp();
        // An array, so the lambda can write the pressed button id.
        final int[] pressed = {0};
        CustomDialog.Builder builder = new CustomDialog.Builder(phone.top());
        // A null title and an empty negative label leave no title view and no negative button, so
        // the content holds the message and then a row of two buttons.
        builder.setTitle(null);
        builder.setMessage("message");
        builder.setPositiveButton("Yes", (dialog, which) -> pressed[0] = which);
        builder.setNeutralButton("Later", null);
        builder.setNegativeButton("", null);
        CustomDialog dialog = builder.create();
        dialog.show();

        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("message", ((TextView) content.getChildAt(0)).getText().toString());
        LinearLayout buttons = (LinearLayout) content.getChildAt(1);
        assertEquals(2, buttons.getChildCount());
        ((Button) buttons.getChildAt(0)).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, pressed[0]);
        assertTrue(dialog.isShowing());
        ((Button) buttons.getChildAt(1)).performClick();
        assertFalse(dialog.isShowing());
    }
}
