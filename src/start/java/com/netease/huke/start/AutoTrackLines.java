/*
 * Drives the auto-tracking hooks by building real widgets on the top screen of Start's activity
 * stack, giving each a listener that forwards to PluginAgent, and then acting on the widget
 * through its own dispatch code, so the hook is reached the way a user's action reaches it. The
 * fragment and web view lines share static state. fragments must run before hint or hidden, since
 * those reach the two pages it stores. webview must run before js, since js finds the bridge on
 * the web view that webview stored. show idles the main looper after adding a view, so posted
 * layout work runs before the caller clicks or touches the view.
 */
package com.netease.huke.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.DATracker;
import com.netease.mobidroid.PluginAgent;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Script lines for auto-tracking as an app and its user meet it: @AutoTrack.view kind (the user acts on a view whose listener calls PluginAgent, as the build's
 * plug-in makes listeners do: click, dialog, item, spinner, group, child, seekbar, rating, radio,
 * switch), @AutoTrack.fragments (a screen showing an android.app and an androidx fragment that
 * report their lifecycle to DATracker), @AutoTrack.hint app|androidx true|false, @AutoTrack.hidden
 * app|androidx true|false, @AutoTrack.webview {properties}, @AutoTrack.js method {message} (the
 * page's script calls the bridge), @AutoTrack.remoteDebug link.
 */
public class AutoTrackLines {

    /**
     * Set by fragments and read by hint and hidden. They stay null until fragments runs, so an
     * earlier hint or hidden line throws NullPointerException.
     */
    private static AppPage appPage;
    private static AndroidXPage androidxPage;
    /**
     * Set by webview. js looks up the tracker's bridge on this view, so a js line needs an earlier
     * webview line.
     */
    private static WebView webView;

    private static Activity top() {
        return Start.activities.peek().get();
    }

    /**
     * Adds the view to the screen's content frame at 400 by 400 pixels, then idles the main looper
     * so queued work such as layout runs before the caller acts on the view.
     */
    private static <V extends View> V show(V view) {
        ((ViewGroup) top().findViewById(android.R.id.content)).addView(view, 400, 400);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Each kind builds its widget, sets a listener whose only job is the matching PluginAgent
     * call, and then fires the user's action. The two items back the list and spinner adapters.
     * Any other kind throws IllegalArgumentException.
     */
    public static void view(String kind) {
        Activity activity = top();
        List<String> items = Arrays.asList("first", "second");
        switch (kind) {
            case "click":
                android.widget.Button button = show(new android.widget.Button(activity));
                button.setText("OK");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PluginAgent.onClick(view);
                    }
                });
                button.performClick();
                break;
            case "dialog":
                // The listener passes itself, the dialog and the button code to PluginAgent. show
                // builds and displays the dialog before its button is fetched.
                AlertDialog dialog = new AlertDialog.Builder(activity).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PluginAgent.onClick(this, dialog, which);
                    }
                }).show();
                // getButton has a view only after show has created the dialog's layout.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "item":
                ListView list = show(new ListView(activity));
                list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        PluginAgent.onItemClick(this, parent, view, position, id);
                    }
                });
                // Idling lets the list lay out rows from its adapter, so getChildAt(1) is the row
                // for "second". Its position is 1, and ArrayAdapter's id for that row is also 1.
                shadowOf(Looper.getMainLooper()).idle();
                list.performItemClick(list.getChildAt(1), 1, 1);
                break;
            case "spinner":
                Spinner spinner = show(new Spinner(activity));
                spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items));
                // Idling before the listener is set lets the spinner settle on its first item
                // while no listener exists. Only the later change to position 1 then reaches
                // PluginAgent.
                shadowOf(Looper.getMainLooper()).idle();
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PluginAgent.onItemSelected(this, parent, view, position, id);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Moves to "second" without animation. This selection change is what the listener
                // hears.
                spinner.setSelection(1, false);
                break;
            case "group":
            case "child":
                ExpandableListView expandable = show(new ExpandableListView(activity));
                // One group named "group" with one child named "child", both shown in the text1
                // view of the built-in layouts.
                List<Map<String, String>> groups = Collections.singletonList(Collections.singletonMap("name", "group"));
                List<List<Map<String, String>>> children = Collections.singletonList(Collections.singletonList(Collections.singletonMap("name", "child")));
                String[] from = {"name"};
                int[] to = {android.R.id.text1};
                expandable.setAdapter(new SimpleExpandableListAdapter(activity, groups, android.R.layout.simple_expandable_list_item_1,
                        from, to, children, android.R.layout.simple_list_item_1, from, to));
                expandable.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                        PluginAgent.onGroupClick(this, parent, view, groupPosition, id);
                        // Returning false leaves the group click to the list's default handling,
                        // such as expanding the group. The child listener returns true, which
                        // marks the click as handled.
                        return false;
                    }
                });
                expandable.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                        PluginAgent.onChildClick(this, parent, view, groupPosition, childPosition, id);
                        return true;
                    }
                });
                shadowOf(Looper.getMainLooper()).idle();
                // A child row exists only once its group is expanded, and the idle lays it out. In
                // flat positions the group is row 0 and its child row 1, so "group" clicks row 0
                // and "child" clicks row 1.
                if (kind.equals("child")) {
                    expandable.expandGroup(0);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                int row = kind.equals("child") ? 1 : 0;
                // ExpandableListView maps the flat position to a group or a child and calls the
                // matching listener.
                expandable.performItemClick(expandable.getChildAt(row), row, expandable.getItemIdAtPosition(row));
                break;
            case "seekbar":
                SeekBar seekBar = show(new SeekBar(activity));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Only the end of a drag is reported. The progress and start callbacks
                        // stay empty.
                        PluginAgent.onStopTrackingTouch(this, seekBar);
                    }
                });
                // A drag is needed here because only a touch sequence calls onStopTrackingTouch.
                touch(seekBar);
                break;
            case "rating":
                RatingBar ratingBar = show(new RatingBar(activity));
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        PluginAgent.onRatingChanged(this, ratingBar, rating, fromUser);
                    }
                });
                touch(ratingBar);
                break;
            case "radio":
                RadioGroup group = show(new RadioGroup(activity));
                RadioButton radio = new RadioButton(activity);
                // A fixed id, so the checkedId the group reports is android.R.id.button1.
                radio.setId(android.R.id.button1);
                radio.setText("Radio");
                group.addView(radio);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        PluginAgent.onCheckedChanged(this, group, checkedId);
                    }
                });
                // Clicking the unchecked button checks it, and RadioGroup then reports the change
                // of checked id.
                radio.performClick();
                break;
            case "switch":
                CheckBox checkBox = show(new CheckBox(activity));
                checkBox.setText("Switch");
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PluginAgent.onCheckedChanged(this, buttonView, isChecked);
                    }
                });
                // The click toggles the box from unchecked to checked, which fires the listener
                // with isChecked true.
                checkBox.performClick();
                break;
            default:
                throw new IllegalArgumentException("no view kind " + kind);
        }
    }

    /** The user's finger goes down at the view's middle and lifts at its end. */
    private static void touch(View view) {
        // Both events share one down time, and the lift comes 100 ms after it. On a 400-pixel-wide
        // view the finger goes down at x 200 and lifts at x 399, one pixel inside the right edge,
        // so the seek bar or rating bar moves toward its end.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.getWidth() - 1f, view.getHeight() / 2f, 0));
    }

    /** A screen comes up showing one fragment of each kind, in its content view. */
    public static void fragments(String rest) {
        // The old screen pauses before the new one is created and resumed, and it stops only
        // afterwards, in the same order Android uses when one screen opens over another.
        org.robolectric.android.controller.ActivityController<?> previous = Start.activities.peek().pause();
        Start.activities.push(Robolectric.buildActivity(FragmentActivity.class).setup());
        previous.stop();
        FragmentActivity activity = (FragmentActivity) top();
        // Each call replaces the pages that hint and hidden will act on.
        appPage = new AppPage();
        androidxPage = new AndroidXPage();
        // commitNow runs each transaction at once, so both pages are attached and follow the
        // resumed screen's lifecycle before the line ends.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, appPage).commitNow();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, androidxPage).commitNow();
    }

    /** The app sets a fragment's user-visible hint, as a pager does when it turns a page. */
    public static void hint(String rest) {
        // parts[0] "app" picks AppPage, and any other word picks the androidx page. parseBoolean
        // is true only for "true" in any case, so any other word means false.
        String[] parts = rest.split(" ");
        boolean visible = Boolean.parseBoolean(parts[1]);
        if (parts[0].equals("app")) {
            appPage.setUserVisibleHint(visible);
        } else {
            androidxPage.setUserVisibleHint(visible);
        }
    }

    /** The app hides or shows a fragment. */
    public static void hidden(String rest) {
        String[] parts = rest.split(" ");
        // As in hint, "app" picks AppPage and anything else the androidx page. "true" hides the
        // page, and any other value shows it.
        boolean hide = Boolean.parseBoolean(parts[1]);
        FragmentActivity activity = (FragmentActivity) top();
        if (parts[0].equals("app")) {
            android.app.FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            (hide ? transaction.hide(appPage) : transaction.show(appPage)).commitNow();
        } else {
            androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            (hide ? transaction.hide(androidxPage) : transaction.show(androidxPage)).commitNow();
        }
    }

    /** A web view on the current screen gets the tracker's bridge, with these properties. */
    public static void webview(String properties) throws Exception {
        webView = show(new WebView(top()));
        // An empty argument passes null properties rather than an empty JSON object.
        DATracker.getInstance().showUpWebView(webView, false, properties.isEmpty() ? null : new JSONObject(properties));
    }

    /** The page's script calls a method of the bridge with a message, as window.HubbleData_APP_JS_Bridge.method(message). */
    public static void js(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        // Robolectric's shadow keeps the objects added with addJavascriptInterface by name. The
        // bridge is found under the tracker's own interface name.
        Object bridge = shadowOf(webView).getJavascriptInterface(DATracker.getInstance().getInterfaceName());
        // getMethod finds only a public method taking one String. Any other name throws
        // NoSuchMethodException.
        Method method = bridge.getClass().getMethod(parts[0], String.class);
        // Page script can call only methods marked @JavascriptInterface, so an unmarked method is
        // refused here in the same way.
        if (!method.isAnnotationPresent(JavascriptInterface.class)) {
            throw new IllegalAccessException(parts[0] + " is not open to JavaScript");
        }
        // The message is everything after the method name. A line with no message throws
        // ArrayIndexOutOfBoundsException on parts[1].
        method.invoke(bridge, parts[1]);
    }

    /** The app is opened through a link, which it hands to startRemoteDebug. */
    public static void remoteDebug(String link) {
        DATracker.getInstance().startRemoteDebug(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The host printed after the call shows whatever startRemoteDebug left in DAConfig.
        Start.print("remote debug server host " + DAConfig.getInstance().getServerHost());
    }

    /** A page fragment as an app writes it: it reports its lifecycle to DATracker. */
    public static class AppPage extends android.app.Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, android.os.Bundle state) {
            // A plain empty view gives the fragment a view for hide and show to act on.
            return new View(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            DATracker.getInstance().onFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            DATracker.getInstance().onFragmentPause(this);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // super runs first, so the fragment already holds the new hint when DATracker is told.
            DATracker.getInstance().setFragmentUserVisibleHint(this, isVisibleToUser);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            DATracker.getInstance().onFragmentHiddenChanged(this, hidden);
        }
    }

    /**
     * The same page as an androidx fragment, with no view: a view would need the R ids of
     * androidx.lifecycle, whose resources Debian's aapt can't read.
     */
    public static class AndroidXPage extends androidx.fragment.app.Fragment {
        @Override
        public void onResume() {
            super.onResume();
            DATracker.getInstance().onFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            DATracker.getInstance().onFragmentPause(this);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            DATracker.getInstance().setFragmentUserVisibleHint(this, isVisibleToUser);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            DATracker.getInstance().onFragmentHiddenChanged(this, hidden);
        }
    }
}
