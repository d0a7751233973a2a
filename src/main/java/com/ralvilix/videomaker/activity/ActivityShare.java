/*
 * Shows the finished video after recording, registers it with the device media library and offers
 * share buttons. onCreate reads the recording from the intent's "datasource" extra, shows its
 * first frame and fits the editor view to a centred 16:9 box. Only on a fresh start (no saved
 * state) does it load an interstitial ad and call saveToLocal, so recreation does not save or show
 * an ad again. One second later layoutSubViews chains three animations: shrink the editor, slide
 * it down, then fit the border view to it and fade in the share layer. Each share button hands the
 * file to another app through a FileProvider content URI.
 */
package com.ralvilix.videomaker.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvilix.videomaker.MyApplication;
import com.ralvilix.videomaker.R;
import com.ralvilix.videomaker.util.PixelUtil;
import com.ralvilix.videomaker.view.CustomDialog;

import java.io.File;

import net.dorderel.rawvideo.RawRecordDatasource;

public class ActivityShare extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout editor;

    /**
     * The video file from the datasource; saveToLocal registers it and every share method passes
     * it to FileProvider.
     */
    private File encodingFile;

    /**
     * Created in saveToLocal and read by its own scan callbacks and by onDestroy, so it must be
     * assigned before connect() is called.
     */
    private MediaScannerConnection mediaScannerConnection;

    private RawRecordDatasource fDatasource;

    /**
     * Set to true once saveToLocal has run.
     */
    private boolean boolSavedVideo = false;

    /**
     * Holds the share buttons; kept invisible until the last animation in layoutSubViews fades it
     * in.
     */
    private RelativeLayout layerShare;

    private InterstitialAd mInterstitialAd;

    private Tracker mTracker;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the window starts in landscape, which
        // is what the 16:9 layout assumes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);
        overridePendingTransition(R.anim.trans_fade_in, 0);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        boolSavedVideo = false;

        editor = (RelativeLayout) findViewById(R.id.videoEditor);

        // The caller must put a serializable RawRecordDatasource under "datasource"; without it
        // the next line throws NullPointerException.
        fDatasource = (RawRecordDatasource) getIntent().getSerializableExtra("datasource");
        encodingFile = fDatasource.getVideoFile();


        ((ImageView) findViewById(R.id.firstFrame)).setImageURI(Uri.fromFile(fDatasource.getFirstPictureFile()));


        layerShare = (RelativeLayout) findViewById(R.id.layerShare);
        // INVISIBLE rather than GONE keeps the layer in the layout, so the share toolbar already
        // has a position when ThumbAnim measures against it.
        layerShare.setVisibility(View.INVISIBLE);
        findViewById(R.id.shareToFacebook).setOnClickListener(this);
        findViewById(R.id.shareToInstagram).setOnClickListener(this);
        findViewById(R.id.shareToGoogleplus).setOnClickListener(this);
        findViewById(R.id.shareToSnapchat).setOnClickListener(this);
        findViewById(R.id.shareToReshot).setOnClickListener(this);

        // savedInstanceState is null only on first creation, so the ad and the media-library save
        // happen once per share session, not again after recreation.
        if (savedInstanceState == null) {
            AdRequest.Builder mInterstitialAdBuilder = new AdRequest.Builder();
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.loadAd(mInterstitialAdBuilder.build());
            mInterstitialAd.setAdListener(new AdListener() {

                // The ad is shown as soon as it loads; the listener is set after loadAd, so it
                // depends on loading finishing asynchronously.
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });

            saveToLocal();
        }

        // Runs before the delayed animation so ThumbAnim starts from the 16:9 box rather than the
        // layout's default size.
        layoutPlayerAndMask();

        // ThumbAnim reads the editor's width, height and position in its constructor, which are
        // zero before layout; the one-second delay lets the size set in layoutPlayerAndMask take
        // effect first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutSubViews();
            }
        }, 1000);

    }


    /**
     * Chains animations through their end callbacks: ThumbAnim (600 ms) shrinks the editor,
     * PosAnim (300 ms) moves it down 20 dp, then the border is matched to the editor and AlphaAnim
     * (800 ms) fades in the share layer. Each step starts only after the one before ends, so every
     * step reads the editor's final bounds from the step before.
     */
    public void layoutSubViews() {
        ThumbAnim animation = new ThumbAnim(editor);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The start Y is read here, after the shrink, so the slide begins at the position
                // ThumbAnim left the view.
                PosAnim posAnimation = new PosAnim(editor, editor.getY(), editor.getY() + PixelUtil.dip2px(ActivityShare.this, 20));
                posAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        View videoBorder = findViewById(R.id.videoBorder);

                        // The border copies the editor's final size and position only now, when
                        // both animations have finished moving it.
                        videoBorder.getLayoutParams().height = editor.getHeight();
                        videoBorder.getLayoutParams().width = editor.getWidth();
                        videoBorder.setX(editor.getX());
                        videoBorder.setY(editor.getY());
                        videoBorder.requestLayout();

                        // Alpha is set to 0 before the view becomes visible so the layer does not
                        // flash fully opaque before the fade starts.
                        layerShare.setAlpha(0);
                        layerShare.setVisibility(View.VISIBLE);
                        AlphaAnim anim = new AlphaAnim(layerShare, 0, 1);
                        layerShare.startAnimation(anim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                editor.startAnimation(posAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        editor.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a scan connection whose callback has not come yet.
        if (mediaScannerConnection != null) {
            mediaScannerConnection.disconnect();
        }
    }

    /**
     * Animates a view's real layout size and X/Y each frame instead of drawing a scaled copy, so
     * children are laid out again at the new size. Both constructors fix the duration at 600 ms.
     */
    class ThumbAnim extends Animation {
        View view;
        int targetWidth;
        int targetHeight;
        int targetX;
        int targetY;

        int initWidth;
        int initHeight;
        float initX;
        float initY;


        /**
         * Targets 55% of the current size, centred horizontally and centred vertically in the
         * space above the share toolbar, then raised by 20 dp. Example: a 1920x1080 view at (0,0)
         * with the toolbar top at 900 gives 1056x594, targetX 0 + 0.45*1920/2 = 432 (which centres
         * 1056 in 1920) and targetY (900-594)/2 = 153, minus 20 dp.
         */
        public ThumbAnim(View view) {
            this.view = view;
            initHeight = view.getHeight();
            initWidth = view.getWidth();
            targetHeight = (int) (initHeight * 0.55f);
            targetWidth = (int) (initWidth * 0.55f);

            initY = view.getY();
            initX = view.getX();


            targetX = (int) (view.getX() + 0.45f * initWidth / 2);
            // space between the view's top and the share toolbar
            int shareLayerHeight = (int) (findViewById(R.id.shareToolbar).getTop() - view.getY());

            // Dividing by 2.0f keeps the centring in float before the int cast; with no gap left,
            // a negative value moves the view up.
            targetY = (int) (view.getY() + (shareLayerHeight - targetHeight) / 2.0f);

            targetY -= PixelUtil.dip2px(ActivityShare.this, 20);
            super.setDuration(600);
        }

        /**
         * Takes explicit start and end bounds, so it does not need the view to be laid out or the
         * share toolbar to exist.
         */
        public ThumbAnim(View view,
                         int initWidth, int initHeight,
                         int targetWidth, int targetHeight,
                         int initY, int targetY,
                         int initX, int targetX) {
            this.view = view;
            this.initHeight = initHeight;
            this.initWidth = initWidth;
            this.targetHeight = targetHeight;
            this.targetWidth = targetWidth;
            this.initY = initY;
            this.initX = initX;
            this.targetX = targetX;
            this.targetY = targetY;


            super.setDuration(600);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Returns true because applyTransformation changes the view's layout params, not just its
         * drawing.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Each size is the start value plus the scaled difference, cut to an int; at
            // interpolatedTime 1 it equals the target exactly.
            view.getLayoutParams().height = initHeight + (int) ((targetHeight - initHeight) * interpolatedTime);
            view.getLayoutParams().width = initWidth + (int) ((targetWidth - initWidth) * interpolatedTime);
            view.setX(initX + (targetX - initX) * interpolatedTime);
            view.setY(initY + (targetY - initY) * interpolatedTime);

            view.requestLayout();
        }
    }

    /**
     * Moves only the view's Y from initY to targetY over 300 ms; the size is left unchanged.
     */
    class PosAnim extends Animation {
        View view;
        float initY;
        float targetY;

        public PosAnim(View view, float initY, float targetY) {
            this.view = view;
            this.initY = initY;
            this.targetY = targetY;

            super.setDuration(300);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            view.setY(initY + (targetY - initY) * interpolatedTime);
            view.requestLayout();
        }
    }

    /**
     * Sets the view's alpha property directly each frame over 800 ms, so the final value stays on
     * the view after the animation ends.
     */
    class AlphaAnim extends Animation {
        View view;
        float initAlpha;
        float targetAlpha;

        public AlphaAnim(View view, float initAlpha, float targetAlpha) {
            this.view = view;
            this.initAlpha = initAlpha;
            this.targetAlpha = targetAlpha;

            super.setDuration(800);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            view.setAlpha(initAlpha + (targetAlpha - initAlpha) * interpolatedTime);
            view.requestLayout();
        }
    }

    /**
     * Fits the editor into the largest 16:9 box that fits the display, centred on the axis with
     * space to spare. Example: 2160x1080 (ratio 2.0) gives 1920x1080 at x=120; 1280x800 (ratio
     * 1.6) gives 1280x720 at y=40; 1920x1080 fills the screen.
     */
    private void layoutPlayerAndMask() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;
        // Multiplying by 1.0f makes the division float; integer division would give 1 for any
        // landscape screen under 2:1.
        if ((1.0f * displayWidth / displayHeight) > (16.0f / 9.0f)) {

            h = displayHeight;
            w = (int) (displayHeight * 16.0f / 9.0f);

            x = (int) ((displayWidth - w) / 2.0f);
            y = 0;
        } else if ((1.0f * displayWidth / displayHeight) < (16.0f / 9.0f)) {

            w = displayWidth;
            h = (int) (displayWidth * 9.0f / 16.0f);

            x = 0;
            y = (int) ((displayHeight - h) / 2.0f);
        } else {

            w = displayWidth;
            h = displayHeight;

            x = 0;
            y = 0;
        }

        editor.getLayoutParams().width = w;
        editor.getLayoutParams().height = h;
        editor.setX(x);
        editor.setY(y);
        editor.requestLayout();

        editor.setBackgroundColor(Color.WHITE);
    }


    /**
     * Matches the clicked view's id against the five share buttons; the last one only closes this
     * screen.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.shareToFacebook) {
            sharetoFacebook();
        } else if (view.getId() == R.id.shareToInstagram) {
            sharetoInstagram();
        } else if (view.getId() == R.id.shareToGoogleplus) {
            sharetoGooglePlus();
        } else if (view.getId() == R.id.shareToSnapchat) {
            sharetoSnapChat();
        } else if (view.getId() == R.id.shareToReshot) {
            finish();
        }
    }

    /**
     * Registers the encoded video with the device media library twice over: it inserts a
     * MediaStore row with path, title, MIME type and size, sends the media-scan broadcast, and
     * also runs a MediaScannerConnection scan. The scan can only be started from
     * onMediaScannerConnected, so the work is split across callbacks, and the connection is
     * released in onScanCompleted or in onDestroy.
     */
    public void saveToLocal () {

        String file_name = encodingFile.getName();

        ContentValues values = new ContentValues();
        // The row points at the file's absolute path, so the file must not be moved or renamed
        // after this runs.
        values.put(MediaStore.Video.Media.DATA, encodingFile.getAbsolutePath());
        values.put(MediaStore.Video.Media.TITLE, file_name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, encodingFile.length());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file_name);
        ContentResolver contentResolver = getContentResolver();
        Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        contentResolver.insert(base, values);
        Uri fileUri = Uri.fromFile(encodingFile);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));


        MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                mediaScannerConnection.disconnect();
            }

            @Override
            public void onMediaScannerConnected() {
                mediaScannerConnection.scanFile(encodingFile.getAbsolutePath(), null);
            }
        };


        mediaScannerConnection = new MediaScannerConnection(this, mediaScannerClient);
        mediaScannerConnection.connect();

        boolSavedVideo = true;

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("SaveToLocal")
                .build());
    }


    /**
     * Tells whether a package is installed by asking the PackageManager for it; a missing package
     * throws NameNotFoundException, which is caught here and turned into false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


    /**
     * If the target app is missing, a dialog with an OK button is shown and nothing is sent.
     * Otherwise an ACTION_SEND intent limited to that package carries the video as a content URI,
     * and an analytics event is logged.
     */
    private void sharetoFacebook() {

        String packageName_facebook = "com.facebook.katana";


        if (!appInstalledOrNot(packageName_facebook)) {

            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setTitle(null);
            customBuilder.setMessage(getString(R.string.app_install_facebook));
            customBuilder.setPositiveButton(getString(R.string.ok), null);
            customBuilder.setNegativeButton("", null);
            CustomDialog customDialog = customBuilder.create();
            customDialog.show();

            return;
        }


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.facebook.katana");

        shareIntent.setType("video/*");
        // Without this flag the receiving app cannot open the content URI, since FileProvider
        // exposes files only through granted permissions.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                        this,
                        "ralvilix.videomaker.fileprovider",
                        encodingFile));


        // The chooser is still shown although the intent names one package.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("ShareToFacebook")
                .build());
    }

    /**
     * Same flow as sharetoFacebook, with the install-prompt string and analytics action of this
     * target package.
     */
    private void sharetoInstagram() {
        String packageName_instagram = "com.instagram.android";


        if (!appInstalledOrNot(packageName_instagram)) {

            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setTitle(null);
            customBuilder.setMessage(getString(R.string.app_install_instagram));
            customBuilder.setPositiveButton(getString(R.string.ok), null);
            customBuilder.setNegativeButton("", null);
            CustomDialog customDialog = customBuilder.create();
            customDialog.show();

            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.instagram.android");
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                        this,
                        "ralvilix.videomaker.fileprovider",
                        encodingFile));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("ShareToInstagram")
                .build());
    }

    /**
     * Same flow as sharetoFacebook for this package; the local variable name does not match the
     * package it holds.
     */
    private void sharetoGooglePlus() {
        String packageName_instagram = "com.google.android.apps.plus";

        if (!appInstalledOrNot(packageName_instagram)) {

            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setTitle(null);
            customBuilder.setMessage(getString(R.string.app_install_googleplus));
            customBuilder.setPositiveButton(getString(R.string.ok), null);
            customBuilder.setNegativeButton("", null);
            CustomDialog customDialog = customBuilder.create();
            customDialog.show();

            return;
        }


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(packageName_instagram);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                        this,
                        "ralvilix.videomaker.fileprovider",
                        encodingFile));


        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("ShareToGooglePlus")
                .build());
    }

    private void sharetoSnapChat() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                        this,
                        "ralvilix.videomaker.fileprovider",
                        encodingFile));


        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }
}
