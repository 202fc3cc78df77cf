// Stand-in for Huawei HMS's instance id: the push token of an app id and scope, as the push service
// hands it out, until it is deleted.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pushservice.PushServiceApp;

public class HmsInstanceId {

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        return tokens.computeIfAbsent(appId + "/" + scope, key -> PushServiceApp.newToken("hw"));
    }

    public void deleteToken(String appId, String scope) {
        tokens.remove(appId + "/" + scope);
    }
}
