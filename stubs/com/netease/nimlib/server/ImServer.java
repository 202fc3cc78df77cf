// Stand-in for the IM server, in process: the accounts it accepts and what it sends the client (custom
// notifications, online-state changes). A login with an unknown account or a wrong token fails with 401.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void accept(String account, String token) {
        tokens.put(account, token);
    }

    public static void refuse(String account) {
        tokens.remove(account);
    }

    /** The answer to a login: 200, or 401 for an unknown account or a wrong token. */
    public static int login(LoginInfo info) {
        return info.getToken() != null && info.getToken().equals(tokens.get(info.getAccount())) ? 200 : 401;
    }

    public static void send(String content) {
        NIMSDK.getMsgServiceObserve().receive(new CustomNotification(content));
    }

    public static void status(StatusCode code) {
        NIMSDK.getAuthServiceObserve().change(code);
    }
}
