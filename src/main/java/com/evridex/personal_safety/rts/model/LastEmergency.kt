/*
 * Holds the latest emergency's key and event, and converts them to a map without null entries.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep
import rts.EventMapper.eventToMap

@Keep
data class LastEmergency(
    val key: String? = null,
    val event: Event? = null
) {
    /**
     * Example: key set, event null gives only "key".
     */
    fun asMap(): Map<String, Any> = mapOf("key" to key, "event" to event?.let(::eventToMap))
        .entries
        .filter { it.value != null }
        .associateBy({ it.key }, { it.value!! })
}
