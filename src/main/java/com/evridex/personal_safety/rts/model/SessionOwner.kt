/*
 * Identifies a session's owner by id and display name, both nullable.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep

@Keep
data class SessionOwner(
    val id: String? = null,
    val displayName: String? = null,
)
