/*
 * Runs a fullscreen landscape time-lapse capture screen around a RawRecorder preview: it loads the
 * frame interval, shooting duration and exposure offset from SettingUtils, pushes them and a
 * RawRecordDatasource into the recorder, and lets pull-down menus change them along with
 * resolution and the three locks. Pressing the record button sets fRunning and posts
 * fProgressMonitor on Raw.HANDLER. Each poll feeds onProgress and calls stopRecording once the
 * recorded length reaches targetDuration seconds. stopRecording's asynchronous callback either
 * reopens the camera or hands the finished datasource to ActivityShare, installing a fresh
 * datasource for the next take. Lifecycle methods key off fRunning: onPause pauses the recording
 * and releases the camera only when no session is running, and onResume reopens the camera and
 * restarts a running session. Every popup opener first closes whichever tip layer or popup is
 * showing and returns, so closing one and opening another takes two taps.
 */
package com.ralvilix.videomaker.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.ralvilix.videomaker.MyApplication;
import com.ralvilix.videomaker.R;
import com.ralvilix.videomaker.adapter.MenuAdapter;
import com.ralvilix.videomaker.util.FileUtils;
import com.ralvilix.videomaker.util.PixelUtil;
import com.ralvilix.videomaker.util.SettingUtils;
import com.ralvilix.videomaker.view.CustomDialog;
import com.ralvilix.videomaker.view.RateDialog;

import java.text.DecimalFormat;

import net.dorderel.rawvideo.AsyncListener;
import net.dorderel.rawvideo.Raw;
import net.dorderel.rawvideo.RawRecordDataHandler;
import net.dorderel.rawvideo.RawRecordDatasource;
import net.dorderel.rawvideo.RawRecorder;

/**
 * Also serves as the click listener for the five top-toolbar buttons and the six settings-panel
 * items, all dispatched by view id in onClick.
 */
public class ActivityCamera extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout toolbarTop;
    private TextView txtTimeDuration;
    /**
     * Output target handed to the recorder; startEditor replaces it after each finished take, so a
     * new take never reuses the file already passed to ActivityShare.
     */
    private RawRecordDatasource fDatasource;
    private RawRecorder fRecorder;
    private RelativeLayout fContainer;
    private int pullDownMenuX=0;
    /**
     * Y position every popup slides down to; changeMask sets it to 0 on each focus gain.
     */
    private int pullDownMenuY=0;
    private ListView pullDownMenu; //下拉菜单
    private ScrollView pullDownSettings; //最上方的设置菜单
    /**
     * These two flags mirror the visibility of pullDownMenu and pullDownSettings; every handler
     * that opens or closes a popup must update them, or the next tap will close a popup that is
     * already hidden.
     */
    private boolean pullDownMenuVisible=false;
    private boolean pullDownSettingsVisible=false;
    private View maskTop,maskBottom;
    private MenuAdapter menuAdapter;
    private RelativeLayout layerTips;

    // 录制用的配置参数
    private int videoWidth=1920;
    /**
     * Only the height selects the storage estimate in checkSDcard and the highlighted row in the
     * resolution menu, so width and height must be changed together.
     */
    private int videoHeight=1080;
    /**
     * Seconds between captured frames; overwritten in onCreate from the saved "ref_timeinterval"
     * value.
     */
    private float timeInterval=3; //拍摄间隔，一般用1s,2s,3s,5s之类
    /**
     * Total shooting time in seconds; overwritten in onCreate from "ref_timeduration".
     */
    private float timeDuration=30*60;    //拍摄总时长，单位秒
    private boolean lockWhiteBalance=false;
    private boolean lockExposure=false;
    private boolean lockFocus=false;
    private float expAdjust =0; //曝光调整，一般是在明暗有剧烈变化时用
    /**
     * Each flag lets its permission dialog appear at most once per activity instance; onCreate
     * resets both to false.
     */
    private boolean isDialogShown, isDialogShown2;//为了只让弹出一次权限说明弹出框
    private CircularProgressBar btnRecord;
    /**
     * Playback length in seconds at 30 frames per second, always recomputed as timeDuration /
     * timeInterval / 30; with the defaults, 1800 / 3 / 30 = 20.
     */
    private float targetDuration=20; //目标播放时长（秒），用于计算录制进度
    /**
     * Set only after startRecording succeeds, cleared by stopRecording and onDestroy; onPause
     * keeps the camera open while it is true, and onResume restarts recording when it is true.
     */
    private boolean fRunning; //是否正在录制中，表示按下录制按钮后的状态
    /**
     * Wall-clock start time in milliseconds; onProgress shows the whole seconds elapsed since
     * then.
     */
    private long beginTime=0; //录制开始时间（记录实拍时长用）
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener; onPause resets it
     * to 0 when no session is running.
     */
    private int fLastRotation; //上次旋转角度
    /**
     * Copied from fLastRotation when recording starts and sent to ActivityShare as
     * "recordingRotation".
     */
    private int fRecordingRotation; //录制开始时记录下的角度值，传给分享页面
    private OrientationEventListener fOrientationListener;
    private RelativeLayout layerHud;
    private RelativeLayout btnPowerSave;
    private RelativeLayout btnLapseTip;
    /**
     * Self-reposting poll that exists only while fRunning is true; stopRecording and onDestroy
     * remove pending posts.
     */
    private Runnable fProgressMonitor;
    private Tracker mTracker;
    /**
     * Pinch zoom accumulated across gestures and clamped to 1..2; onResume resets it to 1 when no
     * session is running.
     */
    private float scaleFactor=1.0f;
    /**
     * True between onScaleBegin and onScaleEnd, so the preview touch handler can swallow a pinch
     * instead of treating its ACTION_UP as a tap.
     */
    private boolean scaleOngoing;
    private boolean powerSaveMode=false; //是否进入省电模式
    private ScaleGestureDetector mScaleGestureDetector=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate and before the layout is inflated, so
        // the views are built in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();


        fContainer = (RelativeLayout) this.findViewById(R.id.uiContainer);
        // The preview view in the layout is itself the recorder, so all zoom, exposure and
        // recording calls go to this view.
        fRecorder = (RawRecorder) findViewById(R.id.cameraPreview);

        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplying by each step's factor makes the zoom follow the whole pinch, and the
                // clamps keep the factor between 1 (no zoom) and 2.
                scaleFactor*=detector.getScaleFactor();
                if (scaleFactor<1.0f){
                    scaleFactor=1.0f;
                }
                if (scaleFactor>2.0f){
                    scaleFactor=2.0f;
                }

                // Maps factor 1..2 linearly onto 0..getMaxZoom()-5; for example, with a max zoom
                // of 35 and a factor of 1.5, (35 - 5) * 0.5 = 15.
                int val=(int)((fRecorder.getMaxZoom()-5)*(scaleFactor-1.0f)/1.0f);
                if (val>fRecorder.getMaxZoom()){
                    val=fRecorder.getMaxZoom()-5;
                }
                // A max zoom below 5 makes the product negative, which this clamps to 0.
                if (val<0) val=0;
                fRecorder.setZoom(val);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaleOngoing=true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaleOngoing=false;
            }
        });

        // Every touch goes to the scale detector first, so pinches are tracked even when the touch
        // also counts as a tap.
        fRecorder.setMyTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleGestureDetector.onTouchEvent(event);
                // During a pinch the event is consumed before the tap logic, so lifting the
                // fingers does not close a popup.
                if (scaleOngoing) return true;
                // A tap closes at most one layer, in this order: the adjustment tips, then the
                // settings panel, then the pull-down menu.
                if (event.getAction()==MotionEvent.ACTION_UP){
                    RelativeLayout adjustTips=(RelativeLayout)findViewById(R.id.layerTips2);
                    if (adjustTips.getVisibility()==View.VISIBLE){
                        adjustTips.setVisibility(View.INVISIBLE);
                    }else{
                        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
                            pullDownSettings.setVisibility(View.INVISIBLE);
                            pullDownSettingsVisible=false;
                        }else if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
                            pullDownMenu.setVisibility(View.INVISIBLE);
                            pullDownMenuVisible=false;
                        }
                    }
                }
                // Always consumes the event, including the ACTION_DOWN that the detector needs in
                // order to start tracking a gesture.
                return true;
            }
        });
        btnRecord = (CircularProgressBar) findViewById(R.id.btnRecord);
        // One button both starts and stops recording, but only when no overlay is open; a tap that
        // closes the tips, the settings panel or a menu does nothing else.
        btnRecord.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unlike the other overlays, the first-run tip is dismissed without returning, so
                // the same tap can go on to start recording.
                if (layerTips.getVisibility()==View.VISIBLE){//如果正显示第一次录制时的提示
                    //隐藏提示
                    hideTip();
                }
                RelativeLayout adjustTips=(RelativeLayout)findViewById(R.id.layerTips2);
                if (adjustTips.getVisibility()==View.VISIBLE) { //不弹出调试框
                    adjustTips.setVisibility(View.INVISIBLE);
                    return;
                }
                if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
                    pullDownSettings.setVisibility(View.INVISIBLE);
                    pullDownSettingsVisible=false;
                    return;
                }
                if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
                    pullDownMenu.setVisibility(View.INVISIBLE);
                    pullDownMenuVisible=false;
                    return;
                }

                if (fRecorder.isRecording()) {//如果目前正在录制，则此次按钮相当于停止按钮
                    stopRecording();
                } else {//否则进入录制模式
                    // The rotation is frozen here so that turning the phone mid-session does not
                    // change what ActivityShare receives.
                    fRecordingRotation = fLastRotation; //记录录制开始时的角度值
                    // A failed start is logged and leaves the screen as it was: no timer,
                    // keep-screen-on flag or progress monitor.
                    try {
                        fRecorder.startRecording();
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                    // toggleControls runs after startRecording so that isRecording() is already
                    // true and the recording controls are shown.
                    beginTime=System.currentTimeMillis();
                    toggleControls();
                    // Keeps the display awake for the whole time-lapse; stopRecording clears this
                    // flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // fRunning must be true before the post, because the runnable does nothing
                    // once it sees false.
                    fRunning=true;
                    Raw.HANDLER.post(fProgressMonitor);
                }
            }
        });



        btnPowerSave=(RelativeLayout)findViewById(R.id.btnPowerSave);
        // The power-save button stays hidden until a session has started or has recorded segments,
        // as toggleControls decides.
        btnPowerSave.setVisibility(View.INVISIBLE);
        btnPowerSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Each tap flips the mode, and setPowerSaveMode animates both masks toward the new
                // target from their current heights.
                powerSaveMode=!powerSaveMode;
                setPowerSaveMode();
            }
        });

        btnLapseTip=(RelativeLayout)findViewById(R.id.btnLapseTip);
        btnLapseTip.setVisibility(View.VISIBLE);
        btnLapseTip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The tip button toggles layerTips2, which the other handlers also treat as the
                // first thing to close.
                RelativeLayout adjustTips = (RelativeLayout) findViewById(R.id.layerTips2);
                if (adjustTips.getVisibility()==View.VISIBLE){
                    adjustTips.setVisibility(View.INVISIBLE);
                }else{
                    adjustTips.setVisibility(View.VISIBLE);
                }
            }
        });

        //右上角拍摄信息面板
        layerHud = (RelativeLayout) findViewById(R.id.layerHud);

        //屏幕下方显示当前录制时长的
        txtTimeDuration=(TextView)findViewById(R.id.txtTimeDuration);
        txtTimeDuration.setText("");

        fProgressMonitor = new Runnable() {
            @Override
            public void run() {
                // A post already queued when stopRecording runs still executes once, and this
                // check turns it into a no-op.
                if (fRunning) {
                    // The (int) cast truncates the recorded length in milliseconds before the
                    // ratio is taken.
                    int usedTime=(int)fRecorder.getRecordingDuration();
                    // Progress is recorded milliseconds over targetDuration*1000, clamped to 0..1;
                    // with a target of 20 s and 5000 ms recorded, the rate is 0.25.
                    onProgress((float)Raw.clamp(usedTime/(targetDuration*1000.f), 0.0, 1.0));
                    // Milliseconds of footage still needed; in the same example, 20000 - 5000 =
                    // 15000.
                    float res=targetDuration*1000.f-usedTime;
                    if (res>0) {
                        // Polls every 100 ms, or sooner when less than 100 ms remain, so a
                        // remainder of 40 ms gives a 40 ms delay and the stop is not overshot by a
                        // full poll.
                        Raw.HANDLER.postDelayed(fProgressMonitor, (long)Math.min(100,res));
                    }else{
                        // Reaching the target ends the session through the same path as a manual
                        // stop.
                        stopRecording();
                    }
                }
            }
        };

        // Top toolbar that toggleControls hides during a session.
        toolbarTop=(LinearLayout)findViewById(R.id.toolbarTop);
        pullDownMenu = (ListView) findViewById(R.id.pullDownMenu);
        pullDownMenu.setVisibility(View.INVISIBLE);

        //初始化顶部控制按钮的点击事件
        LinearLayout menuMenu=(LinearLayout)findViewById(R.id.menuMenu);
        menuMenu.setOnClickListener(this);
        LinearLayout menuDim=(LinearLayout)findViewById(R.id.menuDim);
        menuDim.setOnClickListener(this);
        LinearLayout menuTime=(LinearLayout)findViewById(R.id.menuTime);
        menuTime.setOnClickListener(this);
        LinearLayout menuLock=(LinearLayout)findViewById(R.id.menuLock);
        menuLock.setOnClickListener(this);
        LinearLayout menuExp=(LinearLayout)findViewById(R.id.menuExp);
        menuExp.setOnClickListener(this);

        // Starts empty; each menu opener replaces its rows through setData before showing the
        // shared list.
        menuAdapter=new MenuAdapter(this,new String[]{});
        pullDownMenu.setAdapter(menuAdapter);

        pullDownSettings=(ScrollView)findViewById(R.id.pullDownSettings);
        pullDownSettings.setVisibility(View.INVISIBLE);


        maskTop=findViewById(R.id.maskTop);
        maskBottom=findViewById(R.id.maskBottom);


        layerTips =(RelativeLayout) findViewById(R.id.layerTips);
        // The first-run tip shows until hideTip stores "tip.record" as true.
        boolean tip=SettingUtils.getBooleanSetting(this,"tip.record", false);
        if (tip){ //已经看过并隐藏了提示
            layerTips.setVisibility(View.INVISIBLE);
        }else{
            layerTips.setVisibility(View.VISIBLE);
        }
        layerTips.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                hideTip();
            }
        });

        // The defaults of 3 s and 1800 s apply when nothing is saved; the two values also produce
        // the frame count and the playback target.
        timeInterval =SettingUtils.getFloatSetting(this,"ref_timeinterval", 3.f);
        timeDuration=SettingUtils.getFloatSetting(this,"ref_timeduration",30*60.f);
        // For example, an interval of 0.5 s over 1800 s gives 1800 / 0.5 / 30 = 120 s of video.
        targetDuration=timeDuration/timeInterval/30;

        fRecorder.setFrameInterval(timeInterval);
        // The frame count is truncated: 1800 / 7 = 257.14 becomes 257 frames.
        fRecorder.setTargetFrameCount((int)(timeDuration/timeInterval));
        showHud();

        // A saved exposure offset is restored and applied before the first preview.
        expAdjust =SettingUtils.getFloatSetting(this,"ref_expadjust",0);
        fRecorder.setExposureAdjust(expAdjust);


        //初始化Datasource
        fDatasource = new RawRecordDatasource(FileUtils.getExternalEncodingFile("",".mp4"), FileUtils.getExternalPictureDirectory(), videoWidth, videoHeight);
        // Resolution is not read from settings, so each new screen starts at 1920x1080 for both
        // the datasource and the size estimate.
        fRecorder.setDatasource(fDatasource);

        isDialogShown=false;
        isDialogShown2=false;
        // Only camera and write access are checked; a missing grant triggers a request, and its
        // result is handled in onRequestPermissionsResult.
        if (!checkPermission()) {
            requestPermission();
        }

        // The settings-panel rows share onClick with the toolbar buttons.
        findViewById(R.id.itemRate).setOnClickListener(this);
        findViewById(R.id.itemFeedback).setOnClickListener(this);
        findViewById(R.id.itemShare).setOnClickListener(this);
        findViewById(R.id.itemPrivacy).setOnClickListener(this);
        findViewById(R.id.itemLicense).setOnClickListener(this);
        findViewById(R.id.itemClearCache).setOnClickListener(this);

        // Warns up front when the saved interval and duration would not fit on external storage.
        checkSDcard();

        showRateDialog();
    }

    //预计占用空间，计算一下SD卡不够时给出提示框
    //每帧按 宽*高*3/4 字节估算
    //那么总大小=(宽*高*3/4) * (总时长/拍摄时间间隔)
    private void checkSDcard(){
        // Only the height picks the per-frame estimate; any height other than 720 or 2160 is
        // estimated as 1080p.
        long videoSize=0;
        if (videoHeight==720){
            videoSize=1280*720*3/4;
        }else if (videoHeight==2160){
            videoSize=4096*2160*3/4;
        }else{
            videoSize=1920*1080*3/4;
        }
        // Defaults worked through: 1920*1080*3/4 = 1,555,200 bytes per frame. Times 600 frames
        // that is 933,120,000, plus the 37-byte raw header plus 20 MiB (20,971,520), giving
        // 954,091,557 bytes. The frame count is truncated to a whole number.
        long totalSize=videoSize*(long)(timeDuration*1.f/timeInterval)+RawRecordDataHandler.VIDEO_HEADER_SIZE+20*1024*1024; //额外预留20M
        // Compares the estimate with free space on the primary external storage root; the dialog
        // only warns and does not block recording.
        if(Environment.getExternalStorageDirectory().getFreeSpace()<totalSize){//不够存视频的
            //提示用户存储空间不足
            CustomDialog.Builder builder = new CustomDialog.Builder(ActivityCamera.this);
            builder.setTitle(null);
            builder.setMessage(getString(R.string.spacenotenough));

            builder.setPositiveButton(getString(R.string.ok),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("", null);
            builder.create().show();
        }
    }

    /**
     * Grows both masks to half the screen height each in power-save mode, or shrinks them to 0
     * when leaving it; for example, on a 1080-pixel-high screen each mask animates to 540.
     */
    private void setPowerSaveMode(){
        //省电模式下上下两块遮罩各伸展到屏幕一半高度，离开省电模式时收回
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        // Starting from the current heights lets a toggle during a running animation continue from
        // where the masks are instead of jumping.
        int tt=maskTop.getHeight();
        int bb=maskBottom.getHeight();
        int v;
        if(powerSaveMode){
            v=(int)(1.f*h/2);
        }else{
            v=0;
        }
        HeightAnim topAnim=new HeightAnim(maskTop,tt,v);
        maskTop.startAnimation(topAnim);
        HeightAnim bottomAnim=new HeightAnim(maskBottom,bb,v);
        maskBottom.startAnimation(bottomAnim);
    }


    //提示用户评级
    private void showRateDialog(){
        //如果评过了，则直接退出
        boolean tip=SettingUtils.getBooleanSetting(this,"rate", false);
        // Once "rate" is stored as true, the prompt is never shown again.
        if (tip) return;
        // "ratedialogtime" is both a launch counter and a timestamp: values below 2 count the
        // first two launches, and from then on it holds the time of the last prompt.
        long datetime=SettingUtils.getLongSetting(this,"ratedialogtime");
        //前两次启动只计数，之后每隔7天提示一次
        if (datetime<2 ) { //启动次数未满2次
            SettingUtils.setSetting(this, "ratedialogtime", datetime + 1);
            return;
        }
        // On the third launch the stored value is 2, so now - 2 far exceeds 7 days (604,800,000
        // ms) and the prompt appears at once; later prompts come at least 7 days apart.
        long now=System.currentTimeMillis();
        if (now-datetime<7L*24*3600*1000) {
            return;
        }

        // The time is stored before the dialog shows, so dismissing with Later still waits another
        // 7 days.
        SettingUtils.setSetting(this,"ratedialogtime",now);

        RateDialog.Builder builder = new RateDialog.Builder(ActivityCamera.this);
        builder.setTitle(null);

        builder.setMessage(getString(R.string.please_rate_us));

        builder.setPositiveButton(getString(R.string.ok_sure),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();

                        Intent intent;
                        // Tries the Play Store app directly and falls back to the web listing when
                        // that activity is not found.
                        try {//market
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
                            intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e3) {
                            startActivity(new Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
                        }
                        // Marks the app as rated after the store page opens, which ends all future
                        // automatic prompts.
                        SettingUtils.setSetting(ActivityCamera.this,"rate",true);
                    }
                });

        builder.setNeutralButton(getString(R.string.later),
                null);

        builder.setNegativeButton("", null);
        builder.create().show();
    }

    /**
     * Request code 1 is what onRequestPermissionsResult matches; the results come in array order,
     * so camera is index 0 and write storage is index 1.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(ActivityCamera.this,
                new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}
                , 1);
    }

    /**
     * Read access is requested but not checked here, so its denial alone does not trigger a new
     * request.
     */
    private boolean checkPermission(){
        int v0=PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int v1=PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (v0!=PackageManager.PERMISSION_GRANTED ||  v1 !=PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        // Results with any other code, or an empty result array (an interrupted request), go to
        // the superclass.
        if (requestCode==1 && grantResults.length>0){
            // A granted camera permission reopens the preview, which could not open before the
            // grant.
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                if (fRecorder != null) {
                    fRecorder.updateCamera();
                }
            }else{
                // A denied camera permission offers a shortcut to the app's system settings, at
                // most once per activity instance.
                if (isDialogShown==false) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(ActivityCamera.this);
                    builder.setTitle(null);
                    builder.setMessage(getString(R.string.permission_camera_request));

                    builder.setPositiveButton(getString(R.string.goto_setting),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    startActivity(getAppDetailSettingIntent());
                                }
                            });

                    builder.setNegativeButton("",
                            null);

                    builder.create().show();
                    isDialogShown = true;
                }
            }
            // Index 1 is write storage, following the order in requestPermission.
            if (grantResults.length>1 && grantResults[1]!=PackageManager.PERMISSION_GRANTED){
                if (isDialogShown2==false) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(ActivityCamera.this);
                    builder.setTitle(null);
                    builder.setMessage(getString(R.string.permission_storage_request));

                    builder.setPositiveButton(getString(R.string.goto_setting),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    startActivity(getAppDetailSettingIntent());
                                }
                            });

                    builder.setNegativeButton("",
                            null);

                    builder.create().show();
                    isDialogShown2 = true;
                }
            }
        }else{
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }


    //启动应用的设置

    private Intent getAppDetailSettingIntent() {
        // NEW_TASK lets the settings screen open as a separate task.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GINGERBREAD and later use the application-details settings action with a package URI;
        // the FROYO branch covers every older level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    private void hideTip(){
        layerTips.setVisibility(View.INVISIBLE);
        // Persisting the flag keeps the tip hidden on later launches.
        SettingUtils.setSetting(this,"tip.record",true);
    }

    //调整黑边，使其满足当前分辨率大小
    private void changeMask(){
        //判断是否变形，并给予调整
        //先取得原本设计的宽高比例
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;
        // The preview and overlays are kept at 16:9 inside the screen, with the rest left as
        // borders.
        float hudBg_aspect=1.f*w/h;
        float targetAspect=16.f/9.f;
        int x=0;
        int y=0;
        //不一样时进行设计调整。改调整Overlay容器的大小及位置，以保证其伸展开来。
        if (hudBg_aspect>targetAspect){//屏幕宽高比例大于UI设计比例
            //说明UI设计的时候左右过长了
            w=(int)(h*16.f/9.f);
            // For example, a 2160x1080 screen (aspect 2.0) gives w = 1080*16/9 = 1920 and x =
            // (2160-1920)/2 = 120; a 1280x800 screen instead gives h = 720 and y = 40.
            x=(int)((outMetrics.widthPixels-w)/2.f);
        }else if (hudBg_aspect<targetAspect){ //屏幕高度比例大于UI设计比例
            //说明UI设计的时候上下过长了
            h=(int)(w*9.f/16.f);
            y=(int)((outMetrics.heightPixels-h)/2.f);
        }

        //调整Recorder的实时画面预览的大小
        fRecorder.getLayoutParams().width=w;
        // The preview, HUD and control layer all get the same box, so overlay positions line up
        // with the video area.
        fRecorder.getLayoutParams().height=h;
        fRecorder.setX(x);
        fRecorder.setY(y);
        // Popups slide to the top of the 16:9 box; this runs on every focus gain.
        pullDownMenuY=0;

        //把HUD覆盖到录像预览画面上，并设置同样大小
        layerHud.getLayoutParams().height=h;
        layerHud.getLayoutParams().width=w;
        layerHud.setX(x);
        layerHud.setY(y);
        layerHud.requestLayout();
        //调整按钮层大小及位置
        RelativeLayout controls=(RelativeLayout)findViewById(R.id.layerControls);
        controls.getLayoutParams().height=h;
        controls.getLayoutParams().width=w;
        controls.setX(x);
        controls.setY(y);
        controls.requestLayout();
        // Both popups sit 61 dp from the left edge, converted to pixels for the current density.
        pullDownMenu.setX(PixelUtil.dip2px(this,61));
        pullDownSettings.setX(PixelUtil.dip2px(this,61));
        // The time label reappears on the next onProgress call.
        txtTimeDuration.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the recording controls while recording or once segments exist, and the idle toolbar
     * only when nothing has been recorded.
     */
    private void toggleControls() {
        if (fRecorder.isRecording()) {
            toolbarTop.setVisibility(View.INVISIBLE);
            btnPowerSave.setVisibility(View.VISIBLE);
            btnLapseTip.setVisibility(View.INVISIBLE);
        }else if (fRecorder.getRecordingSegments()>0) {
            toolbarTop.setVisibility(View.INVISIBLE);
            btnPowerSave.setVisibility(View.VISIBLE);
            btnLapseTip.setVisibility(View.INVISIBLE);
        }else{
            toolbarTop.setVisibility(View.VISIBLE);
            btnPowerSave.setVisibility(View.INVISIBLE);
            btnLapseTip.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Builds a DecimalFormat pattern with scale decimal places; for example, scale 2 gives "0.00",
     * and 3.14159 formats as "3.14".
     */
    private String roundByScale(float v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The   scale   must   be   a   positive   integer   or   zero");
        }
        // Scale 0 rounds to a whole number with no decimal point.
        if (scale == 0) {
            return new DecimalFormat("0").format(v);
        }
        String s = "0.";

        for (int i = 0; i < scale; i++) {
            s += "0";
        }
        // DecimalFormat rounds half-even and uses the default locale's decimal separator, so 0.125
        // at scale 2 becomes "0.12".
        return new DecimalFormat(s).format(v);
    }

    //刷新进度条状态
    private void onProgress(float rate) {
        // The label reads elapsed wall seconds, a slash, then recorded video seconds; for example,
        // 95 s into a session with 3167 ms recorded it shows "95/3.17".
        float sec=(int) fRecorder.getRecordingDuration()/1000.f;
        long v=(System.currentTimeMillis()-beginTime)/1000;
        txtTimeDuration.setText(v+"/"+roundByScale(sec,2));
        txtTimeDuration.setVisibility(View.VISIBLE);

        // The progress bar takes 0..100, so the 0..1 rate is scaled by 100.
        btnRecord.setProgress(100*rate);
    }



    /**
     * Stops polling, lets the screen sleep again, and asks the recorder to finish; what happens
     * next is decided in the asynchronous callback.
     */
    private void stopRecording() {
        // Guarding on fRunning makes a second call skip the removal but still stop the recorder,
        // as for a paused session with segments.
        if (fRunning) {
            fRunning = false;
            Raw.HANDLER.removeCallbacks(fProgressMonitor);
        }
        //让屏幕的息屏时间恢复正常
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //开始关闭录像
        fRecorder.stopRecording(false, 700, new AsyncListener<Void>() {
            // Three outcomes: an error reopens the camera; an empty result returns to the idle
            // layout; otherwise the footage goes to the editor.
            @Override
            public void onResult(Void result) {
                if (fRecorder.getException() != null) {
                    //出现异常的情况下更新相机，表示修复
                    if (fRecorder!=null) {
                        fRecorder.releaseCamera();
                    }
                    // Releasing and then reopening the camera resets it after a recorder error.
                    fRecorder.updateCamera();
                } else if ((int)fRecorder.getRecordingDuration()<=0){
                    //如果视频读不出来（或者为长度为0）则当做没有录制，马上进行画面预览工作
                    txtTimeDuration.setVisibility(View.INVISIBLE);
                    // With zero duration, toggleControls sees no segments and restores the idle
                    // toolbar.
                    toggleControls();
                    //释放录像机
                    if (fRecorder!=null) {
                        fRecorder.releaseCamera();
                        fRecorder.updateCamera();
                    }
                } else {
                    //正常情况进入编辑器环节
                    startEditor(fDatasource);
                }
            }
        });

        // A "Record" analytics event is sent on every stop request, whatever the outcome.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Record").build());

    }

    /**
     * datasource is the finished take; the field gets a new datasource at the current resolution
     * before leaving, so the next recording writes to a new file.
     */
    private void startEditor(RawRecordDatasource datasource) {

        fDatasource = new RawRecordDatasource(FileUtils.getExternalEncodingFile("",".mp4"), FileUtils.getExternalPictureDirectory(), videoWidth, videoHeight);
        fRecorder.setDatasource(fDatasource);
        Intent intent = new Intent(this,ActivityShare.class);
        intent.putExtra("datasource", datasource);
        // The rotation frozen when recording started travels with the footage.
        intent.putExtra("recordingRotation", fRecordingRotation);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the first-run tip; only a second press can leave.
        if(layerTips.getVisibility()==View.VISIBLE){
            hideTip();
        }else {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            // A session in progress or with recorded segments asks for confirmation; Discard
            // leaves the screen and Cancel stays.
            if (fRecorder.getRecordingSegments()>0 || fRecorder.isRecording()) {
                //如果录制过视频
                builder.setTitle(null);
                builder.setMessage(getString(R.string.confirm_save_video));
                builder.setPositiveButton(getString(R.string.discard),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // The outer class's super.onBackPressed is called, because a plain
                                // super call inside the anonymous listener would target a
                                // different class.
                                ActivityCamera.super.onBackPressed();
                            }
                        });
                builder.setNeutralButton(getString(R.string.cancel),
                        null);
                builder.setNegativeButton("", null);
                builder.create().show();
            }else {
                super.onBackPressed();
            }
        }
    }



    /** Called when the activity is paused by the system or when user presses the
     * "back" button. Android recommends to release all device resources in the
     * onPause() event.*/
    @Override
    protected void onPause() {
        super.onPause();
        //暂停录制
        if (fRecorder.isRecording()) {
            // Pause failures are logged only, so the rest of onPause still runs.
            try {
                fRecorder.pauseRecording();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Refreshes which controls show, now that recording is paused.
        toggleControls();
        // onResume enables a new orientation listener.
        if (fOrientationListener!=null) {
            // onResume creates a new listener, so the old one is disabled here.
            fOrientationListener.disable();
        }

        // The camera stays open while fRunning is true, so the paused session can resume in
        // onResume.
        if (!fRunning) {
            //释放录像机
            if (fRecorder!=null) {
                fRecorder.releaseCamera();
            }
            fLastRotation = 0;
        }
    }

    /**
     * A session still running when the screen goes (back, then Discard) stops its progress polls
     * here; the recorder releases the camera when its preview surface goes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing fRunning makes any poll that is already running do nothing.
        fRunning = false;
        Raw.HANDLER.removeCallbacks(fProgressMonitor);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Reopens the camera that onPause released, or that was never opened before permissions
        // were granted.
        if (fRecorder!=null) {
            fRecorder.updateCamera();
        }
        // A running session restarts recording; with no session running, zoom, progress, frame
        // count and power-save state are reset.
        if (fRunning) {
            try {
                fRecorder.startRecording();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            btnRecord.resetProgress();
            // The frame count is reapplied from the current interval and duration.
            fRecorder.setTargetFrameCount((int)(timeDuration/timeInterval));
            fRecorder.setZoom(0.f);
            scaleFactor=1.0f;
            powerSaveMode=false;
            // Turning power save off animates both masks back to zero height.
            setPowerSaveMode();
        }
        toggleControls();

        // The ring and label show the recorder's current duration even before any new poll.
        onProgress((float)Raw.clamp((int) fRecorder.getRecordingDuration()/ (targetDuration * 1000.f), 0.0, 1.0));
        showHud();
        // The orientation listener is created after the next layout pass. It unregisters its
        // layout callback at once; onPause disables the listener, so one is enabled at a time.
        fContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the callback at once makes one layout pass create exactly one listener.
                fContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fOrientationListener = new OrientationEventListener(ActivityCamera.this) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350
                        // gives 360 % 360 = 0; the unknown value -1 also gives 0.
                        int currentRotation = ((orientation + 45) / 90 * 90) % 360;
                        if (fLastRotation!=currentRotation) {
                            fLastRotation = currentRotation;
                        }
                    }
                };
                fOrientationListener.enable();
            }
        });
        // Reports this screen under the name "ActivityRecord" each time it resumes.
        mTracker.setScreenName("ActivityRecord");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, for example after a dialog closes, once the window size is
        // known.
        if(hasFocus) {
            changeMask(); //两步 1. 根据长宽比例调整试图布局，把所有工具按钮等全部锁定在16:9范围以内
                          // 2. 调整录像预览视图及工具按钮视图的长宽及位置等，让视频区域始终占居中位置足够大的范围
        }
    }

    /**
     * Toolbar ids open popups; settings-panel ids run their action and then close the panel.
     */
    @Override
    public void onClick(View v) {

        if (v.getId()==R.id.menuMenu){
            showSettings();
        }else if (v.getId()==R.id.menuDim){
            showDimmentionMenu();
        }else if (v.getId()==R.id.menuTime){
            showTimeMenu();
        }else if (v.getId()==R.id.menuLock){
            showLockMenu();
        }else if (v.getId()==R.id.menuExp){
            showExpMenu();
        }else if (v.getId()==R.id.itemRate){
            // This manual entry shows the rate dialog even after "rate" is set, unlike
            // showRateDialog.
            RateDialog.Builder builder = new RateDialog.Builder(this);
            builder.setTitle(null);

            builder.setMessage(getString(R.string.please_rate_us));

            builder.setPositiveButton(getString(R.string.ok_sure),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            rateApp();
                        }
                    });

            builder.setNeutralButton(getString(R.string.later),
                    null);

            builder.setNegativeButton("", null);
            builder.create().show();
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }else if (v.getId()==R.id.itemFeedback){
            feedback();
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }else if (v.getId()==R.id.itemShare){
            shareApp();
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }else if (v.getId()==R.id.itemPrivacy){//显示隐私策略说明
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }else if (v.getId()==R.id.itemLicense){ //显示版权声明
            Intent intent = new Intent(this, LicenseActivity.class);
            startActivity(intent);
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }else if (v.getId()==R.id.itemClearCache){
            // Clears the picture cache right away, with no confirmation.
            FileUtils.clearPicture();

            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
        }
    }


    //反馈
    private void feedback() {
        // Opens a mail composer whose body carries the device model and app version; with no mail
        // app, the failure is ignored.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("mailto:feedback@lapsecam.example?subject=SuperLapse Feedback&body=model:" + android.os.Build.MODEL + "\r\n" + "version:" + getAppVersion()));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    //分享
    private void shareApp() {
        // Shares the store link as plain text through a chooser; any failure is ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text) + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n\n");

            startActivity(Intent.createChooser(intent, getString(R.string.share_app_title)));

        } catch (Exception ignored) {

        }
    }

    //让用户评级
    private void rateApp() {
        // Same store-then-web fallback as the automatic prompt, and it also sets "rate", which
        // stops future automatic prompts.
        Intent intent;
        try {//market
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
            intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e3) {
            intent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()));
            startActivity(intent);
        }
        SettingUtils.setSetting(this, "rate", true);
    }


    /**
     * Returns an empty string when the package info cannot be read.
     */
    private String getAppVersion() {
        PackageManager packageManager = getPackageManager();
        String returnVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            returnVersion = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        return returnVersion;
    }


    /**
     * Splits seconds into hours, minutes and seconds and omits leading zero units; for example,
     * 5400 gives "1 30 0" with the three unit suffixes, 600 gives "10 0", and 45 gives "45".
     */
    private String getTimeLengthString(float val){
        int hour=(int)(val/3600);
        float remain=val-hour*3600;
        int min=(int)(remain/60);
        long sec=(long)(remain-min*60);
        if (hour>0) {
            return String.format("%d%s %d%s %d%s", hour, getString(R.string.timeformat_hms), min, getString(R.string.timeformat_ms), sec, getString(R.string.timeformat_s));
        }else{
            if (min>0){
                return String.format("%d%s %d%s", min, getString(R.string.timeformat_ms), sec, getString(R.string.timeformat_s));
            }else {
                return String.format("%d%s", sec, getString(R.string.timeformat_s));
            }
        }
    }
    //显示拍摄信息面板
    private void showHud(){
        // Each value is written to two TextViews, so both copies of every HUD label stay in sync.
        String timeInterval = getString(R.string.timeinterval, roundByScale(this.timeInterval, 2));
        String timeDuration = getString(R.string.shotduration, getTimeLengthString(this.timeDuration));
        // Video length uses the same formula as targetDuration; with the defaults it shows
        // "20.00".
        String videoDuration = getString(R.string.videolength, roundByScale(this.timeDuration / this.timeInterval / 30.f, 2));

        TextView hudTxt;
        hudTxt=(TextView)findViewById(R.id.hud_frameInterval);
        hudTxt.setText(timeInterval);
        hudTxt=(TextView)findViewById(R.id.hud_frameInterval2);
        hudTxt.setText(timeInterval);
        hudTxt=(TextView)findViewById(R.id.hud_shotDuration);
        hudTxt.setText(timeDuration);
        hudTxt=(TextView)findViewById(R.id.hud_shotDuration2);
        hudTxt.setText(timeDuration);

        hudTxt=(TextView)findViewById(R.id.hud_videoDuration);
        hudTxt.setText(videoDuration);
        hudTxt=(TextView)findViewById(R.id.hud_videoDuration2);
        hudTxt.setText(videoDuration);
    }

    //设置菜单
    private void showSettings(){
        // Only the screen height is used, to start the slide above the screen.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        // The same close-one-layer-and-return guard as every other opener.
        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        // The resolution rows are loaded into the shared adapter here, although this opener shows
        // the settings panel.
        String[] items = new String[]{"4K(Beta)", "1080P", "720P"};
        menuAdapter.setData(items);

        if (videoHeight==1080){
            menuAdapter.setSelectedIndex(1);
        }else if (videoHeight==720){
            menuAdapter.setSelectedIndex(2);
        }else{
            menuAdapter.setSelectedIndex(0);
        }

        pullDownSettings.setVisibility(View.VISIBLE);
        // Starts 1.2 screen heights above the target, so the panel slides fully in from off
        // screen; for example, h = 1080 starts at -1296.
        PosAnim anim=new PosAnim(pullDownSettings, -1.2f * h, pullDownMenuY);
        pullDownSettings.startAnimation(anim);
        pullDownSettingsVisible = true;
    }

    //设置视频维度
    private void showDimmentionMenu(){
        // Opens the resolution list; a choice changes the recorder and datasource size for later
        // recordings but is not saved.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        String[] items = new String[]{"4K(Beta)", "1080P", "720P"};
        menuAdapter.setData(items);

        if (videoHeight==1080){
            menuAdapter.setSelectedIndex(1);
        }else if (videoHeight==720){
            menuAdapter.setSelectedIndex(2);
        }else{
            menuAdapter.setSelectedIndex(0);
        }

        // The shared list's width is set for each menu, since the same ListView serves all of
        // them.
        pullDownMenu.getLayoutParams().width= PixelUtil.dip2px(this,180);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu, -1.2f * h, pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        // Each opener replaces the click listener, so a row index always maps to the menu
        // currently showing.
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                pullDownMenuVisible = false;
                // Row 1 is 1080p and row 2 is 720p; any other row, meaning row 0, is 4K at
                // 4096x2160.
                if (position==1){
                    videoWidth=1920;
                    videoHeight=1080;
                }else if (position==2){
                    videoWidth=1280;
                    videoHeight=720;
                }else{
                    videoWidth=4096;
                    videoHeight=2160;
                }
                //把分辨率设置值传递到下一个步骤
                fRecorder.setVideoSize(videoWidth,videoHeight);
                // The recorder and the datasource must agree on size, so both are updated.
                fDatasource.setVideoSize(videoWidth,videoHeight);
                // The size estimate depends on resolution, so storage is checked again.
                checkSDcard();
            }
        });

        pullDownMenuVisible=true;
    }
    //设置拍摄时间
    private void showTimeMenu(){
        // Entry point to the interval and duration submenus.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        menuAdapter.setData(new String[]{getString(R.string.frameinterval), getString(R.string.recordingduration)});
        // -1 leaves no row highlighted, since these rows are actions and not values.
        menuAdapter.setSelectedIndex(-1);

        pullDownMenu.getLayoutParams().width=PixelUtil.dip2px(this,240);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu,-1.2f*h,pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                // The flag is cleared before opening the submenu so that its guard does not treat
                // the list as still open and return.
                pullDownMenuVisible = false;
                if (position==0){
                    showIntervalMenu();
                }else{
                    showDurationMenu();
                }
            }
        });
        pullDownMenuVisible=true;
    }
    /**
     * Labels and dimsvalue are parallel arrays, so the clicked position indexes the value
     * directly.
     */
    private void showIntervalMenu(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        String[] items = new String[]{getString(R.string.interval_halfsec),getString(R.string.interval_1),getString(R.string.interval_2),getString(R.string.interval_3), getString(R.string.interval_4), getString(R.string.interval_5),getString(R.string.interval_6), getString(R.string.interval_7),getString(R.string.interval_8), getString(R.string.interval_9),getString(R.string.interval_10), getString(R.string.interval_20), getString(R.string.interval_30),getString(R.string.interval_1min), getString(R.string.interval_2min), getString(R.string.interval_3min) };
        menuAdapter.setData(items);

        final float dimsvalue[]=new float[]{0.5f, 1.f, 2.f, 3.f, 4.f, 5.f, 6.f, 7.f, 8.f, 9.f, 10.f, 20.f, 30, 60, 120, 180 };
        // Exact float matching works because the saved interval is always one of these array
        // values.
        for (int i=0; i< dimsvalue.length;i++){
            if (dimsvalue[i]== timeInterval){
                menuAdapter.setSelectedIndex(i);
            }
        }

        pullDownMenu.getLayoutParams().width=PixelUtil.dip2px(this,240);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu,-1.2f*h,pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                pullDownMenuVisible = false;
                // For example, choosing 0.5 s with a 1800 s duration gives a 120 s target and 3600
                // frames.
                timeInterval = dimsvalue[position];
                targetDuration=timeDuration/timeInterval/30.f;

                //把时间间隔值传递到下一个步骤
                fRecorder.setFrameInterval(timeInterval);
                fRecorder.setTargetFrameCount((int)(timeDuration/timeInterval));
                showHud();
                // The interval is saved so that the next onCreate restores it.
                SettingUtils.setSetting(ActivityCamera.this,"ref_timeinterval", timeInterval);
                // More frames per shoot need more space, so storage is checked again.
                checkSDcard();
            }
        });
        pullDownMenuVisible=true;
    }
    /**
     * Durations are 10, 20 and 30 minutes and 1, 2 and 6 hours, in seconds, parallel to the
     * labels.
     */
    private void showDurationMenu(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        String[] items0 = new String[]{getString(R.string.duration_10),getString(R.string.duration_20),getString(R.string.duration_30),getString(R.string.duration_1hour), getString(R.string.duration_2hour), getString(R.string.duration_6hour)};
        menuAdapter.setData(items0);

        final float dimsvalue0[]=new float[]{10*60,20*60,30*60,1*60*60,2*60*60,6*60*60};
        for (int i=0; i< dimsvalue0.length;i++){
            if (dimsvalue0[i]== timeDuration){
                menuAdapter.setSelectedIndex(i);
            }
        }

        pullDownMenu.getLayoutParams().width=PixelUtil.dip2px(this,180);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu,-1.2f*h,pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                pullDownMenuVisible = false;
                // For example, 6 hours (21600 s) at 3 s gives 7200 frames and a 240 s target.
                timeDuration = dimsvalue0[position];
                targetDuration=timeDuration/timeInterval/30.f;

                //把拍摄时长值传递到下一个步骤
                fRecorder.setTargetFrameCount((int)(timeDuration/timeInterval));
                // Only the frame count changes here, because the interval stays the same.
                showHud();
                // The duration is saved so that the next onCreate restores it.
                SettingUtils.setSetting(ActivityCamera.this,"ref_timeduration",timeDuration);
                checkSDcard();
            }
        });

        pullDownMenuVisible=true;
    }
    //白平衡、曝光、对焦锁定
    private void showLockMenu(){
        // The lock states live only in these fields and reset to unlocked with each new screen.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        menuAdapter.setData(new String[]{getString(R.string.lockwhitebalance),getString(R.string.lockexposure),getString(R.string.lockfocus) });
        // Status 1 marks a row as locked and -1 as unlocked.
        if (lockWhiteBalance){
            menuAdapter.setLockStatus(0,1);
        }else{
            menuAdapter.setLockStatus(0,-1);
        }
        if (lockExposure){
            menuAdapter.setLockStatus(1,1);
        }else{
            menuAdapter.setLockStatus(1,-1);
        }
        if (lockFocus){
            menuAdapter.setLockStatus(2,1);
        }else{
            menuAdapter.setLockStatus(2,-1);
        }

        pullDownMenu.getLayoutParams().width=PixelUtil.dip2px(this,240);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu,-1.2f*h,pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                pullDownMenuVisible = false;
                // A tap flips one lock and passes the new state to the recorder at once.
                if (position==0){
                    lockWhiteBalance =!lockWhiteBalance;
                    fRecorder.setWhiteBalanceMode(lockWhiteBalance);
                }else if (position==1){
                    lockExposure =!lockExposure;
                    fRecorder.setExposureMode(lockExposure);
                }else if (position==2){
                    lockFocus=!lockFocus;
                    fRecorder.setFocusMode(lockFocus);
                }
            }
        });
        pullDownMenuVisible=true;
    }
    //曝光补偿
    private void showExpMenu(){
        // Exposure offsets run from +3 to -3 in 11 steps, parallel to the labels.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;

        RelativeLayout layerTips2=(RelativeLayout)findViewById(R.id.layerTips2);
        if(layerTips2.getVisibility()==View.VISIBLE){
            layerTips2.setVisibility(View.INVISIBLE);
            return;
        }
        if (pullDownSettingsVisible){ //如果弹出设置菜单了，则隐藏之
            pullDownSettings.setVisibility(View.INVISIBLE);
            pullDownSettingsVisible=false;
            return;
        }
        if (pullDownMenuVisible){//如果弹出下拉菜单自身了，则隐藏之
            pullDownMenu.setVisibility(View.INVISIBLE);
            pullDownMenuVisible=false;
            return;
        }

        String[] items0 = new String[]{"+3V","+2V","+1V","+0.7V","+0.3V","0V","-0.3V","-0.7V","-1V","-2V","-3V"};
        menuAdapter.setData(items0);
        // The saved offset is always one of these values, so the exact float comparison finds its
        // row.
        final float dimsvalue0[]=new float[]{3.f,2.f,1.f,0.7f,0.3f,0.f,-0.3f,-0.7f,-1.f,-2.f,-3.f};
        for (int i=0; i< dimsvalue0.length;i++){
            if (dimsvalue0[i]== expAdjust){
                menuAdapter.setSelectedIndex(i);
            }
        }

        pullDownMenu.getLayoutParams().width=PixelUtil.dip2px(this,180);
        pullDownMenu.setVisibility(View.VISIBLE);
        PosAnim anim=new PosAnim(pullDownMenu,-1.2f*h,pullDownMenuY);
        pullDownMenu.startAnimation(anim);
        pullDownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pullDownMenu.setVisibility(View.INVISIBLE);
                pullDownMenuVisible = false;
                expAdjust = dimsvalue0[position];
                // The offset is saved before it is applied, so it also holds for the next screen.
                SettingUtils.setSetting(ActivityCamera.this,"ref_expadjust", expAdjust);
                fRecorder.setExposureAdjust(expAdjust);
            }
        });
        pullDownMenuVisible=true;
    }
    /**
     * Slides a view vertically over 400 ms by setting its Y directly in each frame, rather than
     * through the Transformation matrix.
     */
    class PosAnim extends Animation {
        View view;
        float initY;
        float targetY;

        public PosAnim(View view, float initY,float targetY){
            this.view=view;
            this.initY=initY;
            this.targetY=targetY;
            super.setDuration(400);
        }
        @Override
        protected void applyTransformation(float interpolatedTime,Transformation t){
            // Linear interpolation; for example, from -1296 to 0 at an interpolated time of 0.5
            // gives -648.
            float v=initY+(targetY-initY)*interpolatedTime;
            view.setY(v);
            view.requestLayout();
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Returning false tells the framework the view's bounds stay the same, since only Y moves.
         */
        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }
    /**
     * Fades a view's alpha over 800 ms; here initY and targetY hold the start and end alpha
     * values.
     */
    class AlphaAnim extends Animation {
        View view;
        float initY;
        float targetY;

        public AlphaAnim(View view, float initY,float targetY){
            this.view=view;
            this.initY=initY;
            this.targetY=targetY;
            super.setDuration(800);
        }
        @Override
        protected void applyTransformation(float interpolatedTime,Transformation t){
            float v=initY+(targetY-initY)*interpolatedTime;
            view.setAlpha(v);
            view.requestLayout();
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    /**
     * Animates a view's layout height over 400 ms, asking for a new layout in every frame.
     */
    class HeightAnim extends Animation {
        View view;
        int initHeight;
        int targetHeight;
        /**
         * -1 means no RelativeLayout rule is added; any other value is reapplied in every frame
         * and needs RelativeLayout.LayoutParams for the cast to succeed.
         */
        int layoutRule=-1;

        public HeightAnim(View view, int initHeight, int targetHeight){
            this(view,initHeight,targetHeight,-1);
        }
        public HeightAnim(View view, int initHeight, int targetHeight, int layoutRule){
            this.view=view;
            this.initHeight=initHeight;
            this.targetHeight=targetHeight;
            this.layoutRule=layoutRule;
            super.setDuration(400);
        }
        @Override
        protected void applyTransformation(float interpolatedTime,Transformation t){
            // The int cast truncates; for example, from 0 to 540 at an interpolated time of 0.25
            // gives 135.
            view.getLayoutParams().height=initHeight+(int)((targetHeight-initHeight)*interpolatedTime);
            if (layoutRule!=-1) {
                ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(layoutRule);
            }
            view.requestLayout();
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Returning true tells the framework the view's bounds change during the animation, since
         * the height does.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
