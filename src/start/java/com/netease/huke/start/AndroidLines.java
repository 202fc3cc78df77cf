package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.rn.versionmanage.permission.IPermissionCallBack;
import com.netease.rn.versionmanage.permission.PermisionHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Script lines for what the device and its user do: @Android.wait 1300, @Android.launch
 * com.x.SomeActivity {"extra":"value"}, @Android.background, @Android.foreground, @Android.click
 * view_id_name, @Android.result -1, @Android.grant permission, @Android.permissions [0,-1],
 * @Android.requestPermissions 1004 ["android.permission.CAMERA"], @Android.broadcast action
 * {"extra":"value"}, @Android.file path content.
 */
public class AndroidLines {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity top() {
        return Start.activities.peek().get();
    }

    /** Lets the given milliseconds pass, on the clock and on the main looper. */
    public static void wait(String millis) throws InterruptedException {
        Thread.sleep(Long.parseLong(millis));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(millis)));
    }

    public static void launch(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        app().startActivity(withExtras(new Intent().setClassName(app(), parts[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), parts));
    }

    /** The intent with the extras of the JSON object after the line's first word (strings, ints, string lists). */
    private static Intent withExtras(Intent intent, String[] parts) throws Exception {
        JSONObject extras = new JSONObject(parts.length > 1 ? parts[1] : "{}");
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof JSONArray) {
                intent.putStringArrayListExtra(key, strings((JSONArray) value));
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    private static ArrayList<String> strings(JSONArray json) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(json.getString(i));
        }
        return list;
    }

    /** The user leaves the app: its screen stops and its process is no longer in the foreground. */
    public static void background(String rest) {
        Start.activities.peek().pause().stop();
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    public static void foreground(String rest) {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Start.activities.peek().restart().resume();
    }

    private static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Clicks the view with that id name, in the dialog shown, else on the current screen. */
    public static void click(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : top().findViewById(id);
        view.performClick();
    }

    /** The screen the current one started for a result finishes with this result code. */
    public static void result(String code) {
        shadowOf(top()).receiveResult(Start.lastStarted, Integer.parseInt(code), null);
    }

    public static void grant(String permission) {
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
            shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        } else {
            shadowOf(app()).grantPermissions(permission);
        }
    }

    /** The user answers the current screen's permission request, one result a permission. */
    public static void permissions(String results) throws Exception {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        Start.print("permissions asked " + Arrays.toString(request.requestedPermissions));
        JSONArray json = new JSONArray(results);
        int[] grantResults = new int[json.length()];
        for (int i = 0; i < grantResults.length; i++) {
            grantResults[i] = json.getInt(i);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
    }

    /** The current screen asks through PermisionHelper, as app code does; its callback prints the answer. */
    public static void requestPermissions(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        PermisionHelper.getInstance().requestPermission(top(), strings(new JSONArray(parts[1])), Integer.parseInt(parts[0]), new IPermissionCallBack() {
            @Override
            public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                Start.print("permissions " + requestCode + " granted");
            }

            @Override
            public void onRequestPermissionsRejected(int requestCode, String[] permissions, int[] grantResults) {
                Start.print("permissions " + requestCode + " rejected " + Arrays.toString(permissions));
            }
        });
    }

    public static void broadcast(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        app().sendBroadcast(withExtras(new Intent(parts[0]).setPackage(app().getPackageName()), parts));
    }

    public static void file(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        File file = new File(parts[0]);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(parts.length > 1 ? parts[1].getBytes("UTF-8") : new byte[0]);
        }
    }
}
