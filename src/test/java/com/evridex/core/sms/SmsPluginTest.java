/*
 * Checks the SMS plugin through the test host. With SEND_SMS granted, send goes to each number in
 * the list with the same text. Without it, hasPermission answers false and send fails with the
 * permission error.
 */
package com.evridex.core.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsPluginTest {
    @Test
    public void sendsToEachNumber() {
        Host host = Host.start();
        host.run("grant android.permission.SEND_SMS");
        assertEquals("OK true", Host.describe(host.exec("SmsPlugin", "hasPermission", "[]").get(0)));
        // Granting SEND_SMS alone leaves the read-phone-state permission missing, so this answers
        // false.
        assertEquals("OK false", Host.describe(host.exec("SmsPlugin", "requireReadPhoneStatePermission", "[]").get(0)));
        // Android 14 refuses a receiver for the app's own action registered without an export flag
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertEquals("OK \"OK\"", Host.describe(host.exec("SmsPlugin", "send", "[[\"+111\",\"+222\"],\"Call me\",false]").get(0)));
        } finally {
            // The flag is cleared in finally so it can't leak into later tests in the same JVM,
            // even when the assertion fails.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        assertTrue(host.out.contains("sms to +111: Call me"));
        assertTrue(host.out.contains("sms to +222: Call me"));
    }

    @Test
    public void withoutPermissionIsBlocked() {
        Host host = Host.start();
        assertEquals("OK false", Host.describe(host.exec("SmsPlugin", "hasPermission", "[]").get(0)));
        // The error body carries the message that PermissionMissing builds from the permission
        // name, together with a numeric code.
        assertEquals("ERROR {\"message\":\"Missing permission - android.permission.SEND_SMS\",\"code\":1}",
                Host.describe(host.exec("SmsPlugin", "send", "[[\"+111\"],\"Call me\",false]").get(0)));
    }
}
