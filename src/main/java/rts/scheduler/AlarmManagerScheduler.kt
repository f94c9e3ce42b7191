package rts.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import app.device.Base62Encoder
import app.device.PendingIntentFlags
import app.device.WakeLockHelper
import app.device.BroadcastReceiversKt.createReceiverForAction
import app.device.observeLightDoze
import app.device.runWhenNotIdle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rts.scheduler.UpdateScheduler.SchedulerState

class AlarmManagerScheduler(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    taskId: String,
    private val onInterval: suspend () -> Unit,
) : UpdateScheduler {
    private val tag = "Rts.AlarmManagerScheduler[$taskId]"
    private var timeTickReceiver: AutoCloseable? = null

    private val action =
        "com.example.personal_safety.rtsTracking.updateScheduler-${Base62Encoder.INSTANCE.randomString(4)}"
    private var nextTriggerAt: Long = -1

    override var state: SchedulerState = SchedulerState.IdleState
        private set

    override val nextRunAt: Long get() = nextTriggerAt

    private val alarmReceiver = createReceiverForAction(hostContext, action) { launchOnTrigger("Alarm") }.addFilter { state is SchedulerState.RunningState }

    // Hook up doze events
    private val lightDozeJob = hostContext.observeLightDoze(
        enter = {
            // First check time elapsed and fire immediately if passed (once)
            hostScope.launch { checkAndEvaluate() }
            // Then hook into Time Tick to catch up on lost ticks in light device idle mode
            timeTickReceiver = createReceiverForAction(hostContext, Intent.ACTION_TIME_TICK) {
                val now = now()
                // 5 seconds before interval is okay to trigger.
                if (now + 5000 >= nextRunAt)
                    launchOnTriggerFromTick()
            }
        },
        exit = {
            timeTickReceiver?.close()
            checkAndEvaluate()
        },
    ).addFilter { state is SchedulerState.RunningState }

    private val dozeJob = hostContext.runWhenNotIdle { checkAndEvaluate() }.addFilter { state is SchedulerState.RunningState }

    override fun close() {
        timeTickReceiver?.close()
        alarmReceiver.close()
        lightDozeJob.close()
        dozeJob.close()
        cancelAlarm()
    }

    override fun schedule(interval: Long, delay: Long) {
        val triggerAt = now() + delay
        scheduleAlarm(triggerAt)
        // Set after arming, because every receiver filters on RunningState and ignores events
        // while idle.
        state = SchedulerState.RunningState(interval)
    }

    override fun stop() {
        // Makes stop idempotent, so a second call does nothing.
        if (state is SchedulerState.IdleState)
            return
        cancelAlarm()
        state = SchedulerState.IdleState
    }

    private fun cancelAlarm() {
        val pendingIntent = createPendingIntent()
        getAlarmManager().cancel(pendingIntent!!)
        pendingIntent?.cancel()
        nextTriggerAt = -1
    }

    private fun checkAndEvaluate() {
        if (state is SchedulerState.IdleState)
            return
        val now = now()
        // An overdue trigger runs now and re-arms itself; otherwise the alarm is set again for the
        // stored time.
        if (now >= nextRunAt)
            launchOnTrigger("Evaluate")
        else
            scheduleAlarm(nextRunAt)
    }

    private fun createPendingIntent(flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? {
        val intent = Intent(action).apply {
            setPackage(hostContext.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return PendingIntent.getBroadcast(
            /* context = */ hostContext,
            /* requestCode = */ 2_000,
            /* intent = */ intent,
            /* flags = */ flags or PendingIntentFlags.getImmutableFlag(),
        )
    }

    private fun scheduleAlarm(triggerAt: Long) {
        // Stored before arming, because nextRunAt and the doze checks read this as the pending
        // trigger time.
        nextTriggerAt = triggerAt
        val alarmManager = getAlarmManager()
        val pendingIntent = createPendingIntent()!!
        // Clears any alarm already set for this intent before the new time is set.
        alarmManager.cancel(pendingIntent)
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAt,
            pendingIntent,
        )
    }

    private fun getAlarmManager() = hostContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun now() = SystemClock.elapsedRealtime()

    private fun launchOnTrigger(reason: String) = hostScope.launch {
        // The wake lock is held for at most 10 seconds and released when the block ends.
        WakeLockHelper(tag).acquireWithTimeout(hostContext, 10_000).use {
            // Read once so both checks see the same state.
            val curState = state
            // Ensure running state so it doesn't trigger after shutting down.
            if (curState is SchedulerState.IdleState)
                return@use
            if (curState is SchedulerState.RunningState) {
                // Always schedule another timer for polling.
                val nextTrigger = now() + curState.interval - now() % 1_000L
                // Armed before onInterval, so the next alarm is already set if the callback is
                // slow or throws.
                scheduleAlarm(nextTrigger)
                onInterval()
            }
        }
    }

    /** Postpones the runner to keep within the [hostScope] lifecycle and adds a delay to
     * ensure no overlap with the runner. */
    private fun launchOnTriggerFromTick() = hostScope.launch {
        // Waits one second, then runs only if the trigger time is still at most 5 seconds away (a
        // run in the meantime has moved it a whole interval on).
        delay(1_000)
        val now = now()
        if (now + 5000 >= nextRunAt)
            launchOnTrigger("Tick")
    }

}
