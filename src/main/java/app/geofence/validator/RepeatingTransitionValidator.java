/*
 * Returns true when the stored trigger for the same geofence had the same transition type and
 * happened less than ten minutes before the location time.
 */
package app.geofence.validator;

import geofencing.Geofence;

import android.content.Context;
import android.location.Location;

import com.evridex.core.geofence.GeofenceManager;
import com.evridex.core.geofence.TriggerInfoStore;

public class RepeatingTransitionValidator implements LocationValidator {
    private final TriggerInfoStore geofenceStore;

    public RepeatingTransitionValidator(Context context) {
        GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
        geofenceStore = geofenceManager.getTriggerInfoStore();
    }

    @Override
    public boolean isValid(Geofence geofence, Location location) {
        TriggerInfoStore.TriggerInfo triggerInfo = geofenceStore.get(geofence.id);
        if (triggerInfo == null)
            return false;

        // A trigger of the other type, such as an enter followed by an exit, never counts.
        if (geofence.transitionType != triggerInfo.triggerType)
            return false;

        // The window is 600000 ms. Example: stored at 1000000 gives true up to a location time of
        // 1599999 and false from 1600000 on.
        long triggerTime = location != null ? location.getTime() : System.currentTimeMillis();
        return triggerTime < triggerInfo.triggerTime + (10 * 60 * 1000);
    }

    @Override
    public boolean needsLocation() {
        return false;
    }

    @Override
    public String getReason() {
        return "Repeating transition";
    }
}
