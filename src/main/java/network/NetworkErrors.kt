package network

import com.google.firebase.database.DatabaseException
import java.io.IOException

object NetworkErrors {
    /**
     * True when the failure, or one of its causes, comes from having no connection: an I/O
     * failure, or the database client's "Client is offline".
     */
    fun isOffline(error: Throwable?): Boolean = generateSequence(error) { it.cause }.any {
        it is IOException || (it is DatabaseException && it.message?.contains("offline", ignoreCase = true) == true)
    }
}
