// Stand-in for the IM SDK's mix-push config (the maker's product, written from its callers): each
// vendor's keys for its push service.
package com.netease.nimlib.sdk.mixpush;

public class MixPushConfig {

    public String xmAppId;
    public String xmAppKey;
    public String hwAppId;
    public String mzAppId;
    public String mzAppKey;
    public String oppoAppKey;
    public String oppoAppSecret;
}
