/*
 * Every write goes through writeEach, which compiles one statement and runs it once per argument
 * row in a single transaction, and every read goes through query, which hands an open cursor to a
 * reader lambda. Both run via CoroutinesRoom.execute. Arguments bind by type (strings as text,
 * anything else cast to Long), which is why status is widened with toLong() before binding.
 */
package dao

import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import com.evridex.personal_safety.rts.tracking.uploader.db.Location
import java.util.concurrent.Callable

/** LocationDao as Room's compiler would generate it for RtsTrackingDb_Impl (there is no annotation processor in this build). */
class LocationDao_Impl(private val db: RoomDatabase) : LocationDao {

    /**
     * INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing the whole
     * batch.
     */
    override suspend fun insertAll(vararg locations: Location) = writeEach(
        "INSERT OR REPLACE INTO `location` (`pid`,`_createdAt`,`status`,`sessionId`,`eventJson`) VALUES (?,?,?,?,?)",
        locations.map { arrayOf(it.pid, it.createdAt, it.status.toLong(), it.sessionId, it.eventJson) })

    /**
     * pid is bound twice, as the new value and in WHERE, so each location updates only the row
     * with its own pid; a pid with no row changes nothing.
     */
    override suspend fun updateAll(vararg locations: Location) = writeEach(
        "UPDATE `location` SET `pid` = ?,`_createdAt` = ?,`status` = ?,`sessionId` = ?,`eventJson` = ? WHERE `pid` = ?",
        locations.map { arrayOf(it.pid, it.createdAt, it.status.toLong(), it.sessionId, it.eventJson, it.pid) })

    /**
     * A cursor with no first row gives 0.
     */
    override suspend fun countBySessionAndStatus(sessionId: String, status: Int): Int =
        query("SELECT COUNT(*) FROM location WHERE sessionId = ? AND status = ?", sessionId, status) { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Rows come oldest first by _createdAt, and an empty list when nothing matches.
     */
    override suspend fun findBySessionAndStatus(sessionId: String, status: Int): List<Location> =
        query("SELECT * FROM location WHERE sessionId = ? AND status = ? ORDER BY _createdAt", sessionId, status) { c ->
            val rows = ArrayList<Location>(c.count)
            while (c.moveToNext()) {
                // Columns are found by name, so a column missing from the result throws
                // IllegalArgumentException.
                rows.add(Location(c.getString(c.getColumnIndexOrThrow("pid")), c.getLong(c.getColumnIndexOrThrow("_createdAt")),
                    c.getInt(c.getColumnIndexOrThrow("status")), c.getString(c.getColumnIndexOrThrow("sessionId")),
                    c.getString(c.getColumnIndexOrThrow("eventJson"))))
            }
            rows
        }

    /**
     * One empty argument row makes writeEach run the statement exactly once with no bindings.
     */
    override suspend fun deleteCompleted() = writeEach("DELETE FROM location WHERE status = 2", listOf(emptyArray()))

    override suspend fun deleteBySession(sessionId: String) = writeEach("DELETE FROM location WHERE sessionId = ?", listOf(arrayOf(sessionId)))

    private suspend fun writeEach(sql: String, rows: List<Array<Any>>) {
        // The true flag marks this work as a transaction for CoroutinesRoom; query passes false.
        CoroutinesRoom.execute(db, true, Callable {
            val statement = db.compileStatement(sql)
            db.beginTransaction()
            try {
                // If any row throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back every row of the call.
                rows.forEach { args ->
                    statement.clearBindings()
                    // Parameters are 1-based, so arrayOf("p1", 5L) binds "p1" at 1 and 5 at 2.
                    args.forEachIndexed { i, v -> if (v is String) statement.bindString(i + 1, v) else statement.bindLong(i + 1, v as Long) }
                    statement.executeUpdateDelete()
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        })
    }

    /**
     * use closes the cursor once read returns or throws.
     */
    private suspend fun <T> query(sql: String, vararg args: Any, read: (android.database.Cursor) -> T): T =
        CoroutinesRoom.execute(db, false, Callable { db.query(SimpleSQLiteQuery(sql, args)).use(read) })

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
