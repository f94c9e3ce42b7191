/*
 * Reloads the stored geofences through the GeofenceManager singleton on any broadcast this
 * receiver gets, without checking which action arrived.
 */
package com.evridex.core.geofence.reload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evridex.core.geofence.GeofenceManager;

public class BootReceiver extends BroadcastReceiver {
  private static final String TAG = BootReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    GeofenceManager.getInstance(context.getApplicationContext()).reloadGeofencesFromStorage();
  }
}
