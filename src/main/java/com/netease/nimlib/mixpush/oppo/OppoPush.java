/*
 * Registers the device with HeytapPushManager and reports the resulting token to MixPushDispatcher
 * under channel id 10, retrying registration from the callback on some response codes. initCount
 * is shared static state: register resets it and each doRegister attempt increments it, capping
 * attempts at INIT_MAX_TIMES. Notification clicks forwarded here arrive as a Map and are
 * dispatched with the stored mix-push config.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushConfigStore;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.platform.PushChannel;

import java.util.Map;

public class OppoPush implements PushChannel {

    /**
     * Attempt cap: with 3, calls 1 to 3 register and a fourth call returns at once.
     */
    public static final int INIT_MAX_TIMES = 3;
    public static int initCount;

    public OppoPush() {
    }

    @Override
    public void register(final Context context, String appId, final String appKey, final String appSecret) {
        NimLogger.mixPush("oppo push start register");
        // Reset so each new register call gets a fresh set of attempts.
        initCount = 0;
        if (HeytapPushManager.isSupportPush()) {
            // 注册接口
            doRegister(context, appKey, appSecret);
        } else {
            // Unsupported devices still report a token, as an empty string.
            onToken("");
        }
    }

    private void doRegister(final Context context, final String appKey, final String appSecret) {
        initCount ++;
        // Once the cap is passed, no token is reported at all, not even an empty one.
        if (initCount > INIT_MAX_TIMES) {
            return;
        }
        try {
            HeytapPushManager.register(context, appKey, appSecret, new ICallBackResultService() {
                @Override
                public void onRegister(int responseCode, String registerID) {
                    NimLogger.mixPush(String.format("oppo push on register, state=%s, registerId(token)=%s", responseCode, registerID));
                    // Any other outcome, such as code 0 with an empty id, reports nothing.
                    if (responseCode == 11 || responseCode == 14) {
                        // 认为厂商token注册失败
                        onToken("");
                    } else if (responseCode == -1 || responseCode == 13) {
                        // 尝试重新注册获取token
                        doRegister(context, appKey, appSecret);
                    } else if (responseCode == 0 && !TextUtils.isEmpty(registerID)) {
                        // 注册成功，上报token
                        onToken(registerID);
                    }
                }

                @Override
                public void onUnRegister(int responseCode) {

                }

                @Override
                public void onGetPushStatus(int responseCode, int status) {

                }

                @Override
                public void onGetNotificationStatus(int responseCode, int status) {

                }

                @Override
                public void onSetPushTime(int responseCode, String pushTime) {

                }
            });
            // The permission request runs after each register attempt, retries included.
            HeytapPushManager.requestNotificationPermission();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onToken(String token) {
        NimLogger.mixPush("oppo push on token:" + token);
        MixPushDispatcher.onToken(10, token);
    }


    @Override
    public void onNotificationClick(Context context, Object data) {
        NimLogger.mixPush("oppo push on onNotificationClick");
        // data must be a Map; any other type throws ClassCastException.
        MixPushDispatcher.onNotificationClick(context, (Map) data, MixPushConfigStore.getConfig());
    }


    @Override
    public boolean clearNotification(Context context) {
        // Clears nothing and only reports false.
        return false;
    }
}
