/*
 * Handles taps on mixed-push notifications by launching PushOpenClickActivity with the whole
 * payload map as an extra. The launch waits one second on a timer thread. Notifications are never
 * cleared automatically, so the system keeps managing them.
 */
package com.netease.rn.nim.mixpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;
import com.netease.rn.nim.PushOpenClickActivity;

import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HukeMixPushMessageHandler implements MixPushMessageHandler {

    public static final String PAYLOAD_SESSION_ID = "sessionID";
    public static final String PAYLOAD_SESSION_TYPE = "sessionType";

    private static final String TAG = HukeMixPushMessageHandler.class.getSimpleName();

    /**
     * 返回 true：App在收到推送之后去清理该条推送对应的系统通知
     * 返回 false：不自动清理
     * @return 是否需要自动清理通知
     */
    @Override
    public boolean cleanMixPushNotifications(int mixPushType) {
        return false;
    }

    @Override
    public boolean onNotificationClicked(final Context context, final Map<String, String> payload) {
        try {
            Log.d(TAG,"rev pushMessage payload "+ payload);
            String sessionId = payload.get(PAYLOAD_SESSION_ID);
            String sessionType = payload.get(PAYLOAD_SESSION_TYPE);

            TimerTask task = new TimerTask() {
                public void run() {
                    Intent intent = new Intent(context,PushOpenClickActivity.class);
                    // The whole payload map goes under one extra key. The cast needs the map
                    // handed in at runtime to implement Serializable.
                    intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", (Serializable) payload);
                    // A non-Activity context has no task to start into, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK when starting an activity from it.
                    if (!(context instanceof Activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(intent);
                }
            };

            Timer timer = new Timer();
            // The launch runs once, after 1000 ms, on this new Timer's background thread. The
            // method returns true at once, before the activity starts.
            timer.schedule(task, 1000);

            return true;
        }
        catch (Exception e){
            // If reading the payload or scheduling throws, the trace is printed and false is
            // returned.
            e.printStackTrace();
        }
        return false;
    }
}
