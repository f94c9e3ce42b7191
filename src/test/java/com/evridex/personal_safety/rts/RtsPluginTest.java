/*
 * Drives the RtsPlugin connectivity actions through the Host harness, with user "me" signed in
 * before each test. Sessions are seeded with "liveview" lines whose last number is minutes since
 * the viewed user's last update, so 60 is an hour and 11520 is eight days. The tests check that a
 * refresh flags a stale session, shows a notification and sends a change event to subscribers.
 * They also check the threshold for each value of its boolean argument, and that the connectivity
 * monitor runs as unique WorkManager work only while a user is signed in.
 */
package com.evridex.personal_safety.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evridex.personal_safety.host.Host;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtsPluginTest {
    /**
     * Text that printShown writes for the stale-session notification about Ann; the tests match it
     * as a prefix of an output line.
     */
    private static final String NOTICE = "notification: Ann - Connectivity issue | You have not received a location update from Ann for a while.";
    private Host host;

    @Before
    public void start() {
        host = Host.start();
        host.run("signin me");
    }

    private String answer(String action, String args) {
        List<PluginResult> results = host.exec("RtsPlugin", action, args);
        // One exec can give several results, such as a keepCallback event before the reply, so the
        // last one is taken as the action's answer.
        return Host.describe(results.get(results.size() - 1));
    }

    private int notices() {
        // Counts notifications still posted, which shows whether clearing an issue also removed
        // its notification.
        return ((NotificationManager) host.context().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length;
    }

    @Test
    public void refreshFlagsAStaleSessionAndClearsItAfterAnUpdate() {
        host.run("liveview s1 Ann 60");
        // Subscribed before the refresh so that the change event asserted below reaches callback
        // e1.
        host.run("RtsPlugin.subscribeOnConnChanged [\"e1\"]");
        // not watched yet: null (Host.describe prints a null message as "")
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, host.exec("RtsPlugin", "getConnectionStatus", "[\"s1\"]").get(0).getMessageType());

        // An hour with no update is reported as an issue, so the refresh answers true; settle then
        // lets the notification and the event come through.
        assertEquals("OK true", answer("refreshConnectionStatus", "[\"s1\", true]"));
        host.settle();
        host.printShown();
        assertTrue(host.out.stream().anyMatch(l -> l.startsWith(NOTICE)));
        assertTrue(host.out.contains("OK {\"sessionId\":\"s1\",\"hasIssue\":true} (keepCallback)"));
        assertEquals("OK true", answer("getConnectionStatus", "[\"s1\"]"));

        // A fresh update (0 minutes) makes the next refresh report no issue, and the notification
        // posted above must be gone.
        host.run("liveview s1 Ann 0");
        assertEquals("OK false", answer("refreshConnectionStatus", "[\"s1\", false]"));
        assertEquals("OK false", answer("getConnectionStatus", "[\"s1\"]"));
        assertEquals(0, notices());
        // The first unsubscribe removes e1 and answers true; the second finds no such subscriber
        // and answers false.
        assertEquals("OK true", answer("unsubscribeOnConnChanged", "[\"e1\"]"));
        assertEquals("OK false", answer("unsubscribeOnConnChanged", "[\"e1\"]"));
    }

    @Test
    public void inactiveThresholdInSeconds() {
        // 10 s sample rate + 120 s + the 180 s location grace; a background device may idle for 6 h
        assertEquals("OK {\"value\":310}", answer("calcInactiveThreshold", "[10, true]"));
        assertEquals("OK {\"value\":21600}", answer("calcInactiveThreshold", "[10, false]"));
    }

    @Test
    public void monitorRefreshesTheUsersLiveSessions() throws Exception {
        host.run("liveview s1 Ann 60");
        assertEquals("OK \"OK\"", answer("startConnectionMonitor", "[]"));
        host.run("work");
        assertTrue(host.out.stream().anyMatch(l -> l.startsWith(NOTICE)));

        answer("stopConnectionMonitor", "[]");
        // get() waits on WorkManager's future; the monitor is looked up by the unique work name it
        // is enqueued under.
        List<WorkInfo> infos = WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("RTS.ConnectivityMonitorWorker").get();
        assertEquals(WorkInfo.State.CANCELLED, infos.get(0).getState());
    }

    @Test
    public void monitorMarksSessionsSilentForDaysStale() {
        host.run("liveview s1 Ann 11520"); // 8 days: past the 7 stale days
        answer("startConnectionMonitor", "[]");
        host.run("work");
        // Eight days of silence makes the monitor rewrite the user's allowedVc index entry for s1
        // to "s".
        assertEquals("s", FirebaseDatabase.getInstance().getReference("rtsView/_index/allowedVc/me/s1").get().getResult().getValue());
    }

    @Test
    public void monitorNeedsASignedInUser() throws Exception {
        host.run("signout");
        answer("startConnectionMonitor", "[]");
        // With nobody signed in, starting the monitor enqueues no work under that name.
        assertTrue(WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("RTS.ConnectivityMonitorWorker").get().isEmpty());
    }

    @Test
    public void bootSchedulesTheMonitorWhileASessionIsUnfinished() throws Exception {
        host.run("liveview s1 Ann 0");
        host.run("broadcast android.intent.action.BOOT_COMPLETED");
        // Although s1 was updated just now, it is still unfinished, so the boot broadcast leads to
        // the monitor being enqueued.
        host.run("work"); // the refresh worker
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(host.context())
                .getWorkInfosForUniqueWork("RTS.ConnectivityMonitorWorker").get().get(0).getState());
    }
}
