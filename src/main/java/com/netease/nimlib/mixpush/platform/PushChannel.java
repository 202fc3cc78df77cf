package com.netease.nimlib.mixpush.platform;

import android.content.Context;

/**
 * A vendor's push channel: registers with the vendor's SDK, and reports its token and the clicks on
 * IM pushes through MixPushDispatcher.
 */
public interface PushChannel {

    void register(Context context, String appId, String appKey, String appSecret);

    void onToken(String token);

    void onNotificationClick(Context context, Object data);

    boolean clearNotification(Context context);

    /**
     * Gives the channel's registration up; a channel that keeps nothing to give up does nothing.
     */
    default void unregister(Context context) {
    }
}
