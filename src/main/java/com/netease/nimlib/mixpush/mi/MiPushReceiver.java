/*
 * Receives Xiaomi push callbacks and decides, for each one, whether it goes to the SDK's own push
 * channel, to the app's receiver, or to both. The SDK channel is always fetched with type 5. It
 * gets clicks whose extras are recognised as SDK payloads, and the outcome of the "register"
 * command. The app's Xiaomi receiver is looked up again on every callback. When it is absent, any
 * callback not meant for the SDK is dropped.
 */
package com.netease.nimlib.mixpush.mi;

import android.content.Context;

import com.netease.nimlib.mixpush.PushExtraChecker;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.mixpush.receiver.MixPushReceiverProvider;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public final class MiPushReceiver extends PushMessageReceiver {

    /*
    * 通知栏消息被点击：SDK 的推送交给内部处理，其余转发给应用注册的接收器
    * */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (PushExtraChecker.isNimPushPayload(message.getExtra())) {
            // 5 为小米推送类型
            MixPushDispatcher.getPushChannel(5).onNotificationClick(context, message);
        } else {
            // Clicks on SDK payloads are never passed to the app receiver, so the app only sees
            // clicks on its own pushes.
            MiPushMessageReceiver receiver = MixPushReceiverProvider.getMiReceiver(context);
            if (receiver != null) {
                receiver.onNotificationMessageClicked(context, message);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The token is the first command argument; a null or empty argument list yields null
        // instead of throwing.
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        long resultCode = message.getResultCode();
        // Results for any other command are ignored here and reach neither the channel nor the app
        // receiver.
        if ("register".equals(command)) {
            // On failure the channel is still called, but with a null token, so a failed
            // registration is reported rather than skipped.
            String token = (resultCode == 0) ? cmdArg : null;//返回ResultCode == 0表示注册成功
            MixPushDispatcher.getPushChannel(5).onToken(token);
            MiPushMessageReceiver receiver = MixPushReceiverProvider.getMiReceiver(context);
            if (receiver != null) {
                receiver.onReceiveRegisterResult(context, message);
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // Pure forwarding: with no app receiver, command results are discarded.
        MiPushMessageReceiver receiver = MixPushReceiverProvider.getMiReceiver(context);
        if (receiver != null) {
            receiver.onCommandResult(context, message);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        MiPushMessageReceiver receiver = MixPushReceiverProvider.getMiReceiver(context);
        if (receiver != null) {
            receiver.onNotificationMessageArrived(context, message);
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        MiPushMessageReceiver receiver = MixPushReceiverProvider.getMiReceiver(context);
        if (receiver != null) {
            receiver.onReceivePassThroughMessage(context, message);
        }
    }
}
