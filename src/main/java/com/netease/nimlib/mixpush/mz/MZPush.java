/*
 * Meizu push channel. register hands the app id and key to the Meizu PushManager. The token and
 * notification clicks it receives later go through MixPushDispatcher under push type 7, and the
 * clicks reach the app's handler.
 */
package com.netease.nimlib.mixpush.mz;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.platform.PushChannel;

import java.util.Map;

/**
 * Meizu channel, reporting its token and clicks under id 7; MZPushReceiver gets the SDK's callbacks.
 */
public class MZPush implements PushChannel {

    @Override
    public void register(Context context, String appId, String appKey, String appSecret) {
        NimLogger.mixPush("mz push start register");
        PushManager.register(context, appId, appKey);
    }

    @Override
    public void onToken(String token) {
        NimLogger.mixPush("mz push on token:" + token);
        MixPushDispatcher.onToken(7, token);
    }

    @Override
    public void onNotificationClick(Context context, Object data) {
        NimLogger.mixPush("mz push on notification click");
        // The click data must be a Map; it is passed on unchecked as the payload.
        MixPushDispatcher.onNotificationClick(context, (Map) data, MixPushConfigStore.getConfig());
    }

    @Override
    public boolean clearNotification(Context context) {
        // Returns false because this channel clears no notifications itself.
        return false;
    }
}
