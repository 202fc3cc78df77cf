// Stand-in for the OPPO (heytap) push SDK's manager. Push is supported where the device has the push
// service app (com.heytap.mcs). Registering gets the push service's answer on the main thread: a code
// the run set in registerAnswers (0 when none is left) with a new register id for 0.
package com.heytap.msp.push;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pushservice.PushServiceApp;

public class HeytapPushManager {

    public static final Queue<Integer> registerAnswers = new ConcurrentLinkedQueue<>();

    public static boolean isSupportPush() {
        try {
            ActivityThread.currentApplication().getPackageManager().getPackageInfo("com.heytap.mcs", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void register(Context context, String appKey, String appSecret, final ICallBackResultService callback) {
        Integer answer = registerAnswers.poll();
        final int code = answer == null ? 0 : answer;
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(code, code == 0 ? PushServiceApp.newToken("oppo") : ""));
    }

    /** The push service app asks the user to allow notifications; the stand-in has no user to ask. */
    public static void requestNotificationPermission() {
    }
}
