package location

import android.location.Location
import result.Result

/** A location lookup's outcome, the source that gave it and the device state it ran in. */
data class LocationResult(
    val result: Result<Location?, Throwable>,
    val sourceType: LocationSourceType,
    val deviceState: DeviceState
)
