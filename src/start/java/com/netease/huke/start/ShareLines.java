/*
 * Fakes the share target apps on Robolectric's package manager and records what the app under test
 * sends them. Each install adds a package with a launcher activity and, once per Instrumentation
 * instance, an activity monitor. The monitor turns every started activity aimed at one of the
 * three packages into a line in the shared received list. WeChat also gets a content provider that
 * logs mini-program launches into the same list. A printer registered when the class loads drains
 * that list after each script line, so each line prints once, in the order it arrived.
 */
package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Script lines for the share hosts, the apps on the device: @Share.wechat 0x27000D00 installs WeChat,
 * signed as its SDK checks and supporting that open-SDK level; @Share.wecom and @Share.dingtalk install
 * WeCom and DingTalk. After each line the start prints what each app received.
 */
public class ShareLines {

    /**
     * Package name to the name each received line starts with; the monitor ignores intents for any
     * package not listed here.
     */
    private static final Map<String, String> APPS = Map.of("com.tencent.mm", "WeChat",
            "com.tencent.wework", "WeCom", "com.alibaba.android.rimet", "DingTalk");
    /**
     * Written by the monitor and by WeChatProvider, emptied by received(); static, so it lasts for
     * the whole run.
     */
    private static final List<String> received = new ArrayList<>();
    /**
     * The Instrumentation that already carries the monitor, so installing several apps adds one
     * monitor per instance and no intent is recorded twice.
     */
    private static Instrumentation watched;

    static {
        // Runs when the class first loads, which is at the first @Share line, so the printer
        // exists from then on.
        Start.addPrinter(() -> received().forEach(Start::print));
    }

    public static void wechat(String supportApi) throws Exception {
        // The signature the SDK compares against is read from the SDK's own constant by
        // reflection, so the fake WeChat package carries exactly that value.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = app("com.tencent.mm");
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo.metaData = new Bundle();
        // Integer.decode accepts the hex form the scripts use; the value is stored in the
        // application metadata under the key the SDK reads for the supported level.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Integer.decode(supportApi));
        install(wechat);
        // Registering under this authority sends the SDK's queries to WeChat to WeChatProvider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public static void wecom(String rest) {
        install(app("com.tencent.wework"));
    }

    public static void dingtalk(String rest) {
        install(app("com.alibaba.android.rimet"));
    }

    /** What the apps received since the last call, one line each. */
    public static List<String> received() {
        List<String> lines = new ArrayList<>(received);
        received.clear();
        return lines;
    }

    /**
     * The ApplicationInfo shares the package name and is where wechat() puts its metadata.
     */
    private static PackageInfo app(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /** Puts the app on the package manager with a launcher screen, and watches the screens started in it. */
    private static void install(PackageInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        // The launcher name is built from the package, so a MAIN/LAUNCHER query for this package
        // finds an activity.
        ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The monitor is added only when the current Instrumentation differs from the one last
        // watched.
        if (watched != instrumentation) {
            watched = instrumentation;
            instrumentation.addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                    // An explicit intent names its package through its component, an implicit one
                    // through setPackage.
                    String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
                    if (APPS.containsKey(target)) {
                        // Intents carrying _mmessage_content are read back as a WeChat SDK
                        // request; others are listed by component or action and their extras, e.g.
                        // an intent to com.tencent.wework prints as "WeCom received <class>
                        // key=value".
                        received.add(APPS.get(target) + " received " + (intent.hasExtra("_mmessage_content") ? request(intent.getExtras()) : describe(intent)));
                    }
                    // Returning null lets the start go on normally; the monitor only observes.
                    return null;
                }
            });
        }
    }

    /** The SDK's request as WeChat reads it: the scene and the message's fields. */
    private static String request(Bundle extras) {
        // The request is rebuilt from the intent's extras through the SDK's own Req, so scene and
        // message are read from the same bundle the SDK wrote.
        SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
        WXMediaMessage message = req.message;
        return "SendMessageToWX scene=" + req.scene + " userOpenId=" + req.userOpenId + " title=" + message.title
                + " description=" + message.description + " thumbData=" + (message.thumbData == null ? null : message.thumbData.length + " bytes")
                + " " + fields(message.mediaObject);
    }

    private static String fields(Object object) {
        StringBuilder line = new StringBuilder(object.getClass().getSimpleName());
        for (Field field : object.getClass().getFields()) {
            try {
                Object value = field.get(object);
                // Only set instance fields are listed: statics, names starting with two
                // underscores, nulls and false booleans are skipped, so a media object whose only
                // set field is text prints as its class name then " text=hi".
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__") && value != null && !Boolean.FALSE.equals(value)) {
                    line.append(' ').append(field.getName()).append('=').append(value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return line.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        Bundle extras = intent.getExtras();
        // Keys are sorted through a TreeSet so the line is the same each run; byte arrays print as
        // their length.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            line.append(' ').append(key).append('=').append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
        }
        return line.toString();
    }

    /** WeChat's provider, which the SDK asks to launch a mini program. */
    public static class WeChatProvider extends android.content.ContentProvider {

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the launchWXMiniprogram path is recorded, with its selection arguments; every
            // query returns null.
            if ("launchWXMiniprogram".equals(uri.getLastPathSegment())) {
                received.add("WeChat received launchWXMiniprogram " + Arrays.toString(selectionArgs));
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
