/*
 * Keeps a stack of ActivityControllers for the back stack and moves each activity through its
 * lifecycle in the order the system would. User actions (tap, row, dialog button, back, touch,
 * gestures) act on the top activity or the showing dialog and then call settle. settle is the
 * clock: each 20 ms tick sleeps in real time, idles the main looper by the same amount, hands
 * surfaces to newly laid out TextureViews of the top activity, launches activities the app started
 * and closes those that finished. Surfaces are tracked per view, and close gives them back through
 * each view's listener.
 */
package com.ralvilix.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ralvilix.videomaker.activity.ActivityEditor;

import host.CameraDevice;
import host.DeviceEncoder;
import host.MediaLibrary;
import host.PrivacyServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around the app under Robolectric, for the start and the tests: it installs the host
 * stand-ins of stubs/ (camera device, encoder buffers, media library, privacy server) and media
 * info for the music, and plays the system: it launches the activities the app starts, takes
 * finished ones away, hands each TextureView a display surface once laid out, and lets time pass.
 * The camera device stand-in, the encoder's input surface, the media extractor and the muxer's
 * sample counts are shadows of the Robolectric configuration (robolectric.properties).
 */
public class Phone {
    /**
     * Granularity of settle: time passes in 20 ms steps on the real clock and the looper alike;
     * single user actions settle one tick.
     */
    private static final long TICK_MS = 20;

    /**
     * Bottom to top; the last entry is the resumed activity and the only one whose views get
     * surfaces.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Keyed by identity, so each TextureView object gets at most one surface until it is
     * destroyed.
     */
    private final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();
    /**
     * Intents aimed outside the app, kept in the order they were sent.
     */
    private final List<Intent> systemIntents = new ArrayList<>();
    private final Application app;
    private final MediaLibrary mediaLibrary;
    private final PrivacyServer privacy;
    /**
     * When set, lifecycle and system events are printed as they happen.
     */
    boolean verbose;

    private Phone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        CameraDevice.install();
        DeviceEncoder.install(4096, 2160);
        mediaLibrary = MediaLibrary.install();
        // The accelerometer that the camera screen's orientation listener reads.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every source given to MediaPlayer reports the same media info, whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Started here and stopped in shutdown, so each boot needs a matching shutdown.
        privacy = PrivacyServer.start();
        // A new process on a phone; Robolectric keeps class statics between tests, whose storage
        // folders differ, so FileProvider's cache of storage roots starts empty as it would.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static Phone boot() throws IOException {
        return new Phone();
    }

    public void shutdown() {
        // Closes top first, so each activity below is resumed and then closed in turn.
        while (!stack.isEmpty()) {
            close();
        }
        privacy.stop();
    }

    public Application app() {
        return app;
    }

    public MediaLibrary mediaLibrary() {
        return mediaLibrary;
    }

    /** Intents that the app sent out of itself: choosers, the store, mail, settings. */
    public List<Intent> systemIntents() {
        return systemIntents;
    }

    public int screens() {
        return stack.size();
    }

    /** The user taps the app's icon: its LAUNCHER activity opens. */
    public Activity launchApp() {
        // The manifest's LAUNCHER intent names the activity; launch builds it from that component.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    /** The raw library's example records for ms in a plain activity; its recording opens in the editor. */
    public void runRawLibraryExample(long ms) throws Exception {
        // A bare Activity hosts the example, and it goes on the stack so settle hands its views
        // surfaces and follows what it starts.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        stack.add(host);
        RawLibraryExample example = new RawLibraryExample(host.get());
        example.start();
        settle(ms);
        example.stop();
        // Polls up to 100 times at 100 ms, about 10 s, for the editor to open; if it never does,
        // the method returns anyway.
        for (int i = 0; i < 100 && !(top() instanceof ActivityEditor); i++) {
            settle(100);
        }
    }

    public void tap(String idName) {
        find(idName).performClick();
        settle(TICK_MS);
    }

    public void row(String listIdName, int row) {
        ListView list = (ListView) find(listIdName);
        // The row view comes fresh from the adapter, so the click works even for rows not on
        // screen.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        settle(TICK_MS);
    }

    public void pressDialogButton(String text) {
        dialogButton(text).performClick();
        settle(TICK_MS);
    }

    public void back() {
        // A showing dialog takes the back press first, as on a device.
        Dialog dialog = showingDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle(TICK_MS);
    }

    /** The user leaves the app with the home button, and comes back to it. */
    public void leave() {
        // Pause and stop only; the activity stays on the stack so comeBack can resume it.
        stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
    }

    public void comeBack() {
        // The reverse of leave: restart, start, resume, then focus.
        stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
    }

    public void closeAll() {
        while (!stack.isEmpty()) {
            close();
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public void launch(Intent intent) {
        Class<? extends Activity> type;
        try {
            // Needs an explicit intent: the activity class is loaded by name from its component.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (!stack.isEmpty()) {
            // The current top loses focus and pauses before the new one is created; it stops only
            // after the new one is visible.
            stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            // An activity that finishes in onCreate goes straight to onDestroy.
            controller.destroy();
            say("== " + type.getSimpleName() + " opens and closes at once");
            // The previous top was only paused, so resuming it and giving focus back restores it.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).resume().windowFocusChanged(true);
            }
            return;
        }
        // visible puts the window on screen so its views get laid out and handSurfaces can reach
        // them.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(controller);
        say("== " + type.getSimpleName() + " opens");
    }

    /** Takes the top activity away as the system does once it finishes. */
    public void close() {
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        controller.windowFocusChanged(false).pause().stop();
        // Dialogs owned by the closing activity are dismissed, so showingDialog no longer finds
        // them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getOwnerActivity() == controller.get() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Surfaces are given back before destroy, so the listener hears of it while the activity
        // still exists, and the map drops them.
        destroySurfaces(controller.get().getWindow().getDecorView());
        controller.destroy();
        say("== " + controller.get().getClass().getSimpleName() + " closes");
        if (!stack.isEmpty()) {
            // The activity below was stopped by launch, so it goes through restart before resume.
            stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
        }
    }

    /** A user on the first run: grants what the app asks for, or refuses it. */
    public void answerPermissions(boolean grant) {
        // 200 ms lets the activity reach its permission request.
        settle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // No request means the app asked for nothing, so there is nothing to answer.
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting also marks the permissions as held by the application, so later checks
            // pass; a refusal only reports denied results.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        say("== the user " + (grant ? "allows " : "refuses ") + String.join(", ", request.requestedPermissions).replace("android.permission.", ""));
        // The result goes straight to the top activity with the request's own code.
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets time pass on the main looper and the wall clock alike, playing the display's part. */
    public void settle(long ms) {
        // Rounded up to whole ticks: settle(250) runs 13 ticks, 260 ms, and settle(0) does
        // nothing.
        for (long t = 0; t < ms; t += TICK_MS) {
            try {
                // Sleeping in real time lets other threads run for as long as the looper's clock
                // advances.
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            if (!stack.isEmpty()) {
                // Checked every tick, so a TextureView that gets laid out during a tick receives
                // its surface at that tick's end.
                handSurfaces(top().getWindow().getDecorView());
            }
            followActivities();
        }
    }

    private void followActivities() {
        Intent next;
        // Drains every intent the app started since the last check: ones for its own package
        // become activities, the permission request intent is dropped since answerPermissions
        // handles it, and the rest are recorded.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                launch(next);
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                systemIntents.add(next);
                say("== the system opens " + describe(next));
            }
        }
        // Finished activities close top down; closing one can reveal another that had finished as
        // well.
        while (!stack.isEmpty() && top().isFinishing()) {
            close();
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser prints its title, then the wrapped intent described the same way.
            return "a chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type ").append(intent.getType());
        }
        if (intent.getPackage() != null) {
            text.append(" app ").append(intent.getPackage());
        }
        if (intent.getComponent() != null) {
            text.append(" component ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            // Each extra goes on its own indented line with the android.intent.extra. prefix
            // dropped, such as "TEXT: hello".
            for (String key : intent.getExtras().keySet()) {
                text.append("\n     ").append(key.replace("android.intent.extra.", "")).append(": ").append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /** The display makes a surface available to each TextureView once it is laid out. */
    private void handSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            // A view gets a surface only once attached, sized and holding a listener; one still
            // lacking any of these is checked again next tick.
            if (!surfaces.containsKey(textureView) && textureView.isAttachedToWindow() && textureView.getWidth() > 0
                    && textureView.getHeight() > 0 && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(0);
                surfaces.put(textureView, surface);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                handSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void destroySurfaces(View view) {
        // Only views that were handed a surface are told; removing the entry lets a later surface
        // be handed again.
        if (view instanceof TextureView && surfaces.containsKey(view)) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaces.remove(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                destroySurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public View find(String idName) {
        // getIdentifier returns 0 for an unknown name, which gives the same error as a view
        // missing from this screen.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    public static Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first, so the most recently shown dialog still up wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private Button dialogButton(String text) {
        Dialog dialog = showingDialog();
        Button button = dialog == null ? null : findButton(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new IllegalArgumentException("no dialog button " + text);
        }
        return button;
    }

    private static Button findButton(View view, String text) {
        // Matches text ignoring case, so "ok" finds OK; the first match in tree order wins.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** A finger tap at a point of the screen, in pixels from its top left corner. */
    public void touch(float x, float y) {
        View root = top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms later at the same point.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(TICK_MS);
    }

    /** A finger drag across the middle of the screen (direction -1 is to the left), or two fingers spreading (1) or closing (-1). */
    public void gesture(int direction, boolean pinch) {
        View root = top().getWindow().getDecorView();
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
        // One tenth of 100 dp in pixels, so ten steps drag 100 dp; at density 2 the step is 20 px
        // and a swipe moves 200 px from the center.
        float step = 100 * app.getResources().getDisplayMetrics().density / 10;
        long down = SystemClock.uptimeMillis();
        if (!pinch) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + direction * step * i, y, 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + direction * step * 10, y, 0));
            return;
        }
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        // Half the finger spacing: a spread goes from 10 steps to 20, a close from 20 to 10; at
        // density 2 the fingers move from 400 px apart to 800 px, or back.
        float start = direction > 0 ? step * 10 : step * 20;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coordinates(x, y, start), 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger goes down as pointer index 1, shifted into the action bits, with a
        // pointer count of 2.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coordinates(x, y, start), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 2, properties, coordinates(x, y, start + direction * step * i), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float end = start + direction * step * 10;
        // Pointer 1 lifts first, then the remaining finger ends the gesture with ACTION_UP.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coordinates(x, y, end), 0, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 230, MotionEvent.ACTION_UP, 1, properties, coordinates(x, y, end), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Two points on a horizontal line through the center, half to each side.
     */
    private static MotionEvent.PointerCoords[] coordinates(float x, float y, float half) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x - half;
        coords[0].y = y;
        coords[1].x = x + half;
        coords[1].y = y;
        coords[0].pressure = coords[1].pressure = 1;
        coords[0].size = coords[1].size = 1;
        return coords;
    }

    private void say(String text) {
        if (verbose) {
            System.out.println(text);
        }
    }
}
