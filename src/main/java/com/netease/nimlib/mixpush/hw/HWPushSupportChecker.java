/*
 * Decides whether Huawei push can run, through the three hooks PushSupportChecker defines: the
 * device framework, the presence of the HMS SDK classes, and the manifest entry for HWPushService.
 * The framework check tests API level, then EMUI version, then HMS app version, and stops at the
 * first failure after logging why.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.ManifestChecker;
import com.netease.nimlib.mixpush.ManifestConfigException;
import com.netease.nimlib.mixpush.platform.PushSupportChecker;
import com.netease.nimlib.util.SystemPropertyUtil;

public class HWPushSupportChecker extends PushSupportChecker {

    public HWPushSupportChecker(int pushtype) {
        super(pushtype);
    }

    @Override
    protected boolean isFrameWorkSupport(Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        // Devices below API 17 (JELLY_BEAN_MR1) are rejected before any system property is read.
        if (apiLevel < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            NimLogger.info("HW Device Android SDK Version = " + apiLevel + " < 17");
            return false;
        }

        //emui 检查
        EmuiChecker emuiChecker = new EmuiChecker();
        //判断emui版本是否支持华为推送
        if (!emuiChecker.isEmuiSupported()) {
            NimLogger.info("HW EMUI version is not support push");
            return false;
        }

        // 华为 HMS 版本是否可用
        if (!isHmsVersionSupported(context)) {
            NimLogger.info("HW HMS version is not support push");
            return false;
        }

        return true;
    }

    @Override
    protected boolean isPushSDKFinder() {
        try {
            // Only loading the class matters. Any Throwable, such as the class not being on the
            // classpath, means the SDK is absent.
            Class.forName("com.huawei.hms.api.HuaweiApiClient").getName();
            NimLogger.info("HW push sdk find");
        } catch (Throwable t) {
            NimLogger.info("HW push sdk not find");
            return false;
        }

        return true;
    }

    @Override
    protected boolean isManifestConfig(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();

            // Looks for HWPushService as the handler of the HMS messaging action. ManifestChecker
            // signals a missing entry by throwing ManifestConfigException, which turns into false.
            Intent intentMessage = new Intent("com.huawei.push.action.MESSAGING_EVENT");
            intentMessage.setPackage(packageName);

            ManifestChecker.checkService(pm, intentMessage, "com.netease.nimlib.mixpush.hw.HWPushService");
        } catch (ManifestConfigException e) {
            NimLogger.info("HW android manifest miss push config " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean isHmsVersionSupported(Context context) {
        boolean supported = false;
        try {
            // Reads the installed HMS core package. Any throw, including one for a missing
            // package, leaves supported false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.huawei.hwid", PackageManager.GET_INSTRUMENTATION);
            NimLogger.info("HW HMS version is " + packageInfo.versionCode);
            supported = packageInfo.versionCode >= 30003301;
        } catch (Throwable t) {

        }
        return supported;
    }

    /**
     * Reads the EMUI properties once, at construction, and keeps them for isEmuiSupported.
     */
    private static class EmuiChecker {
        private String emuiVersion;
        private int emuiApiLevel;

        public boolean isEmuiSupported() {
            // A missing version property (default null) or an empty one means the device is
            // treated as non-EMUI, whatever the API level.
            if (TextUtils.isEmpty(emuiVersion)) {
                return false;
            }

            return emuiApiLevel >= 10;
        }

        public EmuiChecker() {
            this.emuiVersion = SystemPropertyUtil.get("ro.build.version.emui", null);
            // A missing API level property defaults to 0, which fails the check for 10 or more.
            this.emuiApiLevel = Integer.parseInt(SystemPropertyUtil.get("ro.build.hw_emui_api_level", "0"));
            NimLogger.info("get EMUI version is:" + emuiVersion + " api level = " + emuiApiLevel);
        }
    }
}
