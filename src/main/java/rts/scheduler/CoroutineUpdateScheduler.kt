/*
 * Calls onInterval on a repeating coroutine job and holds a wake lock while the schedule runs.
 * schedule takes the lock, starts the job from startRepeatingJob with the given delay and
 * interval, then sets RunningState; stop and close both go through reset, which cancels the job,
 * returns to IdleState and releases the lock. An idle-mode watcher drops the lock when the device
 * idles and takes it back on leaving idle, but only while running. nextRunAt reports the next due
 * time on the elapsed-realtime clock, or -1 when nothing is pending.
 */
package rts.scheduler

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.device.WakeLockHelper
import app.device.startRepeatingJob
import app.device.watchIdleMode
import reporting.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import rts.scheduler.UpdateScheduler.SchedulerState

class CoroutineUpdateScheduler(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    private val onInterval: suspend () -> Unit,
) : UpdateScheduler {
    private var updateJob: Job? = null
    private var wakeLock: WakeLockHelper.WakeLockHandle? = null

    /**
     * Holds -1 while no job is pending, and otherwise a time from now(), so it is comparable only
     * with SystemClock.elapsedRealtime().
     */
    private var nextUpdateAt: Long = -1L

    override var state: SchedulerState = SchedulerState.IdleState
        private set

    override val nextRunAt: Long get() = nextUpdateAt

    // Hook up doze events
    private val dozeReceiver = hostContext.watchIdleMode { isIdle ->
        hostScope.launch {
            // The wake lock is released while the device idles and, while the scheduler runs, taken
            // again once it leaves idle mode.
            when (isIdle) {
                true -> releaseWakeLock()
                false -> if (state is SchedulerState.RunningState) acquireWakeLock()
            }
        }
    }

    override fun close() {
        dozeReceiver.close()
        reset()
    }

    override fun schedule(interval: Long, delay: Long) {
        acquireWakeLock()
        startUpdateIntervalJob(
            interval = interval,
            delay = delay,
        )
        state = SchedulerState.RunningState(interval)
    }

    override fun stop() {
        // Reject if already cancelled.
        if (state is SchedulerState.IdleState)
            return
        reset()
    }

    private fun reset() {
        // Stop loop
        cancelUpdateJob()
        state = SchedulerState.IdleState
        releaseWakeLock()
    }

    @Synchronized
    private fun acquireWakeLock() {
        // Closing any held handle first keeps at most one lock open, even when schedule runs twice
        // or several idle exits arrive.
        wakeLock?.close()
        wakeLock = WakeLockHelper("Rts.UpdateScheduler")
            .acquire(hostContext)
    }

    @Synchronized
    private fun releaseWakeLock() {
        wakeLock?.close()
        wakeLock = null
    }

    private fun startUpdateIntervalJob(interval: Long, delay: Long) {
        // Prevent duplicate loops.
        if (updateJob != null) {
            Log.w("Rts.UpdateScheduler", "Previous job is running. Cancelling previous job before starting new job")
            cancelUpdateJob()
        }

        // Until the first run, nextRunAt reports when that run is due.
        nextUpdateAt = now() + delay
        updateJob = hostScope.startRepeatingJob(
            interval = interval,
            initialDelay = delay,
        ) {
            try {
                // Set before onInterval runs, so a run starting at 10_000 with an interval of
                // 60_000 reports 70_000 while it works.
                nextUpdateAt = now() + interval
                onInterval.invoke()
            } catch (e: Exception) {
                // Errors from onInterval are logged and reported here instead of being thrown out
                // of the repeating block.
                Log.e("Rts.UpdateScheduler", "Unhandled error in UpdateScheduler loop", e)
                ErrorReporter
                    .instance.recordException(RuntimeException("Unhandled error in UpdateScheduler loop", e))
            }
        }
    }

    private fun cancelUpdateJob() {
        nextUpdateAt = -1L
        updateJob?.also {
            if (!it.isCompleted)
                it.cancel("Rts.UpdateScheduler: Disposing")
        }
        updateJob = null
    }

    private fun now() = SystemClock.elapsedRealtime()

}
