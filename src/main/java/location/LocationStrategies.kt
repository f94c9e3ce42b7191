/*
 * Both strategies run their blocking LocationUtil call on the IO dispatcher and apply only while
 * location is enabled. The log helpers below share one tag and log at debug, error and verbose
 * levels.
 */
package location

import android.content.Context
import android.location.Location
import android.util.Log
import app.device.LocationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.Result

/** A fix from Play services' location client, at the best accuracy the settings allow. */
internal object AccuracyStrategy : LocationStrategy {
    override val source: LocationSourceType = LocationSourceType.Accuracy

    override suspend fun getLocation(context: Context, state: DeviceState, timeout: Int, maxAge: Int): Result<Location?, Throwable> =
        withContext(Dispatchers.IO) { LocationUtil.getLocationWithSettings(context, timeout, maxAge, true) }

    /**
     * Power-save mode does not affect applicability here, and only isLocationEnabled is checked.
     */
    override fun isStrategyApplicable(deviceState: DeviceState) = deviceState.isLocationEnabled
}

/** A current fix from the GPS provider. */
internal object GpsStrategy : LocationStrategy {
    override val source: LocationSourceType = LocationSourceType.Gps

    override suspend fun getLocation(context: Context, state: DeviceState, timeout: Int, maxAge: Int): Result<Location?, Throwable> =
        withContext(Dispatchers.IO) { LocationUtil.getGpsLocation(context, timeout, maxAge) }

    override fun isStrategyApplicable(deviceState: DeviceState) = deviceState.isLocationEnabled
}

/**
 * e() and v() are called on the message itself, as "text".e().
 */
private const val TAG = "CurrLocationProvider"

internal fun log(message: String) = Log.d(TAG, message)

internal fun String.e() = Log.e(TAG, this)

internal fun String.v() = Log.v(TAG, this)
