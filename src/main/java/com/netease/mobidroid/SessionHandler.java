/*
 * Runs on the looper DATracker gives it and owns all session, user and property state, so each
 * message case changes that state one at a time. Every tracked item is built by record from the
 * device info plus session, user and network fields. store then writes it to the events table and
 * may start an upload. upload reschedules itself through MSG_FLUSH. Message 0 has to be handled
 * before any record is built, because record copies deviceInfo and only message 0 sets it.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.netease.mobidroid.common.KeyValuePair;
import com.netease.mobidroid.common.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker's worker: each message number DATracker sends is one call, run in order on the
 * worker thread. Records are stored with the device's info and uploaded to the collector.
 */
public class SessionHandler extends Handler {
    private static final String TAG = "DA.SessionHandler";
    /**
     * A resume this long after the last pause closes the session and starts a new one.
     */
    static final long SESSION_TIMEOUT_MS = 30000;
    /**
     * System property with the collector's address, for a run that replaces the collector.
     */
    public static final String RECEIVER_PROPERTY = "analytics.receiver";
    /**
     * The upload the flush interval schedules; DATracker's own numbers stop at 41.
     */
    private static final int MSG_FLUSH = 100;

    private final Context context;
    private final String appKey;
    private final String deviceId;
    private final String channel;
    private final DAClient client;
    private final DatabaseHelper database;
    /**
     * Both flags start from the constructor and change only through messages 15 and 16.
     */
    private boolean autoUpload;
    private boolean sendOnWifiOnly;
    /**
     * Built by message 0 and copied as the base of every record. It is used only on the worker
     * thread.
     */
    private JSONObject deviceInfo;

    /**
     * Volatile because getUserId may be called from outside the worker thread while messages 10
     * and 11 change the value there.
     */
    private volatile String userId;
    private String customId;
    /**
     * Null while no session is open; resume opens one and closeSession clears it.
     */
    private String sessionUuid;
    private long sessionStartTime;
    /**
     * Zero means no pause is pending. pause sets it, and resume and closeSession reset it.
     */
    private long pausedTime;
    /**
     * The attributes of the latest pause, sent with the session's close record.
     */
    private Map<String, String> closeAttributes;
    /**
     * The screen from the previous message 18, used as the referrer of the next one; null before
     * the first.
     */
    private String lastScreen;
    /**
     * Keyed by event id. track removes a timer when its event is stored, so each timer times one
     * occurrence.
     */
    private final Map<String, DATracker.EventTimer> eventTimers = new ConcurrentHashMap<>();
    /**
     * Wrapped in a synchronized map because getSuperProperties copies it from other threads while
     * the worker writes to it.
     */
    private final Map<String, String> superProperties = Collections.synchronizedMap(new HashMap<String, String>());

    public SessionHandler(Context context, String appKey, String deviceIdOrAppKey, String channel, Looper looper,
                          boolean autoUpload, boolean sendOnWifiOnly, DAClient client, AbTestCache abTestCache) {
        super(looper);
        this.context = context;
        this.appKey = appKey;
        // An empty or null id in the configuration falls back to the stored device id, or to a
        // newly made one.
        this.deviceId = TextUtils.isEmpty(deviceIdOrAppKey) ? DeviceIdProvider.getDeviceId(context) : deviceIdOrAppKey;
        this.channel = channel;
        this.autoUpload = autoUpload;
        this.sendOnWifiOnly = sendOnWifiOnly;
        this.client = client;
        this.database = DatabaseHelper.getInstance(context);
        CrashHandler.getInstance().init(context);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect later track calls.
     */
    public Map<String, DATracker.EventTimer> getEventTimers() {
        return eventTimers;
    }

    public Map<String, String> getSuperProperties() {
        // Copying while holding the map's lock gives the caller a consistent snapshot, even while
        // the worker is writing.
        synchronized (superProperties) {
            return new HashMap<>(superProperties);
        }
    }

    public String getUserId() {
        return userId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // Only JSONException is caught; it is logged and the message is dropped.
        try {
            switch (msg.what) {
                // deviceInfo is built before closeLeftSession, because the close record for the
                // last run is built from it.
                case 0:
                    deviceInfo = deviceInfo();
                    closeLeftSession();
                    scheduleUpload();
                    break;
                // The obj of messages 1 and 5 becomes the attributes of a new session's start
                // record.
                case 1:
                case 5:
                    resume((Map<String, String>) msg.obj);
                    break;
                case 2:
                    pause((Map<String, String>) msg.obj);
                    break;
                case 3:
                // Message 3 is an explicit flush and MSG_FLUSH is the timed one. Both go through
                // upload, which restarts the timer.
                case MSG_FLUSH:
                    upload();
                    break;
                case 4:
                    track((EventRecord) msg.obj);
                    break;
                case 8:
                    // mobile campaign: deprecated, nothing left to do
                    break;
                // Login sets the id before tracking, so the login record carries it. Logout tracks
                // first and clears the id after, so the logout record carries it too.
                case 10:
                    userId = (String) msg.obj;
                    trackInternal(Constants.LOGIN_EVENT, null);
                    break;
                case 11:
                    trackInternal(Constants.LOGOUT_EVENT, null);
                    userId = null;
                    break;
                case 12:
                    trackInternal(Constants.START_MISSION_EVENT, Collections.singletonMap("missionId", (String) msg.obj));
                    break;
                case 13:
                    trackInternal(Constants.COMPLETE_MISSION_EVENT, Collections.singletonMap("missionId", (String) msg.obj));
                    break;
                case 14: {
                    KeyValuePair<String, String> mission = (KeyValuePair<String, String>) msg.obj;
                    Map<String, String> properties = new HashMap<>();
                    properties.put("missionId", mission.getKey());
                    properties.put("reason", mission.getValue());
                    trackInternal(Constants.FAIL_MISSION_EVENT, properties);
                    break;
                }
                // Turning auto-upload off removes the pending timed flush, and turning it on
                // starts a fresh interval.
                case 15:
                    autoUpload = (Boolean) msg.obj;
                    scheduleUpload();
                    break;
                case 16:
                    sendOnWifiOnly = (Boolean) msg.obj;
                    break;
                case 17: {
                    KeyValuePair<Double, Double> location = (KeyValuePair<Double, Double>) msg.obj;
                    Map<String, String> properties = new HashMap<>();
                    properties.put(Constants.LATITUDE, String.valueOf(location.getKey()));
                    properties.put(Constants.LONGITUDE, String.valueOf(location.getValue()));
                    trackInternal(Constants.LOCATION_EVENT, properties);
                    break;
                }
                // The referrer is read before lastScreen moves on. For screens A then B, B is
                // stored with referrer A, and A with none.
                case 18: {
                    Map<String, String> properties = new HashMap<>();
                    properties.put(Constants.SCREEN_NAME_KEY, (String) msg.obj);
                    properties.put(Constants.REFERRER_KEY, lastScreen);
                    lastScreen = (String) msg.obj;
                    track(new EventRecord(Constants.PAGE_VIEW_EVENT, Constants.SCREEN_EVENT_NAME, 0, 0d, 0d, "", "", properties, false));
                    break;
                }
                // A new timer for the same event id replaces the running one.
                case 19: {
                    KeyValuePair<String, TimeUnit> timer = (KeyValuePair<String, TimeUnit>) msg.obj;
                    eventTimers.put(timer.getKey(), new DATracker.EventTimer(timer.getValue()));
                    break;
                }
                // Restarts every timer's clock, then resumes, which may close a session left
                // paused longer than the timeout.
                case 20:
                    for (DATracker.EventTimer timer : eventTimers.values()) {
                        timer.setStartTime(System.currentTimeMillis());
                    }
                    resume(null);
                    break;
                // Adds the time since each timer started to its total, and closes the session at
                // once without waiting for the timeout. For example, a start at 1000 ms and this
                // message at 4000 ms adds 3000.
                case 21:
                    for (DATracker.EventTimer timer : eventTimers.values()) {
                        timer.setEventAccumulatedDuration(timer.getEventAccumulatedDuration()
                                + System.currentTimeMillis() - timer.getStartTime());
                    }
                    closeSession();
                    break;
                case 22:
                    eventTimers.clear();
                    break;
                // Message 23 overwrites existing keys; message 24 adds only keys not yet present.
                case 23:
                    superProperties.putAll((Map<String, String>) msg.obj);
                    break;
                case 24:
                    for (Map.Entry<String, String> property : ((Map<String, String>) msg.obj).entrySet()) {
                        if (!superProperties.containsKey(property.getKey())) {
                            superProperties.put(property.getKey(), property.getValue());
                        }
                    }
                    break;
                case 25:
                    superProperties.remove(msg.obj);
                    break;
                case 26:
                    superProperties.clear();
                    break;
                // Cases 28 to 36 all become one user-profile event, whose TYPE_KEY attribute names
                // the profile operation.
                case 28:
                    profile(Constants.PROFILE_SET_EVENT, (Map<String, String>) msg.obj);
                    break;
                case 29:
                    profile(Constants.PROFILE_SET_EVENT, pair((KeyValuePair<String, String>) msg.obj));
                    break;
                case 30:
                    profile(Constants.PROFILE_SET_ONCE_EVENT, (Map<String, String>) msg.obj);
                    break;
                case 31:
                    profile(Constants.PROFILE_SET_ONCE_EVENT, pair((KeyValuePair<String, String>) msg.obj));
                    break;
                case 32:
                    profile(Constants.PROFILE_UNSET_EVENT, Collections.singletonMap((String) msg.obj, Constants.EMPTY_STRING));
                    break;
                case 33:
                    profile(Constants.PROFILE_DELETE_EVENT, null);
                    break;
                // The amount and the current time are put over the caller's map, so keys of those
                // names in it are replaced.
                case 34: {
                    KeyValuePair<Double, Map<String, String>> charge = (KeyValuePair<Double, Map<String, String>>) msg.obj;
                    Map<String, String> properties = new HashMap<>(charge.getValue());
                    properties.put(Constants.AMOUNT_KEY, String.valueOf(charge.getKey()));
                    properties.put(Constants.TIME_KEY, String.valueOf(System.currentTimeMillis()));
                    profile(Constants.PROFILE_CHARGES_EVENT, properties);
                    break;
                }
                case 35:
                    profile(Constants.PROFILE_CHARGES_CLEAR_EVENT, null);
                    break;
                case 36:
                    profile(Constants.PROFILE_COMMON_EVENT, toMap((JSONObject) msg.obj));
                    break;
                // An H5 event as AppWebViewInterface passes it. A missing eventId becomes the
                // empty string, and attribute values are turned into strings.
                case 38: {
                    JSONObject h5 = new JSONObject((String) msg.obj);
                    track(new EventRecord(Constants.EVENT_CODE, h5.optString(Constants.EVENT_ID), 0, 0d, 0d, "", "",
                            toMap(h5.optJSONObject(Constants.ATTRIBUTES)), false));
                    break;
                }
                case 39:
                    customId = (String) msg.obj;
                    break;
                case 41:
                    trackInternal(Constants.ORDER_PAY_EVENT, (Map<String, String>) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot handle message " + msg.what, e);
        }
    }

    /**
     * A resume more than 30 s after a pause closes the old session first. A pause at 10000 ms
     * followed by a resume at 45000 ms closes it; a resume at 35000 ms keeps it. A new session is
     * opened only when none is open, and its da_session row lets the next run close it if this one
     * is killed.
     */
    private void resume(Map<String, String> attributes) throws JSONException {
        long now = System.currentTimeMillis();
        // Because pausedTime is 0 when no pause is pending, repeated resumes without a pause never
        // close the session.
        if (sessionUuid != null && pausedTime > 0 && now - pausedTime > SESSION_TIMEOUT_MS) {
            closeSession();
        }
        if (sessionUuid == null) {
            sessionUuid = UUID.randomUUID().toString();
            sessionStartTime = now;
            database.saveSession(sessionUuid, now);
            JSONObject record = record(Constants.SESSION_EVENT_CODE, null, attributes);
            record.put(Constants.SESSION_START_TIME, now);
            store(record);
        }
        // Clearing the pause means a later close uses the current time, unless a new pause comes
        // first.
        pausedTime = 0;
    }

    /**
     * Only marks the pause; the session closes later on a late resume, on message 21, or at the
     * next start. The pause time goes to session_last_time so that the next start closes the
     * session at this moment.
     */
    private void pause(Map<String, String> attributes) {
        pausedTime = System.currentTimeMillis();
        closeAttributes = attributes;
        database.update("da_session", "session_last_time", String.valueOf(pausedTime));
    }

    private void closeSession() throws JSONException {
        if (sessionUuid == null) return;
        // The close time is the pending pause if there is one, otherwise now.
        storeClose(sessionUuid, sessionStartTime, pausedTime > 0 ? pausedTime : System.currentTimeMillis(), closeAttributes);
        database.clearSession();
        // Clearing the id lets the next resume open a new session.
        sessionUuid = null;
        pausedTime = 0;
        closeAttributes = null;
    }

    /**
     * A session the last run left open (killed, or crashed: CrashHandler marks it) is closed at
     * its last pause.
     */
    private void closeLeftSession() throws JSONException {
        Cursor session = database.getSession();
        try {
            if (session.moveToFirst()) {
                // With no column list, the query returns the columns in CREATE TABLE order, so
                // indexes 0 to 3 are uuid, start time, last time and start type.
                String startType = session.getString(3);
                // The close time is session_last_time, which saveSession sets to the start time. A
                // session never paused therefore closes with zero length.
                storeClose(session.getString(0), session.getLong(1), session.getLong(2),
                        startType == null ? null : Collections.singletonMap("sessionStartType", startType));
            }
        } finally {
            session.close();
        }
        // Cleared even when no row was found; this run's session row is written by its first
        // resume.
        database.clearSession();
    }

    private void storeClose(String uuid, long startTime, long closeTime, Map<String, String> attributes) throws JSONException {
        JSONObject record = record(Constants.CLOSE_EVENT_CODE, null, attributes);
        record.put(Constants.SESSION_UUID, uuid);
        record.put(Constants.SESSION_START_TIME, startTime);
        record.put(Constants.SESSION_CLOSE_TIME, closeTime);
        // Length in milliseconds: a start at 5000 and a close at 65000 give 60000.
        record.put(Constants.SESSION_TOTAL_LENGTH, closeTime - startTime);
        store(record);
    }

    private void trackInternal(String eventId, Map<String, String> properties) throws JSONException {
        track(new EventRecord(Constants.IE_EVENT_CODE, eventId, 0, 0d, 0d, "", "", properties, false));
    }

    private void profile(String type, Map<String, String> profile) throws JSONException {
        // A null profile, as for messages 33 and 35, gives a map holding only the type.
        Map<String, String> properties = profile == null ? new HashMap<String, String>() : new HashMap<>(profile);
        properties.put(Constants.TYPE_KEY, type);
        trackInternal(Constants.USER_PROFILE_EVENT, properties);
    }

    /**
     * An event gets the super properties under its own, and the time of its timer, if one runs.
     */
    private void track(EventRecord event) throws JSONException {
        // Super properties go in first, so the event's own keys win on a clash. A super property
        // channel=a and an event property channel=b store b.
        Map<String, String> attributes = new HashMap<>(superProperties);
        if (event.properties != null) attributes.putAll(event.properties);
        JSONObject record = record(event.type, event.eventId, attributes);
        record.put(Constants.OCCUR_TIME, event.occurTime);
        record.put("qty", event.qty);
        record.put("primaryValue", event.primaryValue);
        record.put("secondaryValue", event.secondaryValue);
        record.put(Constants.CATEGORY, event.sValue);
        record.put(Constants.LABEL, event.segmentation);
        // Removing the timer means only the first occurrence of an event after its timer starts
        // gets a cost time.
        DATracker.EventTimer timer = eventTimers.remove(event.eventId);
        if (timer != null) {
            record.put(Constants.COST_TIME, timer.getElapsedDuration());
        }
        store(record);
        // ignoreBatchSwitch forces an upload after this one record, even when auto-upload is off.
        if (event.ignoreBatchSwitch) upload();
    }

    private JSONObject record(String type, String eventId, Map<String, String> attributes) throws JSONException {
        // Copies deviceInfo through its JSON string, so the puts below never change the shared
        // device info.
        JSONObject record = new JSONObject(deviceInfo.toString());
        record.put(Constants.DATA_TYPE_KEY, type);
        // org.json's put with a null value removes the key, so a null eventId, session, user or
        // custom id is left out of the record.
        record.put(Constants.EVENT_ID, eventId);
        record.put(Constants.OCCUR_TIME, System.currentTimeMillis());
        record.put(Constants.SESSION_UUID, sessionUuid);
        record.put(Constants.USER_ID, userId);
        record.put(Constants.CUSTOM_UDID, customId);
        record.put(Constants.DEVICE_NETWORK, networkType());
        record.put(Constants.ATTRIBUTES, attributes == null ? new JSONObject() : new JSONObject(attributes));
        return record;
    }

    private void store(JSONObject record) throws JSONException {
        long count = database.addEvent(record.toString());
        // With a bulk size of 50, for example, storing the 50th waiting record starts an upload
        // right away.
        if (autoUpload && count >= DAConfig.getInstance().getFlushBulkSize()) {
            upload();
        }
    }

    private void scheduleUpload() {
        // Removing first keeps at most one timed flush pending.
        removeMessages(MSG_FLUSH);
        if (autoUpload) {
            sendEmptyMessageDelayed(MSG_FLUSH, DAConfig.getInstance().getFlushInterval());
        }
    }

    /**
     * Sends the stored records in batches; a failed batch stays stored for the next upload.
     */
    private void upload() throws JSONException {
        // Rescheduled first, so the timer keeps running even when this upload waits for Wi-Fi or
        // fails.
        scheduleUpload();
        if (sendOnWifiOnly && !"WIFI".equals(networkType())) {
            Logger.info(TAG, "Not on Wi-Fi; the upload waits");
            return;
        }
        // A set system property replaces the collector address.
        String url = System.getProperty(RECEIVER_PROPERTY, Constants.RECEIVER_URL);
        // Sends batches until the table is empty. Each batch is deleted only after its post
        // succeeds, so a failure leaves it and the later rows stored.
        while (true) {
            JSONArray records = new JSONArray();
            long lastId = 0;
            Cursor cursor = database.getEvents(Constants.DEFAULT_BATCH_LIMIT);
            try {
                while (cursor.moveToNext()) {
                    lastId = cursor.getLong(0);
                    records.put(new JSONObject(cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
            if (records.length() == 0) break;
            try {
                client.post(url, new JSONObject().put(Constants.RECORDS, records).toString());
            } catch (IOException e) {
                Logger.warn(TAG, "Upload failed; the records stay for the next upload", e);
                // Returning here skips the last-upload time, which is set only when every batch
                // went out.
                return;
            }
            database.deleteEvents(lastId);
        }
        DAConfig.getInstance().setLastUploadTime(System.currentTimeMillis());
    }

    private String networkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A missing or disconnected network counts as NONE; any connected type other than Wi-Fi
        // counts as MOBILE.
        if (network == null || !network.isConnected()) return "NONE";
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /**
     * Collects device fields that stay the same for the run. Missing package info only leaves
     * APP_VERSION out.
     */
    private JSONObject deviceInfo() throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        info.put(Constants.APP_KEY, appKey);
        try {
            info.put(Constants.APP_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "No package info", e);
        }
        info.put(Constants.APP_CHANNEL, channel);
        info.put(Constants.SDK_VERSION_KEY, Constants.SDK_VERSION_NAME);
        info.put(Constants.SDK_TYPE_KEY, Constants.SDK_TYPE_NATIVE_ANDROID);
        info.put(Constants.DEVICE_UDID, deviceId);
        info.put(Constants.DEVICE_PLATFORM, Constants.PLATFORM_ANDROID);
        info.put(Constants.DEVICE_OS_VERSION, Build.VERSION.RELEASE);
        info.put(Constants.DEVICE_MODEL, Build.MODEL);
        info.put(Constants.DEVICE_MANUFACTURER, Build.MANUFACTURER);
        info.put(Constants.DEVICE_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
        info.put(Constants.LOCALE_LANGUAGE, Locale.getDefault().getLanguage());
        info.put(Constants.LOCALE_COUNTRY, Locale.getDefault().getCountry());
        info.put(Constants.TIME_ZONE, TimeZone.getDefault().getID());
        return info;
    }

    private static Map<String, String> pair(KeyValuePair<String, String> pair) {
        return Collections.singletonMap(pair.getKey(), pair.getValue());
    }

    /**
     * Values are turned into strings with optString. A null object gives an empty map, so an H5
     * event without attributes stores an empty object.
     */
    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
