package alarm

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.device.CloseOnce
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.TimeUnit
import app.device.BroadcastReceiversKt.createReceiverForAction

/**
 * The [TickEvaluator] class is responsible for evaluating the capability of a Broadcast Receiver to pick a time tick at a specified interval.
 *
 * @param context The application context used to register the broadcast receiver.
 * @property intervalMinutes The number of minute ticks to collect before evaluating the results.
 */
internal class TickEvaluator(context: Context, val intervalMinutes: Int) : CapabilityEvaluator() {
    private val timestamps: MutableList<Long> = mutableListOf()

    /**
     * Ticks arrive at most once a minute, so collection takes about intervalMinutes minutes.
     */
    private val receiver: AutoCloseable = createReceiverForAction(context, Intent.ACTION_TIME_TICK) {
        timestamps.add(elapsedRealtime())
        if (timestamps.size >= intervalMinutes) {
            finishEvaluation()
        }
    }

    private val result = TaskCompletionSource<Boolean>()

    private val resource = CloseOnce {
        receiver.close()
    }

    /**
     * Evaluates the ability to receive time ticks at the specified interval.
     */
    override suspend fun evaluate(): Boolean = runCatching {
        // Add timeout for the evaluation
        val timeout = TimeUnit.MINUTES.toMillis(intervalMinutes * 2L) + 5000
        // Allows two minutes per expected tick plus 5 s, for example 3 ticks give 365000 ms; a
        // timeout or any failure yields false.
        withContext(Dispatchers.Default) {
            withTimeout(timeout) {
                result.task.await()
            }
        }
    }.getOrDefault(false)

    override fun close() = resource.close()

    private fun elapsedRealtime() = SystemClock.elapsedRealtime()

    private fun finishEvaluation() {
        receiver.close()
        // Averaged offset of the ticks must stay below two minutes
        val result = (timestamps.sum() - timestamps[0] * timestamps.size - (timestamps.size - 2) * 60_000) / timestamps.size < TimeUnit.MINUTES.toMillis(2)
        this.result.trySetResult(result)
    }
}
