package com.netease.mobidroid.event;

import android.os.Handler;

import com.netease.mobidroid.Constants;
import com.netease.mobidroid.DATracker;

/**
 * Records the auto-tracking hooks' view events, on the main thread once the listener returns, as
 * events of type auto named by what the user did. Views on the activities the app filtered out
 * (DATracker.filterAutoTrackActivities) are left out.
 */
public class EventTracker {
    public static EventTracker instance;

    private final Handler handler;

    private EventTracker(Handler handler) {
        this.handler = handler;
    }

    public static void init(Handler handler) {
        instance = new EventTracker(handler);
    }

    public void track(final ViewEvent event, final int eventState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DATracker tracker = DATracker.getInstance();
                if (!tracker.getDisabledActivity().contains(event.pageName)) {
                    tracker.trackEvent(Constants.AUTO_TRACK_TYPE, eventType(eventState), 0, 0d, 0d, event.toProperties());
                }
            }
        });
    }

    /**
     * The hooks' states: 11 a click (a view, a dialog button, a spinner, a seek bar), 12 an item
     * click or selection, 13 a group click, 14 a child click, 3 a rating, 4 a check change.
     */
    private static String eventType(int eventState) {
        switch (eventState) {
            case 12:
                return Constants.ITEM_CLICK_TYPE;
            case 13:
                return Constants.GROUP_CLICK_TYPE;
            case 14:
                return Constants.CHILD_CLICK_TYPE;
            case 3:
                return Constants.RATING_BAR_CLICK_TYPE;
            case 4:
                return Constants.SWITCH_CLICK_TYPE;
            default:
                return Constants.VIEW_CLICK_TYPE;
        }
    }
}
