package com.ralvilix.videomaker;

import static org.junit.Assert.assertNotNull;

import com.ralvilix.videomaker.activity.ActivityCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityCamera a = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        assertNotNull(a.findViewById(R.id.btnRecord));
    }
}
