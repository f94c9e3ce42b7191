/*
 * Keeps one WorkManager job waiting for changes to the allowed-location-providers setting. Each
 * run reloads the geofences if location is on and then schedules itself again. Unique work under
 * TAG means only one such request is pending at a time.
 */
package com.evridex.core.geofence.reload;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LocationServiceEnabledWorker extends Worker {
  private static final String TAG = LocationServiceEnabledWorker.class.getSimpleName();

  public static void schedule(Context context) {
    // Runs again once the set of allowed location providers changes
    Uri locations = Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    Constraints constraints = new Constraints.Builder().addContentUriTrigger(locations, true).build();

    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationServiceEnabledWorker.class)
      .setConstraints(constraints)
      .build();

    // REPLACE cancels any pending request with the same name, so repeated calls don't stack up
    // workers.
    WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
  }

  public LocationServiceEnabledWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    ReloadHelper.reloadIfEnabled(getApplicationContext());
    // A content URI trigger fires once per request, so a new request is needed to keep watching
    // the setting.
    schedule(getApplicationContext()); // reschedule
    return Result.success();
  }
}
