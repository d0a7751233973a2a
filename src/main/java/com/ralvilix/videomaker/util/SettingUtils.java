/*
 * Every accessor opens the same private preferences file through preferences(ctx) and reads or
 * writes one key, so callers share a value only by using the same key string.
 */
package com.ralvilix.videomaker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept across launches in the app's shared preferences.
 */
public class SettingUtils {
    private static final String PREFERENCES = "settings";

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanSetting(Context ctx, String key, boolean defaultValue) {
        return preferences(ctx).getBoolean(key, defaultValue);
    }

    public static float getFloatSetting(Context ctx, String key, float defaultValue) {
        return preferences(ctx).getFloat(key, defaultValue);
    }

    public static long getLongSetting(Context ctx, String key) {
        // A key that was never written reads as 0.
        return preferences(ctx).getLong(key, 0);
    }

    public static void setSetting(Context ctx, String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after this call already sees the new value.
        preferences(ctx).edit().putBoolean(key, value).apply();
    }

    public static void setSetting(Context ctx, String key, float value) {
        preferences(ctx).edit().putFloat(key, value).apply();
    }

    public static void setSetting(Context ctx, String key, long value) {
        preferences(ctx).edit().putLong(key, value).apply();
    }
}
