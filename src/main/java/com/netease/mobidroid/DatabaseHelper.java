package com.netease.mobidroid;

import android.content.Context;

public class DatabaseHelper {
    public static DatabaseHelper getInstance(Context context) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void update(String table, String column, String value) {
        throw new UnsupportedOperationException("issue 7");
    }
}
