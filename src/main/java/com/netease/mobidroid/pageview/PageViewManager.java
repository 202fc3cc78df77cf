package com.netease.mobidroid.pageview;

import android.content.Context;
import android.os.SystemClock;

import com.netease.mobidroid.Constants;
import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.DATracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Records page views while page tracking is on (init runs only then): a start is the tracker's
 * screen event, the end of a started page a page-view event with the time it was shown.
 */
public class PageViewManager {
    private static final PageViewManager INSTANCE = new PageViewManager();

    private Context context;
    private final Map<String, Long> startTimes = new HashMap<>();

    public static PageViewManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    void onPageStart(String page) {
        if (context == null || !DAConfig.getInstance().isDataPersistEnabled() || startTimes.containsKey(page)) {
            return;
        }
        startTimes.put(page, SystemClock.elapsedRealtime());
        DATracker.getInstance().trackScreen(page);
    }

    void onPageEnd(String page) {
        Long startTime = startTimes.remove(page);
        if (startTime == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put(Constants.SCREEN_NAME_KEY, page);
        properties.put(Constants.COST_TIME, String.valueOf(SystemClock.elapsedRealtime() - startTime));
        DATracker.getInstance().trackEvent(Constants.PAGE_VIEW_EVENT, Constants.SCREEN_EVENT_NAME, 0, 0d, 0d, properties);
    }
}
