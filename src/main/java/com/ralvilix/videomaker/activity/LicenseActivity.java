/*
 * Shows open-source license text read from a bundled asset. onCreate locks portrait, sets light
 * status-bar icons and a teal bar on Lollipop and later, then reads the asset on a thread-pool
 * AsyncTask and posts the text to the TextView on the UI thread. onResume logs a screen view, and
 * back leaves with a slide-out transition.
 */
package com.ralvilix.videomaker.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvilix.videomaker.MyApplication;
import com.ralvilix.videomaker.R;
import com.ralvilix.videomaker.util.UIHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseActivity extends AppCompatActivity {

	private TextView open_source_license_text;

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opensource);
		overridePendingTransition(R.anim.trans_left_in, 0);

		UIHelper.setStatusBarLightMode(this, false);
		UIHelper.setMeizuStatusBarDarkIcon(this, false);
		UIHelper.setMiuiStatusBarDarkMode(this, false);

		// setStatusBarColor exists only from API 21, so older versions keep the theme's bar color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.argb(0xFF, 0x00, 0xC6, 0xAC));
		}

		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		open_source_license_text = (TextView) findViewById(R.id.open_source_license_text);

		// The asset is read off the main thread; a read error is only printed, and the text view
		// is left empty.
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				// If readTextFromStream throws, the stream is not closed here.
				try {

					InputStream is = getAssets().open("License_20170521.txt");
					final String text = readTextFromStream(is);
					is.close();

					// Views may only be changed on the UI thread, so the text is posted back
					// rather than set from the worker.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							open_source_license_text.setText(text);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		mTracker.setScreenName("ActivityLicense");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onBackPressed() {
		// The exit transition is set after super.onBackPressed, which has already called finish().
		super.onBackPressed();
		overridePendingTransition(0, R.anim.trans_left_out);
	}

	/**
	 * Reads line by line and adds "\n" after each line, so line endings become "\n" and the result
	 * ends with one; an empty stream gives "".
	 */
	private String readTextFromStream(InputStream is) throws Exception {

		InputStreamReader reader = new InputStreamReader(is);
		BufferedReader reader2 = new BufferedReader(reader);
		StringBuffer strlines = new StringBuffer("");
		String line;
		while ((line = reader2.readLine()) != null) {
			strlines.append(line);
			strlines.append("\n");
		}
		return strlines.toString();
	}


}
