// Stand-in for the IM SDK's base of an app's OPPO app-push service (the maker's product, written from
// its callers).
package com.netease.nimlib.sdk.mixpush;

public class OppoAppPushMessageService extends OppoPushMessageService {
}
