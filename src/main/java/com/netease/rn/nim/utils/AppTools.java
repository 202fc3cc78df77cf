/*
 * Starts the app's own launcher activity from any context.
 */
package com.netease.rn.nim.utils;

import android.content.Context;
import android.content.Intent;

public class AppTools {

    /**
     * Launches the app's launcher activity.
     */
    public static void startApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed when the context is not an activity, such as an application or
        // service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
