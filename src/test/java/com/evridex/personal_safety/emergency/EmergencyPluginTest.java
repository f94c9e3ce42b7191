/*
 * Drives the emergency plugin end to end through the test host. user() builds a signed-in user
 * with contacts, emergency settings, the call, SMS and fine-location permissions and a position.
 * Each test then sets off help by a plugin call, the power-button pattern, a shake or the
 * monitoring service, and checks the host's printed output. Late results are awaited by polling
 * that output. user() is public so the scheduled-emergency tests can build their users the same
 * way.
 */
package com.evridex.personal_safety.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evridex.personal_safety.host.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.PluginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyPluginTest {
    /**
     * Two contacts, both marked for emergency use; the expectations in sendHelp's test name their
     * numbers.
     */
    private static final String CONTACTS = "\"Contacts\":[{\"internalId\":\"c1\",\"name\":\"Ann\",\"phoneNumber\":\"+111\",\"useInEmergency\":true},"
            + "{\"internalId\":\"c2\",\"name\":\"Bob\",\"phoneNumber\":\"+222\",\"useInEmergency\":true}]";

    /** A signed-in user u1 whose settings hold the given emergency settings and contacts. */
    public static Host user(String emergencySettings, String contacts) throws Exception {
        // setAccessible lets the test write the field whatever its visibility, and the reset
        // happens before the host starts, so nothing the host starts sees the earlier value.
        Field last = EmergencyProvider.class.getDeclaredField("lastHelpSentAt");
        last.setAccessible(true);
        last.setLong(EmergencyProvider.getInstance(), -1L); // a new run: nothing sent a moment ago
        Host host = Host.start();
        host.run("signin u1");
        // The contacts and EmergencySettings are written as one JSON object to the appDb store,
        // under a key made from the user id.
        host.run("prefs appDb u1__userSettings {" + contacts + ",\"EmergencySettings\":" + emergencySettings + "}");
        host.run("grant android.permission.CALL_PHONE android.permission.SEND_SMS android.permission.ACCESS_FINE_LOCATION");
        // The maps link expected in the help SMS carries these coordinates.
        host.run("move 51.5 -0.12");
        return host;
    }

    public static Host user(String emergencySettings) throws Exception {
        return user(emergencySettings, CONTACTS);
    }

    /**
     * Matches a substring of any output line, since printed lines carry prefixes such as
     * notification: or sms to.
     */
    private static boolean printed(Host host, String text) {
        return host.out.stream().anyMatch(line -> line.contains(text));
    }

    private static void await(Host host, String text) {
        // Each poll first calls printShown, so what is shown during the wait can be matched.
        host.settle(() -> {
            host.printShown();
            return printed(host, text);
        }, 15_000);
        // settle can end at its timeout without the text appearing, so the check is made again
        // here, and the message names the text when it fails.
        assertTrue("printed: " + text, printed(host, text));
    }

    @Test
    public void sendHelpCallsTextsAndAnswersTheResult() throws Exception {
        // callContact c1 makes Ann the contact who is dialled. The test expects the call to +111,
        // the help SMS to +222 and an event-information SMS to +111.
        Host host = user("{\"callContact\":\"c1\"}");
        String result = Host.describe(host.exec("EmergencyPlugin", "sendHelp", "[]").get(0));
        host.printShown();
        // The answer must be a JSON object with success true.
        assertTrue(result, result.startsWith("OK {") && result.contains("\"success\":true"));
        assertTrue(printed(host, "call dialled: +111"));
        assertTrue(printed(host, "sms to +222: I'm in trouble."));
        assertTrue(printed(host, "sms to +111: Emergency event information"));
        // The SMS links a maps search at the position set in user().
        assertTrue(printed(host, "https://www.google.com/maps/search/?api=1&query=51.5,-0.12"));
        assertTrue(printed(host, "broadcast OnEmergency: HelpButton"));
    }

    @Test
    public void sendHelpWithoutAGpsFixAnswersWithinAMinute() throws Exception {
        Host host = user("{}");
        host.idleFor(11_000); // the last fix is older than help accepts, and no new one comes
        // exec waits 2 s here and gets no answer; the error is expected only after the minute that
        // is idled next.
        assertTrue(host.exec("EmergencyPlugin", "sendHelp", "[]", 2_000).isEmpty());
        host.idleFor(60_000);
        await(host, "ERROR \"Unable to get gps location\"");
    }

    @Test
    public void sendHelpWithoutContactsAnswersItsError() throws Exception {
        Host host = user("{}", "\"Contacts\":[]");
        assertEquals("ERROR \"No emergency contacts. Please enable at least one contact to notify on emergency.\"",
                Host.describe(host.exec("EmergencyPlugin", "sendHelp", "[]").get(0)));
    }

    @Test
    public void powerButtonPatternSendsHelpWithOnlyThatTriggerSet() throws Exception {
        // CountToActivate 4 is reached by the two screen-off and screen-on pairs below, four
        // events in all.
        Host host = user("{\"PowerButtonSettings\":{\"Enabled\":true,\"CountToActivate\":4}}");
        host.run("EmergencyPlugin.refreshMonitoringService");
        assertTrue(printed(host, "notification: Monitoring emergency triggers | Activate emergency alert via Power Button"));
        for (int i = 0; i < 2; i++) {
            host.run("broadcast android.intent.action.SCREEN_OFF");
            host.run("broadcast android.intent.action.SCREEN_ON");
        }
        // Help arrives later than the broadcasts, so the test waits for the success toast rather
        // than checking at once.
        await(host, "toast: Emergency alerts successfully sent");
        assertTrue(printed(host, "broadcast OnEmergency: PowerButton"));
        host.run("EmergencyPlugin.stopMonitoringService");
        assertTrue(printed(host, "service stopped: MonitoringService"));
    }

    @Test
    public void shakeSendsHelpWhileMonitoring() throws Exception {
        Host host = user("{\"ShakeSettings\":{\"Enabled\":true,\"ShakeSensitivity\":30}}");
        host.run("EmergencyPlugin.refreshMonitoringService");
        host.run("shake");
        await(host, "toast: Emergency alerts successfully sent");
        assertTrue(printed(host, "broadcast OnEmergency: Shake"));
    }

    @Test
    public void shakeTestCallsBackOncePerShake() throws Exception {
        Host host = user("{\"ShakeSettings\":{\"Enabled\":true,\"ShakeSensitivity\":30}}");
        // The plugin's first call: loading it starts shake monitoring, which the test stops
        host.run("EmergencyPlugin.startShakeSensitivityTest [30]");
        host.run("shake");
        host.run("shake");
        // Each shake gives one kept-open OK callback, and during a sensitivity test no help is
        // sent.
        assertEquals(2, host.out.stream().filter("OK \"OK\" (keepCallback)"::equals).count());
        assertFalse(printed(host, "sms to") || printed(host, "broadcast OnEmergency"));
        assertEquals("OK true", Host.describe(host.exec("EmergencyPlugin", "supportsAccelerometer", "[]").get(0)));
        host.run("EmergencyPlugin.stopShakeSensitivityTest");
        // Once the test is stopped, changing the sensitivity errors because no test detector is
        // left.
        assertEquals("ERROR \"There is no active test detector\"",
                Host.describe(host.exec("EmergencyPlugin", "changeShakeTestSensitivity", "[50]").get(0)));
    }

    @Test
    public void stopShakeSensitivityTestAnswersWithOrWithoutATest() throws Exception {
        Host host = user("{\"ShakeSettings\":{\"Enabled\":true,\"ShakeSensitivity\":30}}");
        host.run("EmergencyPlugin.startShakeSensitivityTest [30]");
        for (int i = 0; i < 2; i++) {
            // The first stop ends the running test and the second runs with none; both must answer
            // exactly one OK within 1 s.
            List<PluginResult> results = host.exec("EmergencyPlugin", "stopShakeSensitivityTest", "[]", 1_000);
            assertEquals(1, results.size());
            assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        }
    }

    @Test
    public void refreshAfterSignInStartsDetectionOfAServiceCreatedBefore() throws Exception {
        Host host = Host.start();
        // The service exists before any user is set, so the second refresh must start detection in
        // that same service.
        MonitoringService.sendStartCommand(host.app, MonitoringService.StartCmd.refresh); // no user yet
        host.settle();
        host.run("signin u1");
        host.run("prefs appDb u1__userSettings {" + CONTACTS + ",\"EmergencySettings\":{\"PowerButtonSettings\":{\"Enabled\":true,\"CountToActivate\":4}}}");
        MonitoringService.sendStartCommand(host.app, MonitoringService.StartCmd.refresh);
        host.settle();
        host.printShown();
        // The notification names the power-button trigger from the settings written after sign-in.
        assertTrue(printed(host, "notification: Monitoring emergency triggers | Activate emergency alert via Power Button"));
        host.run("signout");
        host.settle();
        // Only output after the signout command counts, so an earlier stop can't satisfy the
        // check.
        assertTrue(host.out.subList(host.out.indexOf("> signout"), host.out.size()).contains("service stopped: MonitoringService"));
    }

    @Test
    public void subscribedCallbackGetsEachEmergency() throws Exception {
        Host host = user("{}");
        // Android 14 refuses a receiver for the app's own action registered without an export flag
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            // The flag is set around this call alone and cleared even if it throws.
            host.run("EmergencyPlugin.subscribeOnEmergency [\"s1\"]");
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        host.run("EmergencyPlugin.sendHelp");
        // The subscriber gets the trigger name HelpButton as a kept-open callback.
        assertTrue(printed(host, "OK \"HelpButton\" (keepCallback)"));
        assertEquals("OK true", Host.describe(host.exec("EmergencyPlugin", "unsubscribeOnEmergency", "[\"s1\"]").get(0)));
    }
}
