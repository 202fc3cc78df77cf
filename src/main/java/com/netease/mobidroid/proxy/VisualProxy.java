/*
 * Snapshots the current activity for visual event picking. After the base screenshot payload, it
 * adds the page id and an entry for each clickable TextView, holding its id, layer and on-screen
 * bounds. The tree is walked from the decor view's root with one shared layer counter. A view
 * counts as clickable if it is a list with an item click listener, is clickable or has click
 * listeners, or is an AutoCompleteTextView.
 */
package com.netease.mobidroid.proxy;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.mobidroid.common.ActivityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DebugProxy for Visualize functions
 */
public class VisualProxy extends BaseProxy {

    public VisualProxy(ProxyContext context) {
        super(context);
    }

    /**
     * Reads the payload the base call stored, so a snapshot with no payload throws on lookup and
     * only prints the error.
     */
    public void takeSnapshot() {
        super.takeSnapshot();
        try {
            JSONObject payload = response.getJSONObject(KEY_PAYLOAD);
            // add pageUniqueId
            payload.put(KEY_PAGE_UNIQUE_ID, ActivityUtils.getPageUniqueId(proxyContext.activity));

            // get views
            JSONArray jsonViews = new JSONArray();
            collectViews(jsonViews);
            payload.put(KEY_VIEWS, jsonViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * collect the clickable views on current activity
     */
    private void collectViews(JSONArray views) {
        View root = proxyContext.activity.getWindow().getDecorView().getRootView();

        // iterate views
        int[] currentLayer = new int[]{0};
        collectViewTree(root, currentLayer, views);
    }

    /**
     * iterate view tree
     */
    private void collectViewTree(View view, int[] currentLayer, JSONArray views) {
        if (this.isClickableView(view)) {
            try {
                TextView textView = (TextView) view;
                final String viewId = ActivityUtils.getViewId(proxyContext.activity, textView);

                // base
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_VIEW_ID, viewId);
                // The layer is the counter's value when this view is reached, not its depth.
                jsonObject.put(KEY_LAYER, currentLayer[0]);

                // position
                JSONObject position = new JSONObject();
                // Size and location are in pixels; the location is the top-left corner on screen.
                position.put(KEY_WIDTH, textView.getMeasuredWidth());
                position.put(KEY_HEIGHT, textView.getMeasuredHeight());
                int[] loc = new int[2];
                textView.getLocationOnScreen(loc);
                position.put(KEY_LEFT, loc[0]);
                position.put(KEY_TOP, loc[1]);

                jsonObject.put(KEY_POSITION, position);
                views.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();

            // +1 per ViewGroup entered, plus the child index before each child of a FrameLayout or
            // RelativeLayout, never reset. Example: a RelativeLayout entered at 0 with three leaf
            // children gives them 1, 2 and 4.
            currentLayer[0] = currentLayer[0] + 1;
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
     * Checks in order: an AbsListView with an item click listener, a view marked clickable or with
     * click listeners, then any AutoCompleteTextView; anything else is false.
     */
    private boolean isClickableView(View view) {
        if (view instanceof AbsListView) {
            final AdapterView.OnItemClickListener onItemClickListener =
                ((AbsListView) view).getOnItemClickListener();
            if (onItemClickListener != null) {
                return true;
            }
        }
        // hasOnClickListeners is only called on API 15 and later, where it exists; older devices
        // rely on isClickable alone.
        if (view.isClickable() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && view.hasOnClickListeners())) {
            return true;
        }

        if (view instanceof AutoCompleteTextView) {
            return true;
        }

        return false;
    }
}
