// Stand-in for the OEM "keep the app alive" settings library behind dkmaPlugin (not served by
// any registry). It picks the app.oem device profile of this device's maker and opens that
// maker's settings pages; a page counts as present when the device can open it.
package settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.oem.DeviceProfile;
import app.oem.HtcAutoStartHelper;
import app.oem.LetvAutoStartHelper;

public final class DeviceSettings {
    public enum SettingAction { ACTION_AUTOSTART, ACTION_POWERSAVING, ACTION_NOTIFICATIONS }

    private static DeviceProfile deviceProfile;

    private DeviceSettings() {
    }

    /** Finds the profile of this device's maker, if there is one. */
    public static void init(Activity activity) {
        deviceProfile = null;
        for (DeviceProfile profile : new DeviceProfile[] {new HtcAutoStartHelper(), new LetvAutoStartHelper()}) {
            if (profile.isOemDevice()) {
                deviceProfile = profile;
                return;
            }
        }
    }

    public static DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public static boolean isSettingEnabled(Activity activity, SettingAction action) {
        Intent intent = intentFor(activity, action);
        return intent != null
                && activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean openAutoStartSettings(Activity activity) {
        return open(activity, SettingAction.ACTION_AUTOSTART);
    }

    public static boolean openPowerSavingSettings(Activity activity) {
        return open(activity, SettingAction.ACTION_POWERSAVING);
    }

    public static boolean openNotificationSettings(Activity activity) {
        return open(activity, SettingAction.ACTION_NOTIFICATIONS);
    }

    private static boolean open(Activity activity, SettingAction action) {
        if (!isSettingEnabled(activity, action)) {
            return false;
        }
        try {
            activity.startActivity(intentFor(activity, action));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static Intent intentFor(Context context, SettingAction action) {
        if (deviceProfile == null) {
            return null;
        }
        switch (action) {
            case ACTION_AUTOSTART:
                return deviceProfile.getAutoStartIntent(context);
            case ACTION_POWERSAVING:
                return deviceProfile.getBackgroundAppIntent(context);
            default:
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
    }
}
