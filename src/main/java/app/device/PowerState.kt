/*
 * Queries PowerManager for battery-optimization and Doze idle state, with fixed answers before API
 * 23 (M): optimizations count as ignored and the device is never idle. The watch helpers build a
 * receiver for idle-mode change broadcasts and re-read isDeviceIdle inside the callback; before M
 * they return NoOpReceiver.INSTANCE without passing on the callback.
 */
package app.device

import android.content.Context
import android.os.Build
import android.os.PowerManager

val Context.isBatteryOptimizationIgnored: Boolean
    get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val pm = powerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

val Context.isDeviceIdle: Boolean
    get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val pm = powerManager
        return pm.isDeviceIdleMode
    }

private val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE)
        as PowerManager

private fun Context.registerIdleReceiver(onChange: () -> Unit): BroadcastBuilder {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        BroadcastReceiversKt.createReceiverForAction(this, PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) { onChange() }
    } else {
        NoOpReceiver.INSTANCE
    }
}

fun Context.watchIdleMode(block: (isIdle: Boolean) -> Unit) =
    registerIdleReceiver { block(isDeviceIdle) }

/**
 * On each idle-mode broadcast, block runs only when the device is currently out of idle mode.
 */
fun Context.runWhenNotIdle(block: () -> Unit) = registerIdleReceiver {
    if (!isDeviceIdle) block()
}
