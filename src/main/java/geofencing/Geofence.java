package geofencing;

import app.device.GsonProvider;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

/**
 * One place geofence as the web app gives it to GeofencePlugin.addOrUpdate: a circle around a
 * place and the transitions (1 enter, 2 exit) it watches. In a transition it carries the
 * transition that happened. Serialised with the @Expose Gson of GsonProvider.
 */
public class Geofence {
    @Expose
    public String id;

    @Expose
    public double latitude;

    @Expose
    public double longitude;

    @Expose
    public float radius;

    @Expose
    public int transitionType;

    /**
     * Returns null for JSON that does not parse or has no id.
     */
    public static Geofence fromJson(String json) {
        try {
            Geofence geofence = GsonProvider.getGson().fromJson(json, Geofence.class);
            return geofence == null || geofence.id == null ? null : geofence;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The transition's name, for logs and notices.
     */
    public String getDescription() {
        switch (transitionType) {
            case 1: return "Enter";
            case 2: return "Exit";
            default: return "Enter/Exit";
        }
    }
}
