/*
 * Checks the map plugin extensions on a host map "m1" that holds an object "p1". Location
 * listeners receive kept-callback results with lat, lng and time for each fix. Removing a listener
 * or the map ends those results with a final "Complete". Further tests cover the my-location click
 * flag, polyline stroke patterns, and the errors for unknown map or polyline ids.
 */
package com.evridex.core.map;

import static org.junit.Assert.assertEquals;

import com.evridex.personal_safety.host.Host;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapPluginsTest {
    /**
     * Describes the newest result, because one exec can collect several.
     */
    private static String last(List<PluginResult> results) {
        return Host.describe(results.get(results.size() - 1));
    }

    @Test
    public void locationSubscriptionsReceiveFixesUntilRemovedOrMapRemoved() throws Exception {
        Host host = Host.start();
        host.run("map m1 p1");
        // The list returned by exec keeps growing as later results reach that callback, which the
        // size checks below depend on.
        List<PluginResult> a = host.exec("GMapPluginExt", "addMyLocationChangedListener", "[\"m1\",\"a\"]", 100);
        List<PluginResult> b = host.exec("GMapPluginExt", "addMyLocationChangedListener", "[\"m1\",\"b\"]", 100);
        host.run("location m1 1.5 2.5");
        JSONObject fix = new JSONObject(b.get(0).getMessage());
        assertEquals(1.5, fix.getDouble("lat"), 0);
        assertEquals(2.5, fix.getDouble("lng"), 0);
        assertEquals(true, fix.getLong("time") > 0 && b.get(0).getKeepCallback());
        // Adding a listener sends no result of its own, so each list holds only the one fix.
        assertEquals(1, a.size());

        assertEquals("OK \"OK\"", last(host.exec("GMapPluginExt", "removeMyLocationChangedListener", "[\"m1\",\"a\"]")));
        host.run("location m1 3 4");
        // After removal, a gets one last "Complete" instead of the fix at 3 4, while b receives
        // that fix as its second result.
        assertEquals(2, a.size());
        assertEquals("OK \"Complete\"", last(a));
        assertEquals(2, b.size());

        assertEquals("OK \"OK\"", last(host.exec("GMapPluginExt", "beforeRemoveMap", "[\"m1\"]")));
        host.run("location m1 5 6");
        // Removing the map ends b as well: its third result is "Complete", not the fix at 5 6.
        assertEquals(3, b.size());
        assertEquals("OK \"Complete\"", last(b));
    }

    @Test
    public void setMyLocationClickableTurnsClickHandlingOnAndOff() {
        Host host = Host.start();
        host.run("map m1 p1");
        host.run("location m1 1 2");
        assertEquals("OK \"OK\"", last(host.exec("GMapPluginExt", "setMyLocationClickable", "[\"m1\",true]")));
        host.run("mapclick m1");
        // The host's last output line says whether the click was handled, which follows the flag
        // set by setMyLocationClickable.
        assertEquals("my location click handled: true", host.out.get(host.out.size() - 1));
        assertEquals("OK \"OK\"", last(host.exec("GMapPluginExt", "setMyLocationClickable", "[\"m1\",false]")));
        host.run("mapclick m1");
        assertEquals("my location click handled: false", host.out.get(host.out.size() - 1));
    }

    @Test
    public void setStrokePatternSetsItemsAndUnknownTypeFallsBackToDot() {
        Host host = Host.start();
        host.run("map m1 p1");
        String pattern = "[{\"type\":\"dot\"},{\"type\":\"dash\",\"length\":10},{\"type\":\"gap\",\"length\":5},{\"type\":\"zigzag\"}]";
        assertEquals("OK \"OK\"", last(host.exec("PolylinePluginExt", "setStrokePattern", "[\"m1\",\"p1\"," + pattern + "]")));
        Polyline polyline = (Polyline) host.map("m1").objects.get("p1");
        // The unknown type "zigzag" becomes a dot, so the four items read "[dot, dash 10.0, gap
        // 5.0, dot]", with lengths kept as floats.
        assertEquals("[dot, dash 10.0, gap 5.0, dot]", polyline.getPattern().toString());
    }

    @Test
    public void missingMapOrPolylineGivesErrors() {
        Host host = Host.start();
        host.run("map m1 p1");
        // Map id m2 is unknown, so both calls fail with "Map plugin not found". The known map with
        // the unknown polyline p2 fails with "Polyline was not found".
        assertEquals("ERROR \"Map plugin not found\"", last(host.exec("GMapPluginExt", "addMyLocationChangedListener", "[\"m2\",\"a\"]")));
        assertEquals("ERROR \"Map plugin not found\"", last(host.exec("GMapPluginExt", "setMyLocationClickable", "[\"m2\",true]")));
        assertEquals("ERROR \"Polyline was not found\"", last(host.exec("PolylinePluginExt", "setStrokePattern", "[\"m1\",\"p2\",[]]")));
    }
}
