package app.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineScope.startRepeatingJob(
    interval: Long,
    initialDelay: Long = 0,
    context: CoroutineContext = EmptyCoroutineContext,
    action: suspend () -> Unit
): Job =
    when {
        initialDelay <= 0 -> launch(context) { startRepeating(interval, action) }
        else -> {
            // Start lazily and kick the job off once the initial delay has passed
            val job: Job = launch(context, CoroutineStart.LAZY) { startRepeating(interval, action) }

            // The returned job is the lazy one, so cancelling it does not cancel this starter
            // coroutine before its delay ends.
            launch(context) {
                delay(initialDelay)
                job.start()
            }

            job
        }
    }

suspend fun repeatFor(duration: Long, interval: Long, block: suspend () -> Unit) =
    coroutineScope {
        require(duration > 0) { "Duration must be greater than 0" }
        // Example: duration 1000 and interval 300 start the block at 0, 300, 600 and 900, then the
        // timeout cancels the repeats and repeatFor returns.
        withTimeoutOrNull(duration) { startRepeating(interval, block) }
    }

suspend fun startRepeating(interval: Long, block: suspend () -> Unit) =
    coroutineScope {
        while (isActive) {
            // The block is launched without waiting for it, so the interval runs from start to
            // start and slow runs can overlap.
            launch { block() }
            delay(interval)
        }
    }
