/*
 * Reloads the stored geofences on any broadcast it receives, with no check of the action.
 */
package com.evridex.core.geofence.reload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evridex.core.geofence.GeofenceManager;

public class OnAppUpdated extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    GeofenceManager.getInstance(context.getApplicationContext()).reloadGeofencesFromStorage();
  }
}
