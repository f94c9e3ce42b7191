package com.evridex.personal_safety.pushhandler.admin

import android.util.Log
import app.push.NativeActionHandler
import app.report.ErrorReporter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.math.abs
import kotlin.random.Random

class ReloadRemoteConfigHandler : NativeActionHandler("ReloadRemoteConfig-Handler") {

    companion object {}

    @Serializable
    private class Payload(val delay: Long? = null)

    /**
     * Never throws; a malformed or mismatched payload is reported and the default Payload is used.
     */
    private fun parsePayload(): Payload {
        return runCatching { Json.decodeFromJsonElement<Payload>(payload) }
            .getOrElse { e ->
                Log.e("Push.ReloadRemoteConfig", "FAILED to parse payload", e)
                ErrorReporter.instance.report(e, "Payload: $payload")
                // Returns from parsePayload itself, because getOrElse is inline.
                return Payload()
            }
    }

    override fun executeAction(): Boolean {
        // Random delay in ms, bounded by the requested delay (default 5 minutes)
        val sampleRandomDelay =
            Random.nextLong(abs(parsePayload().delay ?: 300_000L))
        // The bound passed to nextLong must be nonzero; abs makes a negative delay positive. For
        // example, a delay of 60000 schedules the reload 0 to 59999 ms from now.
        ReloadWorker.scheduleReload(applicationContext, sampleRandomDelay)
        return true
    }
}
