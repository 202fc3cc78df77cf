// Stand-in for the IM SDK's Observer (the maker's product, written from its callers).
package com.netease.nimlib.sdk;

public interface Observer<T> {

    void onEvent(T event);
}
