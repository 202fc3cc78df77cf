/*
 * Shared state for a proxy: current activity, message handler, screenshot path.
 */
package com.netease.mobidroid.proxy;

import android.app.Activity;
import android.os.Handler;

/**
 * Debug Proxy Context
 */
public class ProxyContext {
    public Activity activity;
    public Handler handler;
    public String imagePath;
}
