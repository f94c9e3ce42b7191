/*
 * Builds a tracker configuration for a session from its cached session data. Location settings
 * start from the defaults with only the sample interval taken from the session, and the sync
 * interval falls back to 60 seconds.
 */
package app.tracking

import app.location.TrackerConfig
import app.tracking.location.LocationConfig
import app.tracking.upload.SessionConfig
import com.evridex.personal_safety.rts.SessionDataProvider
import com.google.firebase.firestore.Source
import kotlinx.coroutines.coroutineScope

object ConfigProvider {

    suspend fun getConfig(sessionId: String): TrackerConfig = coroutineScope {
        // Reads only from the Firestore cache, and a null session ends the call with
        // IllegalArgumentException.
        val session = SessionDataProvider.getSession(sessionId, Source.CACHE)
            ?: throw IllegalArgumentException("Can not find session in cache [$sessionId]")
        // Start from the defaults and override only the sample rate
        val locationConfig = LocationConfig().apply { merge(LocationConfig.getDefault()) }
        // The session's sample rate is converted from seconds to milliseconds (for example 5
        // becomes 5000), and null is passed when the session has no rate.
        locationConfig.merge(
            LocationConfig(null, null, null, null, session.sampleRate?.inSec?.let { inSec -> inSec.toLong() * 1000L }, null, null)
        )
        // A sync rate of 30 seconds gives 30000 ms.
        val syncIntervalMs = session.syncRate?.inSec?.let { inSec -> inSec.toLong() * 1000L } ?: 60000L
        TrackerConfig(SessionConfig(syncIntervalMs), locationConfig)
    }
}
