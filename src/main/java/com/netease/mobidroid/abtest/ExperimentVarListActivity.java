package com.netease.mobidroid.abtest;

import android.app.Activity;
import android.os.Bundle;

public class ExperimentVarListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("issue 9");
    }
}
