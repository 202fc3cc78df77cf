// Stand-in for Huawei HMS's activity tracker. HMS starts it itself; this stand-in tracks no activity,
// and its HmsInstanceId needs none.
package com.huawei.hms.support.common;

import android.app.Activity;

public enum ActivityMgr {
    INST;

    public Activity getCurrentActivity() {
        return null;
    }
}
