/*
 * Checks a geofence transition against a second, fresh location fix, but only in the High and
 * Balanced accuracy modes. Battery mode and unknown modes give false, and unknown modes are also
 * reported. The check gives true only when the new fix puts the device on the other side of the
 * fence boundary from the one the geofence claims, and lies far enough from the triggering
 * location.
 */
package app.geofence.validator;

import geofencing.Geofence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.device.LocationUtil;

import results.LocationResults;

import com.evridex.core.geofence.GeofenceManager;

import reporting.ErrorReporter;

public class AccuracyValidator implements LocationValidator {
    private final Context context;
    private final GeofenceManager geofenceManager;

    public AccuracyValidator(Context context) {
        this.context = context;

        geofenceManager = GeofenceManager.getInstance(context);
    }

    /**
     * Returns false at the first step that fails. Example: a fresh fix with 30 m accuracy that
     * disagrees with the transition gives true at a distance of 150 m, but false at 80 m because
     * of the 100 m floor.
     */
    private boolean isAccurate(Geofence geofence, Location location) {
        // A location that already came from the GPS provider is not checked again.
        if (isGpsFix(location))
            return false;

        // Asks LocationUtil for a new fix with the argument 60000 and unwraps it through
        // LocationResults.
        Location gpsLocation = LocationResults.extractLocation(LocationUtil.getLocation(context, 60000));
        // When no fix arrives, the GPS switch state and the fine-location permission are logged so
        // the cause can be told apart, and the result is false.
        if (gpsLocation == null) {
            Log.e("AccuracyValidator", "Unable to get GPS");
            boolean isGpsAvailable = LocationUtil.isGpsEnabled(context);
            boolean isGpsGranted = LocationUtil.hasFineLocationPermission(context);
            Log.w("AccuracyValidator", String.format("Is GPS on: %s\nGPS Permission: %s", isGpsAvailable, isGpsGranted));
            return false;
        }

        // If the fresh fix yields the same inside or outside result as the reported transition,
        // the transition is confirmed and this returns false.
        int transitionType = computeTransitionType(geofence, gpsLocation);
        if (transitionType == geofence.transitionType)
            return false;

        float totalError = gpsLocation.getAccuracy() + location.getAccuracy();

        // The distance is in metres, so both thresholds below compare metres.
        float distance = gpsLocation.distanceTo(location);
        String.format("distance: %s, totalError: %s", distance, totalError);
        // Distance between 2 locations is less than the error tolerance
        if (distance < gpsLocation.getAccuracy())
            return false;

        // Distance between 2 locations is less than hard coded minimum
        if (distance < 100)
            return false;

        String.format("tl: %s", location.toString());
        String.format("gps: %s", gpsLocation.toString());

        return true;
    }

    // 2 when the location lies outside the geofence radius, 1 when inside
    private int computeTransitionType(Geofence geofence, Location location) {
        float distance[] = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        if (distance[0] > geofence.radius)
            return 2;
        else
            return 1;
    }

    @Override
    public boolean isValid(Geofence geofence, Location location) {
        // The mode is read on every call, so a mode change takes effect on the next check.
        GeofenceManager.AccuracyMode accuracyMode = geofenceManager.getAccuracyMode();
        new StringBuilder().append("Accuracy mode: ").append(accuracyMode);
        switch (accuracyMode) {
            case High:
                return isAccurate(geofence, location);
            case Balanced:
                return isAccurate(geofence, location);
            case Battery:
                return false;
            default:
                ErrorReporter.getInstance().report(new Exception(String.format("Unknown accuracy mode - %s", accuracyMode)));
                return false;
        }

    }

    /**
     * The provider name is lowercased before the comparison, so "GPS" and "gps" both match.
     */
    private boolean isGpsFix(Location location) {
        return location.getProvider().toLowerCase().equals("gps");
    }

    @Override
    public boolean needsLocation() {
        return true;
    }

    @Override
    public String getReason() {
        return "Inaccuracy location";
    }
}
