/*
 * Picks one vendor push channel, registers with it, and keeps the chosen type and the token the
 * channel reports later. register walks the fixed type order and stops at the first candidate that
 * has a key configured and passes its support checker. The channel reports through
 * MixPushDispatcher into onToken, which stores the token and forwards it over IPC once a client is
 * set. unregister and each new register clear the type and token.
 */
package com.netease.nimlib.mixpush;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.SDKContext;
import com.netease.nimlib.ipc.client.IpcRequestClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.hw.HWPushSupportChecker;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.platform.PushSupportChecker;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;

/**
 * The plug-in's state: the SDK's IPC client, the channel registered and the token it reported.
 */
public class MixPushManager {

    // the order in which the channels are tried: Huawei, Xiaomi, Meizu, OPPO
    private static final int[] TYPES = {6, 5, 7, 10};

    private static IpcRequestClient ipcClient;
    /**
     * 0 means no channel is registered; otherwise it holds one of the TYPES values.
     */
    private static int type;
    private static String token;

    public static void setIpcClient(IpcRequestClient ipcRequestClient) {
        ipcClient = ipcRequestClient;
    }

    public static void start() {
        register();
    }

    /**
     * Registers with the first channel that the config, the device and the manifest support.
     */
    public static void register() {
        // Clearing first means a run that finds no config or no channel leaves nothing registered,
        // rather than an earlier channel.
        type = 0;
        token = null;
        MixPushConfig config = MixPushConfigStore.getConfig();
        Context context = SDKContext.getContext();
        if (config == null) {
            NimLogger.mixPush("no mix push config");
            return;
        }
        for (int candidate : TYPES) {
            String[] keys = keys(config, candidate);
            // Type 6 uses the Huawei checker; the others share the table-driven one.
            PushSupportChecker checker = candidate == 6 ? new HWPushSupportChecker(candidate) : new PushSupportChecker(candidate);
            // A channel needs its app id or app key set. OPPO's id slot is always null, so OPPO
            // qualifies only through oppoAppKey.
            if ((keys[0] != null || keys[1] != null) && checker.isSupport(context)) {
                type = candidate;
                MixPushDispatcher.getPushChannel(type).register(context, keys[0], keys[1], keys[2]);
                return;
            }
        }
        NimLogger.mixPush("no push channel supported");
    }

    public static void unregister() {
        if (type != 0) {
            MixPushDispatcher.getPushChannel(type).unregister(SDKContext.getContext());
        }
        type = 0;
        token = null;
    }

    /**
     * Registered means a non-empty token has arrived, not just that register chose a channel.
     */
    public static boolean isRegistered() {
        return !TextUtils.isEmpty(token);
    }

    public static void onToken(int pushType, String pushToken) {
        token = pushToken;
        // Without an IPC client the token is kept here but not reported.
        if (ipcClient != null) {
            ipcClient.reportPushToken(pushType, pushToken);
        }
    }

    // appId, appKey, appSecret
    private static String[] keys(MixPushConfig config, int pushType) {
        switch (pushType) {
            case 5:
                return new String[]{config.xmAppId, config.xmAppKey, null};
            case 6:
                return new String[]{config.hwAppId, null, null};
            case 7:
                return new String[]{config.mzAppId, config.mzAppKey, null};
            // Every type not matched above, including 10, gets OPPO's key and secret.
            default:
                return new String[]{null, config.oppoAppKey, config.oppoAppSecret};
        }
    }
}
