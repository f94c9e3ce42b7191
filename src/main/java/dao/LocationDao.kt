package dao

import com.evridex.personal_safety.rts.tracking.uploader.db.Location

/** Rows of the upload queue: status 0 pending, 1 done or failed back, 2 being written. */
interface LocationDao {
    suspend fun insertAll(vararg locations: Location)

    suspend fun updateAll(vararg locations: Location)

    suspend fun countBySessionAndStatus(sessionId: String, status: Int): Int

    suspend fun findBySessionAndStatus(sessionId: String, status: Int): List<Location>

    suspend fun deleteCompleted()

    suspend fun deleteBySession(sessionId: String)
}
