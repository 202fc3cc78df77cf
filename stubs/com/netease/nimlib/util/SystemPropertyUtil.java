// Stand-in for the IM SDK's system-property reader (the maker's product, written from its callers).
package com.netease.nimlib.util;

import android.os.SystemProperties;

public class SystemPropertyUtil {

    public static String get(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }
}
