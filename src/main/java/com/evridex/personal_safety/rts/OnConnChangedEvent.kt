/*
 * Copies a connection issue event's session id and issue flag into a serializable object. That
 * object turns into a JSONObject by encoding itself to a JSON string with kotlinx.serialization
 * and parsing the string back.
 */
package com.evridex.personal_safety.rts

import androidx.annotation.Keep
import events.ConnectionIssueEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

@Serializable
@Keep
private class OnConnChangedEvent(
    val sessionId: String,
    val hasIssue: Boolean
) {
    fun toJson(): JSONObject {
        val value = Json.encodeToString(this)
        return JSONObject(value)
    }

    companion object {

        fun fromData(data: ConnectionIssueEvent): OnConnChangedEvent {
            return OnConnChangedEvent(data.sessionId, data.hasIssue)
        }
    }
}
