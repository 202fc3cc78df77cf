// Stand-in for the IM SDK's options (the maker's product, written from its callers).
package com.netease.nimlib.sdk;

public class SDKOptions {

    public String appKey;
}
