/*
 * Builds paths inside a fixed folder on external storage, creating that folder on every call. The
 * name helpers pick a timestamped name at minute resolution and add _1, _2 and so on until no file
 * with that name exists; they return the path without creating it, so two calls in the same minute
 * before anything is written get the same name. clearPicture and deleteFile empty the pictures
 * subfolder recursively.
 */
package com.ralvilix.videomaker.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public class FileUtils {

    public static File getExternalEncodingFile(String prefix, String extension) {
        String dirname = "SuperLapse";
        File dir = new File(Environment.getExternalStorageDirectory(), dirname);
        dir.mkdirs();
        // For prefix VID_ and extension .mp4 the first try is VID_ plus the yyMMdd_HHmm stamp plus
        // .mp4, then the same name with _1, _2 and so on before the extension.
        String suffix = new SimpleDateFormat("yyMMdd_HHmm").format(System.currentTimeMillis());
        File testFile = new File(dir, prefix + suffix + extension);
        int index = 1;
        while (testFile.exists()) {
            testFile = new File(dir, prefix + suffix + "_" + index + extension);
            index++;
        }
        return testFile;
    }

    public static File getExternalPictureDirectory() {
        String dirname = "SuperLapse";
        File dir = new File(Environment.getExternalStorageDirectory(), dirname);
        dir.mkdirs();
        File pictureDir = new File(dir, "pictures");
        pictureDir.mkdirs();
        String suffix = new SimpleDateFormat("yyMMdd_HHmm").format(System.currentTimeMillis());
        File testFile = new File(pictureDir, suffix);
        int index = 1;
        while (testFile.exists()) {
            testFile = new File(pictureDir, suffix + "_" + index);
            index++;
        }
        return testFile;
    }

    public static File getExternalGifFile() {
        String dirname = "SuperLapse";
        File dir = new File(Environment.getExternalStorageDirectory(), dirname);
        dir.mkdirs();
        // Fixed name with no exists check, so every caller gets the same path.
        File testFile = new File(dir, "animate.gif");
        return testFile;
    }

    public static File getWorkspace() {
        String dirname = "SuperLapse";
        File dir = new File(Environment.getExternalStorageDirectory(), dirname);
        dir.mkdirs();
        return dir;
    }

    public static void clearPicture() {
        String dirname = "SuperLapse";
        File dir = new File(Environment.getExternalStorageDirectory(), dirname);
        dir.mkdirs();
        File pictureDir = new File(dir, "pictures");
        File[] files = pictureDir.listFiles();
        // The pictures directory may not exist yet
        if (files == null)
            return;
        for (File f : files) {
            deleteFile(f);
        }
    }

    public static boolean deleteFile(File file) {
        if (!file.exists())
            return false;

        if (file.isFile()) {
            return file.delete();
        }

        // Directories are emptied first because File.delete fails on a non-empty directory;
        // failures on children are not reported, only the final delete result is returned.
        for (File f : file.listFiles())
            deleteFile(f);

        return file.delete();
    }
}
