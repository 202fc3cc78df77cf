// Stand-in for the IM SDK's base of an app's OPPO push service (the maker's product, written from its
// callers): the app overrides processMessage.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;

public class OppoPushMessageService {

    public void processMessage(Context context, DataMessage message) {
    }
}
