package com.netease.mobidroid.common;

public class BitmapCache {
    public BitmapCache(int size) {
        throw new UnsupportedOperationException("issue 9");
    }
}
