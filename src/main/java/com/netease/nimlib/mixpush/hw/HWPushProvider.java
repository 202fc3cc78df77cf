/*
 * Huawei push channel. register stores the app id and posts a handler task that fetches an HCM
 * token, then hands the token to MixPushDispatcher and to any app-supplied HWPushMessageService
 * found by HWPushService.searchService. unregister posts a DeleteTokenTask on the same handler, so
 * the two tasks run in the order they were posted.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.support.common.ActivityMgr;
import com.netease.nimlib.core.thread.HandlerProvider;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.platform.PushChannel;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.sdk.mixpush.HWPushMessageService;

import java.util.Map;

public class HWPushProvider implements PushChannel {

    /**
     * Package-visible so DeleteTokenTask can read it. register sets it before requestToken posts
     * its task.
     */
    String appId;

    @Override
    public void register(Context context, String appId, String appKey, String appSecret) {
        NimLogger.info("hw push start register");
        this.appId = appId;
        requestToken(context);
    }

    @Override
    public void onToken(String token) {
        NimLogger.info("huawei push on token:"+token);
        // 6 is the channel type HWPushService also passes to MixPushDispatcher.getPushChannel, so
        // tokens from either path reach the same channel.
        MixPushDispatcher.onToken(6, token);
    }

    @Override
    public void onNotificationClick(Context context, Object data) {
        NimLogger.info("huawei push on notification click");
        try {
            // The payload is cast to Map. A non-Map payload or a dispatcher error is caught and
            // only logged.
            MixPushDispatcher.onNotificationClick(context, (Map) data, MixPushConfigStore.getConfig());
        }catch (Throwable t){
            NimLogger.info(t.getMessage());
        }
    }

    @Override
    public boolean clearNotification(Context context) {
        // Returns false without clearing anything.
        return false;
    }

    @Override
    public void unregister(Context context) {
        HandlerProvider.getInstance().getHandler().post(new DeleteTokenTask(this, context));
    }

    private void requestToken(final Context context) {
        // 通过 Handler 异步获取 token
        HandlerProvider.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The HMS instance is built from the current activity, not from the context
                    // passed in; only the service search below uses that context.
                    String token = HmsInstanceId.getInstance(ActivityMgr.INST.getCurrentActivity()).getToken(appId, "HCM");
                    // A null or empty token is ignored, with no dispatch and no callback.
                    if (!TextUtils.isEmpty(token)) {
                        NimLogger.info("received token: " + token);
                        onToken(token);
                        HWPushMessageService pushMessageService = HWPushService.searchService(context);
                        if (pushMessageService != null) {
                            pushMessageService.onNewToken(token);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NimLogger.info("query token with exception " + e.getMessage());
                }
            }
        });
    }
}
