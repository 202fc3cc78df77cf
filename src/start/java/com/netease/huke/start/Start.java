/*
 * Runs as a single JUnit test under Robolectric, launched from main through JUnitCore, with the
 * script path passed as a system property. run() starts MainActivity, then for each script line
 * replaces the path placeholders, dispatches the line and calls settle(). settle() is where the
 * emulated device moves: it idles the main looper, unwinds finished activities and delivers
 * started services and activities until nothing new starts, then prints React host records, a new
 * toast, a new dialog and each registered printer's output. The activity stack, service
 * controllers and the toast and dialog markers are static, shared with the Lines classes, and last
 * for the whole run.
 */
package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactHost;
import com.netease.huke.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: brings the app up under Robolectric as on a device (MainApplication, then the launcher
 * MainActivity) and runs a script, printing what each line gives. A line is `Module.method [args]`,
 * called through the app's React Native host as JavaScript would, or `@Part.command rest`, which calls
 * PartLines.command(rest) in this package; $FILES and $EXTERNAL stand for the app's files folder and
 * external storage. Run: mvn -q -B test-compile exec:exec -Dscript=examples/app.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Filled by Lines classes through addPrinter and run in registration order at the end of each
     * settle().
     */
    private static final List<Runnable> printers = new ArrayList<>();
    /**
     * Activity stack with the visible screen at the head; VisualLines reads the top through
     * peek().
     */
    static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * One controller per service class name, so a later start reaches the same instance's
     * onStartCommand instead of building it again.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    static Intent lastStarted;
    /**
     * Grows by one for each delivered start, so every startCommand gets a new start id.
     */
    private static int startId;
    /**
     * Toast count already printed; a toast prints only when the shadow's count passes it.
     */
    private static int toasts;
    /**
     * The dialog last printed, so a dialog that stays open is not printed again by later settles.
     */
    private static Dialog dialog;

    public static void main(String[] args) {
        // JUnit builds the test class itself and passes it no arguments, so the script path
        // travels as a system property.
        System.setProperty("start.script", args[0]);
        // Request.method runs only run(), under the RobolectricTestRunner named on the class.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NEW_TASK is needed to start an activity from the application context; the start is
        // queued in the shadow and brought up by settle().
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")))) {
            // Placeholders are replaced before the blank and # checks, so comment lines may
            // contain them too.
            line = line.trim().replace("$FILES", app.getFilesDir().getPath())
                    .replace("$EXTERNAL", android.os.Environment.getExternalStorageDirectory().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            try {
                // A failing line is printed and the script goes on; a Lines method's exception
                // arrives wrapped in InvocationTargetException, so its cause is shown instead.
                call(line);
            } catch (Exception e) {
                print("error " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
            }
            settle();
        }
    }

    private static void call(String line) throws Exception {
        // Example: "@Nim.send hi there" gives name "@Nim.send" and rest "hi there", then class
        // NimLines in this package and its send method called with "hi there".
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        int dot = name.lastIndexOf('.');
        if (name.startsWith("@")) {
            Class.forName(Start.class.getPackage().getName() + "." + name.substring(1, dot) + "Lines")
                    .getMethod(name.substring(dot + 1), String.class).invoke(null, rest);
            return;
        }
        // Other lines pass their rest as a JSON array: "Module.method [1,\"a\"]" calls method on
        // Module with 1 and "a"; no rest means no arguments.
        JSONArray json = new JSONArray(rest.isEmpty() ? "[]" : rest);
        Object[] args = new Object[json.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = json.get(i);
        }
        ReactHost.current().call(name.substring(0, dot), name.substring(dot + 1), args);
    }

    public static void print(String line) {
        System.out.println(line);
    }

    /** Registers something run after each line, such as printing what a stand-in server received. */
    public static void addPrinter(Runnable printer) {
        printers.add(printer);
    }

    /**
     * Lets the app run until it is still: the main looper idles, the app's own services and activities
     * that were started come up, finished activities go, and what happened is printed.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            busy = false;
            // Idling first lets posted work run before queued starts are checked, since that work
            // may finish activities or start more.
            shadowOf(Looper.getMainLooper()).idle();
            // Finished screens leave from the top one at a time: it pauses, the one below restarts
            // and resumes, then the finished one stops and is destroyed.
            while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                ActivityController<? extends Activity> finished = activities.pop().pause();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
                finished.stop().destroy();
            }
            Intent intent;
            // Each delivered service or activity sets busy, since its callbacks may post work or
            // start others; the loop ends after a pass that started nothing.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                print("service " + describe(intent));
                // Only intents that resolve through the package manager are run; the rest are
                // printed alone.
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info != null) {
                    ServiceController<?> service = services.get(info.serviceInfo.name);
                    if (service == null) {
                        // Built and created once, with the first intent that reached it.
                        service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent).create();
                        services.put(info.serviceInfo.name, service);
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                lastStarted = intent;
                print("activity " + describe(intent));
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                // Only the app's own activities are built; one resolving to another package, such
                // as a share app, is printed only.
                if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                    // as on a device: the screen below pauses, the new one comes up, then the one below stops
                    ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.peek().pause();
                    activities.push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
                    if (below != null) {
                        below.stop();
                    }
                }
            }
        }
        for (String record : ReactHost.current().drain()) {
            print(record);
        }
        // Only the latest toast's text prints, so when two toasts show during one line only the
        // second appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog prints once, with the visible texts of its window, when it is showing and
        // differs from the one last printed.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            print("dialog " + texts(latest.getWindow().getDecorView(), new ArrayList<>()));
        }
        for (Runnable printer : printers) {
            printer.run();
        }
    }

    static String describe(Intent intent) {
        // String.valueOf lets an intent with neither component nor action print as "null".
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
        StringBuilder builder = new StringBuilder(String.valueOf(target));
        if (intent.getData() != null) {
            builder.append(' ').append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorted keys keep the line stable; object arrays print through Arrays.toString.
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                builder.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return builder.toString();
    }

    /**
     * Depth-first over the view tree; visibility is checked on each TextView itself, and buttons
     * count since they are TextViews.
     */
    private static List<CharSequence> texts(View view, List<CharSequence> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
