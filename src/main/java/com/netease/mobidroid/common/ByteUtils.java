package com.netease.mobidroid.common;

public class ByteUtils {
    public static String format(byte[] bytes) {
        throw new UnsupportedOperationException("issue 9");
    }
}
