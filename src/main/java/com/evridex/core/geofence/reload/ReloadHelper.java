/*
 * Package-level helpers: one reloads the geofences only while location is enabled, the other
 * schedules the location-watching worker on Android O and above.
 */
package com.evridex.core.geofence.reload;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.evridex.core.geofence.GeofenceManager;

import app.device.LocationUtil;

class ReloadHelper {
  static void reloadIfEnabled(Context context) {
    try {
      // A SettingNotFoundException from the location check skips the reload without any log.
      if (LocationUtil.isLocationEnabled(context)) {
        GeofenceManager.getInstance(context).reloadGeofencesFromStorage();
      }
    } catch (Settings.SettingNotFoundException e) {
      // ignored
    }
  }

  static void scheduleWorker(Context context) {
    // Below API 26 no worker is scheduled at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    LocationServiceEnabledWorker.schedule(context);
  }
}
