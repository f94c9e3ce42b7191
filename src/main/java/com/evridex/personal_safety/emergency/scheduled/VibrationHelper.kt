/*
 * Vibrates the device in a repeating on/off alarm pattern until `cancel` is called. It caches one
 * system `Vibrator`, created on first use, and chooses the API-specific way to get and drive it.
 */
package com.evridex.personal_safety.emergency.scheduled

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object VibrationHelper {
    /**
     * The first value is the delay before starting. After that the vibrator runs 500 ms on and 500
     * ms off, which gives a one-second cycle.
     */
    private val pattern = longArrayOf(
        0, // Start immediately
        500, 500
    )
    private var vibrator: Vibrator? = null
    /**
     * An index of 0 restarts the waveform at its first element, so the pattern loops with no end
     * until it is cancelled.
     */
    private const val repeatIndex = 0
    private val defaultAttribute =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

    @Suppress("Deprecation")
    private fun Context.getVibrator(): Vibrator {
        // On API 31 and above the vibrator comes from `VibratorManager`; older versions use the
        // deprecated `VIBRATOR_SERVICE`.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager: VibratorManager =
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private fun Context.initVibrator() {
        vibrator = getVibrator()
    }

    fun vibrate(context: Context, attributes: AudioAttributes = defaultAttribute) {
        // The vibrator is looked up only when none is cached, including after `cancel` has cleared
        // it.
        if (vibrator == null) context.initVibrator()

//  For API 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator!!.vibrate(
                VibrationEffect.createWaveform(pattern, repeatIndex),
                attributes
            )
        }
// For API below 26
        else {
            vibrator!!.vibrate(pattern, repeatIndex, attributes)
        }
    }

    fun cancel() {
        vibrator?.cancel()
        // Clearing the cache makes the next `vibrate` fetch the vibrator again.
        vibrator = null
    }
}
