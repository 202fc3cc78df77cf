package com.netease.huke;

import android.app.Activity;

/**
 * The launcher: the screen React Native draws in.
 */
public class MainActivity extends Activity {
}
