/*
 * Xiaomi push channel. register hands the app id and key to MiPushClient. The token and
 * notification clicks it receives later go through MixPushDispatcher under push type 5, and the
 * clicks reach the app's handler.
 */
package com.netease.nimlib.mixpush.mi;

import android.content.Context;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.platform.PushChannel;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * Xiaomi channel, reporting its token and clicks under id 5; MiPushReceiver gets the SDK's callbacks.
 */
public class MiPush implements PushChannel {

    @Override
    public void register(Context context, String appId, String appKey, String appSecret) {
        NimLogger.mixPush("mi push start register");
        MiPushClient.registerPush(context, appId, appKey);
    }

    @Override
    public void onToken(String token) {
        NimLogger.mixPush("mi push on token:" + token);
        MixPushDispatcher.onToken(5, token);
    }

    @Override
    public void onNotificationClick(Context context, Object data) {
        NimLogger.mixPush("mi push on notification click");
        // Casts the click data to MiPushMessage, so callers must pass that type; its extras become
        // the payload for the app's handler.
        MixPushDispatcher.onNotificationClick(context, ((MiPushMessage) data).getExtra(), MixPushConfigStore.getConfig());
    }

    @Override
    public boolean clearNotification(Context context) {
        // Returns false because this channel clears no notifications itself.
        return false;
    }
}
