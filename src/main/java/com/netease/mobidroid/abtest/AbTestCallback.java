/*
 * Callback that takes one result of type V through onResult.
 */
package com.netease.mobidroid.abtest;

public interface AbTestCallback<V> {
    void onResult(V variable);
}
