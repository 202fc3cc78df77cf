/*
 * Drives the NimLite React Native module against a fake IM server. Before each test it registers
 * the SDK with appKey "key", has the server accept alice with "token", logs in and drains, so
 * every test starts logged in with an empty host queue. Tests then push status codes and custom
 * notifications through ImServer and read what reached JavaScript (events, promise results,
 * headless tasks) from host.drain(), and which services were started from the shadow Application.
 * The importance helper switches the process between background and foreground for the
 * notification filter.
 */
package com.netease.rn.nim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.netease.huke.start.NimLines;
import com.netease.nimlib.SDKContext;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.server.ImServer;
import com.netease.rn.nim.services.OnNotificationCallTaskService;
import com.netease.rn.nim.services.PushTaskService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NimLiteModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactHost host = ReactHost.current();

    @Before
    public void registerAndLogIn() {
        JavaOnlyMap option = new JavaOnlyMap();
        option.putString("appKey", "key");
        host.call("NimLiteManager", "registerWithOption", option);
        ImServer.accept("alice", "token");
        login("token");
        host.drain();
    }

    private List<String> login(String token) {
        host.call("NimLiteManager", "login", "alice", token, "key");
        // Login callbacks are posted to the main looper; idling it runs them so the drain below
        // sees the status events and the promise result.
        shadowOf(Looper.getMainLooper()).idle();
        return host.drain();
    }

    @Test
    public void registerWithOptionSetsTheSdkUpWithTheOptions() {
        assertEquals("key", SDKContext.getOptions().appKey);
        assertEquals(app, SDKContext.getContext());
    }

    @Test
    public void loginResolvesOrRejectsAsTheServerSaysWithItsStatusEvents() {
        // A correct token yields three status events and then a resolve with null.
        assertEquals(Arrays.asList(
                "event onNimStatusChanged {\"name\":\"onConnecting\"}",
                "event onNimStatusChanged {\"name\":\"onLoging\"}",
                "event onNimStatusChanged {\"name\":\"onLoginSuccess\"}",
                "promise NimLiteManager.login resolve null"), login("token"));
        // A wrong token goes through the same first two steps, then onLoginFailed and a reject
        // with code 401 and an empty message, hence the trailing space.
        assertEquals(Arrays.asList(
                "event onNimStatusChanged {\"name\":\"onConnecting\"}",
                "event onNimStatusChanged {\"name\":\"onLoging\"}",
                "event onNimStatusChanged {\"name\":\"onLoginFailed\"}",
                "promise NimLiteManager.login reject 401 "), login("wrong"));
        // A status change with no call in progress still reaches JavaScript as an event.
        ImServer.status(StatusCode.NET_BROKEN);
        assertEquals(Arrays.asList("event onNimStatusChanged {\"name\":\"onConnectionError\"}"), host.drain());
    }

    @Test
    public void logoutSendsItsStatusAndStopsBothObservers() {
        // After logout only the logout's own status event appears; the broken connection and the
        // notification that follow produce no event and start no service.
        host.call("NimLiteManager", "logout");
        ImServer.status(StatusCode.NET_BROKEN);
        ImServer.send("{\"msg\":\"\"}");
        assertEquals(Arrays.asList("event onNimStatusChanged {\"name\":\"onLoginFailed\"}"), host.drain());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCustomNotificationBecomesAnEventAndStartsBothHeadlessTasks() {
        // The notification's msg is a JSON string, and the event forwards it unchanged.
        ImServer.send("{\"msg\":\"{\\\"type\\\":1}\"}");
        assertEquals(Arrays.asList("event onNimCustomNotification {\"msg\":\"{\\\"type\\\":1}\"}"), host.drain());
        // Each notification starts two services, the call task first and the push task second.
        Intent call = shadowOf(app).getNextStartedService();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(OnNotificationCallTaskService.class.getName(), call.getComponent().getClassName());
        // The push service is started by hand so its headless task runs; its content is the whole
        // notification JSON, escaped once more.
        Robolectric.buildService(PushTaskService.class, push).create().startCommand(0, 1);
        assertEquals(Arrays.asList("headless task PushTask {\"content\":\"{\\\"msg\\\":\\\"{\\\\\\\"type\\\\\\\":1}\\\"}\"}"), host.drain());
        // Text that is not JSON is still handed to both services as the raw content.
        ImServer.send("plain");
        assertEquals("plain", shadowOf(app).getNextStartedService().getStringExtra("content"));
        assertEquals("plain", shadowOf(app).getNextStartedService().getStringExtra("content"));
    }

    @Test
    public void onlyACallTypeNotificationInTheBackgroundIsHeldBack() {
        // IMPORTANCE_CACHED marks the app as in the background.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Of these messages only the type 9 one is missing from the events below; type 1, empty,
        // non-JSON and "{}" all pass through in the background.
        for (String msg : new String[]{"{\\\"type\\\":9}", "{\\\"type\\\":1}", "", "not json", "{}"}) {
            ImServer.send("{\"msg\":\"" + msg + "\"}");
        }
        // Back in the foreground the same type 9 message does come through as the last event.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ImServer.send("{\"msg\":\"{\\\"type\\\":9}\"}");
        assertEquals(Arrays.asList(
                "event onNimCustomNotification {\"msg\":\"{\\\"type\\\":1}\"}",
                "event onNimCustomNotification {\"msg\":\"\"}",
                "event onNimCustomNotification {\"msg\":\"not json\"}",
                "event onNimCustomNotification {\"msg\":\"{}\"}",
                "event onNimCustomNotification {\"msg\":\"{\\\"type\\\":9}\"}"), host.drain());
    }

    @Test
    public void onNotificationCallTaskStartsOnceWithin1200Ms() throws Exception {
        ServiceController<OnNotificationCallTaskService> service = Robolectric.buildService(OnNotificationCallTaskService.class).create();
        Intent intent = new Intent().putExtra("content", "c");
        service.withIntent(intent).startCommand(0, 1);
        // The second start follows straight after the first, and only one line comes out of the
        // two.
        service.withIntent(intent).startCommand(0, 2);
        assertEquals(1, host.drain().size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service has created its notification channel with an importance above none.
        assertTrue(notifications.getNotificationChannel("channel_notificationCall").getImportance() > NotificationManager.IMPORTANCE_NONE);
        // Sleeping 1500 ms passes the 1200 ms window, so the third start runs the headless task
        // again; the earlier line was already drained.
        Thread.sleep(1500);
        service.withIntent(intent).startCommand(0, 3);
        assertEquals(Arrays.asList("headless task OnNotificationCallTask {\"content\":\"c\"}"), host.drain());
    }

    @Test
    public void aRefusedStartServiceIsRetriedInTheForeground() throws Exception {
        // After refuseStartService the first recorded start is skipped and the second is the push
        // service carrying NEED_FOREGROUND_KEY set to true, so the push task is requested again as
        // a foreground start.
        NimLines.refuseStartService("");
        ImServer.send("{}");
        shadowOf(app).getNextStartedService();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushTaskService.class.getName(), push.getComponent().getClassName());
        assertTrue(push.getBooleanExtra(NimLiteModule.NEED_FOREGROUND_KEY, false));
    }

    private void importance(int importance) {
        // Replaces the running process list with one entry for this app's package and pid,
        // carrying the given importance, which the module reads to tell foreground from
        // background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}
