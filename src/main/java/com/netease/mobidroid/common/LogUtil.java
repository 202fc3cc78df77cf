package com.netease.mobidroid.common;

/**
 * Short names for {@link Logger}, as the editor connection calls it.
 */
public class LogUtil {
    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void e(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
    }
}
