package com.evridex.personal_safety.firebasefunctions

import androidx.annotation.Keep
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.ServerValue
import app.database.DatabaseProvider.instance
import app.device.AuthUtil
import app.device.DeviceInfo
import app.device.JsonString
import java.util.Calendar

// Writes function enqueue records to the Firebase Realtime Database
class RtdbEnqueueSink {
    /**
     * Unknown fields are ignored when reading. Keep preserves the class for Firebase's reflective
     * mapping.
     */
    @IgnoreExtraProperties
    @Keep
    private data class Record private constructor(
        val appVersion: String,
        val fName: String,
        val fArgs: Any? = null,
        val runAttempt: Int,
        val errMsg: String,
        val clientTime: Long,
        val createdAt: Any
    ) {
        // No-arg constructor for Firebase deserialization
        private constructor() : this("", "", null, 0, "", 0L, 0)

        /**
         * appVersion is a fixed literal. clientTime comes from the device clock, while createdAt
         * is a placeholder the database replaces with its own time on write.
         */
        constructor(fName: String, fArgs: Map<String, Any?>? = null, runAttempt: Int, errMsg: String) : this(
            "1.19.1",
            fName,
            fArgs,
            runAttempt,
            errMsg,
            clientTime = System.currentTimeMillis(),
            createdAt = ServerValue.TIMESTAMP
        )
    }

    /**
     * Builds a new push reference under:
     *  sink_functionsEnqueue/{uid}/{compositeId}/{yyyy_M}
     */
    private fun newSinkReference(): DatabaseReference {
        val uid = AuthUtil.getCurrentUserId()
        // Throws before any database access when no user is signed in, so enqueue never writes an
        // ownerless record.
        if (uid.isNullOrBlank()) throw IllegalStateException("No logged in user")

        val compositeId = DeviceInfo.instance.compositeId

        // user_uid/compositeId/year_month
        val ym = dateSegment()

        // push() creates a new unique child key, so every enqueue adds a record and never
        // overwrites an earlier one.
        return instance
            .getReference("sink_functionsEnqueue")
            .child(uid)
            .child(compositeId)
            .child(ym)
            .push()
    }

    // ---------------------- Date Segment ----------------------

    /** "{year}_{month}" with a 1-based month */
    private fun dateSegment(): String {
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        // The month is not zero-padded, so the ninth month gives "_9" and the tenth "_10". Uses
        // the device's default time zone.
        val m = cal.get(Calendar.MONTH) + 1 // 0-based -> 1-based
        return "${y}_$m"
    }

    // ---------------------- Public API ----------------------

    /**
     * Enqueue status.
     *
     * One single create op (no prior get/exists).
     */
    fun enqueue(fName: String, fArgs: String?, runAttempt: Int, errMsg: String): Task<Void> {
        val sinkRef = newSinkReference()

        // Convert fArgs JSON string -> Map so RTDB stores it as nested JSON instead of a string.
        val argsAny: Map<String, Any?>? = when {
            // Null or blank args are stored as null rather than parsed.
            fArgs.isNullOrBlank() -> null
            else -> JsonString(fArgs).parseMap()
        }

        val record = Record(fName = fName, fArgs = argsAny,  runAttempt = runAttempt, errMsg = errMsg)

        // The returned Task completes when the database write finishes or fails.
        return sinkRef.setValue(record)
    }

    companion object
}
