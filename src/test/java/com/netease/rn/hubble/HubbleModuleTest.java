/*
 * Exercises the Hubble React Native module end to end: each test calls a module method through the
 * shared ReactHost, checks that its promise resolved with "success", forces an upload and waits
 * for the collector to receive the event record. A fresh Collector is started before every test.
 * It is stopped afterwards only once the tracker's session handler has worked through what was
 * queued ahead of a marker task, so a test's pending upload finishes before its collector goes
 * away.
 */
package com.netease.rn.hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.ReactHost;
import com.netease.mobidroid.DATracker;

import collector.Collector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Hubble module through the app's React Native host, each call reaching the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class HubbleModuleTest {
    /**
     * The host returns, from drain(), the lines JavaScript would have seen since the previous
     * drain, such as promise results.
     */
    private final ReactHost host = ReactHost.current();
    private Collector collector;

    @Before
    public void setUp() throws Exception {
        collector = Collector.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The countdown is posted behind whatever the session handler already holds, so it fires
        // only after those earlier tasks have run.
        CountDownLatch uploaded = new CountDownLatch(1);
        DATracker.getInstance().getSessionHandler().post(uploaded::countDown);
        // The wait is capped at 5 seconds and its result is ignored, so a stuck handler delays
        // teardown but never keeps the collector running.
        uploaded.await(5, TimeUnit.SECONDS);
        collector.stop();
    }

    /** Calls the module, checks that it resolved, uploads and hands back the record of eventId. */
    private JSONObject call(String method, String eventId, Object... args) throws Exception {
        host.call("Hubble", method, args);
        // Exactly one line must come back; an extra event or a rejection makes the list comparison
        // fail before any upload is attempted.
        assertEquals(Collections.singletonList("promise Hubble." + method + " resolve \"success\""), host.drain());
        // Events stay queued in the tracker until upload() sends them, so without this step find
        // would wait out its whole timeout.
        DATracker.getInstance().upload();
        // find returns the first record whose eventId field matches, or null after the 5000
        // timeout; the assertion below turns null into a failure naming the event.
        JSONObject record = collector.find("eventId", eventId, 5000);
        assertNotNull(eventId + " not received", record);
        return record;
    }

    @Test
    public void hubbleLoginUserLogsTheUserIn() throws Exception {
        assertEquals("u1", call("hubbleLoginUser", "da_u_login", "u1").getString("userId"));
    }

    @Test
    public void hubbleLogoutUserLogsTheUserOut() throws Exception {
        // Logging in first and draining its promise line leaves call() seeing only the logout's
        // own resolve line.
        host.call("Hubble", "hubbleLoginUser", "u2");
        host.drain();
        // The logout record still carries the user id "u2" from the earlier login.
        assertEquals("u2", call("hubbleLogoutUser", "da_u_logout").getString("userId"));
    }

    @Test
    public void trackEventWithPropertiesSendsThem() throws Exception {
        // The event id doubles as the event name; the map arrives under the record's "attributes".
        JSONObject record = call("trackEvent", "tapped", "tapped", Collections.singletonMap("color", "red"));
        assertEquals("red", record.getJSONObject("attributes").getString("color"));
    }

    @Test
    public void trackEventWithoutPropertiesSendsTheEvent() throws Exception {
        // A null property map is accepted, and the event still goes out with dataType "e".
        assertEquals("e", call("trackEvent", "opened", "opened", null).getString("dataType"));
    }

    @Test
    public void trackScreenSendsTheScreenName() throws Exception {
        assertEquals("Home", call("trackScreen", "da_screen", "Home").getJSONObject("attributes").getString("$screenName"));
    }

    @Test
    public void userInfoSetsTheProfile() throws Exception {
        JSONObject attributes = call("userInfo", "da_user_profile", Collections.singletonMap("nick", "lei")).getJSONObject("attributes");
        assertEquals("lei", attributes.getString("nick"));
        assertEquals("profile_set", attributes.getString("$type"));
    }
}
