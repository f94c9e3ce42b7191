/*
 * Shows a fullscreen progress dialog while the web app loads and updates its text with status
 * messages sent from JavaScript. JavaScript actions never touch the dialog directly: `setStatus`
 * hands messages to `IonicAppLoadProgressProvider`, and a main-thread coroutine started at
 * initialization collects `progressMessages` and passes each one to the presenter. `rootPageReady`
 * stops that coroutine and closes the dialog, and `informPlatformReady` tells the provider that
 * loading has finished. Pause, resume and destroy callbacks forward to the presenter, and
 * `onDestroy` also disposes the provider's shared coroutine scope last.
 */
package com.evridex.personal_safety.core.loadProgress

import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin.ExecutionThread
import com.evridex.core.util.cordova.BaseCordovaPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.cordova.CallbackContext
import splash.FullscreenDialogLoadProgressPresenter
import app.loadprogress.IonicAppLoadProgressProvider
import app.loadprogress.ProgressPresenter

/**
 * This Plugin is responsible for showing a fullscreen progress dialog where the
 * dialog text can be progressively changed during the app load process.
 */
class IonicAppLoadProgressPlugin : BaseCordovaPlugin() {

    // ////////////////////////////////////////////////
    // Actions
    // ////////////////////////////////////////////////
    @CordovaMethod(ExecutionThread.WORKER)
    private fun setStatus(status: String, context: CallbackContext) {
        // The message goes to the provider, not the presenter; it reaches the dialog only through
        // the collector started in `registerStatusChangeListener`, and only while that job is
        // active.
        IonicAppLoadProgressProvider.offerMessage(status)
        context.success()
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun rootPageReady(context: CallbackContext) {
        // Success is reported before teardown. After `destroy` cancels the collector, later
        // `setStatus` calls still succeed but no longer change the dialog text.
        context.success()
        destroy()
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun informPlatformReady(context: CallbackContext) {
        context.success()
        IonicAppLoadProgressProvider.webAppLoadComplete()
    }
    // ////////////////////////////////////////////////
    // End Actions
    // ////////////////////////////////////////////////

    // ////////////////////////////////////////////////
    // Lifecycle callbacks
    // ////////////////////////////////////////////////
    override fun pluginInitialize() {
        super.pluginInitialize()

        // This must run before `showSplashScreen` because it assigns the lateinit
        // `loadProgressPresenter` that the splash coroutine reads; reading it before assignment
        // throws `UninitializedPropertyAccessException`.
        registerStatusChangeListener()
        showSplashScreen()
    }

    override fun onPause(multitasking: Boolean) {
        super.onPause(multitasking)
        loadProgressPresenter.onDestroy()
    }

    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)

        loadProgressPresenter.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // `destroy` may already have run from `rootPageReady`, so here it can run a second time.
        // The provider scope is disposed last, after the presenter that was built with that scope.
        destroy()
        loadProgressPresenter.dismiss()
        IonicAppLoadProgressProvider.disposeScope()
    }
    // ////////////////////////////////////////////////
    // End Lifecycle callbacks
    // ////////////////////////////////////////////////

    private fun destroy() {
        statusChangeListener.cancel("Destroy")
        loadProgressPresenter.close()
    }

    // ////////////////////////////////////////////////
    // View Props
    // ////////////////////////////////////////////////
    private lateinit var loadProgressPresenter: ProgressPresenter
    /**
     * This is the collector coroutine that forwards progress messages; cancelling it stops all
     * further dialog text updates.
     */
    private lateinit var statusChangeListener: Job
    // ////////////////////////////////////////////////
    // End View Props
    // ////////////////////////////////////////////////

    /**
     * Show a progress dialog almost immediately.
     */
    private fun showSplashScreen() {
        // The work is launched on `Default` and switches to `Main`, so `show` always runs on the
        // UI thread.
        IonicAppLoadProgressProvider.scope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) {
                loadProgressPresenter.show("Please wait...")
            }
        }
    }

    /**
     * Whenever a status message is emitted, pass it to the progress dialog to update
     * the text of the dialog.
     */
    private fun registerStatusChangeListener() {
        loadProgressPresenter = FullscreenDialogLoadProgressPresenter(
            activity = this.activity,
            scope = IonicAppLoadProgressProvider.scope
        )
        // `collect` suspends for as long as the flow keeps emitting, so this job stays alive until
        // it is cancelled in `destroy` or the scope is disposed.
        statusChangeListener =
            IonicAppLoadProgressProvider.scope.launch(Dispatchers.Main) {
                IonicAppLoadProgressProvider.progressMessages.collect {
                    loadProgressPresenter.updateText(it)
                }
            }
    }
}
