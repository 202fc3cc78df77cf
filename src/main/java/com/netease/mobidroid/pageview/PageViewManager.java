package com.netease.mobidroid.pageview;

import android.content.Context;

public class PageViewManager {
    private static final PageViewManager INSTANCE = new PageViewManager();

    private Context context;

    public static PageViewManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
