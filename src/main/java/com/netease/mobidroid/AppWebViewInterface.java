package com.netease.mobidroid;

import android.content.Context;

import org.json.JSONObject;

public class AppWebViewInterface {
    public AppWebViewInterface(Context context, JSONObject properties) {
        throw new UnsupportedOperationException("issue 10");
    }
}
