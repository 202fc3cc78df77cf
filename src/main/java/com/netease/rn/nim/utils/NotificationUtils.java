/*
 * Wraps a Context to create notification channels and notification builders. On Android O and
 * later, a caller creates a channel with createNotificationChannel, then builds with
 * getChannelNotification using the same channel id. Earlier versions use getNotification_25, which
 * takes no channel. The NotificationManager is fetched lazily and cached per instance.
 */
package com.netease.rn.nim.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {

    public static final String id = "channel_1";
    public static final String name = "channel_name_1";
    /**
     * Stays null until the first getManager call, then is reused.
     */
    private NotificationManager manager;

    public NotificationUtils(Context base) {
        super(base);
    }

    /**
     * 创建 渠道ID
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(String channelId,
                                          String channelName,
                                          int importance,
                                          boolean light,
                                          boolean vibrant, boolean isVoice) {
        // @TargetApi only silences lint. Callers must check SDK_INT >= 26 first, since
        // NotificationChannel does not exist on earlier versions.
        NotificationChannel channel = new NotificationChannel(
                channelId, channelName, importance);
        channel.enableLights(light);
        channel.enableVibration(vibrant);
        // Sound is removed only when isVoice is false; otherwise the channel keeps the default
        // sound. Android fixes sound, lights and vibration once a channel id exists, so
        // re-creating it with new flags changes nothing.
        if (!isVoice) {
            channel.setSound(null, null);
        }
        getManager().createNotificationChannel(channel);
    }

    /**
     * 获取 NotificationManager
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * 创建 notification
     *
     * @param channelId
     * @param title     通知标题
     * @param content   通知内容
     * @param icon      通知消息小图标
     */

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String channelId, String title, String content, int icon) {

        //传入的ID 和 创建时的ID 要一致
        return new Notification.Builder(getApplicationContext(), channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon);
    }

    /**
     * Builds without a channel, for versions before O. With autoCancel true, tapping the
     * notification dismisses it.
     */
    public NotificationCompat.Builder getNotification_25(String title, String content, int icon, boolean autoCancel) {
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .setAutoCancel(autoCancel);
    }
}
