/*
 * Exposes analytics calls to JavaScript as the native module named Hubble. Each bridge method
 * forwards its arguments to the shared DATracker instance, for user login and logout, events,
 * screens and user properties, and then resolves its promise with the string "success". No state
 * is kept between calls apart from the context. Property maps from JavaScript are flattened to
 * string-to-string maps by one helper before they reach the tracker.
 */
package com.netease.rn.hubble;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.netease.mobidroid.DATracker;

import java.util.HashMap;
import java.util.Map;

public class HubbleModule extends ReactContextBaseJavaModule{

    private final ReactApplicationContext reactContext;

    public HubbleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void hubbleLoginUser(final String userId,Promise promise){
        DATracker.getInstance().loginUser(userId);
        promise.resolve("success");
    }

    @ReactMethod
    public void hubbleLogoutUser(Promise promise){
        DATracker.getInstance().logoutUser();
        promise.resolve("success");
    }

    @ReactMethod
    public void trackEvent(final String name, final ReadableMap property,Promise promise){
        if (null == property){
            DATracker.getInstance().trackEvent(name);
        }else {
            DATracker.getInstance().trackEvent(name,readableMapToMap(property));
        }
        promise.resolve("success");
    }

    /**
     * Reads every value with getString, so the JavaScript object must hold only string values:
     * {plan: "pro"} becomes {"plan" -> "pro"}. A null map gives a new empty map.
     */
    private Map<String,String> readableMapToMap(ReadableMap readableMap){
        if (null == readableMap) return new HashMap<>();
        Map<String,String> convertMap = new HashMap<>();
        ReadableMapKeySetIterator it = readableMap.keySetIterator();
        while (it.hasNextKey()){
            String key = it.nextKey();
            convertMap.put(key,readableMap.getString(key));
        }
        return convertMap;
    }

    @ReactMethod
    public void trackScreen(final String name,Promise promise){
        DATracker.getInstance().trackScreen(name);
        promise.resolve("success");
    }

    @ReactMethod
    public void userInfo(final ReadableMap userInfo,Promise promise){
        // A null map skips the tracker but still resolves the promise with "success".
        if (null == userInfo) {
            promise.resolve("success");
            return;
        }
        DATracker.getInstance().getPeople().set(readableMapToMap(userInfo));
        promise.resolve("success");
    }

    @Override
    public String getName() {
        //return name  在JavaScript代码中，能够通过 React.NativeModules.Hubble访问到所提供的本地模块。
        return "Hubble";
    }
}
