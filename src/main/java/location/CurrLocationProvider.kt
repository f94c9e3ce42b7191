/*
 * Acquires the current location. If the device is idle, it first tries to wake it from deep doze,
 * then takes a device-state snapshot and tries location strategies in a fixed priority order until
 * one yields a value. getBestLocation runs this on the Default dispatcher. execSources walks the
 * strategies and calls exec for each one, and exec skips any strategy that is not applicable to
 * the snapshot. The caller always gets a LocationResult, which holds a timeout Failure when no
 * source succeeds.
 */
package location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import app.device.PendingIntentFlags
import app.device.isBatteryOptimizationIgnored
import app.device.isDeviceIdle
import result.Failure
import result.Result
import result.Success
import result.valueOrNull
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reporting.ErrorReporter

internal object CurrLocationProvider {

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
        return if (strategy.isStrategyApplicable(deviceState)) {
            val result = strategy.getLocation(context, deviceState, timeoutMillis, maxAgeMillis)
            if (result.valueOrNull() != null) {
                // Re-wraps a Success so that its value is typed as non-null for LocationResult.
                val location = when (result) {
                    is Success -> Success(result.value!!)
                    is Failure -> result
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
        // List order is the priority. The first strategy that returns a location wins, and later
        // strategies are never run.
        for (strategy in strategies) {
            val location = exec(strategy, context, deviceState, timeoutMillis, maxAgeMillis)
            if (location != null) {
                log("Acquired location from ${strategy.source.displayName}")
                return location
            }
        }
        log("Unavailable to get location from any source [$deviceState]")
        // Never returns null or throws when every source fails; the caller gets a Failure with a
        // TimeoutException and LocationSourceType.Unknown.
        return LocationResult(
            Failure(TimeoutException("Unable to get current location from any source")),
            LocationSourceType.Unknown,
            deviceState
        )
    }

    // Reports a failure when the device is still idle after the wake wait
    private suspend fun trackWakeDeepDozeSolution(
        context: Context
    ) {
        // The wait starts only after wakeFromDeepDoze has returned, so the idle check comes one
        // wait period after the wake attempt.
        delay(DEEP_DOZE_WAKE_WAIT_MILLIS)
        if (context.isDeviceIdle) {
            ErrorReporter.instance.report(RuntimeException("Wake failed"))
        }
    }

    private suspend fun wakeFromDeepDoze(
        context: Context
    ): Result<Unit, Unit> {
        val result: Result<Unit, Throwable> = try {
            // Without exact alarm permission only a report is filed, nothing waits, and Success(Unit)
            // is still returned.
            if (!context.isExactAlarmAllowed) {
                ErrorReporter.instance.report(
                    IllegalStateException("Can not wake device from doze"),
                    "btyOpt=${context.isBatteryOptimizationIgnored}"
                )
            } else {
                // A fixed request code combined with FLAG_UPDATE_CURRENT means repeated wake
                // attempts reuse and update the same PendingIntent instead of creating new ones.
                val id = 1_000_000
                val wakeIntent = PendingIntent.getService(
                    context,
                    id,
                    Intent().setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.getImmutableFlag()
                )
                // Alarm-clock alarms are allowed to fire in doze idle mode. The same intent serves
                // as both the operation and the show intent.
                AlarmManagerCompat.setAlarmClock(
                    context.alarmManager,
                    System.currentTimeMillis() + DEEP_DOZE_WAKE_WAIT_MILLIS,
                    wakeIntent,
                    wakeIntent
                )
                // Suspends for 6,000 ms, which is the 3,000 ms alarm lead plus the same margin
                // again, so the sources are not queried before the alarm should have fired.
                delay(DEEP_DOZE_WAKE_WAIT_MILLIS + DEEP_DOZE_WAKE_WAIT_MILLIS)
            }
            Success(Unit)
        } catch (e: Throwable) {
            Failure(e)
        }
        // The caught cause is reported here and dropped, so callers only see Failure(Unit).
        return when (result) {
            is Success -> Success(Unit)
            is Failure -> {
                ErrorReporter.instance.report(result.error, "FAILED to wake device from doze")
                Failure(Unit)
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
                // The returned wake result is ignored, so location lookup proceeds whether or not
                // waking succeeded.
                wakeFromDeepDoze(context)
                // This coroutine is a child of the withContext scope, so withContext does not
                // return until its 3,000 ms wait and check finish, even if a source answers
                // earlier.
                launch { trackWakeDeepDozeSolution(context) }
            }
            // The snapshot is taken after the wake attempt, so strategy applicability reflects the
            // post-wake state.
            val deviceState = DeviceState.fromContext(context)
            log("Device state $deviceState")
            val strategies: List<LocationStrategy> = listOf(
                AccuracyStrategy,
                FusedStrategy,
                GpsStrategy,
                LastLocationStrategy
            )
            execSources(strategies, context, deviceState, timeoutMillis, maxAgeMillis)
        }
        log("Result [$result]")
        return result
    }
}
