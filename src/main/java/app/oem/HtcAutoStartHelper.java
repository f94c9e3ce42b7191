/*
 * Device profile whose only settings target is a background-app screen in a vendor package. Auto
 * start and battery optimization are reported as not required, and the auto start, hint and
 * fallback lookups all return null.
 */
package app.oem;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.log.OemBrand;

/**
 * Device profile for HTC devices; provides the background app settings intent.
 */
public class HtcAutoStartHelper extends BatteryOptimizationHelper {

    @Override
    public OemBrand getBrand() {
        return OemBrand.HTC;
    }

    @Override
    public boolean isAutoStartRequired(Context context) {
        return false;
    }

    @Override
    public boolean isBatteryOptimizationRequired(Context context) {
        return false;
    }

    /**
     * Matches when Build.BRAND or Build.MANUFACTURER equals the brand's string ignoring case, or
     * when the lowercased Build.FINGERPRINT contains that string exactly as getBrand's toString
     * gives it.
     */
    @Override
    public boolean isOemDevice() {
        return (Build.BRAND.equalsIgnoreCase(getBrand().toString()))
                || (Build.MANUFACTURER.equalsIgnoreCase(getBrand().toString()))
                || (Build.FINGERPRINT.toLowerCase().contains(getBrand().toString()));
    }

    @Override
    public Intent getAutoStartIntent(Context context) {
        return null;
    }

    @Override
    public String getSettingsHint(Context context) {
        return null;
    }

    @Override
    public Intent getFallbackIntent(Context context) {
        return null;
    }

    /**
     * Returns true even though the auto start and fallback intents are null, while
     * getBackgroundAppIntent always supplies a target.
     */
    @Override
    public boolean canOpenSettings(Context context) {
        return true;
    }

    @Override
    public Intent getBackgroundAppIntent(Context context) {
        // Builds a fresh explicit intent on each call that names a component by package and class,
        // so starting it fails if that activity is not installed.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.htc.pitroad",
                "com.htc.pitroad.landingpage.activity.LandingPageActivity"));
        return intent;
    }
}
