/*
 * Exposes device settings queries and shortcuts to the JavaScript side as Cordova methods.
 * initialize prepares DeviceSettings with the activity before any exposed method runs. Each method
 * then asks DeviceSettings about the device profile or a setting page, or asks it to open that
 * page. The answer goes back through the CallbackContext as a string, a boolean, or a success or
 * error.
 */
package com.evridex.dkma;

import android.os.Build;
import android.util.Log;

import com.evridex.core.util.cordova.BaseCordovaPlugin;

import java.util.Locale;

import app.oem.DeviceProfile;

import settings.DeviceSettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import by.chemerisuk.cordova.support.CordovaMethod;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class dkmaPlugin extends BaseCordovaPlugin {

    /**
     * Holds no members. It exists only so the class has a companion instance.
     */
    public static final PluginCompanion Companion = new PluginCompanion(null);
    /**
     * Resolves to "dkmaPlugin" and is used only as the log tag.
     */
    private static final String TAG = dkmaPlugin.class.getSimpleName();

    @CordovaMethod
    private final void getManufacturer(CallbackContext callbackContext) {
        // A null profile means the device has no known profile. The code then falls back to the
        // raw build manufacturer.
        DeviceProfile deviceProfile = DeviceSettings.getDeviceProfile();
        if (deviceProfile == null) {
            String manufacturer = Build.MANUFACTURER;
            Log.w(TAG, "No device profile for " + manufacturer);
            Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
            // Locale.ROOT keeps the result the same on every device locale, so "Xiaomi" becomes
            // "xiaomi" even where locale rules would map "I" differently.
            String lowerCase = manufacturer.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
            callbackContext.success(lowerCase);
            return;
        }
        // With a profile, the brand's string form is returned as is, without lowercasing.
        callbackContext.success(deviceProfile.getBrand().toString());
    }

    @CordovaMethod
    private final void hasAutoStartSetting(CallbackContext callbackContext) {
        boolean isSettingEnabled = DeviceSettings.isSettingEnabled(getActivity(), DeviceSettings.SettingAction.ACTION_AUTOSTART);
        // A disabled or missing setting still returns an OK result carrying false. The error
        // callback is not used.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isSettingEnabled);
        callbackContext.sendPluginResult(pluginResult);
    }

    @CordovaMethod
    private final void hasBatterySaverSetting(CallbackContext callbackContext) {
        boolean isSettingEnabled = DeviceSettings.isSettingEnabled(getActivity(), DeviceSettings.SettingAction.ACTION_POWERSAVING);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isSettingEnabled);
        callbackContext.sendPluginResult(pluginResult);
    }

    @CordovaMethod
    private final void hasDeviceProfile(CallbackContext callbackContext) {
        // Uses the same null test that getManufacturer uses to pick its fallback.
        boolean hasProfile = DeviceSettings.getDeviceProfile() != null;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, hasProfile);
        callbackContext.sendPluginResult(pluginResult);
    }

    @CordovaMethod
    private final void hasNotificationSetting(CallbackContext callbackContext) {
        boolean isSettingEnabled = DeviceSettings.isSettingEnabled(getActivity(), DeviceSettings.SettingAction.ACTION_NOTIFICATIONS);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isSettingEnabled);
        callbackContext.sendPluginResult(pluginResult);
    }

    @CordovaMethod
    private final void showAutoStartSetting(CallbackContext callbackContext) {
        // A false return from the opener becomes an error callback carrying a fixed message.
        if (DeviceSettings.openAutoStartSettings(getActivity())) {
            callbackContext.success();
        } else {
            callbackContext.error("Unable to show Auto Start settings page");
        }
    }

    @CordovaMethod
    private final void showBatterySaverSetting(CallbackContext callbackContext) {
        if (DeviceSettings.openPowerSavingSettings(getActivity())) {
            callbackContext.success();
        } else {
            callbackContext.error("Unable to show Battery Saver settings page");
        }
    }

    @CordovaMethod
    private final void showNotificationSetting(CallbackContext callbackContext) {
        if (DeviceSettings.openNotificationSettings(getActivity())) {
            callbackContext.success();
        } else {
            callbackContext.error("Unable to show Notification settings page");
        }
    }

    @Override
    public void initialize(CordovaInterface cordovaInterface, CordovaWebView cordovaWebView) {
        super.initialize(cordovaInterface, cordovaWebView);
        // This must follow super.initialize, because getActivity reads the cordova field that the
        // superclass sets.
        DeviceSettings.init(getActivity());
    }

    @CordovaMethod
    private final void hasMemoryAccelerationSetting(CallbackContext callbackContext) {
        // Always reports an error, whatever the device.
        callbackContext.error("Not supported");
    }

    @CordovaMethod
    private final void showMemoryAccelerationSetting(CallbackContext callbackContext) {
        callbackContext.error("Not supported");
    }

    public static final class PluginCompanion {
        private PluginCompanion() {
        }

        /**
         * The marker argument is ignored. This constructor only delegates to the private one.
         */
        public PluginCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
