/*
 * Exercises the tracker's public API against a local collector: the three ways of enabling it,
 * session start and close timing, crash handling, every track call, user and profile calls,
 * timers, super properties, and uploads triggered by interval, by bulk, by Wi-Fi and after a
 * failure. Work handed to the tracker runs on its session handler, so tests call idle to wait for
 * everything posted so far before they move the fake clock or read state. Records are then
 * uploaded and looked up with received, which waits up to five seconds for a record whose field
 * has the given value. setUp and tearDown reset the singletons, drain the handler and stop the
 * collector so that no test sees another's records.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import collector.Collector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The analytics SDK as an app calls it, each job reaching the collector stand-in. The SDK's
 * package is instrumented so that its clock is Robolectric's; the application is a plain one, so
 * each test enables its own tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.netease.mobidroid", application = Application.class)
public class DATrackerTest {
    private Application app;
    private Collector collector;

    /** A new start of the app: the tracker and its database are made again. */
    public static void restart() throws Exception {
        // Sets each class's static field named instance to null by reflection, so the next enable
        // builds both the tracker and its database anew.
        for (Class<?> singleton : new Class<?>[]{DATracker.class, DatabaseHelper.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        restart();
        app = RuntimeEnvironment.getApplication();
        collector = Collector.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets queued work finish before the handler's remaining messages are removed.
        idle();
        DATracker.getInstance().getSessionHandler().removeCallbacksAndMessages(null);
        // Removes the crash test's default handler so that it cannot catch failures of later
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(null);
        collector.stop();
    }

    private JSONObject received(String field, String value) throws Exception {
        // A null result means no matching record arrived in time, which the assertion turns into a
        // named failure.
        JSONObject record = collector.find(field, value, 5000);
        assertNotNull(field + " " + value + " not received", record);
        return record;
    }

    private JSONObject uploaded(String eventId) throws Exception {
        DATracker.getInstance().upload();
        return received(Constants.EVENT_ID, eventId);
    }

    private static String attribute(JSONObject record, String key) throws Exception {
        // A missing attribute gives null rather than an empty string; the profile test compares
        // against that null.
        return record.getJSONObject(Constants.ATTRIBUTES).optString(key, null);
    }

    private static void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is posted behind whatever is already queued without delay, so when it
        // runs, that earlier work has run too.
        DATracker.getInstance().getSessionHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value, so their count must be even.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void enableTakesTheKeyFromResourcesAndMakesADeviceId() throws Exception {
        DATracker tracker = DATracker.enable(app);
        // A second enable returns the tracker already made instead of a new one.
        assertEquals(tracker, DATracker.enable(app));
        tracker.trackEvent("enabled");
        JSONObject record = uploaded("enabled");
        // No key is passed, so the record's key must come from the app's resources.
        assertEquals("placeholder-app-key", record.getString(Constants.APP_KEY));
        assertEquals(tracker.getDeviceId(), record.getString(Constants.DEVICE_UDID));
        assertEquals("Android", record.getString(Constants.DEVICE_PLATFORM));
        assertEquals("1.0.0", record.getString(Constants.APP_VERSION));
    }

    @Test
    public void enableWithConfigurationUploadsThroughTheCallersClient() throws Exception {
        DAConfiguration configuration = new DAConfiguration();
        configuration.channel = "store";
        configuration.deviceIdOrAppKey = "device-1";
        final String[] posted = new String[1];
        // The caller's client records each URL before it hands the post to the default client, so
        // the collector still receives the records and the URL can be checked against the
        // analytics.receiver property.
        configuration.client = (url, body) -> {
            posted[0] = url;
            return new DefaultDAClient().post(url, body);
        };
        DATracker.enableWithConfiguration(app, configuration).trackEvent("configured");
        JSONObject record = uploaded("configured");
        assertEquals("store", record.getString(Constants.APP_CHANNEL));
        assertEquals("device-1", record.getString(Constants.DEVICE_UDID));
        assertEquals(System.getProperty("analytics.receiver"), posted[0]);
    }

    @Test
    public void enableTrackerTakesTheGivenKey() throws Exception {
        // The activity is built but not set up; enableTracker only needs it as a context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DATracker.enableTracker(activity, "key-1", "secret", "channel-1", true, false).trackEvent("legacy");
        JSONObject record = uploaded("legacy");
        assertEquals("key-1", record.getString(Constants.APP_KEY));
        assertEquals("channel-1", record.getString(Constants.APP_CHANNEL));
    }

    @Test
    public void foregroundStartsASessionAndBackgroundClosesIt() throws Exception {
        DATracker tracker = DATracker.enable(app);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Setting up the activity counts one creation.
        assertEquals(1, tracker.getCreateActivityCount());
        tracker.trackEvent("inside");
        idle();
        // Five fake seconds pass between the start and going to the background, so the close's
        // total length must fall in [5000, 6000) ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen.pause().stop();
        tracker.upload();
        // Data type s marks a session start and c a close; both records, and the event tracked in
        // between, must share one session id.
        JSONObject start = received(Constants.DATA_TYPE_KEY, "s");
        JSONObject close = received(Constants.DATA_TYPE_KEY, "c");
        String session = start.getString(Constants.SESSION_UUID);
        assertEquals(session, close.getString(Constants.SESSION_UUID));
        assertEquals(session, received(Constants.EVENT_ID, "inside").getString(Constants.SESSION_UUID));
        long length = close.getLong(Constants.SESSION_TOTAL_LENGTH);
        assertTrue(length + " ms", length >= 5000 && length < 6000);
    }

    @Test
    public void aResumeWithinTheTimeoutKeepsTheSessionAndALaterOneStartsANewOne() throws Exception {
        DATracker tracker = DATracker.enable(app);
        tracker.startSession(map("from", "push"));
        tracker.close();
        idle();
        // A resume 29 s after close keeps the session; a resume 31 s after the stop starts a new
        // one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        tracker.resume();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tracker.stopSession(map("to", "settings"));
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        tracker.resume();
        tracker.upload();
        JSONObject first = received(Constants.DATA_TYPE_KEY, "s");
        assertEquals("push", attribute(first, "from"));
        JSONObject close = received(Constants.DATA_TYPE_KEY, "c");
        // 30000 ms is the 29 s spent closed plus the 1 s after resuming, so time spent closed
        // within the timeout still counts toward the session.
        assertEquals(30000, close.getLong(Constants.SESSION_TOTAL_LENGTH));
        assertEquals("settings", attribute(close, "to"));
        assertEquals(first.getString(Constants.SESSION_UUID), close.getString(Constants.SESSION_UUID));
        // Three records in all: the first start, its close and the new start, with no close sent
        // for the brief close at the beginning.
        assertEquals(3, collector.take().size());
    }

    @Test
    public void aCrashMarksTheSessionAndTracksTheException() throws Exception {
        // Installed before the crash so that the worker's uncaught exception reaches the tracker;
        // join then waits for the handler to have run.
        Thread.setDefaultUncaughtExceptionHandler(new DATracker.UncaughtExceptionHandler());
        DATracker.enable(app);
        Robolectric.buildActivity(Activity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker-1");
        crashing.start();
        crashing.join();
        JSONObject crash = uploaded(Constants.CRASH_EVENT);
        assertEquals("worker-1", attribute(crash, "threadName"));
        assertTrue(attribute(crash, "callstack").contains("boom"));

        // Simulates a relaunch: pending work is dropped and the singletons reset, and the new
        // tracker's close record for the crashed session must say it ended by crash.
        DATracker.getInstance().getSessionHandler().removeCallbacksAndMessages(null);
        restart();
        DATracker.enable(app).upload();
        assertEquals("crash", attribute(received(Constants.DATA_TYPE_KEY, "c"), "sessionStartType"));
    }

    @Test
    public void everyTrackCallReachesTheCollector() throws Exception {
        DATracker tracker = DATracker.enable(app);
        tracker.trackEvent("plain", map("color", "red"));
        tracker.trackEvent("counted", 3);
        tracker.trackEvent("valued", 1.5, 2.5, map("k", "v"));
        tracker.trackEvent("all", 2, 1d, 2d, null);
        tracker.trackEvent("annotated", "sum", "segment");
        // In this form the first argument becomes the data type and the second the event id, as
        // the assertion on typed checks.
        tracker.trackEvent("kind", "typed", 1, 0d, 0d, null);
        tracker.trackException(new IOException("disk"));
        tracker.trackExceptionWithCallstack(new IOException("net"));
        tracker.trackSearch("shoes", "text");
        tracker.trackShare("post-1", "feed", "wechat");
        tracker.trackComment("nice", "post-1");
        tracker.trackFavorite("post-1");
        tracker.trackScreen("Home");
        // A second screen takes the first as its referrer, while the first has none, which the
        // concatenation turns into null>Home.
        tracker.trackScreen("Detail");
        tracker.trackOnMissionBegan("m1");
        tracker.trackOnMissionAccomplished("m1");
        tracker.trackOnMissionFailed("m2", "timeout");
        tracker.setLocation(30.5, 120.25);
        tracker.trackOrder(9.9, "CNY", null);
        tracker.trackH5Event("{\"eventId\":\"h5\",\"attributes\":{\"page\":\"/a\"}}");
        tracker.upload();
        assertEquals("red", attribute(received(Constants.EVENT_ID, "plain"), "color"));
        assertEquals(3, received(Constants.EVENT_ID, "counted").getInt("qty"));
        assertEquals(2.5, received(Constants.EVENT_ID, "valued").getDouble("secondaryValue"), 0);
        assertEquals(2, received(Constants.EVENT_ID, "all").getInt("qty"));
        assertEquals("segment", received(Constants.EVENT_ID, "annotated").getString(Constants.LABEL));
        assertEquals("kind", received(Constants.EVENT_ID, "typed").getString(Constants.DATA_TYPE_KEY));
        assertEquals("disk", attribute(received(Constants.EVENT_ID, Constants.EXCEPT_EVENT), "reason"));
        assertEquals("shoes", attribute(received(Constants.EVENT_ID, Constants.SEARCH_EVENT), "keyword"));
        assertEquals("wechat", attribute(received(Constants.EVENT_ID, Constants.SHARE_EVENT), "to"));
        assertEquals("nice", attribute(received(Constants.EVENT_ID, Constants.COMMENT_EVENT), "content"));
        assertEquals("post-1", attribute(received(Constants.EVENT_ID, Constants.FAVORITE_EVENT), "from"));
        assertEquals("m1", attribute(received(Constants.EVENT_ID, Constants.START_MISSION_EVENT), "missionId"));
        assertEquals("m1", attribute(received(Constants.EVENT_ID, Constants.COMPLETE_MISSION_EVENT), "missionId"));
        assertEquals("timeout", attribute(received(Constants.EVENT_ID, Constants.FAIL_MISSION_EVENT), "reason"));
        assertEquals("30.5", attribute(received(Constants.EVENT_ID, Constants.LOCATION_EVENT), Constants.LATITUDE));
        assertEquals("CNY", attribute(received(Constants.EVENT_ID, Constants.ORDER_PAY_EVENT), Constants.CURRENCY_KEY));
        assertEquals("/a", attribute(received(Constants.EVENT_ID, "h5"), "page"));
        String screens = "", callstack = "";
        // Page views and the exception with a callstack are picked from all the gathered records,
        // since received looks up only one record by one field.
        for (JSONObject record : collector.take()) {
            if ("pv".equals(record.getString(Constants.DATA_TYPE_KEY))) {
                screens += attribute(record, Constants.REFERRER_KEY) + ">" + attribute(record, Constants.SCREEN_NAME_KEY) + " ";
            } else if ("net".equals(attribute(record, "reason"))) {
                callstack = attribute(record, "callstack");
            }
        }
        assertEquals("null>Home Home>Detail ", screens);
        assertTrue(callstack.contains("java.io.IOException: net"));
    }

    @Test
    public void usersAndPeopleAreTrackedWithTheUserId() throws Exception {
        DATracker tracker = DATracker.enable(app);
        tracker.setCustomId("custom-1");
        tracker.loginUser("u1");
        DATracker.People people = tracker.getPeople();
        people.set(map("level", "3"));
        people.setOnce("first", "yes");
        people.unset("level");
        people.trackCharge(12.5, map("sku", "a"));
        people.clearCharges();
        // The setters chain, and each sends its own profile_common record; setLocation sends one
        // more, which carries the city.
        people.setRealName("Li Lei").setGender(1).setBirthday(new Date(0));
        people.setLocation("CN", "ZJ", "HZ");
        people.deleteUser();
        tracker.logoutUser();
        JSONObject login = uploaded(Constants.LOGIN_EVENT);
        assertEquals("u1", login.getString(Constants.USER_ID));
        assertEquals("custom-1", login.getString(Constants.CUSTOM_UDID));
        // Logout clears the user id, yet the logout record must still carry u1.
        assertNull(tracker.getUserId());
        assertEquals("u1", received(Constants.EVENT_ID, Constants.LOGOUT_EVENT).getString(Constants.USER_ID));
        // Each row gives the expected profile type, one attribute key and its value, in send
        // order; null means the key is absent, as after clear and delete.
        String[][] expected = {{"profile_set", "level", "3"}, {"profile_set_once", "first", "yes"},
                {"profile_unset", "level", ""}, {"profile_charges", "$amount", "12.5"},
                {"profile_charges_clear", "sku", null}, {"profile_common", "$realName", "Li Lei"},
                {"profile_common", "$gender", "1"}, {"profile_common", "$birthday", "1970-01-01"},
                {"profile_common", "$city", "HZ"}, {"profile_delete", "$realName", null}};
        int i = 0;
        for (JSONObject record : collector.take()) {
            if (!Constants.USER_PROFILE_EVENT.equals(record.getString(Constants.EVENT_ID))) continue;
            assertEquals("u1", record.getString(Constants.USER_ID));
            assertEquals(expected[i][0], attribute(record, Constants.TYPE_KEY));
            // i moves on only after its last use, so each profile record is checked against
            // exactly one row.
            assertEquals(expected[i][2], attribute(record, expected[i++][1]));
        }
        // Every row must have been matched; an extra profile record would already have overrun the
        // array.
        assertEquals(expected.length, i);
    }

    @Test
    public void aTimerGivesTheEventItsForegroundTime() throws Exception {
        DATracker tracker = DATracker.enable(app);
        // read counts in milliseconds and watch in seconds: 2 s foreground, 60 s background that
        // is not counted, then 1 s foreground gives 3000 ms and 3 s.
        tracker.trackTimer("read");
        tracker.trackTimer("watch", TimeUnit.SECONDS);
        tracker.trackTimer("dropped");
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        tracker.appBackground();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        tracker.appForeground();
        idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tracker.trackEvent("read");
        tracker.trackEvent("watch");
        idle();
        // Tracking an event ends its timer, leaving only dropped running.
        assertEquals(Collections.singleton("dropped"), tracker.currentTrackTimer().keySet());
        // Clearing discards dropped's timer, so its event goes out with no cost time.
        tracker.clearTimedEvents();
        tracker.trackEvent("dropped");
        assertEquals(3000, uploaded("read").getLong(Constants.COST_TIME));
        assertEquals(3, received(Constants.EVENT_ID, "watch").getLong(Constants.COST_TIME));
        assertFalse(received(Constants.EVENT_ID, "dropped").has(Constants.COST_TIME));
        assertTrue(tracker.currentTrackTimer().isEmpty());
    }

    @Test
    public void superPropertiesGoWithEveryEvent() throws Exception {
        DATracker tracker = DATracker.enable(app);
        tracker.registerSuperProperties(map("app", "huke", "tier", "free"));
        // A once-registration adds build=7 but leaves the existing app=huke alone.
        tracker.registerSuperPropertiesOnce(map("app", "other", "build", "7"));
        // The event's own tier=paid overrides the super property tier=free.
        tracker.trackEvent("first", map("tier", "paid"));
        // Removed after the first event was tracked, yet that event must still carry build=7, so
        // super properties are taken when an event is tracked.
        tracker.unregisterSuperProperty("build");
        idle();
        assertEquals(map("app", "huke", "tier", "free"), tracker.currentSuperProperties());
        tracker.clearSuperProperties();
        tracker.trackEvent("second");
        JSONObject first = uploaded("first");
        assertEquals("huke", attribute(first, "app"));
        assertEquals("paid", attribute(first, "tier"));
        assertEquals("7", attribute(first, "build"));
        // After the properties are cleared, an event with no attributes of its own carries none at
        // all.
        assertEquals(0, received(Constants.EVENT_ID, "second").getJSONObject(Constants.ATTRIBUTES).length());
    }

    @Test
    public void recordsUploadByIntervalAndByBulk() throws Exception {
        DATracker tracker = DATracker.enable(app);
        tracker.trackEvent("waiting");
        idle();
        // Nothing is uploaded before the flush interval passes, so the record must not turn up
        // within 300 ms.
        assertNull(collector.find(Constants.EVENT_ID, "waiting", 300));
        ShadowSystemClock.advanceBy(Duration.ofMillis(DAConfig.getInstance().getFlushInterval()));
        received(Constants.EVENT_ID, "waiting");
        // Tracking as many events as the bulk size uploads them without waiting for the interval;
        // with bulk99 as the last name, the expected total is 1 + 100.
        for (int i = 0; i < DAConfig.getInstance().getFlushBulkSize(); i++) tracker.trackEvent("bulk" + i);
        received(Constants.EVENT_ID, "bulk99");
        assertEquals(1 + 100, collector.take().size());
        assertEquals(3, collector.uploads());
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        DAConfiguration configuration = new DAConfiguration();
        // With Wi-Fi-only sending, the upload must hold the record until the shadow reports a
        // connected Wi-Fi network; the record's network field still reads MOBILE.
        configuration.sendOnWifiEnabled = true;
        DATracker tracker = DATracker.enableWithConfiguration(app, configuration);
        tracker.trackEvent("offline");
        tracker.upload();
        assertNull(collector.find(Constants.EVENT_ID, "offline", 500));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("MOBILE", uploaded("offline").getString(Constants.DEVICE_NETWORK));
    }

    @Test
    public void aFailedUploadKeepsTheRecordsForTheNext() throws Exception {
        DAConfiguration configuration = new DAConfiguration();
        final int[] calls = new int[1];
        // The first post throws and later ones go through, so the record must survive the failed
        // upload and arrive with the second, two calls in all.
        configuration.client = (url, body) -> {
            if (calls[0]++ == 0) throw new IOException("offline");
            return new DefaultDAClient().post(url, body);
        };
        DATracker tracker = DATracker.enableWithConfiguration(app, configuration);
        tracker.trackEvent("kept");
        tracker.upload();
        idle();
        assertEquals(1, calls[0]);
        uploaded("kept");
        assertEquals(2, calls[0]);
    }
}
