/*
 * A place the app watches, with coordinates, radius, place-wide notify flags and per-contact
 * notifiers. It is serialized with the shared Gson through `fromJson` and `toJson`.
 */
package app.userdata;

import com.google.gson.annotations.Expose;

import app.device.GsonProvider;

/**
 * Representation of a Location that app will act on when entered or exited.
 */
public class Place {

    @Expose
    public String id;

    @Expose
    public boolean enabled;

    @Expose
    public String address;

    @Expose
    public String name;

    @Expose
    public double lat;

    @Expose
    public double lng;

    @Expose
    public double radius;

    @Expose
    public boolean notifyAll;

    @Expose
    public boolean notifyAll_OnEntry;

    @Expose
    public boolean notifyAll_OnExit;

    @Expose
    public Notifier[] notifiers;

    /**
     * notifyAll gates the place-wide flags. For example, with notifyAll and notifyAll_OnEntry
     * true, transition 1 returns true, and transition 2 returns true only if notifyAll_OnExit is
     * set. The `notifiers` array is not consulted here.
     */
    public boolean shouldNotify(int transitionType){
        if (!this.notifyAll) return false;

        return Notifier.matchesTransition(transitionType,
                this.notifyAll_OnEntry, this.notifyAll_OnExit);
    }

    public static Place fromJson(String json) {
        // Null input gives a null Place rather than being passed to Gson.
        if (json == null) return null;
        return GsonProvider.getGson().fromJson(json, Place.class);
    }

    public String toJson() {
        return GsonProvider.getGson().toJson(this);
    }
}
