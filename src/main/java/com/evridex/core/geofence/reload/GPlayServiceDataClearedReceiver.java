/*
 * Reloads the stored geofences after the data of the Google Play services package has been
 * cleared. Any other action or package is ignored, and both the action and the data URI must match
 * before the reload runs.
 */
package com.evridex.core.geofence.reload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evridex.core.geofence.GeofenceManager;

import java.util.Objects;

public class GPlayServiceDataClearedReceiver extends BroadcastReceiver {
  private static final String TAG = GPlayServiceDataClearedReceiver.class.getSimpleName();

  public GPlayServiceDataClearedReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The action is checked first, so intent data is only required for the data-cleared broadcast.
    if (!TextUtils.equals("android.intent.action.PACKAGE_DATA_CLEARED", action)) return;

    // requireNonNull throws if a data-cleared broadcast carries no package URI.
    Uri uri = Objects.requireNonNull(intent.getData());
    if (!uri.toString().equals("package:com.google.android.gms")) return;

    GeofenceManager.getInstance(context.getApplicationContext()).reloadGeofencesFromStorage();
  }
}
