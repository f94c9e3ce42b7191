/*
 * Runs GeofencePlugin on a host with fine location granted, user u1 signed in, and settings naming
 * two places, home and work, with home as the primary place. The same ids are registered as
 * geofences. Transitions are then sent as GEOFENCE_TRANSITION broadcasts or produced by moving the
 * device. The tests follow what reaches the functions fake, the "work" runner, and the
 * TransitionHandler and GeofencingClient logs.
 */
package com.evridex.core.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evridex.personal_safety.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofencePluginTest {
    /**
     * Transition type 3 combines the enter (1) and exit (2) flags, so both directions are watched.
     */
    private static final String HOME = "{\"id\":\"home\",\"latitude\":52.37,\"longitude\":4.89,\"radius\":150,\"transitionType\":3}";
    private static final String WORK = "{\"id\":\"work\",\"latitude\":52.09,\"longitude\":5.12,\"radius\":200,\"transitionType\":3}";
    /**
     * The places repeat the geofences' ids, coordinates and radii and notify all contacts on entry
     * and exit. PrimaryPlaceId selects home.
     */
    private static final String SETTINGS = "{\"Contacts\":[{\"internalId\":\"1\",\"baxtaId\":\"c1\"}],"
        + "\"PlacesSettings\":{\"PrimaryPlaceId\":\"home\",\"Places\":["
        + "{\"id\":\"home\",\"name\":\"Home\",\"lat\":52.37,\"lng\":4.89,\"radius\":150,\"notifyAll\":true,\"notifyAll_OnEntry\":true,\"notifyAll_OnExit\":true,\"notifiers\":[]},"
        + "{\"id\":\"work\",\"name\":\"Work\",\"lat\":52.09,\"lng\":5.12,\"radius\":200,\"notifyAll\":true,\"notifyAll_OnEntry\":true,\"notifyAll_OnExit\":true,\"notifiers\":[]}]}}";

    private static Host startWithPlaces() {
        return startWithPlaces(SETTINGS);
    }

    private static Host startWithPlaces(String settings) {
        resetManager();
        Host host = Host.start();
        host.run("grant android.permission.ACCESS_FINE_LOCATION");
        host.run("signin u1");
        host.run("prefs appDb u1__userSettings " + settings);
        // The trailing 0 is what registrations() later finds as "initial trigger 0" in the
        // GeofencingClient log.
        host.run("GeofencePlugin.addOrUpdate [[" + HOME + "," + WORK + "], 0]");
        return host;
    }

    /** The manager is a process-wide singleton; each test runs in a new Application. */
    private static void resetManager() {
        try {
            java.lang.reflect.Field instance = GeofenceManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static field drops the manager tied to the previous test's Application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How often both places were registered with no initial trigger. */
    private static long registrations() {
        // Either order of the two ids counts, so only the number of registrations matters.
        return ShadowLog.getLogsForTag("GeofencingClient").stream()
            .filter(l -> l.msg.matches("added \\[(home, work|work, home)\\], initial trigger 0")).count();
    }

    /** A transition as the geofencer sends it: place, type, and a GPS fix taken at time ms. */
    private static String transition(String place, int type, long time) {
        // transitionData holds a JSON array serialized as a string, so its quotes are escaped
        // twice: once for Java and once for the outer JSON.
        return "broadcast com.evridex.personal_safety.GEOFENCE_TRANSITION {\"transitionData\":\"[{\\\"id\\\":\\\"" + place
            + "\\\",\\\"transitionType\\\":" + type + "}]\",\"triggerLocation\":{\"latitude\":52.37,\"longitude\":4.89,\"time\":" + time + "}}";
    }

    @Test
    public void addedPlacesAreListedWatchedAndRemoved() {
        Host host = startWithPlaces();
        String watched = host.exec("GeofencePlugin", "getWatched", "[]").get(0).getMessage();
        // getWatched answers with a JSON string holding a JSON array, so the ids appear with
        // escaped quotes.
        assertTrue(watched, watched.contains("\\\"home\\\"") && watched.contains("\\\"work\\\""));
        assertEquals("OK true", Host.describe(host.exec("GeofencePlugin", "isWatched", "[\"home\"]").get(0)));
        host.run("GeofencePlugin.remove [\"home\"]");
        assertEquals("OK false", Host.describe(host.exec("GeofencePlugin", "isWatched", "[\"home\"]").get(0)));
        assertEquals("OK true", Host.describe(host.exec("GeofencePlugin", "isWatched", "[\"work\"]").get(0)));
        host.run("GeofencePlugin.removeAll");
        // After removeAll, the watched list is the string "[]", an empty array.
        assertEquals("OK \"[]\"", Host.describe(host.exec("GeofencePlugin", "getWatched", "[]").get(0)));
    }

    @Test
    public void enterReachesTheSenderOnceAndRepeatedOrOldOnesAreIgnored() {
        Host host = startWithPlaces();
        long now = System.currentTimeMillis();
        // An enter (type 1) stamped now runs as work and calls placesNotifications_onTransition.
        host.run(transition("home", 1, now));
        host.run("work");
        assertTrue(host.out.stream().anyMatch(l -> l.startsWith("functions: placesNotifications_onTransition")));
        // A second enter for home a minute later is dropped as a repeat. An exit stamped a minute
        // before the first enter is dropped as old.
        host.run(transition("home", 1, now + 60_000));
        host.run(transition("home", 2, now - 60_000));
        String log = ShadowLog.getLogsForTag("TransitionHandler").toString();
        assertTrue(log, log.contains("Ignoring Enter transition - Repeating transition"));
        assertTrue(log, log.contains("Ignoring Exit transition - Old transition"));
    }

    @Test
    public void movingIntoAPlaceSendsItsEnterTransition() {
        Host host = startWithPlaces();
        // A fix far away followed by one at home's center counts as entering home. The assertion
        // checks that the function received transitionType 1 for home.
        host.run("move 52.0 4.0");
        host.run("move 52.37 4.89");
        host.run("work");
        assertTrue(host.out.stream().anyMatch(l -> l.startsWith("functions: placesNotifications_onTransition")
            && l.contains("\"transitionType\":1,\"place\":{\"id\":\"home\"")));
    }

    @Test
    public void bootRegistersTheStoredPlacesAgain() {
        Host host = startWithPlaces();
        // The count is taken after setup, so the single extra matching line comes from the boot
        // broadcast.
        long before = registrations();
        host.run("broadcast android.intent.action.BOOT_COMPLETED");
        assertEquals(before + 1, registrations());
    }

    @Test
    public void nonPrimaryPlaceIsRefusedWithoutMembershipWhenThePrimaryIdMatchesNoPlace() {
        // PrimaryPlaceId now names a place that does not exist. An enter for work still runs
        // TransitionNotificationSender to success, but work stops being watched and no function is
        // called.
        Host host = startWithPlaces(SETTINGS.replace("\"PrimaryPlaceId\":\"home\"", "\"PrimaryPlaceId\":\"gone\""));
        host.run(transition("work", 1, System.currentTimeMillis()));
        host.run("work");
        assertTrue(host.out.stream().anyMatch(l -> l.startsWith("work: TransitionNotificationSender SUCCEEDED")));
        assertEquals("OK false", Host.describe(host.exec("GeofencePlugin", "isWatched", "[\"work\"]").get(0)));
        assertTrue(host.out.stream().noneMatch(l -> l.contains("placesNotifications_onTransition")));
    }
}
