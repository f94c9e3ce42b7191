/*
 * Sends a low-battery push notification: buildArgs encodes the PushNotification with its battery
 * Payload to JSON text with kotlinx.serialization, then reparses that text into an org.json
 * JSONObject.
 */
package com.evridex.personal_safety.firebasefunctions.notifications.rts

import com.evridex.personal_safety.firebasefunctions.FunctionBase
import com.evridex.personal_safety.firebasefunctions.notifications.PushNotification
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class LowBattery(private val args: PushNotification<Payload>) : FunctionBase("sessionNotifications_lowBattery")  {
    override fun buildArgs(): JSONObject =
        JSONObject(Json.encodeToString(args))

    @Serializable
    class Payload(private val battery: Float)

    companion object
}
