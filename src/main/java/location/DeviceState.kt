package location

import android.content.Context
import android.os.Build
import app.device.LocationUtil

/** The device settings that decide which location strategies can be used. */
data class DeviceState(
    val isLocationEnabled: Boolean,
    val isPowerSaveMode: Boolean,
    /** PowerManager's location power-save mode; 0 (no change) before Android 9. */
    val locationMode: Int
) {
    companion object {
        fun fromContext(context: Context): DeviceState {
            val pm = context.powerManager
            return DeviceState(
                LocationUtil.isLocationEnabledOr(context, false),
                pm.isPowerSaveMode,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pm.locationPowerSaveMode else 0
            )
        }
    }
}
