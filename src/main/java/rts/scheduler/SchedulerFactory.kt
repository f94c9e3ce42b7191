/*
 * Builds the upload scheduler for a session from a SchedulerType. The no-argument create reads the
 * scheduler code stored in TrackingPrefs and uses Adaptive when none is stored. The alarm and
 * coroutine schedulers receive onInterval directly, while the adaptive one receives this factory
 * instead.
 */
package rts.scheduler

import android.content.Context
import app.tracking.SchedulerType
import app.tracking.TrackingPrefs
import kotlinx.coroutines.CoroutineScope

/** Creates the update scheduler the user chose (setSchedulerType), adaptive by default. */
class SchedulerFactory(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    private val onInterval: suspend () -> Unit,
) {
    fun create(): UpdateScheduler =
        create(TrackingPrefs.INSTANCE.scheduler?.let { SchedulerType.fromCode(it) } ?: SchedulerType.Adaptive)

    fun create(type: SchedulerType): UpdateScheduler = when (type) {
        SchedulerType.Adaptive -> AdaptiveUpdateScheduler(hostContext, hostScope, this)
        SchedulerType.Alarm -> AlarmManagerScheduler(hostContext, hostScope, "Uploader", onInterval)
        SchedulerType.Coroutine -> CoroutineUpdateScheduler(hostContext, hostScope, onInterval)
    }
}
