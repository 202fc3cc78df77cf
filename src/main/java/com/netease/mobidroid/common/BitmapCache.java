package com.netease.mobidroid.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, the least recently used going first past the given count.
 */
public class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int size) {
        super(size);
    }
}
