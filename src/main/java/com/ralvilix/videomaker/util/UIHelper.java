/*
 * Switches the status-bar icons of one activity's window between dark and light, through the
 * platform flag on API 23 and later and through two reflective vendor hooks; each call reads the
 * current flags and changes only its own bit.
 */
package com.ralvilix.videomaker.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark or light status-bar icons. The two vendor calls act only where that vendor's window flag
 * exists, and otherwise do nothing.
 */
public class UIHelper {

    public static void setStatusBarLightMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                // The light-status-bar flag asks for dark icons, so dark true sets it and false
                // clears it.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void setMeizuStatusBarDarkIcon(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag is a static field, read with a null target; its bit is then set or cleared
            // in this window's params while the other bits are kept.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, dark ? (value | bit) : (value & ~bit));
            // Writing the params back is what makes the window apply the changed flag.
            activity.getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }

    public static void setMiuiStatusBarDarkMode(Activity activity, boolean dark) {
        try {
            Window window = activity.getWindow();
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int bit = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask; with the mask limited to bit, passing bit
            // sets the flag and passing 0 clears it, leaving the other extra flags alone.
            setExtraFlags.invoke(window, dark ? bit : 0, bit);
        } catch (Exception ignored) {
        }
    }
}
