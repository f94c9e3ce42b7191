/*
 * Handles a push carrying a contact's shared location: it refuses pushes whose sender is the
 * receiver, decodes the action data into a Payload, converts it into a PersonLocation tagged with
 * the sender's id and display name, and returns whatever
 * CurrentLocationResponseHandler.saveLocation returns. A decode failure is logged and reported
 * with the notification's local id as a tag, and the action returns false.
 */
package com.evridex.personal_safety.pushhandler.contact

import android.util.Log
import app.push.NativeActionHandler
import app.userdata.PeopleLocations
import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo
import com.evridex.personal_safety.pushhandler.requests.currentlocation.CurrentLocationResponseHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement
import reporting.ErrorReporter

class ShareLocationHandler
    : NativeActionHandler("Contact_ShareLocationHandler") {

    @Suppress("MemberVisibilityCanBePrivate")
    @Serializable
    private class Payload(
          private val location: GeoPoint) {

        /**
         * Payload is a nested, not inner, class, so the sender details must be passed in; the
         * point's lat, lng and time are copied as they are.
         */
        fun toLocationMessage(senderInfo: SenderInfo) =
            PeopleLocations.PersonLocation().also {
                it.baxtaId = senderInfo.id
                it.senderName = senderInfo.displayName

                it.location = PeopleLocations.Location().also { loc ->
                    loc.lat = this.location.lat
                    loc.lng = this.location.lng
                    loc.time = this.location.time
                }
            }

        @Serializable
        private class GeoPoint(
            val lat: Double,
            val lng: Double,
            val time: Long)
    }

    override fun executeAction(): Boolean {
        // A push sent to oneself is rejected before any parsing.
        if (receiverId == senderInfo.id) {
            Log.e(TAG, "Receiver is the same as the sender - ${senderInfo.id}")
            return false
        }

        val payload = parsePayload()
        if (payload == null)
            return false

        val personalLoc = payload.toLocationMessage(senderInfo)

        return CurrentLocationResponseHandler.saveLocation(
            context, receiverId, personalLoc)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun parsePayload() =
        try {
            // If actionData is null, let yields null and the !! throws, so the catch below returns
            // null just as it does for a decode error.
            notificationData.actionData?.let {
                ActionHandlerData.json
                    .decodeFromJsonElement<Payload>(it.data)
            }!!
        }
        catch (ex: Exception) {
            Log.e(TAG, "[${notificationData.localId}] Invalid payload", ex)

            ErrorReporter.instance.setTag("notLogId", notificationData.localId)
            ErrorReporter.instance.report(ex)

            null
        }

    companion object {
        private const val TAG = "Push_Contact_ShareLocationHandler"
    }
}
