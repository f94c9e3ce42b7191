/*
 * Device profile that reports auto start as required. It points both the auto start and the
 * background-app lookups at activities in one vendor package. Battery optimization is reported as
 * not required, and the hint and fallback lookups return null.
 */
package app.oem;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.log.OemBrand;

/**
 * Device profile for LeTV devices; provides the auto start and background app settings intents.
 */
public class LetvAutoStartHelper extends BatteryOptimizationHelper {

    @Override
    public OemBrand getBrand() {
        return OemBrand.LETV;
    }

    @Override
    public boolean isAutoStartRequired(Context context) {
        // Unconditional, and paired with getAutoStartIntent, which never returns null in this
        // profile.
        return true;
    }

    @Override
    public boolean isBatteryOptimizationRequired(Context context) {
        return false;
    }

    /**
     * The same match as in HtcAutoStartHelper: brand or manufacturer equal to the brand string
     * ignoring case, or a lowercased fingerprint that contains it.
     */
    @Override
    public boolean isOemDevice() {
        return (Build.BRAND.equalsIgnoreCase(getBrand().toString()))
                || (Build.MANUFACTURER.equalsIgnoreCase(getBrand().toString()))
                || (Build.FINGERPRINT.toLowerCase().contains(getBrand().toString()));
    }

    @Override
    public Intent getAutoStartIntent(Context context) {
        // Each call builds a fresh explicit intent for the vendor's autoboot activity, and
        // starting it throws if that package or class is absent on the device.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity"));
        return intent;
    }

    @Override
    public String getSettingsHint(Context context) {
        return null;
    }

    @Override
    public Intent getFallbackIntent(Context context) {
        return null;
    }

    @Override
    public boolean canOpenSettings(Context context) {
        return true;
    }

    @Override
    public Intent getBackgroundAppIntent(Context context) {
        // Uses the same package as getAutoStartIntent but a different activity, the background app
        // management screen.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.BackgroundAppManageActivity"));
        return intent;
    }
}
