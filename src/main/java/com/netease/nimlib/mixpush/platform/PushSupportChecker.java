package com.netease.nimlib.mixpush.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.ManifestChecker;
import com.netease.nimlib.mixpush.ManifestConfigException;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a vendor's push can run here: its SDK is in the app, the device is the vendor's, and the
 * manifest declares the plug-in's component that the vendor's push service calls. HWPushSupportChecker
 * gives Huawei's own checks.
 */
public class PushSupportChecker {

    // push type: manufacturer, a class of the vendor's SDK, the push service's action, the component
    private static final Map<Integer, String[]> VENDORS = new HashMap<>();

    static {
        VENDORS.put(5, new String[]{"Xiaomi", "com.xiaomi.mipush.sdk.MiPushClient", "com.xiaomi.mipush.RECEIVE_MESSAGE", "com.netease.nimlib.mixpush.mi.MiPushReceiver"});
        VENDORS.put(7, new String[]{"Meizu", "com.meizu.cloud.pushsdk.PushManager", "com.meizu.flyme.push.intent.MESSAGE", "com.netease.nimlib.mixpush.mz.MZPushReceiver"});
        VENDORS.put(10, new String[]{"OPPO", "com.heytap.msp.push.HeytapPushManager", "com.coloros.mcs.action.RECEIVE_MCS_MESSAGE", "com.netease.nimlib.mixpush.oppo.OppoPushService"});
    }

    protected final int pushType;

    public PushSupportChecker(int pushType) {
        this.pushType = pushType;
    }

    public boolean isSupport(Context context) {
        boolean support = isPushSDKFinder() && isFrameWorkSupport(context) && isManifestConfig(context);
        NimLogger.mixPush("push type " + pushType + " support = " + support);
        return support;
    }

    protected boolean isFrameWorkSupport(Context context) {
        return VENDORS.get(pushType)[0].equalsIgnoreCase(Build.MANUFACTURER);
    }

    protected boolean isPushSDKFinder() {
        try {
            Class.forName(VENDORS.get(pushType)[1]);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected boolean isManifestConfig(Context context) {
        String[] vendor = VENDORS.get(pushType);
        Intent intent = new Intent(vendor[2]).setPackage(context.getPackageName());
        try {
            if (pushType == 10) {
                ManifestChecker.checkService(context.getPackageManager(), intent, vendor[3]);
            } else {
                ManifestChecker.checkReceiver(context.getPackageManager(), intent, vendor[3]);
            }
            return true;
        } catch (ManifestConfigException e) {
            NimLogger.info("android manifest miss push config " + e.getMessage());
            return false;
        }
    }
}
