/*
 * Decodes push payload JSON into an action name, a data object and optional ignore flags; a blank
 * action fails construction, so decode throws on it.
 */
package com.evridex.personal_safety.pushhandler.fcmmodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
class ActionHandlerData(
    val action: String,
    val data: JsonObject,
    val ignore: IgnoreAction? = null,
) {

    init {
        require(action.isNotBlank()) { "Invalid payload. Missing 'action' property." }
    }

    val notIgnored: Boolean by lazy {
        // A missing ignore object or a null native flag counts as not ignored; only native = true
        // gives false.
        !(ignore?.native ?: false)
    }

    companion object {
        val json = Json {
            ignoreUnknownKeys = true
        }

        fun decode(jsonString: String): ActionHandlerData {
            return json.decodeFromString<ActionHandlerData>(jsonString)
        }
    }

    @Serializable
    class IgnoreAction(
        val native: Boolean? = null,
        val js: Boolean? = null,
    )

}
