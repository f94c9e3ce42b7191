package app.oem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import app.log.AppLogger;

/**
 * Base for device profiles that provides the shared battery optimization checks. Subclasses supply
 * the brand-specific parts of DeviceProfile.
 */
public abstract class BatteryOptimizationHelper implements DeviceProfile {

    /**
     * This api will determine whether app it whitelist the optimization of power usage
     *
     * @param context Any context like application or activity
     * @return true for application is ignoring optimization otherwise false
     */
    public boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring = false;

        // Below Android N this always reports false without asking PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return isIgnoring;
    }

    /**
     * This api builds an intent that navigates user to system settings to whitelist the app from power
     * optimization
     *
     * @param context activity context
     * @return return settings application intent for ignoring battery optimization, null if the app
     * is already ignoring it
     */
    public Intent getIgnoreBatteryOptimizationIntent(Context context) {
        Intent intent = null;
        // Returns null below Android N or when the app is already exempt, so callers must handle
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            if (!isIgnoringBatteryOptimizations) {
                intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package URI names this app, which the system then asks the user to exempt.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                AppLogger.info(getClass().getName(), "getActionDozeModeApp is already enable to ignore doze battery optimization");
            }
        }
        return intent;
    }
}
