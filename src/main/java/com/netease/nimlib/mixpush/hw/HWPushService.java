/*
 * HMS messaging service that forwards each HMS callback to an HWPushMessageService delegate
 * declared in the app's own package. searchService finds that delegate once, by resolving two
 * intent actions in turn and instantiating the first matching class by reflection. It caches the
 * result in static fields shared by all callers. A new token also goes to the channel registered
 * as type 6 in MixPushDispatcher before the delegate sees it.
 */
package com.netease.nimlib.mixpush.hw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.netease.nimlib.SDKContext;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.platform.MixPushDispatcher;
import com.netease.nimlib.sdk.mixpush.HWPushMessageService;

import java.util.List;

/**
 * 该类必须存在, 并且类名要显示写入 AndroidManifest.xml
 */
public class HWPushService extends HmsMessageService {

    private static final String TAG = "HWPushService";
    
    /**
     * Set by the first search that has a context, so a failed search is not retried for the life
     * of the process.
     */
    public static boolean alreadySearch; // 主要用于第一次搜索没找到时，防止重复搜索
    /**
     * Cached delegate. Once it is non-null, it is returned for every later lookup.
     */
    public static HWPushMessageService delegate;

    @Override
    public void onNewToken(String token) {
        NimLogger.info(TAG + " onNewToken");
        MixPushDispatcher.getPushChannel(6).onToken(token);
        final HWPushMessageService hwPushMessageService = searchService(SDKContext.getContext());
        if (hwPushMessageService != null) {
            hwPushMessageService.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NimLogger.info(TAG + " onMessageReceived");
        HWPushMessageService hwPushMessageService = searchService(SDKContext.getContext());
        if (hwPushMessageService != null) {
            hwPushMessageService.onMessageReceived(message);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        NimLogger.info(TAG + " onMessageSent");
        HWPushMessageService hwPushMessageService = searchService(SDKContext.getContext());
        if (hwPushMessageService != null) {
            hwPushMessageService.onMessageSent(msgId);
        }
    }

    @Override
    public void onDeletedMessages() {
        NimLogger.info(TAG + " onDeletedMessages");
        HWPushMessageService hwPushMessageService = searchService(SDKContext.getContext());
        if (hwPushMessageService != null) {
            hwPushMessageService.onDeletedMessages();
        }
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        NimLogger.info(TAG + " onSendError");
        HWPushMessageService hwPushMessageService = searchService(SDKContext.getContext());
        if (hwPushMessageService != null) {
            hwPushMessageService.onSendError(msgId, e);
        }
    }

    /**
     * Synchronized so that concurrent callbacks cannot run the search twice or race on the two
     * static fields.
     */
    public static synchronized HWPushMessageService searchService(Context context) {
        if (delegate != null) {
            return delegate;
        }
        // A null context returns before alreadySearch is set, which leaves the search open for a
        // later call.
        if (context == null) {
            return null;
        }
        if (alreadySearch) {
            return null;
        }
        alreadySearch = true;

        // 先查找lib中配置的
        delegate = queryIntentService("com.netease.nimlib.mixpush.hw.action.MESSAGING_EVENT", context);

        if (delegate != null) {
            return delegate;
        }

        // 再查找用户配置的
        delegate = queryIntentService("com.huawei.push.action.MESSAGING_EVENT", context);

        return delegate;
    }

    /**
     * Resolves services in this package that handle the action. It returns a new instance, built
     * with the no-arg constructor, of the first one whose class implements HWPushMessageService.
     * Any lookup or reflection exception yields null.
     */
    private static HWPushMessageService queryIntentService(String action, Context context) {
        HWPushMessageService service = null;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        try {
            List<ResolveInfo> infos = pm.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
            if (infos != null) {
                for (ResolveInfo info : infos) {
                    if (info.serviceInfo == null) {
                        continue;
                    }
                    // Skips entries whose service belongs to another package.
                    if (!info.serviceInfo.packageName.equals(context.getPackageName())) {
                        continue;
                    }
                    if (HWPushMessageService.class.isAssignableFrom(Class.forName(info.serviceInfo.name))) {
                        service = (HWPushMessageService) Class.forName(info.serviceInfo.name).newInstance();
                        return service;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return service;
    }
}
