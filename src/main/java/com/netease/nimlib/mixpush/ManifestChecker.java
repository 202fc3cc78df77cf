/*
 * Asks the PackageManager which services or broadcast receivers resolve an intent, and throws
 * ManifestConfigException unless one has the expected class name. Both public checks share one
 * scan and differ only in the query.
 */
package com.netease.nimlib.mixpush;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Checks that the manifest declares a component for an intent.
 */
public class ManifestChecker {

    public static void checkService(PackageManager pm, Intent intent, String className) throws ManifestConfigException {
        check(pm.queryIntentServices(intent, 0), intent, className);
    }

    public static void checkReceiver(PackageManager pm, Intent intent, String className) throws ManifestConfigException {
        check(pm.queryBroadcastReceivers(intent, 0), intent, className);
    }

    private static void check(List<ResolveInfo> infos, Intent intent, String className) throws ManifestConfigException {
        for (ResolveInfo info : infos) {
            // Service queries fill serviceInfo and receiver queries fill activityInfo, so taking
            // whichever is set lets one loop serve both.
            ComponentInfo component = info.serviceInfo != null ? info.serviceInfo : info.activityInfo;
            if (className.equals(component.name)) {
                return;
            }
        }
        // Also reached when the query returns an empty list.
        throw new ManifestConfigException(className + " is not declared for " + intent.getAction());
    }
}
