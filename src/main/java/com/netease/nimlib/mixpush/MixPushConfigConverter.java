/*
 * Serializes a mix-push config to a JSON string with a new default Gson, field by field.
 */
package com.netease.nimlib.mixpush;

import com.google.gson.Gson;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;

/**
 * The mix-push config as JSON.
 */
public class MixPushConfigConverter {

    public static String serialize(MixPushConfig config) {
        return new Gson().toJson(config);
    }
}
