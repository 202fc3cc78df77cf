package com.netease.mobidroid.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ActivityUtils {
    public static String getActivityName(Activity activity) {
        return activity.getClass().getCanonicalName();
    }

    public static String getIdName(Context context, int id) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static String getPageUniqueId(Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static String getViewId(Activity activity, View view) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static boolean matchesPage(String pageUniqueId, Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static boolean isCurrentPage(String pageUniqueId, Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }
}
