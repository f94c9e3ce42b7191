/*
 * Setting provider for permission to draw over other apps, shown as "Background Execute". The
 * check and the permission screen exist from M (API 23), but isRequiredForSdk lets the poller
 * close the screen only from Q (API 29). Between those levels the poller stops at its first check,
 * and the user has to leave the screen.
 */
package com.evridex.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class OverlaySettingsProvider extends BaseSettingsProvider {

    private static final String TAG = "OverlaySettingsProvider";

    public OverlaySettingsProvider(Context appContext) {
        this(appContext, null);
    }

    @Override
    public Intent getSettingsIntent() {
        // The package: URI opens the screen for this app rather than a list of all apps.
        if (isSupported()) {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            return intent;
        } else {
            return new Intent();
        }
    }

    @Override
    public boolean isEnabled() {
        // Below M the permission does not exist, so it counts as granted.
        if (!isSupported()) {
            Log.w(TAG, "isEnabled: Version not supported - " + Build.VERSION.SDK_INT);
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    OverlaySettingsProvider(Context appContext, SettingsActivityHandler activityHandler) {
        super(appContext, activityHandler);
    }

    @Override
    public boolean isRequiredForSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public String getDisplayName() {
        return "Background Execute";
    }

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
