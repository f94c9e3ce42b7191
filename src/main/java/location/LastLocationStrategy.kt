/*
 * Produces a usable last-known location without requesting a new fix. getLastLocationResult
 * queries the fused client through LocationUtil and LocationManager concurrently and keeps one of
 * the two results. getLocation then turns that result into Success(null) unless the provider is
 * GPS or "fused", the fix is no older than maxAge, and its accuracy is 200 meters or less. The
 * strategy reports itself applicable in every device state.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import result.Failure
import result.Result
import result.Success
import result.valueOrNull
import app.device.LocationUtil
import kotlin.math.min
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal object LastLocationStrategy : LocationStrategy {

    override val source: LocationSourceType = LocationSourceType.LastKnown

    override suspend fun getLocation(
        context: Context,
        state: DeviceState,
        timeout: Int,
        maxAge: Int
    ): Result<Location?, Throwable> {
        // The fused lookup is capped at 30 seconds, so a timeout of 45000 becomes 30000 while
        // 10000 stays 10000.
        val result = getLastLocationResult(context, min(30_000, timeout))
        // When there is no location, the elvis at the end returns the original result unchanged.
        return result.valueOrNull()
            ?.let { location ->
                val provider = location.provider
                // This check runs first, so a fix from any other provider is dropped whatever its
                // age or accuracy.
                if (isGpsOrFused(location).not()) {
                    "Last location provider is not accurate [provider: $provider]".e()
                    return Success(null)
                }
                if (System.currentTimeMillis() - location.time > maxAge) {
                    "Last location is too old [time: ${location.time}]".e()
                    return Success(null)
                }
                val accuracy = location.accuracy
                // Accepts up to 200 meters, ten times the bound FusedStrategy uses for a fresh
                // fix.
                if (accuracy <= 200) result
                else {
                    "Last location is inaccurate [acc: $accuracy]".e()
                    return Success(null)
                }
            }
            ?: result
    }

    override fun isStrategyApplicable(deviceState: DeviceState): Boolean = true

    private fun isGpsOrFused(loc: Location) = loc.provider == LocationManager.GPS_PROVIDER
            || loc.provider == "fused"

    fun queryLastLocation(
        context: Context,
        providers: List<String> = listOf(LocationManager.GPS_PROVIDER, "fused")
    ): Result<Location?, Throwable> {
        // This check runs before the try, so an empty list throws instead of ending up in a Failure.
        require(providers.isNotEmpty()) { "'Providers' can not be empty" }
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Providers are tried in list order and the first non-null fix wins. With the
            // defaults, a GPS fix is chosen over a fused one even when it is older.
            for (p in providers) {
                val loc = lm.getLastKnownLocation(p)
                if (loc != null) {
                    "Got last location from LocationManagers[${p}]".v()
                    return Success(loc)
                }
            }
            return Success(null)
        } catch (e: Exception) {
            // Exceptions, such as the SecurityException raised when location permission is
            // missing, are returned as a Failure rather than thrown.
            Failure(e)
        }
    }

    fun getLastLocationFromFused(context: Context, requestTimeout: Int): Result<Location?, Throwable> =
        LocationUtil.getLastLocation(context, requestTimeout)

    // Queries the fused client and LocationManager in parallel and picks the more useful result
    suspend fun getLastLocationResult(
        context: Context,
        timeout: Int
    ): Result<Location?, Throwable> = coroutineScope {
        val fusedDeferred = async { getLastLocationFromFused(context, timeout) }
        // Both lookups start before either is awaited, so the total wait is about that of the
        // slower one.
        val locMgrDeferred = async { queryLastLocation(context) }

        val fusedProviderResult = fusedDeferred.await()
        val lmProviderResult = locMgrDeferred.await()
        val fusedLoc = fusedProviderResult.valueOrNull()
        val lmLoc = lmProviderResult.valueOrNull()
        // Example: a GPS-provider fused fix at time 1000 against a LocationManager fix at 900
        // returns the fused result, and equal times also favour fused. A fused fix from any other
        // provider loses to LocationManager regardless of time.
        return@coroutineScope if (fusedLoc == null)
            lmProviderResult
        else if (lmLoc == null)
            fusedProviderResult
        else if (isGpsOrFused(fusedLoc).not())
            lmProviderResult
        else if (fusedLoc.time >= lmLoc.time)
            fusedProviderResult
        else lmProviderResult
    }

}
