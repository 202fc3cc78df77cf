package com.netease.nimlib.mixpush;

import java.util.Map;

/**
 * An IM push carries "nim" = "1" in its extras, as OPPO's pass-through messages do.
 */
public class PushExtraChecker {

    public static boolean isNimPushPayload(Map<String, String> payload) {
        return payload != null && "1".equals(payload.get("nim"));
    }
}
