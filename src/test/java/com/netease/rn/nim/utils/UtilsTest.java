/*
 * Checks two helpers against the Robolectric application. NotificationUtils creates a channel and
 * builds notifications for it, including the variant named with _25 that sets auto-cancel.
 * SharedPreferencesUtils reads defaults for unset keys and keeps the app's values and React
 * Native's values apart even under the same key.
 */
package com.netease.rn.nim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationUtilsMakesASilentChannelAndItsNotifications() {
        NotificationUtils utils = new NotificationUtils(app);
        // With these flag values the resulting channel, read back from the system service, has no
        // sound and does not vibrate.
        utils.createNotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH, true, false, false);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("calls");
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        // A channel notification carries the channel id and puts the text in EXTRA_TEXT.
        Notification notification = utils.getChannelNotification("calls", "title", "text", android.R.drawable.ic_dialog_info).build();
        assertEquals("calls", notification.getChannelId());
        assertEquals("text", notification.extras.getString(Notification.EXTRA_TEXT));
        // Masking with FLAG_AUTO_CANCEL isolates that one bit, so other flags on the notification
        // do not affect the comparison.
        assertEquals(Notification.FLAG_AUTO_CANCEL, utils.getNotification_25("t", "c", android.R.drawable.ic_dialog_info, true).build().flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void sharedPreferencesUtilsKeepsTheAppsAndReactNativesValuesApart() {
        // Unset keys read back as an empty string and false, not null.
        assertEquals("", SharedPreferencesUtils.getString(app, "link"));
        assertFalse(SharedPreferencesUtils.getBoolean(app, "shown"));
        SharedPreferencesUtils.putString(app, "link", "app");
        // The React Native write uses the same key as the app write above, and each getter below
        // still returns its own value, so neither store overwrites the other.
        SharedPreferencesUtils.putRnString(app, "link", "rn");
        SharedPreferencesUtils.putBoolean(app, "shown", true);
        assertEquals("app", SharedPreferencesUtils.getString(app, "link"));
        assertEquals("rn", SharedPreferencesUtils.getRnString(app, "link"));
        assertEquals(true, SharedPreferencesUtils.getBoolean(app, "shown"));
    }
}
