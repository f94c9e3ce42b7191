/*
 * A controller holds one session at a time in five fields: sessionId, the SessionUpdater, the
 * location provider, the job that waits for a reconnect's first fix, and the watchers list.
 * isTracking depends only on the updater. startSession and reconnectSession open a session;
 * endSession, a gone session and a failed open all run clear, which also erases the saved id.
 * close releases the same objects but keeps the saved id for resumeSession. The end-session
 * receiver is registered when the controller is built and is unregistered only in close.
 */
package app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.device.BatteryMonitor
import app.device.BroadcastReceiversKt
import app.device.LocationUtil
import app.device.watchIdleMode
import app.emergency.AuthStateWatcher
import app.emergency.EmergencyListener
import app.emergency.SessionListener
import app.emergency.callback.AuthHandler
import app.emergency.callback.SessionHandler
import app.emergency.callback.TrackingEventHandler
import app.location.LocationException
import app.tracking.location.ChangeableLocationProvider
import app.tracking.upload.SessionUpdater
import com.evridex.personal_safety.rts.model.Event
import events.SessionEndedEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import result.Failure
import result.Result
import result.Success

/**
 * The core of a tracking session, hosted by TrackingService: it opens the session's uploader
 * (SessionUpdater), hands the location provider's fixes and the device's battery, idle, location
 * setting and emergency signals to a TrackingEventHandler, stops when the session is finished or
 * terminated elsewhere or the user signs out, and ends, reconnects or reconfigures the session.
 * The session id is kept in TrackingPrefs so a restarted service can resume it.
 */
class TrackingController(private val host: TrackingHost) : AutoCloseable {
    private val context: Context = host.context
    private var sessionUpdater: SessionUpdater? = null
    private var provider: ChangeableLocationProvider? = null
    private var locationJob: Job? = null
    /**
     * Each listener and receiver created by watch goes here, so stopLocations can close them all
     * and start the next session with an empty list.
     */
    private val watchers = mutableListOf<AutoCloseable>()
    private var sessionId: String? = null
    /**
     * Registration as not exported means only broadcasts sent within this app reach the receiver.
     */
    private val endSessionReceiver = EndSessionReceiver().also {
        ContextCompat.registerReceiver(context, it, IntentFilter(EndSessionReceiver.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * True from the moment open stores the updater, before any fix arrives, until clear or close
     * drops it.
     */
    fun isTracking(): Boolean = sessionUpdater != null

    /**
     * An empty string when no session is open.
     */
    fun getSessionId(): String = sessionId ?: ""

    suspend fun startSession(id: String): Result<Unit, Throwable> = open(id, false)

    /**
     * The same as startSession, except that the handler is created only after the provider's first
     * fix.
     */
    suspend fun reconnectSession(id: String): Result<Unit, Throwable> = open(id, true)

    /** Reconnects the session saved in TrackingPrefs, as after the service was restarted. */
    suspend fun resumeSession(): Result<Unit, Throwable> {
        // A repeated resume while tracking succeeds at once and leaves the running session as it
        // is.
        if (isTracking()) return Success(Unit)
        val saved = TrackingPrefs.INSTANCE.sessionId
            ?: return Failure(LocationException("There is no session to resume", LocationException.ErrorCode.SERVICE, null))
        return reconnectSession(saved)
    }

    private suspend fun open(id: String, reconnect: Boolean): Result<Unit, Throwable> = try {
        // The config is fetched first, so if it throws, nothing has been stored yet and clear has
        // nothing of this session to undo.
        val config = ConfigProvider.getConfig(id)
        val updater = SessionUpdater.create(context, host.scope, id, config.updaterConfig)
        // The id is saved before the remaining steps; if any of them throws, the catch runs clear,
        // which removes it again.
        TrackingPrefs.INSTANCE.sessionId = id
        sessionId = id
        sessionUpdater = updater
        host.refresh()
        val locations = ChangeableLocationProvider(context, host.scope, config.locationConfig)
        provider = locations
        // On reconnect the handler, the watchers and the updater's handler link do not exist until
        // the first fix. On a new session they are set up before the provider starts.
        if (reconnect) {
            // The first fix marks the reconnection; the handler takes the fixes after it.
            locationJob = host.scope.launch {
                // first() suspends until a fix arrives; if stopLocations cancels the job before
                // that, watch never runs for this session.
                val first = locations.providerFlow.currentLocationEvents.first()
                watch(id, updater, locations).processLocation(first)
            }
        } else {
            watch(id, updater, locations)
        }
        locations.onStart()
        updater.rescheduleUpdates()
        host.cancelJobs()
        Success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Unable to open session [$id]", e)
        clear()
        host.stop()
        Failure(e)
    }

    private fun watch(id: String, updater: SessionUpdater, locations: ChangeableLocationProvider): TrackingEventHandler {
        val handler = TrackingEventHandler(context, host.scope, updater, locations.providerFlow)
        updater.addHandlers(handler)
        // Every watcher is kept in the list for stopLocations. Only the SessionListener is started
        // here; the others are stored as they are returned.
        watchers += EmergencyListener(handler)
        watchers += BatteryMonitor.INSTANCE.onBatteryLow(context) { handler.onBatteryLow(it.batteryPercent) }
        watchers += context.watchIdleMode { handler.onDeviceIdleChanged(it) }
        watchers += BroadcastReceiversKt.createReceiverForAction(context, LocationManager.MODE_CHANGED_ACTION) {
            handler.onGpsStateChanged(LocationUtil.isLocationEnabledOr(context, true))
        }
        // Terminated and finished both count as an end, so a SessionEndedEvent is posted; a
        // sign-out (false) stops tracking without that event.
        watchers += SessionListener(id, object : SessionHandler {
            override fun onSessionTerminated() = onSessionGone(true)
            override fun onSessionFinished() = onSessionGone(true)
        }).also { it.start() }
        watchers += AuthStateWatcher(object : AuthHandler {
            override fun onUserUnavailable() = onSessionGone(false)
        })
        return handler
    }

    /** The session was finished or terminated elsewhere, or the user signed out: tracking stops. */
    private fun onSessionGone(ended: Boolean) {
        // The id is captured before the coroutine runs. If by then this session has been cleared
        // or another one opened, the id check makes the callback do nothing.
        val id = sessionId ?: return
        host.scope.launch {
            if (sessionId != id) return@launch
            clear()
            if (ended) EventBus.getDefault().post(SessionEndedEvent(id))
            host.stop()
        }
    }

    suspend fun refreshConfig() {
        // With no open session, nothing is fetched; otherwise the new config goes to both the
        // updater and the provider.
        val id = sessionId ?: return
        val config = ConfigProvider.getConfig(id)
        sessionUpdater?.updateConfig(config.updaterConfig)
        provider?.updateConfig(config.locationConfig)
    }

    /** Writes the session's end with the last known position, then stops the service. */
    suspend fun endSession(): Result<Unit, Throwable> {
        val updater = sessionUpdater
            ?: return Failure(LocationException("There is no active session to end", LocationException.ErrorCode.SERVICE, null))
        return try {
            // Locations and watchers stop before the end event is built, so the last event cannot
            // change while the end is written.
            host.pause()
            stopLocations()
            val now = System.currentTimeMillis()
            // If the updater has a last event, the end event is its clone stamped with now and
            // without its data; if it has none, the end event is a bare Event(now).
            val endEvent = updater.getLastEvent()?.event?.clone(time = now, copyData = false) ?: Event(now)
            updater.endSession(endEvent)
            // The event is posted before clear, using the updater's own id.
            EventBus.getDefault().post(SessionEndedEvent(updater.getSessionId()))
            clear()
            host.stop()
            Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to end session [${updater.getSessionId()}]", e)
            Failure(e)
        }
    }

    /**
     * Throws IllegalStateException when no session is open.
     */
    suspend fun fetchSessionState(): SessionUpdater.QueueSnapshot =
        (sessionUpdater ?: throw IllegalStateException("No active session")).getQueueEvents()

    private fun stopLocations() {
        // Cancelling the job first stops a reconnect that is still waiting for its first fix from
        // creating a handler and watchers after they have been closed.
        locationJob?.cancel()
        locationJob = null
        watchers.forEach { it.close() }
        watchers.clear()
        provider?.onDestroy()
        provider = null
    }

    /**
     * Unlike close, this also forgets the session id and the saved id, so the session cannot be
     * resumed afterwards.
     */
    private fun clear() {
        stopLocations()
        sessionUpdater?.close()
        sessionUpdater = null
        sessionId = null
        TrackingPrefs.INSTANCE.sessionId = null
    }

    /**
     * sessionId and the TrackingPrefs entry stay set, so hasActiveSession stays true and a later
     * controller's resumeSession can reconnect the session.
     */
    override fun close() {
        stopLocations()
        sessionUpdater?.close()
        sessionUpdater = null
        context.unregisterReceiver(endSessionReceiver)
    }

    /** The notification's "End session" button. */
    class EndSessionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // goAsync keeps the broadcast alive after onReceive returns; the finally block makes
            // sure finish is called even when ending the session throws.
            val pending = goAsync()
            // Each broadcast gets its own IO scope, which is separate from the host's scope.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                try {
                    TrackingProvider.endSession()
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to end session from the notification", e)
                } finally {
                    pending.finish()
                }
            }
        }

        companion object {
            const val ACTION = "com.evridex.personal_safety.rtsTracking.END_SESSION"

            fun createEndSessionIntent(): Intent = Intent(ACTION)
        }
    }

    companion object {
        private const val TAG = "Rts.TrackingController"

        /** A session is saved to be resumed. */
        fun hasActiveSession(): Boolean = TrackingPrefs.INSTANCE.sessionId != null

        /** Forgets the saved session. */
        fun reset() {
            TrackingPrefs.INSTANCE.sessionId = null
        }

        fun getSavedSessionId(): String? = TrackingPrefs.INSTANCE.sessionId

        /**
         * The same as reset.
         */
        fun clearSavedSession() = reset()
    }
}
