// Stand-in for React Native's Arguments: builds the maps native code hands to JavaScript.
package com.facebook.react.bridge;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.values.put(entry.getKey(), toJs(entry.getValue()));
            }
        }
        return result;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            result.values.put(key, toJs(bundle.get(key)));
        }
        return result;
    }

    /** Turns a Java or JSON value into what JavaScript receives: numbers, strings, booleans, maps. */
    @SuppressWarnings("unchecked")
    public static Object toJs(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        if (value instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.values.put(key, toJs(json.opt(key)));
            }
            return map;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        // Lists and arrays are passed through unchanged here, whereas React Native's Arguments
        // turns them into JavaScript arrays when it builds a native map.
        return value;
    }
}
