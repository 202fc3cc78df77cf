// Stand-in for the IM SDK's handler provider (the maker's product, written from its callers): the
// SDK's handler, here on the main looper.
package com.netease.nimlib.core.thread;

import android.os.Handler;
import android.os.Looper;

public class HandlerProvider {

    private static final HandlerProvider INSTANCE = new HandlerProvider();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static HandlerProvider getInstance() {
        return INSTANCE;
    }

    public Handler getHandler() {
        return handler;
    }
}
