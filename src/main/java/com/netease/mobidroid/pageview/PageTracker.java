/*
 * Forwards page starts and ends from both framework and AndroidX fragments to the shared
 * PageViewManager, naming each page by its fragment class's canonical name. The hooks reach these
 * methods through the static instance, which stays null until init runs.
 */
package com.netease.mobidroid.pageview;

import android.app.Fragment;
import android.content.Context;

/**
 * Turns the fragment hooks' page starts and ends into page views, a page named by its fragment's
 * class.
 */
public class PageTracker {
    public static PageTracker instance;

    private final Context context;

    private PageTracker(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Each call replaces any earlier instance.
        instance = new PageTracker(context);
    }

    public void onPageStart(Fragment fragment) {
        // getCanonicalName returns null for anonymous or local classes, so such fragments pass a
        // null page name.
        PageViewManager.getInstance().onPageStart(fragment.getClass().getCanonicalName());
    }

    public void onPageStart(androidx.fragment.app.Fragment fragment) {
        PageViewManager.getInstance().onPageStart(fragment.getClass().getCanonicalName());
    }

    public void onPageEnd(Fragment fragment) {
        PageViewManager.getInstance().onPageEnd(fragment.getClass().getCanonicalName());
    }

    public void onPageEnd(androidx.fragment.app.Fragment fragment) {
        PageViewManager.getInstance().onPageEnd(fragment.getClass().getCanonicalName());
    }
}
