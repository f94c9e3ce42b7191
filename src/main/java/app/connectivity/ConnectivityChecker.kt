package app.connectivity

import app.tracking.location.LocationProviderMonitor
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.LiveSessionView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.math.max
import rtdbhelpers.ReadPolicy

class ConnectivityChecker(
    private val sessionId: String,
) {

    private val tag = "RTS.ConnectivityChecker[$sessionId]"

    suspend fun checkConnection(source: ReadPolicy): Boolean {
        // A missing session throws IllegalStateException instead of returning false, so callers
        // must handle the exception.
        val session = fetchSession(source) ?: error("The session does not exist [sid: $sessionId]")
        // Returns true when the session is stale. A finished session never counts as stale.
        if (session.isFinished) {
            return false
        } else {
            return isStale(session)
        }
    }

    private suspend fun fetchSession(source: ReadPolicy): LiveSessionView? {
        return SessionDataProvider.getLiveSessionView(sessionId, source)
    }

    companion object {

        // Extra time to wait past the expected next update before the session counts as stale.
        private const val DEFAULT_MAX_IDLE_TIMEOUT_MILLIS = 120 * 1000L

        fun timeoutMillis(sampleRateSeconds: Long?, deviceIdle: Boolean): Long {
            // A missing sample rate falls back to 10 s. For example, a 30 s rate gives 30,000 +
            // 120,000 = 150,000 ms, plus the location grace.
            val base = (sampleRateSeconds ?: 10L) * 1000 +
                DEFAULT_MAX_IDLE_TIMEOUT_MILLIS +
                LocationProviderMonitor.gpsTimeout
            if (!deviceIdle) return base
            // When the device is idle, the idle threshold can lengthen the timeout but never
            // shortens it below base.
            return max(base, DeviceIdleThreshold.thresholdMillis())
        }

        /**
         * Determine if the given session is stale, as in, we haven't heard from it in a while.
         *
         * @param session the session view.
         * @param now the time now.
         * @return `true` if the session is stale; `false` otherwise.
         */
        fun isStale(session: LiveSessionView, now: Long = System.currentTimeMillis()): Boolean {
            if (session.isFinished) return false
            val dt = now - session.lastUpdateTime
            // Only the most recent event decides whether the device counts as idle.
            val isDeviceIdle = session.lastEvent?.type == Event.EventType.DeviceIdle.value
            // The comparison is strict, so dt equal to the timeout is not stale. A future
            // lastUpdateTime gives a negative dt, which is never stale.
            return dt > timeoutMillis(session.sampleRate.inSec, isDeviceIdle)
        }
    }

    private object DeviceIdleThreshold {

        private const val KEY = "rts_connMonitor_threshold_deviceIdle"

        /**
         * 6 h = 21,600,000 ms.
         */
        private const val DEFAULT_VALUE = 6 * 60 * 60 * 1000L

        fun thresholdMillis(): Long {
            val remoteValue = FirebaseRemoteConfig.getInstance().getValue(KEY)
            // A static source means no remote or default value exists for KEY, so the local
            // default applies.
            return if (remoteValue.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                DEFAULT_VALUE
            } else {
                remoteValue.asLong()
            }
        }
    }
}
