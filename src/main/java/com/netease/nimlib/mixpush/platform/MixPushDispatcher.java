package com.netease.nimlib.mixpush.platform;

import android.content.Context;

import com.netease.nimlib.mixpush.MixPushManager;
import com.netease.nimlib.mixpush.hw.HWPushProvider;
import com.netease.nimlib.mixpush.mi.MiPush;
import com.netease.nimlib.mixpush.mz.MZPush;
import com.netease.nimlib.mixpush.oppo.OppoPush;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;
import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The channels by push type (5 Xiaomi, 6 Huawei, 7 Meizu, 10 OPPO), and where their tokens and the
 * clicks on IM pushes go: tokens to MixPushManager, clicks to the app's MixPushMessageHandler.
 */
public class MixPushDispatcher {

    private static final Map<Integer, PushChannel> channels = new HashMap<>();

    static {
        channels.put(5, new MiPush());
        channels.put(6, new HWPushProvider());
        channels.put(7, new MZPush());
        channels.put(10, new OppoPush());
    }

    public static PushChannel getPushChannel(int type) {
        return channels.get(type);
    }

    public static void onToken(int type, String token) {
        MixPushManager.onToken(type, token);
    }

    public static void onNotificationClick(Context context, Map<String, String> payload, MixPushConfig config) {
        MixPushMessageHandler handler = NIMSDK.getMixPushMessageHandler();
        if (handler != null) {
            handler.onNotificationClicked(context, payload);
        }
    }
}
