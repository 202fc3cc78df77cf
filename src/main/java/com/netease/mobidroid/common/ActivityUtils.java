package com.netease.mobidroid.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ActivityUtils {
    public static String getActivityName(Activity activity) {
        return activity.getClass().getCanonicalName();
    }

    /**
     * The id's resource name, or the number for an id that names no resource (such as -1).
     */
    public static String getIdName(Context context, int id) {
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return String.valueOf(id);
        }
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
