/*
 * Shows a message as repeated long toasts until a duration passes, with at most one sequence
 * current. show builds a handle whose coroutine starts on construction, closes the previous
 * handle, and returns the new one for early stopping.
 */
package app.toast

import android.content.Context
import android.widget.Toast
import app.device.CoroutineScopes
import app.device.repeatFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ToastUtil {

    private var current: AutoCloseable? = null

    private val scope = CoroutineScopes.createScope("toaster", Dispatchers.Default)

    fun show(context: Context, msg: String, duration: Long): AutoCloseable {
        // Zero or negative durations throw before any toast starts.
        require(duration > 0) { "Duration must be greater than 0" }
        return ToastHandle(duration, context, msg)
            .also { current?.close() }
            .also { current = it }
    }

    private class ToastHandle(
        private val duration: Long,
        context: Context,
        msg: String
    ): AutoCloseable {

        private val startTime = System.currentTimeMillis()
        private var toast: Toast? = null

        // Re-shows the toast every 2.5 s until the requested duration has passed
        private val job = scope.launch(Dispatchers.Default) {
            repeatFor(duration, 2500) {
                withContext(Dispatchers.Main.immediate) {
                    // Cancelling first keeps only one toast from this handle on screen.
                    toast?.cancel()
                    toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)

                    toast?.show()
                }
            }
        }

        override fun close() {
            if (job.isActive) {
                job.cancel()
            }
            // Toast work runs on the main dispatcher, so the last toast's cancellation is posted
            // there rather than done on the caller's thread.
            toast?.also {
                scope.launch(Dispatchers.Main.immediate) {
                    it.cancel()
                }
            }
        }
    }
}
