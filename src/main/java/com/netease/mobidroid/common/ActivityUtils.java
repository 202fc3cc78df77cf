package com.netease.mobidroid.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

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

    /**
     * The view's id name, else its parent's view id and its index there ("action_bar/0").
     */
    public static String getViewId(Activity activity, View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return activity.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException generatedId) {
                // no name: placed by its parent
            }
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) return view.getClass().getSimpleName();
        return getViewId(activity, (View) parent) + "/" + ((ViewGroup) parent).indexOfChild(view);
    }

    public static boolean matchesPage(String pageUniqueId, Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static boolean isCurrentPage(String pageUniqueId, Activity activity) {
        throw new UnsupportedOperationException("issue 9");
    }
}
