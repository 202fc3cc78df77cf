/*
 * Connects the app's activity lifecycle to an editor WebSocket session. An ActivityObserver
 * registered on the Application tracks resumed activities and drives a RefreshTask. That task
 * polls DAConfig for the visual host and posts MSG_CONNECT to a handler on its own HandlerThread.
 * ViewCrawlerHandler owns the EditorConnection and an EditorManager, and does every step as a
 * Message on that looper: connecting, forwarding snapshots, screen changes and config payloads.
 * EditorCallbackHandler turns connection callbacks back into messages on the same handler and uses
 * the static retry fields to decide whether a closed socket is reopened thirty seconds later.
 * disconnect tears all of this down and quits the looper, so later messages to the handler are not
 * processed.
 */
package com.netease.mobidroid.editor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.common.ActivityUtils;
import com.netease.mobidroid.common.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCrawler implements CrawlerService {
    private static final String TAG = "DA.ViewCrawler";

    /**
     * The single worker handler; the public methods only enqueue messages on it, so the connection
     * is opened, used and closed on the crawler thread.
     */
    private final ViewCrawlerHandler handler;
    private final ActivityObserver lifecycleObserver;
    private HandlerThread crawlerThread;
    /**
     * Holds the first non-empty URL passed to setServerUrl; connect() takes its URL from
     * MSG_CONNECT instead.
     */
    private String serverUrl = null;
    private String projectId;
    /**
     * Static, so shared by every instance and written directly from the connection callbacks;
     * false stops onClosed from scheduling another reconnect.
     */
    private static boolean retryConnect = true;
    /**
     * Counts the reconnects scheduled since the last successful open.
     */
    private static int retryTimes = 0;

    /**
     * 40 retries 30 s apart allow about 20 minutes of reconnect attempts after a 1005 close.
     */
    private static final int MAX_RETRY_TIMES = 40;
    private static final long RETRY_INTERVAL_MS = 30 * 1000;

    /**
     * Holds only non-child resumed activities; when a pause empties it, polling stops.
     */
    private final ActivitySet<Activity> activityStacks = new ActivitySet<>();
    private final HashSet<Activity> resumedActivities = new HashSet<>();
    private final HashSet<String> watchedPages = new HashSet<>(); // 都是界面 类名

    /**
     * MSG_MESSAGE carries a ready string straight to sendToEditor, while MSG_DISCONNECT runs the
     * full teardown in handleDisconnect.
     */
    public static final int MSG_DISCONNECT = 4;
    public static final int MSG_MESSAGE = 13;

    /**
     * Each code maps to one case in handleMessage, and msg.obj holds a String (URL, snapshot text
     * or page name) or a JSONObject, depending on the code.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_CONNECTION_CLOSED = 3;
    private static final int MSG_SCREEN_SNAPSHOT = 7;
    private static final int MSG_RETRY_CONNECT = 8;
    private static final int MSG_PICK_ONE = 9;
    private static final int MSG_SNAPSHOT_CONFIG = 10;
    private static final int MSG_SCREEN_CHANGE = 11;
    private static final int MSG_EVENT_CONFIG = 12;

    /**
     * Once a host is known, MSG_CONNECT is posted again every 30 s; connect() returns early while
     * connected, so repeats only reopen a dropped socket.
     */
    private static final int POLL_INTERVAL_MS = 30000;
    private static final int HEARTBEAT_INTERVAL_MS = 5000;
    /**
     * WebSocket close code for "no status received"; only closes with this code are retried.
     */
    private static final int CLOSE_CODE_NO_STATUS = 1005;

    /**
     * Builds the observer before the handler because the handler needs it, then binds the
     * RefreshTask to the handler; the lifecycle callbacks are registered last, once that task
     * exists.
     */
    public ViewCrawler(Context context, String appKey) {
        projectId = appKey;
        crawlerThread = DATracker.makeHandlerThread("ViewCrawler");
        lifecycleObserver = new ActivityObserver();
        handler = new ViewCrawlerHandler(crawlerThread.getLooper(), lifecycleObserver);
        lifecycleObserver.setHandler(handler);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleObserver);
    }

    @Override
    public void start() {
        // Marks the observer started and posts the first poll to the crawler thread.
        lifecycleObserver.startRefresh();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        // The first non-null, non-empty URL sticks and later calls never replace it; the warning
        // is logged on every call while no URL has been accepted.
        if (null == this.serverUrl && null != serverUrl && serverUrl.length() > 0) {
            this.serverUrl = serverUrl;
            Logger.info(TAG, "Gets VTrack server URL '" + this.serverUrl + "' from configure.");
        }

        if (null == this.serverUrl) {
            Logger.warn(TAG, "Unknown VTrack server URL.");
        }
    }

    @Override
    public void disconnect() {
        // Teardown runs later on the crawler thread, not in the caller.
        handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
    }

    @Override
    public boolean isConnected() {
        // Reads the handler's connection field from the calling thread; it is null until the first
        // connect() succeeds.
        return null != handler && null != handler.connection && handler.connection.isConnected();
    }

    @Override
    public void onWebSocketClosed() {

    }

    @Override
    public void sendMessage(String message) {
        if (null != handler) {
            // Goes through MSG_SCREEN_SNAPSHOT to EditorManager.applyText, not straight onto the
            // socket.
            handler.obtainMessage(MSG_SCREEN_SNAPSHOT, message).sendToTarget();
        }
    }

    @Override
    public void sendScreenChange(String screenName) {
        if (null != handler) {
            handler.obtainMessage(MSG_SCREEN_CHANGE, screenName).sendToTarget();
        }
    }

    @Override
    public void sendSnapshotConfig(JSONObject jsonObject) {
        if (null != handler) {
            // The config object travels as MSG_EVENT_CONFIG and ends in applyPayload.
            handler.obtainMessage(MSG_EVENT_CONFIG, jsonObject).sendToTarget();
        }
    }

    /**
     * Turns EditorConnection events into messages on the crawler handler; only the retry
     * bookkeeping is done here, on the static fields.
     */
    private static class EditorCallbackHandler implements EditorConnection.Listener {
        private Handler handler;

        EditorCallbackHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onDisconnected() {
            handler.obtainMessage(MSG_CONNECTION_CLOSED).sendToTarget();
        }

        @Override
        public void onVersion(JSONObject jsonObject) {
            handler.obtainMessage(MSG_PICK_ONE, jsonObject).sendToTarget();
        }

        @Override
        public void onCloseRequested() {
            // Clearing the flag first means the close that follows this request schedules no
            // reconnect.
            retryConnect = false;
            handler.obtainMessage(MSG_DISCONNECT).sendToTarget();
        }

        @Override
        public void onConnected() {
            Logger.info("EditorConnection.Editor", "onWebSocketOpen");
            // Resetting on every successful open gives a later drop the full 40 retries again.
            retryTimes = 0;
            retryConnect = true;
        }

        @Override
        public void onClosed(int code) {
            Logger.info("EditorConnection.Editor", "onWebSocketClose; mIsRetryConnect=" + retryConnect + ";mCurrentRetryTimes=" + retryTimes);
            // Any close code other than 1005 ends retrying and resets the count.
            if (code != CLOSE_CODE_NO_STATUS) {
                retryConnect = false;
                retryTimes = 0;
                return;
            }
            // Trace: each 1005 close schedules a retry and increments the count, so after 40
            // scheduled retries the count is 40 and the next close stops retrying.
            if (retryTimes >= MAX_RETRY_TIMES) {
                retryConnect = false;
            }
            if (retryConnect) {
                Message msg = handler.obtainMessage(MSG_RETRY_CONNECT);
                // MSG_RETRY_CONNECT reuses the URL stored by the last MSG_CONNECT.
                handler.sendMessageDelayed(msg, RETRY_INTERVAL_MS);
                retryTimes++;
            }
        }

        @Override
        public void onVersionChange(JSONObject jsonObject) {
            handler.obtainMessage(MSG_SNAPSHOT_CONFIG, jsonObject).sendToTarget();
        }

        @Override
        public long getHeartbeatInterval() {
            return HEARTBEAT_INTERVAL_MS;
        }

        @Override
        public String getHeartbeatMessage() {
            return "{\"type\": \"heart_beat\"}";
        }
    }

    /**
     * Holds the connection and the EditorManager; handleMessage and every handler method run on
     * the crawler looper.
     */
    private static class ViewCrawlerHandler extends Handler {
        private EditorManager messenger;
        private EditorConnection connection;
        private String url;
        private ActivityObserver observer;
        private Handler mainHandler;

        @Deprecated
        public ViewCrawlerHandler(Context context, Looper looper, EditorManager messenger, ActivityObserver observer) {
            super(looper);
            this.messenger = messenger;
            this.observer = observer;
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * The EditorManager is built with this handler, so it shares the crawler looper.
         */
        public ViewCrawlerHandler(Looper looper, ActivityObserver observer) {
            super(looper);
            this.observer = observer;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.messenger = new EditorManager(this);
        }

        public EditorManager getMessenger() {
            return messenger;
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown codes fall through to default and are ignored.
            switch (msg.what) {
                case MSG_CONNECT:
                    // The URL is stored before connecting so that later MSG_RETRY_CONNECT messages
                    // can reuse it; each poll refreshes it with the current host.
                    this.url = (String) msg.obj;
                    connect();
                    break;
                case MSG_RETRY_CONNECT:
                    connect();
                    break;
                case MSG_DISCONNECT:
                    handleDisconnect();
                    break;
                case MSG_CONNECTION_CLOSED:
                    onConnectionClosed();
                    break;
                case MSG_SCREEN_SNAPSHOT:
                    handleScreenSnapshot((String) msg.obj);
                    break;
                case MSG_PICK_ONE:
                    handlePickOne((JSONObject) msg.obj);
                    break;
                case MSG_SNAPSHOT_CONFIG:
                    handleSnapshotConfig((JSONObject) msg.obj);
                    break;
                case MSG_SCREEN_CHANGE:
                    handleScreenChange((String) msg.obj);
                    break;
                case MSG_EVENT_CONFIG:
                    handleEventConfig((JSONObject) msg.obj);
                    break;
                case MSG_MESSAGE:
                    sendToEditor((String) msg.obj);
                    break;
                default:
                    break;
            }
        }

        private void handleScreenChange(String pageInfo) {
            if (connection == null || !connection.isConnected()) {
                Logger.error(TAG, "Can not connect.");
                return;
            }
            // A snapshot is captured and sent only when hasFileChanged reports a change for this
            // page; otherwise nothing goes out.
            if (messenger.hasFileChanged(pageInfo)) {
                String message = messenger.captureSnapshot(pageInfo);
                sendToEditor(message);
            } else {
                Logger.error(TAG, "Screen does not change.");
            }

        }

        private void sendToEditor(String message) {
            if (connection == null || !connection.isConnected()) {
                Logger.error(TAG, "Can not connect.");
                return;
            }
            // TextUtils.isEmpty is true for both null and "", so neither is sent.
            if (!TextUtils.isEmpty(message)) {
                connection.sendMessage(message);
                Logger.error(TAG, "Message is: " + message);
            } else {
                Logger.error(TAG, "Message is null.");
            }
        }

        private void handlePickOne(JSONObject jsonObject) {
            // A version change is applied only while connected, whereas the snapshot and event
            // configs below are applied whether or not a connection exists.
            if (connection == null || !connection.isConnected()) {
                Logger.warn(TAG, "pickOneVersion failed: NO connection ....");
                return;
            }
            messenger.applyVersionChange(jsonObject);
        }

        private void handleSnapshotConfig(JSONObject jsonObject) {
            messenger.applyEdit(jsonObject);
        }

        private void handleEventConfig(JSONObject jsonObject) {
            messenger.applyPayload(jsonObject);
        }

        private void handleScreenSnapshot(String message) {
            messenger.applyText(message);
        }

        /**
         * Stores the whole list as experiments and picks its first entry in cache mode; an empty
         * list makes getJSONObject(0) throw JSONException, which is logged.
         */
        @Deprecated
        private void handleVersionList(JSONObject jsonObject) {
            try {
                JSONArray variantArray = jsonObject.getJSONArray("versionList");
                DAConfig.getInstance().setExperiments(variantArray);
                final JSONObject variantJson = variantArray.getJSONObject(0);
                pickVersion(variantJson, true);
            } catch (JSONException e) {
                Logger.warn(TAG, "pickOneVersion failed", e);
            }
        }

        @Deprecated
        private void pickVersion(JSONObject jsonObject, boolean useCacheMode) {
            try {
                connection.sendMessage(messenger.buildMessage("version_change", jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DAConfig.getInstance().setCommonProperties(jsonObject);
            if (!useCacheMode) {
                scheduleVersionChange(jsonObject);
            }
        }

        @Deprecated
        private void scheduleVersionChange(final JSONObject jsonObject) {
            DAConfig.getInstance().setCommonProperties(jsonObject);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messenger.notifyVersionChanged(jsonObject);
                }
            }, 200L);
        }

        private void connect() {
            // The early return keeps the 30-second MSG_CONNECT posts from opening duplicate
            // connections.
            if (connection != null && connection.isConnected()) {
                Logger.info(TAG, "The VTrack server has been connected.");
                return;
            }
            if (url == null) {
                return;
            }
            Logger.info(TAG, "Connecting to the VTrack server with " + url);
            try {
                // On either failure the manager is stopped but no retry is scheduled here; while
                // polling continues, the next MSG_CONNECT within 30 s tries again.
                connection = new EditorConnection(new URI(url), new EditorCallbackHandler(this), this);
            } catch (URISyntaxException e) {
                Logger.error(TAG, "Error parsing URI " + url + " for VTrack websocket", e);
                reportConnectFailure();
            } catch (EditorConnection.ConnectionException e) {
                Logger.error(TAG, "Error connecting to URI " + url, e);
                reportConnectFailure();
            }
        }

        private void reportConnectFailure() {
            messenger.stop();
        }

        private void onConnectionClosed() {
            Logger.info(TAG, "VTrack server connection closed.");
            // Only the manager is closed; the handler and its looper stay alive so a scheduled
            // retry can still reconnect.
            messenger.close();
        }

        private void handleDisconnect() {
            Logger.warn(TAG, "We close and call handleDisconnect");
            // With no connection ever made, nothing is torn down and polling keeps running.
            if (connection == null) {
                return;
            }
            // Polling stops before the socket closes, so no new MSG_CONNECT reopens it;
            // removeCallbacksAndMessages then drops queued work, including delayed retries, and
            // quitSafely finally ends the thread.
            observer.stopRefresh();
            connection.close();
            removeCallbacksAndMessages(null);
            DAConfig.getInstance().setExperiments(null);
            DAConfig.getInstance().setCommonProperties(null);
            DATracker.getInstance().releaseVTrack();
            messenger.close();
            getLooper().quitSafely();
        }
    }

    /**
     * Android calls these callbacks on the main thread; the observer updates the outer sets and
     * starts or stops polling from there.
     */
    private class ActivityObserver implements Application.ActivityLifecycleCallbacks {
        private boolean isStarted = false;
        private RefreshTask refreshTask;

        public ActivityObserver() {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            sendActivityConfig(activity);
            // Polling restarts on resume only after start(); startPolling does nothing if the loop
            // is already running.
            if (isStarted && refreshTask != null) {
                refreshTask.startPolling();
            }
            // Child activities hosted inside another activity are left out of both sets.
            if (!activity.isChild()) {
                resumedActivities.add(activity);
                activityStacks.add(activity);
            }
            for (String eachClazz : watchedPages) {
                if (eachClazz.equals(activity.getClass().getCanonicalName())) {

                    break;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        /**
         * Stores the resumed activity in the manager's core context, then, in the debug mode, may
         * post a config message for it.
         */
        private void sendActivityConfig(Activity activity) {
            try {
                handler.getMessenger().getCore().getContext().activity = activity;
                final String mode = "abtest_visual";
                // Only for the debug mode "abtest_visual" (the app key). The app secret then
                // selects its type, "config" or "debug".
                if (mode.equals(DAConfig.getInstance().getAppKey())) {

                    String type = DAConfig.getInstance().getAppSecret();
                    String variable;
                    JSONObject json = null;
                    if ("config".equals(type)) {
                        json = DAConfig.getInstance().getSuperProperties();
                        // An empty page id or variable skips the page match below, so the message
                        // is posted for every resumed activity.
                        variable = json.optString("pageUniqueId");
                    } else if ("debug".equals(type)) {
                        json = DAConfig.getInstance().getCommonProperties();
                        variable = json.optString("variable");
                    } else {
                        variable = "";
                    }
                    if (!TextUtils.isEmpty(variable)) {
                        if (!ActivityUtils.matchesPage(variable, activity)) {
                            return;
                        }
                    }
                    // A "config" type sends the super properties as MSG_PICK_ONE; a "debug" type
                    // sends the common properties as MSG_EVENT_CONFIG; any other type sends
                    // nothing.
                    if ("config".equals(type)) {
                        handler.obtainMessage(MSG_PICK_ONE, json).sendToTarget();
                    } else if ("debug".equals(type)) {
                        handler.obtainMessage(MSG_EVENT_CONFIG, json).sendToTarget();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a null properties object reaching optString, is caught
                // here.
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedActivities.remove(activity);
            activityStacks.remove(activity);
            // An empty set means no tracked activity is in the foreground, so polling pauses until
            // the next resume.
            if (activityStacks.isEmpty()) {
                if (refreshTask != null) {
                    refreshTask.stopPolling();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        void startRefresh() {
            this.isStarted = true;
            refreshTask.startPolling();
        }

        /**
         * Unregisters the observer so no further lifecycle events arrive; refreshTask is then
         * nulled, so the null check in onActivityResumed keeps polling off.
         */
        void stopRefresh() {
            this.isStarted = false;
            if (refreshTask != null) {
                refreshTask.stopPolling();
            }
            Application application = (Application) DATracker.getInstance().getContext().getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(this);
            refreshTask = null;
        }

        /**
         * Called once from the constructor to bind the polling task to the crawler handler.
         */
        private void setHandler(Handler handler) {
            refreshTask = new RefreshTask(handler);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    }

    /**
     * Posted to the crawler handler, so run() executes on the crawler thread, while startPolling
     * and stopPolling are called from the main thread; hence the volatile flag.
     */
    private static class RefreshTask implements Runnable {
        Handler handler;
        private volatile boolean stopped = true;

        public RefreshTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            String vtrackHost = DAConfig.getInstance().getVisualHost();
            // No host configured yet: check again in 3 s without connecting.
            if (vtrackHost == null) {
                handler.postDelayed(this, 3000);
            } else {
                handler.obtainMessage(MSG_CONNECT, vtrackHost).sendToTarget();
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }

        public void startPolling() {
            // Posting only when stopped keeps repeated resumes from stacking copies of the loop.
            if (stopped) {
                stopped = false;
                handler.post(this);
            }
        }

        public void stopPolling() {
            // The flag stops a run already in progress from re-posting itself, and the removals
            // drop any queued run and pending MSG_CONNECT.
            stopped = true;
            handler.removeMessages(MSG_CONNECT);
            handler.removeCallbacks(this);
        }
    }
}
