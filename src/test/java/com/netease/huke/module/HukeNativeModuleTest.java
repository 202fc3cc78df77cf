/*
 * Drives the app's native module through the React host's call interface under Robolectric and
 * checks what each call visibly does: the registered modules, a toast, a started activity, and the
 * text lines the host reports for callbacks, promises, errors and emitted events. Each call goes
 * in as host.call with a module name, a method name and arguments. Its outcome is read back either
 * from Robolectric shadows or from host.drain, which returns a list of strings; the assertions
 * expect each drain to hold only the lines since the previous one. The recording test needs its
 * steps in order: an off-hook broadcast, then a file under the external Recordings folder, then an
 * idle broadcast, before the re-upload call resolves with a record.
 */
package com.netease.huke.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactHost;
import com.netease.huke.MainActivity;
import com.netease.huke.logmodule.HukeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HukeNativeModuleTest {

    /**
     * Obtained when each test instance is built; every call below goes through this host.
     */
    private final ReactHost host = ReactHost.current();

    @Test
    public void theAppRegistersItsModulesByName() {
        assertNotNull(host.getModule("CallModule"));
        assertNotNull(host.getModule("LogModule"));
        assertNotNull(host.getModule("RNVersionManage"));
        // The log helper must write through android.util.Log for ShadowLog to capture the message
        // under the same tag, and get(0) requires that nothing else was logged under that tag
        // first.
        HukeLog.i("HukeLog", "logged");
        assertEquals("logged", ShadowLog.getLogsForTag("HukeLog").get(0).msg);
    }

    @Test
    public void rnCallNativeShowsAToast() {
        host.call("HukeNativeModule", "rnCallNative", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startActivityRNOpensTheScreenByNameWithItsParams() {
        // A set-up activity gives the module a current activity to start from, and the started
        // intent is then read off that activity's shadow.
        Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.call("HukeNativeModule", "startActivityRN", MainActivity.class.getName(), "{\"id\":1}");
        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"id\":1}", started.getStringExtra("params"));

        // An unknown class name must not throw into the test; the host reports it as an error line
        // naming the method and the exception message.
        host.call("HukeNativeModule", "startActivityRN", "com.netease.huke.NoSuchActivity", "");
        assertTrue(host.drain().get(0).startsWith("error HukeNativeModule.startActivityRN "
                + "com.facebook.react.bridge.JSApplicationIllegalArgumentException: 不能打开Activity"));
    }

    @Test
    public void getDataFromIntentHandsBackTheResultExtraOrTheError() {
        // Before any activity carries a result extra, the call answers on callback #1; once an
        // activity started with a result extra is set up, callback #0 carries the extra's value as
        // a JSON array.
        host.call("HukeNativeModule", "getDataFromIntent");
        assertTrue(host.drain().get(0).startsWith("callback HukeNativeModule.getDataFromIntent#1 "));
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("result", "picked")).setup();
        host.call("HukeNativeModule", "getDataFromIntent");
        assertEquals(Arrays.asList("callback HukeNativeModule.getDataFromIntent#0 [\"picked\"]"), host.drain());
    }

    @Test
    public void rnCallNativeFromCallbackAnswersThroughTheCallback() {
        host.call("HukeNativeModule", "rnCallNativeFromCallback", "hi");
        assertEquals(Arrays.asList(
                "callback HukeNativeModule.rnCallNativeFromCallback#1 [\"hello RN！Native正在处理你的callback请求\"]"), host.drain());
    }

    @Test
    public void aRecordedCallReachesJavaScriptWhenItEndsAndForReUpload() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // An off-hook then idle with no recording file written leaves nothing to hand back, so the
        // promise resolves with null.
        host.call("HukeNativeModule", "reUploadRecordFileIfNeed");
        assertEquals(Arrays.asList("promise HukeNativeModule.reUploadRecordFileIfNeed resolve null"), host.drain());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Pauses so that the file is created measurably after the off-hook broadcast.
        Thread.sleep(20);
        File record = new File(Environment.getExternalStorageDirectory(), "Recordings/call.amr");
        record.getParentFile().mkdirs();
        new FileOutputStream(record).close();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        host.call("HukeNativeModule", "reUploadRecordFileIfNeed");
        List<String> records = host.drain();
        // The text after the event name is the record as JSON, and the promise line must carry the
        // same text, so the event and the re-upload give JavaScript identical data.
        String fields = records.get(0).substring("event hukeRecordEvent ".length());
        // The JSON writer escapes each slash as \/, so the expected path is escaped the same way.
        assertTrue(records.get(0), fields.contains("\"recordFilePath\":\"" + record.getPath().replace("/", "\\/") + "\",\"duration\":0}"));
        assertEquals("promise HukeNativeModule.reUploadRecordFileIfNeed resolve " + fields, records.get(1));

        // Once the file is gone, the promise resolves with null again.
        record.delete();
        host.call("HukeNativeModule", "reUploadRecordFileIfNeed");
        assertEquals(Arrays.asList("promise HukeNativeModule.reUploadRecordFileIfNeed resolve null"), host.drain());
    }

    /**
     * Sends the system phone-state broadcast, then runs the main looper until idle so that any
     * receiver has handled it before the test goes on.
     */
    private static void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
