/*
 * Writes info-level messages to Android's log under the given tag.
 */
package com.netease.huke.logmodule;

import android.util.Log;

public class HukeLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
