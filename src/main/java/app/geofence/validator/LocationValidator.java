/*
 * Contract shared by the geofence validators: a verdict, whether a location is needed, and a
 * reason label.
 */
package app.geofence.validator;

import geofencing.Geofence;

import android.location.Location;

public interface LocationValidator {
    boolean isValid(Geofence geofence, Location location);

    boolean needsLocation();

    String getReason();
}
