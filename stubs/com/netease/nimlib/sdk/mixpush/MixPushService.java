// Stand-in for the IM SDK's mix-push service interface (the maker's product, written from its
// callers), which the plug-in implements.
package com.netease.nimlib.sdk.mixpush;

public interface MixPushService {
}
