package rts.scheduler

/** Runs the session's upload at an interval; one contract for the adaptive, alarm and coroutine schedulers. */
interface UpdateScheduler : AutoCloseable {
    val state: SchedulerState

    /** When the next run is due (elapsed realtime), -1 with none pending. */
    val nextRunAt: Long

    fun schedule(interval: Long, delay: Long)

    fun stop()

    sealed class SchedulerState {
        object IdleState : SchedulerState()
        class RunningState(val interval: Long) : SchedulerState()
    }
}
