package location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import app.device.PendingIntentFlags
import app.device.isBatteryOptimizationIgnored
import app.device.isDeviceIdle
import b6.a_2
import b6.b_2
import b6.c_2
import b6.d_2
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import v3.ErrorReporter

internal object CurrLocationProvider {

    /**
     * Shared by the alarm offset, the wait after the alarm and the later idle check.
     */
    private const val DEEP_DOZE_WAKE_WAIT_MILLIS = 3_000L

    /**
     * Returns null when the strategy can not be used or yields no location
     */
    private suspend fun exec(
        strategy: LocationStrategy,
        context: Context,
        deviceState: DeviceState,
        timeoutMillis: Int,
        maxAgeMillis: Int
    ): LocationResult? {
        return if (strategy.isApplicable(deviceState)) {
            val result = strategy(context, deviceState, timeoutMillis, maxAgeMillis)
            if (b_2.a(result) != null) {
                val location = when (result) {
                    is c_2 -> c_2(result.a()!!)
                    is a_2 -> result
                }
                return LocationResult(location, strategy.source, deviceState)
            } else {
                log("Unable to get location from ${strategy.source.displayName}")
                null
            }
        } else {
            log("Can not use ${strategy.source.displayName}")
            null
        }
    }

    private suspend fun execSources(
        strategies: List<LocationStrategy>,
        context: Context,
        deviceState: DeviceState,
        timeoutMillis: Int,
        maxAgeMillis: Int
    ): LocationResult {
        // List order is priority: the first strategy giving a non-null result wins and later ones
        // never run.
        for (strategy in strategies) {
            val location = exec(strategy, context, deviceState, timeoutMillis, maxAgeMillis)
            if (location != null) {
                log("Acquired location from ${strategy.source.displayName}")
                return location
            }
        }
        log("Unavailable to get location from any source [$deviceState]")
        // Never returns null or throws when every source fails; the caller gets a_2 with a
        // TimeoutException and LocationSource.Unknown.
        return LocationResult(
            a_2(TimeoutException("Unable to get current location from any source")),
            LocationSource.Unknown,
            deviceState
        )
    }

    // Reports a failure when the device is still idle after the wake wait
    private suspend fun trackWakeDeepDozeSolution(
        context: Context
    ) {
        delay(DEEP_DOZE_WAKE_WAIT_MILLIS)
        if (context.isDeviceIdle) {
            ErrorReporter.instance.report(RuntimeException("Wake failed"))
        }
    }

    private suspend fun wakeFromDeepDoze(
        context: Context
    ): d_2<Unit, Unit> {
        val result: d_2<Unit, Throwable> = try {
            // Without exact alarm permission only a report is filed, nothing waits, and c_2(Unit)
            // is still returned.
            if (!context.isExactAlarmAllowed) {
                ErrorReporter.instance.report(
                    IllegalStateException("Can not wake device from doze"),
                    "btyOpt=${context.isBatteryOptimizationIgnored}"
                )
            } else {
                // A fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse and
                // update one PendingIntent.
                val id = 1_000_000
                val wakeIntent = PendingIntent.getService(
                    context,
                    id,
                    Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.getMutableFlag()
                )
                // Alarm clock alarms are delivered even in Doze, which is what brings the device
                // out of idle.
                AlarmManagerCompat.setAlarmClock(
                    context.alarmManager,
                    System.currentTimeMillis() + DEEP_DOZE_WAKE_WAIT_MILLIS,
                    wakeIntent,
                    wakeIntent
                )
                // Waits 6,000 ms in total, so strategies start 3,000 ms after the alarm time.
                delay(DEEP_DOZE_WAKE_WAIT_MILLIS + DEEP_DOZE_WAKE_WAIT_MILLIS)
            }
            c_2(Unit)
        } catch (e: Throwable) {
            a_2(e)
        }
        // The caught cause is reported here and dropped, so callers only see a_2(Unit).
        return when (result) {
            is c_2 -> result
            is a_2 -> {
                ErrorReporter.instance.report(result.a(), "FAILED to wake device from doze")
                a_2(Unit)
            }
        }
    }

    suspend fun getBestLocation(
        context: Context,
        timeoutMillis: Int,
        maxAgeMillis: Int
    ): LocationResult {
        val result = withContext(Dispatchers.Default) {
            if (context.isDeviceIdle) {
                // The wake result is ignored, so location lookup runs even when waking fails.
                wakeFromDeepDoze(context)
                // A child of withContext, so the call cannot return before this 3,000 ms check
                // completes.
                launch { trackWakeDeepDozeSolution(context) }
            }
            // Read after the wake attempt, so it reflects the post-wake state.
            val deviceState = DeviceState.fromContext(context)
            log("Device state $deviceState")
            val strategies: List<LocationStrategy> = listOf(
                GmsLocationSource,
                FusedStrategy,
                CurrentLocationSource,
                LastLocationStrategy
            )
            execSources(strategies, context, deviceState, timeoutMillis, maxAgeMillis)
        }
        log("Result [$result]")
        return result
    }
}
