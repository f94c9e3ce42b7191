/*
 * Holds one live session's summary as read from Firebase Realtime Database. A companion helper
 * builds the partial update written when a new event arrives. lastUpdateTime reads the time of the
 * newest event, or the start time.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep
import com.evridex.core.firebase.DocIdSetter
import com.google.firebase.database.ServerValue
import rts.EventMapper.eventToMap

@Keep
data class LiveSessionView(
    override var docId: String = "",
    val ownerId: String? = null,
    val ownerDisplayName: String? = null,
    val start: Long? = null,
    @JvmField val isFinished: Boolean = false,
    val hasEmergency: Boolean? = null,
    val lastEvent: Event? = null,
    val _updateAt: Long? = null,
    val sampleRate: SessionRate = SessionRate.ofSeconds(Session.defaultSampleRateInSec),
    val syncRate: SessionRate = SessionRate.ofSeconds(Session.defaultSyncRateInSec),
    val description: String? = null,
) : DocIdSetter {
    companion object {
        /**
         * Map keys come from the property names, so renaming _updateAt or lastEvent changes the
         * written paths; the server fills in its own timestamp.
         */
        fun toMap(event: Event) = mapOf(
            LiveSessionView::_updateAt.name to ServerValue.TIMESTAMP,
            LiveSessionView::lastEvent.name to eventToMap(event)
        )
    }

    val lastUpdateTime: Long
        get() {
            val lastEvent = this.lastEvent
            // Throws if there is no event and start is null, or if the event's time is null.
            return if (lastEvent == null) {
                this.start!!
            } else {
                checkNotNull(lastEvent.time) { "Session view has 'lastEvent', but 'time' arg was null" }
            }
        }
}
