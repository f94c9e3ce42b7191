/*
 * Drives the settings plugin through the test host and checks each answer against the state set on
 * Robolectric's shadows. isEnabled reports a setting's state by its numeric code or fails for a
 * code it doesn't know. showSettings opens a system screen and gives its answer only when the user
 * comes back from it. showAppSettings opens this app's details page. Each test starts its own
 * host, and first() runs one action and renders its first result as text.
 */
package com.evridex.core.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsPluginTest {
    private String first(Host host, String action, String args) {
        return Host.describe(host.exec("SettingsPlugin", action, args).get(0));
    }

    @Test
    public void isEnabledAnswersEachSettingsRealStateAndRejectsUnknownCodes() {
        Host host = Host.start();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        // Notifications are off while the two other switches are on, so the one false answer
        // expected below, for 1002, comes from this state and not from a default.
        shadowOf(nm).setNotificationsEnabled(false);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertEquals("OK true", first(host, "isEnabled", "[1001]"));
        assertEquals("OK false", first(host, "isEnabled", "[1002]"));
        assertEquals("OK true", first(host, "isEnabled", "[1003]"));
        // An unknown code fails with an error that names the code.
        assertEquals("ERROR \"Unknown settings provider - 1234\"", first(host, "isEnabled", "[1234]"));
    }

    @Test
    public void showSettingsOpensTheScreenAndAnswersOnReturn() {
        Host host = Host.start();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // An empty result list means the call has not answered yet.
        assertTrue(host.exec("SettingsPlugin", "showSettings", "[1002]").isEmpty());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // Notifications are turned on before going back, so the answer must read the state on
        // return, not the state when the screen opened.
        shadowOf(nm).setNotificationsEnabled(true);
        host.run("back");
        // The late answer lands as the last line of the host's output, not in exec's result list.
        assertEquals("OK true", host.out.get(host.out.size() - 1));
    }

    @Test
    public void showAppSettingsOpensTheAppDetailsScreen() {
        Host host = Host.start();
        assertEquals("OK \"OK\"", first(host, "showAppSettings", "[]"));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data URI is package: plus this app's package name, so the details page is this app's
        // own.
        assertEquals("package:" + host.app.getPackageName(), opened.getDataString());
    }
}
