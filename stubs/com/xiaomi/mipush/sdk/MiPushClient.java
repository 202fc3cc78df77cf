// Stand-in for the Xiaomi push SDK's client: registering gets a token from the push service, which
// hands the register result to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import pushservice.PushServiceApp;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        PushServiceApp.deliver(context, PushMessageReceiver.ACTION, "onReceiveRegisterResult",
                "{\"command\":\"register\",\"commandArguments\":[\"" + PushServiceApp.newToken("mi") + "\"],\"resultCode\":0}");
    }
}
