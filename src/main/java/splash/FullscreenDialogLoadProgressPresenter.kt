/*
 * Shows and hides one full-screen splash dialog as a progress indicator, driven through the
 * ProgressPresenter calls. show and close each launch a coroutine in the given scope, which
 * switches to the main dispatcher to create, show or dismiss the dialog. The dialog reference
 * lives in the companion object, so all presenter instances share it, and a show while one is
 * visible is ignored. Each show also schedules its own dismissal after the timeout.
 */
package splash

import android.app.Activity
import app.loadprogress.ProgressPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("SameParameterValue")
class FullscreenDialogLoadProgressPresenter(
    private val activity: Activity,
    private val scope: CoroutineScope,
) : ProgressPresenter {

    companion object {
        private var dialog: SplashScreenDialog? = null
        val isShowing: Boolean
            get() = dialog?.isShowing ?: false
    }

    private suspend fun removeSplashScreenAsync() {
        if (!isShowing) return
        withContext(Dispatchers.Main) {
            dialog?.dismiss()
            dialog = null
        }
    }

    private fun getTimeoutMillis() = 30_000
    private fun getMinProgress() = 0
    private suspend fun showSplashScreenAsync(closeAfterDelay: Boolean) {
        val timeoutMillis = getTimeoutMillis()
        // With the current values the auto-close delay is 30_000 - 0 = 30000 ms, and coerceAtLeast
        // keeps it from going below zero.
        val delayMillis = (timeoutMillis - getMinProgress()).coerceAtLeast(0)
        if (activity.isFinishing) return
        if (isShowing) return
        if (timeoutMillis <= 0 && closeAfterDelay) return
        withContext(Dispatchers.Main) {
            dialog = createDialog(activity)
            dialog?.show()
            if (closeAfterDelay) {
                // The timed close runs in its own coroutine so show does not wait; if close
                // already removed the dialog, the later removal finds isShowing false and returns.
                scope.launch {
                    delay(delayMillis.toLong())
                    removeSplashScreenAsync()
                }
            }
        }
    }

    private fun createDialog(activity: Activity) =
        SplashScreenDialog(activity)

    override fun show(text: String) {
        scope.launch {
            showSplashScreenAsync(true)
        }
    }

    override fun dismiss() {
        close()
    }

    override fun updateText(text: String) {
        dialog?.setSplashText(text)
    }

    override fun close() {
        scope.launch {
            removeSplashScreenAsync()
        }
    }

    override fun cancel() {}

    override fun onDestroy() {}
}
