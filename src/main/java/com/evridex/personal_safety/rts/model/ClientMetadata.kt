/*
 * Describes the client app, and lets callers attach a default instance to a map under a chosen
 * key.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep

@Keep
data class ClientMetadata(
    val appVersion: String? = null
) {
    companion object {
        fun Map<String, Any?>.addClientMetadata(propName: String): Map<String, Any?> {
            // Map plus replaces any existing entry under propName.
            return this + mapOf(propName to defaultMetadata())
        }

        private fun defaultMetadata(): ClientMetadata {
            return ClientMetadata(
                appVersion = "1.19.1"
            )
        }
    }
}
