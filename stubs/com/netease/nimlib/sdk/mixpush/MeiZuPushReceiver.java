// Stand-in for the IM SDK's base of an app's Meizu push receiver (the maker's product, written from
// its callers): the app overrides the Meizu callbacks it wants.
package com.netease.nimlib.sdk.mixpush;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

public abstract class MeiZuPushReceiver extends MzPushMessageReceiver {
}
