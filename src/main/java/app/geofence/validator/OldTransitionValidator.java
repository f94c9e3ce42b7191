/*
 * Compares the stored trigger time of a geofence with the time of the location. The result is true
 * when the stored time is more than 30 seconds later.
 */
package app.geofence.validator;

import geofencing.Geofence;

import android.content.Context;
import android.location.Location;

import com.evridex.core.geofence.GeofenceManager;
import com.evridex.core.geofence.TriggerInfoStore;

public class OldTransitionValidator implements LocationValidator {
    private final TriggerInfoStore geofenceStore;

    public OldTransitionValidator(Context context) {
        GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
        geofenceStore = geofenceManager.getTriggerInfoStore();
    }

    @Override
    public boolean isValid(Geofence geofence, Location location) {
        TriggerInfoStore.TriggerInfo triggerInfo = geofenceStore.get(geofence.id);

        // A geofence with no stored trigger info always gives false.
        if (triggerInfo == null)
            return false;

        // Without a location, the current wall-clock time is used instead. Example: stored 100000,
        // location 60000; 100000 > 90000, so the result is true.
        long triggerTime = location != null ? location.getTime() : System.currentTimeMillis();
        return triggerInfo.triggerTime > triggerTime + 30000;
    }

    @Override
    public boolean needsLocation() {
        return true;
    }

    @Override
    public String getReason() {
        return "Old transition";
    }
}
