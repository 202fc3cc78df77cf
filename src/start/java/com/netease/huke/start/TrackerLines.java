package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.mobidroid.DAConfiguration;
import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.DefaultDAClient;

import collector.Collector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Script lines that use the analytics SDK as an app would: @Tracker.collect (the collector stand-in
 * starts; after each line what it received is printed, without the device info each record
 * carries and empty event values), @Tracker.call method [args] (a DATracker method; args are strings, numbers, booleans,
 * {maps}, a TimeUnit's name, an exception's message, a "yyyy-MM-dd" date, a configuration {fields,
 * "callerClient": true}; a Context parameter is the app), @Tracker.people method [args],
 * @Tracker.repeat count eventId, @Tracker.network WIFI|MOBILE, @Tracker.restart (the app's process
 * starts again; nothing is enabled yet), @Tracker.uncaughtHandler (the app registers
 * DATracker.UncaughtExceptionHandler), @Tracker.crash message (a thread dies of it).
 */
public class TrackerLines {

    /**
     * Removed from every printed record, so the output does not vary with machine or time.
     */
    private static final List<String> DEVICE_INFO = Arrays.asList("appKey", "appVersion", "appChannel", "sdkVersion",
            "sdkType", "deviceUdid", "devicePlatform", "deviceOsVersion", "deviceModel", "deviceManufacturer",
            "deviceResolution", "localeLanguage", "localeCountry", "timeZone", "occurTime");
    /**
     * Set by collect, which also registers the printer that reads it.
     */
    private static Collector collector;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void collect(String rest) throws Exception {
        collector = Collector.start();
        Start.addPrinter(TrackerLines::printReceived);
    }

    private static void printReceived() {
        // Waiting first lets what the last line posted reach the collector before take() is read.
        idle();
        List<JSONObject> records = collector.take();
        for (int i = 0; i < records.size(); i++) {
            // More than 50 records print as the first two, one summary line and the last: with 60,
            // indexes 0 and 1, then "collector ... 57 more", then index 59.
            if (records.size() > 50 && i == 2) {
                Start.print("collector ... " + (records.size() - 3) + " more");
                i = records.size() - 1;
            }
            JSONObject record = records.get(i);
            for (String key : DEVICE_INFO) {
                record.remove(key);
            }
            for (String key : new String[]{"qty", "primaryValue", "secondaryValue", "category", "label"}) {
                // optDouble with fallback 1 keeps missing keys; a value reading as zero or an
                // empty string is removed, so qty 0 or label "" do not print.
                if (record.optDouble(key, 1) == 0 || "".equals(record.opt(key))) record.remove(key);
            }
            Start.print("collector " + record);
        }
    }

    /** Waits until the tracker's worker has done what it was asked, uploads included. */
    private static void idle() {
        DATracker tracker = DATracker.getInstance();
        // With no tracker present, such as after restart, there is nothing to wait for.
        if (tracker == null) return;
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is posted behind everything already queued, so the latch opens once
        // earlier work has run; after ten seconds the wait goes on silently.
        tracker.getSessionHandler().post(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void call(String rest) throws Exception {
        invoke(DATracker.class, DATracker.getInstance(), rest);
    }

    public static void people(String rest) throws Exception {
        invoke(DATracker.People.class, DATracker.getInstance().getPeople(), rest);
    }

    private static void invoke(Class<?> type, Object target, String rest) throws Exception {
        // "trackEvent [\"a\"]" splits into the method name and its JSON array; no array means no
        // arguments.
        String[] parts = rest.split(" ", 2);
        JSONArray json = new JSONArray(parts.length > 1 ? parts[1] : "[]");
        // The first method, in getMethods order, whose parameters accept the values is called;
        // that order is not specified, so the script cannot choose between two fitting overloads.
        for (Method method : type.getMethods()) {
            Object[] args = method.getName().equals(parts[0]) ? convert(method.getParameterTypes(), json) : null;
            if (args != null) {
                // Static methods are called with a null target.
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
                // Fluent returns of the tracker or People are not printed; other non-void results
                // print as "returns value".
                if (method.getReturnType() != void.class && !(result instanceof DATracker || result instanceof DATracker.People)) {
                    Start.print("returns " + result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + "." + parts[0] + " takes " + json);
    }

    /** The arguments for these parameter types, or null when the JSON values don't fit them. */
    private static Object[] convert(Class<?>[] types, JSONArray json) throws Exception {
        Object[] args = new Object[types.length];
        // next counts JSON values used; a Context parameter takes the app and uses none.
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                args[i] = app();
                continue;
            }
            // Fewer values than parameters rule the method out.
            if (next >= json.length()) return null;
            Object value = json.get(next++);
            Class<?> t = types[i];
            // A JSON null fits any non-primitive parameter. Whole numbers parse as Integer, so int
            // takes only an Integer, long takes any number, and double any number but an Integer:
            // 2.5 fits a double, 2 does not. Dates parse in the default time zone.
            if (value == JSONObject.NULL && !t.isPrimitive()) args[i] = null;
            else if (t == String.class && value instanceof String || t == boolean.class && value instanceof Boolean) args[i] = value;
            else if (t == int.class && value instanceof Integer) args[i] = value;
            else if (t == long.class && value instanceof Number) args[i] = ((Number) value).longValue();
            else if (t == double.class && value instanceof Number && !(value instanceof Integer)) args[i] = ((Number) value).doubleValue();
            else if (t == Map.class && value instanceof JSONObject) args[i] = toMap((JSONObject) value);
            else if (t == TimeUnit.class && value instanceof String) args[i] = TimeUnit.valueOf((String) value);
            else if (t == Exception.class && value instanceof String) args[i] = new Exception((String) value);
            else if (t == Date.class && value instanceof String) args[i] = new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            else if (t == DAConfiguration.class && value instanceof JSONObject) args[i] = configuration((JSONObject) value);
            else return null;
        }
        // Unused values also rule the method out, so arguments fit only when every value was used.
        return next == json.length() ? args : null;
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values are kept as strings, so {"n":1} becomes n="1".
            map.put(key, json.optString(key));
        }
        return map;
    }

    private static DAConfiguration configuration(JSONObject json) {
        DAConfiguration configuration = new DAConfiguration();
        // Absent keys leave channel and key null, automatic upload on and Wi-Fi-only sending off.
        configuration.channel = json.optString("channel", null);
        configuration.deviceIdOrAppKey = json.optString("deviceIdOrAppKey", null);
        configuration.autoUploadEnabled = json.optBoolean("autoUploadEnabled", true);
        configuration.sendOnWifiEnabled = json.optBoolean("sendOnWifiEnabled");
        if (json.optBoolean("callerClient")) {
            // With callerClient, uploads go through a client that prints the url and then posts
            // with DefaultDAClient, so the output shows the caller's client was used.
            configuration.client = (url, body) -> {
                Start.print("the caller's client posts to " + url);
                return new DefaultDAClient().post(url, body);
            };
        }
        return configuration;
    }

    public static void repeat(String rest) {
        String[] parts = rest.split(" ");
        // Tracks count events named eventId plus the index: "3 ev" gives ev0, ev1 and ev2.
        for (int i = 0; i < Integer.parseInt(parts[0]); i++) {
            DATracker.getInstance().trackEvent(parts[1] + i);
        }
    }

    public static void network(String type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Anything other than WIFI sets a connected mobile network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "WIFI".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** The process ends and starts again: the old tracker stops, and none is enabled yet. */
    public static void restart(String rest) throws Exception {
        DATracker old = DATracker.getInstance();
        // Queued work runs before the old tracker's handler is cleared below.
        idle();
        Field callbacks = DATracker.class.getDeclaredField("activityCallbacks");
        callbacks.setAccessible(true);
        // The private callbacks field is read by reflection so the old tracker stops receiving
        // activity events.
        app().unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks.get(old));
        old.getSessionHandler().removeCallbacksAndMessages(null);
        Field instance = DATracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance field leaves the process as if it had just started, with no
        // tracker yet.
        instance.set(null, null);
    }

    public static void uncaughtHandler(String rest) {
        Thread.setDefaultUncaughtExceptionHandler(new DATracker.UncaughtExceptionHandler());
    }

    public static void crash(String message) throws InterruptedException {
        // The exception is not caught on this thread, so it goes to the default handler, if one is
        // set; join makes its effects come before settle().
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "crashing");
        thread.start();
        thread.join();
    }
}
