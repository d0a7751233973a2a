/*
 * Drives the whole app from a single JUnit test: it boots a Phone, opens either the app or the raw
 * library example, then reads the steps property and performs each step through Phone. After every
 * step it lets 250 ms pass and prints the top activity's visible view tree, the ids of hidden
 * views, the open camera if any and each showing dialog. The phone is shut down in a finally
 * block, so activities close and the PrivacyServer stops even when a step throws.
 */
package com.ralvilix.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import host.CameraDevice;
import host.MuxerSamples;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as the system would: MyApplication, then the LAUNCHER activity
 * of the manifest, on the Phone that plays what Robolectric lacks; grants the permissions asked
 * on the first run (-Dpermissions=deny refuses them), and prints what the screen shows. The
 * system property "steps" lists what a user does next, separated by ';':
 * tap ID, row LIST N, button TEXT, touch X Y (a finger on the screen at pixels X, Y), back, wait MS,
 * swipe left|right, pinch in|out, pause, resume, restart, install PACKAGE, files, show. With -Dexample=true the raw library's example runs first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Set once at the start of the test and used by every helper below.
     */
    private Phone phone;

    @Test
    public void start() throws Exception {
        phone = Phone.boot();
        phone.verbose = true;
        try {
            if (Boolean.getBoolean("example")) {
                System.out.println("== raw library example: RawRecorderWithFilter records 3 s");
                phone.runRawLibraryExample(3000);
            } else {
                phone.launchApp();
                phone.answerPermissions(!"deny".equals(System.getProperty("permissions")));
            }
            // 1.5 s lets the first screen finish its start work before the first printout.
            phone.settle(1500);
            show();
            // Without a steps property the empty default splits into one empty step, which the
            // check below skips, so the run only prints the first screen.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    // The limit 2 keeps the rest as one argument: "row list 3" gives the verb
                    // "row" and the argument "list 3", and "button Save video" keeps the button
                    // text whole.
                    step(step.trim().split("\\s+", 2));
                }
            }
        } finally {
            phone.shutdown();
        }
    }


    private void step(String[] step) throws Exception {
        // A verb with no argument, such as back, gets an empty string.
        String argument = step.length > 1 ? step[1] : "";
        System.out.println("> " + String.join(" ", step));
        switch (step[0]) {
            case "tap":
                // A tap on a hidden view is noted but still performed.
                if (phone.find(argument).getVisibility() != View.VISIBLE) {
                    System.out.println("  (" + argument + " is not shown)");
                }
                phone.tap(argument);
                break;
            case "row":
                String[] parts = argument.split("\\s+");
                phone.row(parts[0], Integer.parseInt(parts[1]));
                break;
            case "button":
                phone.pressDialogButton(argument);
                break;
            case "touch":
                String[] point = argument.split("\\s+");
                phone.touch(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                phone.settle(Long.parseLong(argument));
                break;
            // "swipe left" drags with direction -1; any other word drags right.
            case "swipe":
                phone.gesture(argument.equals("left") ? -1 : 1, false);
                break;
            // "pinch in" closes the fingers; any other word spreads them.
            case "pinch":
                phone.gesture(argument.equals("in") ? -1 : 1, true);
                break;
            case "pause":
                phone.leave();
                break;
            case "resume":
                phone.comeBack();
                break;
            // Closes every activity, then launches again and grants permissions, whatever the
            // permissions property says.
            case "restart":
                phone.closeAll();
                phone.launchApp();
                phone.answerPermissions(true);
                break;
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = argument;
                // Makes the package known to the package manager, so lookups of that name find it.
                shadowOf(phone.app().getPackageManager()).installPackage(info);
                break;
            case "files":
                // Lists the app's folder on external storage, then every row the media library
                // holds.
                listFiles(new File(Environment.getExternalStorageDirectory(), "SuperLapse"), "  ");
                for (ContentValues entry : phone.mediaLibrary().rows()) {
                    System.out.println("  media library: " + entry);
                }
                break;
            // Does nothing itself; the printout after the switch is what it asks for.
            case "show":
                break;
            default:
                // An unknown verb stops the run; the finally block in start still shuts the phone
                // down.
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
        // Every step, wait included, gets 250 ms more so posted work can settle before the screen
        // is printed.
        phone.settle(250);
        show();
    }

    private void show() {
        // Once the last activity has closed the stack is empty and top would fail, so a note
        // prints instead.
        if (phone.screens() == 0) {
            System.out.println("-- no screen: the app is closed");
            return;
        }
        System.out.println("-- " + phone.top().getClass().getSimpleName() + " shows:");
        String camera = CameraDevice.describeOpenCamera();
        if (camera != null) {
            System.out.println("   (" + camera + ")");
        }
        List<String> hidden = new ArrayList<>();
        // Starts at the content view, leaving the window decor out; ids of hidden views collect in
        // the list and print on one line.
        print(phone.top().findViewById(android.R.id.content), "   ", hidden);
        if (!hidden.isEmpty()) {
            System.out.println("   hidden: " + String.join(", ", hidden));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog " + dialog.getClass().getSimpleName() + ":");
                // Dialogs pass null, so their hidden views are skipped without a note.
                print(dialog.getWindow().getDecorView(), "     ", null);
            }
        }
    }

    /**
     * Prints one line for each visible view that has something to show and recurses into groups; a
     * view not VISIBLE or with alpha 0 ends the walk there, so its whole subtree is skipped and
     * only its own id is noted.
     */
    private void print(View view, String indent, List<String> hidden) {
        // The content root and views without an id get no name, and name gives null for ids that
        // are not resources.
        String id = view.getId() != View.NO_ID && view.getId() != android.R.id.content ? name(view.getId()) : null;
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            if (hidden != null && id != null) {
                hidden.add(id);
            }
            return;
        }
        StringBuilder line = new StringBuilder();
        if (id != null) {
            // Groups show their id in brackets, setting containers apart from leaves.
            line.append(view instanceof ViewGroup ? "[" + id + "]" : id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace("\n", " | ");
            // Newlines become " | " and text past 160 characters is cut: a 200-character label
            // prints its first 160 and "...".
            line.append(line.length() > 0 ? ": " : "").append('"').append(text.length() > 160 ? text.substring(0, 160) + "..." : text).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && id != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // A drawable made from a resource prints that resource's name; any other prints its
            // intrinsic size, such as image 64x64.
            int resource = shadowOf(drawable).getCreatedFromResId();
            line.append(" <").append(resource > 0 ? name(resource) : "image " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()).append('>');
        }
        // Only the exact View class, not subclasses: plain views with an id print their laid-out
        // size.
        if (view.getClass() == View.class && id != null) {
            line.append(" (").append(view.getWidth()).append('x').append(view.getHeight()).append(" px)");
        }
        if (view instanceof CircularProgressBar) {
            // %.0f rounds the progress to a whole number: 42.6 prints " ring 43%".
            line.append(String.format(" ring %.0f%%", ((CircularProgressBar) view).getProgress()));
        }
        // A group that printed nothing passes its own indent on, so the children of an unnamed
        // layout stay at the same depth.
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

    /**
     * Any failure to resolve the id gives null, and callers then treat the view as unnamed.
     */
    private String name(int id) {
        try {
            return phone.app().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks the tree depth first in sorted name order; each file shows its size and, when
     * MuxerSamples returns a non-empty map, that map.
     */
    private static void listFiles(File file, String indent) {
        if (file.isDirectory()) {
            System.out.println(indent + file.getName() + "/");
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                listFiles(child, indent + "  ");
            }
        } else {
            Map<String, Integer> samples = MuxerSamples.samples(file);
            System.out.println(indent + file.getName() + "  " + file.length() + " bytes" + (samples.isEmpty() ? "" : ", samples " + samples));
        }
    }
}
