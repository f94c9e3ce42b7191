/*
 * Cordova plugin with a single action, coolMethod. It sends the first argument back as success, or
 * as an error when it is null or empty. Any other action returns false, telling Cordova the action
 * is not handled here.
 */
package com.evridex.personal_safety.app_events;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import kotlin.jvm.internal.Intrinsics;

public final class AppEvents extends CordovaPlugin {
    private final void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (Intrinsics.areEqual(action, "coolMethod")) {
            // org.json's getString throws JSONException when index 0 is missing, and execute
            // passes that on to Cordova.
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;
        } else {
            return false;
        }
    }
}
