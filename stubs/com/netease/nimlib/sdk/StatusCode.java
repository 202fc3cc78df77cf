// Stand-in for the IM SDK's online states (the maker's product, written from its callers).
package com.netease.nimlib.sdk;

public enum StatusCode {
    CONNECTING, LOGINING, LOGINED, UNLOGIN, SYNCING, NET_BROKEN
}
