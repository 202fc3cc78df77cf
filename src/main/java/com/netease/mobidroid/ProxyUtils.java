package com.netease.mobidroid;

import android.app.Activity;

import org.json.JSONObject;

public class ProxyUtils {
    public static void onVersionChanged(Activity activity, JSONObject config) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void applyVersion(Activity activity, JSONObject clientData) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void startVisualDebug(Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }
}
