package app.oem;

import android.content.Context;
import android.content.Intent;

import app.log.OemBrand;

/**
 * Profile of modern Android device. All device profile can implement this interface
 *
 */
public interface DeviceProfile {

    /**
     * For finding out android device is OEM or not
     *
     * @return true for OEM devices otherwise false
     */
    boolean isOemDevice();

    /**
     * Brand constant for this profile. The profiles shown compare its toString() against
     * Build.BRAND, Build.MANUFACTURER and Build.FINGERPRINT to decide isOemDevice.
     */
    OemBrand getBrand();

    /**
     * To check android device has auto start power management setting or not
     *
     * @param context Any valid context
     * @return true for auto start permission require otherwise false
     */
    boolean isAutoStartRequired(Context context);

    /**
     * To check whether battery optimization filter is required or not
     *
     * @param context Any valid context
     * @return true for battery optimization filter required otherwise false
     */
    boolean isBatteryOptimizationRequired(Context context);

    /**
     * Navigation helper for auto start settings in power management section
     *
     * @param context Any valid context
     * @return Auto start intent, null if there is no auto start setting
     */
    Intent getAutoStartIntent(Context context);

    /**
     * In special case visible user hint explain the usage of auto launch or any other
     * settings required to provide by user. Good to show when there is no auto launch settings
     * and activity will get killed when there is no recent case for user
     */
    String getSettingsHint(Context context);

    /**
     * Whether the settings of this device can be opened
     *
     * @param context
     *
     * @return true for opening settings otherwise false
     */
    boolean canOpenSettings(Context context);

    /**
     * Open another setting for app is required like whitelist app from background service etc.
     * @param context
     *
     * @return Intent of background app settings, null if there is none
     */
    Intent getBackgroundAppIntent(Context context);

    /**
     * To find out any fallback intent in case when oem settings are not found.
     *
     * @param context
     * @return fallback intent otherwise null for no fallback intent
     */
    Intent getFallbackIntent(Context context);
}
