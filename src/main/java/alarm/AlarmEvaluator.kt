package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import app.device.Base62Encoder
import app.device.CloseOnce
import app.device.PendingIntentFlags
import app.device.BroadcastReceiversKt.createReceiverForAction
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Evaluates the capability of receiving alarms by exact alarms at a specified interval.
 *
 * @param context The application context used to interact with the alarm manager.
 * @param intervalMillis The interval at which alarms should be triggered.
 * @param maxSamples The maximum number of alarms to trigger before evaluating the results.
 * @param toleranceMillis The tolerance for the interval time between alarms.
 */
internal class AlarmEvaluator(private val context: Context, val intervalMillis: Long, val maxSamples: Int, private val toleranceMillis: Long) : CapabilityEvaluator() {
    private val timestamps: MutableList<Long> = mutableListOf()

    /**
     * The random suffix makes the action, and so the request code, distinct per instance, so two
     * evaluators never replace each other's alarm.
     */
    private val action = "com.example.personal_safety.alarm.capabilityTest-$intervalMillis-${Base62Encoder.INSTANCE.randomString(4)}"

    private val receiver = createReceiverForAction(context, action) {
        timestamps.add(elapsedRealtime())
        if (timestamps.size >= maxSamples) {
            finishEvaluation()
        } else {
            // Schedule next alarm aligned to a whole second
            val nextTime = elapsedRealtime() + intervalMillis - elapsedRealtime() % 1000
            scheduleAlarm(nextTime)
        }
    }

    private var nextTrigger = elapsedRealtime()

    private val requestCode by lazy { action.hashCode() }

    private val result = TaskCompletionSource<Boolean>()

    private val resource = CloseOnce {
        cancelAlarm()
        receiver.close()
    }

    /**
     * Sampling starts at construction, before evaluate is called, while its timeout counts from
     * evaluate.
     */
    init {
        // Schedule the first alarm
        scheduleAlarm(elapsedRealtime() + intervalMillis)
    }

    /**
     * Evaluates the ability to receive alarms at the specified interval.
     */
    override suspend fun evaluate(): Boolean = runCatching {
        // Timeout for the evaluation
        val timeout = maxSamples * (intervalMillis + toleranceMillis)
        // Timeout is maxSamples * (interval + tolerance), for example 5 * (1000 + 200) = 6000 ms;
        // a timeout or any failure yields false.
        withContext(Dispatchers.Default) {
            withTimeout(timeout) {
                result.task.await()
            }
        }
    }.getOrDefault(false)

    override fun close() = resource.close()

    private fun cancelAlarm() {
        val pendingIntent = createPendingIntent()
        // Same action and request code as scheduleAlarm, so this matches the pending alarm.
        alarmManagerOf(context).cancel(pendingIntent)
        pendingIntent?.cancel()
    }

    private fun finishEvaluation() {
        receiver.close()
        // The average time between the samples must stay within interval plus tolerance
        val result = (timestamps.last() - timestamps[0]) / (timestamps.size - 1) < intervalMillis + toleranceMillis
        this.result.trySetResult(result)
    }

    private fun alarmManagerOf(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun elapsedRealtime() = SystemClock.elapsedRealtime()

    private fun createPendingIntent(flags: Int = PendingIntent.FLAG_UPDATE_CURRENT) = PendingIntent.getBroadcast(
        context, requestCode, Intent(action).apply {
            setPackage(context.packageName)
            // Foreground broadcasts get delivery priority, so the recorded times stay close to the
            // alarm times.
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        }, flags or PendingIntentFlags.getImmutableFlag()
    )

    private fun scheduleAlarm(time: Long) {
        nextTrigger = time
        val alarmManager = alarmManagerOf(context)
        val pendingIntent = createPendingIntent()!!
        // Cancel any existing alarm
        alarmManager.cancel(pendingIntent)
        // Set the exact alarm
        AlarmManagerCompat.setExact(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent)
    }
}
