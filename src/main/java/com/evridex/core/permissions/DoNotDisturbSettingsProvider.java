/*
 * Setting provider for access to the notification policy (Do Not Disturb), which exists only from
 * Android M (API 23); below M it reports the setting as on, so requestSettings replies true
 * without opening a screen.
 */
package com.evridex.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Do not disturb settings provider
 *
 * @see BaseSettingsProvider
 */
public final class DoNotDisturbSettingsProvider extends BaseSettingsProvider {
    @Override
    public boolean isEnabled() {
        // Below M there is nothing to grant, so this counts as granted.
        if (!isSupported()) return true;
        return SystemServices.getNotificationManager(context).isNotificationPolicyAccessGranted();
    }

    public DoNotDisturbSettingsProvider(Context appContext,
                                        SettingsActivityHandler settingsActivityHandler) {
        super(appContext, settingsActivityHandler);
    }

    @Override
    public Intent getSettingsIntent() {
        if (!isSupported()) {
            // Below M an empty intent is returned; requestSettings returns before it asks for one.
            return new Intent();
        } else {
            return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        }
    }

    @Override
    public boolean isRequiredForSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public String getDisplayName() {
        return "Change Do Not Disturb";
    }
}
