/*
 * Keeps track of which segment document is active for one session and replaces it with a new one
 * when asked. create() loads the active segment id from the cached session document.
 * shouldStartNewSegment() checks the size of the cached active segment. startNewSegment() runs
 * under a mutex: it ends the current segment, writes a new segment and links the session to it.
 * None of these writes is awaited. A failure is only logged, reported and passed to the
 * SessionErrorHandler. The activeSegmentId field is the shared state that every reference and read
 * here is built from.
 */
package app.tracking.upload

import android.util.Log
import com.evridex.personal_safety.rts.SessionDataProvider
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.model.Segment
import com.evridex.personal_safety.rts.model.Session
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Source
import firestorehelpers.FirestoreReads
import firestorehelpers.MissingDocumentPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import reporting.ErrorReporter

class ActiveSegmentProvider private constructor(
  private val sessionId: String,
  private val errorHandler: SessionErrorHandler
) {
  companion object {
    /**
     * Callers must go through create(), because init() suspends and the constructor is private.
     * Construction throws IllegalStateException if the session is not in the local cache.
     */
    suspend fun create(sessionId: String, errorHandler: SessionErrorHandler): ActiveSegmentProvider {
      return ActiveSegmentProvider(sessionId, errorHandler).apply { init() }
    }
  }

  private val mutex = Mutex()
  private val logTag = "Rts.ActiveSegmentProvider[$sessionId]"
  /**
   * Null means there is no active segment. Only init() and startNewSegment() assign this field.
   */
  private var activeSegmentId: String? = null
  init {
    require(sessionId.isNotBlank()) { "'sessionId' can not be blank" }
  }

  private fun onCreateSegmentFailure(newRef: DocumentReference, e: Exception) {
    val msg = "Failed to create new segment [session: $sessionId] [segment: ${newRef.id}]"
    Log.e(logTag, msg, e)
    ErrorReporter.instance.run {
      log("FATAL - $msg")
      recordException(IllegalStateException("FATAL - Segment data is lost. Unable to create new segment", e))
    }

    errorHandler.onSegmentCreateError(e, sessionId, newRef.id)
  }

  private fun onEndSegmentFailure(prevSegId: String, e: Exception) {
    val msg = "Unable to end the previous segment [session: $sessionId] [segment: $prevSegId]"
    Log.e(logTag, msg, e)
    ErrorReporter.instance.run {
      log("CRITICAL - $msg")
      recordException(IllegalStateException("CRITICAL - Failed to end segment", e))
    }

    errorHandler.onSegmentWriteError(e, sessionId, prevSegId)
  }

  private fun onUpdateSessionFailure(newSegmentRef: DocumentReference, e: Exception) {
    // If the session doc can't be updated, the new segment is left orphaned.
    val msg = "New segment is ORPHANED [segment: ${newSegmentRef.id}]. Reason: " +
        "Unable to update session doc with new segment [session: $sessionId]"
    Log.e("Rts.ActiveSegmentProvider", msg, e)
    ErrorReporter.instance.run {
      log("CRITICAL - $msg")
      recordException(IllegalStateException("CRITICAL - Session's new segment is orphaned", e))
    }

    errorHandler.onSessionWriteError(e, sessionId, newSegmentRef.id)
  }

  val sessionDocument: DocumentReference
    get() = SessionDataProvider.CollectionHelper.sessionsCollection.document(sessionId)

  val activeSegmentReference: DocumentReference?
    get() {
      val ref = if (hasActiveSegment()) {
        SessionDataProvider.CollectionHelper.sessionSegmentsCollection.document(activeSegmentId!!)
      } else {
        null
      }
      return ref
    }

  fun hasActiveSegment(): Boolean = activeSegmentId != null

  private suspend fun init() {
    activeSegmentId = getActiveSegmentId()
  }

  private suspend fun getActiveSegmentId(): String? {
    val session = SessionDataProvider.getSession(sessionId, Source.CACHE)
      ?: throw IllegalStateException("Unable to get session from cache [$sessionId]")
    return session.activeSegmentMetadata?.id
  }

  suspend fun shouldStartNewSegment(): Boolean {
    if (!hasActiveSegment()) {
      return true
    }

    // Throws if the active segment is not in the cache. A segment with null events is never
    // rotated. With 2001 events the result is true; with exactly 2000 it is false.
    val activeSegment = getActiveSegment(Source.CACHE) ?: error("Could not find active segment from cache [id: ${activeSegmentReference!!.id}]")
    if (activeSegment.events == null) {
      return false
    }

    return activeSegment.events!!.size > 2000
  }

  suspend fun startNewSegment(events: Map<String, Event>) {
    // The mutex stops two calls from interleaving their end, create and session-update steps.
    mutex.withLock {
      endCurrentSegment()
      val newSegmentRef = createNewSegment(events)
      // first() throws NoSuchElementException when events is empty. The session data comes from
      // whichever entry the map's iteration order puts first.
      val payload = Session.addSegmentData(newSegmentRef.id, events.entries.first().value)
      sessionDocument.update(payload)
        .addOnFailureListener {
          onUpdateSessionFailure(
            newSegmentRef,
            it
          )
        }
      // The id is switched as soon as the writes are issued, without waiting for them. Later calls
      // treat the new segment as active even if its write fails.
      activeSegmentId = newSegmentRef.id
      Log.d(logTag, "Active segment changed [$activeSegmentId]")
    }
  }

  /**
   * Does nothing when no segment is active. The end payload is sent without waiting for the write,
   * so this returns before the update finishes.
   */
  private fun endCurrentSegment() {
    if (!hasActiveSegment()) {
      return
    }

    val activeSegmentRef = activeSegmentReference
      ?: throw IllegalStateException("There is an active segment, so ref can not be null.")
    Log.d(logTag, "Ending current segment [${activeSegmentRef.id}]")

    val payload = Segment.Companion.buildEndPayload()
    val segId = activeSegmentRef.id
    // The id is captured before the listener runs, so a failure reports the segment that was being
    // ended.
    activeSegmentRef.update(payload).addOnFailureListener { onEndSegmentFailure(segId, it) }
  }

  private suspend fun createNewSegment(events: Map<String, Event>): DocumentReference {
    // Needs the session in the cache with a non-null owner id; the !! operators throw otherwise.
    val session = SessionDataProvider.getSession(sessionId, Source.CACHE)!!
    val payload = Segment.Companion.buildStartPayload(
      session.docId,
      session.owner!!.id!!,
      session.allowed_vc,
      events
    )
    // document() with no path creates a new id locally. That id can be returned and stored before
    // the set() call completes.
    val newRef = SessionDataProvider.CollectionHelper.sessionSegmentsCollection.document()

    newRef.set(payload).addOnFailureListener { onCreateSegmentFailure(newRef, it) }
    return newRef
  }

  suspend fun getActiveSegment(source: Source = Source.CACHE): Segment? {
    // Returns null when there is no active segment or the document does not exist. Otherwise the
    // segment's docId is copied from the snapshot id.
    val segment: Segment? = withContext(Dispatchers.IO) {
      val activeSegmentRef = activeSegmentReference ?: return@withContext null
      val doc = FirestoreReads.getDocument(activeSegmentRef, source, MissingDocumentPolicy.ReturnNull).await()
      if (doc != null && doc.exists()) {
        doc.toObject(Segment::class.java)!!.apply { docId = doc.id }
      } else {
        null
      }
    }
    return segment
  }
}
