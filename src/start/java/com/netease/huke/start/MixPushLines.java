/*
 * Sets up the simulated device, the build properties and the installed packages, reaches the
 * plug-in through PluginInteractManager as its host does, and hands vendor callbacks to
 * PushServiceApp.deliver. The static block registers a printer with Start. After each line the
 * printer prints the NIM log entries that are new, the IM SDK's push tokens when their text has
 * changed, and the calls queued from the app components. The nested App classes queue each
 * callback they get into appCalls as a name and its argument in JSON. appComponents registers them
 * with the package manager so the plug-in can find them.
 */
package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.mode.DataMessage;
import com.huawei.hms.push.RemoteMessage;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.netease.nimlib.mixpush.fcm.GooglePlayServicesChecker;
import com.netease.nimlib.plugin.interact.IMixPushInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.mixpush.HWPushMessageService;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.netease.nimlib.sdk.mixpush.OppoAppPushMessageService;
import com.netease.rn.nim.utils.SharedPreferencesUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pushservice.PushServiceApp;

/**
 * Script lines for the mix-push plug-in: the device (@MixPush.manufacturer Xiaomi, @MixPush.property
 * key value, @MixPush.install package versionCode), the app's own push components (@MixPush.appComponents),
 * the IM SDK reached as its host does (@MixPush.register, @MixPush.unregister, @MixPush.registered),
 * the vendors' push services (@MixPush.oppoAnswers 13 0, @MixPush.deliver action callback
 * [payloads]), @MixPush.playServices and @MixPush.link. After each line it prints the push tokens the IM SDK got, the plug-in's log and the
 * calls to the app's push components.
 */
public class MixPushLines {

    /**
     * Filled by the app components' callbacks and emptied by the printer after it prints them.
     */
    public static final List<String> appCalls = new CopyOnWriteArrayList<>();
    private static final Gson GSON = new Gson();
    /**
     * The token text last printed. Tokens are printed only when NIMSDK.getPushTokens().toString()
     * differs from this, so a set that has not changed is not printed again.
     */
    private static String tokens = "{}";
    /**
     * Number of NIM log items already printed. The loop resumes from here, so each new item is
     * printed once.
     */
    private static int logs;

    static {
        Start.addPrinter(() -> {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("NIM");
            for (; logs < items.size(); logs++) {
                Start.print("log " + items.get(logs).msg);
            }
            if (!tokens.equals(NIMSDK.getPushTokens().toString())) {
                tokens = NIMSDK.getPushTokens().toString();
                Start.print("im sdk push tokens " + tokens);
            }
            for (String call : appCalls) {
                Start.print(call);
            }
            // Clearing after printing means each call is reported only once.
            appCalls.clear();
        });
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void manufacturer(String name) {
        ShadowBuild.setManufacturer(name);
    }

    public static void property(String rest) {
        String[] parts = rest.split(" ", 2);
        // The value may contain spaces. A line with only a key overrides that property with an
        // empty string.
        ShadowSystemProperties.override(parts[0], parts.length > 1 ? parts[1] : "");
    }

    public static void install(String rest) {
        String[] parts = rest.split(" ");
        PackageInfo info = new PackageInfo();
        info.packageName = parts[0];
        // versionCode defaults to 1 when absent, so "install com.x" installs com.x at version 1.
        info.versionCode = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The app's own Huawei and OPPO push services and Xiaomi and Meizu receivers, declared in its manifest. */
    public static void appComponents(String rest) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName hw = new ComponentName(app(), AppHwService.class);
        // Each service is added only if not yet present, then given the intent filter for the
        // action the plug-in looks it up by. AppOppoService gets two filters, one for each of its
        // two actions.
        pm.addServiceIfNotPresent(hw);
        pm.addIntentFilterForService(hw, new IntentFilter("com.netease.nimlib.mixpush.hw.action.MESSAGING_EVENT"));
        ComponentName oppo = new ComponentName(app(), AppOppoService.class);
        pm.addServiceIfNotPresent(oppo);
        pm.addIntentFilterForService(oppo, new IntentFilter("com.coloros.mcs.action.RECEIVE_MCS_MESSAGE"));
        pm.addIntentFilterForService(oppo, new IntentFilter("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE"));
        pm.addReceiverIfNotPresent(new ComponentName(app(), AppMiReceiver.class));
        pm.addReceiverIfNotPresent(new ComponentName(app(), AppMzReceiver.class));
    }

    public static void register(String rest) {
        // The IM SDK's plug-in interface, taken from PluginInteractManager the same way its host
        // reaches it.
        PluginInteractManager.getInstance().get(IMixPushInteract.class).register();
    }

    public static void unregister(String rest) {
        PluginInteractManager.getInstance().get(IMixPushInteract.class).unregister();
    }

    public static void registered(String rest) {
        IMixPushInteract interact = PluginInteractManager.getInstance().get(IMixPushInteract.class);
        Start.print("registered " + interact.isRegistered() + " config " + interact.getConfigString());
    }

    public static void oppoAnswers(String codes) {
        for (String code : codes.split(" ")) {
            // Each code is appended in order to HeytapPushManager.registerAnswers, so "13 0" adds
            // 13 and then 0.
            HeytapPushManager.registerAnswers.add(Integer.parseInt(code));
        }
    }

    /** The vendor's push service hands the callback with its JSON payloads to the component declared for the action. */
    public static void deliver(String rest) throws Exception {
        // The line splits into the action, the callback and a JSON array. Each element's toString
        // becomes one payload, so [{"a":1},"x"] gives {"a":1} and x. With no array the payload is
        // empty.
        String[] parts = rest.split(" ", 3);
        JSONArray json = new JSONArray(parts.length > 2 ? parts[2] : "[]");
        String[] payload = new String[json.length()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = json.get(i).toString();
        }
        PushServiceApp.deliver(app(), parts[0], parts[1], payload);
    }

    public static void playServices(String rest) {
        Start.print("play services status " + GooglePlayServicesChecker.getPlayServicesStatus());
    }

    public static void link(String rest) {
        Start.print("saved link " + SharedPreferencesUtils.getRnString(app(), "linkUrl"));
    }

    /**
     * Queues one call as "app", the call name and the argument in Gson's JSON, to be printed after
     * the line.
     */
    private static void app(String call, Object argument) {
        appCalls.add("app " + call + " " + GSON.toJson(argument));
    }

    public static class AppHwService extends HWPushMessageService {
        @Override
        public void onNewToken(String token) {
            app("HWPushMessageService.onNewToken", token);
        }

        @Override
        public void onMessageReceived(RemoteMessage message) {
            app("HWPushMessageService.onMessageReceived", message);
        }
    }

    public static class AppMiReceiver extends MiPushMessageReceiver {
        @Override
        public void onNotificationMessageClicked(Context context, MiPushMessage message) {
            app("MiPushMessageReceiver.onNotificationMessageClicked", message);
        }

        @Override
        public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
            app("MiPushMessageReceiver.onReceiveRegisterResult", message);
        }

        @Override
        public void onCommandResult(Context context, MiPushCommandMessage message) {
            app("MiPushMessageReceiver.onCommandResult", message);
        }

        @Override
        public void onNotificationMessageArrived(Context context, MiPushMessage message) {
            app("MiPushMessageReceiver.onNotificationMessageArrived", message);
        }

        @Override
        public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
            app("MiPushMessageReceiver.onReceivePassThroughMessage", message);
        }
    }

    public static class AppMzReceiver extends MeiZuPushReceiver {
        @Override
        public void onRegisterStatus(Context context, RegisterStatus status) {
            app("MeiZuPushReceiver.onRegisterStatus", status);
        }

        @Override
        public void onNotificationClicked(Context context, MzPushMessage message) {
            app("MeiZuPushReceiver.onNotificationClicked", message);
        }

        @Override
        public void onNotificationArrived(Context context, MzPushMessage message) {
            app("MeiZuPushReceiver.onNotificationArrived", message);
        }

        @Override
        public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
            app("MeiZuPushReceiver.onUpdateNotificationBuilder", builder);
        }
    }

    public static class AppOppoService extends OppoAppPushMessageService {
        @Override
        public void processMessage(Context context, DataMessage message) {
            app("OppoPushMessageService.processMessage", message);
        }
    }
}
