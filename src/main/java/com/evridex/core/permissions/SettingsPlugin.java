/*
 * Cordova plugin exposing three settings providers (notifications, overlay, Do Not Disturb) to
 * JavaScript, each keyed by a request code. JavaScript passes a code to isEnabled or showSettings,
 * and getProvider maps it to a provider built in initialize. Each provider's activity handler
 * starts its screen with that same code, so Cordova routes the returning result to
 * onActivityResult. That method looks the provider up again and lets it answer the pending
 * callback. For example, showSettings(1001) opens the overlay screen for result 1001, and its
 * return calls overlayProvider.handleResult.
 */
package com.evridex.core.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

public class SettingsPlugin extends BaseCordovaPlugin {


    /**
     * These codes are both the keys JavaScript passes and the activity request codes, so they must
     * stay distinct.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 1002;
    public static final int OVERLAY_REQUEST_CODE = 1001;
    public static final int DND_REQUEST_CODE = 1003;

    private BaseSettingsProvider notificationProvider;
    private BaseSettingsProvider overlayProvider;
    private BaseSettingsProvider dndProvider;

    /**
     * Any code other than the three constants throws IllegalArgumentException, for calls from
     * JavaScript and for activity results alike.
     */
    private SettingsProvider getProvider(int requestCode) {
        switch (requestCode) {
            case NOTIFICATION_REQUEST_CODE:
                return notificationProvider;
            case OVERLAY_REQUEST_CODE:
                return overlayProvider;
            case DND_REQUEST_CODE:
                return dndProvider;
            default:
                throw new IllegalArgumentException("Unknown settings provider - " + requestCode);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Providers get the application context rather than the Activity; they open screens only
        // through their handlers.
        Context appContext = getApplicationContext();
        notificationProvider = new NotificationSettingsProvider(appContext, createActivityHandler(NOTIFICATION_REQUEST_CODE));
        overlayProvider = new OverlaySettingsProvider(appContext, createActivityHandler(OVERLAY_REQUEST_CODE));
        dndProvider = new DoNotDisturbSettingsProvider(appContext, createActivityHandler(DND_REQUEST_CODE));
    }

    @CordovaMethod
    protected void isEnabled(int settingsCode, CallbackContext callbackContext) {
        // Reports the current state without opening any screen.
        boolean enabled = getProvider(settingsCode).isEnabled();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, enabled));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        SettingsProvider provider = getProvider(requestCode);
        provider.handleResult();
    }

    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
    protected void showAppSettings(CallbackContext callbackContext) {
        // Opens the app details page directly; no result is tracked, so success is sent right
        // away.
        Intent intent = BaseSettingsProvider.createAppDetailsIntent(getApplicationContext());
        cordova.getActivity().startActivity(intent);
        callbackContext.success();
    }

    /**
     * Each handler captures its request code, so finishActivity closes only the screen its own
     * provider opened. Both operations run through the current Activity's runOnUiThread, so they
     * can be called from any thread.
     */
    private SettingsActivityHandler createActivityHandler(final int requestCode) {
        return new SettingsActivityHandler() {
            private Activity getActivity() {
                return cordova.getActivity();
            }

            private void finishRequest(int requestCode) {
                getActivity().finishActivity(requestCode);
            }

            private void startActivityForRequest(Intent intent, int requestCode) {
                // Passing the plugin as the callback makes Cordova deliver the result to this
                // plugin's onActivityResult.
                cordova.startActivityForResult(SettingsPlugin.this, intent, requestCode);
            }

            private void runOnActivity(Runnable r) {
                getActivity().runOnUiThread(r);
            }

            @Override
            public void startActivity(final Intent intent) {
                runOnActivity(() -> startActivityForRequest(intent, requestCode));
            }

            @Override
            public void finishActivity() {
                runOnActivity(() -> finishRequest(requestCode));
            }
        };
    }

    private Context getApplicationContext() {
        return cordova.getContext().getApplicationContext();
    }

    @CordovaMethod
    protected void showSettings(int requestCode, CallbackContext callbackContext) {
        SettingsProvider provider = getProvider(requestCode);
        provider.requestSettings(callbackContext);
    }

}
