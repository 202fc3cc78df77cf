package com.netease.mobidroid;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.netease.mobidroid.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The bridge a web page reaches as HubbleData_APP_JS_Bridge: each message the page's script
 * hands to track, a JSON event {"eventId": ..., "attributes": {...}}, is recorded as an H5 event,
 * with the properties the app gave showUpWebView added to its attributes.
 */
public class AppWebViewInterface {
    private final JSONObject properties;

    public AppWebViewInterface(Context context, JSONObject properties) {
        this.properties = properties;
    }

    @JavascriptInterface
    public void track(String message) {
        try {
            JSONObject event = new JSONObject(message);
            if (properties != null) {
                JSONObject attributes = event.optJSONObject(Constants.ATTRIBUTES);
                if (attributes == null) {
                    attributes = new JSONObject();
                    event.put(Constants.ATTRIBUTES, attributes);
                }
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!attributes.has(key)) {
                        attributes.put(key, properties.get(key));
                    }
                }
            }
            DATracker.getInstance().trackH5Event(event.toString());
        } catch (JSONException e) {
            Logger.warn("DA.WebView", "Not an H5 event: " + message, e);
        }
    }
}
