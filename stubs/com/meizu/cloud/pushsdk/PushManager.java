// Stand-in for the Meizu push SDK's manager: registering gets a push id from the push service, which
// hands the register status to the app's receiver.
package com.meizu.cloud.pushsdk;

import android.content.Context;

import pushservice.PushServiceApp;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
        PushServiceApp.deliver(context, MzPushMessageReceiver.ACTION, "onRegisterStatus",
                "{\"pushId\":\"" + PushServiceApp.newToken("mz") + "\"}");
    }
}
