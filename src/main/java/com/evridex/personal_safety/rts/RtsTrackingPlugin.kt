/*
 * Bridges the web layer to TrackingProvider for starting, reconnecting, reconfiguring and ending a
 * tracking session, and for reading its queued events. Session calls run inside runBlocking on
 * worker threads. A LocationException sends its message straight back to the caller. Any other
 * exception goes through reportError, which sends a fixed description and also logs and reports
 * the wrapped exception. The scheduler preference is translated between the web-facing
 * TrackingMode values and the SchedulerType codes stored in TrackingPrefs. Location,
 * tracking-state and session-ended subscriptions are forwarded to the matching receiver in the
 * registry, which onDestroy closes before cancelling the scope.
 */
package com.evridex.personal_safety.rts

import android.util.Log
import by.chemerisuk.cordova.support.CordovaMethod
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin.ExecutionThread
import com.evridex.core.util.cordova.BaseCordovaPlugin
import app.device.CoroutineScopes.createScope
import rts.EventMapper.eventToMap
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import app.location.LocationException
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONObject
import app.tracking.upload.SessionUpdater
import reporting.ErrorReporter
import app.tracking.SchedulerType
import app.tracking.TrackingPrefs
import app.tracking.TrackingProvider

/**
 * Tracking events are delivered through a ReceiverRegistry started on this plugin's own coroutine
 * scope.
 */
class RtsTrackingPlugin : BaseCordovaPlugin() {
    /**
     * Runs on Dispatchers.Default, and onDestroy cancels it only after receivers has been closed.
     */
    private val receiverScope = createScope("Rts.TrackingPlugin", kotlinx.coroutines.Dispatchers.Default)
    /**
     * onDestroy closes this receiver before cancelling receiverScope, so the scope outlives the
     * receiver's shutdown.
     */
    private val receivers: ReceiverRegistry = ReceiverRegistry().apply { start(receiverScope) }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun getActiveSessionId(callbackContext: CallbackContext) {
        val sessionId = TrackingProvider.getActiveSessionId()
        callbackContext.success(sessionId)
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun getActiveSessionQueuedEvents(callbackContext: CallbackContext) {
        // runBlocking keeps the worker thread until the session details are read, so exactly one
        // result is sent per call.
        runBlocking {
            val sessionDetails = TrackingProvider.getSessionDetails()

            // With no active session the caller gets null, not an empty events list.
            if (sessionDetails == null) {
                val result = PluginResult(PluginResult.Status.OK, null as String?)
                callbackContext.sendPluginResult(result)
            } else {
                val sessionEvents = sessionEventsToJson(sessionDetails)
                val result = PluginResult(PluginResult.Status.OK, sessionEvents)
                callbackContext.sendPluginResult(result)
            }
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun startSession(sessionId: String, callbackContext: CallbackContext) {
        runBlocking {
            try {
                TrackingProvider.startSession(appContext, sessionId)
                callbackContext.success()
            } catch (e: Exception) {
                // Location failures reach the caller with their own message and are not reported,
                // since only the other branch goes through reportError.
                if (e is LocationException) {
                    callbackContext.error(e.message)
                } else {
                    // Wrapping in RuntimeException keeps the original exception as its cause for
                    // the log and the error report.
                    reportError("Unexpected error occurred starting a session", RuntimeException(e), callbackContext)
                }
            }
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun reconnectSession(sessionId: String, callbackContext: CallbackContext) {
        runBlocking {
            try {
                TrackingProvider.reconnectSession(appContext, sessionId)
                callbackContext.success()
            } catch (e: Exception) {
                if (e is LocationException) {
                    callbackContext.error(e.message)
                } else {
                    reportError("Unexpected error occurred reconnecting to session", RuntimeException(e), callbackContext)
                }
            }
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun refreshSessionConfig(callbackContext: CallbackContext) {
        runBlocking {
            try {
                TrackingProvider.changeConfig()
                callbackContext.success()
            } catch (e: Exception) {
                if (e is LocationException) {
                    callbackContext.error(e.message)
                } else {
                    reportError("Unexpected error occurred refreshing session configurations", RuntimeException(e), callbackContext)
                }
            }
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun endSession(callbackContext: CallbackContext) {
        runBlocking {
            try {
                TrackingProvider.endSession()
                callbackContext.success()
            } catch (e: Exception) {
                if (e is LocationException) {
                    callbackContext.error(e.message)
                } else {
                    reportError("Unexpected error occurred ending session", RuntimeException(e), callbackContext)
                }
            }
        }
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun forceClearStates(callbackContext: CallbackContext) {
        TrackingProvider.stopTrackingService(appContext)
        callbackContext.success()
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun getSchedulerType(callbackContext: CallbackContext) {
        val scheduler = TrackingPrefs.INSTANCE.scheduler

        // When no scheduler has been stored, success is sent with no payload.
        if (scheduler == null) {
            callbackContext.success()
            return
        }

        // The stored code is turned into a SchedulerType, then into a TrackingMode, and its value
        // string is returned; this is the reverse of setSchedulerType.
        val mode = TrackingMode.ModeConverter.INSTANCE.fromMode(SchedulerType.fromCode(scheduler))

        callbackContext.success(mode.value)
    }

    @CordovaMethod(ExecutionThread.WORKER)
    private fun setSchedulerType(mode: String, callbackContext: CallbackContext) {
        val trackingMode = TrackingMode.fromValue(mode)

        // An unknown mode string is reported and answered with an error, and TrackingPrefs is left
        // unchanged.
        if (trackingMode == null) {
            ErrorReporter.get().report(IllegalStateException("Unknown scheduler option [$mode]"))
            callbackContext.error("Unknown scheduler option")
            return
        }

        val schedulerType = TrackingMode.ModeConverter.INSTANCE.toMode(trackingMode)

        // Only the SchedulerType code is stored, and getSchedulerType maps it back to the same
        // mode.
        TrackingPrefs.INSTANCE.scheduler = schedulerType.code

        callbackContext.success()
    }

    @CordovaMethod
    private fun subscribeOnNewLocation(eventEmitterId: String, callbackContext: CallbackContext) {
        receivers.locationReceiver.subscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun unsubscribeOnNewLocation(eventEmitterId: String, callbackContext: CallbackContext): Boolean {
        return receivers.locationReceiver.unsubscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun subscribeOnTrackingStateChanged(eventEmitterId: String, callbackContext: CallbackContext) {
        receivers.trackingStateReceiver.subscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun unsubscribeOnTrackingStateChanged(eventEmitterId: String, callbackContext: CallbackContext): Boolean {
        return receivers.trackingStateReceiver.unsubscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun subscribeOnSessionEnded(eventEmitterId: String, callbackContext: CallbackContext) {
        receivers.sessionEndedReceiver.subscribe(eventEmitterId, callbackContext)
    }

    @CordovaMethod
    private fun unsubscribeOnSessionEnded(eventEmitterId: String, callbackContext: CallbackContext): Boolean {
        return receivers.sessionEndedReceiver.unsubscribe(eventEmitterId, callbackContext)
    }

    /**
     * The caller gets the fixed description, not the exception text; the full exception is logged
     * and then passed to ErrorReporter.
     */
    private fun reportError(description: String, e: Exception, callbackContext: CallbackContext) {
        callbackContext.error(description)
        Log.e("Rts.TrackingPlugin", description, e)
        ErrorReporter.get().report(e)
    }

    override fun onDestroy() {
        // The receivers are closed first, while receiverScope is still active, and only then is
        // the scope cancelled.
        receivers.close()
        receiverScope.cancel("Rts.TrackingPlugin: Disposing")
        super.onDestroy()
    }

    /**
     * Builds {"sessionId", "segmentId", "events": [{"id", "event"}]}, keeping queuedEvents in its
     * original order, with each event converted to a map by eventToMap.
     */
    private fun sessionEventsToJson(queueSnapshot: SessionUpdater.QueueSnapshot): JSONObject =
        JSONObject(
            mapOf(
                "sessionId" to queueSnapshot.sessionId,
                "segmentId" to queueSnapshot.segmentId,
                "events" to queueSnapshot.queuedEvents.map { mapOf("id" to it.eventId, "event" to eventToMap(it.event)) }
            )
        )

    companion object
}
