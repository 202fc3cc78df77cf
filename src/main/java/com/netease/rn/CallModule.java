/*
 * Declares a React Native native module that JavaScript reaches under the name getName returns,
 * "CallModule".
 */
package com.netease.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class CallModule extends ReactContextBaseJavaModule {

    public CallModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CallModule";
    }
}
