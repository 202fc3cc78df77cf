/*
 * Thin static front to android.util.Log. One flag, false until setVerbose(true), gates the debug
 * and info methods.
 */
package com.netease.mobidroid.common;

import android.util.Log;

/**
 * The SDK's log: errors and warnings always, info and debug only when verbose (enableLog).
 */
public class Logger {
    /**
     * Static, so one setting covers every caller in the process.
     */
    private static boolean verbose;

    public static void setVerbose(boolean enabled) {
        verbose = enabled;
    }

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null".
        if (verbose) Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        // Passes a null throwable, so the verbose check lives in one place for both info methods.
        info(tag, message, null);
    }

    public static void info(String tag, String message, Throwable throwable) {
        if (verbose) Log.i(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
