package net.dorderel.rawvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide state of the raw library: the application context and a main-thread handler.
 * The application calls init before any screen runs.
 */
public class Raw {
	public static Context CONTEXT;
	public static Handler HANDLER;

	public static void init(Context context) {
		CONTEXT = context.getApplicationContext();
		HANDLER = new Handler(Looper.getMainLooper());
	}

	public static double clamp(double value, double minimum, double maximum) {
		return value < minimum ? minimum : (value > maximum ? maximum : value);
	}
}
