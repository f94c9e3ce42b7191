/*
 * Starts services from a Context and handles the case where the system refuses with
 * IllegalStateException. startServiceSafely is the entry point. A refused start goes through
 * handleStartFailure, which checks battery-optimization exemption with hasBackgroundPermission and
 * records report keys and the exception through reportStartFailure. Only when the exemption is
 * missing does it post a notification, and tapping that notification opens the app's start
 * activity.
 */
package app.device;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evridex.core.appstart.StartAppService;

import reporting.ErrorReporter;

import java.security.SecureRandom;

/**
 * Utility methods for starting background services.
 */
public class BackgroundServiceUtil {
  /**
   * Tags the error report with the Firebase uid, or calls setDeviceUserId when the uid is null or
   * has no text. Any exception is only logged, so a reporting problem never stops the caller.
   */
  private static void reportUserId(Context context) {
    try {
      String userId = AuthUtil.getCurrentUserId();
      if (!TextUtilsKt.hasText(userId)) {
        ErrorReporter.getInstance().setDeviceUserId(context);
      } else {
        ErrorReporter.getInstance().setUserId(userId);
      }
    } catch (Exception ex) {
      Log.e("BackgroundServiceUtil", "Unable to set user id", ex);
    }
  }

  /**
   * Build permission notification notification.
   *
   * @param context
   *     the context
   * @return the notification
   */
  private static Notification buildPermissionNotification(Context context) {
    String message = "Trailmate has lost the permission to perform actions in the background. "
      + "Tap here to start Trailmate and re-enable Background permissions.";
    NotificationHelper.createAppErrorsChannel(
      context.getApplicationContext()
    );
    NotificationCompat.Builder builder = NotificationHelper.buildNotification(
      context,
      "AppErrorsChannel",
      "Insufficient permissions",
      message,
      "f04141"
    );
    PendingIntent startAppIntent = PendingIntent.getActivity(
      context,
      new SecureRandom().nextInt(),
      StartAppService.getStartActivityIntent(context, false),
      PendingIntentFlags.getImmutableFlag()
        | PendingIntent.FLAG_UPDATE_CURRENT
    );
    builder.setContentIntent(startAppIntent);
    return builder.build();
  }

  private static void handleStartFailure(
    Context context, IllegalStateException ex, String reason
  ) {
    // Permission is checked once, and the same value goes to the log, the report and the
    // notification decision.
    boolean hasPermission = hasBackgroundPermission(context);
    Log.e(
      "BackgroundServiceUtil", String.format(
        "[%s] Unable to start service. BackgroundPermission - %s",
        reason,
        hasPermission
      ), ex
    );
    reportStartFailure(context, ex, hasPermission, reason);
    if (!hasPermission) {
      showPermissionNotification(context);
    }
  }

  /**
   * Start service.
   *
   * @param context
   *     the context
   * @param serviceIntent
   *     the service intent
   * @param reason
   *     the reason
   * @return the boolean
   */
  public static boolean startServiceSafely(
    Context context, Intent serviceIntent, String reason
  ) {
    // Returns false instead of throwing when the system rejects the start with
    // IllegalStateException, such as a background start limit. Other exceptions still propagate.
    try {
      context.startService(serviceIntent);
      String.format("[%s] Service stated successfully", reason);
      return true;
    } catch (IllegalStateException ex) {
      handleStartFailure(context, ex, reason);
      return false;
    }
  }

  private static void reportStartFailure(
    Context context, Exception ex, boolean hasPermission, String reason
  ) {
    // The keys are set before recordException so they are in place when the exception is recorded.
    reportUserId(context);
    ErrorReporter.getInstance().setBooleanKey("hasBgPermission", hasPermission);
    ErrorReporter.getInstance().setStringKey("backgroundService", reason);
    ErrorReporter.getInstance().recordException(ex);
  }

  private static void showPermissionNotification(Context context) {
    Notification notification = buildPermissionNotification(context);
    NotificationHelper.postNotification(context, notification, 1500);
  }

  /**
   * Has background permission boolean.
   *
   * @param context
   *     the context
   * @return the boolean
   */
  public static boolean hasBackgroundPermission(Context context) {
    // Before Android M there is no battery optimization to be exempt from, so the method returns
    // true. From M on, exemption from battery optimizations is what this method treats as
    // background permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    String packageName = context.getPackageName();
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return pm.isIgnoringBatteryOptimizations(packageName);
  }
}
