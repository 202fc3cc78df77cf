package com.netease.nimlib.mixpush;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

public class PushUtils {

    public static MixPushConfig getConfig() {
        return MixPushConfigStore.getConfig();
    }
}
