/*
 * Acquires Android wake locks for a caller identified by a log tag and returns a closeable handle.
 * Both public methods funnel into one routine that logs the power-saving state, checks the level
 * is supported, then creates the lock and acquires it indefinitely or for a set time. Failures go
 * to the error reporter, so a handle always comes back, though its lock may be null.
 */
package app.device

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log
import reporting.ErrorReporter

class WakeLockHelper(private val logTag: String) {

    /**
     * Acquires a wake lock with [PowerManager.PARTIAL_WAKE_LOCK] by default
     */
    fun acquire(appContext: Context, lvl: Int = PowerManager.PARTIAL_WAKE_LOCK): WakeLockHandle {
        return acquireWakeLock(appContext, Timeout.NoTimeout, lvl)
    }

    /**
     * Acquires a wake lock with [PowerManager.PARTIAL_WAKE_LOCK] by default for a [timeout] in Millis
     */
    fun acquireWithTimeout(
        appContext: Context,
        timeout: Long,
        lvl: Int = PowerManager.PARTIAL_WAKE_LOCK
    ): WakeLockHandle {
        // The timeout is passed on unchanged in milliseconds; for example 5000 holds the lock for
        // at most five seconds and is logged as 5000ms.
        return acquireWakeLock(appContext, Timeout.FixedTimeout(timeout), lvl)
    }

    private fun acquireWakeLock(ctx: Context, timeout: Timeout, lvl: Int): WakeLockHandle {
        logD(logTag) { "Acquiring wake lock [timeout: $timeout]" }
        val pm = ctx.powerManager()
        pm.logPowerState()

        // Stays null when the level is unsupported or creation throws; the returned handle then
        // has nothing to release.
        var wakeLock: PowerManager.WakeLock? = null

        // Failures while creating or acquiring the lock are reported instead of thrown.
        try {
            if (pm.isWakeLockLevelSupported(lvl)) {
                // The tag joins a fixed prefix with this helper's log tag, so locks from different
                // helpers can be told apart.
                wakeLock = pm.newWakeLock(lvl, "com.example.app:$logTag")

                when (timeout) {
                    is Timeout.NoTimeout -> {
                        wakeLock.acquire()
                    }

                    is Timeout.FixedTimeout -> {
                        wakeLock.acquire(timeout.millis)
                    }
                }

            } else {
                Log.w(logTag, "Wake lock level is not supported [lvl: $lvl]")
            }
        } catch (t: Exception) {
            ErrorReporter.instance.report(t)
        }

        return WakeLockHandle(logTag, wakeLock)
    }

    private sealed class Timeout {
        object NoTimeout : Timeout() {
            override fun toString(): String = "Never"
        }

        class FixedTimeout(val millis: Long) : Timeout() {
            override fun toString(): String = "${millis}ms"
        }
    }

    class WakeLockHandle(
        private val tag: String,
        private val lock: PowerManager.WakeLock?
    ) : AutoCloseable {
        override fun close() {
            if (lock?.isHeld == true) {
                release()
            }
        }

        fun release() {
            fun PowerManager.WakeLock.actuallyRelease() {
                // Checking isHeld first makes a release after a timed lock has expired, or a
                // second release, do nothing.
                if (isHeld) {
                    release()
                }
            }

            lock?.actuallyRelease()
        }
    }

    companion object {

    }

    /*
     * Utils
     */
    private fun PowerManager.logPowerState() {
        // Below API 23 doze is logged as false, and below API 28 the location mode is logged as
        // -1.
        val isDoze = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDeviceIdleMode
        val isPowerSaving = isPowerSaveMode
        val locationMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationPowerSaveMode else -1
        logD(logTag) { "Power saving modes ([isDoze: $isDoze] [powerSaving: $isPowerSaving] [locationPower: $locationMode])" }
    }

    private fun Context.powerManager(): PowerManager =
        getSystemService(Context.POWER_SERVICE) as PowerManager
}
