/*
 * Sends SMS messages from a coroutine and turns the platform's sent-status broadcasts into
 * SmsResult values. sendSMS checks telephony support and permissions, builds the recipient string
 * and body, then calls send, which registers a one-off receiver and suspends until every message
 * part has reported back. The receiver collects failure codes, resumes the coroutine with success
 * or a set of codes, and unregisters itself. sendSMS then maps those codes to ServiceUnavailable,
 * NoDefaultApp or a generic SmsFailure. The companion holds the permission checks and a stored
 * flag that sendSMS sets when a send throws a SecurityException naming READ_PHONE_STATE.
 */
package com.evridex.core.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import reporting.ErrorReporter
import result.DeviceUnsupported
import result.PermissionMissing
import result.SmsResult
import app.device.PendingIntentFlags
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class SmsHelper {

    /**
     * Checks run in a fixed order (telephony, then SEND_SMS, then READ_PHONE_STATE), so the first
     * unmet condition decides the returned result and nothing is sent.
     */
    suspend fun sendSMS(context: Context, phoneNumbers: Array<String>, message: String,
              convertNewlines:Boolean = false): SmsResult {

        if (!hasTelephony(context)) {
            return DeviceUnsupported("Device does not support sending SMS")
        }

        if (!hasSendSmsPermission(context)) {
            Log.e("SmsHelper", "Missing permission - ${Manifest.permission.SEND_SMS}")
            return PermissionMissing(Manifest.permission.SEND_SMS)
        }

        // READ_PHONE_STATE is only demanded on Android 8.0/8.1, or once an earlier send has stored
        // the flag that it is required.
        if (needsReadPhoneState(context) && !hasReadPhoneStatePermission(context)) {
            Log.e("SmsHelper", "Missing permission - ${Manifest.permission.READ_PHONE_STATE}")
            return PermissionMissing(Manifest.permission.READ_PHONE_STATE)
        }

        // Replaces the two-character sequence backslash-n, not real newline characters, with the
        // platform line separator.
        val body = if (convertNewlines) {
            val newLine = System.getProperty("line.separator")!!
            message.replace("\\n", newLine)
        } else {
            message
        }

        // Recipients are joined with a comma on Samsung devices and a semicolon elsewhere, then
        // all double quotes are removed; for example ["555", "\"777\""] becomes "555;777" on a
        // non-Samsung device.
        val destination = TextUtils.join (
            if (Build.MANUFACTURER.equals("Samsung", ignoreCase=true)) (",") else (";"),
            phoneNumbers)
            .replace("\"","")

        try {
            // A transient error wins over a missing default app when both codes are present,
            // because it is tested first.
            return when (val result = send(context, destination, body)) {
                is SendResult.SendSuccess -> SmsResult(true)
                is SendResult.SendError -> when {
                    result.hasTransientError() -> ServiceUnavailable()
                    result.hasNoDefaultAppError() -> NoDefaultApp()
                    else -> SmsFailure(result.toString())
                }
            }
        } catch (e: Exception) {
            Log.e("SmsHelper", "FAILED to send sms\n${e.message}")
            return when {
                // Stores the requirement so later calls to needsReadPhoneState and canSendSms ask
                // for the permission before sending.
                e.isReadPhoneStateError -> {
                    setReadPhoneStateRequired(context)
                    PermissionMissing(Manifest.permission.READ_PHONE_STATE)
                }
                else -> {
                    "Message\n${body}".let {
                        ErrorReporter.instance().report(e)
                    }
                    SmsResult(false, e.message)
                }
            }
        }
    }

    /**
     * Single-recipient form of sendSMS, with convertNewlines left false.
     */
    suspend fun sendSMSToNumber(context: Context, phoneNumber: String, message: String): SmsResult =
        sendSMS(context, arrayOf(phoneNumber), message)

    /**
     * Runs on the IO dispatcher and suspends until the SentStatusReceiver resumes the
     * continuation, or until the send call itself throws.
     */
    private suspend fun send(appContext: Context, phoneNumber: String, messageText: String): SendResult =
        withContext(Dispatchers.IO) {
            suspendCoroutine<SendResult> { continuation ->
                val sendId = "SmsHelper.${System.currentTimeMillis()}"
                // sendId only labels log output and the receiver.
                val smsManager = SmsManager.getDefault()
                val messageParts = smsManager.divideMessage(messageText)

                val receiver = SentStatusReceiver(
                    messageParts,
                    sendId,
                    continuation,
                    appContext
                )
                // A random suffix gives each send its own action, so one call's receiver never
                // counts broadcasts meant for a concurrent send.
                val intentAction = "SMS_SENT" + UUID.randomUUID()
                // Not exported: Android 14 refuses a receiver for the app's own action that names neither.
                ContextCompat.registerReceiver(appContext, receiver, IntentFilter(intentAction), ContextCompat.RECEIVER_NOT_EXPORTED)
                // One PendingIntent serves every part; each part's sent report is a separate
                // broadcast that the receiver counts.
                val sentPI = PendingIntent.getBroadcast(appContext, 0, Intent(intentAction),
                    PendingIntentFlags.getImmutableFlag())

                try {
                    // Multipart sending is used only when divideMessage returns more than one
                    // part, and pendingIntents holds one entry per part so each part reports back.
                    if (messageParts.size > 1) {
                        val pendingIntents = ArrayList<PendingIntent>()
                        repeat(messageParts.size) {
                            pendingIntents.add(sentPI)
                        }
                        smsManager.sendMultipartTextMessage(phoneNumber, null,
                            messageParts, pendingIntents, null)
                    } else {
                        smsManager.sendTextMessage(phoneNumber, null, messageText, sentPI, null)
                    }
                } catch (e: Exception) {
                    Log.e(sendId, "send: Failed with exception", e)
                    // no sent broadcast will arrive, so the receiver is released here
                    appContext.unregisterReceiver(receiver)
                    continuation.resumeWithException(e)
                }
            }
        }

    /**
     * Internal outcome of send, later mapped to public SmsResult types by sendSMS.
     */
    private sealed class SendResult {
        object SendSuccess: SendResult()

        class SendError(private val errorCodes: Set<Int>): SendResult() {

            /**
             * The no-default-app code is only recognised on Android 11 (R) and later; on older
             * versions this is always false.
             */
            fun hasNoDefaultAppError() = errorCodes.any { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    it == SmsManager.RESULT_NO_DEFAULT_SMS_APP }

            /**
             * No service and radio off count as transient and map to ServiceUnavailable.
             */
            fun hasTransientError() =
                errorCodes.any {
                    it == SmsManager.RESULT_ERROR_NO_SERVICE ||
                    it == SmsManager.RESULT_ERROR_RADIO_OFF
                }

            override fun toString(): String {
                return "Error code ($errorCodes)"
            }
        }
    }

    /**
     * Receives one sent broadcast per message part and resumes the suspended send after the last
     * one.
     */
    private class SentStatusReceiver(
        messageParts: List<String>,
        private val label: String,
        private val continuation: Continuation<SendResult>,
        private val appContext: Context
    ) : BroadcastReceiver() {

        /**
         * Counts down from the number of parts; completion fires only when it reaches exactly
         * zero.
         */
        private var remainingParts: Int = messageParts.size
        private val errors = mutableListOf<Int>()

        /**
         * resultCode is the result the platform attached to this broadcast, not a value taken from
         * the intent extras.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val resultCode = resultCode
            if (resultCode == Activity.RESULT_OK ||
                // a plain result code of 5 is also treated as success
                resultCode == 5) {
                "receiver: [Part $remainingParts] OK [$resultCode]".let { }
            } else {
                errors.add(resultCode)
            }
            // Failed parts are counted too, so completion still happens when some parts fail.
            remainingParts -= 1

            if (remainingParts == 0) {
                completeSend()
            }
        }

        /**
         * Unregistering in finally releases the receiver even if resuming throws, so it cannot
         * count further broadcasts.
         */
        fun completeSend() {
            try {
                if (errors.size == 0) {
                    continuation.resume(SendResult.SendSuccess)
                } else {
                    // get errors back as a distinct set
                    val distinctErrors = HashSet(errors)
                    continuation.resume(SendResult.SendError(distinctErrors))
                }
            } finally {
                appContext.unregisterReceiver(this)
            }
        }
    }

    /**
     * Failure results carry a message; subclasses fix it to a known reason.
     */
    open class SmsFailure(msg: String) : SmsResult(false, msg)

    class ServiceUnavailable : SmsFailure("SMS service is currently unavailable")

    class NoDefaultApp : SmsFailure("A default SMS app has not been set")

    /**
     * Worker methods to support SMS related tasks
     */
    companion object {

        /**
         * Matches only a SecurityException whose string form contains the READ_PHONE_STATE
         * permission name.
         */
        private val Exception.isReadPhoneStateError: Boolean
            get() {
                if (this !is SecurityException) {
                    return false
                }
                return this.toString().contains(Manifest.permission.READ_PHONE_STATE)
            }

        /**
         * Returns null when sending is possible; otherwise a reason, with missing telephony
         * reported before permissions.
         */
        fun getSendBlockReason(appContext: Context): String? =
            when {
                !hasTelephony(appContext) -> "Device does not support sending SMS"
                !canSendSms(appContext) -> "Insufficient permissions"
                else -> null
            }

        /**
         * Applies the same permission rules as sendSMS, but without the telephony check.
         */
        fun canSendSms(appContext: Context): Boolean {
            if (!hasSendSmsPermission(appContext)) {
                return false
            }
            if (needsReadPhoneState(appContext)) {
                return hasReadPhoneStatePermission(appContext)
            }
            return true
        }

        /**
         * Android 8.0 and 8.1 always need it; other versions depend on the stored flag, which
         * defaults to false.
         */
        fun needsReadPhoneState(appContext: Context): Boolean {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                // [OREO and OREO_MR1] always require read phone state
                return true
            }

            return isReadPhoneStateRequired(appContext)
        }

        private fun isReadPhoneStateRequired(appContext: Context) =
            getPrefs(appContext).getBoolean("requireReadPhoneState", false)

        /**
         * androidx edit without commit=true applies the change asynchronously.
         */
        private fun setReadPhoneStateRequired(appContext: Context, value: Boolean = true) {
            getPrefs(appContext).edit {
                putBoolean("requireReadPhoneState", value)
            }
        }

        /**
         * Private preferences file holding only the READ_PHONE_STATE flag used here.
         */
        private fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("_smsUtil", Context.MODE_PRIVATE)
        }

        /**
         * Reports whether the device declares the telephony feature, which sendSMS needs before
         * anything else.
         */
        fun hasTelephony(appContext: Context) =
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

        fun hasReadPhoneStatePermission(appContext: Context) =
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED

        fun hasSendSmsPermission(appContext: Context) =
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) ==
                    PackageManager.PERMISSION_GRANTED
    }
}
