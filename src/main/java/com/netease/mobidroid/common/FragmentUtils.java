package com.netease.mobidroid.common;

public class FragmentUtils {
    public static boolean isAndroidXFragment(Object fragment) {
        throw new UnsupportedOperationException("issue 10");
    }
}
