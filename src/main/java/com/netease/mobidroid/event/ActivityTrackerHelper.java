/*
 * Stores the context given to init in a static field; a later init replaces it.
 */
package com.netease.mobidroid.event;

import android.content.Context;

public class ActivityTrackerHelper {
    private static Context context;

    public static void init(Context context) {
        ActivityTrackerHelper.context = context;
    }
}
