package com.netease.huke.callrecord.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.netease.huke.R;
import com.netease.huke.eventbusevents.events.CallRecordEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Keeps a call's start and end from the phone-state broadcasts and, once it ends, the recording
 * file made during the call. Recordings are looked for in the folder R.string.call_record_dir
 * names under external storage. A call that ends with a recording is posted on the EventBus as a
 * CallRecordEvent.
 */
public class CallRecordReceiver extends BroadcastReceiver {

    private static final String PREFS = "call_record";
    private static final String KEY_START = "callStartTime";
    private static final String KEY_END = "callEndTime";
    private static final String KEY_FILE = "recordFilePath";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            prefs.edit().clear().putLong(KEY_START, now).apply();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && prefs.contains(KEY_START) && !prefs.contains(KEY_END)) {
            File record = findRecordFile(context, prefs.getLong(KEY_START, 0));
            prefs.edit().putLong(KEY_END, now).putString(KEY_FILE, record == null ? null : record.getPath()).apply();
            if (record != null) {
                try {
                    EventBus.getDefault().post(getReuploadRecordFile(context));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The last finished call's record while its recording file exists, otherwise null.
     */
    public CallRecordEvent getReuploadRecordFile(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_FILE, null);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        File file = new File(path);
        CallRecordEvent event = new CallRecordEvent();
        event.callStartTime = prefs.getLong(KEY_START, 0);
        event.callEndTime = prefs.getLong(KEY_END, 0);
        event.recordFileCreateTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        event.recordFileLastModifiedTime = file.lastModified();
        event.recordFilePath = path;
        event.duration = (int) ((event.callEndTime - event.callStartTime) / 1000);
        return event;
    }

    /** The newest file in the recordings folder written since the call began. */
    private File findRecordFile(Context context, long callStartTime) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.call_record_dir));
        File[] files = dir.listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.lastModified() >= callStartTime
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }
}
