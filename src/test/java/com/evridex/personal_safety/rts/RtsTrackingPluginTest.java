package com.evridex.personal_safety.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.evridex.personal_safety.host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RtsTrackingPluginTest {
    @Test
    public void sessionSharesFixesUploadsAndEnds() {
        Host host = Host.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager.setAutoSchedule(true);
        host.run("signin u1");
        host.run("session s1");
        host.run("RtsTrackingPlugin.setSchedulerType [\"B\"]");
        host.run("RtsTrackingPlugin.subscribeOnNewLocation [\"e1\"]");
        host.run("RtsTrackingPlugin.subscribeOnSessionEnded [\"e2\"]");
        host.run("RtsTrackingPlugin.startSession [\"s1\"]");
        host.run("RtsTrackingPlugin.getActiveSessionId");
        host.run("move 45.5 9.1");
        host.run("move 45.6 9.2");
        host.run("RtsTrackingPlugin.getActiveSessionQueuedEvents");
        host.run("wait 61000");
        host.run("segments s1");
        host.run("RtsTrackingPlugin.endSession");
        host.run("segments s1");
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("notification: Realtime session active"));
        assertTrue(out, out.contains("OK \"s1\""));
        assertTrue(out, out.contains("\"lat\":45.6"));
        assertTrue(out, out.contains("lng=9.2, lat=45.6, acc=5.0}}}, end Timestamp(seconds=0"));
        assertTrue(out, out.contains("OK {\"sessionId\":\"s1\"}"));
    }

    @Test
    public void savedSessionReconnectsAndForceClearStops() {
        Host host = Host.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.run("signin u1");
        host.run("session s2");
        host.run("RtsTrackingPlugin.subscribeOnTrackingStateChanged [\"e3\"]");
        host.run("RtsTrackingPlugin.reconnectSession [\"s2\"]");
        host.run("move 45.5 9.1");
        host.run("segments s2");
        host.run("RtsTrackingPlugin.refreshSessionConfig");
        host.run("RtsTrackingPlugin.forceClearStates");
        host.run("RtsTrackingPlugin.endSession");
        String out = String.join("\n", host.out);
        assertTrue(out, out.contains("{\"isActive\":true,\"sessionId\":\"s2\"}"));
        assertTrue(out, out.contains("type=reconnect"));
        assertTrue(out, out.contains("service stopped: TrackingService"));
        assertTrue(out, out.endsWith("ERROR \"There is no active session to end\""));
    }

    @Test
    public void schedulerTypeIsReadBackAndUnknownRejected() {
        Host host = Host.start();
        assertEquals("OK \"B\"", run(host, "setSchedulerType", "[\"B\"]", "getSchedulerType"));
        assertEquals("OK \"C\"", run(host, "setSchedulerType", "[\"C\"]", "getSchedulerType"));
        assertEquals("ERROR \"Unknown scheduler option\"", Host.describe(host.exec("RtsTrackingPlugin", "setSchedulerType", "[\"X\"]").get(0)));
    }

    private static String run(Host host, String set, String args, String get) {
        host.exec("RtsTrackingPlugin", set, args);
        return Host.describe(host.exec("RtsTrackingPlugin", get, "[]").get(0));
    }
}
