package com.netease.nimlib.mixpush;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

/**
 * The mix-push config from the SDK options, as Plugin.initConfig set it.
 */
public class MixPushConfigStore {

    private static MixPushConfig config;

    public static void setConfig(MixPushConfig mixPushConfig) {
        config = mixPushConfig;
    }

    public static MixPushConfig getConfig() {
        return config;
    }
}
