/*
 * Receives Meizu push callbacks and routes them between the SDK's push channel, fetched with type
 * 7, and the app's optional Meizu receiver. Only onRegisterStatus and onNotificationClicked feed
 * the channel. onRegisterStatus supplies the push id as a token and still forwards to the app.
 * onNotificationClicked parses the message's self-defined content into a string map, then sends an
 * SDK payload to the channel and anything else to the app. onUpdateNotificationBuilder applies the
 * SDK's configured small icon before the app's receiver may adjust the builder. Every other
 * callback is forwarded unchanged, or dropped when no app receiver is registered.
 */
package com.netease.nimlib.mixpush.mz;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.netease.nimlib.SDKContext;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.PushExtraChecker;
import com.netease.nimlib.mixpush.receiver.MixPushReceiverProvider;
import com.netease.nimlib.json.PushExtraParser;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MZPushReceiver extends MzPushMessageReceiver {

    @Override
    public void onRegister(Context context, String pushId) {
        // Only forwards the id; the SDK channel takes its token from onRegisterStatus instead.
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onRegister(context, pushId);
        }
    }

    @Override
    public void onUnRegister(Context context, boolean success) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onUnRegister(context, success);
        }
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus status) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onPushStatus(context, status);
        }
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        // A null status or null push id skips the token update but the status is still forwarded
        // to the app receiver below.
        if (status != null && status.getPushId() != null) {
            // 7 为魅族推送类型
            MixPushDispatcher.getPushChannel(7).onToken(status.getPushId());
        }
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onRegisterStatus(context, status);
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onUnRegisterStatus(context, status);
        }
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus status) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onSubTagsStatus(context, status);
        }
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus status) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onSubAliasStatus(context, status);
        }
    }

    /*
    * 通知栏消息被点击：SDK 的推送交给内部处理，其余转发给应用注册的接收器
    * */
    @Override
    public void onNotificationClicked(Context context, MzPushMessage message) {
        // The raw self-defined content is logged before parsing so malformed payloads can be
        // traced.
        NimLogger.logMixPush("MZ onNotificationClicked extra = " + message.getSelfDefineContentString());
        JSONObject jsonObject = null;
        // A JSON parse error is printed and swallowed, leaving jsonObject null; the null object is
        // then passed on to toStringMap, and the click is still routed according to the checker's
        // result on the map it returns.
        try {
            jsonObject = new JSONObject(message.getSelfDefineContentString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> extras = PushExtraParser.toStringMap(jsonObject);
        if (PushExtraChecker.isNimPushPayload(extras)) {
            // The channel receives the parsed extras map, not the original message, unlike the
            // Xiaomi receiver which passes the message itself.
            MixPushDispatcher.getPushChannel(7).onNotificationClick(context, extras);
        } else {
            MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
            if (receiver != null) {
                // The app receiver gets the original message, so it can read fields beyond the
                // self-defined content.
                receiver.onNotificationClicked(context, message);
            }
        }
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage message) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onNotificationArrived(context, message);
        }
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage message) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onNotificationDeleted(context, message);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, String message) {
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(context);
        if (receiver != null) {
            receiver.onNotifyMessageArrived(context, message);
        }
    }

    @Override
    public void onUpdateNotificationBuilder(final PushNotificationBuilder builder) {
        StatusBarNotificationConfig statusBarNotificationConfig = SDKContext.getOptions().statusBarNotificationConfig;
        // An icon id of 0 is treated as unset, so the builder keeps its default status bar icon.
        if (statusBarNotificationConfig != null && statusBarNotificationConfig.notificationSmallIconId != 0) {
            builder.setStatusBarIcon(statusBarNotificationConfig.notificationSmallIconId);
        }
        // No Context is supplied to this callback, so the global SDK context is used for the
        // lookup; the app hook runs after the SDK icon is set and can therefore override it.
        MeiZuPushReceiver receiver = MixPushReceiverProvider.getMeiZuReceiver(SDKContext.getContext());
        if (receiver != null) {
            receiver.onUpdateNotificationBuilder(builder);
        }
    }
}
