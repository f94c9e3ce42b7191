/*
 * Stores another user's current location when a push response carries it. The handler first
 * rejects a message whose sender is its own receiver. It then decodes the action handler data into
 * a private payload and turns that payload into a PersonLocation, using the message sent time and
 * the sender info. It merges the result into the receiver's saved user settings. A decoding
 * failure is logged and reported with the request id, and the handler returns false.
 */
package com.evridex.personal_safety.pushhandler.requests.currentlocation

import android.content.Context
import android.util.Log
import com.evridex.personal_safety.pushhandler.fcmmodel.ActionHandlerData
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo
import handler.BaseResponseHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement
import reporting.ErrorReporter
import app.userdata.PeopleLocations
import app.userdata.UserSettings

class CurrentLocationResponseHandler : BaseResponseHandler("Response-CurrentLocation") {

    override fun handle(): Boolean {
        // Without this check, a user's own location would be saved into their own people list.
        if (receiverId() == senderInfo().id) {
            Log.e(
                "CurrentLocationResponseHandler",
                "Receiver is the same as the sender - ${senderInfo().id}"
            )
            return false
        }
        val payload = this.loadPayload() ?: return false
        val personLocation = payload.toPersonLocation(metadata().sentTime(), senderInfo())
        return saveLocation(context(), receiverId(), personLocation)
    }

    companion object {
        fun saveLocation(
            context: Context,
            receiverId: String,
            personLocation: PeopleLocations.PersonLocation
        ): Boolean {
            // The !! throws a NullPointerException when no settings exist for the receiver, and
            // nothing here catches it.
            val userSettings = UserSettings.forUser(context, receiverId)!!
            val updated = userSettings.addOrUpdateLocation(personLocation)
            // The settings are written only when addOrUpdateLocation reports a change, so an
            // unchanged location returns false without saving.
            if (updated) {
                return userSettings.save(context)
            }
            return false
        }
    }

    private fun loadPayload(): Payload? {
        return try {
            // A missing action handler data object throws inside the try, so it is reported the
            // same way as a malformed payload.
            val data = fcmMessage().actionHandlerData()!!
            ActionHandlerData.json.decodeFromJsonElement(
                data.data
            )
        } catch (exception: Exception) {
            Log.e(
                "CurrentLocationResponseHandler",
                "[${requestId()}] Invalid payload",
                exception
            )
            // The request id key is set before recordException so that the recorded exception
            // carries it.
            ErrorReporter.instance().setCustomKey("requestId", requestId())
            ErrorReporter.instance().recordException(exception)
            null
        }
    }

    @Serializable
    private class Payload(private val location: GeoPoint) {

        @Serializable
        private class GeoPoint(
            val lat: Double,
            val lng: Double,
            val time: Long
        )

        /**
         * For a message sent at 2000 with a fix time of 1500, the person time becomes 2000 and the
         * nested location keeps 1500.
         */
        fun toPersonLocation(
            time: Long,
            senderInfo: SenderInfo
        ): PeopleLocations.PersonLocation {
            return PeopleLocations.PersonLocation().apply {
                this.baxtaId = senderInfo.id
                this.senderName = senderInfo.displayName
                // The person-level time is the later of the message sent time and the fix time;
                // the nested location keeps the raw fix time.
                this.time = time.coerceAtLeast(this@Payload.location.time)
                this.location = PeopleLocations.Location().apply {
                    lat = this@Payload.location.lat
                    lng = this@Payload.location.lng
                    this.time = this@Payload.location.time
                }
            }
        }
    }
}
