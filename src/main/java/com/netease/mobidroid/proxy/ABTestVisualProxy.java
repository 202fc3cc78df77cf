/*
 * Combines A/B test versions with visual text editing of the current activity. A snapshot walks
 * the window's view tree and adds to the base screenshot payload an entry for each visible
 * TextView, holding its id, layer, screen position, text, color and size; each recorded view is
 * also cached by id. Config and version data reach the views on the main thread through
 * applyViewProperties. That method first restores any text states saved by the previous edit, then
 * saves each view's original state before overwriting it. onReset restores those states and clears
 * all three maps.
 */
package com.netease.mobidroid.proxy;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.mobidroid.DAConfig;
import com.netease.mobidroid.common.ActivityUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DebugProxy for ABTest and Visualize functions
 */
public class ABTestVisualProxy extends BaseProxy {

    private static final String TAG = "ABTestVisualProxy";

    /**
     * TextViews keyed by their ActivityUtils id, filled during snapshots and rebuilt by
     * applyConfig; version changes apply their edits against this map.
     */
    private Map<String, View> viewsById = new HashMap<>();
    /**
     * Original text, color and size per edited view id, so restoreTextStates can undo edits; only
     * the first saved state per id is kept until the map is cleared.
     */
    private Map<String, TextState> textStates = new HashMap<>();

    /**
     * Separate view map rebuilt by applyViewJson; onReset restores against it when the app key is
     * empty.
     */
    private Map<String, View> baselineViews = new HashMap<>();

    public ABTestVisualProxy(ProxyContext context) {
        super(context);
    }

    /**
     * Reads the payload the base call stored, so a snapshot with no payload present throws on
     * lookup and the error is only printed. When data collection is enabled, the payload gets the
     * version flag and collection is switched off; postConfig turns it back on after a config
     * arrives.
     */
    public void takeSnapshot() {
        super.takeSnapshot();
        try {
            JSONObject payload = response.getJSONObject(KEY_PAYLOAD);
            // add pageUniqueId
            payload.put(KEY_PAGE_UNIQUE_ID, ActivityUtils.getPageUniqueId(proxyContext.activity));
            if (DAConfig.getInstance().isDataCollectionEnabled()) {
                payload.put(KEY_VERSION, true);
                DAConfig.getInstance().setDataCollectionEnabled(false);
            }
            // get views
            JSONArray jsonViews = new JSONArray();
            collectViews(jsonViews);
            payload.put(KEY_VIEWS, jsonViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * collect the TextViews on current activity
     */
    private void collectViews(JSONArray views) {
        // Starts from the root of the decor view, so the whole window is walked; this needs a
        // non-null activity.
        View root = proxyContext.activity.getWindow().getDecorView().getRootView();

        // iterate views
        int[] currentLayer = new int[]{0};
        collectViewTree(root, currentLayer, views);
    }

    /**
     * iterate view tree
     */
    private void collectViewTree(View view, int[] currentLayer, JSONArray views) {
        // Visibility is checked only for the TextView itself; the child walk below runs for any
        // ViewGroup, visible or not.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            try {
                TextView textView = (TextView) view;
                // Two views with the same id overwrite each other in viewsById, and the later one
                // in traversal order wins.
                String viewId = ActivityUtils.getViewId(proxyContext.activity, textView);
                // cache it
                viewsById.put(viewId, textView);

                // base
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_VIEW_ID, viewId);
                // The layer is the counter's value when this view is reached, not its tree depth.
                jsonObject.put(KEY_LAYER, currentLayer[0]);

                // position
                JSONObject jsonPosition = new JSONObject();
                // Sizes and location are in pixels; the location is the view's top-left corner on
                // screen.
                jsonPosition.put(KEY_WIDTH, textView.getMeasuredWidth());
                jsonPosition.put(KEY_HEIGHT, textView.getMeasuredHeight());
                int[] loc = new int[2];
                textView.getLocationOnScreen(loc);
                jsonPosition.put(KEY_LEFT, loc[0]);
                jsonPosition.put(KEY_TOP, loc[1]);
                jsonObject.put(KEY_POSITION, jsonPosition);

                // property
                JSONObject jsonProperty = new JSONObject();
                jsonProperty.put(KEY_TEXT, textView.getText().toString());
                // Sent as rgba(r,g,b,a) with each channel 0..255, the same order rgbaToColor reads
                // back.
                jsonProperty.put(KEY_TEXT_COLOR, colorToRgba(textView.getCurrentTextColor()));
                // getTextSize is in pixels, matching the COMPLEX_UNIT_PX used when a size is
                // applied.
                jsonProperty.put(KEY_FONT_SIZE, textView.getTextSize());
                jsonObject.put(KEY_PROPERTY, jsonProperty);
                // add view to array
                views.put(jsonObject);
            } catch (Exception e) {
                // A failure for one view only drops that entry; the walk continues with the
                // children.
                e.printStackTrace();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();
            // The counter rises by one per ViewGroup entered and, inside FrameLayout or
            // RelativeLayout, also by the child index before each child. Example: a FrameLayout
            // reached at 2 with three leaf children moves to 3, then the children get 3, 4 and 6.
            currentLayer[0] = currentLayer[0] + 1;
            // Only FrameLayout and RelativeLayout, whose children can overlap, give later children
            // higher layers; in other groups all children share the current value.
            int base = parent instanceof FrameLayout || parent instanceof RelativeLayout ? 1 : 0;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (child != null) {
                    // layer base
                    currentLayer[0] = currentLayer[0] + (base != 0 ? i : 0);
                    collectViewTree(child, currentLayer, views);
                }
            }
        }
    }

    /**
     * Rebuilds baselineViews from the live tree and applies a JSON array of edits to it on the
     * calling thread, unlike the config and version paths, which post to mainHandler. Empty text
     * or no activity does nothing, and parse or apply errors are printed and dropped.
     */
    protected void applyViewJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        // current activity
        if (proxyContext.activity == null) {
            return;
        }
        try {
            fillViewMap(baselineViews);
            applyViewProperties(new JSONArray(json), baselineViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillViewMap(Map<String, View> views) {
        // The map is cleared first so ids from a previous page do not linger.
        views.clear();
        View root = proxyContext.activity.getWindow().getDecorView().getRootView();
        generateViewMap(views, root);
    }

    /**
     * Unlike collectViewTree, this includes TextViews regardless of visibility and builds no JSON;
     * with duplicate ids the later view wins.
     */
    private void generateViewMap(Map<String, View> viewHashMap, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            final String viewId = ActivityUtils.getViewId(proxyContext.activity, textView);
            viewHashMap.put(viewId, textView);
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (child != null) {
                    generateViewMap(viewHashMap, child);
                }
            }
        }
    }

    /**
     * Dispatches on the value from DAConfig.getAppSecret. For "config", the object is stored as
     * super properties and applied to views on the main thread. For "debug", it is treated as a
     * version list. A null config, an empty value or any other value does nothing, and the base
     * hook is not called.
     */
    @Override
    protected void onConfigReceived(JSONObject jsonObject) {
        // new config changed from the server
        if (jsonObject == null) {
            return;
        }

        final String type = DAConfig.getInstance().getAppSecret();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        
        switch (type) {
            case "config":
                DAConfig.getInstance().setSuperProperties(jsonObject);
                postConfig(jsonObject);
                break;
            case "debug":
                onDebugMessage(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * Both tasks go to the main looper, and the edit is posted first, so views change before
     * collection is re-enabled 250 ms (5 * 50) later.
     */
    private void postConfig(final JSONObject jsonObject) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyConfig(jsonObject);
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DAConfig.getInstance().setDataCollectionEnabled(true);
            }
        }, 5 * 50);
    }

    /**
     * A non-empty pageUniqueId limits the config to that page, while an empty one applies to
     * whichever activity is current. The views array is required; if it is missing, getJSONArray
     * throws and the error is printed.
     */
    private void applyConfig(JSONObject jsonObject) {
        try {
            if (proxyContext.activity == null) {
                return;
            }

            String pageUniqueId = jsonObject.optString(KEY_PAGE_UNIQUE_ID);
            // apply config to current activity only
            if (!TextUtils.isEmpty(pageUniqueId) &&
                !ActivityUtils.isCurrentPage(pageUniqueId, proxyContext.activity)) {
                return;
            }

            // apply clientData to current activity
            JSONArray array = jsonObject.getJSONArray(KEY_VIEWS);
            fillViewMap(viewsById);
            applyViewProperties(array, viewsById);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * View setters must run on the UI thread, so the edit is posted there; the map is read when
     * the runnable runs, not when it is posted.
     */
    private void postApplyViews(final JSONArray array, final Map<String, View> views) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    applyViewProperties(array, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Undoes the previous edits first, so each call starts from original values and edits never
     * stack. For each entry whose id maps to a TextView, the original state is saved and only
     * non-empty or nonzero properties are set; unknown ids are skipped. Example: property
     * {text:"Buy", fontSize:0} changes only the text.
     */
    private void applyViewProperties(JSONArray array, Map<String, View> views) throws Exception {
        // reset to original
        restoreTextStates(views);

        // apply changes
        for (int i = 0; i < array.length(); ++i) {
            JSONObject jsonObject = array.getJSONObject(i);
            String viewId = jsonObject.optString(KEY_VIEW_ID);
            JSONObject jsonProperty = jsonObject.optJSONObject(KEY_PROPERTY);
            View view = views.get(viewId);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // save original state
                saveTextState(textView);
                String text = jsonProperty.optString(KEY_TEXT);
                String textColor = jsonProperty.optString(KEY_TEXT_COLOR);
                int fontSize = jsonProperty.optInt(KEY_FONT_SIZE);
                if (!TextUtils.isEmpty(text)) {
                    textView.setText(text);
                }
                if (!TextUtils.isEmpty(textColor)) {
                    textView.setTextColor(rgbaToColor(textColor));
                }
                if (fontSize != 0) {
                    // The size is applied in pixels, the unit collected; optInt reads a fractional
                    // size such as 42.5 as 42.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
        }
    }

    /**
     * Stores the experiment list and reports its first version to the client, without calling
     * onVersionChanged.
     */
    private void onDebugMessage(JSONObject jsonObject) {
        applyVersionList(jsonObject);
    }

    /**
     * After the base schedules the variable broadcast, varValue is parsed as a JSON array of view
     * edits and applied to viewsById on the main thread; text that is not a JSON array throws and
     * is printed.
     */
    @Override
    protected void onVersionChanged(JSONObject clientData) {
        super.onVersionChanged(clientData);

        try {
            String varValue = clientData.optString(KEY_VAR_VALUE);
            JSONArray array = TextUtils.isEmpty(varValue) ? null : new JSONArray(varValue);
            postApplyViews(array, viewsById);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * restore the views to original state, and clear the cache
     */
    private void restoreTextStates(Map<String, View> views) {
        // Only ids present in the given map are restored, but the whole cache is cleared
        // afterwards, so states for views missing from the map are dropped.
        for (String viewId : textStates.keySet()) {
            if (views.containsKey(viewId)) {
                View view = views.get(viewId);
                if (view instanceof TextView) {
                    // restore original state
                    TextView textView = (TextView) view;
                    TextState textState = textStates.get(viewId);
                    textView.setText(textState.text);
                    textView.setTextColor(textState.textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textState.textSize);
                }
            }
        }
        textStates.clear();
    }

    /**
     * Keeps the first state per id, so a view edited twice before a restore still returns to its
     * pre-edit values; non-TextViews are ignored.
     */
    private void saveTextState(View view) {
        final String viewId = ActivityUtils.getViewId(proxyContext.activity, view);
        if (textStates.containsKey(viewId)) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            TextState textState = new TextState();
            textState.text = textView.getText().toString();
            textState.textColor = textView.getCurrentTextColor();
            textState.textSize = textView.getTextSize();
            textStates.put(viewId, textState);
        }
    }

    /**
     * Restoring and clearing run on the main thread, with the base reset last in the same
     * runnable. The app key can therefore still be read to choose the map: a non-empty key
     * restores against viewsById, otherwise baselineViews is used.
     */
    @Override
    protected void onReset() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(DAConfig.getInstance().getAppKey())) {
                    restoreTextStates(viewsById);
                } else {
                    restoreTextStates(baselineViews);
                }
                // clear the caches
                baselineViews.clear();
                viewsById.clear();
                textStates.clear();
                // A qualified super call is needed because this runs inside an anonymous Runnable.
                ABTestVisualProxy.super.onReset();
            }
        });
    }

    // After you change something, can be restored to the original state.
    private static class TextState {
        /**
         * Text as a plain string, color as a packed ARGB int, size in pixels.
         */
        String text;
        int textColor;
        float textSize;
    }
}
