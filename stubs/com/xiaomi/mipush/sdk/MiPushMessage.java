// Stand-in for the Xiaomi push SDK's message: its content and extras.
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {

    private String content;
    private Map<String, String> extra;

    public Map<String, String> getExtra() {
        return extra;
    }
}
