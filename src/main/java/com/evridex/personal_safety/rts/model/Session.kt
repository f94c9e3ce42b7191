/*
 * Describes a monitoring session as stored in Firestore and builds the partial update maps that
 * create it, end it, append a segment and record the latest emergency. Each builder stamps its map
 * with client metadata under "_client" through ClientMetadata.addClientMetadata. The getters read
 * that state back: the last segment reference is the active one, and an end of zero seconds means
 * the session is still running.
 */
package com.evridex.personal_safety.rts.model

import androidx.annotation.Keep
import com.evridex.core.firebase.DocIdSetter
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue

@Keep
data class Session(
    override var docId: String = "",
    val owner: SessionOwner? = null,
    val deviceId: String? = null,

    val description: String? = null,

    val allowed_vc: List<String>? = null,
    val segmentRefs: List<SegmentMetadata>? = null,
    val sampleRate: SessionRate? = null,
    val syncRate: SessionRate? = null,

    val terminated: Boolean? = null,
    var lastEmergency: LastEmergency? = null,

    val start: Timestamp? = null,
    val end: Timestamp? = null,

    val _startAt: Timestamp? = null,
    val _endAt: Timestamp? = null,

    val _client: ClientMetadata? = null,
): DocIdSetter {
    companion object {
        const val defaultSampleRateInSec = 10L
        const val defaultSyncRateInSec = 60L

        fun createSessionData(
            owner: SessionOwner,
            deviceId: String,
            description: String?,

            allowed: List<String>?,

            sampleRate: SessionRate?,
            syncRate: SessionRate?,
        ): Map<String, Any?> {
            // Fills defaults for omitted arguments: description "New session", sampling every 10
            // s, syncing every 60 s and an empty allowed list. End is written as Timestamp(0, 0)
            // so isFinished reads false until endSessionData replaces it; start takes device time
            // while _startAt takes the server's.
            return with(ClientMetadata) { mapOf(
                "owner" to owner,
                "deviceId" to deviceId,
                "description" to (description ?: "New session"),
                "sampleRate" to (sampleRate ?: SessionRate.ofSeconds(defaultSampleRateInSec)),
                "syncRate" to (syncRate ?: SessionRate.ofSeconds(defaultSyncRateInSec)),
                "allowed_vc" to (allowed ?: listOf()),
                "start" to Timestamp.now(),
                "_startAt" to FieldValue.serverTimestamp(),
                "end" to Timestamp(0, 0),
                "segmentRefs" to listOf<Map<String, Any>>(),
            ).addClientMetadata("_client") } }

        fun endSessionData(): Map<String, Any?> {
            return with(ClientMetadata) { mapOf(
                "end" to Timestamp.now(),
                "_endAt" to FieldValue.serverTimestamp(),
            ).addClientMetadata("_client") } }

        fun addSegmentData(segmentId: String, firstEvent: Event): Map<String, Any?> {
            // Throws if the event has no time; the segment's start is copied from it.
            val segmentStart = firstEvent.time!!
            val metaData = mapOf(
                "id" to segmentId,
                "start" to segmentStart,
            )

            return with(ClientMetadata) { mapOf(
                "segmentRefs" to FieldValue.arrayUnion(metaData),
            ).addClientMetadata("_client") } }

        fun setEmergencyData(eventKey: String, emergency: Event): Map<String, Any?> {
            val payload = LastEmergency(eventKey, emergency)
                .asMap()

            return with(ClientMetadata) { mapOf("lastEmergency" to payload).addClientMetadata("_client") }
        }
    }

    val activeSegmentMetadata: SegmentMetadata?
        get() = segmentRefs?.lastOrNull()

    val isFinished: Boolean
        get() = if(end == null) false else end.seconds > 0L

    fun wasTerminated(): Boolean = if(terminated == null) false else terminated

    val startMs: Long?
        get() = start?.toDate()?.time

    val endMs: Long?
        get() = end?.toDate()?.time

}
