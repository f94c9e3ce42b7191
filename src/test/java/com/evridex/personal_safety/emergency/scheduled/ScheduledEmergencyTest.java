package com.evridex.personal_safety.emergency.scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.evridex.personal_safety.emergency.EmergencyPluginTest;
import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduledEmergencyTest {
    /**
     * Computed once when the class loads and shared by all tests, both for the timer's dateTime
     * and for the alarm time.
     */
    private static final long IN_A_MINUTE = System.currentTimeMillis() + 60_000;

    private static Host user(int countdownSec) throws Exception {
        // The timer's dateTime is the same moment the alarm is scheduled for; countdownSec sets
        // how long the countdown runs.
        return EmergencyPluginTest.user("{\"CheckInTimer\":{\"dateTime\":" + IN_A_MINUTE + ",\"countdownTimerInSec\":" + countdownSec + "}}");
    }

    private static String answer(Host host, String action, String args) {
        return Host.describe(host.exec("EmergencyPlugin", action, args).get(0));
    }

    private static boolean printed(Host host, String text) {
        return host.out.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void alarmStartsTheCountdownThatImOkCancels() throws Exception {
        Host host = user(30);
        // Only the OK prefix is checked, so the body of the answer is left free.
        assertEquals("OK", answer(host, "scheduleEmergencyAt", "[" + IN_A_MINUTE + "]").substring(0, 2));
        assertEquals("OK true", answer(host, "hasScheduledEmergency", "[]"));
        host.run("alarms");
        host.settle(() -> printed(host, "notification: Are you OK?"), 5_000);
        host.run("press I'm OK");
        host.settle(() -> printed(host, "service stopped: ScheduleEmergencyCountdownService"), 5_000);
        host.settle(() -> false, 3_000);
        assertFalse(printed(host, "broadcast OnEmergency"));
        assertEquals("OK false", answer(host, "hasScheduledEmergency", "[]"));
    }

    @Test
    public void countdownRunningOutSendsHelp() throws Exception {
        // A one-second countdown runs out well within the 10 s wait below.
        Host host = user(1);
        host.run("EmergencyPlugin.scheduleEmergencyAt [" + IN_A_MINUTE + "]");
        host.run("alarms");
        host.settle(() -> printed(host, "broadcast OnEmergency: Scheduled"), 10_000);
        assertTrue(printed(host, "sms to +111: I'm in trouble."));
    }

    @Test
    public void countdownWithoutCheckInTimerStops() throws Exception {
        Host host = EmergencyPluginTest.user("{}");
        host.run("EmergencyPlugin.scheduleEmergencyAt [" + IN_A_MINUTE + "]");
        host.run("alarms");
        // With no CheckInTimer in the settings, the countdown service stops right after the alarm,
        // and no question is shown.
        assertTrue(printed(host, "service stopped: ScheduleEmergencyCountdownService"));
        assertFalse(printed(host, "notification: Are you OK?"));
    }

    @Test
    public void bootArmsTheScheduledEmergencyAgain() throws Exception {
        Host host = user(1);
        host.run("EmergencyPlugin.scheduleEmergencyAt [" + IN_A_MINUTE + "]");
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation); // a reboot clears the alarms
            // Both the alarm and its PendingIntent are cancelled, and the check below expects no
            // scheduled emergency before the boot broadcast.
            alarm.operation.cancel();
        }
        assertEquals("OK false", answer(host, "hasScheduledEmergency", "[]"));
        // The boot broadcast alone must arm the alarm again.
        host.run("broadcast android.intent.action.BOOT_COMPLETED");
        assertEquals("OK true", answer(host, "hasScheduledEmergency", "[]"));
    }

    @Test
    public void validatorArmsAMissingAlarm() throws Exception {
        Host host = user(1);
        // Scheduling the validator arms nothing by itself, as the next check shows.
        host.run("EmergencyPlugin.rescheduleCheckInTimerValidator [600]");
        assertEquals("OK false", answer(host, "hasScheduledEmergency", "[]"));
        // Running the pending work lets the validator find the missing alarm and set it.
        host.run("work");
        assertEquals("OK true", answer(host, "hasScheduledEmergency", "[]"));
    }

    @Test
    public void pastTimeIsRefusedAndCancelClears() throws Exception {
        Host host = user(1);
        // A time of 1000 ms after the epoch lies in the past, so it is refused with this error.
        assertEquals("ERROR \"Can not schedule a emergency alarm in the past\"", answer(host, "scheduleEmergencyAt", "[1000]"));
        host.run("EmergencyPlugin.scheduleEmergencyAt [" + IN_A_MINUTE + "]");
        host.run("EmergencyPlugin.cancelScheduledEmergency");
        assertEquals("OK false", answer(host, "hasScheduledEmergency", "[]"));
    }
}
