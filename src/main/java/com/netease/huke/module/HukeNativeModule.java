/*
 * Bridges a React Native JavaScript layer and native Android code. JavaScript calls the
 * @ReactMethod methods to show a toast, open an activity by class name, read an intent extra or
 * fetch a call recording to upload again. Native code sends values back through nativeCallRn,
 * which emits on the device event emitter. The constructor registers the instance on the default
 * EventBus, so each CallRecordEvent posted there is turned into a map by recordMap and emitted
 * under RECORD_EVENT_NAME. reUploadRecordFileIfNeed resolves with a map from the same method, so
 * JavaScript gets the same fields on both paths.
 */
package com.netease.huke.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.netease.huke.callrecord.receiver.CallRecordReceiver;
import com.netease.huke.eventbusevents.events.CallRecordEvent;
import com.netease.huke.logmodule.HukeLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HukeNativeModule extends ReactContextBaseJavaModule {

    /**
     * Set once in the constructor and used for toasts, for the JavaScript module lookup and for
     * the receiver query.
     */
    private ReactApplicationContext mContext;
    /**
     * Error code passed as the first argument of each promise rejection in this class.
     */
    private String CODE_ERROR = "-1";

    /**
     * getName returns this, and JavaScript looks the module up under this name.
     */
    public static final String REACT_NATIVE_CLASSNAME = "HukeNativeModule";
    public static final String RECORD_EVENT_NAME = "hukeRecordEvent";
    public static final String TAG = "TAG";

    public HukeNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // Without this registration onCallRecordEvent is never called, and no recording events
        // reach JavaScript.
        EventBus.getDefault().register(this);
    }

    /**
     * A recorded call has ended: JavaScript gets it as RECORD_EVENT_NAME.
     */
    @Subscribe
    public void onCallRecordEvent(CallRecordEvent callRecordEvent) {
        // With no thread mode given, EventBus calls this on the thread that posted the event, and
        // the emit happens there too.
        nativeCallRn(RECORD_EVENT_NAME, recordMap(callRecordEvent));
    }

    /**
     * RN代码通过这个方法调用原生端。
     *
     * @param toastText 要显示的提示文字
     */
    @ReactMethod
    public void rnCallNative(String toastText) {
        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
    }

    /**
     * RN代码通过这个方法可以打开原生页面
     *
     * @param activityName 原生界面名字
     * @param params       上个页面向这个界面传递的参数
     */
    @ReactMethod
    public void startActivityRN(String activityName, String params) {
        try {
            Activity currentActivity = getCurrentActivity();
            // With no current activity the call does nothing and reports nothing to JavaScript.
            if (null != currentActivity) {
                // activityName must be a fully qualified class name. An unknown name throws
                // ClassNotFoundException, which goes back to JavaScript as
                // JSApplicationIllegalArgumentException with the original message appended.
                Class toActivity = Class.forName(activityName);
                Intent intent = new Intent(currentActivity, toActivity);
                // params is passed as it is under the "params" extra, for the opened activity to
                // read.
                intent.putExtra("params", params);
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException("不能打开Activity " + e.getMessage());
        }
    }

    /**
     * 回传当前页面Intent中的result数据
     *
     * @param successBack 回传成功回调
     * @param errorBack   回传失败回调
     */
    @ReactMethod
    public void getDataFromIntent(Callback successBack, Callback errorBack) {
        try {
            // With no current activity this throws NullPointerException, and the catch reports it
            // through errorBack.
            Intent intent = getCurrentActivity().getIntent();
            String result = intent.getStringExtra("result");
            // When the "result" extra is missing or empty, neither callback is invoked.
            if (!TextUtils.isEmpty(result)) {
                successBack.invoke(result);
            }
        } catch (Exception e) {
            errorBack.invoke(e.getMessage());
        }
    }

    /**
     * 原生代码调用这个RN方法，就能向RN代码发送事件。
     *
     * @param eventName 事件名
     * @param userInfo  传递的参数
     */
    public void nativeCallRn(String eventName, Object userInfo) {
        // Failures here are only logged, so native callers never get an exception from this
        // method.
        try {
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, userInfo);
        } catch (Exception e) {
            Log.i("nativeCallRn", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

    }

    @ReactMethod
    public void rnCallNativeFromCallback(String msg, Callback callback) {
        callback.invoke("hello RN！Native正在处理你的callback请求");
    }

    @Override
    public String getName() {
        return HukeNativeModule.REACT_NATIVE_CLASSNAME;
    }

    /**
     * 重新上传录音文件（仅供RN端调用）
     *
     * @param promisee 返回录音文件信息，没有时返回null
     */
    @ReactMethod
    public void reUploadRecordFileIfNeed(Promise promisee) {
        try {
            // A null context rejects at once, before any receiver work.
            if (mContext == null) {
                promisee.reject(CODE_ERROR, "reUploadRecordFileIfNeed content null");
                return;
            }
            // A new receiver is created just to run its lookup. Its result resolves as the same
            // map JavaScript gets with RECORD_EVENT_NAME, or as null when there is nothing to
            // upload again.
            CallRecordReceiver callRecordReceiver = new CallRecordReceiver();
            CallRecordEvent callRecordEvent = callRecordReceiver.getReuploadRecordFile(mContext);
            if (callRecordEvent != null) {
                promisee.resolve(recordMap(callRecordEvent));
            } else {
                promisee.resolve(null);
            }
        } catch (Exception e) {
            // The error is written to the module log and also returned in the rejection text.
            HukeLog.i(HukeNativeModule.REACT_NATIVE_CLASSNAME, "reUploadRecordFileIfNeed error" + e.getMessage());
            promisee.reject(CODE_ERROR, "reUploadRecordFileIfNeed error" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The record's fields as JavaScript gets them, from reUploadRecordFileIfNeed and with
     * RECORD_EVENT_NAME.
     */
    private static WritableMap recordMap(CallRecordEvent callRecordEvent) {
        WritableMap writableMap = Arguments.createMap();
        // WritableMap has no long type, so each timestamp is passed as a double.
        // Millisecond epoch values are far below 2^53 and stay exact. A null field makes
        // longValue() throw, which reUploadRecordFileIfNeed's catch turns into a rejection.
        writableMap.putDouble("callEndTime", callRecordEvent.callEndTime.longValue());
        writableMap.putDouble("callStartTime", callRecordEvent.callStartTime.longValue());
        writableMap.putDouble("recordFileCreateTime", callRecordEvent.recordFileCreateTime.longValue());
        writableMap.putDouble("recordFileLastModifiedTime", callRecordEvent.recordFileLastModifiedTime.longValue());
        writableMap.putString("recordFilePath", callRecordEvent.recordFilePath);
        writableMap.putInt("duration", callRecordEvent.duration);
        return writableMap;
    }
}
