// Stand-in for the Google Maps Cordova plugin's object store (cordova-plugin-googlemaps): the
// objects drawn on one map, by id. Written from this project's callers.
package plugin.google.maps;

import java.util.HashMap;
import java.util.Map;

public class ObjectCache {
    private final Map<String, Object> objects = new HashMap<>();

    public Object get(String id) {
        return objects.get(id);
    }

    public void put(String id, Object object) {
        objects.put(id, object);
    }
}
