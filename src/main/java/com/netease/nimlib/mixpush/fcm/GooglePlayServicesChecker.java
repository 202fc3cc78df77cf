/*
 * Reports, as a cached int, whether Google Play services can be used on this device. The first
 * call that has an SDK context asks GoogleApiAvailability and maps the result to 2, 1 or 0. Every
 * later call returns that stored value without asking again.
 */
package com.netease.nimlib.mixpush.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.nimlib.SDKContext;
import com.netease.nimlib.log.NimLogger;

public class GooglePlayServicesChecker {

    /**
     * Shared, process-wide cache. Any value of 0 or more means the check already ran, so it is not
     * repeated.
     */
    private static int playServicesStatus = -1; // -1 表示尚未检测, 1 服务被禁用或无效, 2 证实可用, 0 表示失败

    /**
     * 返回当前前Google Play Service的状态
     */
    public static int getPlayServicesStatus() {
        if (playServicesStatus >= 0) {
            return playServicesStatus;
        }

        Context context = SDKContext.getContext();

        // With no context yet, the status stays -1 and is not cached, so a later call can still
        // run the check.
        if (context == null) {
            return playServicesStatus;
        }

        try {
            // 需要升级也应该归为有服务
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            switch (errorCode) {
                case ConnectionResult.SUCCESS:
                    playServicesStatus = 2;
                    break;
                // An updating or outdated install still counts as present, so it gets 2, the same
                // as SUCCESS.
                case ConnectionResult.SERVICE_UPDATING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    playServicesStatus = 2;
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    playServicesStatus = 1;
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    playServicesStatus = 1;
                    break;
                // Any other result code, like any throw from the lookup, stores 0.
                default:
                    playServicesStatus =  0;
            }
        } catch (Throwable t) {
            playServicesStatus = 0;
            NimLogger.info("check Google Play Service exception = " + t);
        }

        NimLogger.info("check Google Play Service status = " + playServicesStatus);

        return playServicesStatus;
    }
}
