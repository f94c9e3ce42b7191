/*
 * Converts sender details to and from JSON; decoding needs only id and skips unknown keys, and
 * toJson uses the same configuration.
 */
package com.evridex.personal_safety.pushhandler.fcmmodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SenderInfo(
    @SerialName("id") val id: String,
    @SerialName("displayName") val displayName: String?=null,
    @SerialName("photoUrl") val photoUrl: String?=null,
    @SerialName("connectionId") val connectionId: String?=null
) {
    fun toJson(): String {
        // Fields still at their null default are left out, since this Json keeps encodeDefaults
        // off.
        return json.encodeToString(this)
    }

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }


        fun decode(jsonStr: String): SenderInfo {
            return json.decodeFromString<SenderInfo>(jsonStr)
        }

    }

}
