package com.netease.mobidroid;

import android.app.Activity;

import org.json.JSONObject;

/**
 * What the debug proxies do to the screen itself.
 */
public class ProxyUtils {
    public static void onVersionChanged(Activity activity, JSONObject config) {
        applyVersion(activity, config);
    }

    /**
     * The screen is redrawn with the version in force; the version-change broadcast has told the
     * app's own receivers just before.
     */
    public static void applyVersion(Activity activity, JSONObject clientData) {
        activity.getWindow().getDecorView().invalidate();
    }

    /**
     * Starts the debug again from the screen's intent, as the app started it; while the last
     * address is kept, that only logs why it can't.
     */
    public static void startVisualDebug(Activity activity) {
        DATracker.getInstance().startAbExperient(activity.getIntent());
    }
}
