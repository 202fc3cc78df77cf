package com.netease.mobidroid.common;

public class ByteUtils {
    /**
     * The bytes as hexadecimal, two digits a byte.
     */
    public static String format(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
