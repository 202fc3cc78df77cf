package com.netease.huke.start;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.DATracker;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import editor.EditorServer;

/**
 * Script lines for visual debug: the editor's server (@Visual.server, then what it sends:
 * @Visual.send {json}, @Visual.drop for a close without a status), the app's calls to the SDK
 * (@Visual.enableAbExperiment, @Visual.mode abtest_visual config, @Visual.startAbExperient uri,
 * @Visual.startVisualDebug [url], @Visual.showFloatActionButton, @Visual.releaseVTrack), the screen
 * React Native draws (@Visual.draw text|text), the user (@Visual.overlay grants the overlay
 * permission, @Visual.clickFloat, @Visual.longClickFloat) and @Visual.texts, the screen's texts.
 * After each line the start prints what the server received and the SDK's warnings (not its
 * copies of the messages sent).
 */
public class VisualLines {

    private static EditorServer server;
    private static int logsSeen;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void server(String rest) throws Exception {
        server = EditorServer.launch();
        logsSeen = ShadowLog.getLogs().size();
        Start.addPrinter(VisualLines::printReceived);
    }

    private static void printReceived() {
        for (String line : server.take()) {
            Start.print("editor got " + shortened(line));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.startsWith("DA.") && item.type >= Log.WARN && !item.msg.startsWith("Message is: ")) {
                String message = item.tag + ": " + item.msg;
                Start.print("log " + (message.length() > 160 ? message.substring(0, 160) + "..." : message));
            }
        }
    }

    /** A snapshot's screenshot is printed as its length. */
    private static String shortened(String line) {
        try {
            JSONObject payload = new JSONObject(line).getJSONObject("payload");
            payload.put("screenshot", "<" + payload.getString("screenshot").length() + " base64 chars>");
            return new JSONObject(line).put("payload", payload).toString();
        } catch (Exception e) {
            return line;
        }
    }

    public static void send(String json) {
        server.send(json);
    }

    public static void drop(String rest) {
        server.drop();
    }

    public static void enableAbExperiment(String rest) {
        DATracker.getInstance().enableAbExperiment(() -> Start.print("screenshot granted"));
    }

    /** The debug mode, as DAConfig's app key and secret: abtest, abtest_visual config|debug, visual. */
    public static void mode(String rest) {
        String[] parts = rest.split(" ");
        DAConfig.getInstance().setAppKey(parts[0]);
        DAConfig.getInstance().setAppSecret(parts.length > 1 ? parts[1] : null);
    }

    /** No uri: no intent; "-": an intent without data. */
    public static void startAbExperient(String uri) {
        DATracker.getInstance().startAbExperient(uri.isEmpty() ? null
                : "-".equals(uri) ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Without a url, the editor server's address. */
    public static void startVisualDebug(String url) {
        DATracker.getInstance().startVisualDebug(url.isEmpty() ? System.getProperty("analytics.editor") + "/visual" : url);
    }

    public static void showFloatActionButton(String rest) {
        DATracker.getInstance().showFloatActionButton();
    }

    public static void releaseVTrack(String rest) {
        DATracker.getInstance().releaseVTrack();
    }

    /** React Native draws these texts as the current screen's content. */
    public static void draw(String texts) {
        Activity activity = Start.activities.peek().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String text : texts.split("\\|")) {
            TextView view = text.startsWith("+") ? new android.widget.Button(activity) : new TextView(activity);
            view.setText(text);
            layout.addView(view);
        }
        activity.setContentView(layout);
    }

    public static void texts(String rest) {
        List<String> found = new ArrayList<>();
        texts(Start.activities.peek().get().getWindow().getDecorView(), found);
        Start.print("texts " + found);
    }

    private static void texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            found.add(text.getText() + String.format(" #%08X %.0fpx", text.getCurrentTextColor(), text.getTextSize()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    public static void overlay(String rest) {
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void clickFloat(String rest) {
        floatButton().performClick();
    }

    public static void longClickFloat(String rest) {
        floatButton().performLongClick();
    }

    /** The button in the overlay window, printed with whether it shows. */
    private static View floatButton() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        throw new IllegalStateException("no float button");
    }
}
