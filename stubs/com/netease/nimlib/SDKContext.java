// Stand-in for the IM SDK's own context (the maker's product, written from its callers): the
// application context and the options the SDK was set up with.
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;

public class SDKContext {

    private static Context context;
    private static SDKOptions options;

    public static void init(Context context, SDKOptions options) {
        SDKContext.context = context;
        SDKContext.options = options;
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getOptions() {
        return options;
    }
}
