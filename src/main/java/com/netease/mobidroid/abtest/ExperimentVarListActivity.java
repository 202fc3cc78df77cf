/*
 * Shows the variable list screen, with the list fed by the float button's adapter.
 */
package com.netease.mobidroid.abtest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.netease.mobidroid.R;
import com.netease.mobidroid.floatwindow.FloatWindowManager;

/**
 * The float button's detail screen: the list of its adapter's variables.
 */
public class ExperimentVarListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set first so that findViewById can find the list;
        // FloatWindowManager.getInstance must already exist, that is, Builder.show has run.
        setContentView(R.layout.experiment_var_list);
        ((ListView) findViewById(R.id.experiment_var_list)).setAdapter(FloatWindowManager.getInstance().getAdapter());
    }
}
