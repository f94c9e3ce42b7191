package geofencing;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.GsonProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of the registered geofences, one JSON entry an id, kept across restarts so that they
 * can be registered again (boot, app update, Play services data cleared).
 */
public class GeofenceStore {
    private final SharedPreferences prefs;

    public GeofenceStore(Context context) {
        prefs = context.getSharedPreferences("Geofence_Store", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the id is not stored.
     */
    public Geofence get(String id) {
        return Geofence.fromJson(prefs.getString(id, null));
    }

    public List<Geofence> getAll() {
        List<Geofence> list = new ArrayList<>();
        for (Object json : prefs.getAll().values()) {
            Geofence geofence = Geofence.fromJson((String) json);
            if (geofence != null) {
                list.add(geofence);
            }
        }
        return list;
    }

    public void put(Geofence geofence) {
        prefs.edit().putString(geofence.id, GsonProvider.getGson().toJson(geofence)).apply();
    }

    public void remove(String id) {
        prefs.edit().remove(id).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
