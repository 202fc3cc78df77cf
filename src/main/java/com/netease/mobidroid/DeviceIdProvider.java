package com.netease.mobidroid;

import android.content.Context;

public class DeviceIdProvider {
    public static String generateDeviceId(Context context) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static String getDeviceId(Context context) {
        throw new UnsupportedOperationException("issue 7");
    }
}
