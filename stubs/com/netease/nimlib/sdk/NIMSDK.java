// Stand-in for the IM SDK's entry point (the maker's product, written from its callers): init with
// the app's options, and the services the app calls. Each init is a fresh SDK, as in a new process.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.SDKContext;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;

public class NIMSDK {

    private static AuthService authService = new AuthService();
    private static AuthServiceObserver authServiceObserver = new AuthServiceObserver();
    private static MsgServiceObserve msgServiceObserve = new MsgServiceObserve();

    public static void init(Context context, SDKOptions options) {
        SDKContext.init(context.getApplicationContext(), options);
        authService = new AuthService();
        authServiceObserver = new AuthServiceObserver();
        msgServiceObserve = new MsgServiceObserve();
    }

    public static AuthService getAuthService() {
        return authService;
    }

    public static AuthServiceObserver getAuthServiceObserve() {
        return authServiceObserver;
    }

    public static MsgServiceObserve getMsgServiceObserve() {
        return msgServiceObserve;
    }
}
