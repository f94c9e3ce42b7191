// Stand-in for the Google Maps Cordova plugin's map object (cordova-plugin-googlemaps): the real one
// needs the Play services app to draw. Written from this project's callers: the map the plugin
// made, the objects drawn on it, and the plugin's own handling of my-location clicks.
package plugin.google.maps;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;

import org.apache.cordova.CordovaPlugin;

/** One map, registered in the PluginManager under its map id. */
public class PluginMap extends CordovaPlugin implements GoogleMap.OnMyLocationClickListener {
    public GoogleMap map = new GoogleMap();
    public final ObjectCache objects = new ObjectCache();

    /** The plugin tells the web app of the click. */
    @Override
    public void onMyLocationClick(Location location) {
        System.out.println("map " + getServiceName() + ": my location clicked at "
                + location.getLatitude() + "," + location.getLongitude());
    }
}
