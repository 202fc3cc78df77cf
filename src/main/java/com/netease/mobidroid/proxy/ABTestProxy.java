/*
 * Handles A/B test configs: each received config goes to the base hook, and then its version list
 * is stored and its first version reported.
 */
package com.netease.mobidroid.proxy;

import org.json.JSONObject;

/**
 * DebugProxy for ABTest
 */
public class ABTestProxy extends BaseProxy {

    private static final String TAG = "ABTestProxy";

    public ABTestProxy(ProxyContext context) {
        super(context);
    }

    @Override
    protected void onConfigReceived(JSONObject jsonObject) {
        super.onConfigReceived(jsonObject);

        applyVersionList(jsonObject);
    }

}
