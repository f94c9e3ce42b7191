/*
 * Checks the dkma plugin's answers for two device makers that the test host sets. A maker with a
 * profile has settings pages only where the matching activity is installed. A maker without a
 * profile has none. Every action is called with no arguments, and its first result is rendered as
 * text.
 */
package com.evridex.dkma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class dkmaPluginTest {
    private static String first(Host host, String action) {
        return Host.describe(host.exec("dkmaPlugin", action, "[]").get(0));
    }

    @Test
    public void aMakerWithAProfileGetsItsSettingsPages() {
        Host host = Host.start();
        host.run("device LeTV");
        // The maker's settings app is on the device: its auto-start page, not its background page.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        // For a maker with a profile the answer is upper case; for one without, it is lower case,
        // as the second test expects.
        assertEquals("OK \"LETV\"", first(host, "getManufacturer"));
        assertEquals("OK true", first(host, "hasDeviceProfile"));
        assertEquals("OK true", first(host, "hasAutoStartSetting"));
        // Only the auto-start activity was added, so the battery-saver page counts as absent, and
        // showing it fails below.
        assertEquals("OK false", first(host, "hasBatterySaverSetting"));
        assertEquals("OK \"OK\"", first(host, "showAutoStartSetting"));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        // The started intent names the added activity, so the page is opened by its explicit
        // component.
        assertEquals("com.letv.android.letvsafe.AutobootManageActivity", opened.getComponent().getClassName());
        assertEquals("ERROR \"Unable to show Battery Saver settings page\"", first(host, "showBatterySaverSetting"));
        // Memory acceleration is answered as unsupported rather than as a missing page, even for a
        // maker with a profile.
        assertEquals("ERROR \"Not supported\"", first(host, "showMemoryAccelerationSetting"));
    }

    @Test
    public void aMakerWithoutAProfileHasNoPages() {
        Host host = Host.start();
        host.run("device Acme");
        assertEquals("OK \"acme\"", first(host, "getManufacturer"));
        assertEquals("OK false", first(host, "hasDeviceProfile"));
        assertEquals("OK false", first(host, "hasNotificationSetting"));
        assertEquals("ERROR \"Unable to show Notification settings page\"", first(host, "showNotificationSetting"));
        // The query for memory acceleration errors as well, instead of answering false.
        assertEquals("ERROR \"Not supported\"", first(host, "hasMemoryAccelerationSetting"));
    }
}
