/*
 * Forwards every UpdateScheduler call to an inner scheduler chosen by upload capability. If both
 * UploadStatus flags are already true, it starts with the Alarm scheduler. Otherwise it starts
 * with the Coroutine scheduler and runs the missing checks in the background, switching to Alarm
 * if both flags end up true and carrying a running schedule across.
 */
package rts.scheduler

import android.content.Context
import android.os.SystemClock
import app.tracking.SchedulerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import upload.CapabilityChecks
import upload.UploadStatus

internal class AdaptiveUpdateScheduler(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    private val factory: SchedulerFactory
) : UpdateScheduler {

    private val checks = CapabilityChecks()
    /**
     * Declared before scheduler so its null initializer runs first and does not overwrite the Job
     * stored by createDefaultScheduler.
     */
    private var evaluation: Job? = null
    /**
     * Declared after checks because createDefaultScheduler may launch evaluateAndSwitch, which uses
     * checks.
     */
    private var scheduler: UpdateScheduler = createDefaultScheduler()

    private fun createDefaultScheduler(): UpdateScheduler =
        if (isReady()) createAlarmScheduler()
        else {
            evaluation = hostScope.launch { evaluateAndSwitch() }
            createCoroutineScheduler()
        }

    private suspend fun evaluateAndSwitch() {
        // coroutineScope returns only after both launched checks finish, so readiness is re-read
        // with their results.
        coroutineScope {
            if (UploadStatus.uploadReady != true) launch { checks.checkUploads(hostContext) }
            if (UploadStatus.periodicReady != true) launch { checks.checkPeriodic(hostContext) }
        }
        if (isReady()) switchScheduler(SchedulerType.Alarm)
    }

    private fun isReady(): Boolean {
        val uploadReady = UploadStatus.uploadReady
        val periodicReady = UploadStatus.periodicReady
        // A null flag means the capability is not yet known; only true for both counts as ready.
        return uploadReady != null && periodicReady != null && uploadReady && periodicReady
    }

    private fun switchScheduler(type: SchedulerType) {
        val next = factory.create(type)
        when (val state = state) {
            is UpdateScheduler.SchedulerState.RunningState -> {
                // Carry the remaining time of the running schedule over to the new scheduler
                val timeLeft = scheduler.nextRunAt - SystemClock.elapsedRealtime()
                scheduler.stop()
                next.schedule(state.interval, timeLeft)
            }
            else -> {}
        }
        // The old scheduler is closed whether or not it was running.
        scheduler.close()
        scheduler = next
    }

    private fun createAlarmScheduler() = factory.create(SchedulerType.Alarm)

    private fun createCoroutineScheduler() = factory.create(SchedulerType.Coroutine)

    override fun close() {
        // Cancelled first so a pending evaluation is stopped before the current scheduler is
        // closed.
        evaluation?.cancel()
        scheduler.close()
        checks.close()
    }

    override fun schedule(start: Long, delay: Long) =
        scheduler.schedule(start, delay)

    override fun stop() =
        scheduler.stop()

    override val nextRunAt: Long
        get() = scheduler.nextRunAt

    override val state: UpdateScheduler.SchedulerState
        get() = scheduler.state

}
