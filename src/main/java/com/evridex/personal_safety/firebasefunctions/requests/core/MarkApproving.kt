/*
 * Marks a request as approving: buildArgs encodes Args to JSON text with kotlinx.serialization and
 * reparses it as an org.json JSONObject.
 */
package com.evridex.personal_safety.firebasefunctions.requests.core

import com.evridex.personal_safety.firebasefunctions.ClientInfo
import com.evridex.personal_safety.firebasefunctions.FunctionBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class MarkApproving(private val args: Args): FunctionBase("requests_core_markStatus_approving") {
    override fun buildArgs(): JSONObject =
        JSONObject(Json.encodeToString(args))

    @Serializable
    class Args private constructor(private val requestId: String, private val clientInfo: ClientInfo, private val isAuto: Boolean? = null) {
        // Only public way to build Args; clientInfo is read when Args is built, not when buildArgs
        // runs.
        constructor(requestId: String, isAuto: Boolean?) : this(requestId, FunctionBase.getClientInfo(), isAuto)
    }

    companion object
}
