/*
 * Provides the process-wide entry point of an analytics SDK: a lazily created singleton that turns
 * public calls into Messages posted to a SessionHandler running on one shared background
 * HandlerThread. Those calls cover events, sessions, timers, super properties, user profile
 * changes and orders, so most recording leaves the caller's thread and runs in posting order. The
 * constructor wires that handler together with an A/B test cache file, activity lifecycle
 * callbacks that post foreground, background, resume and pause messages, and several page and
 * event trackers. A/B variables are resolved from a connected visual editor first, then from the
 * cache, and for the synchronous variant from a blocking network fetch. The nested PeopleImpl and
 * UncaughtExceptionHandler feed the same handler, so many methods need a successful enable call
 * first.
 */
package com.netease.mobidroid;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.BounceInterpolator;
import android.webkit.WebView;
import android.widget.Toast;

import com.netease.mobidroid.abtest.AbTestCallback;
import com.netease.mobidroid.abtest.AbTestListener;
import com.netease.mobidroid.abtest.AbTestTask;
import com.netease.mobidroid.abtest.ExperimentVarAdapter;
import com.netease.mobidroid.abtest.ExperimentVarListActivity;
import com.netease.mobidroid.abtest.ExperimentVariable;
import com.netease.mobidroid.common.ActivityUtils;
import com.netease.mobidroid.common.KeyValuePair;
import com.netease.mobidroid.common.Logger;
import com.netease.mobidroid.editor.CrawlerService;
import com.netease.mobidroid.editor.ViewCrawler;
import com.netease.mobidroid.proxy.ProxyContext;
import com.netease.mobidroid.proxy.ProxyManager;
import com.netease.mobidroid.event.ActivityTrackerHelper;
import com.netease.mobidroid.event.EventTracker;
import com.netease.mobidroid.floatwindow.FloatWindowListener;
import com.netease.mobidroid.floatwindow.FloatWindowManager;
import com.netease.mobidroid.pageview.PageTracker;
import com.netease.mobidroid.pageview.PageViewManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class DATracker {
    /**
     * TAG of the class
     */
    private static final String TAG = "DA.DATracker";
    /**
     * Log tag for calls rejected because a main-thread-only method ran on another thread.
     */
    private static final String THREAD_EXCEPTION_TAG = "DA.ThreadException";
    /**
     * Created and started once, when the class loads. Both constructors build their SessionHandler
     * on this looper, so every posted message is handled in posting order on this single
     * background thread for the life of the process.
     */
    private static final HandlerThread workerThread = makeHandlerThread(SessionHandler.class.getSimpleName());

    /**
     * API level gate for the visual editor and experiment features; startAbExperient,
     * startVisualDebug and startVTrack each return early below it.
     */
    static final int MIN_VTRACK_SDK_VERSION = 21;
    /**
     * Single instance
     */
    private static volatile DATracker instance = null;

    private DAClient client;
    private String appKey;
    /**
     * Taken from the configuration, or generated by DeviceIdProvider when that is empty; passed to
     * the SessionHandler and copied into every A/B test request.
     */
    private String deviceIdOrAppKey;
    private String channel;

    private CrawlerService vTrack;

    private Context context = null;
    /**
     * Activity names added by filterAutoTrackActivities. Nothing here removes entries, and
     * getDisabledActivity hands out this same set.
     */
    private final HashSet<String> disabledActivities = new HashSet<>();

    /**
     * Stays null when the constructor returns early or the API level is below 14;
     * getCreateActivityCount then reports 0.
     */
    private ActivityLifecycleTracker activityCallbacks;

    /**
     * start() must run before the looper is requested, because HandlerThread.getLooper returns
     * null for a thread that is not alive. Background priority keeps the SDK's work from competing
     * with the UI thread.
     */
    public static HandlerThread makeHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread;
    }

    /**
     * Stored in DAConfig by enableAbExperiment for later use.
     */
    public interface OnScreenShotGrantListener {
        void onGrant();
    }

    /**
     * With a null context this returns at once, leaving handler, client, abTestCache and people
     * all null. In that state getInstance still returns this object, but methods that use handler
     * without a check will fail.
     */
    private DATracker(Context context, DAConfiguration configuration) {
        if (context == null) return;
        this.context = context;
        // The A/B cache lives in the app cache directory as <cacheDir>/mobidroid.abtest. It must
        // exist before the SessionHandler is built, because the handler receives it.
        String abtestFilePath = context.getCacheDir() + File.separator + "mobidroid.abtest";
        abTestCache = new AbTestCache(abtestFilePath);

        // A null configuration falls back to a default DAConfiguration instead of failing.
        if (configuration == null) {
            configuration = new DAConfiguration();
        }
        this.client = configuration.client;
        this.deviceIdOrAppKey = configuration.deviceIdOrAppKey;
        this.channel = configuration.channel;
        // The app key always comes from the string resource here, never from the configuration;
        // getString throws Resources.NotFoundException if that resource is missing.
        this.appKey = context.getString(R.string.hubble_app_key);
        // An empty or null value is replaced by a generated device id, so the SessionHandler and
        // A/B requests always get a non-empty identifier.
        if (TextUtils.isEmpty(deviceIdOrAppKey)) {
            deviceIdOrAppKey = DeviceIdProvider.generateDeviceId(context);
        }

        handler = new SessionHandler(context, this.appKey, this.deviceIdOrAppKey, this.channel, workerThread.getLooper(), configuration.autoUploadEnabled, configuration.sendOnWifiEnabled, this.client, abTestCache);
        // Code 0 is queued before any public call can post anything. Because the looper handles
        // messages in order, it is processed before every later message from this tracker.
        handler.sendMessage(handler.obtainMessage(0));
        // Lifecycle callbacks exist only from API 14. Below that, no automatic foreground,
        // background, resume or pause messages are sent, and the app must call resume/close or
        // appForeground/appBackground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The cast relies on getApplicationContext returning the Application; the enable
            // methods already pass an application context.
            Application app = (Application) context.getApplicationContext();
            activityCallbacks = new ActivityLifecycleTracker();
            app.registerActivityLifecycleCallbacks(activityCallbacks);
            PageTracker.init(context);
            ActivityTrackerHelper.init(context);
            EventTracker.init(new Handler(Looper.getMainLooper()));
            // Read once at construction, so enabling data persistence after enable has no effect
            // on this init.
            if (DAConfig.getInstance().isDataPersistEnabled()) {
                PageViewManager.getInstance().init(context);
            }
        }

        // Float window init happens only if the SDK flag is already set; enableAbExperiment and
        // enableABVisualization initialise it later otherwise.
        if (DAConfig.getInstance().isSdkEnabled()) {
            FloatWindowManager.init(context);
        }
        // Assigned last, so getPeople returns null whenever the constructor returned early.
        this.people = new PeopleImpl();
    }

    /**
     * Legacy constructor with the same wiring, fed from arguments. It also returns early, leaving
     * handler null, when appKey is null or empty. It differs from the configuration constructor in
     * three ways: no device id fallback, no float window init, and EventTracker initialised at any
     * API level.
     */
    @Deprecated
    private DATracker(Context context, String appKey, String deviceIdOrAppKey, String channel, boolean autoUpload, boolean sendOnWifiOnly, DAClient client) {
        if (context == null) return;
        this.context = context;

        if (appKey == null || appKey.length() == 0) return;
        String abtestFilePath = context.getCacheDir() + File.separator + "mobidroid.abtest";
        abTestCache = new AbTestCache(abtestFilePath);
        this.client = client;
        this.appKey = appKey;
        this.deviceIdOrAppKey = deviceIdOrAppKey;
        this.channel = channel;
        handler = new SessionHandler(context, appKey, deviceIdOrAppKey, channel, workerThread.getLooper(), autoUpload, sendOnWifiOnly, this.client, abTestCache);
        handler.sendMessage(handler.obtainMessage(0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) context.getApplicationContext();
            activityCallbacks = new ActivityLifecycleTracker();
            app.registerActivityLifecycleCallbacks(activityCallbacks);
            PageTracker.init(context);
            ActivityTrackerHelper.init(context);
            if (DAConfig.getInstance().isDataPersistEnabled()) {
                PageViewManager.getInstance().init(context);
            }
        }
        EventTracker.init(new Handler(Looper.getMainLooper()));
        this.people = new PeopleImpl();
    }


    /**
     * Get {@link DATracker DATracker} instance, initializing it with a default {@link DAConfiguration} on first call.
     *
     * @param context   Android {@link Context Context} where to use <code>DATracker</code>
     * @return          {@link DATracker DATracker} object, or <code>null</code> if it has not been created and
     *                  <code>context</code> is <code>null</code>.
     */
    public static DATracker enable(Context context) {
        // A fresh default configuration is allocated on each call but is used only when no
        // instance exists yet.
        return enableWithConfiguration(context, new DAConfiguration());
    }

    /**
     * Double-checked locking: the fast path reads the volatile field without a lock, and the
     * second check inside the lock ensures two racing callers create only one tracker. Once an
     * instance exists, context and config are ignored. With no instance and a null context, the
     * result is null.
     */
    public static DATracker enableWithConfiguration(Context context, DAConfiguration config) {
        if (instance == null) {
            synchronized (DATracker.class) {
                if (instance == null && context != null) {
                    instance = new DATracker(context.getApplicationContext(), config);
                }
            }
        }
        return instance;
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context The activity instance
     * @param appKey Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel Application distribution channel
     * @return DATracker DATracker init instance
     */
    @Deprecated
    public static DATracker enableTracker(Activity context, String appKey, String secretKey, String channel) {
        // Every deprecated enableTracker overload ends in one of the two seven-argument forms,
        // filling in the default client and, where omitted, autoUpload true and sendOnWifiOnly
        // false.
        return enableTracker(context, appKey, secretKey, channel, new DefaultDAClient());
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context The activity instance
     * @param appKey Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel Application distribution channel
     * @param client customized network client
     * @return DATracker DATracker init instance
     */
    @Deprecated
    public static DATracker enableTracker(Activity context, String appKey, String secretKey, String channel, DAClient client) {
        // Defaults: automatic upload on, sending not restricted to Wi-Fi.
        return enableTracker(context, appKey, secretKey, channel, true, false, client);
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context   Context The application context
     * @param appKey    Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @return DATracker
     */
    @Deprecated
    public static DATracker enableTracker(Context context, String appKey, String secretKey, String channel) {
        return enableTracker(context, appKey, secretKey, channel, new DefaultDAClient());
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context   Context The application context
     * @param appKey    Your HubbleData application key.
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @param client customized network client
     * @return DATracker
     */
    @Deprecated
    public static DATracker enableTracker(Context context, String appKey, String secretKey, String channel, DAClient client) {
        return enableTracker(context, appKey, secretKey, channel, true, false, client);
    }

    /**
     * Start <code>HubbleData</code> service with the default network client.
     *
     * @param context   Activity instance
     * @param appKey    Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @param autoUpload Automatically upload data
     * @param sendOnWifiOnly Behavior of sending data on Wi-Fi
     * @return DATracker
     */
    @Deprecated
    public static synchronized DATracker enableTracker(Activity context, String appKey, String secretKey, String channel, boolean autoUpload, boolean sendOnWifiOnly) {
        return enableTracker(context, appKey, secretKey, channel, autoUpload, sendOnWifiOnly, new DefaultDAClient());
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context   Activity instance
     * @param appKey    Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @param autoUpload Automatically upload data
     * @param sendOnWifiOnly Behavior of sending data on Wi-Fi
     * @param client customized network client when sending data
     * @return DATracker
     */
    @Deprecated
    public static DATracker enableTracker(Activity context, String appKey, String secretKey, String channel, boolean autoUpload, boolean sendOnWifiOnly, DAClient client) {
        // Uses the same class lock and the same instance field as enableWithConfiguration, so
        // whichever enable method runs first decides the configuration for the whole process.
        synchronized (DATracker.class) {
            if (instance == null) {
                synchronized (DATracker.class) {
                    if (instance == null && context != null) {
                        instance = new DATracker(context.getApplicationContext(), appKey, secretKey, channel, autoUpload, sendOnWifiOnly, client);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Start <code>HubbleData</code> service with the default network client.
     *
     * @param context   Context The application context
     * @param appKey    Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @param autoUpload Automatically upload data
     * @param sendOnWifiOnly Behavior of sending data on Wi-Fi
     * @return DATracker
     */
    @Deprecated
    public static synchronized DATracker enableTracker(Context context, String appKey, String secretKey, String channel, boolean autoUpload, boolean sendOnWifiOnly) {
        return enableTracker(context, appKey, secretKey, channel, autoUpload, sendOnWifiOnly, new DefaultDAClient());
    }

    /**
     * Start <code>HubbleData</code> service.
     *
     * @param context   Context The application context
     * @param appKey    Your HubbleData application key
     * @param secretKey Your HubbleData application secret key
     * @param channel   Application distribution channel
     * @param autoUpload Automatically upload data
     * @param sendOnWifiOnly Behavior of sending data on Wi-Fi
     * @param client customized network client when sending data
     * @return DATracker
     */
    @Deprecated
    public static DATracker enableTracker(Context context, String appKey, String secretKey, String channel, boolean autoUpload, boolean sendOnWifiOnly, DAClient client) {
        // Same creation path as the Activity overload; an Activity is also a Context, so both
        // reach the same constructor through getApplicationContext.
        synchronized (DATracker.class) {
            if (instance == null) {
                synchronized (DATracker.class) {
                    if (instance == null && context != null) {
                        instance = new DATracker(context.getApplicationContext(), appKey, secretKey, channel, autoUpload, sendOnWifiOnly, client);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Enable or disable auto upload data
     *
     * @param isAutoUpload Automatically upload data
     */
    @Deprecated
    public void setAutoUploadOn(boolean isAutoUpload) {
        // Takes effect only when the worker thread handles code 15; the boolean travels autoboxed
        // in Message.obj.
        handler.sendMessage(handler.obtainMessage(15, isAutoUpload));
    }

    /**
     * Enable or disable sending data only on Wi-Fi
     *
     * @param sendOnWifiOnly Behavior of sending data on Wi-Fi
     */
    @Deprecated
    public void setSendOnWifiOn(boolean sendOnWifiOnly) {
        handler.sendMessage(handler.obtainMessage(16, sendOnWifiOnly));
    }

    /**
     * Set a custom user id.
     *
     * @param customId custom user id
     */
    public void setCustomId(String customId) {
        // obtainMessage(...).sendToTarget() posts to the same handler as sendMessage does
        // elsewhere, so the custom id keeps its order relative to other posted calls.
        handler.obtainMessage(39, customId).sendToTarget();
    }

    /**
     * Use mobile campaign in app scope
     */
    @Deprecated
    public void enableCampaign() {
        Logger.info(TAG, "Enable mobile campaign feature");

        // The handler is null when a constructor returned early; the call then only logs.
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(8));
    }

    /**
     * Get DATracker instance
     * @return DATracker DATracker instance
     */
    public static synchronized DATracker getInstance() {
        // Never creates the tracker; it returns null until an enable method has succeeded. It
        // shares the class lock with the enable methods.
        if (instance == null) {
            Logger.info(TAG, "DATracker is not enabled, please call enableTracker first");
        }
        return instance;
    }

    /**
     * Get SessionHandler handler to send message.
     * @return SessionHandler SessionHandler
     */
    public SessionHandler getSessionHandler() {
        // The cast holds because both constructors assign a SessionHandler; the result is null if
        // the constructor returned early.
        return (SessionHandler)handler;
    }

    /**
     * Get created Activity count.
     * @return int created Activity count
     */
    public int getCreateActivityCount() {
        // Counts activities created and not yet destroyed since the callbacks were registered.
        return activityCallbacks != null ? activityCallbacks.getCreatedActivityCount() : 0;
    }



    @Deprecated
    private void sendStartSessionMessage() {
        handler.sendMessage(handler.obtainMessage(1));
    }

//=====================================================
// Handle user data
//=====================================================

    private Handler handler;

    /**
     * notify the app resume
     */
    public void resume() {
        // Calls from other threads are dropped with an error log rather than posted. This keeps
        // manual calls on the same thread as the lifecycle callbacks that also call this method.
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "resume cannot be called outside main thread.");
            return;
        }

        if (handler == null) {
            return;
        }
        // Code 5 with no payload; startSession posts the same code carrying a map, and
        // onActivityResumed calls this method on every activity resume.
        handler.sendMessage(handler.obtainMessage(5));
    }

    /**
     * notify the app pause
     */
    public void close() {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "close cannot be called outside main thread.");
            return;
        }

        if (handler == null) {
            return;
        }
        // Code 2 with no payload; stopSession posts the same code with a map, and onActivityPaused
        // calls this on every pause.
        handler.sendMessage(handler.obtainMessage(2));
    }

    /**
     * @param events data attached to the session start message
     */
    public void startSession(Map events) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "resume cannot be called outside main thread.");
            return;
        }

        if (handler == null) {
            return;
        }

        // The caller's map reference itself is posted as obj and read later on the worker thread.
        Message message = handler.obtainMessage(5);
        message.obj = events;
        handler.sendMessage(message);
    }

    /**
     * @param events data attached to the session stop message
     */
    public void stopSession(Map events) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "close cannot be called outside main thread.");
            return;
        }

        if (handler == null) {
            return;
        }
        // Same code as close, with the caller's map attached by reference.
        Message message = handler.obtainMessage(2);
        message.obj = events;
        handler.sendMessage(message);
    }

    /**
     * @param eventId    Event id
     */
    public void trackEvent(String eventId) {
        // All trackEvent overloads funnel into sendEvent or sendEventWithId. Omitted arguments
        // become qty 0, values 0.0, empty sValue and segmentation, null properties, and a batch
        // switch that is respected.
        sendEvent(eventId, 0, 0d, 0d, "", "", null, false);
    }

    /**
     * Record event.
     *
     * @param eventId    Event id
     * @param properties the properties map of event
     */
    public void trackEvent(String eventId, Map<String, String> properties) {
        sendEvent(eventId, 0, 0d, 0d, "", "", properties, false);
    }

    /***
     * @param eventId    Event id
     * @param qty        Event value
     */
    public void trackEvent(String eventId, int qty) {
        sendEvent(eventId, qty, 0d, 0d, "", "", null,  false);
    }

    /***
     * @param eventId    Event id
     * @param qty        Event value
     * @param properties the properties map of event
     */
    public void trackEvent(String eventId, int qty, Map<String, String> properties) {
        sendEvent(eventId, qty, 0d, 0d, "", "", properties, false);
    }

    /***
     * @param eventId    Event id
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     */
    public void trackEvent(String eventId, double primaryValue, double secondaryValue) {
        sendEvent(eventId, 0, primaryValue, secondaryValue, "", "", null, false);
    }

    /***
     * @param eventId    Event id
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     * @param properties the properties map of event
     */
    public void trackEvent(String eventId, double primaryValue, double secondaryValue,
                           Map<String, String> properties) {
        sendEvent(eventId, 0, primaryValue, secondaryValue, "", "", properties, false);
    }

    /***
     * @param eventId    Event id
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     * @param qty        Event value
     * @param properties the properties map of event
     */
    public void trackEvent(String eventId, int qty, double primaryValue, double secondaryValue,
                           Map<String, String> properties) {
        sendEvent(eventId, qty, primaryValue, secondaryValue, "", "", properties, false);
    }

    /***
     * @param type event type
     * @param eventId    Event id
     * @param qty        Event value
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     * @param properties the properties map of event
     */
    public void trackEvent(String type, String eventId, int qty, double primaryValue, double secondaryValue,
                           Map<String, String> properties) {
        // Uses the caller's type string in place of the default "e"; the id and quantity checks in
        // sendEventWithId still apply.
        sendEventWithId(type, eventId, qty, primaryValue, secondaryValue, "", "", properties, false);
    }


    /**
     * Record event.
     *
     * @param event    Event id
     * @param valSum    Custom value
     * @param segmentation  Event annotation
     */
    @Deprecated
    public void trackEvent(String event, String valSum, String segmentation) {
        // valSum and segmentation end up as the sValue and segmentation fields of the posted
        // EventRecord.
        trackEvent(event, 0, valSum, segmentation, null);
    }

    /**
     * Record event.
     *
     * @param event    Event id
     * @param valSum    Custom value
     * @param segmentation  Event annotation
     * @param properties the properties map of event
     */
    @Deprecated
    public void trackEvent(String event, String valSum, String segmentation, Map<String, String> properties) {
        trackEvent(event, 0, valSum, segmentation, properties);
    }

    /**
     * Record event.
     *
     * @param event    Event id
     * @param qty       Event Value
     * @param valSum    Custom value
     * @param segmentation  Event annotation
     */
    @Deprecated
    public void trackEvent(String event, int qty, String valSum, String segmentation) {
        trackEvent(event, qty, valSum, segmentation, null);
    }
    /**
     * Record event.
     *
     * @param event    Event id
     * @param qty       Event Value
     * @param valSum    Custom value
     * @param segmentation  Event annotation
     * @param properties the properties map of event
     */
    @Deprecated
    public void trackEvent(String event, int qty, String valSum, String segmentation, Map<String, String> properties) {
        sendEvent(event, qty, 0d, 0d, valSum, segmentation, properties, false);
    }

    /**
     * Record event.
     *
     * @param event      Event id
     * @param qty        Event value
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     * @param sValue     Custom value
     * @param segmentation  Event annotation
     * @param properties the properties map of event
     */
    @Deprecated
    public void trackEvent(String event, int qty, double primaryValue, double secondaryValue, String sValue, String segmentation, Map<String, String> properties) {
        sendEvent(event, qty, primaryValue, secondaryValue, sValue, segmentation, properties, false);
    }

    /**
     * Fixes the record type to "e" for application events, which separates them from the "ie" type
     * of SDK-generated ones.
     */
    private void sendEvent(String eventId, int qty, double primaryValue, double secondaryValue, String sValue, String segmentation, Map<String, String> properties, boolean ignoreBatchSwitch) {
        sendEventWithId("e", eventId, qty, primaryValue, secondaryValue, sValue, segmentation, properties, ignoreBatchSwitch);
    }

    /**
     * Record event of the given type, ignoring the batch switch.
     *
     * @param type       Event type
     * @param event      Event id
     * @param qty        Event value
     * @param primaryValue  Event primary value
     * @param secondaryValue Event secondary value
     * @param sValue     Custom value
     * @param segmentation  Event annotation
     * @param properties the properties map of event
     */
    @Deprecated
    public void trackEvent(String type, String event, int qty, double primaryValue, double secondaryValue, String sValue, String segmentation, Map<String, String> properties) {
        // The only public path that sets ignoreBatchSwitch to true.
        sendEventWithId(type, event, qty, primaryValue, secondaryValue, sValue, segmentation, properties, true);
    }

    /**
     * Record event of the given type.
     */
    private void sendEventWithId(String type, String eventId, int qty, double primaryValue, double secondaryValue, String sValue, String segmentation, Map<String, String> properties, boolean ignoreBatchSwitch) {
        // A null or empty id is dropped with a log before the handler is even checked, so nothing
        // is queued.
        if (eventId == null || eventId.length() == 0) {
            Logger.info(TAG, "Invalid event id");
            return;
        }

        if (handler == null) return;
        // Negative quantities are clamped, so -3 is recorded as 0, while 0 and positive values
        // pass through unchanged.
        if (qty < 0)
            qty = 0;

        // The record is built on the caller's thread and posted with code 4; the properties map is
        // held by reference, not copied here.
        EventRecord eventRecord = new EventRecord(type, eventId, qty, primaryValue, secondaryValue, sValue, segmentation, properties, ignoreBatchSwitch);

        handler.sendMessage(handler.obtainMessage(4, eventRecord));
    }

    /**
     * Record an internal event, sent with type {@code ie}.
     */
    private void trackInternalEvent(String eventId, int qty, double primaryValue, double secondaryValue, String sValue, String segmentation, Map<String, String> properties, boolean ignoreBatchSwitch) {
        // Type "ie" marks SDK-generated events: exceptions, search, share, comment, favorite, A/B
        // exposure and crash events all come through here.
        sendEventWithId("ie", eventId, qty, primaryValue, secondaryValue, sValue, segmentation, properties, ignoreBatchSwitch);
    }

    /**
     * Handle H5 Event
     *
     */
    public void trackH5Event(String h5Message) {
        // The raw string is posted as-is with code 38; no null check is made on handler or
        // message.
        handler.sendMessage(handler.obtainMessage(38, h5Message));
    }

    /**
     * Exception handler, e.g. log caught exception
     *
     * @param exception     Caught exception
     */
    public void trackException(Exception exception) {
        // exception	java.lang.String
        // reason	java.lang.String
        Map<String, String> exceptionProperties = new HashMap<>();
        // toString gives the class name plus message. getLocalizedMessage may be null, and HashMap
        // stores that null value as-is.
        exceptionProperties.put("name", exception.toString());
        exceptionProperties.put("reason", exception.getLocalizedMessage());
        trackInternalEvent("da_except", 0, 0d, 0d, "", "", exceptionProperties, false);
    }

    /**
     * Like trackException, but adds the printed stack trace under "callstack". Any Throwable
     * raised while building it is caught and logged, so reporting an exception never throws into
     * the caller.
     */
    public void trackExceptionWithCallstack(Exception exception) {
        try {
            // exception	java.lang.String
            // reason	java.lang.String
            Map<String, String> exceptionProperties = new HashMap<>();
            exceptionProperties.put("name", exception.toString());
            exceptionProperties.put("reason", exception.getLocalizedMessage());
            StringWriter  writer = new StringWriter();
            // The auto-flushing PrintWriter writes into the StringWriter's buffer, so toString
            // returns the whole trace text, including any printed cause chain.
            PrintWriter printWriter = new PrintWriter( writer, true);
            exception.printStackTrace( printWriter );
            printWriter.flush();
            writer.flush();
            String callstack = writer.toString();
            exceptionProperties.put("callstack", callstack);
            trackInternalEvent("da_except", 0, 0d, 0d, "", "", exceptionProperties, false);
        } catch (Throwable e) {
            Logger.info(TAG, "Error occured during track exception with callstack");
        }
    }

    /**
     * Record a search.
     */
    public void trackSearch(String keyword, String searchType) {
        // keyword	java.lang.String
        // searchType	java.lang.String
        Map<String, String> searchProperties = new HashMap<>();
        // Null keyword or type is stored as a null value; nothing is validated before posting.
        searchProperties.put("keyword", keyword);
        searchProperties.put("searchType", searchType);
        trackInternalEvent("da_search", 0, 0d, 0d, "", "", searchProperties, false);
    }

    /**
     * Record a sharing event.
     * @param content share content id
     * @param from share from
     * @param to share to where
     */
    public void trackShare(String content, String from, String to) {
        // Each share becomes one "da_share" internal event with the three strings as properties;
        // null values are kept.
        Map<String, String> shareProperties = new HashMap<>();
        shareProperties.put("content", content);
        shareProperties.put("from", from);
        shareProperties.put("to", to);
        trackInternalEvent("da_share", 0, 0d, 0d, "", "", shareProperties, false);
    }

    /**
     * Delegates to DeviceIdProvider on every call; context is null if the constructor returned
     * early.
     */
    public String getDeviceId() {
        return DeviceIdProvider.getDeviceId(context);
    }

    /**
     * Record a comment.
     * @param content comment content
     * @param from comment from
     */
    public void trackComment(String content, String from) {
        // Posted as a "da_comment" internal event; content and source are passed through
        // unvalidated.
        Map<String, String> commentProperties = new HashMap<>();
        commentProperties.put("content", content);
        commentProperties.put("from", from);
        trackInternalEvent("da_comment", 0, 0d, 0d, "", "", commentProperties, false);
    }

    /**
     * Record a Collection behaviour.
     */
    public void trackFavorite(String from) {
        // One property only, the source, under the event id "da_favorite".
        Map<String, String> favoriteProperties = new HashMap<>();
        favoriteProperties.put("from", from);
        trackInternalEvent("da_favorite", 0, 0d, 0d, "", "", favoriteProperties, false);
    }

    public void upload() {
        handler.sendMessage(handler.obtainMessage(3));
    }

    /**
     * Login
     */
    public void loginUser(String userId) {
        // The user id is posted unvalidated with code 10; logoutUser posts code 11 with no
        // payload.
        handler.sendMessage(handler.obtainMessage(10, userId));
    }

    public void logoutUser() {
        handler.sendMessage(handler.obtainMessage(11));
    }

    /**
     * Set the device location.
     *
     * @param latitude   Latitude
     * @param longitude  Longitude
     */
    public void setLocation(double latitude, double longitude) {
        // The pair carries latitude as key and longitude as value, both boxed to Double.
        handler.sendMessage(
                handler.obtainMessage(17, new KeyValuePair<>(latitude, longitude)));
    }

    @Deprecated
    public DATracker enableLocationAccess(boolean enabled) {
        DAConfig.getInstance().setLogEnabled(enabled);
        return this;
    }

    /**
     * Set page name.
     *
     * @param pageName
     */
    public void trackScreen(String pageName) {
        // The page name is posted as-is with code 18, with no null or empty check.
        handler.sendMessage(
                handler.obtainMessage(18, pageName));
    }


    /**
     * Track the beginning of mission
     * @param missionIdentifier
     */
    public void trackOnMissionBegan(String missionIdentifier) {
        // The three mission methods post codes 12, 13 and 14 keyed by the same identifier string;
        // a failure also carries the reason.
        handler.sendMessage(
                handler.obtainMessage(12, missionIdentifier));
    }

    /**
     * Track the end of mission with success.
     */
    public void trackOnMissionAccomplished(String missionIdentifier) {
        handler.sendMessage(
                handler.obtainMessage(13, missionIdentifier));
    }

    /**
     * Track the end of mission with failure.
     */
    public void trackOnMissionFailed(String missionIdentifier, String reason) {
        // The mission id is the pair's key and the reason its value.
        handler.sendMessage(
                handler.obtainMessage(14, new KeyValuePair<>(missionIdentifier, reason)));
    }

    /**
     * Start timer for event.
     * @param eventId
     */
    public void trackTimer(String eventId) {
       // Milliseconds is the default unit for the reported duration.
       trackTimer(eventId, TimeUnit.MILLISECONDS);
    }

    /**
     * Start timer for event.
     * @param eventId
     * @param time {@link TimeUnit}
     */
    public void trackTimer(String eventId, TimeUnit time) {
        // A null id or unit is ignored silently; unlike trackEvent, an empty id string is still
        // posted.
        if (eventId == null || time == null) {
            return;
        }

        handler.sendMessage(
                handler.obtainMessage(19, new KeyValuePair<>(eventId, time)));
    }

    /**
     * Clear all existing timing records
     */
    public void clearTimedEvents() {
        // Code 22 with no payload; currentTrackTimer shows the effect only after the worker thread
        // handles it.
        handler.sendMessage(
                handler.obtainMessage(22));
    }


    /**
     * Holds the timing state of one timed event. All stored values are wall-clock milliseconds,
     * and conversion to the requested unit happens only in getElapsedDuration. startTime can be
     * moved and accumulated time carried over through the setters.
     */
    static public class EventTimer {

        private long eventAccumulatedDuration;
        private long occurTime;
        private long startTime;
        private final TimeUnit timeUnit;

        EventTimer(TimeUnit timeUnit) {
            // Two separate clock reads, which may differ by a millisecond. occurTime never changes
            // afterwards, while startTime can be reset through setStartTime.
            occurTime = System.currentTimeMillis();
            startTime = System.currentTimeMillis();
            this.timeUnit = timeUnit;
            this.eventAccumulatedDuration = 0L;
        }

        long getElapsedDuration() {
            // Elapsed = now - startTime + accumulated, all in ms, then converted. For example,
            // startTime 10,000, now 12,500 and accumulated 1,500 give 4,000 ms; with SECONDS that
            // becomes 4, since TimeUnit.convert truncates. A negative result, such as after the
            // clock moves back, is clamped to 0.
            long ret = timeUnit.convert(System.currentTimeMillis() - startTime + eventAccumulatedDuration, TimeUnit.MILLISECONDS);
            return ret < 0 ? 0 : ret;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getOccurTime() {
            return occurTime;
        }

        public long getEventAccumulatedDuration() {
            return eventAccumulatedDuration;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Must be in milliseconds, because getElapsedDuration adds it directly to a millisecond
         * difference before converting.
         */
        public void setEventAccumulatedDuration(long eventAccumulatedDuration) {
            this.eventAccumulatedDuration = eventAccumulatedDuration;
        }

        @Override
        public String toString() {
            // Produces a quoted key followed by an object fragment, not a standalone JSON
            // document. The unit prints unquoted by its enum name.
            return "\"EventTimer\":{"
                    + "\"timeUnit\":" + timeUnit
                    + ", \"occurTime\":" + occurTime
                    + ", \"startTime\":" + startTime
                    + ", \"eventAccumulatedDuration\":" + eventAccumulatedDuration
                    + '}';
        }

    }

    /**
     * Get all the timing records
     * @return
     */
    public Map<String, EventTimer> currentTrackTimer() {
        // Reads the handler's state directly on the caller's thread instead of posting a message.
        return ((SessionHandler)handler).getEventTimers();
    }

    /**
     * Set common event properties.
     */
    public void registerSuperProperties(Map<String, String> superProperties) {
        // A null map is rejected. Otherwise any null key is removed from the caller's own map
        // before it is posted by reference with code 23.
        if (! sanitizeProperties(superProperties)) return;
        handler.sendMessage(
                handler.obtainMessage(23, superProperties));
    }

    /**
     * Register super properties once.
     * @param superProperties
     */
    public void registerSuperPropertiesOnce(Map<String, String> superProperties) {
        if (! sanitizeProperties(superProperties)) return;
        // Same checks as registerSuperProperties, but posted with code 24.
        handler.sendMessage(handler.obtainMessage(24, superProperties));
    }

    /**
     * Unregister super property.
     * @param superProperty
     */
    public void unregisterSuperProperty(String superProperty) {
        // A null name is ignored; an unknown name is still posted.
        if (superProperty == null) return;

        handler.sendMessage(
                handler.obtainMessage(25, superProperty));
    }

    /**
     * Clear all super properties.
     */
    public void clearSuperProperties() {
        handler.sendMessage(
                handler.obtainMessage(26));
    }

    /**
     * Get all current super properties.
     * @return
     */
    public Map<String, String> currentSuperProperties() {
        // Like currentTrackTimer, this reads handler state directly rather than through the queue.
        return ((SessionHandler)handler).getSuperProperties();
    }

    /**
     * People interface to manage users.
     */
    public interface People {

        /**
         * Set properties(key(property name) - value(property item))
         */
        void set(Map<String, String> profileMap);

        /**
         * Set property.
         * @param propertyName property name
         * @param propertyValue property value
         */
        void set(String propertyName, String propertyValue);


        void setOnce(Map<String, String> profileMap);
        /**
         * Set property once.
         * @param propertyName property name
         * @param propertyValue property value
         */
        void setOnce(String propertyName, String propertyValue);

        /**
         * Delete property.
         * @param propertyName property name
         */
        void unset(String propertyName);


        void deleteUser();
        /**
         * Track the amount charged by users
         * @param chargeAmount charge amount
         */
        void trackCharge(double chargeAmount);

        /**
         * Track the amount charged by users
         * @param chargeAmount charge amount
         * @param properties
         */
        void trackCharge(double chargeAmount, Map<String, String> properties);

        void clearCharges();

        /**
         * Setters that return People allow chaining, for example
         * getPeople().setAccount(a).setGender(1).
         */
        People setRealName(String realName);

        People setAccount(String account);

        People setGender(int gender);

        People setBirthday(Date birthday);

        void setLocation(String country, String region, String city);

        void setPopulationAttributes(String account, String realName, Date birthday, int gender);


    }

    /**
     * Get People interface to manage user properties
     * @return
     */
    public People getPeople() {
        // Returns null when the constructor exited before assigning people.
        return people;
    }

    /**
     * Package-private and assigned at the end of each constructor.
     */
    People people;

    /**
     * Returns false only for a null map. Otherwise it mutates the caller's map by dropping the
     * null key, if present, and returns true; null values are kept.
     */
    private boolean sanitizeProperties(Map<String, String> properties) {
        if (properties == null) {
            return false;
        }

        if (properties.containsKey(null)) {
            properties.remove(null);
        }

        return true;
    }

    @Deprecated
    public DATracker enableCodelessTrack(boolean enabled) {
        DAConfig.getInstance().setRealtimeEnabled(enabled);
        return this;
    }

    @Deprecated
    public DATracker enableVisualCircle(boolean enabled) {
        DAConfig.getInstance().setLogToConsole(enabled);
        return this;
    }

    public DATracker enablePluginTrack(boolean enabled) {
        DAConfig.getInstance().setBatchEnabled(enabled);
        return this;
    }

    /**
     * A null set is ignored and null entries are skipped. The filter only grows, and duplicates
     * collapse because it is a HashSet.
     */
    public void filterAutoTrackActivities(HashSet<String> activities) {
        if (activities == null) return;

        for (String activity : activities) {
            if (activity == null) continue;
            disabledActivities.add(activity);
        }
    }

    /**
     * Returns the live set, so changes made by the caller alter the filter directly.
     */
    public HashSet<String> getDisabledActivity() {
        return disabledActivities;
    }

    private boolean isMainThread() {
        // Compares thread ids of the main looper's thread and the current thread; syncGetVariable
        // performs the equivalent check by comparing loopers.
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    /**
     * Separate overloads exist because the platform and androidx Fragment types are unrelated.
     * Each one checks the thread and then forwards to PluginAgent.
     */
    public void onFragmentResume(Fragment fragment) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "onFragmentResume cannot be called outside main thread.");
            return;
        }

        PluginAgent.onFragmentResume(fragment);
    }

    public void onFragmentResume(androidx.fragment.app.Fragment fragment) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "onFragmentResume cannot be called outside main thread.");
            return;
        }

        PluginAgent.onFragmentResume(fragment);
    }

    public void onFragmentPause(Fragment fragment) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "onFragmentPause cannot be called outside main thread.");
            return;
        }

        PluginAgent.onFragmentPause(fragment);
    }

    public void onFragmentPause(androidx.fragment.app.Fragment fragment) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "onFragmentPause cannot be called outside main thread.");
            return;
        }

        PluginAgent.onFragmentPause(fragment);
    }

    /**
     * Takes Object so that either Fragment type can be passed.
     */
    public void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "setFragmentUserVisibleHint cannot be called outside main thread.");
            return;
        }

        PluginAgent.setFragmentUserVisibleHint(fragment, isVisibleToUser);
    }

    public void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        if (!isMainThread()) {
            Logger.error(THREAD_EXCEPTION_TAG, "onFragmentHiddenChanged cannot be called outside main thread.");
            return;
        }

        PluginAgent.onFragmentHiddenChanged(fragment, hidden);
    }

//=====================================================
// ABTest
//=====================================================

    private AbTestCache abTestCache;

    /**
     * Installs the bridge without extra properties.
     */
    public void showUpWebView(WebView webView, boolean isSupportJellyBean) {
        showUpWebView(webView, isSupportJellyBean, null);
    }

    /**
     * Add JavaScript interface to web view
     * @param webView
     * @param isSupportJellyBean
     */
    public void showUpWebView(WebView webView, boolean isSupportJellyBean, JSONObject properties) {
        // Below API 17 the bridge is added only when the caller passes isSupportJellyBean true;
        // otherwise it warns and returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && !isSupportJellyBean) {
            Logger.warn(TAG, "For applications targeted to API level JELLY_BEAN or below, this feature NOT SUPPORTED");
            return;
        }

        if (webView != null) {
            // Turns on JavaScript for the given WebView as a side effect. The bridge name here
            // must match the string returned by getInterfaceName, because pages look the bridge up
            // by that name.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new AppWebViewInterface(context, properties), "HubbleData_APP_JS_Bridge");
        }
    }

    /**
     * Creates a new bridge object on each call, for apps that register it themselves under
     * getInterfaceName().
     */
    public AppWebViewInterface getJavascriptInterface(JSONObject properties) {
        return new AppWebViewInterface(context, properties);
    }

    public String getInterfaceName() {
        return "HubbleData_APP_JS_Bridge";
    }

    public String getUserId() {
        // The local variable shadows the field. It is null when the constructor exited early, in
        // which case null is returned.
        SessionHandler handler = (SessionHandler)this.handler;
        if (handler == null) return null;
        return handler.getUserId();
    }

    @Deprecated
    public DATracker setFlushInterval(long milliseconds) {
        DAConfig.getInstance().setFlushInterval(milliseconds);
        return this;
    }

    @Deprecated
    public DATracker setFlushBulkSize(int size) {
        DAConfig.getInstance().setFlushBulkSize(size);
        return this;
    }

    /**
     * Changes the flag the constructor reads for PageViewManager; a call made after enable does
     * not run that init.
     */
    @Deprecated
    public DATracker enablePageTrack(boolean enabled) {
        DAConfig.getInstance().setDataPersistEnabled(enabled);
        return this;
    }

    @Deprecated
    public DATracker setDebugMode(boolean enabled) {
        DAConfig.getInstance().setVerboseLogging(enabled);
        return this;
    }

    @Deprecated
    public DATracker enableLog(boolean enabled) {
        DAConfig.getInstance().setVerboseLogging(enabled);
        return this;
    }

    @Deprecated
    public DATracker enableRemoteDebug(boolean enabled) {
        DAConfig.getInstance().setRemoteDebugEnabled(enabled);
        return this;
    }

    /**
     * This flag gates getVariableInternal and asyncGetVariable; with it off, both log an error and
     * give up.
     */
    @Deprecated
    public DATracker enableABTest(boolean enabled) {
        DAConfig.getInstance().setAbTestEnabled(enabled);
        return this;
    }

    /**
     * @param intent
     */
    @Deprecated
    public void startRemoteDebug(Intent intent) {
        // Example of the accepted form: an intent URI whose host equals the literal below and
        // whose token query parameter is "abc". If remote debug is enabled, DAConfig's server host
        // becomes "abc". A null URI returns silently without any log.
        if (intent == null) {
            Logger.error("DA.RemoteDebug", "Cannot start remote debug; because intent is empty.");
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String productName = uri.getHost();
            if (productName == null || !"hubble.sdk".equals(productName)) {
                Logger.error("DA.RemoteDebug", "Cannot start remote debug; because host is not matching \"hubble.sdk\".");
            } else {
                String token = uri.getQueryParameter("token");
                if (!TextUtils.isEmpty(token)) {
                    if (DAConfig.getInstance().isRemoteDebugEnabled()) {
                        DAConfig.getInstance().setServerHost(token);
                    } else {
                        Logger.error("DA.RemoteDebug", "Cannot start remote debug; because remote debug is not enabled. Please call \"DATracker.getInstance().enableRemoteDebug(true)\" first.");
                        return;
                    }
                } else {
                    Logger.error("DA.RemoteDebug", "Cannot start remote debug; because token is empty.");
                }
            }
        }
    }

    @Deprecated
    public void startAbExperient(Intent intent) {
        // Requires API 21 or higher, a URI whose host equals appKey, the query parameter
        // type=abtest, and a non-empty token.
        if (Build.VERSION.SDK_INT < MIN_VTRACK_SDK_VERSION) {
            Logger.error("DA.Experiment", "Please use Android 5.0 or newer devices!");
            return;
        }

        if (intent == null) {
            Logger.error("DA.Experiment", "Cannot start ab test via experiment; because intent is empty.");
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String product = uri.getHost();
            String type = uri.getQueryParameter("type");
            String token = uri.getQueryParameter("token");
            if (!"abtest".equals(type) || !appKey.equals(product) || TextUtils.isEmpty(token)) {
                Logger.error("DA.Experiment", "Cannot start ab test via experiment, because data is invalidate");
                return;
            }
            // The system property analytics.editor, when set, replaces the editor's address.
            String url = System.getProperty("analytics.editor", Constants.ABTEST_SDK_SOCKET_URL) + "/" + token;
            // For example, token "t1" yields "<editor base>/t1", which then goes through the
            // once-only start path.
            startVisualDebugUrl(url);
        } else {
            Logger.error("DA.Experiment", "Cannot start ab test via experiment, because intent data is empty.");
        }
    }

    /**
     * Takes an editor URL directly, skipping the URI checks, but keeps the API gate and the
     * once-only rule.
     */
    public void startVisualDebug(String url) {
        if (Build.VERSION.SDK_INT < MIN_VTRACK_SDK_VERSION) {
            Logger.error("DA.Experiment", "Please use Android 5.0 or newer devices!");
            return;
        }
        startVisualDebugUrl(url);
    }

    /**
     * Null until startVTrack runs, and again after releaseVTrack.
     */
    public CrawlerService getVTrack() {
        return vTrack;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs only once per connection: the visual host doubles as an "already started" marker, so
     * later calls log and return until releaseVTrack clears it.
     */
    private void startVisualDebugUrl(String url) {
        if (!DAConfig.getInstance().isSdkEnabled()) {
            Logger.error("DA.Experiment", "Cannot start ab test via experiment, please call enableAbExperiment first!");
            return;
        }

        if (TextUtils.isEmpty(DAConfig.getInstance().getVisualHost())) {
            DAConfig.getInstance().setVisualHost(url);
            startVTrack();
        } else {
            Logger.error("DA.Experiment", "VTrackServerUrl has been set already, please restart the app via scanning the QR online.");
        }
    }

    /**
     * Disconnects and clears the visual host so a later startVisualDebugUrl can connect again; it
     * is called when the app moves to the background.
     */
    public void releaseVTrack() {
        if (vTrack != null) {
            vTrack.disconnect();
            DAConfig.getInstance().setVisualHost(null);
            vTrack = null;
        }
    }

    /**
     * Reuses an existing crawler, but sets the server URL from DAConfig before each start.
     */
    private void startVTrack() {
        if (Build.VERSION.SDK_INT < MIN_VTRACK_SDK_VERSION) {
            Logger.warn(DATracker.class.getName(), "VTrack is not supported on this Android OS Version. Please use "
                    + MIN_VTRACK_SDK_VERSION + " or above version devices.");
            return;
        }

        if (vTrack == null) {
            vTrack = new ViewCrawler(context, appKey);
        }
        vTrack.setServerUrl(DAConfig.getInstance().getVisualHost());
        vTrack.start();
    }

    /**
     * Sets the A/B and SDK flags before initialising the float window; startVisualDebugUrl refuses
     * to run unless the SDK flag is on.
     */
    @Deprecated
    public DATracker enableAbExperiment(final OnScreenShotGrantListener listener) {
        enableABTest(true);
        DAConfig.getInstance().setSdkEnabled(true);
        DAConfig.getInstance().setScreenShotGrantListener(listener);
        FloatWindowManager.init(context);
        return this;
    }

    @Deprecated
    public DATracker enableABVisualization(boolean enabled) {
        // The same boolean drives both the A/B test flag and the SDK flag.
        enableABTest(enabled);
        DAConfig.getInstance().setSdkEnabled(enabled);
        FloatWindowManager.init(context);
        return this;
    }

    public void showFloatActionButton() {
        // DAConfig's app key and app secret act here as mode and type selectors. Mode "visual", or
        // mode "abtest_visual" with type "config", starts screen sharing at once. Any other
        // combination, such as "abtest_visual" with "other", falls through to the floating window.
        String mode = DAConfig.getInstance().getAppKey();
        if (!TextUtils.isEmpty(mode)) {
            if ("abtest_visual".equals(mode)) {
                String type = DAConfig.getInstance().getAppSecret();
                if (!TextUtils.isEmpty(type) && "config".equals(type)) {
                    DAScreenSharer.startScreenShare(context);
                    return;
                }
            } else if ("visual".equals(mode)) {
                DAScreenSharer.startScreenShare(context);
                return;
            }

        }
        initFloatWindow();
        FloatWindowManager.getInstance().show();
    }

    /**
     * The window is built only once. Its side is 59 dp converted using the system density, so a
     * density of 3.0 gives 177 px for both width and height.
     */
    private void initFloatWindow() {
        if (FloatWindowManager.getInstance() != null) return;
        int width = (int) (Resources.getSystem().getDisplayMetrics().density * 59f);

        // Tapping the button starts screen sharing; a missing overlay permission shows a short
        // toast instead.
        FloatWindowManager.with(context)
        .setAdapter(new ExperimentVarAdapter(context))
        .setWidth(width)//设置浮窗的宽度
        .setHeight(width)//设置浮窗的高度
        .setStartScale(0, 0.1f)
        .setEndScale(1, 0.8f)
        .setPosition(Gravity.LEFT, 100, 100)//设置起初的位置
        .setAnimation(500L, new BounceInterpolator())//设置拖动浮窗的属性动画
        .setDetailActivity(false, ExperimentVarListActivity.class)
        .setDraggable(true)//设置是否可以拖动浮窗
        .setSticky(false)//设置是否靠边悬停
        .setListener(new FloatWindowListener() {
            @Override
            public void onClick() {
                DAScreenSharer.startScreenShare(context);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(context, "请到设置里面授权应用悬浮权限,或者卸载重装应用!", Toast.LENGTH_SHORT).show();
            }
        })
        .show();
    }
//=====================================================
// AbTest
//=====================================================

    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        public ActivityLifecycleTracker() {
            startedActivityCount = 0;
            createdActivityCount = 0;
        }

        /**
         * startedActivityCount counts started activities that have not yet stopped, and its
         * transitions between 0 and 1 define foreground and background. createdActivityCount
         * counts created activities that have not been destroyed.
         */
        private int startedActivityCount;
        private int createdActivityCount;

        public int getCreatedActivityCount() {
            return createdActivityCount;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            createdActivityCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            // Example: A starts (count 1, code 20 posted), then B starts (2), A stops (1), B stops
            // (0, code 21 posted). Normal navigation starts the new activity before the old one
            // stops, so the count does not touch 0 in between.
            if (startedActivityCount == 1) {
                handler.sendMessage(handler.obtainMessage(20));
                Logger.info(TAG, "The app comes to the foreground");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Runs on the main thread, so resume's thread check passes; the experiment is applied
            // after the resume message is posted.
            resume();
            applyActivityExperiment(activity);
        }

        /**
         * Created on the first experiment applied and released when the app goes to the
         * background.
         */
        private ProxyManager variableTracker;

        private void applyActivityExperiment(Activity activity) {
            try {
                String mode = DAConfig.getInstance().getAppKey();
                // Experiments are applied only when no visual mode is set in DAConfig's app key.
                if (!TextUtils.isEmpty(mode)) return;
                if (abTestCache == null) return;
                Map<String, Object> variables = abTestCache.getAll();
                if (variables == null) return;

                // The key is "%" followed by ActivityUtils' name for the activity; only activities
                // with such a cached key are touched.
                String varName = "%" + ActivityUtils.getActivityName(activity);
                if (!variables.containsKey(varName)) return;

                // Goes through getVariable, so the enabled check, editor lookup, keeps-default
                // rule and exposure event all apply. An empty default means "nothing to apply".
                String variable = DATracker.getInstance().getVariable(varName, "");
                if (!TextUtils.isEmpty(variable)) {
                    if (variableTracker == null) {
                        variableTracker = new ProxyManager(new ProxyContext());
                    }
                    variableTracker.getContext().activity = activity;
                    variableTracker.applyJsonText(variable);
                }
            } catch (Exception exception) {
                // Exceptions are caught here so that a failing experiment does not escape the
                // lifecycle callback.
                exception.printStackTrace();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Each activity pause posts the pause message through close().
            close();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
            if (startedActivityCount == 0) {
                handler.sendMessage(handler.obtainMessage(21));
                Logger.info(TAG, "The app enters into the background");

                // On entering the background, the editor connection and any applied proxies are
                // released.
                releaseVTrack();
                if (variableTracker != null) {
                    variableTracker.release();
                    variableTracker = null;
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Balances the increment in onActivityCreated.
            createdActivityCount--;
        }
    }

    /**
     * Returns a value only while the editor is connected and DAConfig's common properties name
     * this key under "variable", compared case-insensitively. The cast is unchecked, so a type
     * mismatch surfaces as a ClassCastException where the caller assigns the result.
     */
    private <V> V getVisualVariable(String key) {
        JSONObject properties = DAConfig.getInstance().getCommonProperties();
        if (properties != null && vTrack != null && vTrack.isConnected()) {
            String variable = properties.optString("variable");
            if (key.equalsIgnoreCase(variable)) {
                Object object = properties.opt("varValue");
                if (object != null) {
                    return (V) object;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Also an unchecked cast; null means the cache has no entry for the key.
     */
    private <V> V getCachedVariable(String key) {
        Object variable = abTestCache.get(key);
        if (variable == null) return null;
        return (V)variable;
    }

    /**
     * Get variable from AB test server
     * @param key
     * @param defaultVariable
     * @param <V>
     * @return
     */
    public <V> V getVariable(String key, V defaultVariable) {
        return getVariableInternal(key, defaultVariable, false);
    }

    /**
     * Refuses to run on the main thread, returning the default, because it may block on a network
     * fetch.
     */
    public <V> V syncGetVariable(String key, V defaultVariable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error(TAG, "This method cannot be invoked in main thread.");
            return defaultVariable;
        }
        return getVariableInternal(key, defaultVariable, true);
    }

    /**
     * Lookup order is editor, then cache, then (only when needWait) a remote fetch. With no value,
     * any cache entry for the key is removed and the default is returned. A value the cache
     * reports as keeping the default also returns the default, without tracking. Otherwise an
     * exposure event is posted and the value returned.
     */
    private <V> V getVariableInternal(String key, V defaultVariable, boolean needWait) {
        if (!DAConfig.getInstance().isAbTestEnabled()) {
            Logger.error(TAG, "Please call enableABTest() to enable AB Test first.");
            return defaultVariable;
        }

        V value = getVisualVariable(key);

        if (value == null ) {
            value = getCachedVariable(key);
        }

        if (needWait && value == null) {
            value = fetchRemoteVariable(key);
        }

        if (value == null) {
            abTestCache.remove(key);
            return defaultVariable;
        }

        boolean keepsDefault = abTestCache.keepsDefault(value);
        if (keepsDefault) {
            return defaultVariable;
        }

        // Every successful read posts an exposure event, so reading a variable repeatedly posts
        // one event per read.
        trackAbTestEvent(key, value);
        return value;
    }

    /**
     * Prefers the logged-in user id and falls back to the device id; needQuery becomes
     * forceRefresh.
     */
    private AbTestTask.AbTestRequest buildAbTestRequest(boolean needQuery) {
        String uid = getUserId();
        String device = TextUtils.isEmpty(uid) ? DeviceIdProvider.getDeviceId(context) : uid;
        AbTestTask.AbTestRequest request = new AbTestTask.AbTestRequest();
        request.forceRefresh = needQuery;
        request.userId = device;
        request.appKey = appKey;
        request.deviceIdOrAppKey = deviceIdOrAppKey;
        request.channel = channel;
        return AbTestTask.createRequest(context, request);
    }

    /**
     * Blocks on task.get() until the fetch finishes. A failure or interruption is only printed,
     * after which the cache is read as it stands. The request is not forced to refresh.
     */
    private <V> V fetchRemoteVariable(String key) {
        AbTestTask task = new AbTestTask(abTestCache, client, buildAbTestRequest(false), null);
        task.execute();
        try {
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getCachedVariable(key);
    }

    private <V> void trackAbTestEvent(String key, V value) {
        // An event is posted only when the cache knows the experiment for this key. The value is
        // sent as String.valueOf, so for example 3 becomes "3".
        ExperimentVariable experiment = abTestCache.getExperiment(key);
        if (experiment != null) {
            Map<String,String> properties = new HashMap<>();
            properties.put("$experimentId", experiment.getExperimentId());
            properties.put("$versionId", experiment.getVersionId());
            properties.put(key, String.valueOf(value));
            trackInternalEvent("da_abtest", 0, 0d, 0d, "", "", properties, false);
        }
    }

    /**
     * Forces a refresh, then the listener re-reads through getVariable, which applies the cache
     * rules and posts an exposure event. When A/B testing is disabled, this returns before the
     * callback is ever called.
     */
    public <V> void asyncGetVariable(final String key, final V defaultVariable, final AbTestCallback<V> callback) {
        if (!DAConfig.getInstance().isAbTestEnabled()) {
            Logger.error(TAG, "Please call enableABTest() to enable AB Test first.");
            return;
        }
        AbTestListener listener = new AbTestListener() {
            @Override
            public void onComplete() {
                callback.onResult(getVariable(key, defaultVariable));
            }
        };
        AbTestTask.AbTestRequest request = buildAbTestRequest(true);
        AbTestTask task = new AbTestTask(abTestCache, client, request, listener);
        task.execute();
    }

    public void trackOrder(double totalValue, String currency, Map<String, String> properties) {
        // A null map is replaced by a new one. Otherwise the caller's map is modified: a total of
        // 19.9 in "USD" adds "$totalValue"="19.9" and "$currency"="USD".
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put("$totalValue", String.valueOf(totalValue));
        properties.put("$currency", currency);
        handler.sendMessage(handler.obtainMessage(41, properties));
    }

    /**
     * 通知应用位于前台
     */
    public void appForeground() {
        // Posts the same code, 20, that onActivityStarted sends on the first start; appBackground
        // mirrors it with code 21.
        handler.sendMessage(handler.obtainMessage(20));
    }

    /**
     * 通知应用进入后台
     */
    public void appBackground() {
        handler.sendMessage(handler.obtainMessage(21));
    }

    /**
     * Each method validates its input and posts to the shared handler. The map-based set/setOnce
     * use codes 28 and 30 and the single-pair forms use 29 and 31. The attribute setters build a
     * JSONObject with "$"-prefixed keys, and all of them share code 36.
     */
    private class PeopleImpl implements People {
        private static final String PEOPLE_TAG = "DA.PeopleImpl";
        @Override
        public void set(Map<String, String> profileMap) {
            if (! sanitizeProperties(profileMap)) return;
            handler.sendMessage(
                    handler.obtainMessage(28, profileMap));
        }

        /**
         * Set property.
         *
         * @param propertyName  property name
         * @param propertyValue property value
         */
        @Override
        public void set(String propertyName, String propertyValue) {
            // A null name or value drops the call; empty strings are still posted.
            if (propertyName == null || propertyValue == null) return;
            handler.sendMessage(
                    handler.obtainMessage(29,
                            new KeyValuePair<>(propertyName, propertyValue)));
        }

        /**
         * Set properties(key(property name) - value(property item)) once.
         */
        @Override
        public void setOnce(Map<String, String> profileMap) {
            if (! sanitizeProperties(profileMap)) return;
            handler.sendMessage(
                    handler.obtainMessage(30, profileMap));
        }

        /**
         * Set property once.
         *
         * @param propertyName  property name
         * @param propertyValue property value
         */
        @Override
        public void setOnce(String propertyName, String propertyValue) {
            // Same null rule as set(String, String), but with code 31 for set-once semantics.
            if (propertyName == null || propertyValue == null) return;
            handler.sendMessage(
                    handler.obtainMessage(31,
                            new KeyValuePair<>(propertyName, propertyValue)));
        }

        /**
         * Delete property.
         *
         * @param propertyName property name
         */
        @Override
        public void unset(String propertyName) {
            if (propertyName == null) return;
            // A null name is ignored; any other name is posted with code 32.
            handler.sendMessage(handler.obtainMessage(32, propertyName));
        }

        /**
         * Delete user.
         */
        @Override
        public void deleteUser() {
            // Code 33 with no payload.
            handler.sendMessage(handler.obtainMessage(33));
        }

        /**
         * Track the amount charged by users
         *
         * @param chargeAmount charge amount
         */
        @Override
        public void trackCharge(double chargeAmount) {
            // An empty map is passed so that the sanitize check in the two-argument form accepts
            // it.
            trackCharge(chargeAmount, new HashMap<String, String>());
        }

        /**
         * Track the amount charged by users
         *
         * @param chargeAmount charge amount
         * @param properties   properties.
         */
        @Override
        public void trackCharge(double chargeAmount, Map<String, String > properties) {
            // A null properties map drops the whole charge, not just the properties.
            if (!sanitizeProperties(properties)) return;
            Message message = handler.obtainMessage(34,
                    new KeyValuePair<>(chargeAmount, properties));
            handler.sendMessage(message);
        }

        /**
         * Delete local charge records.
         */
        @Override
        public void clearCharges() {
            // Code 35 with no payload.
            handler.sendMessage(handler.obtainMessage(35));
        }

        @Override
        public People setRealName(final String realName) {
           // A null name is ignored, but this still returns the People object so chains keep
           // working.
           if (realName == null) return this;
            try {
                JSONObject properties = new JSONObject();
                properties.put("$realName", realName);
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
            return this;
        }

        @Override
        public People setAccount(final String account) {
            if (account == null) return this;
            try {
                JSONObject properties = new JSONObject();
                properties.put("$account", account);
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
            return this;
        }

        @Override
        public People setGender(final int gender) {
            try {
                JSONObject properties = new JSONObject();
                // Any int is accepted and sent unchanged.
                properties.put("$gender", gender);
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
            return this;
        }


        @Override
        public People setBirthday(final Date birthday) {
            if (birthday == null) return this;
            try {
                JSONObject properties = new JSONObject();
                // A new formatter is created per call, so no SimpleDateFormat instance is shared
                // between threads. The date uses the device's default time zone, so the same
                // instant can format as different days on different devices.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                properties.put("$birthday", df.format(birthday));
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
            return this;
        }

        @Override
        public void setLocation(final String country, final String region, final String city) {
            // All three parts are required; if any is null, nothing is sent.
            if (country == null || region == null || city == null) return;
            try {
                JSONObject properties = new JSONObject();
                properties.put("$country", country);
                properties.put("$region", region);
                properties.put("$city", city);
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void setPopulationAttributes(final String account, final String realName, final Date birthday, final int gender) {
            // Account, real name and birthday are required, and gender may be any int. All four go
            // out together in one code-36 message.
            if (account == null) return;
            if (realName == null) return;
            if (birthday == null) return;
            try {
                JSONObject properties = new JSONObject();
                properties.put("$account", account);
                properties.put("$realName", realName);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                properties.put("$birthday", df.format(birthday));
                properties.put("$gender", gender);
                handler.sendMessage(
                        handler.obtainMessage(36, properties));
            } catch (JSONException e) {
                Logger.info(PEOPLE_TAG, "Exception happens when put a pair into JSONObject: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * 收集uncaught exception并后台发送
     * @see Thread.UncaughtExceptionHandler
     */
    public static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Builds the crash properties, including thread id, name and trace, and reports them
            // only if the tracker exists. It only records the crash: nothing here calls another
            // handler or ends the process. Any Throwable raised while reporting is caught and
            // logged.
            try {
                Map<String,String> exceptionProperties = new HashMap<>();
                exceptionProperties.put("name", e.toString());
                exceptionProperties.put("threadId", String.valueOf(thread.getId()));
                exceptionProperties.put("threadName", thread.getName());
                StringWriter  writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter( writer, true);
                e.printStackTrace( printWriter );
                printWriter.flush();
                writer.flush();
                String callstack = writer.toString();
                exceptionProperties.put("callstack", callstack);
                // getInstance takes the class lock and logs when no tracker has been enabled; the
                // crash is then not recorded.
                DATracker tracker = DATracker.getInstance();
                if (tracker != null) {
                    tracker.trackInternalEvent("da_crash", 0, 0d, 0d, "", "", exceptionProperties, false);
                }

            } catch (Throwable t) {
                Logger.info(TAG, "Error occured during track uncaught exception");
            }
        }
    }
}
