/*
 * Runs the headless JS task "PushTask" with an intent's extras and can first move the service to
 * the foreground. The foreground step happens only when the caller sets the boolean extra
 * "needForeGroundKey" and the device runs Android O or later. Its notification comes from
 * buildNotification, which registers a low-importance channel first.
 */
package com.netease.rn.nim.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class PushTaskService extends HeadlessJsTaskService {

    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras yields null, and no task starts.
        if (extras != null) {
            // The task has a 5000 ms timeout and may run while the app is in the foreground.
            return new HeadlessJsTaskConfig(
                    "PushTask",
                    Arguments.fromBundle(extras),
                    5000,
                    true
            );
        }
        return null;
    }
    private Context mContext;
    private String CHANNEL_ID_STRING = "channel_pushtask1";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        // A null intent, as the system can pass when restarting a service, skips the foreground
        // check, but super still receives it.
        if(intent != null){
            try{
                boolean needForeGroundStart = intent.getBooleanExtra("needForeGroundKey",false);
                if(needForeGroundStart){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Id 1026 identifies this foreground notification. If buildNotification
                        // returns null or startForeground throws, the catch prints it and the task
                        // still starts.
                        startForeground(1026,buildNotification(mContext));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Notification buildNotification(Context mContext){
        try{
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must be registered before a notification posts on it. IMPORTANCE_LOW
            // makes it silent.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING,"pushTaskDefaultName",NotificationManager.IMPORTANCE_LOW);
            Notification notification = new Notification.Builder(mContext)
                    .setChannelId(CHANNEL_ID_STRING).build();
            manager.createNotificationChannel(notificationChannel);
            // The returned notification is built for the same channel id. On any exception, null
            // is returned instead.
            return new Notification.Builder(mContext,CHANNEL_ID_STRING).build();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


}
