/*
 * Gets a current location through LocationUtil on the IO dispatcher and filters it by age and
 * accuracy. A fix older than maxAge milliseconds becomes Success(null), and a fix within 20 meters
 * is returned as is. A coarser fix triggers a single retry after a wait. isStrategyApplicable
 * allows this strategy only when device location is enabled and either power-save mode is off or
 * the location mode is 0.
 */
package location

import android.content.Context
import android.location.Location
import result.Result
import result.Success
import result.valueOrNull
import app.device.LocationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal object FusedStrategy : LocationStrategy {

    override val source: LocationSourceType = LocationSourceType.Fused

    override suspend fun getLocation(
        context: Context,
        state: DeviceState,
        timeout: Int,
        maxAge: Int
    ): Result<Location?, Throwable> = withContext(Dispatchers.IO) {
        val firstAttemptResult = LocationUtil.getCurrentLocation(context, timeout)
        // Age is measured from the fix's wall-clock time, so with maxAge 60000 a fix stamped 90
        // seconds ago is rejected even if it is accurate.
        firstAttemptResult.valueOrNull()
            ?.let { location ->
                if (System.currentTimeMillis() - location.time > maxAge) {
                    "Location is too old [time: ${location.time}]".e()
                    return@withContext Success(null)
                }

                // Accuracy is a radius in meters, so 20.0 passes and 20.5 goes on to the retry.
                if (location.accuracy <= 20)
                    return@withContext firstAttemptResult
                // Too coarse: wait and try once more, keeping the first result if the retry yields nothing
                "Location result is inaccurate [${location.accuracy}]. Attempting to get result again.".e()
                // The wait is 61 seconds. The retried fix is not checked for age or accuracy, so
                // any non-null second location wins even if it is coarser than the first.
                delay(61000)
                val secondAttemptResult = LocationUtil.getCurrentLocation(context, timeout)
                // A second attempt that yields no location falls back to the inaccurate first
                // result instead of returning null.
                return@withContext when (secondAttemptResult.valueOrNull()) {
                    null -> firstAttemptResult
                    else -> secondAttemptResult
                }
            }
        // Reached only when the first attempt gives no location for the first attempt, which is then passed through
        // unchanged.
        firstAttemptResult
    }

    override fun isStrategyApplicable(deviceState: DeviceState): Boolean =
        deviceState.isLocationEnabled && (!deviceState.isPowerSaveMode || deviceState.locationMode == 0)
}
