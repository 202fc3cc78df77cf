// Stand-in for the IM SDK's auth service (the maker's product, written from its callers): a login
// goes to the IM server and its answer comes back later on the main thread, with the online states
// it passes through; a logout leaves the client unlogged at once.
package com.netease.nimlib.sdk.auth;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.server.ImServer;

public class AuthService {

    public InvocationFuture<LoginInfo> login(final LoginInfo info) {
        final InvocationFuture<LoginInfo> future = new InvocationFuture<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            AuthServiceObserver observer = NIMSDK.getAuthServiceObserve();
            observer.change(StatusCode.CONNECTING);
            observer.change(StatusCode.LOGINING);
            int code = ImServer.login(info);
            observer.change(code == 200 ? StatusCode.LOGINED : StatusCode.UNLOGIN);
            future.answer(info, code);
        });
        return future;
    }

    public void logout() {
        NIMSDK.getAuthServiceObserve().change(StatusCode.UNLOGIN);
    }
}
