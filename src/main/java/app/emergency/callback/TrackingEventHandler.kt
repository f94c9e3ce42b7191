/*
 * Turns location fixes, inactivity, GPS and idle switches, low battery and emergencies into
 * session events, stores them through SessionUpdater and then posts them on EventBus. The
 * constructor starts collectors for the producer's location and inactivity flows, and the
 * interface callbacks launch coroutines on hostScope. The deviceIdle flag is shared state: idle
 * transitions set it and getEvent reads it. When no fix can be obtained, handlers fall back to a
 * copy of the last stored event linked by originalId, or to a default event. onNewEvent requires
 * SessionUpdater to have an active segment.
 */
package app.emergency.callback

import android.content.Context
import android.util.Log
import app.device.LocationUtil
import app.location.LocationFix
import app.tracking.getCurrLocationAsEvent
import app.tracking.toEvent
import app.tracking.location.EventProducer
import app.tracking.upload.SessionUpdater
import com.evridex.personal_safety.firebasefunctions.notifications.PushNotification
import com.evridex.personal_safety.firebasefunctions.notifications.rts.LowBattery
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.Event.BaseEvent
import com.evridex.personal_safety.rts.model.Event.BatteryEvent
import com.evridex.personal_safety.rts.model.Event.EventType
import com.google.firebase.database.DatabaseError
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import java.lang.System.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import reporting.ErrorReporter
import result.Failure
import result.Success
import events.NewLocationEvent
import events.SessionEndedEvent

class TrackingEventHandler(
    private val hostContext: Context,
    private val hostScope: CoroutineScope,
    private val sessionUpdater: SessionUpdater,
    private val locationProviderEvents: EventProducer
) : EmergencyHandler, ErrorListener, DeviceState {

    /* Variables */
    private var deviceIdle: Boolean = false
    /**
     * Starts at 0, so the first low-battery check passes: currentTimeMillis() minus 0 is far above
     * the interval.
     */
    private var lastNotificationTime: Long = 0
    /**
     * 15 × 60 × 1000 = 900000 ms, i.e. 15 minutes between low-battery pushes.
     */
    private val throttleIntervalMs = 15 * 60 * 1000

    init {
        hostScope.launch {
            // Each flow gets its own child coroutine because collect suspends until its flow ends,
            // so one coroutine collecting both in sequence would never reach the second flow.
            launch {
                locationProviderEvents.currentLocationEvents.collect {
                    onLocation(it)
                }
            }

            launch {
                locationProviderEvents.inactiveEvents.collect {
                    onInactive()
                }
            }
        }
    }

    /**
     * Picks the event type by priority: location disabled gives GpsOffline, then idle gives
     * DeviceIdle, otherwise a fresh fix is used. The fix is requested with maximumAge = 10000, and
     * if it fails the result is GpsUnavailable. A successful fix keeps whatever type toEvent gave
     * it. Only onInactive calls this.
     */
    private suspend fun getEvent(): Event {
        val currentTime = currentTimeMillis()
        return when {
            !LocationUtil.isLocationEnabledOr(hostContext, true) -> {
                cloneLastEventOrDefault(currentTime).apply {
                    type = EventType.GpsOffline.value
                }
            }
            deviceIdle -> {
                // The 0.0 is passed as the clone's speed, so an idle event reports no movement.
                cloneLastEventOrDefault(currentTime, 0.0).apply {
                    type = EventType.DeviceIdle.value
                }
            }
            else -> {
                when (val location = getCurrLocationAsEvent(hostContext, maximumAge = 10000)) {
                    is Success -> location.value
                    is Failure -> cloneLastEventOrDefault(currentTime).apply {
                        type = EventType.GpsUnavailable.value
                    }
                }
            }
        }
    }

    private suspend fun onDeviceEnterIdle() {
        // The flag is set before the location request, which can take up to 120000 ms, so getEvent
        // reports DeviceIdle during that wait.
        deviceIdle = true
        val event = when (val location = getCurrLocationAsEvent(hostContext, timeout = 120000)) {
            is Success -> location.value
            is Failure -> {
                ErrorReporter.instance.log("DEBUG - [onDeviceEnterIdle] Unable to get current location")
                cloneLastEventOrDefault(distance = 0.0)
            }
        }.apply {
            type = EventType.DeviceIdle.value
        }

        sessionUpdater.newEvent(event, upload = true)
    }

    private suspend fun onDeviceExitIdle() {
        // Clearing the flag first lets inactivity events during the wait go back to real fixes.
        deviceIdle = false
        val event = when (val location = getCurrLocationAsEvent(hostContext, timeout = 120000)) {
            is Success -> location.value
            is Failure -> {
                Log.e(TAG, "[onDeviceExitIdle] Unable to get current location", location.error)
                val reporter = ErrorReporter.instance
                reporter.log("WARNING - [onDeviceExitIdle] Unable to get current location")
                reporter.recordException(location.error)
                cloneLastEventOrDefault(distance = 0.0)
            }
        }
        val eventId = sessionUpdater.newEvent(event, upload = true)
        onNewEvent(eventId, event)
    }

    private suspend fun onGpsOff() {
        // No location request is made; with GPS off, the last known event is reused.
        val event = cloneLastEventOrDefault().apply {
            type = EventType.GpsOffline.value
        }
        val eventId = sessionUpdater.newEvent(event, upload = true)
        onNewEvent(eventId, event)
    }

    private suspend fun onGpsOn() {
        val event = when (val location = getCurrLocationAsEvent(hostContext, timeout = 120000)) {
            is Success -> location.value
            is Failure -> {
                Log.e(TAG, "[onGpsOn] Unable to get current location for gps on event", location.error)
                val reporter = ErrorReporter.instance
                reporter.log("WARNING - [onGpsOn] Unable to get current location for gps on event")
                reporter.recordException(location.error)
                // Falls back to a fresh default event rather than a copy of the last one, so a
                // GpsRestored event never links to an earlier event.
                createDefaultEvent()
            }
        }.apply {
            type = EventType.GpsRestored.value
        }
        val eventId = sessionUpdater.newEvent(event, upload = true)
        onNewEvent(eventId, event)
    }

    private suspend fun onInactive() {
        val event = getEvent()
        val eventId = sessionUpdater.newEvent(event, upload = true)
        onNewEvent(eventId, event)
    }

    private suspend fun onLocation(location: LocationFix) {
        val event = location.toEvent()
        // Only plain location updates go through newEvent without upload = true.
        val eventId = sessionUpdater.newEvent(event)
        onNewEvent(eventId, event)
    }

    /**
     * Both defaults are evaluated per call, so time is the moment of the call. If SessionUpdater
     * has no last event, or its event is null, the result is the same as createDefaultEvent.
     */
    private suspend fun cloneLastEventOrDefault(
        time: Long = currentTimeMillis(),
        distance: Double? = null
    ): Event {
        val last = sessionUpdater.getLastEvent()
        if (last?.event == null) {
            return createDefaultEvent()
        }
        // The clone gets the new time (and speed, when given) but not the type; its data is a
        // link to the source event's id.
        return last.event.clone(time = time, speed = distance, copyData = false).apply {
            // The copied data is replaced by a BaseEvent whose only set attribute is originalId.
            // For example, a last event with id "e1" yields data carrying originalId "e1".
            data = BaseEvent().apply { originalId = last.eventId }.nonEmptyAttributes
        }
    }

    /**
     * Type is left unset here; callers that need one apply it afterwards.
     */
    private fun createDefaultEvent(): Event {
        return Event(
            time = currentTimeMillis(),
            data = BaseEvent().apply { setCrt(true) }.nonEmptyAttributes
        )
    }

    /**
     * Two independent coroutines: one records the event and the other may push a notification.
     * They run concurrently and neither waits for the other.
     */
    override fun onBatteryLow(battery: Float) {
        hostScope.launch {
            val event = when (val location = getCurrLocationAsEvent(hostContext)) {
                is Success -> location.value
                is Failure -> {
                    Log.e(TAG, "[onBatteryLow] Unable to get current location for battery low event", location.error)
                    val reporter = ErrorReporter.instance
                    reporter.log("WARNING - [onBatteryLow] Unable to get current location for battery low event")
                    reporter.recordException(location.error)
                    cloneLastEventOrDefault()
                }
            }.apply {
                type = EventType.BatteryLow.value
                // The BatteryEvent is built from the event's current data, then the percentage is
                // added.
                data = BatteryEvent(data).apply { batteryPercent = battery }.nonEmptyAttributes
            }
            val eventId = sessionUpdater.newEvent(event, upload = true)
            onNewEvent(eventId, event)
        }

        // send cloud message if enough time has passed since the last notification
        hostScope.launch {
            // has enough time passed since the last notification
            val throttleTime = currentTimeMillis() - lastNotificationTime
            // Example: after a push at time T, a call at T+600000 gives 600000 < 900000 and
            // returns. A call at T+900000 goes ahead.
            if (throttleTime < throttleIntervalMs) {
                return@launch
            }

            // is there a tracker and allowed_vc
            val session = SessionDataProvider.getSession(sessionUpdater.getSessionId(), Source.CACHE)!!
            val tracker = session.allowed_vc
            if (tracker.isNullOrEmpty()) {
                return@launch
            }

            // notify tracker of low battery
            val notification = PushNotification.create(tracker, LowBattery.Payload(battery))
            LowBattery(notification).enqueue(hostContext)

            // update internal state
            lastNotificationTime = notification.clientTime
        }
    }

    /**
     * These three listener callbacks have empty bodies, so errors reported here cause no event or
     * state change.
     */
    override fun onFirestoreError(e: FirebaseFirestoreException, docId: String) {
        // do nothing
    }

    override fun onFirestoreFailure(e: FirebaseFirestoreException, docId: String) {
        // do nothing
    }

    override fun onDatabaseError(e: DatabaseError) {
        // do nothing
    }

    override fun onEmergency() {
        hostScope.launch {
            val event = when (val location = getCurrLocationAsEvent(hostContext, timeout = 120000)) {
                is Success -> location.value
                is Failure -> {
                    Log.e(TAG, "[onEmergency] Unable to get current location for emergency event", location.error)
                    val reporter = ErrorReporter.instance
                    reporter.log("WARNING - [onEmergency] Unable to get current location for emergency event")
                    reporter.recordException(location.error)
                    cloneLastEventOrDefault()
                }
            }
            // The type is set after the fallback, so a fresh fix and a copied last event both
            // become Emergency. Storage then goes through recordEmergency instead of newEvent.
            event.type = EventType.Emergency.value
            val eventId = sessionUpdater.recordEmergency(event)
            onNewEvent(eventId, event)
        }

    }

    // Track gps on/off changes
    override fun onGpsStateChanged(state: Boolean) {
        // Every change launches a separate coroutine, and nothing here orders coroutines from
        // rapid on/off switches.
        hostScope.launch {
            if (state) {
                onGpsOn()
            } else {
                onGpsOff()
            }
        }
    }

    // Track device idle changes
    override fun onDeviceIdleChanged(state: Boolean) {
        // As with GPS, each idle change gets its own coroutine. Idle entry and exit both start a
        // location request of up to 120000 ms.
        hostScope.launch {
            if (state) {
                onDeviceEnterIdle()
            } else {
                onDeviceExitIdle()
            }
        }
    }

    private fun onNewEvent(eventId: String, event: Event) {
        // The exception is thrown inside whichever hostScope coroutine called this, after the
        // event has already been stored by SessionUpdater.
        if (sessionUpdater.getSegmentId() == null) {
            throw IllegalStateException("Can not fire onNewEvent without an active segment")
        }
        EventBus.getDefault().post(
            NewLocationEvent(
                sessionId = sessionUpdater.getSessionId(),
                segmentId = sessionUpdater.getSegmentId()!!,
                eventId = eventId,
                event = event
            )
        )
    }

    /**
     * The session id for SessionEndedEvent is read after endSession returns. No NewLocationEvent
     * is posted for this final event.
     */
    suspend fun endSession(location: LocationFix) {
        // create an event for a location
        val event = location.toEvent()

        // end the session with the event
        sessionUpdater.endSession(event)

        // post session ended event
        EventBus.getDefault().post(SessionEndedEvent(sessionUpdater.getSessionId()))
    }

    /**
     * The fix is converted and handed to reconnectSession. No event is stored through newEvent or
     * posted on EventBus here.
     */
    suspend fun processLocation(location: LocationFix) {
        val event = location.toEvent()
        sessionUpdater.reconnectSession(event)
    }

    companion object {
        private const val TAG = "Rts.TrackingEventHandler"
    }
}
