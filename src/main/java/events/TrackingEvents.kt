package events

import com.evridex.personal_safety.rts.model.Event

/** Posted on EventBus for each location event a session stores. */
data class NewLocationEvent(val sessionId: String, val segmentId: String, val eventId: String, val event: Event)

/** Posted on EventBus once a session has ended. */
data class SessionEndedEvent(val sessionId: String)
