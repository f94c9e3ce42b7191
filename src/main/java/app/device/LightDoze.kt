package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log

// -----------------------------------------------------------------------------
//  Light-doze helpers
// -----------------------------------------------------------------------------

/**
 * True when the device is currently in *light* idle mode.
 *
 *  • API ≤32 → read via the hidden `PowerManager.isLightDeviceIdleMode()`.
 *  • API 33+ → read via the hidden `PowerManager.isDeviceLightIdleMode()`.
 *
 * Returns false if the reflective call fails.
 */
fun Context.isLightDozeActive(): Boolean {
    // observeLightDozeState calls this on every light-idle broadcast, so the state comes from
    // PowerManager at that moment, not from the intent.
    val pm = powerManager
    // S_V2 is API 32; the hidden method has a different name from API 33, so the lookup must match
    // the running version.
    return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        //----------------------------------------------------------------------------------
        // API ≤32  →  ask the PowerManager via reflection.
        //----------------------------------------------------------------------------------

        // Hidden API access, lint warnings suppressed
        @SuppressLint("BlockedPrivateApi", "PrivateApi")
        try {
            val method = pm.javaClass.getDeclaredMethod("isLightDeviceIdleMode")
            // A null result fails the Boolean cast and is caught like any other reflection error.
            method.invoke(pm) as Boolean
        } catch (e: Exception) {
            // Failure returns false, so callers cannot tell it from not idle, and observers report
            // it as leaving light-doze.
            Log.e("LightDozeAPI", "Reflection failed for 'isLightDeviceIdleMode': $e", e)
            false
        }
    } else {
        //----------------------------------------------------------------------------------
        // API 33+  →  ask the PowerManager via reflection, using the renamed method.
        //----------------------------------------------------------------------------------

        // Hidden API access, lint warnings suppressed
        @SuppressLint("BlockedPrivateApi", "PrivateApi")
        try {
            // Same lookup under the API 33+ name; getDeclaredMethod sees only methods declared on
            // the runtime class itself, not inherited ones.
            val method = pm.javaClass.getDeclaredMethod("isDeviceLightIdleMode")
            method.invoke(pm) as Boolean
        } catch (e: Exception) {
            Log.e("LightDozeAPI", "Reflection failed for 'isDeviceLightIdleMode': $e", e)
            false
        }
    }
}

// -----------------------------------------------------------------------------
//  Observers
// -----------------------------------------------------------------------------

/**
 * Calls [enter] or [exit] each time the light idle mode changes.
 *
 *   observeLightDoze(
 *       enter = { pauseUpdatesHere() },
 *       exit  = { resumeUpdatesHere() }
 *   )
 */
fun Context.observeLightDoze(enter: () -> Unit, exit: () -> Unit): BroadcastBuilder =
    observeLightDozeState { entering -> if (entering) enter() else exit() }

/**
 * Same as [observeLightDoze] but passes the boolean state:
 *   • true  → device just entered light-doze
 *   • false → device just left light-doze
 */
fun Context.observeLightDozeState(block: (Boolean) -> Unit): BroadcastBuilder =
    registerIdleModeReceiver { block(isLightDozeActive()) }

// -----------------------------------------------------------------------------
//  Receiver helpers
// -----------------------------------------------------------------------------

private fun Context.registerIdleModeReceiver(onEnter: () -> Unit): BroadcastBuilder =
    BroadcastReceiversKt.createReceiverForAction(this, "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED") { onEnter() }

// -----------------------------------------------------------------------------
//  Utils
// -----------------------------------------------------------------------------

private val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager
