/*
 * Exercises auto-tracking from the hook side: clicks and item, spinner and radio callbacks passed
 * to PluginAgent's static hooks, lifecycle hooks from platform and AndroidX fragments, and the
 * JavaScript bridge that the tracker installs on a WebView. Each test acts, then calls recorded,
 * which idles the main looper, tracks and uploads a marker event and waits for it at the
 * collector. The test relies on records sent before the marker having arrived by then, and
 * recorded returns them filtered by data type, without the marker. setUp resets the tracker
 * singletons through DATrackerTest.restart before it enables a new tracker with plugin tracking
 * on. tearDown drops the session handler's pending work before stopping the collector.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import collector.Collector;

import com.netease.huke.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Auto-tracking as an app meets it: the hooks' view events, fragment pages and the web-view
 * bridge, each reaching the collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {
    private Collector collector;
    private DATracker tracker;

    @Before
    public void setUp() throws Exception {
        // Clears the tracker and database singletons, so enable builds a fresh tracker instead of
        // returning one left over from an earlier test.
        DATrackerTest.restart();
        collector = Collector.start();
        tracker = DATracker.enable(RuntimeEnvironment.getApplication());
        tracker.enablePluginTrack(true);
    }

    @After
    public void tearDown() {
        // Drops pending session-handler work so that none of it runs after this test's collector
        // has stopped.
        tracker.getSessionHandler().removeCallbacksAndMessages(null);
        collector.stop();
    }

    /** The records the collector got for what was done, once it has reached them. */
    private List<JSONObject> recorded(String dataType) throws Exception {
        // Idling first lets hooks that posted to the main looper record their events before the
        // marker is tracked.
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackEvent("mark");
        tracker.upload();
        // Waits up to five seconds; a missing marker fails the test here rather than returning a
        // partial list.
        assertNotNull(collector.find(Constants.EVENT_ID, "mark", 5000));
        List<JSONObject> records = new ArrayList<>();
        // take returns only what the collector gathered since the previous take, as the second
        // pages() call in onlyAVisibleFragmentWithAnIdIsAPage relies on.
        for (JSONObject record : collector.take()) {
            if (dataType.equals(record.getString(Constants.DATA_TYPE_KEY)) && !"mark".equals(record.getString(Constants.EVENT_ID))) {
                records.add(record);
            }
        }
        return records;
    }

    /** Each page view recorded: start Page, or end Page. */
    private List<String> pages() throws Exception {
        List<String> pages = new ArrayList<>();
        for (JSONObject record : recorded(Constants.PAGE_VIEW_EVENT)) {
            JSONObject attributes = record.getJSONObject(Constants.ATTRIBUTES);
            // A page-view record counts as an end when it carries a cost time; everything up to
            // the last dot of the screen name is stripped.
            pages.add((attributes.has(Constants.COST_TIME) ? "end " : "start ")
                    + attributes.getString(Constants.SCREEN_NAME_KEY).replaceAll(".*\\.", ""));
        }
        return pages;
    }

    /** The event's name and attributes, but those of the view's place. */
    private static String event(JSONObject record) throws Exception {
        Map<String, String> attributes = new TreeMap<>();
        JSONObject json = record.getJSONObject(Constants.ATTRIBUTES);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            attributes.put(key, json.getString(key));
        }
        // Path, page and frame depend on where the view sits, so they are dropped, and the TreeMap
        // sorts the rest into a stable string such as itemClick {id=7, position=2}.
        attributes.keySet().removeAll(Arrays.asList(Constants.PATH_KEY, Constants.PAGE_KEY, Constants.FRAME_KEY));
        return record.getString(Constants.EVENT_ID) + " " + attributes;
    }

    @Test
    public void aClickIsRecordedWhilePluginTrackingIsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = new Button(activity);
        activity.setContentView(button);
        button.setOnClickListener(PluginAgent::onClick);
        button.setText("off");
        // The click made with plugin tracking off must leave no record, so only the second click,
        // with text "on", is expected.
        tracker.enablePluginTrack(false);
        button.performClick();
        tracker.enablePluginTrack(true);
        button.setText("on");
        button.performClick();
        List<JSONObject> records = recorded(Constants.AUTO_TRACK_TYPE);
        assertEquals(1, records.size());
        JSONObject attributes = records.get(0).getJSONObject(Constants.ATTRIBUTES);
        assertEquals(Constants.VIEW_CLICK_TYPE, records.get(0).getString(Constants.EVENT_ID));
        assertEquals("on", attributes.getString(Constants.TEXT_KEY));
        assertEquals(MainActivity.class.getName(), attributes.getString(Constants.PAGE_KEY));
        // The path ends with the class and index of each view from the content frame down; the
        // button is the frame's only child, hence index 0.
        assertTrue(attributes.getString(Constants.PATH_KEY), attributes.getString(Constants.PATH_KEY).endsWith("/FrameLayout[0]/Button[0]"));
    }

    @Test
    public void eachHookRecordsItsKindAndPropertiesAndFilteredActivitiesNone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterView.OnItemClickListener listener = (parent, view, position, id) -> { };
        Spinner spinner = new Spinner(activity);
        ListView list = new ListView(activity);
        // A spinner's item click is expected as a plain viewClick, a ListView's as itemClick with
        // position and id, and a radio check of -1 gives a null checkedId.
        PluginAgent.onItemClick(listener, spinner, null, 2, 7);
        PluginAgent.onItemClick(listener, list, new View(activity), 2, 7);
        PluginAgent.onCheckedChanged((RadioGroup.OnCheckedChangeListener) (group, id) -> { }, new RadioGroup(activity), -1);
        List<String> events = new ArrayList<>();
        for (JSONObject record : recorded(Constants.AUTO_TRACK_TYPE)) events.add(event(record));
        assertEquals(Arrays.asList("viewClick {}", "itemClick {id=7, position=2}", "switchClick {checkedId=null}"), events);

        // Once its activity class is filtered by name, even a plain click on a view in it records
        // nothing.
        tracker.filterAutoTrackActivities(new HashSet<>(Collections.singleton(Activity.class.getName())));
        PluginAgent.onClick(new View(activity));
        assertEquals(0, recorded(Constants.AUTO_TRACK_TYPE).size());
    }

    /**
     * Platform fragment that forwards resume, pause and hidden changes to the hooks.
     */
    public static class AppPage extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle state) {
            FrameLayout view = new FrameLayout(getActivity());
            // The id lets a child fragment be added into this view, as the visibility test does.
            view.setId(android.R.id.widget_frame);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            PluginAgent.onFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            PluginAgent.onFragmentPause(this);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            PluginAgent.onFragmentHiddenChanged(this, hidden);
        }
    }

    /**
     * Placed as a child inside a hidden AppPage, where it is expected to record no page.
     */
    public static class ChildPage extends AppPage {
    }

    /**
     * AndroidX fragment that also forwards user-visible-hint changes, which the visibility test
     * toggles.
     */
    public static class XPage extends androidx.fragment.app.Fragment {
        @Override
        public void onResume() {
            super.onResume();
            PluginAgent.onFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            PluginAgent.onFragmentPause(this);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            PluginAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            PluginAgent.onFragmentHiddenChanged(this, hidden);
        }
    }

    /**
     * Added by tag alone, with no container id.
     */
    public static class NoIdPage extends XPage {
    }

    /**
     * Hidden in the same transaction that adds it.
     */
    public static class HiddenPage extends XPage {
    }

    @Test
    public void fragmentsOfBothKindsStartAPageOnResumeAndEndItOnPause() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        // commitNow runs the fragment's lifecycle at once, so each resume hook has fired before
        // pages() collects.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new AppPage()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new XPage()).commitNow();
        assertEquals(Arrays.asList("start AppPage", "start XPage"), pages());
        // Advancing the fake clock by 1.5 s makes each end record's cost time exactly 1500 when
        // the activity pauses.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        screen.pause();
        List<JSONObject> ends = recorded(Constants.PAGE_VIEW_EVENT);
        assertEquals(2, ends.size());
        for (JSONObject end : ends) {
            assertEquals("1500", end.getJSONObject(Constants.ATTRIBUTES).getString(Constants.COST_TIME));
        }
    }

    @Test
    public void onlyAVisibleFragmentWithAnIdIsAPage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        XPage page = new XPage();
        NoIdPage noId = new NoIdPage();
        HiddenPage hidden = new HiddenPage();
        AppPage parent = new AppPage();
        // noId has no container and hidden is hidden before it commits, so of these only page is
        // expected to start.
        activity.getSupportFragmentManager().beginTransaction().add(noId, "no id").add(android.R.id.content, page)
                .add(android.R.id.content, hidden).hide(hidden).commitNow();
        // The hidden parent, and the ChildPage inside it, are expected to record nothing.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, parent).hide(parent).commitNow();
        parent.getChildFragmentManager().beginTransaction().add(android.R.id.widget_frame, new ChildPage()).commitNow();
        // A fragment that was never added being made visible, and noId being made invisible, must
        // add no records either.
        new XPage().setUserVisibleHint(true);
        noId.setUserVisibleHint(false);
        assertEquals(Collections.singletonList("start XPage"), pages());

        // Turning the hint off then on ends and restarts the page; showing then hiding the hidden
        // fragment starts and ends it.
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().show(hidden).commitNow();
        activity.getSupportFragmentManager().beginTransaction().hide(hidden).commitNow();
        assertEquals(Arrays.asList("end XPage", "start XPage", "start HiddenPage", "end HiddenPage"), pages());
    }

    @Test
    public void aPagesScriptCallThroughTheBridgeIsAnH5Event() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The given properties go into each H5 event, but the script's own attributes win on a
        // clash: item=book replaces item=app, and from=native stays.
        tracker.showUpWebView(webView, false, new JSONObject("{\"from\":\"native\",\"item\":\"app\"}"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        AppWebViewInterface bridge = (AppWebViewInterface) shadowOf(webView).getJavascriptInterface("HubbleData_APP_JS_Bridge");
        bridge.track("{\"eventId\":\"buy\",\"attributes\":{\"item\":\"book\"}}");
        // Text that is not JSON must not produce a record, so only one arrives.
        bridge.track("not json");
        List<JSONObject> records = recorded(Constants.EVENT_CODE);
        assertEquals(1, records.size());
        assertEquals("buy {from=native, item=book}", event(records.get(0)));
    }

    @Test
    public void remoteDebugTakesTheTokenOfAHubbleLinkOnly() {
        // Remote debug takes the token only from a link whose host is hubble.sdk; a link to
        // another host leaves the server host null.
        DAConfig.getInstance().setServerHost(null);
        tracker.startRemoteDebug(new Intent(Intent.ACTION_VIEW, Uri.parse("hubble://other.sdk/?token=t1")));
        assertEquals(null, DAConfig.getInstance().getServerHost());
        tracker.startRemoteDebug(new Intent(Intent.ACTION_VIEW, Uri.parse("hubble://hubble.sdk/?token=t1")));
        assertEquals("t1", DAConfig.getInstance().getServerHost());
    }
}
