/*
 * Exposes SMS checks and sending to the Cordova JavaScript layer. Each permission query asks
 * SmsHelper for a boolean and answers OK with it. send runs on a worker thread. It turns the JSON
 * array into strings and calls SmsHelper.sendSMS, which yields an ActionOutcome. A successful
 * outcome answers success. A failed one is wrapped in a SendError, serialized with the shared Gson
 * instance, and passed to callbackContext.error.
 */
package com.evridex.core.sms

import action.ActionOutcome
import action.Blocked
import action.Failed
import android.content.Context
import android.util.Log
import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin
import com.evridex.core.util.cordova.BaseCordovaPlugin
import com.google.gson.annotations.Expose
import app.device.GsonProvider
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

open class SmsPlugin : BaseCordovaPlugin() {
    @CordovaMethod
    protected fun hasPermission(callbackContext: CallbackContext) {
        val context: Context = appContext
        val hasPermission: Boolean = SmsHelper.canSendSms(context)
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, hasPermission))
    }

    @CordovaMethod
    protected fun requireReadPhoneStatePermission(callbackContext: CallbackContext) {
        val context: Context = appContext
        val needsReadPhoneState: Boolean = SmsHelper.needsReadPhoneState(context)
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, needsReadPhoneState))
    }

    @CordovaMethod(ReflectiveCordovaPlugin.ExecutionThread.WORKER)
    protected fun send(phoneNumbers: JSONArray, message: String, isIntent: Boolean, callbackContext: CallbackContext) {
        // runBlocking holds the worker thread until the block finishes, so the callback is
        // answered before send returns.
        runBlocking {
            val phoneNumbers = toPhoneNumbers(phoneNumbers)
            // An empty list is reported to JavaScript as success even though nothing is sent.
            if (phoneNumbers.isEmpty()) {
                Log.w(TAG, "No phone numbers to message")
                callbackContext.success()
                return@runBlocking
            }
            val action: ActionOutcome = SmsHelper().sendSMS(appContext, phoneNumbers, message, isIntent)
            if (action.isSuccess) {
                callbackContext.success()
            } else {
                val obj = SendError(action).toJson()
                callbackContext.error(obj)
            }
        }
    }

    private fun toPhoneNumbers(phoneNumbers: JSONArray): Array<String> {
        if (phoneNumbers.length() == 0) return arrayOf()
        // optString coerces non-string entries to text, so a number in the array becomes its
        // string form.
        return Array(phoneNumbers.length()) { i -> phoneNumbers.optString(i) }
    }

    private class SendError {
        /**
         * A human readable message that is sent to the JavaScript layer.
         *
         * Note: Do not send information to JavaScript that should be kept private!
         */
        @Expose
        private val message: String?

        /**
         * The kind of bad news: 1 blocked, 2 failed, 3 SMS service unavailable,
         * 4 no default SMS app, 0 anything else.
         */
        @Expose
        private val code: Int

        /**
         * kindOf runs before the require check. A successful outcome throws
         * IllegalArgumentException, which send avoids by building SendError only when isSuccess is
         * false.
         */
        constructor(actionOutcome: ActionOutcome) : this(actionOutcome.message, kindOf(actionOutcome)) {
            require(!actionOutcome.isSuccess) {
                "Action outcome was successful. SendError should only be used for unsuccessful actions."
            }
        }

        constructor(message: String?, code: Int) {
            this.message = message
            this.code = code
        }

        fun toJson(): JSONObject {
            // Converting through a Gson string produces the org.json object that
            // CallbackContext.error accepts.
            return JSONObject(GsonProvider.getGson().toJson(this))
        }

        companion object {
            /**
             * The first matching branch wins, so an outcome matching several types gets the
             * earliest code. For example, a Blocked outcome yields 1.
             */
            private fun kindOf(outcome: ActionOutcome): Int {
                return when (outcome) {
                    is Blocked -> 1
                    is Failed -> 2
                    is SmsHelper.ServiceUnavailable -> 3
                    is SmsHelper.NoDefaultApp -> 4
                    else -> 0
                }
            }
        }
    }

    companion object {
        /**
         * Tag for the warning logged when send gets no numbers.
         */
        private val TAG: String = SmsPlugin::class.java.getSimpleName()
    }
}
