package com.evridex.personal_safety.firebasefunctions.requests.core

import com.evridex.personal_safety.firebasefunctions.ClientInfo
import com.evridex.personal_safety.firebasefunctions.FunctionBase
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class NoHandlerResponse(private val args: Args) : FunctionBase("requests_core_noRequestHandler") {
    override fun buildArgs(): JSONObject =
        JSONObject(Json.encodeToString(args))

    @Serializable
    class Args private constructor(private val requestId: String, private val clientInfo: ClientInfo) {
        // The primary constructor is private, so clientInfo always comes from getClientInfo(), called
        // once when this Args is built.
        constructor(requestId: String) : this(requestId, FunctionBase.getClientInfo())
    }

    companion object
}
