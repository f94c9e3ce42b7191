/*
 * Drives the app's push handler inside Robolectric through the Host, one fresh Host per test. Each
 * test signs in u1, stores that user's settings and registers the plugin, then fakes FCM
 * deliveries as broadcasts. It reads the results back from the lines the Host prints and from
 * shared preferences, WorkManager unique work, the alarm clock and Firebase fakes. The run helper
 * registers an onFinish callback before each push and then waits for the matching OK line.
 */
package com.evridex.personal_safety.pushhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.work.WorkManager;

import com.evridex.personal_safety.host.Host;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Every test starts from the Host built in signInAndRegister; the title field changes only for the
 * pushes that follow it in the same test.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    /** User u1's settings: Sam (s1) is answered in Ignore mode, Ann (s2) in Auto mode. */
    private static final String SETTINGS = "{\"Contacts\":["
            + "{\"internalId\":\"c1\",\"name\":\"Sam\",\"baxtaId\":\"s1\",\"locationRequestMode\":\"ignore\",\"connectionId\":\"k1\"},"
            + "{\"internalId\":\"c2\",\"name\":\"Ann\",\"baxtaId\":\"s2\",\"locationRequestMode\":\"auto\"},"
            + "{\"internalId\":\"c3\",\"name\":\"Neo\"}],"
            + "\"NotificationSettings\":{\"LocationRequest_AutoIgnore\":true},\"PeopleLocations\":{\"locations\":[]}}";
    /**
     * One fix at 52.5, 13.4; contactPushesUpdateTheSettings later looks for 52.5 in the saved
     * settings.
     */
    private static final String LOCATION = "{\"location\":{\"lat\":52.5,\"lng\":13.4,\"time\":1000}}";

    /**
     * Replaced mid-test by onFinishStillWorksAfterThePluginIsTornDown, so helpers read the field
     * rather than keep a copy.
     */
    private Host host;
    /** The title the next pushes carry. */
    private String title = "From {{senderName}}";

    @Before
    public void signInAndRegister() {
        host = Host.start();
        // The settings key below carries the prefix u1__, matching the id signed in here.
        host.run("signin u1");
        host.run("prefs appDb u1__userSettings " + SETTINGS);
        host.run("PushHandlerPlugin.register []");
    }

    /** A push as FCM hands it to the app: from sender, for receiver, with the action's data. */
    private void push(String type, String action, String data, String receiver, String sender) {
        // The sender is displayed as Stranger, but senderNameAndTimeAreFilledIn expects Sam, the
        // settings name for s1. receiverId is what pushForAnotherUserIsNotHandled changes to u2.
        host.run("broadcast com.google.android.c2dm.intent.RECEIVE {\"_from\":\"104\",\"type\":\"" + type
                + "\",\"logId\":\"L1\",\"requestId\":\"R1\",\"notId\":7,\"receiverId\":\"" + receiver
                + "\",\"senderTime\":\"0\",\"sender\":{\"id\":\"" + sender + "\",\"displayName\":\"Stranger\","
                + "\"connectionId\":\"k1\"},\"title\":\"" + title + "\",\"message\":\"Sent {{senderTime}}\","
                + "\"b_action\":{\"action\":\"" + action + "\",\"data\":" + data + "}}");
    }

    /** Pushes the action and waits for its result at the onFinish callback. */
    private String run(String type, String action, String data, String sender) {
        // Only lines printed after this index count, so an OK line left by an earlier push of the
        // same action can't end the wait.
        int from = host.out.size();
        // The callback is registered before the push so the result can't arrive with no listener.
        host.exec("PushHandlerPlugin", "onFinish", "[\"" + action + "\"]");
        push(type, action, data, "u1", sender);
        String finished = "OK {\"action\":\"" + action + "\"";
        // settle can also return at its limit, so the assert below checks the line again.
        host.settle(() -> printed(from, finished) != null, 20_000);
        host.printShown();
        assertTrue(action + " finished", printed(from, finished) != null);
        return printed(from, finished);
    }

    private String printed(String part) {
        return printed(0, part);
    }

    /** The first line printed at or after index from that contains part. */
    private String printed(int from, String part) {
        // subList is a view of the live list, so the scan holds the list's lock to block appends
        // while it iterates.
        synchronized (host.out) {
            for (String line : host.out.subList(from, host.out.size())) {
                if (line.contains(part)) return line;
            }
        }
        return null;
    }

    private JSONObject contact(String internalId) throws Exception {
        // Reads back the settings the setup stored, as the handler left them; returns null when no
        // contact has that internalId.
        String json = host.context().getSharedPreferences("appDb", Context.MODE_PRIVATE).getString("u1__userSettings", null);
        org.json.JSONArray contacts = new JSONObject(json).getJSONArray("Contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("internalId").equals(internalId)) return contacts.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void contactPushesUpdateTheSettings() throws Exception {
        // Accepting a request stores the sender s3 as c3's baxtaId; deleting from s1 then clears
        // c1's connectionId, which was k1.
        assertTrue(run("notification", "connection.acceptedRequest", "{\"contactId\":\"c3\"}", "s3").contains("\"successful\":true"));
        assertEquals("s3", contact("c3").getString("baxtaId"));
        assertTrue(run("notification", "connection.deleted", "{}", "s1").contains("\"successful\":true"));
        assertEquals("", contact("c1").getString("connectionId"));
        // Here the id comes from senderId in the data, s4, which replaces s3 on c3.
        assertTrue(run("notification", "contact.requestBaxtaIdResponse", "{\"senderId\":\"s4\",\"contactId\":\"c3\"}", "s4")
                .contains("\"successful\":true"));
        assertEquals("s4", contact("c3").getString("baxtaId"));
        assertTrue(run("notification", "contact.shareLocation", LOCATION, "s1").contains("\"successful\":true"));
        assertTrue(run("response", "response.currentLocation", LOCATION, "s2").contains("\"successful\":true"));
        String saved = host.context().getSharedPreferences("appDb", Context.MODE_PRIVATE).getString("u1__userSettings", null);
        // After all five pushes, both original contacts remain and the shared location, 52.5, has
        // been saved.
        assertTrue(saved, saved.contains("\"baxtaId\":\"s1\"") && saved.contains("\"baxtaId\":\"s2\"") && saved.contains("52.5"));
    }

    @Test
    public void locationRequestIsAnsweredByTheContactsMode() {
        // Both permissions and a current fix at 52.5, 13.4, so an Auto answer has a location to
        // send.
        host.run("grant android.permission.ACCESS_FINE_LOCATION android.permission.ACCESS_BACKGROUND_LOCATION");
        host.run("move 52.5 13.4");
        // Ann (Auto): the fix goes out at once
        assertTrue(run("request", "contact.requestLocation", "{}", "s2").contains("\"successful\":true"));
        // The Auto answer goes out approved with isAuto true and carries the granted fix.
        assertTrue(printed("functions: response_currentLocation").contains("\"status\":\"approved\",\"isAuto\":true,\"payload\":{\"location\":{\"latLng\":{\"lat\":52.5"));
        // and when the answer can't be sent, the user is told
        FirebaseFunctions.getInstance().failures.put("response_currentLocation", FirebaseFunctionsException.Code.PERMISSION_DENIED);
        assertTrue(run("request", "request.currentLocation", "{}", "s2").contains("\"successful\":false"));
        assertTrue(printed("notification: Unable to share your location") != null);
        // Sam (Ignore): declined, the answer queued
        FirebaseFunctions.getInstance().failures.clear();
        assertTrue(run("request", "request.currentLocation", "{}", "s1").contains("\"successful\":true"));
        assertTrue(printed("notification: Declined location request from Sam") != null);
        // The declined answer is queued rather than sent, and it only prints after queued work
        // runs.
        host.run("work");
        assertTrue(printed("\"status\":\"declined\"") != null);
    }

    /** Ann (Auto) asks while the device dozes and its only fix is two hours old. */
    @Test
    public void autoShareFromDozeWakesTheDeviceForTheAppAndSendsNoStaleFix() {
        host.run("grant android.permission.ACCESS_FINE_LOCATION android.permission.ACCESS_BACKGROUND_LOCATION");
        // Stamped two hours ago by wall time; its elapsed-realtime stamp is now, and the looper
        // then advances two hours, so by both clocks the fix is two hours old.
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(48.1);
        old.setLongitude(11.6);
        old.setAccuracy(5f);
        old.setTime(System.currentTimeMillis() - 7_200_000L);
        old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(old);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // Doze and exact-alarm permission set the scene in which the device must be woken through
        // an alarm clock.
        shadowOf((PowerManager) host.context().getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        host.exec("PushHandlerPlugin", "onFinish", "[\"request.currentLocation\"]");
        push("request", "request.currentLocation", "{}", "u1", "s2");
        host.run("wait 200000");
        host.settle(() -> printed("OK {\"action\":\"request.currentLocation\"") != null, 20_000);
        // The wake-up is an alarm clock whose show intent is immutable and aimed at the app's own
        // package.
        AlarmManager.AlarmClockInfo wake = ((AlarmManager) host.context().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        assertTrue(shadowOf(wake.getShowIntent()).isImmutable());
        assertEquals(host.context().getPackageName(), shadowOf(wake.getShowIntent()).getSavedIntent().getPackage());
        String answer = printed("functions: response_currentLocation");
        // An answer must be sent, and it must not contain 48.1, the stale fix's latitude.
        assertTrue(answer, answer != null && !answer.contains("48.1"));
    }

    @Test
    public void adminAndSessionPushesTakeEffect() throws Exception {
        assertTrue(run("notification", "admin.reloadRemoteConfig", "{\"delay\":0}", "s1").contains("\"successful\":true"));
        WorkManager work = WorkManager.getInstance(host.context());
        // Exactly one unique work entry after a delay of 0, so repeat scheduling doesn't stack
        // entries.
        assertEquals(1, work.getWorkInfosForUniqueWork("Push.ReloadRemoteConfig.Worker").get().size());
        for (String action : new String[] {"session.sessionInvitation", "session.removeVc", "session.sessionEnded"}) {
            assertTrue(run("notification", action, "{}", "s1").contains("\"successful\":true"));
        }
        // Three session pushes still leave exactly one refresh work entry.
        assertEquals(1, work.getWorkInfosForUniqueWork("Rts.ConnMonitorScheduler.RefreshWorker").get().size());
        // signs out after 30 s of real time (a coroutine delay, on no clock Robolectric keeps)
        assertTrue(run("notification", "admin.logOut", "{}", "s1").contains("\"successful\":true"));
        assertEquals(null, com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void pushForAnotherUserIsNotHandled() {
        // u2's topic is subscribed first so the test can see the handler drop it when a push for
        // u2 arrives.
        FirebaseMessaging.getInstance().subscribeToTopic("direct-message-u2");
        host.exec("PushHandlerPlugin", "onFinish", "[\"connection.deleted\"]");
        push("notification", "connection.deleted", "{}", "u2", "s1");
        // The condition is never true, so this waits out the whole limit to give the handler time
        // before the absence is checked.
        host.settle(() -> false, 1_000);
        assertEquals(null, printed("OK {\"action\":\"connection.deleted\""));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("direct-message-u2"));
    }

    @Test
    public void senderNameAndTimeAreFilledIn() {
        // Action none has no onFinish wait; the notification alone is checked, with Sam filled in
        // from settings, a " | " separator and no placeholder left.
        push("notification", "none", "{}", "u1", "s1");
        String shown = printed("notification: From ");
        assertTrue(shown, shown.startsWith("notification: From Sam | Sent ") && !shown.contains("{{"));
    }

    @Test
    public void aBlankTitleIsNotReportedAsMissing() {
        // An empty title, not an absent one, must not be logged as missing.
        title = "";
        // c9 is no contact, so the handler shows its association notice and asks for the title
        assertTrue(run("notification", "connection.acceptedRequest", "{\"contactId\":\"c9\"}", "s3").contains("\"successful\":false"));
        String log = ShadowLog.getLogsForTag("ErrorReporter").toString();
        assertFalse(log, log.contains("'title' is missing"));
    }

    @Test
    public void onFinishStillWorksAfterThePluginIsTornDown() {
        // A new Host replaces the torn-down one without rerunning the setup, and onFinish must
        // still get its OK.
        host.stop();
        host = Host.start();
        assertTrue(run("notification", "session.sessionEnded", "{}", "s1").contains("\"successful\":true"));
    }

    @Test
    public void appUpdateRegistersAgainAndSignsOutAUserWithoutSettings() {
        // The registry is emptied and u9 has no stored settings; after the package-replaced
        // broadcast and queued work, the registry is refilled with 12 entries and u9 is signed out
        // with a notice.
        host.context().getSharedPreferences("Push_HandlerRegistry", Context.MODE_PRIVATE).edit().clear().commit();
        host.run("signin u9");
        host.run("broadcast android.intent.action.MY_PACKAGE_REPLACED");
        host.run("work");
        host.settle(() -> printed("notification: Authentication required") != null, 10_000);
        assertEquals(12, host.context().getSharedPreferences("Push_HandlerRegistry", Context.MODE_PRIVATE).getAll().size());
        assertTrue(printed("notification: Authentication required") != null);
        assertEquals(null, com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
    }
}
