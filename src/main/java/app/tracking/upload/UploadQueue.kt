/*
 * Stores events as database rows tied to one session and hands them out for upload. Enqueue writes
 * rows with status 0, and getBatchForUpload snapshots the status-0 rows into a PendingBatch. That
 * batch's mark methods then set one status on every row and write them back in a single update,
 * while purgeCompleted and deleteSession remove rows.
 */
package app.tracking.upload

import android.content.Context
import com.evridex.personal_safety.rts.model.Event
import com.evridex.personal_safety.rts.tracking.uploader.db.Location
import com.evridex.personal_safety.rts.tracking.uploader.db.RtsTrackingDb
import dao.LocationDao

class UploadQueue(
    private val context: Context,
    private val sessionId: String,
) {
    /**
     * Lazy, so no database is opened until the first query.
     */
    private val database by lazy { RtsTrackingDb.Companion.getDatabase(context) }
    private val locationDao by lazy { database.getLocationDao() }

    suspend fun enqueue(pid: String, event: Event) {
        locationDao.insertAll(newLocation(event, pid, sessionId))
    }

    suspend fun countPending(): Int =
        locationDao.countBySessionAndStatus(sessionId, 0)

    /**
     * pid is compared as text, so with pids "9" and "10" the row with "9" sorts last and is
     * returned; null when nothing is pending.
     */
    suspend fun getLastQueued(): Pair<String, Event>? =
        loadLocations()
            .sortedBy { it.pid }
            .lastOrNull()
            ?.let { location -> location.pid to location.toEvent() }

    /**
     * The batch holds only rows read now; rows enqueued later are not touched by its mark calls.
     */
    suspend fun getBatchForUpload(): PendingBatch =
        PendingBatch(
            locationDao = locationDao,
            locations = loadLocations(),
        )

    suspend fun purgeCompleted() {
        if (locationDao.countBySessionAndStatus(sessionId, 2) > 0) {
            locationDao.deleteCompleted()
        }
    }

    suspend fun deleteSession() {
        locationDao.deleteBySession(sessionId)
    }

    private suspend fun loadLocations(): List<Location> =
        locationDao.findBySessionAndStatus(sessionId, 0)

    class PendingBatch(
        private val locationDao: LocationDao,
        private val locations: List<Location>,
    ) {
        val isEmpty: Boolean by lazy { locations.isEmpty() }
        val eventsById: Map<String, Event> by lazy {
            // If two rows share a pid, the later one in the list wins.
            locations.associate { location -> location.pid to location.toEvent() }
        }

        suspend fun markUploaded() =
            updateStatus(2)

        suspend fun markFailed() =
            updateStatus(1)

        suspend fun markPending() =
            updateStatus(0)

        private suspend fun updateStatus(status: Int) {
            // Changes the in-memory rows first, so the update writes the new status for each one.
            locations.forEach { location -> location.status = status }
            locationDao.updateAll(*locations.toTypedArray())
        }
    }

    companion object {
        /**
         * New rows always start at status 0, so countPending and getBatchForUpload see them at
         * once.
         */
        private fun newLocation(
            event: Event,
            pid: String,
            sessionId: String,
        ) = Location(pid, System.currentTimeMillis(), 0, sessionId, event.toJson())

        private fun Location.toEvent(): Event =
            Event.fromJson(eventJson)
    }
}
