/*
 * Declares a React Native native module that JavaScript reaches under the name getName returns,
 * "LogModule".
 */
package com.netease.rn.log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class LogModule extends ReactContextBaseJavaModule {

    public LogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LogModule";
    }
}
