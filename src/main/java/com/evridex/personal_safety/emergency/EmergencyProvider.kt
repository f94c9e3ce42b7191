/*
 * Runs the emergency help flow for the signed-in user and controls the monitoring service.
 * sendHelp throttles repeated requests, checks for a user and emergency contacts, reports the
 * trigger, and warns by notification when SMS or calling is blocked. It then dials one chosen
 * contact and, at the same time, texts every emergency contact a message and a second text with
 * the GPS location. The results of each step are gathered into a HelpResult, whose overall success
 * and message come from the first failure found. The only shared mutable state is lastHelpSentAt
 * on the single instance; it both gates throttling and supplies the time printed in the location
 * text.
 */
package com.evridex.personal_safety.emergency

import analytics.AnalyticsHelper
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.Log
import emergency.broadcast.EmergencyBroadcasts
import com.evridex.core.sms.SmsHelper
import com.google.gson.annotations.Expose
import app.device.AuthUtil
import app.device.LocationUtil
import app.device.NotificationHelper
import app.device.VibrationHelper
import dialer.DialerHelper
import reporting.ErrorReporter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import result.OperationResult
import result.valueOrNull
import app.userdata.Contact
import app.userdata.UserSettings

/**
 * Singleton reached through instance; the private constructor means every caller shares one
 * lastHelpSentAt.
 */
class EmergencyProvider private constructor() {
    // region Constants and objects

    private var lastHelpSentAt: Long = -1

    companion object {
        private const val LOG_TAG = "EmergencyProvider"

        // Minimum time between two help requests
        private const val THROTTLE_LIMIT_MS = 10000L

        @JvmStatic
        val instance = EmergencyProvider()

        @JvmStatic
        fun getEmergencyContacts(userSettings: UserSettings): MutableList<Contact> {
            val all = userSettings.contacts
            val filtered: MutableList<Contact> = ArrayList()
            for (c in all) {
                if (c.useInEmergency) {
                    filtered.add(c)
                }
            }
            return filtered
        }
    }

    // endregion

    // region Public implementation

    fun stopMonitoring(context: Context) {
        // Sends stop only when the service reports it is running, so repeated calls send nothing
        // extra.
        if (MonitoringService.isRunning()) {
            MonitoringService.sendStartCommand(context, MonitoringService.StartCmd.stop)
        }
    }

    /**
     * Asks the service whether monitoring is required and picks one of three actions: refresh a
     * running service, start a stopped one, or stop it when it is not required.
     */
    fun refreshMonitoring(context: Context) {
        val req = MonitoringService.isRequired(context)
        if (req.required) {
            if (MonitoringService.isRunning()) {
                MonitoringService.sendStartCommand(context, MonitoringService.StartCmd.refresh)
            } else {
                startMonitoring(context)
            }
        } else {
            stopMonitoring(context)
        }
    }

    suspend fun sendHelp(context: Context, triggerMethod: TriggerMethod): HelpResult {
        // The check and the update share one lock, so two concurrent calls cannot both pass. The
        // window starts before the user and contact checks, so a request that later fails for lack
        // of a user or contacts still throttles the next one.
        synchronized(this) {
            if (isThrottled) {
                Log.w(LOG_TAG, "Emergency request throttled")
                return HelpResult.throttled()
            } else {
                recordHelpSent()
            }
        }

        // ErrorReporter gets the context before the exception is logged. Returning here skips
        // analytics, the broadcast and all sending.
        if (AuthUtil.getCurrentUser() == null) {
            ErrorReporter.instance.setContext(context)
            ErrorReporter.instance.logException(
                IllegalStateException("Can not send help. No signed in user")
            )
            return HelpResult.noSignedInUser()
        }

        // Analytics and the trigger broadcast happen after a signed-in user is confirmed but
        // before contacts are checked, so a request with no contacts is still reported.
        logTriggerAnalytics(context, triggerMethod)
        logTrigger(context, triggerMethod)

        val userSettings = UserSettings.forCurrentUser(context)
        val contacts = getEmergencyContacts(userSettings!!)
        if (contacts.isEmpty()) {
            Log.w(LOG_TAG, "User does not have any contacts as emergency contacts")
            return HelpResult.noContacts()
        }

        VibrationHelper.vibrate(context, 2000L)

        val emergencySettings = userSettings.emergencySettings
        Log.d(
            LOG_TAG,
            "Settings: Call contact - " + emergencySettings.hasCallContact()
        )

        // These checks only post notifications; sending still goes ahead below, and the results
        // for each contact carry any actual failure. The call check runs only when a call contact
        // is configured.
        val smsError: String? = SmsHelper.getSendBlockReason(context)
        if (smsError != null) {
            showUnableToSendSmsNotification(context, smsError)
        }
        if (emergencySettings.hasCallContact()) {
            val callError: String? = DialerHelper.getCallError(context)
            if (callError != null) {
                showUnableToCallNotification(context, callError)
            }
        }

        // callContact runs first, on the calling coroutine, before the SMS and GPS work starts.
        // The two async blocks then run concurrently, and coroutineScope returns only after both
        // are done.
        return coroutineScope {
            val dialerOutcome = callContact(context, userSettings)

            val smsPromise = async {
                sendEmergencySms(
                    context, contacts,
                    emergencySettings.defaultSMS
                )
            }

            val gpsPromise = async {
                sendGpsLocation(
                    context,
                    contacts,
                    true
                )
            }

            // An exception raised while awaiting either result becomes a failed HelpResult
            // carrying the exception message.
            try {
                HelpResult(
                    dialerOutcome,
                    smsPromise.await(),
                    gpsPromise.await()
                )
            } catch (ex: Exception) {
                Log.e(
                    LOG_TAG, "Exception when sending emergency SMS",
                    ex
                )
                HelpResult.fromException(ex)
            }
        }
    }

    /**
     * runBlocking blocks the calling thread until the whole sendHelp flow finishes, including the
     * GPS lookup and every SMS.
     */
    fun sendHelpBlocking(appContext: Context, triggerMethod: TriggerMethod): HelpResult {
        return runBlocking {
            sendHelp(appContext, triggerMethod)
        }
    }

    // endregion

    // region Util methods
    private val isThrottled: Boolean
        get() {
            // Example: after a request accepted at 100000, calls at 109000 (difference 9000) and
            // at exactly 110000 (difference 10000) are throttled, while one at 110001 passes.
            val now = System.currentTimeMillis()
            val lastSentDiff = now - lastHelpSentAt
            return lastSentDiff <= THROTTLE_LIMIT_MS
        }

    /**
     * Stores the current time as the start of a new throttle window unless one is already open.
     */
    private fun recordHelpSent() {
        if (isThrottled) {
            Log.w(LOG_TAG, "throttleSendHelp(): Already throttled")
            return
        }
        lastHelpSentAt = System.currentTimeMillis()
    }

    private fun startMonitoring(context: Context) {
        MonitoringService.sendStartCommand(context, MonitoringService.StartCmd.start)
    }

    // endregion

    // region - Outcome objects

    @Suppress("unused")
    class HelpResult : OperationResult {
        /**
         * Result of the dial attempt. Like sms and sendGpsOutcome, it is set only by the public
         * constructor; results built through the private constructor carry just success and
         * message.
         */
        @Expose
        lateinit var dialer: OperationResult

        /**
         * Results of the emergency text for each contact, keyed by contact internalId.
         */
        @Expose
        lateinit var sms: Map<String, SmsOutcome>

        @Expose
        lateinit var sendGpsOutcome: GpsOutcome

        /**
         * Used by the companion factories for requests stopped before any sending.
         */
        private constructor(
            success: Boolean,
            message: String?
        ) : super(success, message)

        /**
         * After storing the three parts, copies success and message from resolveOutcome, so the
         * overall result mirrors the first failing part.
         */
        constructor(
            dialerOutcome: OperationResult,
            smsOutcome: Map<String, SmsOutcome>,
            sendGpsOutcome: GpsOutcome
        ) {
            this.dialer = dialerOutcome
            this.sms = smsOutcome
            this.sendGpsOutcome = sendGpsOutcome

            val outcome = resolveOutcome()
            this.success = outcome.success
            this.message = outcome.message
        }

        /**
         * Checks in a fixed order: the dialer, each emergency SMS, the GPS step itself, then each
         * location SMS, and returns the first failure. Example: if dialing succeeds and one
         * contact's SMS fails, that SmsOutcome's success and message become the HelpResult's.
         * Among SMS results, the map's iteration order decides which failure is picked. Having no
         * configured call contact counts as success here.
         */
        private fun resolveOutcome(): OperationResult {
            if (!dialer.success) {
                return dialer
            }
            val all = sms.values
            for (smsOutcome in all) {
                if (!smsOutcome.success) {
                    return smsOutcome
                }
            }
            if (!sendGpsOutcome.success) {
                return sendGpsOutcome
            }
            val allGps = sendGpsOutcome.sendSmsOutcome.values
            for (o in allGps) {
                if (!o.success) {
                    return o
                }
            }
            return OperationResult(true)
        }

        companion object {
            fun noContacts(): HelpResult {
                return HelpResult(
                    false,
                    "No emergency contacts. Please enable at least one contact to notify on emergency."
                )
            }

            fun throttled(): HelpResult {
                return HelpResult(
                    false,
                    "Already sent help not long ago. Request is throttled."
                )
            }

            fun noSignedInUser(): HelpResult {
                return HelpResult(false, "No signed in user")
            }

            fun fromException(ex: Exception): HelpResult {
                // Falls back to toString() when the exception has no message, so the stored
                // message is never null.
                return HelpResult(false, ex.message ?: ex.toString())
            }
        }
    }

    /**
     * Result for one contact's SMS; a null message is stored as an empty string, and
     * contactDisplayName is marked with Expose for Gson.
     */
    class SmsOutcome(
        success: Boolean,
        message: String?,
        @field:Expose private val contactDisplayName: String
    ) : OperationResult(success, message ?: "")

    /**
     * Result of the location step. success reflects only whether a location was obtained; each
     * contact's location SMS is recorded separately in sendSmsOutcome.
     */
    class GpsOutcome
    constructor(
        success: Boolean,
        message: String?,
        @field:Expose private var UseGpsLocation: Boolean
    ) : OperationResult(success, message ?: "") {
        // A ConcurrentHashMap because the parallel coroutines in sendGpsLocation, one per contact,
        // write to it.
        @Expose
        val sendSmsOutcome: MutableMap<String, SmsOutcome> = ConcurrentHashMap()

        // Shorthand that stores an empty message.
        constructor(success: Boolean, useGpsLocation: Boolean) : this(
            success,
            "",
            useGpsLocation
        )
    }

    /**
     * value is the string used in analytics and for fromValue lookups; for AppButton it differs
     * from the constant name.
     */
    enum class TriggerMethod(val value: String) {
        AppButton("HelpButton"),
        PowerButton("PowerButton"),
        Shake("Shake"),
        Scheduled("Scheduled"),
        UNKNOWN("UNKNOWN");

        companion object {
            private val map = values().associateBy { it.value }

            /**
             * Looks up by value, not by name: "HelpButton" yields AppButton, while "AppButton" is
             * reported to ErrorReporter and mapped to UNKNOWN. Unknown input never throws.
             */
            fun fromValue(v: String): TriggerMethod {
                val method = map[v]
                if (method == null) {
                    val ex = IllegalArgumentException("Unknown value - [v: $v]")
                    ErrorReporter.instance.logException(ex)
                    ex.printStackTrace()
                    return UNKNOWN
                }
                return method
            }
        }
    }

    // endregion

    // region Util methods

    private fun callContact(
        context: Context?,
        userSettings: UserSettings
    ): OperationResult {
        // Having no configured call contact is not a failure, so this returns success and does not
        // affect the overall HelpResult.
        val contact = getContactToCall(userSettings)
        if (contact == null) {
            return OperationResult(
                true,
                "No contact was set to call on emergency"
            )
        }

        // Every failure path returns a failed result with a message instead of throwing, so the
        // SMS and GPS work in sendHelp still runs.
        if (contact.phoneNumber.isNullOrEmpty()) {
            val errMsg = "'" + contact.displayName + "' phone number is empty"
            Log.e(LOG_TAG, "callContact: $errMsg")
            return OperationResult(false, errMsg)
        }

        if (!DialerHelper.hasCallPermission(context)) {
            Log.e(
                LOG_TAG, "Insufficient permission to make a call"
            )
            return OperationResult(
                false, "Insufficient permission to make a call"
            )
        }

        try {
            Log.d(
                LOG_TAG,
                "Calling '" + contact.displayName + "'. Launching DIALER"
            )
            // SecurityException is caught separately so its message is labelled as a permission
            // problem; any other exception is returned with its own message.
            DialerHelper.instance.dial(
                contact.phoneNumber,
                true,
                context
            )
            Log.i(LOG_TAG, "DIALER Launched")
            return OperationResult(true)
        } catch (ex: SecurityException) {
            Log.e(
                LOG_TAG,
                "Insufficient permissions",
                ex
            )
            return OperationResult(
                false,
                "Insufficient permissions: " + ex.message
            )
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "FAILED to launch DIALER", ex)
            return OperationResult(false, ex.message)
        }
    }

    private suspend fun sendGpsLocation(
        appContext: Context,
        contacts: List<Contact>,
        useGpsLocation: Boolean
    ): GpsOutcome {
        return coroutineScope {
            if (!useGpsLocation) {
                return@coroutineScope GpsOutcome(true, false)
            }

            val gpsTimeout = 60000
            val gpsMaxAge = 10000

            // The location lookup runs on the IO dispatcher, not the caller's. A null location
            // ends the step with a failed GpsOutcome, and no location texts are sent.
            val location = withContext(Dispatchers.IO) {
                LocationUtil.getGpsLocation(appContext, gpsTimeout, gpsMaxAge).valueOrNull()
            }
            if (location == null) {
                val errMsg = "Unable to get gps location"
                Log.e(LOG_TAG, "Not sending GPS sms: $errMsg")
                return@coroutineScope GpsOutcome(
                    false, errMsg, true
                )
            }
            // The text is built once and shared by every contact.
            val msg = buildLocationMessage(location)
            val outcome = GpsOutcome(true, true)

            //Send in parallel
            val jobs: MutableList<Job> = ArrayList()
            // One coroutine per contact; each writes its SmsOutcome into the concurrent map under
            // the contact's internalId, so contacts sharing an internalId keep only one result.
            // joinAll waits for every send before the outcome is returned.
            for (contact in contacts) {
                val job = launch {
                    val smsOutcome: SmsOutcome = sendGpsLocationToContact(appContext, contact, msg)
                    outcome.sendSmsOutcome[contact.internalId] = smsOutcome
                }
                jobs.add(job)
            }
            jobs.joinAll()

            return@coroutineScope outcome
        }
    }

    /**
     * Builds a map search link from latitude and longitude with String.format. It puts the link
     * under the time of the accepted help request, taken from lastHelpSentAt, not the time the
     * location was found.
     */
    private fun buildLocationMessage(lastLocation: Location): String {
        val cordsLink = String.format(
            "https://www.google.com/maps/search/?api=1&query=%s,%s",
            lastLocation.latitude,
            lastLocation.longitude
        )
        val timestamp = formatTimestamp(lastHelpSentAt)
        return "Emergency event information\n" +
                "Time: " + timestamp + '\n' +
                "Location: " + cordsLink
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatTimestamp(timeMillis: Long): String {
        val now = Date(timeMillis)
        @SuppressLint("SimpleDateFormat") val spf =
            SimpleDateFormat("EEE dd MMM yyyy, HH:mm:ss 'GMT'Z")
        return spf.format(now)
    }

    /**
     * Returns null, never throwing, when no call contact id is set, when the id matches no
     * contact, or when the matched contact is not flagged useInEmergency. As a result, only
     * emergency contacts are ever dialed.
     */
    private fun getContactToCall(userSettings: UserSettings): Contact? {
        val contactId = userSettings.emergencySettings.callContact
        if (contactId.isNullOrEmpty()) {
            return null
        }

        val contact = userSettings.getContactByInternalId(contactId)
        if (contact == null) {
            Log.d(
                LOG_TAG, "getContactToCall: Contact not found - $contactId"
            )
            return null
        }
        if (!contact.useInEmergency) {
            Log.d(
                LOG_TAG,
                "getContactToCall: Contact is not an emergency contact - $contactId"
            )
            return null
        }

        Log.d(LOG_TAG, "getContactToCall: Contact found - $contactId")
        return contact
    }

    private suspend fun sendEmergencySms(
        context: Context,
        contacts: List<Contact>,
        defaultMessage: String?
    ): Map<String, SmsOutcome> {
        return coroutineScope {
            // A concurrent map because the coroutine for each contact writes its own entry at the
            // same time.
            val smsResult = ConcurrentHashMap<String, SmsOutcome>()

            //Send in parallel
            val jobs: MutableList<Job> = ArrayList()
            for (c in contacts) {
                val job = launch {
                    val outcome = sendEmergencySmsToContact(
                        context,
                        c,
                        defaultMessage
                    )
                    smsResult[c.internalId] = outcome
                }
                jobs.add(job)
            }
            jobs.joinAll()

            // toMap() returns a copy, so the caller gets a snapshot taken after joinAll.
            return@coroutineScope smsResult.toMap()
        }
    }

    /**
     * Creates its own SmsHelper for each send. A failed send and a caught exception both become a
     * failed SmsOutcome, so one contact's failure does not propagate to the other sends.
     */
    private suspend fun sendGpsLocationToContact(context: Context, contact: Contact, msg: String?): SmsOutcome {
        Log.d(LOG_TAG,"[" + contact.internalId + "] Sending GPS sms - '" + contact.displayName + '\'')
        val smsHelper = SmsHelper()

        return try {
            val outcome = smsHelper.sendSMSToNumber(context, contact.phoneNumber, msg.orEmpty())
            Log.d(LOG_TAG,"[" + contact.internalId + "] GPS sms outcome: " + outcome.success)
            if (!outcome.success) {
                Log.d(LOG_TAG, "[" + contact.internalId + "] Reason: " + outcome.message)
            }
            SmsOutcome(outcome.success, outcome.message, contact.displayName)
        } catch (ex: Exception) {
            Log.e(LOG_TAG,"[" + contact.internalId + "] Failed to send GPS sms - '" + contact.displayName + '\'', ex)
            SmsOutcome(false, ex.message, contact.displayName)
        }
    }

    /**
     * Same flow as sendGpsLocationToContact, but the text comes from resolveMessage; a null text
     * is sent as an empty string.
     */
    private suspend fun sendEmergencySmsToContact(context: Context, c: Contact, defaultMessage: String?): SmsOutcome {
        Log.d(LOG_TAG, "[" + c.internalId + "] Sending emergency sms - '" + c.displayName + '\'');
        val msg: String? = resolveMessage(c, defaultMessage);
        val smsHelper = SmsHelper()
        return try {
            val outcome: OperationResult = smsHelper.sendSMSToNumber(context, c.phoneNumber, msg.orEmpty());
            Log.d(LOG_TAG, "[" + c.internalId + "] Emergency sms outcome: " + outcome.success);
            if (!outcome.success) {
                Log.d(LOG_TAG, "[" + c.internalId + "] Reason: " + outcome.message);
            }
            SmsOutcome(outcome.success, outcome.message, c.displayName);
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "[" + c.internalId + "] Failed to send emergency sms - '" + c.displayName + '\'', ex);
            SmsOutcome(false, ex.message, c.displayName);
        }
    }

    /**
     * The contact's own text wins when non-empty; null or empty falls back to defaultMessage,
     * which may itself be null.
     */
    private fun resolveMessage(contact: Contact, defaultMessage: String?): String? {
        val contactSms = contact.msg
        return if (!contactSms.isNullOrEmpty()) contactSms else defaultMessage
    }

    private fun logTrigger(
        context: Context?,
        trigger: TriggerMethod
    ) {
        EmergencyBroadcasts.send(context, trigger)
    }

    private fun logTriggerAnalytics(
        context: Context?,
        trigger: TriggerMethod
    ) {
        // The event carries the trigger's value string under the key "trigger", e.g. "HelpButton"
        // for AppButton.
        val bundle = Bundle()
        bundle.putString("trigger", trigger.value)
        AnalyticsHelper.getInstance(context).logEvent(
            "features_emergencyActivated",
            bundle
        )
    }

    /**
     * Same steps as the SMS warning below, with its own title and 4 passed to postNotification
     * instead of 3.
     */
    private fun showUnableToCallNotification(
        context: Context,
        message: String
    ) {
        val not = NotificationHelper.createPushNotification(
            context, "Unable to call emergency contact",
            message, "f04141"
        )
        NotificationHelper.attachDefaultContentIntent(
            context,
            not
        )
        NotificationHelper.postNotification(
            context,
            not,
            4
        )
    }

    private fun showUnableToSendSmsNotification(
        context: Context,
        message: String
    ) {
        val not = NotificationHelper.createPushNotification(
            context, "Unable to send emergency SMS",
            message, "f04141"
        )
        NotificationHelper.attachDefaultContentIntent(
            context,
            not
        )
        NotificationHelper.postNotification(
            context,
            not,
            3
        )
    }

    // endregion
}
