/*
 * Turns the progress of two load steps into a single "Loading - N%" message on a shared flow that
 * replays its latest value to new subscribers. init must run first so that each step's progress
 * updates trigger a message. Then start, mainActivityComplete and webAppLoadComplete move the
 * steps forward, in that order, on a main-dispatcher scope. offerMessage writes any text into the
 * same flow.
 */
package app.loadprogress

import app.device.CoroutineScopes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object IonicAppLoadProgressProvider {
    private val appScope = CoroutineScopes.createScope("appLoader", Dispatchers.Main)
    /**
     * With replay 1, a late subscriber still receives the latest message, and because DROP_OLDEST
     * is set, tryEmit never suspends or fails.
     */
    private val progressFlow = MutableSharedFlow<String>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val progressMessages = progressFlow.asSharedFlow()
    /**
     * Once the scope is cancelled, any later launch from it is cancelled immediately.
     */
    fun disposeScope() = appScope.cancel("Dispose")
    val scope get() = appScope
    private fun emitProgress() {
        // The text reads both steps' current values, so an update from either step refreshes the
        // combined percentage, and toInt drops any fraction.
        val progress = "Loading  -  ${(MainActivityLoadStep.currentProgress + WebAppLoadStep.currentProgress).toInt()}%"
        progressFlow.tryEmit(progress)
    }

    fun init() {
        // The two collectors run as separate children, so one step's flow cannot block the
        // other's.
        this@IonicAppLoadProgressProvider.appScope.launch(Dispatchers.IO) {
            launch {
                MainActivityLoadStep.progress.collect { this@IonicAppLoadProgressProvider.emitProgress() }
            }
            launch {
                WebAppLoadStep.progress.collect { this@IonicAppLoadProgressProvider.emitProgress() }
            }
        }
    }

    fun start() = appScope.launch { MainActivityLoadStep.start() }
    /**
     * Both steps run in one coroutine, so the web step starts only after the main activity step
     * has completed.
     */
    fun mainActivityComplete() = appScope.launch {
        MainActivityLoadStep.complete()
        WebAppLoadStep.start()
    }

    fun webAppLoadComplete() = appScope.launch {
        WebAppLoadStep.complete()
    }
    fun offerMessage(msg: String) = progressFlow.tryEmit(msg)
}
