// Stand-in for the IM SDK's logger (the maker's product, written from its callers): Android's log, tag NIM.
package com.netease.nimlib.log;

import android.util.Log;

public class NimLogger {

    public static void info(String message) {
        Log.i("NIM", message);
    }

    public static void mixPush(String message) {
        Log.i("NIM", message);
    }

    public static void logMixPush(String message) {
        Log.i("NIM", message);
    }

    public static void plugin(String message) {
        Log.i("NIM", message);
    }
}
