package com.ralvilix.videomaker;

import android.app.Activity;
import android.content.Intent;

import com.ralvilix.videomaker.activity.ActivityEditor;
import com.ralvilix.videomaker.util.FileUtils;

import java.io.File;

import net.dorderel.rawvideo.AsyncListener;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.RawRecorderWithFilter;

/**
 * The raw library's example, as the README shows it: RawRecorderWithFilter records camera frames
 * into a raw datasource, and the finished recording opens in the editor.
 */
public class RawLibraryExample {
    private final Activity activity;
    private final RawRecordDatasource datasource;
    private final RawRecorderWithFilter recorder;

    public RawLibraryExample(Activity activity) {
        this.activity = activity;
        File folder = FileUtils.getWorkspace();
        datasource = new RawRecordDatasource(new File(folder, "example.raw"), new File(folder, "example.rec"), 640, 480);
        recorder = new RawRecorderWithFilter(activity, null);
        activity.setContentView(recorder);
    }

    /** Opens the camera at 640x480 and records one frame every 0.1 s. */
    public void start() throws Exception {
        recorder.setDatasource(datasource);
        recorder.setVideoSize(640, 480);
        recorder.setFrameInterval(0.1f);
        recorder.startRecording();
    }

    /** Writes the raw file, then starts the editor with it. */
    public void stop() {
        recorder.stopRecording(false, 0, new AsyncListener<Void>() {
            @Override
            public void onResult(Void result) {
                Intent intent = new Intent(activity, ActivityEditor.class);
                intent.putExtra("datasource", datasource);
                activity.startActivity(intent);
            }
        });
    }
}
