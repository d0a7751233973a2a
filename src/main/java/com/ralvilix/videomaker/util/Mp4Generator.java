/*
 * Runs one MP4 encode on a background thread and reports the outcome to a caller's listener on the
 * UI thread. generate configures a RawtoMp4Encoder with the filter class, output file, frame
 * source and timestamp provider, draws a logo into a full-frame watermark bitmap, adds optional
 * background music, and transcodes synchronously inside doInBackground. Encoder errors are saved
 * in a field, progress is relayed through publishProgress, and onPostExecute sends either the
 * error or the frame rate the encoder reports.
 */
package com.ralvilix.videomaker.util;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;

import com.ralvilix.videomaker.R;

import java.io.File;

import net.dorderel.rawvideo.AsyncProgressListener;
import net.dorderel.rawvideo.Raw;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.RawTimeHelper;
import net.dorderel.rawvideo.RawtoMp4Encoder;

public class Mp4Generator {

    /**
     * Encodes the recorded frames into an MP4 file with a logo watermark in the background.
     */
    public static AsyncTask generate(final File outputFile,
                                     final RawRecordDatasource datasource,
                                     final Class filterClass,
                                     final RawTimeHelper ptsProvider,
                                     final AsyncProgressListener progressListener,
                                     final AssetFileDescriptor fdBgm,
                                     final String font) {
        AsyncTask<Void, Float, Integer> task = new AsyncTask<Void, Float, Integer>() {

            // Set by the encoder's onError callback and read in onPostExecute and onCancelled; it
            // stays null if the encoder reports no error.
            private Throwable fException;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... params) {
                RawtoMp4Encoder mp4Encoder = RawtoMp4Encoder.createTranscoder();
                mp4Encoder.setFilterClass(filterClass);
                mp4Encoder.setOutputFile(outputFile);
                mp4Encoder.setInputDatasource(datasource);
                mp4Encoder.setPTSProvider(ptsProvider);
                mp4Encoder.setOnProgressUpdateListener(new AsyncProgressListener<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        fException = e;
                    }

                    @Override
                    public void onProgressUpdate(float percentage) {
                        // publishProgress hands the value to onProgressUpdate on the UI thread, so
                        // the caller's listener receives progress there.
                        publishProgress(percentage);
                    }

                    @Override
                    public void onComplete(Void result) {
                    }
                });

                int videoHeight = datasource.getVideoHeight();
                // The bitmap matches the frame size and is blank except for the logo in the
                // bottom-right corner, using ARGB_8888 when the drawable is not opaque so alpha is
                // kept. At height 720 the logo box is 132 by 30 pixels with 20 pixels to the right
                // and bottom edges; at width 1280 it spans x 1128 to 1260 and y 670 to 700.
                if (videoHeight == 720) {
                    Drawable drawable = AppCompatResources.getDrawable(Raw.CONTEXT, R.drawable.ic_logo_white);
                    Bitmap bitmap = Bitmap.createBitmap(datasource.getVideoWidth(), videoHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(datasource.getVideoWidth() - 152, videoHeight - 50, datasource.getVideoWidth() - 20, videoHeight - 20);
                    drawable.draw(canvas);
                    mp4Encoder.setBmpWaterMark(bitmap);
                } else {
                    Drawable drawable = AppCompatResources.getDrawable(Raw.CONTEXT, R.drawable.ic_logo_white);
                    Bitmap bitmap = Bitmap.createBitmap(datasource.getVideoWidth(), videoHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    // Any other height gets a 264 by 60 logo box with the same 20 pixel margins;
                    // at 1920 by 1080 it spans x 1636 to 1900 and y 1000 to 1060.
                    drawable.setBounds(datasource.getVideoWidth() - 284, videoHeight - 80, datasource.getVideoWidth() - 20, videoHeight - 20);
                    drawable.draw(canvas);
                    mp4Encoder.setBmpWaterMark(bitmap);
                }
                // Without a music descriptor the encoder is never given background music.
                if (fdBgm != null) {
                    mp4Encoder.setBackgroundMusic(fdBgm);
                }
                // Blocks until encoding ends; the returned frame rate becomes the argument of
                // onPostExecute.
                mp4Encoder.transcode();
                return mp4Encoder.getFPS();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // AsyncTask calls this instead of onPostExecute after a cancel, and it passes
                // along whatever error was stored, which may be null.
                progressListener.onError(fException);
            }

            @Override
            protected void onPostExecute(Integer fps) {
                super.onPostExecute(fps);
                // A stored error takes priority over the result, so the listener gets onError even
                // though transcode returned normally.
                if (fException != null) {
                    progressListener.onError(fException);
                } else {
                    progressListener.onComplete(fps);
                }
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                progressListener.onProgressUpdate(values[0]);
            }
        };

        // From API 11 the thread pool executor lets this task run alongside other AsyncTasks; the
        // task is returned so callers can cancel it.
        if (Build.VERSION.SDK_INT >= 11)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
        return task;
    }
}
