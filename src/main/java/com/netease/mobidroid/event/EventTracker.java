package com.netease.mobidroid.event;

import android.os.Handler;

public class EventTracker {
    public static EventTracker instance;

    private final Handler handler;

    private EventTracker(Handler handler) {
        this.handler = handler;
    }

    public static void init(Handler handler) {
        instance = new EventTracker(handler);
    }

    public void track(ViewEvent event, int eventState) {
        throw new UnsupportedOperationException("issue 10");
    }
}
