/*
 * Handles each broadcast by fetching one location, after first checking that location services are
 * on and fine-location permission is granted. Both fetch paths pass 10000 to LocationUtil. The
 * "provider" preference picks the path: 0, which is also the default when unset, uses
 * LocationUtil.getLocation, and any other value uses getCurrentLocation. The extracted location's
 * accuracy and time are then formatted by logLocation.
 */
package com.evridex.core.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import app.device.LocationUtil;
import results.LocationResults;

public class TimedGPSPollReceiver extends BroadcastReceiver {

    /**
     * Reads the poll mode from this receiver's private preferences file and returns 0 when nothing
     * was stored.
     */
    public static int getProvider(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int value = prefs.getInt("provider", 0);
        return value;
    }

    private void pollFreshLocation(Context context) {
        Location location = LocationResults.extractLocation(LocationUtil.getCurrentLocation(context, 10000));
        logLocation(location);
    }

    private void pollCachedLocation(Context context) {
        Location location = LocationResults.extractLocation(LocationUtil.getLocation(context, 10000));
        logLocation(location);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A SettingNotFoundException skips only the enabled check, so the receiver still polls if
        // the permission check passes.
        try {
            final boolean isEnabled = LocationUtil.isLocationEnabled(context);
            if (!isEnabled) {
                Log.e("TimedGPSPollReceiver", "Location service is disabled");
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            // setting lookup failure is ignored; continue with the permission check
        }

        final boolean hasLocationPermissions = LocationUtil.hasFineLocationPermission(context);
        if (!hasLocationPermissions) {
            Log.e("TimedGPSPollReceiver", "Missing GPS permissions");
            return;
        }

        // E.g. a stored provider of 1 makes this false and takes the getCurrentLocation path.
        final boolean useCachedLocation =  getProvider(context) == 0;

        if (useCachedLocation) {
            pollCachedLocation(context);
        }
        else {
            pollFreshLocation(context);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Geofence_TimedGPSPollReceiver", Context.MODE_PRIVATE);
    }

    private void logLocation(Location location) {
        // Null means no location was extracted, so there is nothing to format.
        if (location == null) {
            return;
        }

        float accuracy = location.getAccuracy();
        long gpsTime = location.getTime();
        String msg = String.format("Accuracy: %s, Time: %s", accuracy, gpsTime);
    }
}
