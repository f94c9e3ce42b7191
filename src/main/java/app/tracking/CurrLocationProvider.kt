/*
 * Fetches one current location fix through LocationUtil on the IO dispatcher. getCurrentLocation
 * tags a success as a raw-provider LocationFix. getCurrLocationAsEvent builds on it and converts
 * that fix to an Event. A failure keeps its original error at both levels.
 */
package app.tracking

import android.content.Context
import app.device.LocationUtil
import app.location.LocationFix
import app.tracking.location.ProviderType
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.LocationInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.Failure
import result.Result
import result.Success

/**
 * Runs on the IO dispatcher. A failure's error is passed on, and a success is tagged as a
 * raw-provider source.
 */
suspend fun getCurrentLocation(
    context: Context,
    timeout: Int = 30_000,
    maximumAge: Int = 10_000
): Result<LocationFix, Throwable> = withContext(Dispatchers.IO)
{

    val locationResult = LocationUtil.getLocationWithSettings(context, timeout, maximumAge, true)
    when (locationResult) {
        is Success -> {
            return@withContext Success(LocationFix(ProviderType.RAW_PROVIDER, locationResult.value))
        }

        is Failure -> {
            // A new Failure is built so the result matches this function's Result<LocationFix,
            // Throwable> type while carrying the same error.
            return@withContext Failure(locationResult.error)
        }
    }
}

/**
 * Uses the same timeout and maximum-age defaults as getCurrentLocation and passes them through
 * unchanged.
 */
suspend fun getCurrLocationAsEvent(
    context: Context,
    timeout: Int = 30_000,
    maximumAge: Int = 10_000
): Result<Event, Throwable> {
    // The when needs no else branch because it covers both Success and Failure.
    return when(val locationResult = getCurrentLocation(context, timeout, maximumAge)){
        is Success-> Success(locationResult.value.toEvent())
        is Failure-> {
            Failure(locationResult.error)
        }
    }
}
