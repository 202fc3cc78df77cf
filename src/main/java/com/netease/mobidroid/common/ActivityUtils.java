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

    /**
     * The id's resource name, or null for no id or one that no resource names.
     */
    public static String getIdName(Context context, int id) {
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static String getPageUniqueId(Activity activity) {
        return getActivityName(activity);
    }

    /**
     * The view's id name; for a view without one, its parent's view id and its class and index
     * there, such as "content/TextView[0]".
     */
    public static String getViewId(Activity activity, View view) {
        String name = getIdName(activity, view.getId());
        ViewParent parent = view.getParent();
        if (name != null || !(parent instanceof ViewGroup)) {
            return name != null ? name : view.getClass().getSimpleName();
        }
        return getViewId(activity, (View) parent) + "/" + view.getClass().getSimpleName()
                + "[" + ((ViewGroup) parent).indexOfChild(view) + "]";
    }

    /**
     * A page id, or a per-screen variable ("%" and the page id), names this activity's page.
     */
    public static boolean matchesPage(String pageUniqueId, Activity activity) {
        return isCurrentPage(pageUniqueId.startsWith("%") ? pageUniqueId.substring(1) : pageUniqueId, activity);
    }

    public static boolean isCurrentPage(String pageUniqueId, Activity activity) {
        return pageUniqueId.equals(getPageUniqueId(activity));
    }
}
