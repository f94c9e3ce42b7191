/*
 * Holds an availability code and whether the user can resolve it, and converts it to an org.json
 * JSONObject.
 */
package com.evridex.core.billing

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

@Serializable
@Keep
private data class AvailabilityResult(val code: Int, val userResolvable: Boolean) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Serializes through kotlinx.serialization to a JSON string, then reparses it, so the keys
        // match the property names.
        val string = Json.encodeToString(this)
        return JSONObject(string)
    }
}
