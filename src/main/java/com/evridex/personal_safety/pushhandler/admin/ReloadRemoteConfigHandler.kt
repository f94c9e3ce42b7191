package com.evridex.personal_safety.pushhandler.admin

import android.util.Log
import app.push.NativeActionHandler
import reporting.ErrorReporter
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
        val bound = abs(parsePayload().delay ?: 300_000L)
        // abs makes a negative delay positive, and a delay of 0 reloads now. For example, a delay
        // of 60000 schedules the reload 0 to 59999 ms from now.
        val sampleRandomDelay = if (bound == 0L) 0L else Random.nextLong(bound)
        ReloadWorker.scheduleReload(applicationContext, sampleRandomDelay)
        return true
    }
}
