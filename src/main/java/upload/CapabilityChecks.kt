package upload

import alarm.AlarmEvaluator
import alarm.CapabilityEvaluator
import alarm.TickEvaluator
import android.content.Context

/** Whether exact alarms and time ticks arrive on time on this device; null until checked. */
object UploadStatus {
    @Volatile
    var uploadReady: Boolean? = null

    @Volatile
    var periodicReady: Boolean? = null
}

/** Runs the evaluators that fill UploadStatus; close() stops those still running. */
class CapabilityChecks : AutoCloseable {
    private val running = mutableListOf<CapabilityEvaluator>()

    suspend fun checkUploads(context: Context) {
        UploadStatus.uploadReady = evaluate(AlarmEvaluator(context, 60_000L, 5, 5_000L))
    }

    suspend fun checkPeriodic(context: Context) {
        UploadStatus.periodicReady = evaluate(TickEvaluator(context, 3))
    }

    private suspend fun evaluate(evaluator: CapabilityEvaluator): Boolean {
        synchronized(running) { running.add(evaluator) }
        return evaluator.use { it.evaluate() }
    }

    override fun close() = synchronized(running) { running.forEach { it.close() } }
}
