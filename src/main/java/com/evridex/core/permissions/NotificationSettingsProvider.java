/*
 * Setting provider for whether this app may post notifications; it opens the app's notification
 * settings screen. It counts as supported and required on every API level, so the poller keeps
 * checking and can close the screen as soon as notifications are on.
 */
package com.evridex.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationSettingsProvider extends BaseSettingsProvider {

    @Override
    public Intent getSettingsIntent() {
        Intent intent = new Intent();
        // From O the package goes in the platform extra; below O the package name and uid are
        // added under plain string keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        return intent;
    }

    NotificationSettingsProvider(Context appContext, SettingsActivityHandler activityHandler) {
        super(appContext, activityHandler);
    }

    @Override
    public boolean isRequiredForSdk() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Notifications";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Read fresh on each call, so polling sees the change as soon as the user makes it.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
