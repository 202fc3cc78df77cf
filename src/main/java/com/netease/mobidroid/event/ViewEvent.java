package com.netease.mobidroid.event;

import android.view.View;

import java.util.Map;

public class ViewEvent {
    public ViewEvent(View view, String pageName) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setProperties(Map<String, String> properties) {
        throw new UnsupportedOperationException("issue 10");
    }
}
