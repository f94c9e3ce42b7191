/*
 * Forwards the tracking session state to listeners as JSON events that carry isActive and
 * sessionId. Once listening starts, it collects the tracking provider's state flow in the given
 * scope. An Active state emits its session id, and an Inactive state emits a null session id.
 */
package com.evridex.personal_safety.rts

import androidx.annotation.Keep
import channel.LifecycleEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.tracking.TrackingProvider

internal class OnTrackingStateChanged :
    LifecycleEvents("Rts.TrackingPlugin", "OnTrackingStateChanged"), EventReceiver {

    override fun onStop() = Unit

    fun notifyTrackingStopped() {
        sendEvent(isActive = false, sessionId = null)
    }

    fun notifyTrackingStarted(sessionId: String) {
        sendEvent(isActive = true, sessionId = sessionId)
    }

    private fun sendEvent(isActive: Boolean, sessionId: String?) {
        emit(EventData(isActive, sessionId).toJson())
    }

    override fun onListen(scope: CoroutineScope) {
        scope.launch {
            // stateIn suspends until the first value arrives, so the current state is emitted as
            // soon as listening starts. Because it is a StateFlow, consecutive equal states are
            // not re-emitted, and collection lasts until the scope is cancelled.
            TrackingProvider.stateFlow.stateIn(scope).collect { state ->
                when (state) {
                    is TrackingProvider.SessionState.Inactive -> {
                        notifyTrackingStopped()
                    }

                    is TrackingProvider.SessionState.Active -> {
                        notifyTrackingStarted(state.sessionId)
                    }
                }
            }
        }
    }

    @Keep
    private class EventData(val isActive: Boolean, val sessionId: String?) {

        fun toJson(): JSONObject {
            val map = mapOf("isActive" to isActive, "sessionId" to sessionId)
            return JSONObject(map)
        }

    }

}
