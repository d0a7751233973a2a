/*
 * Lets the user preview a recorded raw clip, change its playback speed, colour filter and looping
 * background music, then render it to an MP4, register it with the media store and share it.
 * onCreate reads the datasource from the launching intent, builds one time helper per speed from
 * the reader's duration and frame count, and starts a RawVideoView player. Speed, filter and music
 * choices update the player live and are kept in fields (timeHelper, fSelectedFilterIndex, the
 * datasource's background music) that beginRender later hands to Mp4Generator. The screen moves
 * through three states shown by layers: editing with the menu, rendering with a progress ring, and
 * sharing with the shrunk preview; back presses, resume and focus changes check which layer is
 * visible before acting. The finish button starts a chain of shrink animation, slide, render and
 * save, while a progress monitor on Raw.HANDLER refreshes the elapsed and total time text every
 * 100 ms as long as playback is on.
 */
package com.ralvilix.videomaker.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikhaellopez.circularprogressbar.CircularProgressBar2;
import com.ralvilix.videomaker.MyApplication;
import com.ralvilix.videomaker.R;
import com.ralvilix.videomaker.adapter.BgmListAdapter;
import com.ralvilix.videomaker.adapter.FilterListAdapter;
import com.ralvilix.videomaker.util.Direction;
import com.ralvilix.videomaker.util.FileUtils;
import com.ralvilix.videomaker.util.FilterHelper;
import com.ralvilix.videomaker.util.Mp4Generator;
import com.ralvilix.videomaker.util.PixelUtil;
import com.ralvilix.videomaker.util.UIHelper;
import com.ralvilix.videomaker.view.AnimationButton;
import com.ralvilix.videomaker.view.CustomDialog;
import com.ralvilix.videomaker.view.RawVideoView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import net.dorderel.rawvideo.AsyncProgressListener;
import net.dorderel.rawvideo.Raw;
import net.dorderel.rawvideo.RawCustomTimeHelper;
import net.dorderel.rawvideo.RawDefaultTimeHelper;
import net.dorderel.rawvideo.RawPlayer;
import net.dorderel.rawvideo.RawReader;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.RawReverseTimeHelper;
import net.dorderel.rawvideo.RawTimeHelper;

/**
 * Handles clicks for the five speed items and the five share buttons itself through onClick; every
 * other widget gets an anonymous listener.
 */
public class ActivityEditor extends AppCompatActivity implements View.OnClickListener{

    static {
        // Runs once when the class loads, before any instance inflates its layout, so compat
        // vector drawables referenced from resources can be inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Container that holds the player view; layoutPlayerAndMask sizes it to a 16:9 area, and the
     * finish animations shrink and move it.
     */
    private RelativeLayout editor;
    private RawVideoView videoview;
    /**
     * Recording passed in the launching intent. It supplies the reader for the time helpers, feeds
     * the player and the renderer, and carries the chosen background music between playBgMusic,
     * beginRender and the render's completion.
     */
    private RawRecordDatasource fDatasource;
    /**
     * Self-reposting task on Raw.HANDLER that updates txtTimeDuration. It stops reposting once
     * playback is paused, so onResume and the share-layer back path post it again.
     */
    private Runnable fProgressMonitor;
    private TextView txtTimeDuration;

    /**
     * filterCode and filterName sit in filterContainer, which also serves the speed and music
     * labels; those two write only into filterCode and blank filterName.
     */
    private TextView filterCode;
    private TextView filterName;

    private LinearLayout filterContainer;

    /**
     * The three pull-down panels. At most one is visible at a time, and pullDownMenuVisible
     * records whether one is open.
     */
    private LinearLayout submenuSpeed;
    private LinearLayout submenuMusic;
    private LinearLayout submenuFilter;
    private LinearLayout menuBack;
    private LinearLayout menuSpeed;
    private LinearLayout menuMusic;
    private LinearLayout menuFilter;
    private LinearLayout toolbarTop;

    /**
     * Shown after rendering completes. Its visibility is what onBackPressed, onResume and
     * onWindowFocusChanged check to recognise the sharing state.
     */
    private RelativeLayout layerShare;
    private ImageView pngDirection;

    /**
     * Render overlay holding progressRender; while it is visible the back key is ignored and focus
     * changes skip the relayout.
     */
    private RelativeLayout layerRender;
    private RelativeLayout layerMenu;
    private CircularProgressBar2 progressRender;

    private Tracker mTracker;

    /**
     * Output MP4, set by beginRender and cleared on a render error; saveToLocal and the share
     * methods read it.
     */
    private File encodingFile;
    private File gifFile;
    private int pullDownMenuX = 0;
    /**
     * Target Y for the pull-down slide, set by layoutPlayerAndMask to the top of the 16:9 area.
     */
    private int pullDownMenuY = 0;
    /**
     * True while a panel is open. Each close path (finish click, finger lift, back key, menu
     * toggle, showMenuLayer) sets it back to false.
     */
    private boolean pullDownMenuVisible = false;

    /**
     * Hidden in onCreate and revealed by showMenuLayer. It is disabled on click and enabled again
     * only when the user returns from the share layer or dismisses a render error.
     */
    private AnimationButton btnFinish;
    /**
     * Index 0 to 4 into fProviders or fCustomProviders: 0 picks the "X3" helper with factor 3 and
     * 4 picks the "1/3" helper with factor 0.333333. It also drives the time scale in the progress
     * monitor and decides which menu item changeSpeed highlights.
     */
    private int selectedSpeed;
    /**
     * Kept as a field so the scanner client callbacks in saveToLocal can reach it and onDestroy
     * can disconnect it.
     */
    private MediaScannerConnection mediaScannerConnection;

    /**
     * Index into FilterHelper.FILTERS; the filter list, the swipe gestures and the renderer all
     * read or write it.
     */
    private int fSelectedFilterIndex = 0;

    /**
     * One helper per speed index, each built from the reader's video duration and frame count.
     * changeSpeed picks from fCustomProviders only when fDirection is Custom, and from fProviders
     * otherwise.
     */
    private RawCustomTimeHelper[] fCustomProviders;
    private RawTimeHelper[] fProviders;
    private RawTimeHelper[] fLoopProviders;
    private RawTimeHelper[] fReverseProviders;
    /**
     * Time helper currently applied to the player. beginRender hands the same object to
     * Mp4Generator, so the output file gets the speed the user previewed.
     */
    private RawTimeHelper    timeHelper;
    private Direction fDirection;

    /**
     * Set once saveToLocal has stored a file; confirmExit then finishes without asking.
     */
    private boolean boolSavedVideo;
    /**
     * Running fade animations, kept so a new fade can cancel the old one before starting.
     * aniFilterName is shared by the filter, speed and music labels.
     */
    private AlphaAnim aniDirection;
    private AlphaAnim aniFilterName;

    /**
     * Created anew by each finish sequence and read by the confirmation dialog in saveToLocal.
     */
    private InterstitialAd mInterstitialAd;
    private ListView listFilter;
    private FilterListAdapter filterAdapter;
    private ListView listBgm;
    private BgmListAdapter bgmAdapter;

    /**
     * Player for the looping background track; null when no track is chosen or after beginRender
     * has released it.
     */
    private MediaPlayer musicPlayer;

    private int fStartIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces landscape; layoutPlayerAndMask later fits a 16:9 area to the display metrics it
        // reads.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_editor);
        this.overridePendingTransition(R.anim.trans_fade_in, 0);

        // Analytics tracker held by the application, used for the speed, save and share events.
        mTracker = ((MyApplication) getApplication()).getDefaultTracker();
        boolSavedVideo = false;

        this.editor = findViewById(R.id.videoEditor);
        // The recording arrives as a Serializable intent extra named "datasource". If the extra is
        // missing this is null, openReader below then throws, and the activity finishes.
        this.fDatasource = (RawRecordDatasource)this.getIntent().getSerializableExtra("datasource");

        this.txtTimeDuration = findViewById(R.id.txtTimeDuration);

        this.layerMenu = findViewById(R.id.layerMenu);
        this.toolbarTop = findViewById(R.id.toolbarTop);
        this.submenuSpeed = findViewById(R.id.submenuSpeed);
        this.submenuMusic = findViewById(R.id.submenuMusic);
        this.submenuFilter = findViewById(R.id.submenuFilter);
        this.menuBack = findViewById(R.id.menuBack);
        this.menuSpeed = findViewById(R.id.menuSpeed);
        this.menuMusic = findViewById(R.id.menuMusic);
        this.menuFilter = findViewById(R.id.menuFilter);
        // Wires the three top menu buttons so each toggles its pull-down panel.
        this.setMenuListener();
        this.pngDirection = findViewById(R.id.pngDirection);
        this.btnFinish = findViewById(R.id.btnFinish);
        // Stays hidden until onResume calls showMenuLayer.
        this.btnFinish.setVisibility(View.INVISIBLE);
        this.btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled here and enabled again only by the back-from-share path and the
                // render-error path, so repeated taps do not restart the sequence.
                btnFinish.setEnabled(false);

                if(pullDownMenuVisible) {
                    submenuSpeed.setVisibility(View.INVISIBLE);
                    submenuMusic.setVisibility(View.INVISIBLE);
                    submenuFilter.setVisibility(View.INVISIBLE);
                    pullDownMenuVisible = false;
                }

                //Send speed event
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Speed")
                        .setAction("speed" + selectedSpeed)
                        .build());
            }
        });
        // When the button's animation completes, the steps run in this order: stop playback, start
        // loading an interstitial, hide the menu and mask, shrink the editor with ThumbAnim, slide
        // it down 20dp with PosAnim, then call beginRender.
        this.btnFinish.setOnAnimationCompleteListener(new AnimationButton.AnimationListener() {
            @Override
            public void onAnimationComplete() {
                videoview.getPlayer().setPlayWhenReady(false);
                // The interstitial is created here, before rendering, so it may already be loaded
                // when saveToLocal's confirmation offers it. Closing the ad loads the next one.
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                mInterstitialAd = new InterstitialAd(ActivityEditor.this);
                mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mInterstitialAd.loadAd(adRequestBuilder.build());

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();

                        mInterstitialAd.loadAd(adRequest);
                    }
                });

                layerMenu.setVisibility(View.INVISIBLE);
                findViewById(R.id.layerMask).setVisibility(View.INVISIBLE);

                // ThumbAnim reads the editor's current size and position in its constructor, so it
                // must be built after layout and before the editor moves.
                ThumbAnim thumbAnim = new ThumbAnim(editor);
                thumbAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Starts from the Y that the thumbnail animation left and ends 20dp lower.
                        // ThumbAnim had subtracted the same 20dp, so the editor ends centred in
                        // the gap above the share toolbar.
                        PosAnim posAnimation = new PosAnim(editor, editor.getY(), editor.getY() + PixelUtil.dip2px(ActivityEditor.this, 20));
                        posAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Rendering starts only after both animations, so encoding begins
                                // with the editor already in its thumbnail position.
                                beginRender();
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
                editor.startAnimation(thumbAnim);
            }
        });

        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the menu button goes through the same state
                // checks as the back key.
                ActivityEditor.this.onBackPressed();
            }
        });

        // Handled in onClick, which maps each item to a speed index.
        findViewById(R.id.menuitemSpeed1).setOnClickListener(this);
        findViewById(R.id.menuitemSpeed2).setOnClickListener(this);
        findViewById(R.id.menuitemSpeed3).setOnClickListener(this);
        findViewById(R.id.menuitemSpeed4).setOnClickListener(this);
        findViewById(R.id.menuitemSpeed5).setOnClickListener(this);

        this.listFilter = findViewById(R.id.filterList);
        // Codes indexed like the adapter rows. nextFilter keeps its own copy of this list, so both
        // copies must change together.
        final String[] filterNames = {"OR","S1","S2","B1","B2","Y1","Y2","T1","T2","T3","C1","C2","C3","G1","G2"};
        this.filterAdapter = new FilterListAdapter(this, filterNames);
        this.listFilter.setAdapter(this.filterAdapter);
        this.listFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int filterIndex, long l) {
                ActivityEditor.this.filterAdapter.setSelectedIndex(filterIndex);
                // Reduced modulo the number of filters before it indexes FilterHelper.FILTERS; for
                // example, if FILTERS held 10 entries, row 12 would select filter 2.
                ActivityEditor.this.fSelectedFilterIndex = filterIndex % FilterHelper.FILTERS.size();
                videoview.getPlayer().setFilterClass(FilterHelper.FILTERS.get(fSelectedFilterIndex));

                // The label shows the short code together with the name FilterHelper looks up for
                // it, then fades out unless another filter has been picked in the meantime.
                showFilterName(fSelectedFilterIndex, filterNames[filterIndex], FilterHelper.getNameByCode(ActivityEditor.this, filterNames[filterIndex]));
            }
        });

        this.filterContainer = findViewById(R.id.filterContainer);
        this.filterCode = findViewById(R.id.filterCode);
        this.filterName = findViewById(R.id.filterName);

        this.listBgm = findViewById(R.id.bgmList);
        // Nine titles. The row index also indexes the asset names in the click listener, where row
        // 0 means no music.
        final String[] musicTitles = new String[]{this.getString(R.string.music_item_0),
                this.getString(R.string.music_item_1),
                this.getString(R.string.music_item_2),
                this.getString(R.string.music_item_3),
                this.getString(R.string.music_item_4),
                this.getString(R.string.music_item_5),
                this.getString(R.string.music_item_6),
                this.getString(R.string.music_item_8),
                this.getString(R.string.music_item_9)
        };
        this.bgmAdapter = new BgmListAdapter(this, musicTitles);
        this.listBgm.setAdapter(this.bgmAdapter);
        this.listBgm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                ActivityEditor.this.bgmAdapter.setSelectedIndex(index);

                // Aligned with musicTitles by index; the empty first entry makes playBgMusic turn
                // music off.
                String[] assetFiles = new String[]{"",
                        "Harp.mp4",
                        "LonelyWitch.mp4",
                        "Mysticaltheme.mp4",
                        "ObservingTheStar.mp4",
                        "oldmusic.mp4",
                        "one_0.mp4",
                        "prologue.mp4",
                        "Riseofspirit.mp4"
                };

                playBgMusic(assetFiles[index]);

                // Recorded before showMusicName runs, so its fade-out check compares against this
                // selection.
                fSelectedMusic = index;
                showMusicName(index, bgmAdapter.getItem(index));
            }
        });

        this.layerRender = findViewById(R.id.layerRender);
        // The render and share layers start hidden; beginRender and its completion reveal them in
        // turn.
        this.layerRender.setVisibility(View.INVISIBLE);
        this.progressRender = findViewById(R.id.progressRender);
        this.layerShare = findViewById(R.id.layerShare);
        this.layerShare.setVisibility(View.INVISIBLE);
        // All five share buttons go to onClick, where the last one leads to confirmExit instead of
        // sharing.
        findViewById(R.id.shareToFacebook).setOnClickListener(this);
        findViewById(R.id.shareToInstagram).setOnClickListener(this);
        findViewById(R.id.shareToGoogleplus).setOnClickListener(this);
        findViewById(R.id.shareToSnapchat).setOnClickListener(this);
        findViewById(R.id.shareToReshot).setOnClickListener(this);

        this.fStartIndex = 1;
        this.fDirection = Direction.Forward;

        // The reader is used here only for the duration and frame count that the time helpers
        // need. If it cannot be opened, the activity finishes before any player is created.
        RawReader reader = null;
        try {
            reader = this.fDatasource.openReader();
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
            return;
        }

        // Each entry pairs a label and a factor with the reader's duration and frame count. Its
        // position is the selectedSpeed value that picks it, so index 2 is the "X1" entry with
        // factor 1.
        this.fProviders = new RawTimeHelper[]{
                new RawDefaultTimeHelper("X3",3.f,false, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("X2",2.f,false, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("X1",1.f,false, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("1/2",1.f / 2.f,false, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("1/3",0.333333f,false, reader.getVideoDuration(), reader.getFrameCount()),
        };

        // Built from the same duration and frame count, with factors from 4 down to 1/4.
        this.fLoopProviders = new RawTimeHelper[]{
                new RawReverseTimeHelper("X4",4.f, reader.getVideoDuration(), reader.getFrameCount()),
                new RawReverseTimeHelper("X2",2.f, reader.getVideoDuration(), reader.getFrameCount()),
                new RawReverseTimeHelper("X1",1.f, reader.getVideoDuration(), reader.getFrameCount()),
                new RawReverseTimeHelper("1/2",1.f / 2.f, reader.getVideoDuration(), reader.getFrameCount()),
                new RawReverseTimeHelper("1/4",1.f / 4.f, reader.getVideoDuration(), reader.getFrameCount()),
        };
        // Same factors as fProviders, with the boolean argument set to true instead of false.
        this.fReverseProviders = new RawTimeHelper[]{
                new RawDefaultTimeHelper("3X",3.f,true, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("2X",2.f,true, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("1X",1.f,true, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("-2x",1.f / 2.f,true, reader.getVideoDuration(), reader.getFrameCount()),
                new RawDefaultTimeHelper("-3x",0.333333f,true, reader.getVideoDuration(), reader.getFrameCount()),

        };
        // Each entry wraps a default helper (factors 4 down to 1/4) together with the value 20 *
        // 2000, which is 40000. changeSpeed uses these only in the Custom direction.
        this.fCustomProviders = new RawCustomTimeHelper[]{
                new RawCustomTimeHelper(new RawDefaultTimeHelper("X4",4.f,false,reader.getVideoDuration(), reader.getFrameCount()), 20 * 2000),
                new RawCustomTimeHelper(new RawDefaultTimeHelper("X2",2.f,false,reader.getVideoDuration(), reader.getFrameCount()), 20 * 2000),
                new RawCustomTimeHelper(new RawDefaultTimeHelper("X1",1.f,false,reader.getVideoDuration(), reader.getFrameCount()), 20 * 2000),
                new RawCustomTimeHelper(new RawDefaultTimeHelper("1/2",1.f / 2.f,false,reader.getVideoDuration(), reader.getFrameCount()), 20 * 2000),
                new RawCustomTimeHelper(new RawDefaultTimeHelper("1/4",1.f / 4.f,false,reader.getVideoDuration(), reader.getFrameCount()), 20 * 2000),
        };

        // Starts at index 2, the "X1" helper, and highlights menuitemSpeed3, the same item
        // changeSpeed highlights for index 2.
        this.selectedSpeed = 2;
        ((TextView)findViewById(R.id.menuitemSpeed3)).setBackgroundResource(R.drawable.bg_submenuitem_selected);

        this.timeHelper = this.fProviders[selectedSpeed];

        // The player view is created in code and added to the editor container, which
        // layoutPlayerAndMask sizes later.
        videoview = new RawVideoView(this, null);
        editor.addView(videoview);

        RawPlayer player = videoview.getPlayer();
        // Initialised with the same time helper that beginRender will pass to the encoder, unless
        // the speed changes first.
        player.init(this.fDatasource, this.timeHelper);
        player.setListener(this.fListener);
        player.setPlayWhenReady(true);
        player.setFilterClass(FilterHelper.FILTERS.get(this.fSelectedFilterIndex));

        // Keeps the list highlight in step with the filter just given to the player.
        this.filterAdapter.setSelectedIndex(this.fSelectedFilterIndex);

        // Tells a horizontal swipe apart from other touches. The down position is stored; a move
        // counts as a drag once the finger has gone at least 5dp sideways while staying under 10dp
        // vertically; lifting the finger after a drag steps the filter.
        player.setMyTouchListener(new View.OnTouchListener(){

            // State kept across the events of one gesture; both branches of the finger-lift case
            // clear fDragging.
            public boolean fDragging;
            public float fX;
            public float fY;
            public Handler handler = new Handler();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.fX = event.getX();
                        this.fY = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:
                        // While a panel is open, lifting the finger only closes it and never
                        // switches filters.
                        if(pullDownMenuVisible) {
                            submenuSpeed.setVisibility(View.INVISIBLE);
                            submenuMusic.setVisibility(View.INVISIBLE);
                            submenuFilter.setVisibility(View.INVISIBLE);
                            pullDownMenuVisible = false;
                            this.fDragging = false;
                            return true;
                        }

                        // A horizontal swipe switches to the next or previous filter
                        if(this.fDragging) {
                            if (this.fX > event.getX()) {
                                nextFilter(1);
                            } else {
                                nextFilter(-1);
                            }
                        }

                        this.fDragging = false;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(!this.fDragging) {
                            float diffX = Math.abs(this.fX - event.getX());
                            float diffY = Math.abs(this.fY - event.getY());
                            // The thresholds scale with density. At 2 pixels per dp the drag needs
                            // 10px sideways and less than 20px vertically, so a 30px sideways move
                            // with 12px of vertical drift counts.
                            int threshouldX = PixelUtil.dip2px(ActivityEditor.this, 5);
                            int threshouldY = threshouldX * 2;
                            // Checked only until the drag starts; after that, vertical movement no
                            // longer cancels it.
                            if(diffX >= threshouldX && diffY < threshouldY) {
                                this.fDragging = true;
                            }
                        }
                        break;
                }

                // Both branches return true, so every event is reported as consumed whether or not
                // a drag began.
                if(!this.fDragging) {
                    return true;
                }

                return true;
            }
        });

        // Runs on Raw.HANDLER. While playback is on, it writes elapsed and total time and reposts
        // itself after 100 ms; once playback is off, it neither updates nor reposts.
        fProgressMonitor = new Runnable() {
            @Override
            public void run() {
                if(videoview.getPlayer().getPlayWhenReady()) {
                    try {
                        float acceleration = 1.0f;
                        // The time scale follows selectedSpeed: 0 gives 0.333333, 1 gives 0.5, 2
                        // keeps 1, 3 gives 2 and 4 gives 3.
                        if(selectedSpeed == 0) {
                            acceleration = 0.333333f;
                        } else if(selectedSpeed == 1) {
                            acceleration = 1.0f / 2;
                        } else if(selectedSpeed == 3) {
                            acceleration = 2.0f / 1;
                        } else if (selectedSpeed == 4) {
                            acceleration = 3.0f / 1;
                        }

                        // Both times are frame counts divided by 30, then scaled. At index 0 with
                        // frame 45 of 90 the text reads "0.50 / 1.00", since 45 / 30 × 0.333333 ≈
                        // 0.5 and 90 / 30 × 0.333333 ≈ 1.0.
                        float clippedDuration = videoview.getPlayer().getCurrentRawFrameIndex() / 30.0f * acceleration;
                        float videoDuration = videoview.getPlayer().getRawFrameCount() / 30.0f * acceleration;

                        txtTimeDuration.setText(roundByScale(clippedDuration, 2) + " / " + roundByScale(videoDuration, 2));
                        // The repost sits inside the try, so an exception from the player ends the
                        // loop until the monitor is posted again.
                        Raw.HANDLER.postDelayed(fProgressMonitor, 100);
                    } catch (Exception ie) {}
                }
            }
        };

        // First post. onResume removes pending posts and posts again, so only one chain runs.
        Raw.HANDLER.postDelayed(this.fProgressMonitor, 0);
    }

    /**
     * Formats v with exactly scale decimals, using DecimalFormat's default half-even rounding and
     * the default locale's separator. Scale 2 builds "0.00", so 3.14159 gives "3.14" and 2.5 gives
     * "2.50"; scale 0 uses "0", so 2.5 gives "2". A negative scale throws
     * IllegalArgumentException.
     */
    private String roundByScale(float v, int scale)   {
        if(scale<0)   {
            throw   new   IllegalArgumentException("The   scale   must   be   a   positive   integer   or   zero");
        }
        if(scale==0)   {
            return new DecimalFormat("0").format(v);
        }
        String formatStr = "0.";
        for(int i=0;i<scale;i++){
            formatStr +="0";
        }
        return new DecimalFormat(formatStr).format(v);
    }

    /**
     * Swaps the direction icon, then fades it from 0.9 to 1 over 300 ms and out from 1 to 0 over
     * 500 ms, cancelling any earlier fade still running. Any direction other than the three
     * handled, such as Custom, keeps the previous icon.
     */
    private void showDirection(Direction direction) {
        pngDirection.setVisibility(View.VISIBLE);
        if(direction == Direction.Forward) {
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_forward);
            pngDirection.setImageDrawable(drawable);
        } else if(direction == Direction.Reverse) {
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_backward);
            pngDirection.setImageDrawable(drawable);
        } else if(direction == Direction.Loop) {
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_loop);
            pngDirection.setImageDrawable(drawable);
        }

        if(this.aniDirection != null) {
            this.aniDirection.cancel();
        }

        this.aniDirection = new AlphaAnim(pngDirection, 0.9f, 1.f);
        this.aniDirection.setDuration(300);
        this.aniDirection.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnim reverse = new AlphaAnim(pngDirection, 1.f, 0.f);
                reverse.setInterpolator(new DecelerateInterpolator());
                reverse.setDuration(500);
                pngDirection.startAnimation(reverse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pngDirection.startAnimation(this.aniDirection);
    }

    /**
     * Row of the last chosen music track; showMusicName compares against it before fading its
     * label out.
     */
    private int fSelectedMusic;
    private void showFilterName(final int filterIndex, String filterCode, String filterName) {
        // The running label fade is cancelled before a new one starts, so two fades never write
        // the container's alpha at once.
        if(this.aniFilterName != null) {
            this.aniFilterName.cancel();
            this.aniFilterName = null;
        }

        this.filterCode.setText(filterCode);
        this.filterName.setText(filterName);

        this.aniFilterName = new AlphaAnim(filterContainer, 0.9f, 1.f);
        this.aniFilterName.setDuration(250);
        this.aniFilterName.setInterpolator(new DecelerateInterpolator());
        this.aniFilterName.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fades out only if this call's filter is still the selected one, so a fade that
                // ends after the user picked another filter leaves the newer label alone.
                if(filterIndex == fSelectedFilterIndex) {
                    AlphaAnim reverse = new AlphaAnim(filterContainer, 1.f, 0.f);
                    reverse.setInterpolator(new DecelerateInterpolator());
                    reverse.setDuration(500);
                    filterContainer.startAnimation(reverse);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        filterContainer.startAnimation(this.aniFilterName);
    }

    /**
     * Same fade sequence as showFilterName, showing only the speed label. It shares aniFilterName,
     * so a speed label replaces any filter or music label still on screen.
     */
    private void showSpeedName(final int selectedSpeed, String speed) {
        if(this.aniFilterName != null) {
            this.aniFilterName.cancel();
            this.aniFilterName = null;
        }

        this.filterCode.setText(speed);
        this.filterName.setText("");
        this.aniFilterName = new AlphaAnim(filterContainer, 0.9f, 1.f);
        this.aniFilterName.setDuration(250);
        this.aniFilterName.setInterpolator(new DecelerateInterpolator());
        this.aniFilterName.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Compares against the field, not the parameter of the same name, so only the
                // latest speed's label fades out.
                if(selectedSpeed == ActivityEditor.this.selectedSpeed) {
                    AlphaAnim reverse = new AlphaAnim(filterContainer, 1.f, 0.f);
                    reverse.setInterpolator(new DecelerateInterpolator());
                    reverse.setDuration(500);
                    filterContainer.startAnimation(reverse);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        filterContainer.startAnimation(this.aniFilterName);
    }

    /**
     * Puts the track title in the code slot with an empty name line, and fades out only while the
     * same row is still selected.
     */
    private void showMusicName(final int selectedMusic, String musicName) {
        if(this.aniFilterName != null) {
            this.aniFilterName.cancel();
            this.aniFilterName = null;
        }

        this.filterCode.setText(musicName);
        this.filterName.setText("");

        this.aniFilterName = new AlphaAnim(filterContainer, 0.9f, 1.f);
        this.aniFilterName.setDuration(250);
        this.aniFilterName.setInterpolator(new DecelerateInterpolator());
        this.aniFilterName.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(selectedMusic == fSelectedMusic) {
                    AlphaAnim reverse = new AlphaAnim(filterContainer, 1.f, 0.f);
                    reverse.setInterpolator(new DecelerateInterpolator());
                    reverse.setDuration(500);
                    filterContainer.startAnimation(reverse);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        filterContainer.startAnimation(this.aniFilterName);
    }

    /**
     * Replaces any current track. The old player is released first. An empty asset name turns
     * music off for both preview and render. Any other name is loaded from the assets' mp3 folder,
     * prepared synchronously and started in a loop at full volume, and its descriptor is stored on
     * the datasource for beginRender.
     */
    private void playBgMusic(String musicAsset) {
        if(this.musicPlayer != null) {
            this.musicPlayer.release();
        }

        if(musicAsset.equals("")) {
            this.musicPlayer = null;
            this.fDatasource.setBackgroundMusic(null);
        } else {
            this.musicPlayer = new MediaPlayer();

            try {
                AssetFileDescriptor afd = this.getAssets().openFd("mp3/" + musicAsset);
                this.musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                this.musicPlayer.setLooping(true);
                this.musicPlayer.prepare();
                this.musicPlayer.start();
                this.musicPlayer.setVolume(1.f, 1.f);

                this.fDatasource.setBackgroundMusic(afd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps the filter index by offset with wrap-around: with N filters, +1 from N-1 gives 0 and
     * -1 from 0 gives N-1. It then syncs the list highlight, the player's filter and the label.
     */
    private void nextFilter(int offset) {
        this.fSelectedFilterIndex += offset;

        if(this.fSelectedFilterIndex >= FilterHelper.FILTERS.size()) {
            this.fSelectedFilterIndex = 0;
        }
        if(this.fSelectedFilterIndex < 0) {
            this.fSelectedFilterIndex = FilterHelper.FILTERS.size() - 1;
        }

        this.filterAdapter.setSelectedIndex(this.fSelectedFilterIndex);
        // Redraws the list rows, since a swipe changes the selection without a list click.
        this.filterAdapter.notifyDataSetChanged();

        videoview.getPlayer().setFilterClass(FilterHelper.FILTERS.get(this.fSelectedFilterIndex));
        // Must list the codes in the same order as the array in onCreate, so swipes and list
        // clicks show the same label.
        String[] filterNames = {"OR","S1","S2","B1","B2","Y1","Y2","T1","T2","T3","C1","C2","C3","G1","G2"};
        showFilterName(fSelectedFilterIndex, filterNames[this.fSelectedFilterIndex], FilterHelper.getNameByCode(this, filterNames[this.fSelectedFilterIndex]));
    }

    /**
     * Stops the preview music and playback, switches to the render layer with progress at 0, and
     * starts Mp4Generator on a new output file with the current filter, time helper and background
     * music. The listener then moves the screen to the share state on success, or lets the user go
     * back to editing on error.
     */
    private void beginRender() {
        // The music player is released, not paused; onComplete builds a new one from the
        // datasource's descriptor.
        if(musicPlayer != null) {
            if(this.musicPlayer.isPlaying()) {
                this.musicPlayer.stop();
            }
            this.musicPlayer.release();
            this.musicPlayer = null;
        }
        videoview.getPlayer().setPlayWhenReady(false);
        layerMenu.setVisibility(View.INVISIBLE);
        layerRender.setVisibility(View.VISIBLE);
        progressRender.setVisibility(View.VISIBLE);
        progressRender.setProgress(0);

        // The output file comes from FileUtils with prefix "v" and suffix ".mp4"; saveToLocal and
        // the share methods use it afterwards.
        encodingFile = FileUtils.getExternalEncodingFile("v", ".mp4");
        Mp4Generator.generate(encodingFile, fDatasource, FilterHelper.FILTERS.get(fSelectedFilterIndex), timeHelper, new AsyncProgressListener() {
            @Override
            public void onProgressUpdate(float p) {
                // p is scaled by 100 for the ring, so 0.42 shows as 42.
                progressRender.setProgress(p * 100);
            }

            @Override
            public void onComplete(Object response) {
                layerRender.setVisibility(View.INVISIBLE);
                // The border is sized and placed over the editor's current bounds, which by now
                // are the shrunk thumbnail left by ThumbAnim and PosAnim.
                View videoBorder = findViewById(R.id.videoBorder);
                videoBorder.getLayoutParams().height = editor.getHeight();
                videoBorder.getLayoutParams().width = editor.getWidth();
                videoBorder.setX(editor.getX());
                videoBorder.setY(editor.getY());
                videoBorder.requestLayout();

                // Alpha is set to 0 before the layer becomes visible, so it does not show at full
                // opacity before the fade's first frame; AlphaAnim then raises it to 1 over its
                // default 800 ms.
                layerShare.setAlpha(0);
                layerShare.setVisibility(View.VISIBLE);
                AlphaAnim fadeIn = new AlphaAnim(layerShare, 0, 1);
                layerShare.startAnimation(fadeIn);

                videoview.getPlayer().setPlayWhenReady(true);
                videoview.getPlayer().requestRender();

                // Music restarts from the same asset descriptor that was handed to the encoder, so
                // the preview keeps the chosen track.
                if(fDatasource.getBackgroundMusic() != null) {
                    musicPlayer = new MediaPlayer();
                    try {
                        AssetFileDescriptor afd = fDatasource.getBackgroundMusic();
                        musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        musicPlayer.setLooping(true);
                        musicPlayer.prepare();
                        musicPlayer.start();
                        musicPlayer.setVolume(1.f, 1.f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Saving runs right after the share layer appears, while encodingFile is still set
                // on this path.
                saveToLocal();
            }

            @Override
            public void onError(Throwable ex) {
                // With the file cleared, a later saveToLocal shows the failure message instead of
                // registering this output.
                encodingFile = null;

                final CustomDialog.Builder messageBox = new CustomDialog.Builder(ActivityEditor.this);
                messageBox.setTitle(ActivityEditor.this.getString(R.string.renderer_fail));
                messageBox.setMessage(ex.getLocalizedMessage());
                messageBox.setPositiveButton(ActivityEditor.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Dismissing the error returns the screen to the editing state, as
                        // onBackPressed does from the share layer. It also sets a white content
                        // background and applies the three UIHelper status bar calls.
                        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
                        contentView.getChildAt(0).setBackgroundColor(Color.rgb(255, 255, 255));
                        UIHelper.setStatusBarLightMode(ActivityEditor.this, true);
                        UIHelper.setMeizuStatusBarDarkIcon(ActivityEditor.this, true);
                        UIHelper.setMiuiStatusBarDarkMode(ActivityEditor.this, true);

                        layerRender.setVisibility(View.INVISIBLE);
                        layerShare.setVisibility(View.INVISIBLE);
                        findViewById(R.id.layerMask).setVisibility(View.VISIBLE);
                        showMenuLayer();
                        btnFinish.setEnabled(true);

                        layoutPlayerAndMask();
                        videoview.getPlayer().setPlayWhenReady(true);
                        videoview.getPlayer().requestRender();
                    }
                });
                messageBox.setNegativeButton("", null);
                messageBox.create().show();
            }
        }, this.fDatasource.getBackgroundMusic(), "");
    }

    /**
     * Each top menu button toggles its own panel; the toggle rule is the one in showSubMenuSpeed.
     */
    private void setMenuListener() {
        menuSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubMenuSpeed();
            }
        });
        menuMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubMenuMusic();
            }
        });
        menuFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubMenuFilter();
            }
        });
    }

    /**
     * Back closes an open panel first. From the share layer it returns to editing: it relays out
     * the player, resumes playback and restarts the progress monitor. During rendering it does
     * nothing. Otherwise confirmExit decides whether to ask before leaving.
     */
    @Override
    public void onBackPressed() {
        if(pullDownMenuVisible) {
            submenuSpeed.setVisibility(View.INVISIBLE);
            submenuMusic.setVisibility(View.INVISIBLE);
            submenuFilter.setVisibility(View.INVISIBLE);
            pullDownMenuVisible = false;
            return;
        }

        if(this.layerShare.getVisibility() == View.VISIBLE) {
            this.layerRender.setVisibility(View.INVISIBLE);
            this.layerShare.setVisibility(View.INVISIBLE);
            findViewById(R.id.layerMask).setVisibility(View.VISIBLE);
            showMenuLayer();
            btnFinish.setEnabled(true);

            this.layoutPlayerAndMask();
            videoview.getPlayer().setPlayWhenReady(true);
            videoview.getPlayer().requestRender();
            Raw.HANDLER.postDelayed(this.fProgressMonitor, 0);
        } else if (this.layerRender.getVisibility() == View.VISIBLE) {
            return;
        } else {
            confirmExit();
        }
    }

    /**
     * Finishes at once if a video has been saved. Otherwise it asks: the discard button finishes
     * the activity, and the cancel button has a null listener.
     */
    private void confirmExit() {
        final CustomDialog.Builder messageBox = new CustomDialog.Builder(this);

        if(!this.boolSavedVideo) {
            messageBox.setTitle(null);
            messageBox.setMessage(this.getString(R.string.confirm_leave));
            messageBox.setPositiveButton(this.getString(R.string.discard_video), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ActivityEditor.this.finish();
                }
            });
            messageBox.setNeutralButton(this.getString(R.string.cancel), null);
        } else {
            ActivityEditor.this.finish();
            return;
        }

        messageBox.setNegativeButton("", null);
        messageBox.create().show();
    }

    /**
     * Acts as a toggle. If any panel is open, all three close and the tap does nothing more, so
     * switching from another panel takes two taps. Otherwise this panel alone becomes visible and
     * slides from 1.2 screen heights above the top down to pullDownMenuY over 300 ms; on a
     * 1080-pixel-high screen it starts at -1296.
     */
    private void showSubMenuSpeed() {
        if(pullDownMenuVisible) {
            submenuSpeed.setVisibility(View.INVISIBLE);
            submenuMusic.setVisibility(View.INVISIBLE);
            submenuFilter.setVisibility(View.INVISIBLE);
            pullDownMenuVisible = false;
            return;
        }
        submenuSpeed.setVisibility(View.VISIBLE);
        submenuMusic.setVisibility(View.INVISIBLE);
        submenuFilter.setVisibility(View.INVISIBLE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;

        PosAnim posAnimation = new PosAnim(submenuSpeed, screenHeight * -1.2f, pullDownMenuY);
        submenuSpeed.startAnimation(posAnimation);
        pullDownMenuVisible = true;
    }
    /**
     * Same toggle and slide as showSubMenuSpeed, for the music panel.
     */
    private void showSubMenuMusic() {
        if(pullDownMenuVisible) {
            submenuSpeed.setVisibility(View.INVISIBLE);
            submenuMusic.setVisibility(View.INVISIBLE);
            submenuFilter.setVisibility(View.INVISIBLE);
            pullDownMenuVisible = false;
            return;
        }
        submenuSpeed.setVisibility(View.INVISIBLE);
        submenuMusic.setVisibility(View.VISIBLE);
        submenuFilter.setVisibility(View.INVISIBLE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;

        PosAnim posAnimation = new PosAnim(submenuMusic, screenHeight * -1.2f, pullDownMenuY);
        submenuMusic.startAnimation(posAnimation);
        pullDownMenuVisible = true;
    }

    /**
     * Same toggle and slide as showSubMenuSpeed, for the filter panel.
     */
    private void showSubMenuFilter() {
        if(pullDownMenuVisible) {
            submenuSpeed.setVisibility(View.INVISIBLE);
            submenuMusic.setVisibility(View.INVISIBLE);
            submenuFilter.setVisibility(View.INVISIBLE);
            pullDownMenuVisible = false;
            return;
        }
        submenuSpeed.setVisibility(View.INVISIBLE);
        submenuMusic.setVisibility(View.INVISIBLE);
        submenuFilter.setVisibility(View.VISIBLE);


        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;

        PosAnim posAnimation = new PosAnim(submenuFilter, screenHeight * -1.2f, pullDownMenuY);
        submenuFilter.startAnimation(posAnimation);
        pullDownMenuVisible = true;
    }

    /**
     * Puts the menu back in its resting state: menu and finish button visible, all panels closed.
     */
    private void showMenuLayer() {
        this.layerMenu.setVisibility(View.VISIBLE);
        this.btnFinish.setVisibility(View.VISIBLE);

        submenuSpeed.setVisibility(View.INVISIBLE);
        submenuMusic.setVisibility(View.INVISIBLE);
        submenuFilter.setVisibility(View.INVISIBLE);
        pullDownMenuVisible = false;
    }

    // Fits the player into a centered 16:9 area and aligns the menus with it
    private void layoutPlayerAndMask() {
        // A display wider than 16:9 keeps full height and centres horizontally: 2340×1080 gives a
        // 1920×1080 area at x 210. A narrower one keeps full width and centres vertically:
        // 1280×800 gives 1280×720 at y 40. An exact 16:9 display such as 1920×1080 uses the whole
        // screen at 0,0.
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        int expectedWidth = width;
        int expectedHeight = height;
        int expectedX = 0;
        int expectedY = 0;

        if(width * 1.0f / height > 16.f / 9) {
            expectedWidth = (int)(height * 16f / 9);
            expectedHeight = height;
            expectedX = (int)((width - expectedWidth) / 2f);
            expectedY = 0;
        } else if (width * 1.0f / height < 16.f / 9) {
            expectedWidth = width;
            expectedHeight = (int)(width * 9f / 16);
            expectedY = (int)((height - expectedHeight) / 2f);
            expectedX = 0;
        }

        this.editor.getLayoutParams().width = expectedWidth;
        this.editor.getLayoutParams().height = expectedHeight;
        this.editor.setX(expectedX);
        this.editor.setY(expectedY);
        this.editor.requestLayout();

        // The pull-down panels slide to this Y, so their top lines up with the top of the player.
        this.pullDownMenuY = expectedY;

        Log.e("changeMask", expectedX + "," + expectedY + "," + expectedWidth + "x" + expectedHeight);
        // The toolbar and the three panels take the area's height, and the panels sit 61dp right
        // of the area's left edge.
        this.toolbarTop.getLayoutParams().height = expectedHeight;
        this.toolbarTop.setX(expectedX);
        this.toolbarTop.setY(expectedY);

        this.submenuSpeed.getLayoutParams().height = expectedHeight;
        this.submenuSpeed.setX(expectedX + PixelUtil.dip2px(this,61));

        this.submenuMusic.getLayoutParams().height = expectedHeight;
        this.submenuMusic.setX(expectedX + PixelUtil.dip2px(this,61));

        this.submenuFilter.getLayoutParams().height = expectedHeight;
        this.submenuFilter.setX(expectedX + PixelUtil.dip2px(this,61));
    }

    /**
     * Stops and releases the player, releases any music, and disconnects any scanner connection
     * left by saveToLocal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No player exists when onCreate left because the recording could not be opened.
        if(videoview == null) {
            return;
        }
        videoview.getPlayer().setPlayWhenReady(false);
        videoview.getPlayer().release();
        if(this.musicPlayer != null) {
            this.musicPlayer.release();
        }
        if(this.mediaScannerConnection != null) {
            this.mediaScannerConnection.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoview.getPlayer().setPlayWhenReady(false);
        if(this.musicPlayer != null) {
            // The music pauses with the playback; onResume goes on with it and onDestroy releases
            // the player.
            this.musicPlayer.pause();
        }
    }

    /**
     * Also runs right after onCreate, so this is where the first 16:9 layout, the visible menu and
     * the finish button are set up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(this.musicPlayer != null) {
            this.musicPlayer.start();
        }

        // While the share layer is up the editor is a thumbnail, and laying it out again would
        // undo that; only the playback goes on.
        if(this.layerShare.getVisibility() == View.VISIBLE) {
            videoview.getPlayer().setPlayWhenReady(true);
            videoview.getPlayer().requestRender();
            return;
        }

        // From any state other than sharing, resuming returns to editing: the render layer is
        // hidden, the mask is shown and the player is laid out again.
        layerRender.setVisibility(View.INVISIBLE);
        findViewById(R.id.layerMask).setVisibility(View.VISIBLE);
        this.layoutPlayerAndMask();

        videoview.getPlayer().setPlayWhenReady(true);
        videoview.getPlayer().requestRender();
        // The progress monitor ended when onPause stopped the playback, so it is posted again.
        Raw.HANDLER.removeCallbacks(this.fProgressMonitor);
        Raw.HANDLER.postDelayed(this.fProgressMonitor, 0);
        // Called last, so the finish button (hidden since onCreate) appears and any open panel is
        // closed.
        showMenuLayer();
    }

    /**
     * Gaining focus re-runs the 16:9 layout only in the editing state; in the share and render
     * states the editor keeps its thumbnail bounds.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(this.layerShare.getVisibility() == View.VISIBLE) {
            return;
        }
        if(this.layerRender.getVisibility() == View.VISIBLE) {
            return;
        }

        if(hasFocus) {
            this.layoutPlayerAndMask();
        }
    }

    /**
     * Swaps the player's time helper for the one at selectedSpeed and resets all five speed items
     * to the normal look. It then highlights the item for the index, in reverse order: index 0
     * marks menuitemSpeed5 and 4 marks menuitemSpeed1. It ends by sending a screen view hit.
     */
    private void changeSpeed() {

        // fDirection starts as Forward in onCreate, so fProviders is used unless fDirection has
        // been set to Custom.
        if(this.fDirection == Direction.Custom) {
            this.timeHelper = this.fCustomProviders[this.selectedSpeed];
        } else {
            this.timeHelper = this.fProviders[this.selectedSpeed];
        }

        // This helper also becomes the one beginRender encodes with.
        videoview.getPlayer().setPTSProvider(this.timeHelper);

        ((TextView)findViewById(R.id.menuitemSpeed1)).setBackgroundResource(R.drawable.selector_submenuitem);
        ((TextView)findViewById(R.id.menuitemSpeed2)).setBackgroundResource(R.drawable.selector_submenuitem);
        ((TextView)findViewById(R.id.menuitemSpeed3)).setBackgroundResource(R.drawable.selector_submenuitem);
        ((TextView)findViewById(R.id.menuitemSpeed4)).setBackgroundResource(R.drawable.selector_submenuitem);
        ((TextView)findViewById(R.id.menuitemSpeed5)).setBackgroundResource(R.drawable.selector_submenuitem);
        ((TextView)findViewById(R.id.menuitemSpeed1)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.menuitemSpeed2)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.menuitemSpeed3)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.menuitemSpeed4)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.menuitemSpeed5)).setTextColor(Color.WHITE);

        // The selected item gets the selected background and half-transparent white text (alpha
        // 128 of 255).
        switch (this.selectedSpeed) {
            case 0:
                ((TextView)findViewById(R.id.menuitemSpeed5)).setBackgroundResource(R.drawable.bg_submenuitem_selected);
                ((TextView)findViewById(R.id.menuitemSpeed5)).setTextColor(Color.argb(128, 255, 255, 255));
                break;
            case 1:
                ((TextView)findViewById(R.id.menuitemSpeed4)).setBackgroundResource(R.drawable.bg_submenuitem_selected);
                ((TextView)findViewById(R.id.menuitemSpeed4)).setTextColor(Color.argb(128, 255, 255, 255));
                break;
            case 2:
                ((TextView)findViewById(R.id.menuitemSpeed3)).setBackgroundResource(R.drawable.bg_submenuitem_selected);
                ((TextView)findViewById(R.id.menuitemSpeed3)).setTextColor(Color.argb(128, 255, 255, 255));
                break;
            case 3:
                ((TextView)findViewById(R.id.menuitemSpeed2)).setBackgroundResource(R.drawable.bg_submenuitem_selected);
                ((TextView)findViewById(R.id.menuitemSpeed2)).setTextColor(Color.argb(128, 255, 255, 255));
                break;
            case 4:
                ((TextView)findViewById(R.id.menuitemSpeed1)).setBackgroundResource(R.drawable.bg_submenuitem_selected);
                ((TextView)findViewById(R.id.menuitemSpeed1)).setTextColor(Color.argb(128, 255, 255, 255));
                break;
            default:
                break;
        }

        //Send analytics
        mTracker.setScreenName("ActivityEditor");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View view) {
        // Speed items map to the index in reverse: menuitemSpeed1 sets 4 and menuitemSpeed5 sets
        // 0. The field is set before changeSpeed reads it and before showSpeedName records it for
        // its fade check.
        if(view.getId() == R.id.menuitemSpeed1 ) {//1/3
            this.selectedSpeed = 4;
            changeSpeed();
            showSpeedName(4, "1/3");
        } else if(view.getId() == R.id.menuitemSpeed2) {// 2/1
            this.selectedSpeed = 3;
            changeSpeed();
            showSpeedName(3, "2/1");
        } else if(view.getId() == R.id.menuitemSpeed3) {// X1
            this.selectedSpeed = 2;
            changeSpeed();
            showSpeedName(2, "X1");
        } else if(view.getId() == R.id.menuitemSpeed4) {//  X2
            this.selectedSpeed= 1;
            changeSpeed();
            showSpeedName(1, "X2");
        } else if(view.getId() == R.id.menuitemSpeed5) {// X3
            this.selectedSpeed = 0;
            changeSpeed();
            showSpeedName(0, "X3");
        } else if(view.getId() == R.id.shareToFacebook) {
            this.sharetoFacebook();
        } else if(view.getId() == R.id.shareToInstagram) {
            this.sharetoInstagram();
        } else if(view.getId() == R.id.shareToGoogleplus) {
            this.sharetoGooglePlus();
        } else if(view.getId() == R.id.shareToSnapchat) {
            this.sharetoSnapChat();
        } else if(view.getId() == R.id.shareToReshot) {
            // The last share button returns through confirmExit, which finishes at once after a
            // save.
            this.confirmExit();

        }
    }

    /**
     * Registers the rendered file. It inserts a media store row with path, title, MIME type, size
     * and display name, broadcasts a scan request for the file URI, and also scans the file
     * through a MediaScannerConnection. A confirmation dialog then offers the interstitial, and
     * boolSavedVideo is set so that leaving no longer asks.
     */
    public void saveToLocal() {
        final CustomDialog.Builder messageBox = new CustomDialog.Builder(this);

        // With no output file, only an error dialog is shown, and only while the activity is not
        // finishing; boolSavedVideo stays false.
        if(this.encodingFile == null) {
            if(!this.isFinishing()) {
                messageBox.setTitle(null);
                messageBox.setMessage(this.getString(R.string.renderer_fail));
                messageBox.setPositiveButton(this.getString(R.string.ok), null);
                messageBox.setNegativeButton("", null);
                messageBox.create().show();
            }

            return;
        }

        String fileName = encodingFile.getName();
        // Initial capacity 10 for the five values put below.
        ContentValues values = new ContentValues(10);
        values.put(MediaStore.MediaColumns.DATA, encodingFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.SIZE, encodingFile.length());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        super.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Uri uri = Uri.fromFile(encodingFile);
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
        super.sendBroadcast(scanIntent);
        // The client calls back on the connection field: once connected it scans the output path,
        // and when the scan completes it disconnects.
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient(){
            @Override
            public void onScanCompleted(String path, Uri uri) {
                ActivityEditor.this.mediaScannerConnection.disconnect();
            }

            @Override
            public void onMediaScannerConnected() {
                ActivityEditor.this.mediaScannerConnection.scanFile(ActivityEditor.this.encodingFile.getAbsolutePath(), null);
            }
        };
        this.mediaScannerConnection = new MediaScannerConnection(this, client);
        this.mediaScannerConnection.connect();

        if(!this.isFinishing()) {
            messageBox.setTitle(null);
            messageBox.setMessage(this.getString(R.string.video_saved));
            messageBox.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // mInterstitialAd was created when the finish animation completed, before
                    // rendering. If loading has not finished, the ad is skipped and only a log
                    // line is written.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
            });
            messageBox.setNegativeButton("", null);
            messageBox.create().show();
        }

        // Set even when the dialog was skipped because the activity is finishing.
        this.boolSavedVideo = true;

        //Send analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Share")
                .setAction("SaveToLocal")
                .build());
    }

    /**
     * Looks the package up through PackageManager; NameNotFoundException means the package is
     * absent, which gives false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    // Post on Facebook
    private void sharetoFacebook() {
        // Sends the output file to the named package through a chooser, granting read access to
        // the FileProvider URI under the app's authority. If the package is missing, a dialog asks
        // the user to install it.
        if (appInstalledOrNot("com.facebook.katana")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.facebook.katana");
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // encodingFile is set here, because the share buttons sit on the share layer, which
            // only a successful render reveals.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "ralvilix.videomaker.fileprovider", encodingFile));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

            //Send analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Share")
                    .setAction("ShareToFacebook")
                    .build());
        }
        else {
            final CustomDialog.Builder messageBox = new CustomDialog.Builder(ActivityEditor.this);
            messageBox.setTitle(null);
            messageBox.setMessage(this.getString(R.string.app_install_facebook));
            messageBox.setPositiveButton(this.getString(R.string.ok), null);
            messageBox.setNegativeButton("", null);
            messageBox.create().show();
        }
    }
    // Post on Instagram
    private void sharetoInstagram() {
        // Same flow as the previous method, with a different package and install message.
        if (appInstalledOrNot("com.instagram.android")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.instagram.android");
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "ralvilix.videomaker.fileprovider", encodingFile));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

            //Send analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Share")
                    .setAction("ShareToInstagram")
                    .build());
        }
        else {
            final CustomDialog.Builder messageBox = new CustomDialog.Builder(ActivityEditor.this);
            messageBox.setTitle(null);
            messageBox.setMessage(this.getString(R.string.app_install_instagram));
            messageBox.setPositiveButton(this.getString(R.string.ok), null);
            messageBox.setNegativeButton("", null);
            messageBox.create().show();
        }
    }
    // Post on GooglePlus
    private void sharetoGooglePlus() {
        // Same flow again, for a third package and its install message.
        if (appInstalledOrNot("com.google.android.apps.plus")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.google.android.apps.plus");
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "ralvilix.videomaker.fileprovider", encodingFile));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));

            //Send analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Share")
                    .setAction("ShareToGooglePlus")
                    .build());
        }
        else {
            final CustomDialog.Builder messageBox = new CustomDialog.Builder(ActivityEditor.this);
            messageBox.setTitle(null);
            messageBox.setMessage(this.getString(R.string.app_install_googleplus));
            messageBox.setPositiveButton(this.getString(R.string.ok), null);
            messageBox.setNegativeButton("", null);
            messageBox.create().show();
        }
    }
    // Share through the system chooser
    private void sharetoSnapChat() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "ralvilix.videomaker.fileprovider", encodingFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    /**
     * Player callbacks: onLoop returns the current PTS unchanged and ignores upperBound, and onFit
     * does nothing.
     */
    private RawPlayer.Listener fListener = new RawPlayer.Listener() {

        @Override
        public long onLoop(RawPlayer player, long currentPTS, long upperBound) {
            return currentPTS;
        }

        @Override
        public void onFit(RawPlayer player) {
        }
    };

    /**
     * Writes the view's alpha property on each frame instead of using the Transformation, so the
     * final alpha stays after the animation ends; that is why a fade to 0 keeps the label hidden.
     * Alpha moves linearly with interpolated time: from 0.9 to 1, time 0.5 gives 0.95. The
     * duration defaults to 800 ms unless setDuration overrides it.
     */
    class AlphaAnim extends Animation  {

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
        public void initialize (int width ,int height ,int parentWidth ,int parentHeight ) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation ( float interpolatedTime , Transformation t ) {
            this.view.setAlpha(this.initAlpha + (this.targetAlpha - this.initAlpha) * interpolatedTime);
            this.view.requestLayout();
        }

        @Override
        public boolean willChangeBounds ( ) {
            return false ;
        }
    }

    /**
     * Moves the view's Y property linearly from initY to targetY over a default of 300 ms. Like
     * AlphaAnim it changes the view itself, so the view stays at targetY afterwards; going from
     * -1296 to 0, time 0.5 puts it at -648.
     */
    class PosAnim extends Animation  {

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
        public void initialize (int width ,int height ,int parentWidth ,int parentHeight ) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation ( float interpolatedTime , Transformation t ) {
            this.view.setY(this.initY + (this.targetY - this.initY) * interpolatedTime);
            this.view.requestLayout();
        }

        @Override
        public boolean willChangeBounds ( ) {
            return false ;
        }
    }

    /**
     * Resizes and moves a view by rewriting its layout params and X/Y on each frame, so the final
     * bounds stay after the animation ends; willChangeBounds returns true because the size
     * changes.
     */
    class ThumbAnim extends Animation  {

        View view;
        int initHeight;
        int initWidth;
        int targetHeight;
        int targetWidth;
        float initY;
        float initX;
        int targetX;
        int targetY;

        /**
         * Reads the view's current size and position and targets 55% of the size, centred
         * horizontally and vertically within the gap above the share toolbar, then lifted by 20dp.
         * For a 1920×1080 view at 0,0 with the toolbar top at 900, the target is 1056×594 at x 432
         * and y 153 minus 20dp.
         */
        public ThumbAnim(View view) {
            this.view = view;
            this.initHeight = view.getHeight();
            this.initWidth = view.getWidth();
            this.targetHeight = (int)(this.initHeight * 0.55f);
            this.targetWidth = (int)(this.initWidth * 0.55f);
            this.initY = view.getY();
            this.initX = view.getX();
            this.targetX = (int)(view.getX() + this.initWidth * 0.45f/2);
            // Space between the top of the view and the share toolbar
            int availableHeight = (int)(ActivityEditor.this.findViewById(R.id.shareToolbar).getTop() - view.getY());
            this.targetY = (int)(view.getY() + (availableHeight - targetHeight) / 2.f) - PixelUtil.dip2px(ActivityEditor.this, 20);

            super.setDuration(600);
        }

        /**
         * Takes start and end bounds directly instead of reading them from the view; the duration
         * is the same 600 ms.
         */
        public ThumbAnim(View view, int initWidth, int initHeight, int targetWidth, int targetHeight, int initY, int targetY, int initX, int targetX) {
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
        public void initialize (int width ,int height ,int parentWidth ,int parentHeight ) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation ( float interpolatedTime , Transformation t ) {
            // Size deltas are truncated to int on each frame, while X and Y are set as floats.
            this.view.getLayoutParams().height = this.initHeight + (int)((this.targetHeight - this.initHeight) * interpolatedTime);
            this.view.getLayoutParams().width = this.initWidth + (int)((this.targetWidth - this.initWidth) * interpolatedTime);
            this.view.setX(this.initX + (this.targetX - this.initX) * interpolatedTime);
            this.view.setY(this.initY + (this.targetY - this.initY) * interpolatedTime);
            this.view.requestLayout();
        }

        @Override
        public boolean willChangeBounds ( ) {
            return true;
        }
    }
}
