package com.netease.mobidroid.event;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.netease.mobidroid.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's action on a view: the page it was on, the hook's properties, and the view's path in
 * its window, frame on screen and text.
 */
public class ViewEvent {
    private final View view;
    final String pageName;
    private Map<String, String> properties;

    public ViewEvent(View view, String pageName) {
        this.view = view;
        this.pageName = pageName;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    Map<String, String> toProperties() {
        Map<String, String> map = properties == null ? new HashMap<String, String>() : new HashMap<>(properties);
        map.put(Constants.PAGE_KEY, pageName);
        map.put(Constants.PATH_KEY, path(view));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        map.put(Constants.FRAME_KEY, location[0] + "," + location[1] + "," + view.getWidth() + "," + view.getHeight());
        if (view instanceof TextView) {
            map.put(Constants.TEXT_KEY, ((TextView) view).getText().toString());
        }
        return map;
    }

    /**
     * Each view from the window's root down, with its index among its parent's children: for
     * example DecorView/LinearLayout[0]/FrameLayout[1]/Button[0].
     */
    private static String path(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return view.getClass().getSimpleName();
        }
        return path((View) parent) + "/" + view.getClass().getSimpleName() + "[" + ((ViewGroup) parent).indexOfChild(view) + "]";
    }
}
