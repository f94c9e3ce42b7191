/*
 * Cordova plugin that answers only the action "coolMethod" by sending its first string argument
 * back to JavaScript, or an error if that string is empty. It returns false for any other action,
 * which Cordova treats as unsupported.
 */
package com.evridex.personal_safety.firebasefunctions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public final class Plugin extends CordovaPlugin {
    private final void replyWithString(String value, CallbackContext callbackContext) {
        if (value != null && value.length() > 0) {
            callbackContext.success(value);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("coolMethod".equals(action)) {
            replyWithString(args.getString(0), callbackContext);
            return true;
        }
        return false;
    }
}
