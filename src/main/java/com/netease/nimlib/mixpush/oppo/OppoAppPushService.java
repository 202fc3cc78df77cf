/*
 * Routes pass-through push messages: the content is parsed as JSON, and when its "nim" field is
 * "1" all fields go, as strings, to the dispatcher's channel 10 as a notification click; otherwise
 * the raw message goes to an app-provided OppoAppPushMessageService. That service is the static
 * delegate, or else is found once by reflection among the app's own services that answer a fixed
 * intent action. Both statics are shared across instances.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.sdk.mixpush.OppoAppPushMessageService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承DataMessageCallbackService，用来接收Push透传消息
 */
public class OppoAppPushService extends DataMessageCallbackService {

    // 接入方设置的推送Service实例，优先于反射查找
    public static OppoAppPushMessageService delegate;

    /**
     * Set once the lookup has run, so it is not repeated; later calls get null unless delegate is
     * assigned.
     */
    public static boolean alreadySearch;

    public OppoAppPushService() {
    }

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
        String content = message.getContent();
        // Stays "0", routing to the app service, when content is empty, invalid JSON, or lacks
        // "nim".
        String extra = "0";
        Map<String, Object> extrasMap = new HashMap<>();
        try {

            JSONObject jsonObject = TextUtils.isEmpty(content) ? null : new JSONObject(content);
            if (jsonObject != null) {
                // A missing "nim" throws here before any key is copied, leaving extrasMap empty.
                extra = jsonObject.getString("nim");
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extrasMap.put(key, jsonObject.getString(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: {"nim":"1","k":"v"} yields extra "1" and extrasMap {nim=1, k=v}, delivered as a
        // click.
        if (TextUtils.equals(extra, "1")) {
            MixPushDispatcher.getPushChannel(10).onNotificationClick(context, extrasMap);
        } else {
            OppoAppPushMessageService service = searchService(context);
            if (service != null) {
                service.processMessage(context, message);
            }
        }
    }

    /**
     * 反射查找接入方注册的推送Service实例
     */
    private OppoAppPushMessageService searchService(Context context) {
        // An assigned delegate wins, even after a failed search.
        if (delegate != null) {
            return delegate;
        }
        if (context == null) {
            return null;
        }
        if (alreadySearch) {
            return null;
        }
        // Set before searching, so a lookup that throws is not retried either.
        alreadySearch = true;

        OppoAppPushMessageService inst = null;
        Intent intent = new Intent("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE");
        String packageName = context.getPackageName();
        intent.setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        try {
            List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
            if (resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // Only services declared in this app's own package qualify; the first
                    // OppoAppPushMessageService subclass is instantiated.
                    if (resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.packageName.equals(packageName)) {
                        if (OppoAppPushMessageService.class.isAssignableFrom(Class.forName(resolveInfo.serviceInfo.name))) {
                            inst = (OppoAppPushMessageService) Class.forName(resolveInfo.serviceInfo.name).newInstance();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        delegate = inst;
        return inst;
    }
}
