/*
 * Builds the arguments for a function named placesNotifications_onTransition from a push
 * notification about a place transition. The nested serializable classes define the JSON shape of
 * the payload. buildArgs encodes the whole notification with kotlinx.serialization and reparses
 * that text into an org.json object.
 */
package com.evridex.personal_safety.firebasefunctions.notifications.places

import com.evridex.personal_safety.firebasefunctions.FunctionBase
import com.evridex.personal_safety.firebasefunctions.notifications.PushNotification
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class OnTransition(args: PushNotification<Payload>) : FunctionBase("placesNotifications_onTransition") {

    companion object

    private val notification = args
    override fun buildArgs(): JSONObject {
        // Default Json omits properties equal to their defaults, so a null trigger or address
        // leaves its key out entirely.
        val s = Json.encodeToString(notification)
        return JSONObject(s)
    }


    /**
     * Private properties are still serialized, and gpsEnabled is written under the key
     * isGPSEnabled.
     */
    @Serializable
    class Payload(
        @SerialName("isGPSEnabled") private val gpsEnabled: Boolean,
        private val locationProvider: String,
        private val transitionType: Int,
        private val place: Place,
        private val trigger: Trigger? = null,
    ) {
        @Serializable
        class Place(
            private val id: String,
            private val name: String,
            private val location: LatLng,
            private val address: String? = null
        )

        @Serializable
        class Trigger(private val location: LatLng, private val time: Long)

        @Serializable
        class LatLng(private val lat: Double, private val lng: Double)

    }
}
