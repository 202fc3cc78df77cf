/*
 * Callback with no arguments; AbTestTask posts onComplete to the main thread.
 */
package com.netease.mobidroid.abtest;

public interface AbTestListener {
    void onComplete();
}
