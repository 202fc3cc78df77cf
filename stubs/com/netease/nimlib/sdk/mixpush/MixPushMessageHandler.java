// Stand-in for the IM SDK's mix-push click handler (the maker's product, written from its callers),
// which the app implements and registers with NIMSDK.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import java.util.Map;

public interface MixPushMessageHandler {

    boolean cleanMixPushNotifications(int mixPushType);

    boolean onNotificationClicked(Context context, Map<String, String> payload);
}
