/*
 * Robolectric tests of how an app reads A/B variables through DATracker. The variables come from
 * the cache file written before enabling, or from an ExperimentServer that serves one fixed
 * experiment list. getVariable, syncGetVariable and asyncGetVariable are checked for when they
 * fetch, what they return on absent, null or unreachable values, and what the server receives.
 * Further tests check that a per-screen variable restyles a resumed activity, that the value given
 * is tracked as an event, and that disabling A/B testing makes every read return the default.
 */
package com.netease.mobidroid.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.huke.MainActivity;
import com.netease.mobidroid.Constants;
import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.DATrackerTest;

import collector.Collector;
import experiments.ExperimentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

/**
 * A/B variables as an app asks for them, served by the experiment server stand-in. The
 * application is a plain one, so each test enables its own tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbTestTest {
    /**
     * One experiment, e1 with version v2, holds three variables: color set to red, size with a
     * null value, and a per-screen variable. The per-screen variable's name is "%" followed by an
     * activity class name, and its value is a JSON string of view property changes.
     */
    private static final String EXPERIMENTS = "[{\"experimentId\":\"e1\",\"versionId\":\"v2\",\"variables\":["
            + "{\"variable\":\"color\",\"varValue\":\"red\"},{\"variable\":\"size\",\"varValue\":null},"
            + "{\"variable\":\"%com.netease.huke.MainActivity\",\"varValue\":\"[{\\\"viewId\\\":\\\"action_bar/TextView[0]\\\",\\\"property\\\":{\\\"text\\\":\\\"Huke B\\\"}}]\"}]}]";
    private Application app;
    private ExperimentServer server;
    private DATracker tracker;

    @Before
    public void setUp() throws Exception {
        DATrackerTest.restart();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the server already answering with EXPERIMENTS.
        server = ExperimentServer.start();
        server.serve(EXPERIMENTS);
    }

    @After
    public void tearDown() {
        // Passing null to removeCallbacksAndMessages drops every pending callback and message on
        // the session handler.
        DATracker.getInstance().getSessionHandler().removeCallbacksAndMessages(null);
        server.stop();
    }

    /**
     * When cached is true the experiment list is written to mobidroid.abtest in the cache
     * directory before enabling. This lets getVariable answer without a request, as the first test
     * checks with server.take().
     */
    private DATracker enable(boolean cached) throws Exception {
        if (cached) {
            try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "mobidroid.abtest"))) {
                out.write(EXPERIMENTS.getBytes("UTF-8"));
            }
        }
        tracker = DATracker.enable(app);
        tracker.enableABTest(true);
        return tracker;
    }

    private Object[] asyncGet(String key, Object defaultVariable) throws Exception {
        // The value is wrapped in a one-element array, so a callback that passes null can be told
        // apart from no callback at all. In the second case the method returns null.
        final Object[] result = new Object[1];
        tracker.asyncGetVariable(key, defaultVariable, variable -> result[0] = new Object[]{variable});
        for (long end = System.currentTimeMillis() + 5000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The main looper is idled on each try so that callbacks posted to it can run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Object[]) result[0];
    }

    /**
     * Runs the call on a worker thread and waits at most 5 s. If the thread has not finished by
     * then, the result is null.
     */
    private static Object offMain(Supplier<Object> call) throws InterruptedException {
        Object[] result = new Object[1];
        Thread worker = new Thread(() -> result[0] = call.get());
        worker.start();
        worker.join(5000);
        return result[0];
    }

    @Test
    public void getVariableGivesTheCachedValueElseTheDefault() throws Exception {
        enable(true);
        assertEquals("red", tracker.getVariable("color", "blue"));
        // size exists but its value is null, so the default 3 is given. The absent weight also
        // gives 3.
        assertEquals(3, (int) tracker.getVariable("size", 3));
        assertEquals(3, (int) tracker.getVariable("weight", 3));
        assertTrue(server.take().isEmpty());
    }

    @Test
    public void syncGetVariableFetchesOffTheMainThreadAndRefusesOnIt() throws Exception {
        enable(false);
        // Called on the main thread, syncGetVariable returns the default at once and sends nothing
        // to the server.
        assertEquals("blue", tracker.syncGetVariable("color", "blue"));
        assertTrue(server.take().isEmpty());
        assertEquals("red", offMain(() -> tracker.syncGetVariable("color", "blue")));
        // The fetch request carries the device id as the user id, along with the configured app
        // key.
        JSONObject request = new JSONObject(server.take().get(0));
        assertEquals(tracker.getDeviceId(), request.getString(Constants.USER_ID));
        assertEquals("placeholder-app-key", request.getString(Constants.APP_KEY));
    }

    @Test
    public void asyncGetVariableCallsBackWithTheFetchedValueOrTheDefault() throws Exception {
        enable(false);
        assertEquals("red", asyncGet("color", "blue")[0]);
        server.stop();
        // With the server stopped, the value fetched before is still given.
        assertEquals("red", asyncGet("color", "blue")[0]);
        server = ExperimentServer.start();
        // A new server that has been given nothing to serve leads to the default.
        assertEquals("blue", asyncGet("color", "blue")[0]);
    }

    @Test
    public void theVariableGivenIsTrackedWithItsExperimentAndVersion() throws Exception {
        Collector collector = Collector.start();
        try {
            enable(true).getVariable("color", "blue");
            tracker.upload();
            // The upload is collected, and the A/B event's attributes name the experiment, the
            // version and the value given.
            JSONObject attributes = collector.find(Constants.EVENT_ID, Constants.ABTEST_EVENT, 5000).getJSONObject(Constants.ATTRIBUTES);
            assertEquals("e1", attributes.getString("$experimentId"));
            assertEquals("v2", attributes.getString("$versionId"));
            assertEquals("red", attributes.getString("color"));
        } finally {
            collector.stop();
        }
    }

    @Test
    public void aResumedScreenTakesItsExperiment() throws Exception {
        enable(false);
        // The async fetch loads the per-screen variable before MainActivity is built.
        asyncGet("color", "blue");
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // action_bar is the platform's own id, so it is looked up in the "android" package.
        ViewGroup bar = screen.findViewById(app.getResources().getIdentifier("action_bar", "id", "android"));
        assertEquals("Huke B", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutEnableABTestEveryGetGivesTheDefault() throws Exception {
        // Even with a cache present, disabling after enabling makes every form of read return the
        // default, and the async callback never runs.
        enable(true).enableABTest(false);
        assertEquals("blue", tracker.getVariable("color", "blue"));
        assertEquals("blue", offMain(() -> tracker.syncGetVariable("color", "blue")));
        assertNull(asyncGet("color", "blue"));
        assertTrue(server.take().isEmpty());
    }
}
