/*
 * Detects when location fixes stop arriving and signals this on tickFlow. An alarm scheduler runs
 * every timeoutMillis and emits a tick only if no fix has been seen for at least that long.
 * onLocationUpdate and resetTimer record a time and restart the schedule, so a tick needs a full
 * silent period.
 */
package app.tracking.location

import android.content.Context
import app.device.Base62Encoder
import app.device.CloseOnce
import app.location.LocationFix
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import rts.scheduler.AlarmManagerScheduler

class LocationProviderMonitor(
    hostContext: Context,
    hostScope: CoroutineScope
) : AutoCloseable {
    private var lastConfig: LocationConfig? = null
    /**
     * No replay or buffer, so emit suspends until collectors receive, and ticks are lost when
     * nobody collects.
     */
    private val tickChannel = MutableSharedFlow<Unit>()
    val tickFlow: SharedFlow<Unit> get() = tickChannel

    private val scheduler = AlarmManagerScheduler(
        hostContext = hostContext,
        hostScope = hostScope,
        taskId = "LocMonitor-${Base62Encoder.INSTANCE.randomString(2)}",
        onInterval = {
            if (currentTimeMillis() - lastFixTime >= timeoutMillis) {
                tickChannel.emit(Unit)
            }
        }
    )

    private fun restartTimer() {
        // Stopping first keeps a single schedule running after each restart.
        scheduler.stop()
        scheduler.schedule(timeoutMillis, timeoutMillis)
    }

    private var lastFixTime = currentTimeMillis()

    fun onLocationUpdate(location: LocationFix) {
        // Uses the fix's own timestamp, so an old fix counts from when it was taken.
        lastFixTime = location.timestamp
        restartTimer()
    }

    fun resetTimer() {
        lastFixTime = currentTimeMillis()
        restartTimer()
    }

    private val timeoutMillis get() = intervalMillis + gpsTimeout

    private fun currentTimeMillis() = System.currentTimeMillis()

    private val intervalMillis: Long
        get() = lastConfig?.interval ?: 10_000L

    companion object {
        val gpsTimeout: Long
            get() = RemoteConfigTimeout.gpsTimeout
    }

    private object RemoteConfigTimeout {
        val gpsTimeout: Long
            get() {
                // Read on every access, so a changed remote value applies at the next check or
                // restart.
                val value: FirebaseRemoteConfigValue =
                    FirebaseRemoteConfig.getInstance().getValue("rts_track_gpsTimeout")
                // Falls back to three minutes when no remote value is set
                return when (value.source) {
                    FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> 180_000L
                    else -> value.asLong()
                }
            }
    }

    private val closer = CloseOnce { scheduler.close() }
    override fun close() = closer.close()
    /**
     * Halts scheduling without closing, so a later restartTimer can schedule again.
     */
    fun stop() = scheduler.stop()
}
