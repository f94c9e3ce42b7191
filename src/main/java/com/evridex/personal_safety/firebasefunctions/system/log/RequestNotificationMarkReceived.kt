/*
 * Reports to the "log_requestNotificationReceived" function that a request notification arrived:
 * buildArgs encodes the Payload's request id, log id, fixed app version and device composite id to
 * JSON text with kotlinx.serialization, then parses it into a JSONObject.
 */
package com.evridex.personal_safety.firebasefunctions.system.log

import app.device.DeviceInfo
import com.evridex.personal_safety.firebasefunctions.FunctionBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class RequestNotificationMarkReceived(private val payload: Payload) :
    FunctionBase("log_requestNotificationReceived") {

    companion object {}

    @Serializable
    class Payload private constructor(
        private val requestId: String,
        private val logId: String,
        private val appVersion: String,
        private val deviceId: String,
    ) {
        /**
         * Callers give only the two ids; the private constructor fills the version and device id
         * here.
         */
        constructor(requestId: String, logId: String) : this(
            requestId = requestId,
            logId = logId,
            appVersion = "1.19.1",
            deviceId = DeviceInfo.instance.compositeId,
        )
    }

    override fun buildArgs(): JSONObject {
        return JSONObject(Json.encodeToString(payload))
    }
}
