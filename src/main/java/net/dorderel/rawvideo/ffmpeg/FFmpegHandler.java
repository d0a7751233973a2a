/*
 * Writes the given argument array to the Android log at error level.
 */
package net.dorderel.rawvideo.ffmpeg;

import android.util.Log;

import java.util.Arrays;

public class FFmpegHandler {

    public void ffmpegMain(String[] args) {
        Log.e("FFmpegHandler", Arrays.toString(args));
    }

}
