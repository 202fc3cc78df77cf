package com.netease.mobidroid.abtest;

import android.content.Context;

public class ExperimentVarAdapter {
    public ExperimentVarAdapter(Context context) {
        throw new UnsupportedOperationException("issue 9");
    }
}
