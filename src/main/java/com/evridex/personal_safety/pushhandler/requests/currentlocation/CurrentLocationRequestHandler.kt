/*
 * Answers an incoming request for the user's current location in one of three ways, chosen by the
 * sender's contact settings. process() reads the receiver's UserSettings to find the sender's
 * contact and two notification flags, then has ModeDispatcher build a RequestProcessor and returns
 * its execute() result. The Confirm path only logs. The Ignore path acknowledges the request and
 * may post a "declined" notification. The Auto path checks location services and permissions, gets
 * a fix, sends a location or error payload to the server and notifies the user. The processors
 * read the fields that process() fills in, so process() must run before any processor is built.
 */
package com.evridex.personal_safety.pushhandler.requests.currentlocation

import android.app.PendingIntent
import android.util.Log
import app.device.BitmapUtils
import app.device.LocationUtil
import app.device.NotificationHelper
import app.device.PendingIntentFlags
import app.device.WakeLockHelper
import app.userdata.Contact
import app.userdata.UserSettings
import avatar.AvatarLoader
import result.Failure
import result.Result
import result.Success
import result.errorOrNull
import result.valueOrNull
import com.evridex.core.firebasefunctions.FunctionCaller
import com.evridex.core.util.DeepLinkUtil
import com.evridex.personal_safety.firebasefunctions.requests.ResponsePayload
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse.Args
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse.Args.AccuracyLevel
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse.Args.LocationSource
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse.Args.Payload
import com.evridex.personal_safety.firebasefunctions.requests.currentlocation.CurrentLocationResponse.ErrorCode
import requesthandler.BaseRequestHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import location.CurrLocationProvider
import location.LocationErrors
import location.LocationResult
import location.LocationSourceType

class CurrentLocationRequestHandler : BaseRequestHandler("Request-CurrentLocation") {
    /**
     * The sender's contact entry. It stays null when the receiver has no settings or the sender is
     * not a known contact, and in that case requestMode() falls back to Confirm.
     */
    private var contact: Contact? = null

    /**
     * Both flags default to true and keep that value when no UserSettings exist for the receiver.
     */
    private var autoApprove = true;
    private var autoIgnore = true;

    override fun process(): Boolean {
        val senderId = senderInfo.id
        UserSettings.forUser(context, receiverId)?.let { item ->
            contact = item.getContactByBaxtaId(senderId)

            with (item.getNotificationSettings()) {
                // The qualified this is needed because inside with() the bare names resolve to the
                // notification settings' own properties, not to these fields.
                this@CurrentLocationRequestHandler.autoApprove = autoApprove
                this@CurrentLocationRequestHandler.autoIgnore = autoIgnore
            }
        }
        // Returns whatever the chosen processor reports. A null contact always leads to
        // ConfirmProcessor, the one processor that does not dereference contact.
        return processorFor(requestMode()).execute()
    }

    private fun requestMode(): Contact.LocationRequestMode =
        contact?.locationRequestMode ?: Contact.LocationRequestMode.Confirm

    private fun processorFor(mode: Contact.LocationRequestMode): RequestProcessor =
        ModeDispatcher.create(mode, this)

    private interface RequestProcessor {
        fun execute(): Boolean
    }

    private object ModeDispatcher {
        fun create(
            mode: Contact.LocationRequestMode,
            handler: CurrentLocationRequestHandler
        ): RequestProcessor = when (mode) {
            Contact.LocationRequestMode.Ignore -> IgnoreProcessor(handler)
            Contact.LocationRequestMode.Auto -> AutoProcessor(handler)
            // Confirm needs only the sender id, so the handler itself is not passed along.
            Contact.LocationRequestMode.Confirm -> ConfirmProcessor(handler.senderInfo.id)
        }
    }

    private class ConfirmProcessor(
        private val requesterId: String
    ): RequestProcessor {
        override fun execute() : Boolean {
            Log.i(LOG_TAG, "Require user permission to share location for requester - $requesterId")

            // Reports success without sending any response, acknowledgement or notification.
            return true
        }
    }

    private class IgnoreProcessor(
        private val handler: CurrentLocationRequestHandler
    ): RequestProcessor {
        /**
         * Never null here: Ignore mode comes only from a non-null contact's locationRequestMode.
         */
        private val contact: Contact = handler.contact!!

        private fun sendAck() {
            val payload = CurrentLocationResponse.Args.ackResponse(handler.requesterId())
            CurrentLocationResponse(payload)
                .enqueue(handler.context)
        }
        private fun notifyDeclined() {
            val title = "Declined location request from ${contact.displayName}"
            val content = "The request was automatically declined.${System.lineSeparator()}" +
                "Tap here to change how location requests from ${contact.displayName} are processed"

            // build a deep link URL
            val url = DeepLinkUtil.ContactLinks.buildEditContactUrl(contact.baxtaId, "editLRM")
            // The request code comes from the URL, so each contact gets its own PendingIntent
            // slot. FLAG_UPDATE_CURRENT refreshes an existing intent with the same code instead of
            // keeping stale extras.
            val requestCode = url.hashCode()

            val deepLinkIntent = DeepLinkUtil.createDeepLinkIntent(
                handler.context,
                url
            )

            val pendingIntent = PendingIntent.getActivity(
                handler.context,
                requestCode,
                deepLinkIntent,
                PendingIntentFlags.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notificationBuilder = NotificationHelper.buildNotification(
                handler.context,
                "PushPluginChannel",
                title,
                content,
                "488aff",
            ).setContentIntent(pendingIntent);

            AvatarLoader.loadBitmap(handler.context, contact)?.also { src ->
                notificationBuilder.setLargeIcon(
                    BitmapUtils.INSTANCE.cropToCircle(src)
                )
            }

            handler.postNotification(notificationBuilder.build())
        }

        /**
         * The acknowledgement is sent on both the success path and the exception path. The return
         * value only reports whether notifying or finishing threw an exception.
         */
        override fun execute() = try {
            Log.i(LOG_TAG, "Ignoring requester - ${handler.senderInfo.id}")
            // When autoIgnore is set the user sees a declined notification. Otherwise the request
            // is finished silently.
            if (handler.autoIgnore) {
                notifyDeclined()
            } else {
                handler.finishRequest()
            }
            sendAck()
            true
        } catch (e: Exception) {
            sendAck()
            false
        }
    }

    private class AutoProcessor(
        private val handler: CurrentLocationRequestHandler
    ) : RequestProcessor {
        private val contact : Contact = handler.contact!!

        /**
         * runBlocking blocks the caller until both the body and the launched child finish.
         * runCatching keeps a failure in shareLocation from cancelling the scope and so aborting
         * the response.
         */
        override fun execute(): Boolean  = runBlocking {
            try {
                launch {
                    runCatching {
                        val appContext = handler.applicationContext
                        handler.shareLocation(appContext, true)
                    }
                }
                handler.showStatusNotification("Processing location request", "Sharing your current location with ${contact.displayName}")
                val wakeLock = WakeLockHelper(LOG_TAG);

                // Holds the wake lock for at most 2 * 60 * 1,000 = 120,000 ms (two minutes). use
                // releases it once innerProcess returns or throws.
                val success = wakeLock.acquireWithTimeout(handler.applicationContext, timeout = 2 * 60 * 1_000L)
                    .use { innerProcess() }
                // The failure notification appears only when the response could not be delivered.
                // A precondition failure that was delivered still counts as success.
                if (!success) notifyAutoShareFailed();
                success
            } catch (e: Exception) {
                // Any exception, including one from locationPayload, is reported to the server as
                // an error payload. For example, a null location yields ErrorCode.Unknown with the
                // message "Location cannot be null".
                sendResponseToServer(Failure(e));
                return@runBlocking false;
            }
        }

        private suspend fun innerProcess() : Boolean {
            // Returns false only when sendResponseToServer fails. Missing GPS or permissions are
            // sent as error payloads and still return true.
            Log.i(LOG_TAG, "Auto sharing location to requester - ${contact.baxtaId}")
            // Verify preconditions
            val response = checkPreconditions();

            // Try to send response; when it can't be sent, execute() tells the user
            if (!sendResponseToServer(response)) return false

            // Notify user of the result, or just finish the request.
            if (handler.autoApprove) {
                notifyResult(contact, response)
            } else {
                handler.finishRequest()
            }

            return true;
        }

        /**
         * The checks run in order: location services, fine permission, background permission, and
         * only then a location request. The first failing check decides the error code.
         */
        private suspend fun checkPreconditions() : Result<LocationResult, Throwable> {
            // Check if GPS is on or not. Notify user if it is off
            val hasGpsEnabled = try {
                // An exception while reading the setting is treated as location services being
                // off.
                LocationUtil.isLocationEnabled(handler.context);
            } catch  (e: Throwable) {
                false;
            }
            if (!hasGpsEnabled) {
                Log.w(LOG_TAG, "Gps is off");
                return Failure(GpsOffException());
            }

            if (!LocationUtil.hasFineLocationPermission(handler.context)) {
                Log.w(LOG_TAG, "Missing permissions - gps")
                return Failure(PermissionDeniedException())
            }

            if (!LocationUtil.hasBackgroundLocationPermission(handler.context)) {
                Log.w(LOG_TAG, "Missing permissions - background gps");
                return Failure(PermissionDeniedException());
            }

            // Obtain location to share back
            return getBestLocation();
        }

        private suspend fun getBestLocation() : Result<LocationResult, Throwable> {
            // Each provider may take up to 60,000 ms, and a fix may be up to 60,000 ms old.
            val locationResult = CurrLocationProvider.getBestLocation(handler.context, timeoutMillis = 60000, maxAgeMillis = 60000);

            // Any provider error is replaced by PowerSaverException when the device is in
            // power-save mode. For example, a LocationException during power save is reported as
            // ErrorCode.PowerSaver rather than GpsTimeout.
            return locationResult.result.let {
                when(val error = it.errorOrNull()) {
                    null -> Success(locationResult)
                    else -> {
                        if (locationResult.deviceState.isPowerSaveMode)
                            Failure(PowerSaverException());
                        else Failure(error);
                    }
                }
            }
        }

        /**
         * Returns true when the call succeeds, and also when a retryable failure is handed to the
         * queue. It returns false only for a non-retryable failure.
         */
        private suspend fun sendResponseToServer(
            locationResult: Result<LocationResult, Throwable>
        ) : Boolean {
            // The when is exhaustive over Success and Failure, so every result maps to either a
            // location payload or an error payload.
            val payload = when(locationResult) {
                is Success -> locationPayload(locationResult.value)
                is Failure -> errorPayload(locationResult.error)
            }

            val responseHandler = CurrentLocationResponse(payload)
            // Send to server...
            try {
                responseHandler.exec()
                return true
            } catch (t: Throwable) {
                if (FunctionCaller.isRetryable(t)) {
                    Log.w(LOG_TAG, "Unable to send response. Retrying via enqueue...", t)
                    // Enqueueing defers delivery, so true here does not mean the server has
                    // received the response yet.
                    responseHandler.enqueue(handler.context)
                    return true;
                } else {
                    Log.e(LOG_TAG, "Unable to send response", t)
                    return false;
                }
            }
        }

        private fun errorPayload(error: Throwable) : ResponsePayload<Payload> {
            val errorInfo = toErrorInfo(error)
            return Args.errorResponse(handler.requesterId() , errorInfo.code, errorInfo.message)
        }

        /**
         * LocationErrors.NoPermissionException and PermissionDeniedException share one code. Only
         * Unknown carries the throwable's message, and the other codes leave the message null.
         */
        private fun toErrorInfo(error: Throwable) : ErrorInfo {
            return when(error) {
                is LocationErrors.NoPermissionException,
                is PermissionDeniedException -> ErrorInfo(ErrorCode.PermissionDenied)
                is LocationErrors.LocationException -> ErrorInfo(ErrorCode.GpsTimeout)
                is GpsOffException -> ErrorInfo(ErrorCode.GpsOff)
                is PowerSaverException -> ErrorInfo(ErrorCode.PowerSaver);
                else -> ErrorInfo(ErrorCode.Unknown, error.message);
            }
        }

        private fun locationPayload(locationResult: LocationResult) : ResponsePayload<Payload> {

            // Every location reply is sent with the fixed accuracy level L3.
            val accuracyLvl = AccuracyLevel.L3;
            // Throws IllegalArgumentException when the result holds no value. That exception
            // propagates out of innerProcess to execute()'s catch.
            val location = requireNotNull(locationResult.result.valueOrNull()) { "Location cannot be null" }

            // Maps each LocationSourceType case to a response source. Custom keeps its own value.
            val sourceType = when (val src = locationResult.sourceType) {
                LocationSourceType.Gps -> LocationSource.GpsSource
                LocationSourceType.Fused -> LocationSource.FusedSource
                LocationSourceType.Accuracy -> LocationSource.AccuracySource
                LocationSourceType.LastKnown -> LocationSource.LastLocationSource
                is LocationSourceType.Custom -> LocationSource.CustomSource(src.value)
            }

            return Args.buildResponse(
                handler.requesterId(),
                location,
                source = sourceType,
                cfd = accuracyLvl);
        }

        private fun notifyAutoApproved(contact: Contact) {
            val title = "'${contact.displayName}' has obtained your location"
            val content = "The request was automatically approved.${System.lineSeparator()}" +
                "Tap here to change how location requests from '${contact.displayName}' are processed."

            // build a deep link URL
            val url = DeepLinkUtil.ContactLinks.buildEditContactUrl(contact.baxtaId, "editLRM")
            // As in IgnoreProcessor, the request code is the URL hash, so this intent shares a
            // slot with the declined notification for the same contact.
            val requestCode = url.hashCode()

            val deepLinkIntent = DeepLinkUtil.createDeepLinkIntent(
                handler.context,
                url
            )

            val pendingIntent = PendingIntent.getActivity(
                handler.context,
                requestCode,
                deepLinkIntent,
                PendingIntentFlags.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notificationBuilder = NotificationHelper.buildNotification(
                handler.context,
                "PushPluginChannel",
                title,
                content,
                "488aff",
            ).setContentIntent(pendingIntent)

            AvatarLoader.loadBitmap(handler.context, contact)?.also { src ->
                notificationBuilder.setLargeIcon(
                    BitmapUtils.INSTANCE.cropToCircle(src)
                )
            }

            handler.postNotification(notificationBuilder.build())
        }

        /**
         * This notification has no content intent. It is posted under a random id through
         * NotificationHelper, so repeated failures do not replace each other.
         */
        private fun notifyAutoShareFailed() {
            val title = "Unable to share your location"
            val content = "Unable to automatically share your location with '${contact.displayName}'. Please check you internet connection.${System.lineSeparator()}" +
                "If issue persist, please contact support for further assistance."

            val notificationBuilder = NotificationHelper.buildNotification(
                handler.context,
                "PushPluginChannel",
                title,
                content,
                "f04141",
            )

            AvatarLoader.loadBitmap(handler.context, contact)?.also { src ->
                notificationBuilder.setLargeIcon(
                    BitmapUtils.INSTANCE.cropToCircle(src)
                )
            }

            NotificationHelper.postNotificationRandomId(
                handler.context,
                notificationBuilder.build())
        }

        /**
         * Uses the same toErrorInfo mapping as the server payload, so the user sees the cause that
         * matches the code that was sent.
         */
        private fun notifyFailure(contact: Contact, error: Throwable) {
            val title = "Unable to share your location with '${contact.displayName}'"
            val errorInfo = toErrorInfo(error)
            // The when covers all five ErrorCode values listed here, with one text for each.
            val errorDesc = when(errorInfo.code) {
                ErrorCode.GpsTimeout -> "Unable to get sufficient GPS lock"
                ErrorCode.GpsOff -> "GPS was disabled";
                ErrorCode.PermissionDenied -> "Insufficient permissions";
                ErrorCode.PowerSaver -> "Power saving settings has restricted the use of essential services"
                ErrorCode.Unknown -> "Unexpected error occurred"
            }
            val notificationBuilder = NotificationHelper.buildNotification(
                handler.context,
                "PushPluginChannel",
                title,
                errorDesc,
                "f04141",
            )

            AvatarLoader.loadBitmap(handler.context, contact)?.also { src ->
                notificationBuilder.setLargeIcon(
                    BitmapUtils.INSTANCE.cropToCircle(src)
                )
            }
            handler.postNotification(notificationBuilder.build())
        }

        /**
         * Called only when autoApprove is set and the response was delivered. A failed
         * precondition produces a failure notification rather than an approval.
         */
        private fun notifyResult(contact: Contact, result: Result<LocationResult, Throwable>) {
            when(result) {
                is Success -> notifyAutoApproved(contact)
                is Failure -> notifyFailure(contact, result.error)
            }
        }

        /**
         * These types are private markers recognised by toErrorInfo, and their messages are never
         * sent, since only Unknown forwards a message.
         */
        private class PermissionDeniedException : Throwable("Permission denied")
        private class GpsOffException : Throwable("Location Services is currently disabled")
        private class PowerSaverException: Throwable("Power Saver is preventing the ability to get device location")
        /**
         * Pairs a response code with an optional message for errorPayload.
         */
        private class ErrorInfo(
            val code: CurrentLocationResponse.ErrorCode,
            val message: String? = null
        )
    }

    companion object {
        /**
         * The tag is shared by the handler and every nested processor's log calls.
         */
        private const val LOG_TAG = "CurrentLocationRequestHandler"
    }
}
