/*
 * Robolectric tests of the mix-push plugin: NIMSDK is initialised with a config that has an id or
 * key per vendor channel, and the Build manufacturer selects which channel registers. MixPushLines
 * declares system properties, installed packages, vendor answers and incoming messages, and
 * records each call forwarded to the app's own push components. settle() runs the main looper and
 * any services started, so a registration or delivery completes before the asserts. The tests
 * check the token map keyed by channel number, version requirements, retry codes, message
 * forwarding, the open path for IM pushes, and payload checks.
 */
package com.netease.nimlib.mixpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.google.gson.Gson;
import com.heytap.msp.push.HeytapPushManager;
import com.huawei.hms.aaid.HmsInstanceId;
import com.netease.huke.MainActivity;
import com.netease.huke.start.MixPushLines;
import com.netease.nimlib.mixpush.fcm.GooglePlayServicesChecker;
import com.netease.nimlib.mixpush.oppo.OppoAppPushService;
import com.netease.nimlib.plugin.interact.IMixPushInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.mixpush.OppoPushMessageService;
import com.netease.rn.nim.PushOpenClickActivity;
import com.netease.rn.nim.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

import pushservice.PushServiceApp;

@RunWith(RobolectricTestRunner.class)
public class MixPushTest {

    /**
     * The small icon id 7 comes back in the Meizu notification-builder call.
     */
    private static final String CONFIG = "{\"appKey\":\"k\",\"mixPushConfig\":{\"hwAppId\":\"hw\",\"xmAppId\":\"mi\",\"xmAppKey\":\"mik\","
            + "\"mzAppId\":\"mz\",\"mzAppKey\":\"mzk\",\"oppoAppKey\":\"ok\",\"oppoAppSecret\":\"os\"},"
            + "\"statusBarNotificationConfig\":{\"notificationSmallIconId\":7}}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void declareTheAppsPushComponents() {
        MixPushLines.appComponents("");
        // Recorded app calls are cleared so that each test sees only its own.
        MixPushLines.appCalls.clear();
    }

    /**
     * The token map's text form is returned. For example, Xiaomi gives "{5=mi-token-…}", and no
     * registration gives "{}".
     */
    private String start(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        NIMSDK.init(app, new Gson().fromJson(CONFIG, SDKOptions.class));
        settle();
        return NIMSDK.getPushTokens().toString();
    }

    /**
     * The EMUI API level and the installed com.huawei.hwid version are the two values that decide
     * whether Huawei registers.
     */
    private void huawei(int emuiApiLevel, int hmsVersion) {
        MixPushLines.property("ro.build.version.emui EmotionUI_10.0.0");
        MixPushLines.property("ro.build.hw_emui_api_level " + emuiApiLevel);
        MixPushLines.install("com.huawei.hwid " + hmsVersion);
    }

    private void deliver(String line) throws Exception {
        MixPushLines.deliver(line);
        settle();
    }

    /** The main looper idles and the services started run. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes the next started service, builds it by class name, and runs onCreate and
        // onStartCommand. Services started along the way are picked up by later passes.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be loaded fails the test.
                throw new IllegalStateException(e);
            }
        }
        // Anything the services posted back to the main looper runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstChannelThatTheDeviceSupportsRegistersAndTheSdkGetsItsToken() {
        // Each manufacturer registers its own channel: 5 for Xiaomi, 7 for Meizu, 10 for OPPO once
        // com.heytap.mcs is installed, and 6 for Huawei. Samsung registers none.
        assertTrue(start("Xiaomi").matches("\\{5=mi-token-\\d+}"));
        assertTrue(start("Meizu").matches("\\{7=mz-token-\\d+}"));
        MixPushLines.install("com.heytap.mcs");
        assertTrue(start("OPPO").matches("\\{10=oppo-token-\\d+}"));
        assertEquals("{}", start("Samsung"));
        huawei(21, 30003301);
        assertTrue(start("HUAWEI").matches("\\{6=hw-token-\\d+}"));
        IMixPushInteract interact = PluginInteractManager.getInstance().get(IMixPushInteract.class);
        // The plugin reports itself registered and holds the Huawei app id from the config.
        assertTrue(interact.isRegistered());
        assertTrue(interact.getConfigString().contains("\"hwAppId\":\"hw\""));
    }

    @Test
    public void theAppsRegisterWithOptionHandsItsMixPushConfigToThePlugin() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ReactHost.current().call("NimLiteManager", "registerWithOption", new JSONObject("{\"appKey\":\"k\"}"));
        settle();
        // An option without mixPushConfig registers no channel; only the full config yields the
        // Xiaomi token.
        assertEquals("{}", NIMSDK.getPushTokens().toString());
        ReactHost.current().call("NimLiteManager", "registerWithOption", new JSONObject(CONFIG));
        settle();
        assertTrue(NIMSDK.getPushTokens().toString().matches("\\{5=mi-token-\\d+}"));
    }

    @Test
    public void huaweiNeedsEmui10AndHmsCore30003301() {
        // EMUI API level 9 with HMS 30003301 fails, and so does level 10 with 30003300. Level 10
        // with 30003301 succeeds in the next test.
        huawei(9, 30003301);
        assertEquals("{}", start("HUAWEI"));
        huawei(10, 30003300);
        assertEquals("{}", start("HUAWEI"));
    }

    @Test
    public void huaweiDeletesItsTokenAndHandsMessagesToTheAppsService() throws Exception {
        huawei(10, 30003301);
        start("HUAWEI");
        String token = NIMSDK.getPushTokens().get(6);
        PluginInteractManager.getInstance().get(IMixPushInteract.class).unregister();
        settle();
        // After unregister, the HMS instance no longer hands out the old token.
        assertFalse(token.equals(HmsInstanceId.getInstance(app).getToken("hw", "HCM")));
        deliver("com.huawei.push.action.MESSAGING_EVENT onMessageReceived [{\"data\":\"hello\"}]");
        // The app's service saw the new token first, then the delivered message's payload.
        assertEquals(Arrays.asList("app HWPushMessageService.onNewToken \"" + token + "\"",
                "app HWPushMessageService.onMessageReceived {\"data\":\"hello\"}"), MixPushLines.appCalls);
    }

    @Test
    public void xiaomiReportsItsRegisterResultsAndForwardsTheRestToTheAppsReceiver() throws Exception {
        start("Xiaomi");
        String token = NIMSDK.getPushTokens().get(5);
        deliver("com.xiaomi.mipush.RECEIVE_MESSAGE onReceiveRegisterResult [{\"command\":\"register\",\"resultCode\":70000001}]");
        // A failing register result clears channel 5's token to null.
        assertEquals(Collections.singletonMap(5, null), NIMSDK.getPushTokens());
        deliver("com.xiaomi.mipush.RECEIVE_MESSAGE onNotificationMessageClicked [{\"extra\":{\"from\":\"market\"}}]");
        deliver("com.xiaomi.mipush.RECEIVE_MESSAGE onCommandResult [{\"command\":\"set-alias\"}]");
        assertEquals(Arrays.asList(
                "app MiPushMessageReceiver.onReceiveRegisterResult {\"command\":\"register\",\"commandArguments\":[\"" + token + "\"],\"resultCode\":0}",
                "app MiPushMessageReceiver.onReceiveRegisterResult {\"command\":\"register\",\"resultCode\":70000001}",
                "app MiPushMessageReceiver.onNotificationMessageClicked {\"extra\":{\"from\":\"market\"}}",
                "app MiPushMessageReceiver.onCommandResult {\"command\":\"set-alias\",\"resultCode\":0}"), MixPushLines.appCalls);
    }

    @Test
    public void meizuReportsItsPushIdSetsTheBuildersIconAndForwardsTheRest() throws Exception {
        assertTrue(start("Meizu").matches("\\{7=mz-token-\\d+}"));
        deliver("com.meizu.flyme.push.intent.MESSAGE onUpdateNotificationBuilder [{}]");
        deliver("com.meizu.flyme.push.intent.MESSAGE onNotificationClicked [{\"selfDefineContentString\":\"{\\\"nim\\\":\\\"0\\\"}\"}]");
        assertEquals(Arrays.asList("app MeiZuPushReceiver.onUpdateNotificationBuilder {\"statusBarIcon\":7}",
                "app MeiZuPushReceiver.onNotificationClicked {\"selfDefineContentString\":\"{\\\"nim\\\":\\\"0\\\"}\"}"),
                MixPushLines.appCalls.subList(1, 3));
    }

    @Test
    public void oppoRetriesCodes13AndReportsAnEmptyTokenFor11And14OrWithoutThePushServiceApp() {
        // Without com.heytap.mcs installed, OPPO reports an empty token.
        assertEquals("{10=}", start("OPPO"));
        MixPushLines.install("com.heytap.mcs");
        MixPushLines.oppoAnswers("13 0");
        // With answers "13 0", code 13 is retried and the next answer yields a token. Codes 11 and
        // 14 give an empty token straight away.
        assertTrue(start("OPPO").matches("\\{10=oppo-token-\\d+}"));
        for (String code : new String[]{"11", "14"}) {
            MixPushLines.oppoAnswers(code);
            assertEquals("{10=}", start("OPPO"));
        }
        MixPushLines.oppoAnswers("13 13 13 0");
        // Three 13s before the 0 leave no OPPO entry at all.
        assertEquals("{}", start("OPPO"));
        // Leftover answers are cleared so they do not reach later tests.
        HeytapPushManager.registerAnswers.clear();
    }

    @Test
    public void bothOppoServicesHandOtherMessagesToTheAppsService() throws Exception {
        for (String action : new String[]{"com.heytap.mcs.action.RECEIVE_MCS_MESSAGE", "com.coloros.mcs.action.RECEIVE_MCS_MESSAGE"}) {
            deliver(action + " processMessage [{\"content\":\"{\\\"title\\\":\\\"a\\\"}\"}]");
            deliver(action + " processMessage [{\"content\":\"plain\"}]");
        }
        // Two actions with two messages each give four forwarded calls; the fourth is the
        // plain-content message sent to the second action.
        assertEquals(4, MixPushLines.appCalls.size());
        assertEquals("app OppoPushMessageService.processMessage {\"content\":\"plain\"}", MixPushLines.appCalls.get(3));
    }

    @Test
    public void theHeytapServiceFindsTheAppsAppPushServiceAfterAPlainPushService() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName plain = new ComponentName(app, PlainOppoService.class);
        IntentFilter first = new IntentFilter("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE");
        // Priority 1 puts the plain service's filter ahead for the heytap action.
        first.setPriority(1);
        pm.addServiceIfNotPresent(plain);
        pm.addIntentFilterForService(plain, first);
        // The cached delegate and the search flag are reset so that the lookup runs again for this
        // delivery.
        OppoAppPushService.delegate = null;
        OppoAppPushService.alreadySearch = false;
        deliver("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE processMessage [{\"content\":\"plain\"}]");
        // Exactly one call reaches the app's service.
        assertEquals(Arrays.asList("app OppoPushMessageService.processMessage {\"content\":\"plain\"}"), MixPushLines.appCalls);
    }

    public static class PlainOppoService extends OppoPushMessageService {
    }

    @Test
    public void aClickOnAnImPushOpensTheAppWithTheLinkSaved() throws Exception {
        // The content marks an IM push (nim "1") with a session id and a link.
        String extras = "{\\\"nim\\\":\\\"1\\\",\\\"sessionID\\\":\\\"s\\\",\\\"link\\\":\\\"huke://c/1\\\"}";
        PushServiceApp.deliver(app, "com.heytap.mcs.action.RECEIVE_MCS_MESSAGE", "processMessage", "{\"content\":\"" + extras + "\"}");
        settle();
        Thread.sleep(1500);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PushOpenClickActivity.class.getName(), open.getComponent().getClassName());
        PushOpenClickActivity screen = Robolectric.buildActivity(PushOpenClickActivity.class, open).setup().get();
        // The link is saved under linkUrl. The open screen then starts MainActivity, finishes
        // itself, and forwards nothing to the app's services.
        assertEquals("huke://c/1", SharedPreferencesUtils.getRnString(app, "linkUrl"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(MixPushLines.appCalls.isEmpty());
    }

    @Test
    public void imPushesAreThoseWithNimSetTo1() {
        // Only "1" marks an IM push; "0" and a null map do not.
        assertTrue(PushExtraChecker.isNimPushPayload(Collections.singletonMap("nim", "1")));
        assertFalse(PushExtraChecker.isNimPushPayload(Collections.singletonMap("nim", "0")));
        assertFalse(PushExtraChecker.isNimPushPayload(null));
    }

    @Test
    public void playServicesWithoutAGenuineAppAreInvalid() {
        start("Samsung");
        // After a Samsung start, the play-services status is 1.
        assertEquals(1, GooglePlayServicesChecker.getPlayServicesStatus());
    }
}
