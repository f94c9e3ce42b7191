/*
 * Buffers a tracking session's events in a local upload queue and pushes them in batches to the
 * active segment document in Firestore, while mirroring each new event into a Realtime Database
 * view. Events enter through newEvent, reconnectSession, recordEmergency or endSession; each one
 * queued also starts a background view update. Uploads run from a recurring scheduler, from
 * updateServerNow, or directly, and a mutex serialises them. Instances must come from create,
 * because init fills the lateinit config, segment provider and queue that almost every other
 * method reads. Firestore failures are sorted by ErrorListener and forwarded to the registered
 * handlers.
 */
package app.tracking.upload

import android.content.Context
import android.util.Log
import app.emergency.callback.ErrorListener as EmergencyCallback
import reporting.ErrorReporter
import result.Failure
import result.Success
import app.rtdb.update
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.LiveSessionView
import com.evridex.personal_safety.rts.model.Segment
import com.evridex.personal_safety.rts.model.Session
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import rts.scheduler.SchedulerFactory
import rts.scheduler.UpdateScheduler

class SessionUpdater(
	private val hostContext: Context,
	private val hostScope: CoroutineScope,
	private val sessionId: String
) : AutoCloseable {

	/**
	 * Callbacks notified of database and Firestore errors; addHandlers keeps it free of equal
	 * duplicates, and close empties it.
	 */
	private val handlers = mutableListOf<EmergencyCallback>()

	private lateinit var config: SessionConfig
	private val errorListener = ErrorListener(this)
	private lateinit var activeSegmentProvider: ActiveSegmentProvider
	private lateinit var queue: UploadQueue

	fun addHandlers(vararg handlers: EmergencyCallback) {
		handlers.forEach {
			if (it !in this.handlers) this.handlers.add(it)
		}
	}

	/**
	 * Stops the recurring upload first so that a scheduled run does not interleave with the final
	 * writes. The session-end write and the final event upload then run in parallel on IO, and
	 * withTimeout throws if both have not finished within the timeout (5 s by default).
	 */
	suspend fun endSession(event: Event, timeout: Long = 5_000) {
		stop()
		withTimeout(timeout) {
			launch(Dispatchers.IO) {
				sessionRef.update(Session.endSessionData())
					.addOnFailureListener(::reportEndSessionFailure)
					.await()
			}
			launch(Dispatchers.IO) {
				queueEvent(Event.formatTime(event.time), event)
				updateServer(Segment.Companion.buildEndPayload()).await()
			}
		}
	}

	/**
	 * apply changes the caller's own event object to the Reconnected type rather than a copy. The
	 * Task from updateServer is not awaited.
	 */
	suspend fun reconnectSession(event: Event) {
		val updatedEvent = event.apply { type = Event.EventType.Reconnected.value }
		queueEvent(Event.formatTime(updatedEvent.time), updatedEvent)
		updateServer()
	}

	/**
	 * Reads the old config, so this must not run before init. Only a changed interval triggers a
	 * reschedule, and that reschedule starts even if no upload job was running before.
	 */
	fun updateConfig(newConfig: SessionConfig) {
		val oldConfig = config
		config = newConfig
		if (oldConfig.interval != newConfig.interval) {
			// Interval changed -- cancel existing updates and reschedule with new interval
			stop()
			rescheduleUpdates(true)
		}
	}

	/**
	 * With immediate the first run starts at once; otherwise it waits one interval, for example
	 * 10000 ms before the first upload when the interval is 10000.
	 */
	fun rescheduleUpdates(immediate: Boolean = false) {
		val initialDelay = if (immediate) 0L else config.interval
		updateScheduler.schedule(config.interval, initialDelay)
	}

	fun stop() {
		if (!isUploading()) return
		updateScheduler.stop()
	}

	/**
	 * With no active segment, the event seeds a new segment directly and is never put in the
	 * queue. Otherwise it is queued and flushed at once when the upload flag is set or the pending
	 * count reaches 1000; 999 already pending plus this one gives 1000.
	 */
	suspend fun newEvent(event: Event, upload: Boolean = false): String {
		val eventId = Event.formatTime(event.time)
		if (!hasActiveSegment()) {
			activeSegmentProvider.startNewSegment(mapOf(eventId to event))
			onNewEvent(event)
		}
		else {
			queueEvent(eventId, event)
			if (queue.countPending() >= 1000 || upload) {
				updateServerNow()
			}
		}
		return eventId
	}

	@Throws(IllegalArgumentException::class)
	suspend fun recordEmergency(event: Event): String = coroutineScope {
		require(event.type == Event.EventType.Emergency.value) { "Incorrect eType" }
		val eventId = Event.formatTime(event.time)
		launch {
			queueEvent(eventId, event)
			updateServer()
		}
		launch {
			sessionRef.update(Session.setEmergencyData(eventId, event))
				.addOnFailureListener(::reportEmergencyFailure)
		}
		return@coroutineScope eventId
	}

	fun getSessionId(): String {
		return sessionId
	}

	fun getSegmentId(): String? = currentSegmentRef()?.id

	/**
	 * Runs on hostScope, so callers do not wait for it. NonCancellable keeps the retries going
	 * after hostScope is cancelled, and withTimeoutOrNull drops the update silently after the
	 * timeout (30 s by default).
	 */
	private fun onNewEvent(event: Event, timeout: Long = 30_000) = hostScope.launch {
		withContext(NonCancellable) {
			val attempt = System.currentTimeMillis()
			withTimeoutOrNull(timeout) {
				updateView(event, attempt)
			}
		}
	}

	private suspend fun queueEvent(eventId: String, event: Event) {
		queue.enqueue(eventId, event)
		onNewEvent(event)
	}

	/**
	 * Only PERMISSION_DENIED is retried, with the delay doubling: 2 s, 4 s, then 8 s, for at most
	 * four writes and 14 s of waiting. Any other error, or a denial on retry 3, is logged and
	 * passed to every handler.
	 */
	private suspend fun updateView(
		event: Event,
		attempt: Long,
		currentDelay: Long = 2_000L,
		retryNumber: Int = 0
	) {
		val eventMap = LiveSessionView.toMap(event)
		when (val result = getViewRef().update(eventMap)) {
			is Success -> {
				return;
			}
			is Failure -> {
				val error: DatabaseError = result.error
				if (error.code != DatabaseError.PERMISSION_DENIED
					|| retryNumber >= RTDB_MAX_RETRIES) {
					Log.e("Rts.SessionUpdater",
						"Unable to update view [attempt: $attempt] [retry: $retryNumber]",
						error.toException())
					handlers.forEach { it.onDatabaseError(error) }
					return;
				}
				delay(currentDelay)
				updateView(event, attempt, currentDelay * 2, retryNumber + 1)
			}
		}
	}

	// Lock an update job so that they do not run concurrently
	private val mutex = Mutex()

	/**
	 * The returned Task is already complete when nothing is pending or a new segment was started;
	 * otherwise it is the segment write, whose result is also handled in the background below.
	 */
	suspend fun updateServer(initialUpdate: Map<String, Any>? = null): Task<Void> {
		return mutex.withLock {

			hostScope.launch {
				// Purging runs as a separate job and is not awaited under the lock.
				queue.purgeCompleted()
			}

			// Retrieve all the events to upload
			val batch = queue.getBatchForUpload()
			if (batch.isEmpty)
				return@withLock completedTask()
			val eventsById = batch.eventsById

			// Events are marked in flight (not pending, not yet purgeable) before the write so a
			// concurrent or later call skips them. A failed write returns them to pending below.
			batch.markFailed()

			// A new segment is created with this batch as its content, so no separate update is
			// written, and initialUpdate is not included in this path.
			if (activeSegmentProvider.shouldStartNewSegment()) {
				activeSegmentProvider.startNewSegment(eventsById)
				batch.markUploaded()
				return@withLock completedTask()
			}

			// Populate update data with initial and event cohort updates
			val updates = (initialUpdate ?: emptyMap()) + Segment.Companion.buildEventsPayload(eventsById)
			if (currentSegmentRef() == null) throw IllegalStateException("There must be an active segment")
			val currSegmentRef = currentSegmentRef()!!
			val task = currSegmentRef.update(updates)
			val segmentId = currSegmentRef.id
			// NonCancellable ensures the batch always ends up either uploaded or back in pending,
			// even if hostScope is cancelled while the write is in flight.
			hostScope.launch(NonCancellable) {

				// Check the return status
				try {
					task.await()
				}
				catch (e: Exception) {
					Log.e("Rts.SessionUpdater", "Segment $segmentId - Unable to update server", e)
					batch.markPending()
					ErrorReporter.instance.addBreadcrumb(
						"WARNING - Failed to add events to session [session: $sessionId] [segment: $segmentId]")
					ErrorReporter.instance.report(
						IllegalStateException("WARNING - Failed to be persisted new events to server", e))
					errorListener.onSegmentError(e, segmentId)
					return@launch
				}

				batch.markUploaded()
			}

			return@withLock task
		}
	}

	/**
	 * Errors are logged and reported rather than thrown to newEvent. The recurring job is
	 * restarted with a full interval delay only if it was running before.
	 */
	private suspend fun updateServerNow() {
		val wasUploading = isUploading()
		stop()
		try {
			updateServer()
		}
		catch (e: Exception) {
			Log.e("Rts.SessionUpdater", "FAILED to update server with changes", e)
			ErrorReporter.instance.report(RuntimeException("Unable to update server with changes", e))
		}
		finally {
			if (wasUploading)
				rescheduleUpdates() // Reschedule recurring job after joining
		}
	}

	data class LastEvent(val eventId: String, val event: Event, val segmentId: String? = null)
	/**
	 * The segment's docId is filled in only when the event comes from the segment; a queued event
	 * has no segment id.
	 */
	suspend fun getLastEvent(): LastEvent? {
		// If any items exist in the queue, return the last
		queue.getLastQueued()?.let { return LastEvent(it.first, it.second) }
		// There are no items in queue. Attempt to return last uploaded event from most recent segment

		// If active segment is null, a new segment will be started with the next update cohort.
		// therefore, getLastEvent() should be called before updateServer.
		val segment = activeSegmentProvider.getActiveSegment()
		if (segment == null) {
			Log.w("Rts.SessionUpdater", "No active segment")
			return null
		}
		val event = segment.lastEvent
		if (event == null) {
			Log.w("Rts.SessionUpdater", "No events in active segment")
			return null
		}
		return LastEvent(event.first, event.second, segment.docId)
	}

	class QueuedEvent(
		val eventId: String,
		val event: Event
	)

	class QueueSnapshot(
		val sessionId: String,
		val segmentId: String,
		val queuedEvents: List<QueuedEvent>
	)
	/**
	 * Reads the pending batch without changing any event's upload state. The segment id is an
	 * empty string when no segment is active.
	 */
	suspend fun getQueueEvents(): QueueSnapshot {
		val eventsById = queue.getBatchForUpload().eventsById
		return QueueSnapshot(sessionId, getSegmentId() ?: "", eventsById.map { QueuedEvent(it.key, it.value) })
	}

	/**
	 * Does not close the queue or the segment provider.
	 */
	override fun close() {
		updateScheduler.close()
		handlers.clear()
	}

	/**
	 * Runs once from create, before any event can be queued; the queue is built and deleteSession
	 * is called on it before the instance is handed out.
	 */
	private suspend fun init(config: SessionConfig) {
		this.config = config
		activeSegmentProvider = ActiveSegmentProvider.create(sessionId, errorListener)
		queue = UploadQueue(hostContext, sessionId)
		queue.deleteSession()
	}

	private fun hasActiveSegment(): Boolean = activeSegmentProvider.hasActiveSegment()

	private fun currentSegmentRef() = activeSegmentProvider.activeSegmentReference

	private val sessionRef: DocumentReference
		get() {
			return SessionDataProvider.CollectionHelper.sessionsCollection.document(sessionId)
		}

	private fun getViewRef(): DatabaseReference = SessionDataProvider.RtdbHelper.viewRef.child(sessionId)


	/**
	 * Each scheduled run calls updateServer in a NonCancellable context so that an upload already
	 * started completes. Errors are reported but not rethrown, so the loop keeps running.
	 */
	private val updateScheduler = SchedulerFactory(hostContext, hostScope) {
		withContext(NonCancellable) {
			try {
				updateServer()
			}
			catch (e: Exception) {
				Log.e("Rts.SessionUpdater", "FAILED to update server with changes", e)
				ErrorReporter.instance.report(IllegalStateException("SessionUpdater: Unhandled error in updateServer loop", e))
			}
		}
	}.create()

	/**
	 * True only while the scheduler is in its running state; stop and updateServerNow use this
	 * check to decide whether to act.
	 */
	fun isUploading(): Boolean = updateScheduler.state is UpdateScheduler.SchedulerState.RunningState

	/**
	 * Failure listener for the session-end write in endSession; it logs, reports and forwards the
	 * error under the session id.
	 */
	private fun reportEndSessionFailure(e: Exception) {
		val errorMessage = "Unable to end session [session: ${getSessionId()}]"
		Log.e("Rts.SessionUpdater", errorMessage, e)
		ErrorReporter.instance.addBreadcrumb("WARNING - $errorMessage")
		ErrorReporter.instance.report(
			IllegalStateException("WARNING - Could not end session", e))
		errorListener.onSessionError(e, getSessionId())
	}

	private fun reportEmergencyFailure(e: Exception) {
		val errorMessage = "Unable to set has emergency [session: ${getSessionId()}]"
		Log.e("Rts.SessionUpdater", errorMessage, e)
		ErrorReporter.instance.addBreadcrumb("WARNING - $errorMessage")
		ErrorReporter.instance.report(
			IllegalStateException("WARNING - Could not set has emergency", e))
		errorListener.handleFirestoreError(e, getSessionId())
	}

	/**
	 * Shared with the segment provider as its SessionErrorHandler. Only two Firestore codes reach
	 * the handlers: PERMISSION_DENIED goes to onFirestoreError and INVALID_ARGUMENT goes to
	 * onFirestoreFailure. All other codes and non-Firestore exceptions are ignored.
	 */
	private class ErrorListener(private val sessionUpdater: SessionUpdater) : SessionErrorHandler {

		override fun onSegmentWriteError(e: Throwable, sessionId: String, segmentId: String) {
			handleFirestoreError(e, segmentId)
		}

		override fun onSegmentCreateError(e: Throwable, sessionId: String, segmentId: String) {
			handleFirestoreError(e, segmentId)
		}

		/**
		 * Session write errors are keyed by the session id, while segment errors are keyed by the
		 * segment id.
		 */
		override fun onSessionWriteError(e: Throwable, sessionId: String, segmentId: String) {
			handleFirestoreError(e, sessionId)
		}

		fun handleFirestoreError(e: Throwable, docId: String) {
			try {
				(e as? FirebaseFirestoreException)?.let { fE ->
					when (fE.code) {
						FirebaseFirestoreException.Code.PERMISSION_DENIED -> {
							sessionUpdater.handlers.forEach { it.onFirestoreError(fE, docId) }
						}
						FirebaseFirestoreException.Code.INVALID_ARGUMENT -> {
							sessionUpdater.handlers.forEach { it.onFirestoreFailure(fE, docId) }
						}
						else -> {}
					}
				}
			}
			catch (t: Throwable) {
				// A throwing handler is reported here, so it does not propagate into the upload
				// coroutine or the Task listener that called this.
				ErrorReporter.instance.report(RuntimeException("Unhandled error in session firestore error listener", t))
			}
		}

		fun onSegmentError(e: Throwable, segmentId: String) = handleFirestoreError(e, segmentId)

		fun onSessionError(e: Throwable, sessionId: String) = handleFirestoreError(e, sessionId)
	}

	companion object {

		/**
		 * With this limit, a permission-denied view update is retried three times after the first
		 * attempt.
		 */
		private const val RTDB_MAX_RETRIES = 3

		/**
		 * The only way to obtain a fully initialised instance; the constructor alone leaves the
		 * lateinit fields unset.
		 */
		suspend fun create(context: Context, scope: CoroutineScope, sessionId: String, config: SessionConfig) =
			SessionUpdater(context, scope, sessionId).apply { init(config) }
	}
}
