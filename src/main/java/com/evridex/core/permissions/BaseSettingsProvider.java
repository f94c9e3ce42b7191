/*
 * Shared flow for asking the user to turn on one system setting and reporting the result to a
 * Cordova callback as a boolean. requestSettings stores the callback and answers at once when the
 * setting is unsupported or already on. Otherwise it opens the subclass's settings screen through
 * the activity handler and starts the poller. The answer reaches JavaScript through handleResult,
 * which runs when the screen returns or when a newer request arrives; it stops the poller and
 * clears the stored callback.
 */
package com.evridex.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import reporting.ErrorReporter;

public abstract class BaseSettingsProvider implements SettingsProvider {
    protected final Context context;
    private final SettingsPoller poller;
    /**
     * Callback of the pending request: set by requestSettings and cleared by handleResult.
     */
    protected CallbackContext callbackContext;
    private final SettingsActivityHandler handler;

    BaseSettingsProvider(Context appContext, SettingsActivityHandler handler) {
        this.context = appContext;
        this.handler = handler;
        this.poller = new SettingsPoller(this);
    }

    /**
     * Opens this app's page in system settings by naming its package in a package: URI; also used
     * as the fallback screen.
     */
    public static Intent createAppDetailsIntent(Context appContext) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + appContext.getPackageName()));
        return intent;
    }

    @Override
    public void handleResult() {
        // Stopped first, so a pending check cannot act after the request has been answered.
        this.poller.stopPolling();

        // A result can arrive with no pending request, such as a second result after the callback
        // was cleared; it is logged and dropped.
        if (callbackContext == null) {
            Log.e("BaseSettingsProvider", "handleResult: No callback");
            return;
        }
        boolean enabled = isEnabled();
        PluginResult result = new PluginResult(PluginResult.Status.OK, enabled);
        callbackContext.sendPluginResult(result);
        callbackContext = null;
    }

    @Override
    public void requestSettings(CallbackContext callbackContext) {
        // An unanswered earlier request is answered with the current state before its callback is
        // replaced, so it is not left waiting.
        if (this.callbackContext != null) {
            handleResult();
        }

        this.callbackContext = callbackContext;

        // On unsupported versions the reply is true, so callers treat the setting as not needed.
        if (!isSupported()) {
            Log.w("BaseSettingsProvider", "requestSettings: Version not supported - " + Build.VERSION.SDK_INT);
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return;
        }

        if (isEnabled()) {
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return;
        }

        // If building or starting the specific intent throws, the failure is reported and the app
        // details page is opened instead.
        try {
            final Intent intent = getSettingsIntent();
            handler.startActivity(intent);
        } catch (Exception ex) {
            ErrorReporter.getInstance().log("Unable to open settings for - " + getDisplayName());
            ErrorReporter.getInstance().recordException(ex);
            final Intent intent = getFallbackIntent();
            handler.startActivity(intent);
        }
        // Polling starts after the screen is requested, so the screen can close itself once the
        // setting turns on.
        poller.startPolling();
    }

    @Override
    public void finishActivity() {
        handler.finishActivity();
    }

    protected Intent getFallbackIntent() {
        return createAppDetailsIntent(this.context);
    }

    public abstract Intent getSettingsIntent();

    @Override
    public abstract String getDisplayName();

    public abstract boolean isSupported();

    @Override
    public abstract boolean isEnabled();
}
