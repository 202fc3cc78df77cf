/*
 * Runnable that deletes the HCM token HMS holds for the provider's app id;
 * HWPushProvider.unregister posts it to the SDK handler. The app id is read when run executes, so
 * it reflects the last register call. Failures are only logged.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;
import com.netease.nimlib.log.NimLogger;

class DeleteTokenTask implements Runnable {
    final HWPushProvider provider;
    final Context context;

    DeleteTokenTask(HWPushProvider provider, Context context) {
        this.provider = provider;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            NimLogger.info("delete token");
            HmsInstanceId.getInstance(context).deleteToken(provider.appId, "HCM");
        } catch (Exception e) {
            e.printStackTrace();
            NimLogger.info("delete token with exception, msg=" + e.getMessage());
        }
    }
}
