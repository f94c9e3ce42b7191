/*
 * Runs a simulated progress ticker for one loading phase and publishes its values through a
 * replaying flow, until complete() stops the ticker and jumps to the phase's full weight. Call
 * start() before complete(). After complete(), the step can be started again, and the two
 * timestamps feed elapsedMillis.
 */
package app.loadprogress

import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed class LoadStep : LoadStepDurations {
    /**
     * Replaying one value with DROP_OLDEST means tryEmit never fails, and late collectors still
     * receive the latest progress.
     */
    private val mutableProgress =
        MutableSharedFlow<Double>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    open val progress: SharedFlow<Double> = mutableProgress.asSharedFlow()

    var currentProgress = 0.0
        private set

    private var job: Job? = null

    // Simulated progress: advances in random steps and stays below the step's full weight until complete() is called.
    private suspend fun emitProgressChangedEverySecond() {
        // A weight of 12 over 2.81 s gives about 4.27 units per simulated second.
        val weightPerSecond = fixedDurationWeight / totalDuration
        var timeSkipped = 0.0
        while (timeSkipped < totalDuration) {
            // Capped one unit below full weight, so a 12-unit step shows at most 11 until
            // complete().
            updateProgress((weightPerSecond * timeSkipped).coerceAtMost(fixedDurationWeight - 1))
            // Each pause lasts 400 to 849 ms, and the loop ends once their sum reaches
            // totalDuration.
            val delay = Random.nextLong(400, 850)
            timeSkipped += delay / 1000.0
            delay(delay)
        }
    }

    private fun updateProgress(value: Double) {
        currentProgress = value
        mutableProgress.tryEmit(currentProgress)
    }

    open suspend fun start() {
        require(job == null) { "Step is already running" }
        startTime = System.currentTimeMillis()
        // withContext waits for its launched child, so start() stays suspended until the loop ends
        // or complete() cancels the job from another coroutine.
        withContext(Dispatchers.Main) {
            job =
                launch {
                    emitProgressChangedEverySecond()
                }
        }
    }

    open suspend fun complete() {
        require(job != null) { "Step has not been started" }
        endTime = System.currentTimeMillis()
        job?.cancel()
        job = null
        updateProgress(fixedDurationWeight)
    }

    private var startTime = -1L
    private var endTime = -1L
    /**
     * Only meaningful after complete(). Before start() both times are -1, giving 0.
     */
    protected val elapsedMillis get() = endTime - startTime
}
