/*
 * Callbacks from the float button: a click, and a show refused for lack of overlay permission.
 */
package com.netease.mobidroid.floatwindow;

public interface FloatWindowListener {
    void onClick();

    void onPermissionDenied();
}
