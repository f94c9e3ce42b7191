package location

import android.content.Context
import android.location.Location
import result.Result

/** One way of getting the device's location; CurrLocationProvider tries them in turn. */
internal interface LocationStrategy {
    val source: LocationSourceType

    suspend fun getLocation(context: Context, state: DeviceState, timeout: Int, maxAge: Int): Result<Location?, Throwable>

    fun isStrategyApplicable(deviceState: DeviceState): Boolean
}
