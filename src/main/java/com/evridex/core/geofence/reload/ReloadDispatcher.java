/*
 * Entry point for a geofence reload; it only schedules the location-setting worker, which is
 * skipped below Android O.
 */
package com.evridex.core.geofence.reload;

import android.content.Context;

public class ReloadDispatcher {
  public static void reload(Context context) {
    ReloadHelper.scheduleWorker(context);
  }
}
