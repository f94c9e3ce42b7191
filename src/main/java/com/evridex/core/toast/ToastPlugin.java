/*
 * Cordova plugin that shows a toast with the given text and duration, then reports success.
 */
package com.evridex.core.toast;

import app.toast.ToastUtil;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.evridex.core.util.cordova.BaseCordovaPlugin;

import org.apache.cordova.CallbackContext;

/**
 * Basic Toast plugin
 *
 * @see BaseCordovaPlugin
 */
public final class ToastPlugin extends BaseCordovaPlugin {

    /**
     * Runs on the UI thread, where the toast is shown.
     */
    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.UI)
    private void show(final String text, final long duration, final CallbackContext callbackContext) {
        ToastUtil.INSTANCE.show(getAppContext(), text, duration);
        callbackContext.success();
    }
}
