package app.tracking.upload

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Upload settings of a session: the sync interval in ms. */
data class SessionConfig(val interval: Long)

/** The three ways a session write fails; SessionUpdater turns them into handler calls. */
interface SessionErrorHandler {
    fun onSegmentCreateError(e: Throwable, sessionId: String, segmentId: String)

    fun onSegmentWriteError(e: Throwable, sessionId: String, segmentId: String)

    fun onSessionWriteError(e: Throwable, sessionId: String, segmentId: String)
}

fun completedTask(): Task<Void> = Tasks.forResult(null)
