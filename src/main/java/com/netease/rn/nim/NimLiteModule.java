/*
 * Bridges an instant-messaging SDK to JavaScript as the native module NimLiteManager.
 * registerWithOption initializes the SDK with an app key and optional mix-push settings before
 * login is used. login sends the login request, settles its promise from the callback, and
 * subscribes two observers, which logout removes. The status observer turns each SDK status code
 * into a named onNimStatusChanged event. The notification observer parses each custom
 * notification's JSON content and emits it as onNimCustomNotification unless it is a type-9
 * message that arrives while the app is not in the foreground; in every case it hands the raw
 * content to two background services.
 */
package com.netease.rn.nim;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.rn.nim.services.OnNotificationCallTaskService;
import com.netease.rn.nim.services.PushTaskService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NimLiteModule extends ReactContextBaseJavaModule {


    /**
     * Intent extra that is set to true only on the retry path, after a plain startService of
     * PushTaskService threw IllegalStateException.
     */
    public static final String NEED_FOREGROUND_KEY = "needForeGroundKey";
    private final ReactApplicationContext reactContext;
    private NotificationManager notificationManager;

    private String channel_1 = "channel_notification";
    private int NOTIFY_ID = 101;

    /**
     * Value of the "type" field that needSendEvent compares against; such messages are withheld
     * from JavaScript while the app is not in the foreground.
     */
    private int MsgTpe_Call = 9;


    /**
     * Maps SDK status codes to event names; a code without an entry here is sent with a null name.
     */
    private static final HashMap<StatusCode, String> mapping = new HashMap<>();

    static {
        mapping.put(StatusCode.CONNECTING, "onConnecting");
        mapping.put(StatusCode.LOGINING, "onLoging");
        mapping.put(StatusCode.LOGINED, "onLoginSuccess");
        mapping.put(StatusCode.UNLOGIN, "onLoginFailed");
        mapping.put(StatusCode.SYNCING, "onSyncing");
        mapping.put(StatusCode.NET_BROKEN, "onConnectionError");
    }

    public NimLiteModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void invalidate() {
        super.invalidate();

    }

    @Override
    public String getName() {
        return "NimLiteManager";
    }

    /**
     * Initializes the SDK with options built from the JavaScript map, which must carry appKey (see
     * options).
     */
    @ReactMethod
    public void registerWithOption(ReadableMap option) {
        NIMSDK.init(reactContext, options(option));
    }


    /**
     * 用于启动后台service的方法
     *
     * @param content
     */
    private void startOnNotificationCallTaskService(Context context, String content) {
        // A null context leaves nothing to start the service from, so the call does nothing.
        if (context == null) {
            return;
        }
        // A failure to start the service is printed and swallowed, so the notification observer
        // still goes on to start PushTaskService.
        try {
            // The raw notification content travels to the service under the "content" extra.
            Intent intent = new Intent(context, OnNotificationCallTaskService.class);
            Bundle args = new Bundle();
            args.putString("content", content);
            intent.putExtras(args);
            //android8.0以上通过startForegroundService启动service
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                //android 8.0
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a parsed notification goes to JavaScript. The "msg" entry must be a JSON
     * string whose "type" field is read, and the method returns false only for type 9 while the
     * app is not in the foreground. A missing or empty msg, a null map, a non-string msg or bad
     * JSON all end in true. For example, msg {"type":9} with the app in the background returns
     * false, and {"type":3} returns true.
     */
    private boolean needSendEvent(Context context, Map map) {
        try {
            String contentStr = (String) map.get("msg");
            if (TextUtils.isEmpty(contentStr)) return true;

            JSONObject contentObj = new JSONObject(contentStr);
            int mesType = contentObj.getInt("type");

            if (mesType == MsgTpe_Call && !isAppOnForeground(context)) {
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * APP是否处于前台唤醒状态
     *
     * @return
     */
    private boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as background.
        if (appProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo app : appProcesses) {
            // Only the process whose name equals the package name is checked.
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && app.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    @ReactMethod
    public void login(final String account, String token, String appKey, final Promise promise) {
        LoginInfo info = new LoginInfo(account, token, appKey); // 配置自己的 token
        // The promise settles asynchronously. It resolves with null on success, rejects with the
        // failure code as a string (302 becomes "302") and an empty message, or rejects with the
        // thrown exception.
        NIMSDK.getAuthService().login(info)
                .setCallback(new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo param) {
                        promise.resolve(null);
                    }

                    @Override
                    public void onFailed(int code) {
                        promise.reject(Integer.toString(code), "");
                    }

                    @Override
                    public void onException(Throwable exception) {
                        promise.reject(exception);
                    }
                });

        // Observers are registered as soon as the request is sent, before the login result is
        // known; logout removes them.
        NIMSDK.getAuthServiceObserve().observeOnlineStatus(onlineStatusObserver, true);
        NIMSDK.getMsgServiceObserve().observeCustomNotification(notificationObserver, true);
    }

    /**
     * Logs out first, then removes both observers, so status and notification events stop being
     * forwarded.
     */
    @ReactMethod
    public void logout() {
        NIMSDK.getAuthService().logout();
        unregister();
    }

    private void unregister() {
        // Removal failures are printed and ignored, so logout does not fail because of them.
        try {
            NIMSDK.getAuthServiceObserve().observeOnlineStatus(onlineStatusObserver, false);
            NIMSDK.getMsgServiceObserve().observeCustomNotification(notificationObserver, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept as a field so that login and unregister pass the same observer object to the SDK.
     */
    private final Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode code) {

            WritableMap params = Arguments.createMap();
            params.putString("name", mapping.get(code));
            NimLiteModule.this.sendEvent(NimLiteModule.this.reactContext, "onNimStatusChanged", params);
        }
    };

    /**
     * Runs for each custom notification. It parses the content and may emit an event, then starts
     * OnNotificationCallTaskService and PushTaskService with the same raw content whatever the
     * event decision was.
     */
    private final Observer<CustomNotification> notificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification message) {
            Log.d("NimLiteModule onEvent", "onEvent: " + System.currentTimeMillis());
            Gson gson = new Gson();
            String content = message.getContent();
            // Gson parses into a generic Map, so JSON numbers arrive as Double values in the event
            // payload. Content that is not a JSON object leaves the map null, as empty content does.
            Map map = null;
            try {
                map = gson.fromJson(content, Map.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // When the content did not parse, map is null, and needSendEvent returns true for it.
            if (needSendEvent(reactContext, map)) {
                NimLiteModule.this.sendEvent(NimLiteModule.this.reactContext, "onNimCustomNotification", Arguments.makeNativeMap(map));
            }

            startOnNotificationCallTaskService(reactContext, message.getContent());

            //通知启动通知的service
            Intent intent = new Intent(reactContext, PushTaskService.class);
            Bundle bundle = new Bundle();
            bundle.putString("content", message.getContent());
            intent.putExtras(bundle);

            // On newer Android versions a background service start can be refused with
            // IllegalStateException. The retry marks the intent with NEED_FOREGROUND_KEY and
            // starts it again.
            try {
                reactContext.startService(intent);
            } catch (IllegalStateException e) {
                intent.putExtra(NimLiteModule.NEED_FOREGROUND_KEY, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // android 8.0以上通过startForegroundService启动service
                    reactContext.startForegroundService(intent);
                } else {
                    reactContext.startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * ***************************************** 辅助代码 ******************************************
     */

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // Emits through the device event emitter, so JavaScript receives the event through
        // listeners registered for eventName.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Builds SDK options from the appKey entry and, when there is one, the mixPushConfig entry,
     * whose keys are MixPushConfig's field names.
     */
    private SDKOptions options(ReadableMap option) {
        SDKOptions options = new SDKOptions();
        options.appKey = option.getString("appKey");
        if (option.hasKey("mixPushConfig")) {
            Gson gson = new Gson();
            // The ReadableMap becomes a Java map, then a Gson JSON tree, and is then bound onto
            // MixPushConfig fields; Gson ignores keys that match no field.
            options.mixPushConfig = gson.fromJson(gson.toJsonTree(option.getMap("mixPushConfig").toHashMap()), MixPushConfig.class);
        }
        return options;
    }
}
