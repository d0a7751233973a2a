/*
 * Shows a privacy text downloaded from a fixed HTTP address. onCreate locks portrait, styles the
 * status bar, then fetches the text on a thread-pool AsyncTask and posts it to the TextView on the
 * UI thread. onResume logs a screen view, and back leaves with a slide-out transition.
 */
package com.ralvilix.videomaker.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import java.net.URL;

public class PrivacyActivity extends AppCompatActivity {

	private TextView privacy_text;


	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		overridePendingTransition(R.anim.trans_left_in, 0);

		UIHelper.setStatusBarLightMode(this,false);
		UIHelper.setMeizuStatusBarDarkIcon(this, false);
		UIHelper.setMiuiStatusBarDarkMode(this, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.argb(0xFF, 0x00, 0xC6, 0xAC));
		}

		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		privacy_text = (TextView) findViewById(R.id.privacy_text);

		// Network access on the main thread throws NetworkOnMainThreadException, so the download
		// runs on a worker.
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				try {

					// readTextFromInternet catches its own download errors, so a failed download
					// still reaches the post below and sets an empty string.
					final String text = readTextFromInternet();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							privacy_text.setText(text);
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
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.trans_left_out);
	}

	/**
	 * Downloads the text and returns it, or "" if any step fails; errors are logged, not thrown.
	 * Only close() in the finally block can still throw to the caller.
	 */
	private String readTextFromInternet() throws Exception {
		String s = "";
		InputStream is = null;

		try {
			URL u = new URL("http://docs.example/privacy.txt");

			// This connection is opened and connected but not kept; openStream on the next call
			// opens its own.
			u.openConnection().connect();

			// download the file
			is = u.openStream();

			s = readTextFromStream(is);
		} catch (Exception e) {
			Log.e("ERROR DOWNLOADING", "Unable to download" + e.getMessage());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return s;
	}

	/**
	 * Same line reader as in LicenseActivity: each line gets "\n" appended, and an empty response
	 * gives "".
	 */
	private String readTextFromStream(InputStream is) throws Exception{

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

	@Override
	public void onResume() {
		super.onResume();

		mTracker.setScreenName("ActivityPrivacy");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
