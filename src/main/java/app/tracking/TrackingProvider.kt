/*
 * Gives a single entry point over TrackingService and its controller for starting, reconnecting,
 * reconfiguring, ending and force-stopping sessions, and for watching their state. Starting and
 * reconnecting require the service state to be Idle. Ending, changing the config and reading
 * details require an active session, meaning a controller that reports it is tracking. Controller
 * results are Result values, and a Failure is rethrown here as its error, so callers see
 * exceptions.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.util.Log
import app.location.LocationException
import result.Failure
import app.tracking.upload.SessionUpdater
import com.evridex.personal_safety.rts.tracking.TrackingService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Provides main functionality regarding tracking service
 *
 */
object TrackingProvider {

    /**
     * Each collector gets the service's state mapped through TrackingStateMapper into this
     * object's own SessionState.
     */
    val stateFlow: Flow<SessionState> get() = TrackingService.state.map { TrackingStateMapper.mapState(it) }

    fun stopTrackingService(context: Context) {
        // The service is stopped only when it is not Idle, but TrackingController.reset runs in
        // either case.
        if (TrackingService.state.value != TrackingService.SessionState.Idle) {
            Log.w(TAG, "Force stopping current tracking service!")
            context.stopService(Intent(context, TrackingService::class.java))
        }
        TrackingController.reset()
    }

    fun getActiveSessionId(): String? {
        val controller = TrackingService.getControllerOrNull()
        // Returns null when no controller exists or the existing one is not tracking.
        return if (controller == null || !controller.isTracking()) null else controller.getSessionId()
    }

    suspend fun getSessionDetails(): SessionUpdater.QueueSnapshot? {
        if (getActiveSessionId() == null) {
            return null
        }
        // The controller is looked up a second time. If it disappeared after the session check,
        // the call throws IllegalStateException instead of returning null.
        return (TrackingService.getControllerOrNull()
            ?: throw IllegalStateException("No controller for service with an active session"))
            .fetchSessionState()
        }

    suspend fun startSession(context: Context, sessionId: String) {
        if (TrackingService.state.value != TrackingService.SessionState.Idle) {
            throw LocationException("A session is already in progress", LocationException.ErrorCode.SERVICE, null)
        }
        // Waits until the service has started and handed back its controller before asking it to
        // start the session.
        val trackingController = TrackingService.startSession(context).await()
        val startResult = trackingController.startSession(sessionId)
        // Any result other than Failure counts as success and returns normally.
        when (startResult) {
            is Failure-> throw startResult.error
            else -> {}
        }
    }

    suspend fun changeConfig() {
        if (getActiveSessionId() == null) {
            throw LocationException("There is no active session to change config", LocationException.ErrorCode.SERVICE, null)
        }
        (TrackingService.getControllerOrNull()
            ?: throw IllegalStateException("No controller for service with an active session")).refreshConfig()
    }

    /**
     * Uses the same Idle guard and service start as startSession, but resumes an existing session
     * id instead of starting a new one.
     */
    suspend fun reconnectSession(context: Context, sessionId: String) {
        if (TrackingService.state.value != TrackingService.SessionState.Idle) {
            throw LocationException("A session is already in progress", LocationException.ErrorCode.SERVICE, null)
        }
        val trackingController = TrackingService.startSession(context).await()
        val reconnectResult = trackingController.reconnectSession(sessionId)
        when (reconnectResult) {
            is Failure-> throw reconnectResult.error
            else -> {}
        }
    }

    /**
     * Like startSession, this throws LocationException when its precondition is not met. Here the
     * precondition is that a session is active.
     */
    suspend fun endSession() {
        if (getActiveSessionId() == null) {
            throw LocationException("There is no active session to end", LocationException.ErrorCode.SERVICE, null)
        }
        val endResult = (TrackingService.getControllerOrNull()
            ?: throw IllegalStateException("No controller for service with an active session")).endSession()
        when (endResult) {
            is Failure->throw endResult.error
            else -> {}
        }
    }

    /**
     * Inactive has no data, and Active carries the id of the tracked session.
     */
    sealed class SessionState {
        object Inactive : SessionState()
        data class Active(val sessionId: String) : SessionState()
    }

    private const val TAG = "Rts.TrackingProvider"
}
