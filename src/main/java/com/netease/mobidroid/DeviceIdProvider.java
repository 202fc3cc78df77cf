/*
 * Gives one id per app install that stays the same across runs, kept in shared preferences.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id: made once, then kept in the da_pref_udid preferences.
 */
public class DeviceIdProvider {
    public static String generateDeviceId(Context context) {
        return getDeviceId(context);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create and save a
     * different id.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREF_UDID_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(Constants.DEVICE_UDID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once, so the next call reads the same id
            // even before the write reaches disk.
            preferences.edit().putString(Constants.DEVICE_UDID, deviceId).apply();
        }
        return deviceId;
    }
}
