/*
 * Exercises RtsTrackingPlugin end to end under Robolectric. A session is created with a "session"
 * line, then started or reconnected, fed fixes with "move", and its uploaded segments printed with
 * "segments". The tests check that each scheduler type (B, C and A) uploads the fixes, and that a
 * reconnect after a saved session or a boot records a reconnect event. Others check that location
 * being turned off and config refreshes reach the location requests, that an emergency shares the
 * session only with emergency contacts, and that tracking stops when the session ends remotely or
 * the user signs out. Most assertions search the joined Host output.
 */
package com.evridex.personal_safety.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import com.evridex.personal_safety.emergency.EmergencyPluginTest;
import com.evridex.personal_safety.host.Host;
import com.evridex.personal_safety.rts.model.Session;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import kotlin.Unit;
import kotlinx.coroutines.GlobalScope;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import rts.scheduler.CoroutineUpdateScheduler;

@RunWith(RobolectricTestRunner.class)
public class RtsTrackingPluginTest {
    @Test
    public void sessionSharesFixesUploadsAndEnds() {
        // Robolectric then fires each alarm once the clock passes its trigger time, so the B
        // scheduler's alarms run during the wait below.
        ShadowAlarmManager.setAutoSchedule(true);
        Host host = signedIn();
        host.run("session s1");
        host.run("RtsTrackingPlugin.setSchedulerType [\"B\"]");
        host.run("RtsTrackingPlugin.subscribeOnNewLocation [\"e1\"]");
        host.run("RtsTrackingPlugin.subscribeOnSessionEnded [\"e2\"]");
        host.run("RtsTrackingPlugin.startSession [\"s1\"]");
        host.run("RtsTrackingPlugin.getActiveSessionId");
        host.run("move 45.5 9.1");
        host.run("move 45.6 9.2");
        host.run("RtsTrackingPlugin.getActiveSessionQueuedEvents");
        // 61 s, just over a minute, lets the scheduled upload run before the segments are printed.
        host.run("wait 61000");
        host.run("segments s1");
        host.run("RtsTrackingPlugin.endSession");
        host.run("segments s1");
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("notification: Realtime session active"));
        assertTrue(out, out.contains("OK \"s1\""));
        assertTrue(out, out.contains("\"lat\":45.6"));
        // The uploaded segment must end with the second fix (lat 45.6, lng 9.2, accuracy 5.0) and
        // be followed by its end timestamp.
        assertTrue(out, out.contains("lng=9.2, lat=45.6, acc=5.0}}}, end Timestamp(seconds=0"));
        // The session-ended event delivered to e2 names the session that endSession closed.
        assertTrue(out, out.contains("OK {\"sessionId\":\"s1\"}"));
    }

    @Test
    public void savedSessionReconnectsAndForceClearStops() {
        Host host = signedIn();
        host.run("session s2");
        host.run("RtsTrackingPlugin.subscribeOnTrackingStateChanged [\"e3\"]");
        host.run("RtsTrackingPlugin.reconnectSession [\"s2\"]");
        host.run("move 45.5 9.1");
        // Turning location off while tracking must produce the gps_off event asserted below.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        host.run("segments s2");
        // The sample rate changes to 30 s remotely; refreshSessionConfig re-reads it, so the
        // newest GPS request asks for 30 × 1000 = 30 000 ms.
        FirebaseFirestore.getInstance().collection("vc-sessions").document("s2").update("sampleRate", java.util.Map.of("time", 30L, "unit", "sec", "inSec", 30L));
        host.run("RtsTrackingPlugin.refreshSessionConfig");
        java.util.List<android.location.LocationRequest> requests = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(30_000L, requests.get(requests.size() - 1).getIntervalMillis());
        // forceClearStates stops TrackingService and drops the active session, so the endSession
        // after it fails with the error the output must end with.
        host.run("RtsTrackingPlugin.forceClearStates");
        host.run("RtsTrackingPlugin.endSession");
        String out = String.join("\n", host.out);
        // The tracking-state event sent to e3 reports the reconnected s2 as active.
        assertTrue(out, out.contains("{\"isActive\":true,\"sessionId\":\"s2\"}"));
        assertTrue(out, out.contains("type=reconnect"));
        assertTrue(out, out.contains("type=gps_off"));
        assertTrue(out, out.contains("service stopped: TrackingService"));
        assertTrue(out, out.endsWith("ERROR \"There is no active session to end\""));
    }

    @Test
    public void emergencySharesASessionWithEmergencyContactsAndTellsThemOfLowBattery() throws Exception {
        // Only Ann has useInEmergency true, so the shared session's allowed_vc list must hold her
        // number alone, not Bob's.
        Host host = EmergencyPluginTest.user("{\"callContact\":\"c1\",\"UseRtsSettings\":{\"Enabled\":true}}",
                "\"Contacts\":[{\"internalId\":\"c1\",\"name\":\"Ann\",\"phoneNumber\":\"+111\",\"useInEmergency\":true},"
                        + "{\"internalId\":\"c2\",\"name\":\"Bob\",\"phoneNumber\":\"+222\",\"useInEmergency\":false}]");
        host.run("EmergencyPlugin.sendHelp");
        host.run("work");
        // Strips the leading OK and the quotes from the reply, leaving the bare session id.
        String id = Host.describe(host.exec("RtsTrackingPlugin", "getActiveSessionId", "[]").get(0)).replaceAll("OK \"|\"", "");
        host.run("move 51.6 -0.13");
        DocumentSnapshot session = FirebaseFirestore.getInstance().collection("vc-sessions").document(id).get().getResult();
        assertEquals(java.util.List.of("+111"), session.get("allowed_vc"));
        assertTrue(String.valueOf(session.get("lastEmergency")), String.valueOf(session.get("lastEmergency")).contains("emergency"));

        // Level 9 of scale 100 gives the 9 % battery that the notification payload must carry;
        // status 3 is BatteryManager's discharging.
        host.run("broadcast android.intent.action.BATTERY_CHANGED {\"status\":3,\"level\":9,\"scale\":100}");
        host.run("broadcast android.intent.action.BATTERY_LOW");
        host.run("work");
        host.run("RtsTrackingPlugin.endSession");
        host.printShown();
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("functions: sessionNotifications_lowBattery"));
        // The low-battery message goes to Ann's number only, as the one emergency contact.
        assertTrue(out, out.contains("\"receivers\":[\"direct-message-+111\"]") && out.contains("\"battery\":9}"));
    }

    @Test
    public void coroutineAndAdaptiveSchedulersUploadTheFixes() {
        Host host = signedIn();
        // Each pass uses its own session (sC, then sA) with a 3 s sync rate, so the 5 s wait
        // covers at least one upload.
        for (String type : new String[] {"C", "A"}) {
            host.run("session s" + type);
            FirebaseFirestore.getInstance().collection("vc-sessions").document("s" + type).update("syncRate", java.util.Map.of("time", 3L, "unit", "sec", "inSec", 3L));
            host.run("RtsTrackingPlugin.setSchedulerType [\"" + type + "\"]");
            host.run("RtsTrackingPlugin.startSession [\"s" + type + "\"]");
            host.run("move 45.5 9.1");
            host.run("move 45.6 9.2");
            host.run("wait 5000");
            host.run("segments s" + type);
            host.run("RtsTrackingPlugin.endSession");
            String out = String.join("\n", host.out);
            assertTrue(out, out.contains("lng=9.2, lat=45.6, acc=5.0}}}, end Timestamp(seconds=0"));
            // Cleared so that the next pass's assertion sees only its own output.
            host.out.clear();
        }
    }

    /** The location monitor's alarm and the adaptive scheduler's alarm check go to the app alone, unchanged. */
    @Test
    public void trackingAlarmsAreImmutableAndForTheAppAlone() {
        // With the flag unset, starting the session also schedules the capabilityTest alarm that
        // the expected set below includes.
        upload.UploadStatus.INSTANCE.setUploadReady(null); // not yet checked on this device
        Host host = signedIn();
        host.run("session s7");
        host.run("RtsTrackingPlugin.setSchedulerType [\"A\"]");
        host.run("RtsTrackingPlugin.startSession [\"s7\"]");
        host.run("move 45.5 9.1");
        java.util.Set<String> kinds = new java.util.TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Drops everything from the first hyphen so that per-session suffixes don't split one
            // kind into many; the TreeSet sorts and removes duplicates, which keeps the compared
            // string stable.
            kinds.add(intent.getAction().replaceAll("-.*", ""));
            // Each alarm's PendingIntent must be immutable and aimed explicitly at this app's
            // package.
            assertTrue(intent.toString(), shadowOf(alarm.operation).isImmutable());
            assertEquals(host.app.getPackageName(), intent.getPackage());
        }
        host.run("RtsTrackingPlugin.endSession");
        // Exactly these two kinds, in sorted order, and no others were scheduled while the session
        // ran.
        assertEquals("[com.example.personal_safety.alarm.capabilityTest, com.example.personal_safety.rtsTracking.updateScheduler]", kinds.toString());
    }

    /** A stopped coroutine scheduler takes no wake lock when the device leaves doze. */
    @Test
    public void stoppedCoroutineSchedulerTakesNoWakeLockAfterDoze() {
        Host host = Host.start();
        ShadowPowerManager power = shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE));
        power.setIsWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK, true);
        // The upload lambda does nothing, so only the scheduler's own wake-lock handling is
        // observed.
        CoroutineUpdateScheduler scheduler = new CoroutineUpdateScheduler(host.app, GlobalScope.INSTANCE, continuation -> Unit.INSTANCE);
        scheduler.schedule(60_000L, 60_000L);
        scheduler.stop();
        // The device enters doze and then leaves it, and each change is broadcast and settled so
        // that the scheduler's receiver runs before the check.
        for (boolean idle : new boolean[] {true, false}) {
            power.setIsDeviceIdleMode(idle);
            host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
            host.settle();
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        scheduler.close();
    }

    @Test
    public void bootReconnectsTheSavedSession() {
        Host host = signedIn();
        host.run("session s5");
        app.tracking.TrackingPrefs.INSTANCE.setSessionId("s5"); // saved before the reboot
        // After the boot, the work run picks up the saved id and reconnects s5, which the
        // reconnect event in the output confirms.
        host.run("broadcast android.intent.action.BOOT_COMPLETED");
        host.run("work");
        host.run("move 45.5 9.1");
        host.run("segments s5");
        host.run("RtsTrackingPlugin.endSession");
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("type=reconnect"));
    }

    @Test
    public void trackingStopsWhenTheSessionEndsElsewhereOrTheUserSignsOut() {
        Host host = signedIn();
        host.run("session s3");
        host.run("RtsTrackingPlugin.subscribeOnSessionEnded [\"e2\"]");
        host.run("RtsTrackingPlugin.startSession [\"s3\"]");
        // Ending s3 in Firestore directly, not through the plugin, must still stop tracking and
        // send the session-ended event.
        FirebaseFirestore.getInstance().collection("vc-sessions").document("s3").update(Session.Companion.endSessionData());
        // The condition never holds, so settling runs for its whole 1500 limit.
        host.settle(() -> false, 1500);
        host.run("session s4");
        host.run("RtsTrackingPlugin.startSession [\"s4\"]");
        // Signing out while s4 is tracked must stop the service a second time.
        host.run("signout");
        host.settle(() -> false, 1500);
        host.printShown();
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("OK {\"sessionId\":\"s3\"}"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
        // exactly the number of stops: one for s3 and one for s4.
        assertEquals(out, 2, out.split("service stopped: TrackingService", -1).length - 1);
    }

    @Test
    public void schedulerTypeIsReadBackAndUnknownRejected() {
        Host host = Host.start();
        assertEquals("OK \"B\"", run(host, "setSchedulerType", "[\"B\"]", "getSchedulerType"));
        assertEquals("OK \"C\"", run(host, "setSchedulerType", "[\"C\"]", "getSchedulerType"));
        // An unknown type is refused with an error instead of being stored.
        assertEquals("ERROR \"Unknown scheduler option\"", Host.describe(host.exec("RtsTrackingPlugin", "setSchedulerType", "[\"X\"]").get(0)));
    }

    /** User u1 signed in, the app allowed the device's location. */
    private static Host signedIn() {
        Host host = Host.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.run("signin u1");
        return host;
    }

    /**
     * Sets a value with one action, then returns the description of the first result of the
     * matching getter.
     */
    private static String run(Host host, String set, String args, String get) {
        host.exec("RtsTrackingPlugin", set, args);
        return Host.describe(host.exec("RtsTrackingPlugin", get, "[]").get(0));
    }
}

