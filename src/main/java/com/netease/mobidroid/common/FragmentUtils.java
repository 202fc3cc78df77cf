/*
 * Tells whether an object is an AndroidX fragment; null gives false.
 */
package com.netease.mobidroid.common;

public class FragmentUtils {
    public static boolean isAndroidXFragment(Object fragment) {
        return fragment instanceof androidx.fragment.app.Fragment;
    }
}
