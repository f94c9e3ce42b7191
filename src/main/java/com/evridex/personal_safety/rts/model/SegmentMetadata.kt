/*
 * Holds a segment's id and start time; both default to null.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep

@Keep
data class SegmentMetadata(
    val id: String? = null,
    val start: Long? = null
)
