// Stand-in for the IM SDK's IPC client (the maker's product, written from its callers): how the
// mix-push plug-in reaches the SDK, which keeps the push tokens reported to it, by push type.
package com.netease.nimlib.ipc.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class IpcRequestClient {

    public final Map<Integer, String> pushTokens = new LinkedHashMap<>();

    public void reportPushToken(int type, String token) {
        pushTokens.put(type, token);
    }
}
