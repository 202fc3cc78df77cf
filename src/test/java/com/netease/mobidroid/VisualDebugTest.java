/*
 * Robolectric tests of the visual debug and A/B experiment editor session, driven end to end
 * against a local EditorServer. Each test first resets the static singletons by reflection and
 * enables a fresh DATracker. start() feeds the tracker a debug link and resumes MainActivity so
 * that the tracker opens a connection. await() then pumps the main looper and scans the lines the
 * server has received. The tests cover heartbeats, version messages, close handling, screen
 * snapshots with live property changes, reconnect rules, the floating button, and links that must
 * start nothing.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.huke.MainActivity;
import com.netease.mobidroid.abtest.ExperimentVarListActivity;
import com.netease.mobidroid.floatwindow.FloatWindowManager;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import editor.EditorServer;

@RunWith(RobolectricTestRunner.class)
public class VisualDebugTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds lines taken from the server that no await() has matched yet. It survives across calls,
     * so a line fetched while waiting for another prefix is still found by a later await().
     */
    private final List<String> received = new ArrayList<>();
    private EditorServer server;
    private DATracker tracker;
    /**
     * Set to true by the callback given to enableAbExperiment, which lets a test assert that the
     * callback ran.
     */
    private boolean granted;

    /**
     * Each test begins with a tracker built from scratch, with the SDK disabled and no visual
     * host, app key or secret left over from an earlier test.
     */
    @Before
    public void freshTrackerAndServer() throws Exception {
        // These static fields are nulled before enableWithConfiguration, so the tracker and
        // float-window state below are not carried over from an earlier test.
        clear(DATracker.class, "instance");
        clear(FloatWindowManager.class, "application");
        clear(FloatWindowManager.class, "instance");
        DAScreenSharer.sharer = null;
        DAConfig config = DAConfig.getInstance();
        config.setSdkEnabled(false);
        config.setVisualHost(null);
        config.setAppKey(null);
        config.setAppSecret(null);
        DAConfiguration configuration = new DAConfiguration();
        configuration.deviceIdOrAppKey = "device";
        tracker = DATracker.enableWithConfiguration(app, configuration);
        server = EditorServer.launch();
    }

    /**
     * Nulls a static field through reflection; passing null as the target only works for static
     * fields. A wrong name throws NoSuchFieldException and fails the setup.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Releasing the tracker's VTrack and stopping the server stops the next test's launch from
     * meeting a live session or a port still in use.
     */
    @After
    public void stop() throws Exception {
        tracker.releaseVTrack();
        server.stop();
    }

    /** Starts the debug in a mode from a QR code's link; a screen then resumes and connects. */
    private ActivityController<MainActivity> start(String mode, String secret) throws Exception {
        // The mode ("abtest" or "abtest_visual") is stored as the app key and the secret as the
        // app secret, so the tracker reads them from DAConfig when the link starts the session.
        DAConfig.getInstance().setAppKey(mode);
        DAConfig.getInstance().setAppSecret(secret);
        tracker.enableAbExperiment(() -> granted = true);
        // The link's host must equal this app's hubble_app_key resource and the link must carry a
        // token. The last test shows that a link missing either starts nothing.
        tracker.startAbExperient(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hubble://" + app.getString(R.string.hubble_app_key) + "?type=abtest&token=t")));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The token "t" from the link ends up as the last segment of the path the tracker opens on
        // the server.
        assertEquals("open /debug/abtest_sdk/t", await("open"));
        return screen;
    }

    private String await(String start) throws Exception {
        // With zero seconds the looper's clock is not advanced; only tasks that are already due
        // run.
        return await(start, 0);
    }

    /** The first line the server receives that begins so, within 5 s, the clock going on by the given seconds each try; or null. */
    private String await(String start, int seconds) throws Exception {
        // Polls every 20 ms of real time and gives up after 5000 ms.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Advancing the main looper's clock by the given seconds on each try lets delayed work
            // such as heartbeats or reconnects fire; with 1 s per try, about 5 s of real time
            // covers many simulated seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            received.addAll(server.take());
            for (String line : received) {
                if (line.startsWith(start)) {
                    // Removing inside the for-each is allowed only because the method returns
                    // right away, before the iterator advances again.
                    received.remove(line);
                    return line;
                }
            }
        }
        return null;
    }

    @Test
    public void theEditorGetsHeartbeatsAndTheFirstVersionBackAndClosesTheDebug() throws Exception {
        start("abtest", null);
        // Advancing the clock one second per try gives the tracker's scheduled heartbeat time to
        // fire.
        assertEquals("{\"type\": \"heart_beat\"}", await("{\"type\": \"heart", 1));
        // The version list holds two values for variable v.
        server.send("{\"type\":\"version\",\"payload\":{\"versionList\":[{\"variable\":\"v\",\"varValue\":\"1\"},{\"variable\":\"v\",\"varValue\":\"2\"}]}}");
        // Only the first entry, varValue "1", comes back as the version_change.
        assertEquals("{\"type\":\"version_change\",\"payload\":{\"variable\":\"v\",\"varValue\":\"1\"}}", await("{\"type\":\"version_change\""));
        server.send("{\"type\":\"close\"}");
        // A close from the editor is answered with status 1000, the WebSocket normal-closure code.
        assertEquals("close 1000", await("close"));
        // After the close the tracker has dropped its VTrack and cleared the visual host.
        assertNull(tracker.getVTrack());
        assertNull(DAConfig.getInstance().getVisualHost());
    }

    @Test
    public void aSharedScreenIsSnapshottedAndAConfigChangesItsTextUntilTheRelease() throws Exception {
        // "abtest_visual" with secret "config" selects the mode in which the screen is shared and
        // snapshotted.
        Activity screen = start("abtest_visual", "config").get();
        TextView text = new TextView(screen);
        text.setText("Hello");
        screen.setContentView(text);
        // Showing the floating button here also runs the enableAbExperiment callback.
        tracker.showFloatActionButton();
        assertTrue(granted);
        JSONObject snapshot = new JSONObject(await("{\"type\":\"snapshot_response\"")).getJSONObject("payload");
        byte[] jpeg = Base64.decode(snapshot.getString("screenshot"), Base64.DEFAULT);
        // A JPEG stream ends with the EOI marker FF D9, so the last byte shows that the screenshot
        // is a complete JPEG.
        assertEquals(0xD9, jpeg[jpeg.length - 1] & 0xFF);
        assertEquals(MainActivity.class.getName(), snapshot.getString("pageUniqueId"));
        // A view without an id is named by its path from the content frame, here the first
        // TextView under it.
        assertTrue(snapshot.getJSONArray("views").toString().contains("{\"viewId\":\"content\\/TextView[0]\""));

        server.send("{\"type\":\"version\",\"payload\":{\"pageUniqueId\":\"" + MainActivity.class.getName()
                + "\",\"views\":[{\"viewId\":\"content/TextView[0]\",\"property\":{\"text\":\"Hi\"}}]}}");
        // await("-") is used here only to pump the main looper for up to 5 s per try; the loop
        // stops as soon as the new text is applied, or after 100 tries.
        for (int i = 0; i < 100 && !"Hi".equals(text.getText().toString()); i++) {
            await("-");
        }
        assertEquals("Hi", text.getText().toString());
        // Releasing the session closes the connection normally. The extra pump afterwards lets the
        // restore run, and the view shows its original text again.
        tracker.releaseVTrack();
        assertEquals("close 1000", await("close"));
        await("-");
        assertEquals("Hello", text.getText().toString());
    }

    @Test
    public void onlyACloseWithoutAStatusIsRetried() throws Exception {
        ActivityController<MainActivity> screen = start("abtest", null);
        // The connection is dropped without a close status.
        server.drop();
        await("close");
        // After the drop the tracker opens the same path again once the clock moves on.
        assertEquals("open /debug/abtest_sdk/t", await("open", 1));
        // A second open does not follow, and the server holds a single connection.
        assertNull(await("open", 1));
        assertEquals(1, server.connections().size());
        // Once the screen is paused and the server closes with status 1000, no new open arrives.
        screen.pause();
        for (WebSocket connection : server.connections()) {
            connection.close(1000);
        }
        await("close");
        assertNull(await("open", 1));
    }

    @Test
    public void theFloatButtonNeedsTheOverlayPermissionSharesTheScreenAndOpensTheVariables() throws Exception {
        // Enabling the A/B experiment does not by itself start a session here, because no link is
        // given.
        tracker.enableAbExperiment(() -> granted = true);
        Robolectric.buildActivity(MainActivity.class).setup();
        tracker.showFloatActionButton();
        // Without the overlay permission the button is not shown and a toast asks for the
        // permission instead.
        assertEquals("请到设置里面授权应用悬浮权限,或者卸载重装应用!", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        tracker.showFloatActionButton();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View button = null;
        // The button is the window added with the application-overlay type; if several match, the
        // last one wins.
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                button = view;
            }
        }
        // A click runs the enableAbExperiment callback and creates the screen sharer.
        button.performClick();
        assertTrue(granted);
        assertNotNull(DAScreenSharer.sharer);

        // The stored experiments feed the variable list that a long click opens.
        DAConfig.getInstance().setExperiments(new JSONArray("[{\"variable\":\"v\",\"varValue\":\"1\"}]"));
        button.performLongClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ExperimentVarListActivity.class.getName(), detail.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(ExperimentVarListActivity.class, detail).setup().get()
                .findViewById(R.id.experiment_var_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("v", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Opening the variable list hides the floating button.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void nothingStartsBeforeEnablingOrFromALinkThatIsNotThisAppsDebug() {
        // The system property may be unset, giving null. Either way this call comes before
        // enableAbExperiment.
        tracker.startVisualDebug(System.getProperty("analytics.editor"));
        tracker.enableAbExperiment(null);
        // Each start below lacks one condition in turn: no intent, no data, a foreign host, or no
        // token. None of them creates a VTrack.
        tracker.startAbExperient(null);
        tracker.startAbExperient(new Intent());
        tracker.startAbExperient(new Intent(Intent.ACTION_VIEW, Uri.parse("hubble://other?type=abtest&token=t")));
        tracker.startAbExperient(new Intent(Intent.ACTION_VIEW,
                Uri.parse("hubble://" + app.getString(R.string.hubble_app_key) + "?type=abtest")));
        assertNull(tracker.getVTrack());
    }
}
