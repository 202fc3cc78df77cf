package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.common.ActivityUtils;

import experiments.ExperimentServer;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Script lines for A/B variables, called as an app calls the SDK: @AbTest.serve [experiments]
 * (the experiment server's list from now on; after each line the start prints what it got and
 * DATracker's log), @AbTest.getVariable key default, @AbTest.syncGetVariable key default (on a
 * worker thread), @AbTest.syncGetVariableOnMain key default, @AbTest.asyncGetVariable key default,
 * @AbTest.screen (the current screen's text views by view id).
 */
public class AbTestLines {

    private static ExperimentServer server;
    private static int logged;

    public static void serve(String experiments) throws Exception {
        if (server == null) {
            server = ExperimentServer.start();
            Start.addPrinter(() -> {
                for (String request : server.take()) {
                    Start.print("experiment server got " + request);
                }
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DA.DATracker");
                for (; logged < logs.size(); logged++) {
                    Start.print("log " + logs.get(logged).msg);
                }
            });
        }
        server.serve(experiments);
    }

    public static void getVariable(String rest) {
        String[] parts = rest.split(" ", 2);
        Start.print("variable " + parts[0] + " = " + DATracker.getInstance().getVariable(parts[0], parts[1]));
    }

    public static void syncGetVariable(String rest) throws InterruptedException {
        String[] parts = rest.split(" ", 2);
        Thread worker = new Thread(() -> Start.print("variable " + parts[0] + " = " + DATracker.getInstance().syncGetVariable(parts[0], parts[1])));
        worker.start();
        worker.join();
    }

    public static void syncGetVariableOnMain(String rest) {
        String[] parts = rest.split(" ", 2);
        Start.print("variable " + parts[0] + " = " + DATracker.getInstance().syncGetVariable(parts[0], parts[1]));
    }

    /** Waits up to 3 s for the callback, the main looper running. */
    public static void asyncGetVariable(String rest) throws InterruptedException {
        String[] parts = rest.split(" ", 2);
        boolean[] called = new boolean[1];
        DATracker.getInstance().asyncGetVariable(parts[0], parts[1], variable -> {
            called[0] = true;
            Start.print("callback " + parts[0] + " = " + variable);
        });
        for (long end = System.currentTimeMillis() + 3000; !called[0] && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!called[0]) {
            Start.print("no callback");
        }
    }

    public static void screen(String rest) {
        Activity activity = Start.activities.peek().get();
        print(activity, activity.getWindow().getDecorView());
    }

    private static void print(Activity activity, View view) {
        if (view instanceof TextView) {
            Start.print("text " + ActivityUtils.getViewId(activity, view) + " = " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
