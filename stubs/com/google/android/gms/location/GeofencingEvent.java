// Stand-in for Play services' geofencing event (a device service, not rebuilt): reads the
// transition that GeofencingClient put into the PendingIntent it fired.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR = "gms.geofence.error";
    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";
    static final String EXTRA_LOCATION = "gms.geofence.location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * When the intent carries only an error, this stub throws NullPointerException because it has
     * no id list; Play services returns null for an event that is not a transition alert.
     */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> list = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(EXTRA_IDS)) {
            list.add(new Geofence(id, 0, 0, 1, getGeofenceTransition()));
        }
        return list;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
