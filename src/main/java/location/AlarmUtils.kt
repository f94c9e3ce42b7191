/*
 * Context extensions that fetch the alarm and power system services and report whether exact
 * alarms may be scheduled, treating releases before Android S as allowed.
 */
package location

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

private fun Context.canScheduleExactAlarms() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    requireAlarmManager().canScheduleExactAlarms()
} else true

internal val Context.isExactAlarmAllowed get() = canScheduleExactAlarms()

internal val Context.alarmManager get() = requireAlarmManager()

internal val Context.powerManager get() = requirePowerManager()

/**
 * The cast throws if the lookup returns null or another type.
 */
private fun Context.requireAlarmManager() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

private fun Context.requirePowerManager() = getSystemService(Context.POWER_SERVICE) as PowerManager
