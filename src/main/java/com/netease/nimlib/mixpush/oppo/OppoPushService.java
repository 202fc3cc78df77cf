/*
 * Same routing as the app-push service but for the compatible callback path: JSON content whose
 * "nim" field is "1" becomes a notification click on the dispatcher's channel 10, with each field
 * copied as a string into a map; any other message is forwarded unchanged to an app
 * OppoPushMessageService. The target is the static delegate or, failing that, the first matching
 * subclass among the app's own services for a fixed intent action, created once by reflection.
 */
package com.netease.nimlib.mixpush.oppo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.sdk.mixpush.OppoPushMessageService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承CompatibleDataMessageCallbackService，用来做Push透传的兼容
 */
public class OppoPushService extends CompatibleDataMessageCallbackService {

    // 接入方的推送Service实例，反射查找后缓存在这里
    public static OppoPushMessageService delegate;

    /**
     * Guards the reflective lookup so it is not repeated; after a miss, searchService returns null
     * until delegate is set.
     */
    public static boolean alreadySearch;

    public OppoPushService() {
    }

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
        String content = message.getContent();
        // Default that sends empty, malformed or "nim"-less content to the app service.
        String extra = "0";
        Map<String, Object> extrasMap = new HashMap<>();
        try {

            JSONObject jsonObject = TextUtils.isEmpty(content) ? null : new JSONObject(content);
            if (jsonObject != null) {
                // getString throws when "nim" is absent, so no keys are copied and the catch
                // leaves extra at "0".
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
        if (TextUtils.equals(extra, "1")) {
            MixPushDispatcher.getPushChannel(10).onNotificationClick(context, extrasMap);
        } else {
            OppoPushMessageService service = searchService(context);
            if (service != null) {
                // The original DataMessage is passed, not the parsed map.
                service.processMessage(context, message);
            }
        }
    }

    /**
     * 反射到接入方的OppoPushMessageService实例
     */
    private OppoPushMessageService searchService(Context context) {
        if (delegate != null) {
            return delegate;
        }
        if (context == null) {
            return null;
        }
        if (alreadySearch) {
            return null;
        }
        // Flagged before the query, so an exception during reflection also counts as the one
        // attempt.
        alreadySearch = true;

        OppoPushMessageService inst = null;
        Intent intent = new Intent("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE");
        String packageName = context.getPackageName();
        intent.setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        try {
            List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
            if (resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    if (resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.packageName.equals(packageName)) {
                        // The class is loaded by name and must subclass OppoPushMessageService;
                        // the first match ends the loop.
                        if (OppoPushMessageService.class.isAssignableFrom(Class.forName(resolveInfo.serviceInfo.name))) {
                            inst = (OppoPushMessageService) Class.forName(resolveInfo.serviceInfo.name).newInstance();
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
