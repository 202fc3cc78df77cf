package com.netease.mobidroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class SessionHandler extends Handler {
    public SessionHandler(Context context, String appKey, String deviceIdOrAppKey, String channel, Looper looper,
                          boolean autoUpload, boolean sendOnWifiOnly, DAClient client, AbTestCache abTestCache) {
        super(looper);
    }

    public Map<String, DATracker.EventTimer> getEventTimers() {
        throw new UnsupportedOperationException("issue 7");
    }

    public Map<String, String> getSuperProperties() {
        throw new UnsupportedOperationException("issue 7");
    }

    public String getUserId() {
        throw new UnsupportedOperationException("issue 7");
    }
}
