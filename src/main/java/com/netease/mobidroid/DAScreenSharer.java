package com.netease.mobidroid;

import android.content.Context;

public class DAScreenSharer {
    public static DAScreenSharer sharer;

    public static void startScreenShare(Context context) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void stop() {
        throw new UnsupportedOperationException("issue 9");
    }
}
