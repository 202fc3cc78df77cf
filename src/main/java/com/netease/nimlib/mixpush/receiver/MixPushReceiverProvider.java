/*
 * Finds, creates and caches the app's own receivers for Xiaomi and Meizu callbacks. find scans the
 * receivers declared in the package's manifest for the first class assignable to the requested
 * type and creates it with its no-argument constructor. It caches the result, null included, so
 * each type is searched once. It is synchronized, so concurrent callers share one search.
 */
package com.netease.nimlib.mixpush.receiver;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own receivers for the vendors' callbacks: the first receiver of each type that the
 * manifest declares, searched once.
 */
public class MixPushReceiverProvider {

    private static final Map<Class<?>, Object> receivers = new HashMap<>();

    public static MiPushMessageReceiver getMiReceiver(Context context) {
        return find(context, MiPushMessageReceiver.class);
    }

    public static MeiZuPushReceiver getMeiZuReceiver(Context context) {
        return find(context, MeiZuPushReceiver.class);
    }

    private static synchronized <T> T find(Context context, Class<T> type) {
        // A null context skips the search without caching anything, so a later call with a context
        // still searches.
        if (!receivers.containsKey(type) && context != null) {
            Object found = null;
            try {
                ActivityInfo[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                // The found check stops the loop at the first match.
                for (int i = 0; declared != null && i < declared.length && found == null; i++) {
                    Class<?> receiverClass = Class.forName(declared[i].name);
                    if (type.isAssignableFrom(receiverClass)) {
                        found = receiverClass.newInstance();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a declared class that cannot be loaded or instantiated,
                // ends the search for this type.
                NimLogger.info("search " + type.getSimpleName() + " exception " + e);
            }
            // Null is cached as well, so a failed or empty search is not retried.
            receivers.put(type, found);
        }
        return type.cast(receivers.get(type));
    }
}
