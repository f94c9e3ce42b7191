/*
 * Reports a log id to the "log_notificationReceived" function: buildArgs encodes the Payload to
 * JSON text with kotlinx.serialization, then parses that text into a JSONObject.
 */
package com.evridex.personal_safety.firebasefunctions.system.log

import app.device.DeviceInfo
import com.evridex.personal_safety.firebasefunctions.FunctionBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class NotificationMarkReceived(private val payload: Payload) :
    FunctionBase("log_notificationReceived") {

    companion object {}

    @Serializable
    class Payload private constructor(
        private val logId: String,
        private val appVersion: String,
        private val deviceId: String,
    ) {
        /**
         * This is the only public way to build a Payload: appVersion is fixed and deviceId is read
         * from DeviceInfo when the Payload is created.
         */
        constructor(logId: String) : this(
            logId = logId,
            appVersion = "1.19.1",
            deviceId = DeviceInfo.instance.compositeId,
        )
    }

    override fun buildArgs(): JSONObject {
        return JSONObject(Json.encodeToString(payload))
    }
}
