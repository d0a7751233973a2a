/*
 * Robolectric tests of the editor screen. Before each test a fresh Phone runs RawLibraryExample,
 * which records camera frames into a raw datasource and opens ActivityEditor with it, so every
 * test starts on the editor with a real recording. Tests reach the playing RawPlayer through the
 * RawVideoView inside videoEditor and check filter, speed, music, leaving and rendering. Rendering
 * is checked through the saved MP4's sample counts per track.
 */
package com.ralvilix.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar2;
import com.ralvilix.videomaker.activity.ActivityEditor;
import com.ralvilix.videomaker.util.FileUtils;
import com.ralvilix.videomaker.view.RawVideoView;

import host.MuxerSamples;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import net.dorderel.rawvideo.RawPlayer;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.filter.Filter001;
import net.dorderel.rawvideo.filter.Filter015;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Phone phone;
    /**
     * Every MediaPlayer created during a test, in creation order, collected by the shadow's create
     * listener registered in openARecording; the music tests take the last one as the track just
     * started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The raw library's example records a recording and opens it in the editor. */
    @Before
    public void openARecording() throws Exception {
        phone = Phone.boot();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        phone.runRawLibraryExample(1500);
        phone.settle(300);
    }

    @After
    public void shutdown() {
        phone.shutdown();
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private RawPlayer player() {
        View editor = phone.find("videoEditor");
        // The editor's first child is taken to be the RawVideoView holding the player.
        return ((RawVideoView) ((android.view.ViewGroup) editor).getChildAt(0)).getPlayer();
    }

    @Test
    public void playsTheRecording() {
        String before = text("txtTimeDuration");
        phone.settle(300);
        // The duration text must change while playing, and the player must have at least 5 frames.
        assertNotEquals(before, text("txtTimeDuration"));
        assertTrue(player().getRawFrameCount() >= 5);
    }

    @Test
    public void anEditorWhoseRecordingCannotBeOpenedClosesAtOnce() {
        File folder = FileUtils.getWorkspace();
        Intent intent = new Intent(phone.app(), ActivityEditor.class);
        // Files that were never written, so this datasource cannot be opened.
        intent.putExtra("datasource", new RawRecordDatasource(new File(folder, "gone.raw"), new File(folder, "gone.rec"), 640, 480));
        phone.launch(intent);
        // The setup leaves two screens (backAsksBeforeLeaving drops to one on discard), so the
        // count staying at two with an editor on top means the new editor has closed again.
        assertEquals(2, phone.screens());
        assertTrue(phone.top() instanceof ActivityEditor);
    }

    @Test
    public void filterRowAndSwipeSwitchTheFilterAndShowIt() {
        phone.tap("menuFilter");
        // Picking row 3 shows its code and name at once; the player's filter is checked only after
        // settling, and a swipe then moves to the filter coded B2.
        phone.row("filterList", 3);
        assertEquals("B1", text("filterCode"));
        assertEquals("Bar", text("filterName"));
        phone.settle(100);
        assertTrue(player().getFilter() instanceof Filter015);
        phone.tap("menuFilter");
        phone.gesture(-1, false);
        assertEquals("B2", text("filterCode"));
        phone.settle(100);
        assertTrue(player().getFilter() instanceof Filter001);
    }

    @Test
    public void speedItemsChangeTheProviderAndItsHighlight() {
        phone.tap("menuSpeed");
        // Item 5 gives the X3 provider and takes the selected background, while other items keep
        // the selector; item 1 gives 1/3.
        phone.tap("menuitemSpeed5");
        assertEquals("X3", player().getPTSProvider().getTitle());
        assertEquals(R.drawable.bg_submenuitem_selected, shadowOf(phone.find("menuitemSpeed5").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.selector_submenuitem, shadowOf(phone.find("menuitemSpeed3").getBackground()).getCreatedFromResId());
        phone.tap("menuitemSpeed1");
        assertEquals("1/3", player().getPTSProvider().getTitle());
    }

    @Test
    public void musicRowPlaysItsTrackAndNoMusicStopsIt() {
        phone.tap("menuMusic");
        // Row 2 starts a track whose title shows in the filterCode label; row 0 must release that
        // player, leaving it in END.
        phone.row("bgmList", 2);
        MediaPlayer track = players.get(players.size() - 1);
        assertTrue(track.isPlaying());
        assertEquals("Lonely Witch", text("filterCode"));
        phone.row("bgmList", 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
    }

    @Test
    public void backAsksBeforeLeaving() {
        phone.back();
        // Cancel keeps the editor; Discard video closes it, leaving one screen.
        assertNotNull(Phone.showingDialog());
        phone.pressDialogButton("Cancel");
        assertTrue(phone.top() instanceof ActivityEditor);
        phone.back();
        phone.pressDialogButton("Discard video");
        assertEquals(1, phone.screens());
    }

    @Test
    public void finishRendersWithSpeedAndMusicSavesTheVideoAndItsShareButtonsAct() {
        phone.tap("menuSpeed");
        phone.tap("menuitemSpeed1");
        phone.tap("menuMusic");
        phone.row("bgmList", 2);
        // Read before finishing, because the expected video sample count below is derived from it.
        long targetMs = player().getPTSProvider().getTargetDuration();
        phone.tap("btnFinish");
        // Polls for the finish dialog, at most 50 rounds of settle(100).
        for (int i = 0; i < 50 && Phone.showingDialog() == null; i++) {
            phone.settle(100);
        }
        assertEquals(100f, ((CircularProgressBar2) phone.find("progressRender")).getProgress(), 0);
        phone.pressDialogButton("OK");
        assertEquals(View.VISIBLE, phone.find("layerShare").getVisibility());
        // The render is registered in the media library inside the SuperLapse folder, and it has
        // an audio track from the chosen music.
        ContentValues entry = phone.mediaLibrary().rows().get(0);
        File video = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("SuperLapse", video.getParentFile().getName());
        // Frames at 0, 33, 66 ms and so on, up to and including the target duration.
        assertEquals(Integer.valueOf((int) (targetMs / 33 + 1)), MuxerSamples.samples(video).get("video/avc"));
        assertTrue(MuxerSamples.samples(video).get("audio/mp4a-latm") > 0);

        // shareToFacebook answers with a dialog; shareToSnapchat sends a chooser whose ACTION_SEND
        // streams the rendered file; shareToReshot closes the editor.
        phone.tap("shareToFacebook");
        phone.pressDialogButton("OK");
        phone.tap("shareToSnapchat");
        Intent share = phone.systemIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(video.getName()));
        phone.tap("shareToReshot");
        assertEquals(1, phone.screens());
    }
}
