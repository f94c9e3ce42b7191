/*
 * Wraps Android and Google Play services location APIs in blocking calls that return a Success or
 * Failure Result instead of throwing. Provider-based and accuracy-based lookups go through
 * LocationManagerWrapper and share resultFromTask, which waits for the Task, turns a null fix into
 * a failure, and reports errors together with GPS and location-service state. getLastLocation and
 * getCurrentLocation wait on the fused client with a timeout instead. These waits use Tasks.await,
 * which throws on the main thread, so they must run elsewhere. checkLocationSettings is
 * asynchronous: it asks the settings client and, when the user can resolve the problem, shows the
 * system dialog and completes its Task from the activity result.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import activity.ActivityHelper;
import activity.ResultCallback;
import location.LocationManagerWrapper;
import reporting.ErrorReporter;
import result.Failure;
import result.Result;
import result.Success;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocationUtil {

  /**
   * Gets a location from the GPS provider.
   *
   * @param context
   *     context
   * @return the location, or a failure
   */
  public static Result<Location, Throwable> getLocation(Context context, int timeoutMs) {
    return getGpsLocation(context, timeoutMs, Integer.MIN_VALUE);
  }

  public static Result<Location, Throwable> getGpsLocation(Context context,
    int timeoutMs, int maxAge) {
    return getLocationWithProvider(
      context, timeoutMs, maxAge, LocationManager.GPS_PROVIDER
    );
  }

  /**
   * Each lookup method builds a Task and hands it to resultFromTask, so all of them share its null
   * and error handling.
   */
  public static Result<Location, Throwable> getLocationWithProvider(
    Context context, int timeoutMs, int maxAge, String providerName
  ) {
    Task<Location> locationTask = LocationManagerWrapper.INSTANCE
      .getLocationByProvider(context, timeoutMs, maxAge, providerName);
    return resultFromTask(context, locationTask);
  }

  public static Result<Location, Throwable> getLocationWithSettings(
    Context context, int timeoutMs, int maxAge, boolean fusedClient
  ) {
    Task<Location> locationTask = LocationManagerWrapper.INSTANCE
      .getLocationByAccuracy(context, timeoutMs, maxAge, fusedClient);
    return resultFromTask(context, locationTask);
  }

  public static boolean isLocationEnabled(Context context)
    throws Settings.SettingNotFoundException {
    // From Android P the LocationManager reports the location switch directly. Older versions read
    // the LOCATION_MODE secure setting, where any mode other than OFF counts as enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager locationManager = (LocationManager) context.getSystemService(
        Context.LOCATION_SERVICE
      );
      return locationManager.isLocationEnabled();
    }
    try {
      int locationMode = Settings.Secure.getInt(
        context.getContentResolver(), Settings.Secure.LOCATION_MODE
      );
      return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    } catch (Settings.SettingNotFoundException e) {
      Log.e("LocationUtil", "Location services check failed", e);
      // The exception is rethrown after logging so callers can tell a missing setting from a
      // disabled one; isLocationEnabledOr turns it into a default.
      throw e;
    }
  }

  /**
   * Returns defaultValue on any exception thrown by isLocationEnabled.
   */
  public static boolean isLocationEnabledOr(Context context, boolean defaultValue) {
    try {
      return isLocationEnabled(context);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  /**
   * Reflects only whether the GPS provider is switched on, not whether the app may use location.
   */
  public static boolean isGpsEnabled(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(
      Context.LOCATION_SERVICE
    );
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Checks whether the background location permission is granted.
   *
   * @param context
   *     the context
   * @return the boolean
   */
  public static boolean hasBackgroundLocationPermission(Context context) {
    // Background location became a separate permission in Android Q. Below that it comes with
    // foreground access, so true is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return true;
    }
    return ContextCompat.checkSelfPermission(
      context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
      == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Checks whether the fine location permission is granted.
   *
   * @param context
   *     the context
   * @return the boolean
   */
  public static boolean hasFineLocationPermission(Context context) {
    return ContextCompat.checkSelfPermission(
      context, Manifest.permission.ACCESS_FINE_LOCATION
    )
      == PackageManager.PERMISSION_GRANTED;
  }

  public static Result<Location, Throwable> getLastLocation(
    Context context, int timeoutMs
  ) {
    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
      context
    );
    Task<Location> locationTask = fusedLocationProviderClient.getLastLocation();
    try {
      Location location = Tasks.await(
        locationTask, timeoutMs, TimeUnit.MILLISECONDS
      );
      // The cached fix can be null when none is known, so callers must null-check the Location
      // inside a Success here.
      return new Success<Location, Throwable>(location);
    } catch (TimeoutException e) {
      Log.w("LocationUtil", "Location request timeout", e);
      return new Failure<>(e);
    } catch (ExecutionException e) {
      // The ExecutionException is unwrapped to its cause when there is one, so reports show the
      // underlying location error. The location-service state is attached as a string key, or the
      // setting-lookup message when it cannot be read.
      Throwable throwable = e;
      Throwable cause = e.getCause();
      if (null != cause) {
        throwable = cause;
      }
      Log.e("LocationUtil", "Exception while executing getLastLocation", throwable);
      String locationManagerMessage;
      try {
        locationManagerMessage = Boolean.toString(isLocationEnabled(context));
      } catch (Settings.SettingNotFoundException settingNotFoundException) {
        locationManagerMessage = settingNotFoundException.getMessage();
      }
      ErrorReporter.getInstance().setStringKey("isLocationServiceEnabled", locationManagerMessage);
      ErrorReporter.getInstance().recordException(throwable);
      return new Failure<>(throwable);
    } catch (InterruptedException e) {
      Log.e("LocationUtil", "Location request was interrupted", e);
      return new Failure<>(e);
    }
  }

  public static Result<Location, Throwable> getCurrentLocation(
    Context context, int timeOutMs
  ) {
    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
      context
    );
    // The token lets a timed-out or interrupted wait cancel the pending high-accuracy request.
    CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
    Task<Location> locationTask = fusedLocationProviderClient.getCurrentLocation(
      LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken()
    );
    try {
      Location location = Tasks.await(
        locationTask, timeOutMs, TimeUnit.MILLISECONDS
      );
      return new Success<Location, Throwable>(location);
    } catch (TimeoutException e) {
      Log.w("LocationUtil", "Location request timeout", e);
      // Cancelling matters here because Tasks.await only stops waiting; the location request
      // itself is left running otherwise.
      cancellationTokenSource.cancel();
      return new Failure<>(e);
    } catch (ExecutionException e) {
      Throwable throwable = e;
      Throwable cause = e.getCause();
      if (null != cause) {
        throwable = cause;
      }
      Log.e("LocationUtil", "Exception while executing getCurrLocation", throwable);
      String locationManagerMessage;
      try {
        locationManagerMessage = Boolean.toString(isLocationEnabled(context));
      } catch (Settings.SettingNotFoundException settingNotFoundException) {
        locationManagerMessage = settingNotFoundException.getMessage();
      }
      ErrorReporter.getInstance().setStringKey("isLocationServiceEnabled", locationManagerMessage);
      ErrorReporter.getInstance().recordException(throwable);
      return new Failure<>(throwable);
    } catch (InterruptedException e) {
      Log.e("LocationUtil", "Location request was interrupted", e);
      cancellationTokenSource.cancel();
      return new Failure<>(e);
    }
  }

  /**
   * To get user's address via this location.
   *
   * @param context
   *     - current context
   * @param location
   *     - the location to be used to get the address
   * @param defaultLocationAddress
   *     - the location address to use as default if geocoder finds no address
   * @return address - complete address as string, or the default location address when no
   * address is found
   * @throws IOException
   *     - throws
   */
  public static String getAddressLine(
    Context context, Location location, String defaultLocationAddress
  )
    throws IOException {
    // Geocoder uses the device locale, so the address line is in that language. getFromLocation
    // blocks and can throw IOException when the lookup fails. Only the first line of the first
    // result is returned, and an empty or null result gives defaultLocationAddress.
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    List<Address> addressList = geocoder.getFromLocation(
      location.getLatitude(), location.getLongitude(), 1
    );
    if (addressList != null && addressList.size() > 0) {
      return addressList.get(0).getAddressLine(0);
    }
    return defaultLocationAddress;
  }

  private static Result<Location, Throwable> resultFromTask(
    Context context, Task<Location> task
  ) {
    try {
      // There is no timeout here: the wait ends only when the Task completes, so any limit depends
      // on how LocationManagerWrapper uses timeoutMs.
      Location location = Tasks.await(task);
      // Unlike getLastLocation, a null location here is a Failure.
      if (null == location) {
        Throwable throwable = new Exception(
          "Location unavailable - unknown reason"
        );
        return new Failure<>(throwable);
      }
      location.toString();
      return new Success<Location, Throwable>(location);
    } catch (ExecutionException e) {
      // A missing cause is replaced by a generic exception, so recordException and the Failure
      // always get a non-null Throwable.
      Throwable throwable = e.getCause();
      if (null == throwable) {
        throwable = new Exception(
          "Location unavailable - unknown reason"
        );
      }
      // GPS state and location-service state are set as keys before the exception is recorded, so
      // they are in place when recordException runs.
      boolean isGpsEnabled = isGpsEnabled(context);
      String locationManagerMessage;
      try {
        locationManagerMessage = Boolean.toString(isLocationEnabled(context));
      } catch (Settings.SettingNotFoundException settingNotFoundException) {
        locationManagerMessage = settingNotFoundException.getMessage();
      }
      ErrorReporter.getInstance().setBooleanKey("isGpsEnabled", isGpsEnabled);
      ErrorReporter.getInstance().setStringKey(
        "isLocationServiceEnabled", locationManagerMessage
      );
      ErrorReporter.getInstance().recordException(throwable);
      return new Failure<>(throwable);
    } catch (InterruptedException e) {
      Log.e("LocationUtil", "Location request was interrupted", e);
      return new Failure<>(e);
    }
  }

  /**
   * Returns a task that will be successful when the user location settings are enabled.
   * <p>
   * If the error is resolvable, it asks the user to enable location and reports the result
   * through a {@link ResultCallback} registered on the {@link ActivityHelper}.
   *
   * @param activityHelper
   *     A helper with access to the activity.
   * @param requestCode
   *     The code to identify the activity result.
   * @param alwaysShow
   *     Passed to {@link LocationSettingsRequest.Builder#setAlwaysShow(boolean)}.
   * @return A task with whether the location settings are enabled
   */
  public static Task<Boolean> checkLocationSettings(
    ActivityHelper activityHelper, int requestCode, boolean alwaysShow
  ) {
    LocationRequest locationRequest = LocationRequest.create()
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
      .addLocationRequest(locationRequest)
      .setAlwaysShow(alwaysShow);
    // The returned Task can be completed by the settings success listener, by the activity result
    // callback or by the failure path. The trySet calls let a late second completion be ignored
    // instead of throwing.
    TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
    // This is registered on the ActivityHelper only when a resolution dialog is shown. RESULT_OK
    // means the user enabled location; any other code completes the Task with false.
    ResultCallback resultCallback = new ResultCallback() {
      @Override
      public void onResult(int resultCode, Intent data) {
        //If location is enabled and the activity is resolved it should get the results.
        taskCompletionSource.trySetResult(resultCode == Activity.RESULT_OK);
      }
    };
    // Listeners added without an executor run on the main thread, so the Task completes
    // asynchronously and must not be awaited there.
    LocationServices.getSettingsClient(activityHelper.getActivity())
      .checkLocationSettings(builder.build())
      .addOnSuccessListener(
        response -> LocationUtil.onLocationSettingsSuccess(
          taskCompletionSource, response
        )
      )
      .addOnFailureListener(
        exception -> LocationUtil.resolveLocationSettingsError(
          activityHelper, resultCallback, requestCode,
          taskCompletionSource, exception
        )
      );
    return taskCompletionSource.getTask();
  }

  private static void onLocationSettingsSuccess(
    TaskCompletionSource<Boolean> task,
    LocationSettingsResponse locationSettingsResponse
  ) {
    // Location settings are satisfied
    task.trySetResult(true);
  }

  private static void resolveLocationSettingsError(
    ActivityHelper activityHelper, ResultCallback resultCallback, int requestCode,
    TaskCompletionSource<Boolean> task, Exception exception
  ) {
    Exception error;
    if (exception instanceof ResolvableApiException) {
      // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
      try {
        // The callback is registered and the helper prepared before the dialog starts, so the
        // activity result can be routed back to this Task.
        activityHelper.setResultCallback(resultCallback);
        activityHelper.prepareForResult();
        ResolvableApiException resolvable = (ResolvableApiException) exception;

        resolvable.startResolutionForResult(activityHelper.getActivity(), requestCode);
        // Success here only means the dialog was shown; the Task stays pending until the result
        // callback fires.
        error = null;
      } catch (IntentSender.SendIntentException sendEx) {
        error = sendEx;
      }
    } else {
      error = exception;
    }
    // A non-resolvable exception or a failed dialog launch completes the Task with that error. The
    // original settings exception is what gets recorded, even when the launch failure is the one
    // passed to the Task.
    if (error != null) {
      Log.e(
        "LocationUtil", "requestEnableLocationServices: Unable to resolve enable gps request"
      );
      ErrorReporter.getInstance().log(
        Log.ERROR,
        "LocationUtil",
        "requestEnableLocationServices: Unable to resolve enable gps request"
      );
      ErrorReporter.getInstance().recordException(exception);
      task.trySetException(error);
    }
  }
}
