package com.ralvilix.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import host.CameraDevice;
import host.DeviceEncoder;
import host.MediaLibrary;
import host.PrivacyServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric as the system would: MyApplication, then the LAUNCHER activity
 * of the manifest. It plays only what Robolectric lacks of a phone (display surfaces for
 * TextureViews, the camera device, the video encoder's buffers, the media library, media info for
 * the music, the privacy server), grants the permissions asked on the first run, and prints what the screen
 * shows. The system property "steps" lists what a user does next, separated by ';':
 * tap ID, row LIST N, button TEXT, back, wait MS, swipe left|right, pinch in|out, pause, resume,
 * restart, install PACKAGE, files, show. With -Dexample=true the raw library's example runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class, qualifiers = "w731dp-h411dp-land-xxhdpi")
public class AppStart {
    private static final long TICK_MS = 20;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();
    private Application app;
    private MediaLibrary mediaLibrary;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CameraDevice.install();
        DeviceEncoder.install(4096, 2160);
        mediaLibrary = MediaLibrary.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        PrivacyServer privacy = PrivacyServer.start();
        try {
            if (Boolean.getBoolean("example")) {
                runExample();
            } else {
                launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                answerPermissions();
            }
            settle(1500);
            show();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    step(step.trim().split("\\s+", 2));
                }
            }
        } finally {
            while (!stack.isEmpty()) {
                close();
            }
            privacy.stop();
        }
    }

    private void runExample() throws Exception {
        System.out.println("== raw library example: RawRecorderWithFilter records 3 s");
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        stack.add(host);
        RawLibraryExample example = new RawLibraryExample(host.get());
        example.start();
        settle(3000);
        example.stop();
        for (int i = 0; i < 100 && stack.size() < 2; i++) {
            settle(100);
        }
    }

    private void step(String[] step) throws Exception {
        String argument = step.length > 1 ? step[1] : "";
        System.out.println("> " + String.join(" ", step));
        switch (step[0]) {
            case "tap":
                View view = find(argument);
                if (view.getVisibility() != View.VISIBLE) {
                    System.out.println("  (" + argument + " is not shown)");
                }
                view.performClick();
                break;
            case "row":
                String[] parts = argument.split("\\s+");
                ListView list = (ListView) find(parts[0]);
                int row = Integer.parseInt(parts[1]);
                list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
                break;
            case "button":
                dialogButton(argument).performClick();
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(argument));
                break;
            case "swipe":
                gesture(argument.equals("left") ? -1 : 1, false);
                break;
            case "pinch":
                gesture(argument.equals("in") ? -1 : 1, true);
                break;
            case "pause":
                stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
                break;
            case "resume":
                stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
                break;
            case "restart":
                while (!stack.isEmpty()) {
                    close();
                }
                launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                answerPermissions();
                break;
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = argument;
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            case "files":
                listFiles(new File(Environment.getExternalStorageDirectory(), "SuperLapse"), "  ");
                for (android.content.ContentValues entry : mediaLibrary.rows()) {
                    System.out.println("  media library: " + entry);
                }
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
        settle(600);
        show();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(controller);
        System.out.println("== " + type.getSimpleName() + " opens");
    }

    /** Takes the top activity away as the system does once it finishes. */
    private void close() {
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        controller.windowFocusChanged(false).pause().stop();
        destroySurfaces(controller.get().getWindow().getDecorView());
        controller.destroy();
        System.out.println("== " + controller.get().getClass().getSimpleName() + " closes");
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().start().resume().windowFocusChanged(true);
        }
    }

    /** A user on the first run: grants what the app asks for, or refuses with -Dpermissions=deny. */
    private void answerPermissions() {
        settle(200);
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        boolean grant = !"deny".equals(System.getProperty("permissions"));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        System.out.println("== the user " + (grant ? "allows " : "refuses ") + String.join(", ", request.requestedPermissions).replace("android.permission.", ""));
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Lets time pass on the main looper and the wall clock alike, playing the display's part. */
    private void settle(long ms) {
        for (long t = 0; t < ms; t += TICK_MS) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            if (!stack.isEmpty()) {
                handSurfaces(top().getWindow().getDecorView());
            }
            followActivities();
        }
    }

    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                try {
                    launch(next);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                System.out.println("== the system opens " + describe(next));
            }
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            close();
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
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
        if (view instanceof TextureView && surfaces.containsKey(view)) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaces.remove(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                destroySurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    private Button dialogButton(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                Button button = findButton(dialogs.get(i).getWindow().getDecorView(), text);
                if (button != null) {
                    return button;
                }
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    private static Button findButton(View view, String text) {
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

    /** A finger drag across the middle of the screen, or two fingers spreading or closing. */
    private void gesture(int direction, boolean pinch) {
        View root = top().getWindow().getDecorView();
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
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
        float start = direction > 0 ? step : step * 6;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coordinates(x, y, start), 0, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coordinates(x, y, start), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 2, properties, coordinates(x, y, start + direction * step * i / 2), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float end = start + direction * step * 5;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coordinates(x, y, end), 0, 0, 1, 1, 0, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 230, MotionEvent.ACTION_UP, 1, properties, coordinates(x, y, end), 0, 0, 1, 1, 0, 0, 0, 0));
    }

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

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("-- no screen: the app is closed");
            return;
        }
        System.out.println("-- " + top().getClass().getSimpleName() + " shows:");
        List<String> hidden = new ArrayList<>();
        print(top().findViewById(android.R.id.content), "   ", hidden);
        if (!hidden.isEmpty()) {
            System.out.println("   hidden: " + String.join(", ", hidden));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog " + dialog.getClass().getSimpleName() + ":");
                print(dialog.getWindow().getDecorView(), "     ", null);
            }
        }
    }

    private void print(View view, String indent, List<String> hidden) {
        String id = view.getId() != View.NO_ID && view.getId() != android.R.id.content ? name(view.getId()) : null;
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            if (hidden != null && id != null) {
                hidden.add(id);
            }
            return;
        }
        StringBuilder line = new StringBuilder();
        if (id != null) {
            line.append(view instanceof ViewGroup ? "[" + id + "]" : id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace("\n", " | ");
            line.append(line.length() > 0 ? ": " : "").append('"').append(text.length() > 160 ? text.substring(0, 160) + "..." : text).append('"');
        }
        if (view instanceof CircularProgressBar) {
            line.append(String.format(" ring %.0f%%", ((CircularProgressBar) view).getProgress()));
        }
        String next = indent;
        if (line.length() > 0) {
            System.out.println(indent + line);
            if (view instanceof ViewGroup) {
                next = indent + "  ";
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), next, hidden);
            }
        }
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static void listFiles(File file, String indent) {
        if (file.isDirectory()) {
            System.out.println(indent + file.getName() + "/");
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                listFiles(child, indent + "  ");
            }
        } else {
            System.out.println(indent + file.getName() + "  " + file.length() + " bytes");
        }
    }
}
