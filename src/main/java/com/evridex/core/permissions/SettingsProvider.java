/*
 * Contract for one system setting: checking it, opening its screen for a callback, and answering
 * when the screen returns.
 */
package com.evridex.core.permissions;

import org.apache.cordova.CallbackContext;

public interface SettingsProvider {
    boolean isRequiredForSdk();

    String getDisplayName();

    boolean isEnabled();

    void handleResult();

    void finishActivity();

    void requestSettings(CallbackContext callbackContext);
}
