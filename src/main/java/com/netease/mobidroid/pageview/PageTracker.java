package com.netease.mobidroid.pageview;

import android.app.Fragment;
import android.content.Context;

public class PageTracker {
    public static PageTracker instance;

    private final Context context;

    private PageTracker(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new PageTracker(context);
    }

    public void onPageStart(Fragment fragment) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void onPageStart(androidx.fragment.app.Fragment fragment) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void onPageEnd(Fragment fragment) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void onPageEnd(androidx.fragment.app.Fragment fragment) {
        throw new UnsupportedOperationException("issue 10");
    }
}
