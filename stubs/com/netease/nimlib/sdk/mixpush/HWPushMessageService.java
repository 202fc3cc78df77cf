// Stand-in for the IM SDK's base of an app's Huawei push service (the maker's product, written from
// its callers): the app overrides the callbacks it wants.
package com.netease.nimlib.sdk.mixpush;

import com.huawei.hms.push.RemoteMessage;

public class HWPushMessageService {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onDeletedMessages() {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
