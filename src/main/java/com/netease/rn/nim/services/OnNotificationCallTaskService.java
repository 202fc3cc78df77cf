/*
 * Runs the React Native headless task "OnNotificationCallTask" with an intent's extras, throttled
 * so that an intent arriving within 1.2 seconds of an accepted one starts no task. On Android O
 * and later, each start first promotes the service to the foreground with a minimal-priority
 * notification. onDestroy removes that notification and stops the throttle timer. The canSend flag
 * is written from both the service thread and the timer thread.
 */
package com.netease.rn.nim.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

public class OnNotificationCallTaskService extends HeadlessJsTaskService {

    /**
     * True while a new task may start. It is cleared when a task is accepted and set again by the
     * timer 1200 ms later.
     */
    private volatile boolean canSend = true;
    /**
     * One timer per service instance. onDestroy cancels it, so a pending reset is dropped along
     * with the service.
     */
    Timer timer = new Timer();

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Null means no task starts, either while throttled or when the intent has no extras.
        // Example: intents at 0 ms and 800 ms run only the first task, and one at 1300 ms runs
        // again.
        if (canSend){
            Bundle extras = intent.getExtras();
            if (extras != null) {
                canSend = false;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        canSend = true;
                    }
                }, 1200);
                // The extras become the JS task's argument map, with a 5000 ms timeout, and the
                // task may also run while the app is in the foreground.
                return new HeadlessJsTaskConfig(
                        "OnNotificationCallTask",
                        Arguments.fromBundle(extras),
                        5000,
                        true
                );
            }
        }
        return null;
    }

    private String CHANNEL_ID_STRING = "channel_notificationCall";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Notification channels exist only from API 26, so older versions skip the foreground
            // step. Any exception there is printed, and super still starts the task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification before the timer is cancelled.
        stopForeground(true);
        timer.cancel();
        super.onDestroy();
    }
    private void startMyOwnForeground(Context context){
        // The IMPORTANCE_MIN channel keeps the ongoing notification out of sight; a service can't
        // post on an IMPORTANCE_NONE one. Id 1122 keeps it apart from PushTaskService's 1026.
        NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID_STRING ,"callTaskService", NotificationManager.IMPORTANCE_MIN);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(serviceChannel);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_STRING)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        startForeground(1122, notification);
    }
}
